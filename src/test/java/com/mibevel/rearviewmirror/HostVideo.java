package com.mibevel.rearviewmirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.VideoView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The host's part: the phone's media decoders. Robolectric's media player and frame reader know no file; a phone's
 * read it: the length of an MP4 (its movie header) or a WAV, and an MP4's frames (Motion-JPEG, as the runs' videos are).
 */
@Implements(MediaMetadataRetriever.class)
public class HostVideo extends ShadowMediaMetadataRetriever {
    String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    /** The frame shown at timeUs: the JPEG frames lie evenly over the video's length. */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            byte[] d = Files.readAllBytes(new File(path).toPath());
            List<Integer> starts = new ArrayList<>();
            for (int i = 0; i + 2 < d.length; i++) if ((d[i] & 255) == 0xFF && (d[i + 1] & 255) == 0xD8 && (d[i + 2] & 255) == 0xFF) starts.add(i);
            if (starts.isEmpty()) return null;
            int n = (int) Math.min(starts.size() - 1, timeUs / 1000 * starts.size() / Math.max(1, duration(path)));
            int end = n + 1 < starts.size() ? starts.get(n + 1) : d.length;
            return BitmapFactory.decodeByteArray(d, starts.get(n), end - starts.get(n));
        } catch (Exception e) {
            return null;
        }
    }

    /** Length in ms of an MP4 (mvhd: time scale and duration) or a WAV, a file or a download, (data bytes / byte rate); 0 when unknown. */
    static int duration(String path) {
        try {
            byte[] d;
            try (java.io.InputStream in = new java.net.URL(path.startsWith("/") ? "file:" + path : path).openStream()) {
                d = in.readAllBytes();
            }
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(d);
            String s = new String(d, "ISO-8859-1");
            if (s.startsWith("RIFF")) return (int) ((d.length - 44) * 1000L / b.order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(28));
            int at = s.indexOf("mvhd");
            return at < 0 ? 0 : (int) ((b.getInt(at + 20) & 0xFFFFFFFFL) * 1000 / Math.max(1, b.getInt(at + 16)));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The host's media player knows each file's length (Robolectric's own plays none it isn't told of). */
    static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                java.lang.reflect.Field f = source.getClass().getDeclaredField("dataSource");
                f.setAccessible(true);
                return new ShadowMediaPlayer.MediaInfo(duration((String) f.get(source)), 0);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        });
    }

    /** The phone's video view: it prepares the video it is given (its length read from the file) and tells the app. */
    @Implements(VideoView.class)
    public static class Playback extends ShadowVideoView {
        @RealObject VideoView real;

        @Implementation
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
            setDuration(duration(uri.toString()));
            real.post(() -> {
                android.media.MediaPlayer player = new android.media.MediaPlayer();
                try {
                    player.setDataSource(uri.toString());
                    player.prepare();
                } catch (java.io.IOException e) {
                    return;
                }
                if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(player);
            });
        }
    }
}
