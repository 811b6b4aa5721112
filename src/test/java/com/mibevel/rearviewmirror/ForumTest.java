/*
 * Drives the car-life forum screens end to end under Robolectric, against the forum server that
 * the static block starts once when the class loads. Most tests begin with carLife(), which makes
 * sure a cloud login exists, opens the car-life tab of the host activity and waits for the feed to
 * fill. rows and post then read that feed's ListView, skipping its header rows. publish and forum
 * create data from outside the screens, one through the app's own uploader and the other as a raw
 * API request, so the screens have to pick it up themselves. media and photo write the files that
 * the share and send screens read from the public Pictures and Movies folders.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.car.control.CarControlActivity;
import com.car.control.carlife.CarLifeMessageActivity;
import com.car.control.carlife.CarLifeView;
import com.car.control.carlife.PostDetailActivity;
import com.car.control.cloud.CloudConfig;
import com.car.common.util.FileMediaType;
import com.car.control.share.Comment;
import com.car.control.share.EditVideoActivity;
import com.car.control.share.MusicScanerActivity;
import com.car.control.share.Post;
import com.car.control.share.SendPhotoActivity;
import com.car.control.share.SendVideoActivity;
import com.car.control.share.ShareUtil;
import com.car.control.share.Upload;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The car-life forum against its stand-in (stubs/forum): feed, post detail, inbox, publishing, sharing files. */
public class ForumTest extends AppTest {
    static {
        // A static initializer cannot throw a checked exception, so any failure is wrapped in
        // IllegalStateException. That makes class loading fail, and no test runs without the
        // server.
        try {
            standIn("stubs/forum/server.py", "127.0.0.3", 10000, "target/forum.log");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call of the forum API (stubs/forum), as another phone makes it. */
    static org.json.JSONObject forum(String func, String json) throws Exception {
        // Each call opens a new connection and posts a single request.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://ws.forum.example:10000/api/").openConnection();
        c.setDoOutput(true);
        // The body is the function name followed directly by the JSON text, for example postdel
        // then {"uid":...}, with no separator between them.
        c.getOutputStream().write((func + json).getBytes("UTF-8"));
        try (java.io.InputStream in = c.getInputStream()) {
            // The whole reply is read as UTF-8 and parsed as one JSON object, so a reply that is
            // not an object throws JSONException.
            return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** A file the phone holds in its public pictures or movies folder. */
    static File media(String name) throws Exception {
        // The folder is chosen by suffix: road.mp4 goes to Movies, while a.jpg or any other name
        // goes to Pictures.
        File f = new File(Environment.getExternalStoragePublicDirectory(name.endsWith(".mp4") ? "Movies" : "Pictures"), name);
        f.getParentFile().mkdirs();
        // The three bytes replace any earlier content of the file. Only its path matters to the
        // share calls, and photo and the video test later overwrite it with real media.
        java.nio.file.Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    @Test
    public void filesGoOutToOtherAppsAsContentAndToCarLifeAsFiles() throws Exception {
        File a = media("a.jpg"), b = media("b.jpg"), clip = media("clip.mp4");
        // A bare activity is built and set up only so the share calls have a screen to start their
        // intents from.
        android.app.Activity files = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();  // as the phone-files screen
        ShareUtil.shareFileToWechat(files, ShareUtil.file2List(a, b), FileMediaType.getOpenMIMEType(1));
        // getNextStartedActivity takes the started intents one at a time, so each check reads the
        // intent of the share call just before it.
        Intent wechat = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", wechat.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, wechat.getAction());
        ArrayList<Uri> uris = wechat.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Index 1 is b.jpg. Files sent to another app go out as content URIs with a read grant,
        // never as file paths.
        assertEquals("content", uris.get(1).getScheme());
        assertTrue((wechat.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ShareUtil.shareFile2Youtube(files, ShareUtil.file2List(clip, a), FileMediaType.getOpenMIMEType(2));
        // The started intent wraps the real share in EXTRA_INTENT, so the package and the action
        // are read from that inner intent.
        Intent youtube = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals(Intent.ACTION_SEND, youtube.getAction());

        // Sharing to car life keeps the plain file URI. With the type value used for the clip it
        // opens EditVideoActivity; with the one used for a.jpg it opens SendPhotoActivity.
        ShareUtil.shareFileToCarLife(files, ShareUtil.file2List(clip), FileMediaType.getOpenMIMEType(2));
        Intent carLife = shadowOf(app()).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), carLife.getComponent().getClassName());
        assertEquals(Uri.fromFile(clip), carLife.getParcelableExtra(Intent.EXTRA_STREAM));
        ShareUtil.shareFileToCarLife(files, ShareUtil.file2List(a), FileMediaType.getOpenMIMEType(1));
        assertEquals(SendPhotoActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @org.junit.Before
    public void host() throws Exception {
        // Runs before every test.
        hostServices();
    }

    /** A phone login that the cloud knows (its authorid comes from the cloud login; a second call keeps it), on the car-life tab. */
    CarLifeView carLife() throws Exception {
        // It logs in only when no cloud login exists yet. A second call in the same test therefore
        // keeps the same user, and posts published earlier stay that user's own.
        if (!CloudConfig.curUser().isCloudLogin()) CloudTest.cloudUser();
        CarControlActivity host = start(CarControlActivity.class, new Intent());
        // The cloud login can finish after the activity has started, so the tab is opened only
        // once curUser reports it.
        until(() -> CloudConfig.curUser().isCloudLogin());
        ((ViewGroup) host.findViewById(R.id.car_tab_group)).getChildAt(0).performClick();
        // The pager's children are scanned for the first CarLifeView, because its index among the
        // pages is not fixed.
        ViewGroup pager = host.findViewById(R.id.car_view_pager);
        int i = 0;
        while (!(pager.getChildAt(i) instanceof CarLifeView)) i++;
        CarLifeView page = (CarLifeView) pager.getChildAt(i);
        // A count above 1 means at least one post beyond the header row. A nonzero height means
        // the rows are laid out, which the getChildAt and click calls in the tests need.
        waitFor(() -> rows(page).getCount() > 1 && rows(page).getHeight() > 0);
        return page;
    }

    static ListView rows(CarLifeView page) {
        // The pull-to-refresh widget wraps an inner ListView, and that inner list holds the
        // adapter and the header views.
        return ((PullToRefreshListView) page.findViewById(R.id.onroad_postlist)).getRefreshableView();
    }

    static Post post(CarLifeView page, int n) {
        ListView list = rows(page);
        // n counts posts from the top of the feed. For example, with one header view post(page, 0)
        // reads adapter position 1.
        return (Post) list.getItemAtPosition(list.getHeaderViewsCount() + n);
    }

    /** Publishes a post of the user's with one photo, through the app's uploader; returns its id. */
    int publish(String subject) throws Exception {
        Upload.UploadOption opt = new Upload.UploadOption();
        opt.uid = CloudConfig.curUser().unionid;
        opt.subject = subject;
        opt.location = "深圳市";
        Upload.UploadFile file = new Upload.UploadFile();
        // The photo carries no GPS position, so the post's place comes only from opt.location.
        file.filename = photo("own.jpg", null).getPath();
        opt.mFiles.add(file);
        // A one-element array is used because the callback lambda cannot assign a local variable.
        int[] postid = {0};
        // The callback runs for every progress step. The id is taken only from the POST step at
        // 100 percent; any other call writes back the value already held.
        new Upload(opt).start((f, step, percent, value) -> postid[0] = step == Upload.UploadCallback.POST && percent == 100 ? value : postid[0]);
        // 0 means no id has arrived yet, so the wait assumes the server never hands out id 0.
        waitFor(() -> postid[0] != 0);
        return postid[0];
    }

    /** A JPEG photo in the phone's pictures folder, with a GPS position (lat, lon) in its EXIF when one is given. */
    static File photo(String name, double[] where) throws Exception {
        File f = media(name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            // A real 64 x 48 JPEG at quality 90 replaces the three bytes from media, so
            // ExifInterface has a valid image to write into.
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (where != null) {
            android.media.ExifInterface exif = new android.media.ExifInterface(f.getPath());
            exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, dms(where[0]));
            exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, dms(where[1]));
            // saveAttributes rewrites the file with the new GPS tags.
            exif.saveAttributes();
        }
        return f;
    }

    /** Degrees as EXIF writes them: degrees, minutes and seconds, as rationals. */
    static String dms(double deg) {
        // Example: 22.5405 gives d = 22 and m = (int) 32.43 = 32. The seconds are 0.43 minutes,
        // which is 25.8 s and is written as 2580/100, so the result is "22/1,32/1,2580/100".
        int d = (int) deg, m = (int) ((deg - d) * 60);
        return d + "/1," + m + "/1," + Math.round((deg - d - m / 60.0) * 3600 * 100) + "/100";
    }

    @Test
    public void feedListsNewestFirstAndDeletesAnOwnPostAfterAsking() throws Exception {
        CarLifeView page = carLife();
        // 20 posts plus the own post make 21, more than one page, so a second page exists for the
        // load-more step below.
        for (int i = 0; i < 20; i++) publish("第" + i + "帖");  // more than a page (20)
        // nanoTime makes the subject unique, because the server keeps the posts of earlier runs.
        int own = publish("我的帖子 " + System.nanoTime());
        Drive.pull(page.findViewById(R.id.onroad_postlist), 400);
        // The refresh is asynchronous, so the test waits until the newest row is the post just
        // published.
        waitFor(() -> rows(page).getCount() > 1 && post(page, 0).postid == own);
        assertEquals(own, post(page, 0).postid);
        assertTrue(post(page, 0).time >= post(page, 1).time);

        // The first child after the headers is the row of the user's own post, which shows the
        // delete icon.
        View row = rows(page).getChildAt(rows(page).getHeaderViewsCount());
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_delete).getVisibility());
        row.findViewById(R.id.image_delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> post(page, 0).postid != own);
        assertTrue(post(page, 0).postid != own);

        int shown = rows(page).getCount();  // 19 posts and the footer
        // Scrolling the footer into view is what asks the server for the next, older page.
        Drive.scroll(page.findViewById(R.id.onroad_postlist), shown - 1);  // a finger brings the footer on screen
        waitFor(() -> rows(page).getCount() > shown);
        assertTrue(rows(page).getCount() > shown);
        assertTrue(post(page, 19).time < post(page, 18).time);  // the older page comes below
    }

    @Test
    public void detailCountsAViewRefusesABlankCommentAddsAndDeletesOneAndReturnsTheCounters() throws Exception {
        CarLifeView page = carLife();
        waitFor(() -> rows(page).getCount() > 1);
        Post first = post(page, 0);
        int viewed = first.views + 1;  // the screen gets the feed's post itself here, where a phone gets a copy
        // The click lands on the first post row, at the position just past the headers.
        rows(page).performItemClick(rows(page).getChildAt(rows(page).getHeaderViewsCount()), rows(page).getHeaderViewsCount(), 0);
        Intent open = nextStarted();
        PostDetailActivity detail = start(PostDetailActivity.class, open);
        TextView views = detail.findViewById(R.id.postdetail_views);
        // The view count is formatted into the postdetail_views string, so the test compares
        // against the same formatted text.
        waitFor(() -> views.getText().toString().equals(detail.getString(R.string.postdetail_views, viewed)));
        assertEquals(detail.getString(R.string.postdetail_views, viewed), views.getText().toString());

        // With the text box empty, sending is refused with a toast.
        detail.findViewById(R.id.postdetail_btn_newcomment).performClick();
        assertEquals(detail.getString(R.string.comment_content_blank_msg), ShadowToast.getTextOfLatestToast());
        ListView comments = detail.findViewById(R.id.postdetail_commentlist);
        // The test waits for the comments already on the server to load, so that the +1 check
        // below counts only the new comment.
        waitFor(() -> comments.getAdapter().getCount() == first.comments);
        ((EditText) detail.findViewById(R.id.postdetail_edittext_newcomment)).setText("拍得真好");
        detail.findViewById(R.id.postdetail_btn_newcomment).performClick();
        waitFor(() -> comments.getAdapter().getCount() == first.comments + 1);
        // The new comment appears at index 0, ahead of the older ones.
        assertEquals("拍得真好", ((Comment) comments.getAdapter().getItem(0)).msg);

        comments.measure(0, 0);
        comments.layout(0, 0, 1000, 2000);
        // The row view is built straight from the adapter to reach the delete icon of comment 0,
        // which is the user's own new comment.
        View delete = comments.getAdapter().getView(0, null, comments).findViewById(R.id.comment_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> comments.getAdapter().getCount() == first.comments);
        assertEquals(first.comments, comments.getAdapter().getCount());

        detail.onBackPressed();
        // The detail screen's result is handed to the feed by hand, and the feed copies the
        // returned counters into its post.
        page.onActivityResult(CarLifeView.REQUEST_CODE_POST_DETAIL, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(viewed, post(page, 0).views);
    }

    @Test
    public void photosSharedInArePlacedByTheirGpsAndPublishedToTheFeed() throws Exception {
        carLife();
        // Only sea.jpg carries a position (lat 22.5405, lon 113.9345). The place the screen shows
        // comes from that position.
        File a = photo("sea.jpg", new double[]{22.5405, 113.9345}), b = photo("the road.jpg", null);
        ArrayList<Uri> uris = new ArrayList<>(java.util.Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)));
        SendPhotoActivity send = start(SendPhotoActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        TextView place = send.findViewById(R.id.send_photo_poi_current);
        waitFor(() -> place.getText().toString().contains("深圳"));
        send.findViewById(R.id.send_photo_send).performClick();
        // Sending without a caption is refused with this toast.
        assertEquals(send.getString(R.string.msg_input_say_something), ShadowToast.getTextOfLatestToast());
        String caption = "海边 " + System.nanoTime();
        ((EditText) send.findViewById(R.id.send_photo_edittext)).setText(caption);
        send.findViewById(R.id.send_photo_send).performClick();
        send.findViewById(R.id.send_photo_send).performClick();  // a double tap posts once
        waitFor(send::isFinishing);
        assertTrue(send.isFinishing());
        long settled = System.currentTimeMillis() + 2000;  // a second upload would have landed by now
        waitFor(() -> System.currentTimeMillis() > settled);

        // Reopening the tab reuses the login and reloads the feed from the server.
        CarLifeView page = carLife();
        waitFor(() -> rows(page).getCount() > 1 && post(page, 0).subject.equals(caption));
        assertEquals(caption, post(page, 0).subject);
        // The second row differs from the first, which shows that the double tap produced a single
        // post.
        assertNotEquals(caption, post(page, 1).subject);
        // Both shared photos are attached to the one post.
        assertEquals(2, post(page, 0).atts.size());
        assertTrue(post(page, 0).location.contains("深圳"));
    }

    /** A 3 s video (Motion-JPEG frames, a GPS box at Shenzhen) shared in, clipped with music from the phone's storage, posted. */
    @Test
    @org.robolectric.annotation.Config(shadows = {HostVideo.class, HostVideo.Playback.class})
    public void aVideoSharedInTakesMusicFromThePhoneACoverAndItsPlaceAndIsPublishedToTheFeed() throws Exception {
        carLife();
        HostVideo.install();
        File clip = media("road.mp4");
        try (java.io.InputStream in = getClass().getResourceAsStream("/road.mp4")) {
            // The bundled clip replaces the three bytes that media wrote.
            java.nio.file.Files.copy(in, clip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        File song = new File(Environment.getExternalStoragePublicDirectory("Music"), "road.wav");
        song.getParentFile().mkdirs();
        // The buffer holds a 44-byte WAV header plus 640000 data bytes. ByteBuffer.allocate fills
        // them with zeros, which is 40 s of silence at 16000 bytes a second.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 640000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The fields are the RIFF size (36 + data), a 16-byte fmt chunk, PCM format 1, 1 channel,
        // 8000 Hz, 16000 bytes per second, block align 2, 16 bits per sample, and the data size.
        wav.put("RIFF".getBytes()).putInt(36 + 640000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(640000);
        java.nio.file.Files.write(song.toPath(), wav.array());

        EditVideoActivity edit = start(EditVideoActivity.class, new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip)));
        edit.findViewById(R.id.edit_video_music).performClick();
        Intent pick = nextStarted();
        MusicScanerActivity music = start(MusicScanerActivity.class, pick);
        ListView songs = music.findViewById(R.id.music_scan_listview);
        waitFor(() -> songs.getCount() > 0);
        // With a null view, the item click at position 0 selects the first scanned song.
        songs.performItemClick(null, 0, 0);
        music.findViewById(R.id.music_scan_ok).performClick();
        // The music screen's result is delivered to the edit screen by hand, paired with the
        // intent that started it.
        shadowOf(edit).receiveResult(pick, shadowOf(music).getResultCode(), shadowOf(music).getResultIntent());
        edit.findViewById(R.id.edit_video_next).performClick();
        Intent next = nextStarted();
        assertEquals(song.getPath(), next.getStringExtra(SendVideoActivity.MIX_AUDIO));
        // The end time of 3000 ms covers the whole 3 s clip.
        assertEquals(3000, next.getLongExtra(SendVideoActivity.END_TIME, 0));

        SendVideoActivity send = start(SendVideoActivity.class, next);
        TextView place = send.findViewById(R.id.send_video_poi_current);
        android.widget.ImageView cover = send.findViewById(R.id.send_video_cover_image);
        // Both the place and the cover image load asynchronously, so the test waits for both
        // before sending.
        waitFor(() -> place.getText().toString().contains("深圳") && cover.getDrawable() != null);
        send.findViewById(R.id.send_video_send).performClick();
        assertEquals(send.getString(R.string.msg_input_say_something), ShadowToast.getTextOfLatestToast());
        String caption = "海边的路 " + System.nanoTime();
        ((EditText) send.findViewById(R.id.send_video_edittext)).setText(caption);
        send.findViewById(R.id.send_video_send).performClick();
        waitFor(send::isFinishing);
        assertTrue(send.isFinishing());

        CarLifeView page = carLife();
        waitFor(() -> rows(page).getCount() > 1 && post(page, 0).subject.equals(caption));
        assertEquals(caption, post(page, 0).subject);
        // Type 1 is the attachment type that a published video carries, as this test asserts.
        assertEquals(1, post(page, 0).atts.get(0).type);
        assertEquals(96, post(page, 0).atts.get(0).width);  // road.mp4 is 96 x 64
        assertEquals(64, post(page, 0).atts.get(0).height);
        assertTrue(post(page, 0).thumburl.startsWith("http://media.forum.example/"));
        assertTrue(post(page, 0).location.contains("深圳"));
    }

    @Test
    public void aCommentOnAnOwnPostReachesTheInboxWhichOpensThePostAndClears() throws Exception {
        carLife();
        int own = publish("收件箱 " + System.nanoTime());
        // Another user comments on the own post through a raw API call, which should notify this
        // phone.
        forum("commentadd", "{\"forumid\":1,\"postid\":" + own + ",\"uid\":\"VO-seed-2\",\"at\":0,\"atauthor\":\"\",\"time\":0,\"msg\":\"赞\"}");
        // The test waits until the phone has posted at least one notification.
        until(() -> !shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Drive.notification();
        // The notification leads to the inbox screen.
        Intent opened = nextStarted();
        CarLifeMessageActivity inbox = start(CarLifeMessageActivity.class, opened);
        ListView list = inbox.findViewById(R.id.carlife_message_listview);
        assertEquals(1, list.getAdapter().getCount());
        // After the inbox opens, the next started screen is the post detail.
        assertEquals(PostDetailActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The post is deleted on the server, so tapping its message gets the error toast instead
        // of a detail screen.
        forum("postdel", "{\"uid\":\"" + CloudConfig.curUser().unionid + "\",\"postid\":" + own + "}");
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(inbox.getString(R.string.progress_forum_detail_err_no_this), ShadowToast.getTextOfLatestToast());

        // Picking Clear opens a confirmation dialog; the positive button then empties the inbox.
        inbox.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.carlife_message_clear));

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the cleared list and the empty view are drawn before they
        // are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.carlife_no_message).getVisibility());
        assertEquals(0, list.getAdapter().getCount());
    }
}
