package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import com.car.common.util.FileMediaType;
import com.car.control.share.EditVideoActivity;
import com.car.control.share.SendPhotoActivity;
import com.car.control.share.ShareUtil;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;

/** The car-life forum against its stand-in (stubs/forum): feed, post detail, inbox, publishing, sharing files. */
public class ForumTest extends AppTest {
    static {
        try {
            for (int i = 0; i < 150; i++) {
                try (java.net.Socket s = new java.net.Socket("127.0.0.3", 10000)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i == 0) {
                        Process p = new ProcessBuilder("python3", "stubs/forum/server.py").redirectErrorStream(true)
                                .redirectOutput(new File("target/forum.log")).start();
                        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                    }
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file the phone holds in its public pictures or movies folder. */
    static File media(String name) throws Exception {
        File f = new File(Environment.getExternalStoragePublicDirectory(name.endsWith(".mp4") ? "Movies" : "Pictures"), name);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    @Test
    public void filesGoOutToOtherAppsAsContentAndToCarLifeAsFiles() throws Exception {
        File a = media("a.jpg"), b = media("b.jpg"), clip = media("clip.mp4");
        android.app.Activity files = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();  // as the phone-files screen
        ShareUtil.shareFileToWechat(files, ShareUtil.file2List(a, b), FileMediaType.getOpenMIMEType(1));
        Intent wechat = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", wechat.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, wechat.getAction());
        ArrayList<Uri> uris = wechat.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uris.get(1).getScheme());
        assertTrue((wechat.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ShareUtil.shareFile2Youtube(files, ShareUtil.file2List(clip, a), FileMediaType.getOpenMIMEType(2));
        Intent youtube = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals(Intent.ACTION_SEND, youtube.getAction());

        ShareUtil.shareFileToCarLife(files, ShareUtil.file2List(clip), FileMediaType.getOpenMIMEType(2));
        Intent carLife = shadowOf(app()).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), carLife.getComponent().getClassName());
        assertEquals(Uri.fromFile(clip), carLife.getParcelableExtra(Intent.EXTRA_STREAM));
        ShareUtil.shareFileToCarLife(files, ShareUtil.file2List(a), FileMediaType.getOpenMIMEType(1));
        assertEquals(SendPhotoActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
