/*
 * Picks one of two players from the intent extras and shares one status text between them. In live
 * mode the VideoView is hidden, the GLMediaPlayer is started as a sink for raw buffers, and each
 * frame in the cloud replies is written into it. Otherwise the Uri goes to the VideoView with a
 * MediaController. onDestroy stops both players, and in live mode it repeats the preview call for
 * the same serial as a stop request.
 */
package com.car.control.browser;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.car.cloud.WebSocketUtil;
import com.media.tool.GLMediaPlayer;
import com.mibevel.rearviewmirror.R;

import org.json.JSONObject;

/**
 * Plays the video of the intent's data Uri (a file or http url) with the title of extra
 * title_name. The Uri p2p://living (extras key_living, key_living_sn) shows the live view of a
 * cloud device: asked for over the cloud link (WebSocketUtil.previewVideo), its frames come back
 * as the relay's binary answers and play in the vendor's push player until the screen closes.
 */
public class VideoActivity extends Activity {
    public static final String KEY_TITLE = "title_name";
    public static final String KEY_LIVING = "key_living";
    public static final String KEY_LIVING_SN = "key_living_sn";

    private VideoView mVideoView;
    private TextView mStatus;
    /**
     * Set only in live mode; onDestroy uses a non-null value to know that a live preview has to be
     * stopped.
     */
    private GLMediaPlayer mPlayer;
    /**
     * Kept so the stop request in onDestroy names the same device as the start request.
     */
    private String mLivingSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mStatus = (TextView) findViewById(R.id.video_status);
        TextView title = (TextView) findViewById(R.id.video_title);
        findViewById(R.id.video_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Uri uri = getIntent().getData();
        boolean living = getIntent().getBooleanExtra(KEY_LIVING, false);
        String name = getIntent().getStringExtra(KEY_TITLE);
        if (living) {
            mLivingSn = getIntent().getStringExtra(KEY_LIVING_SN);
            // When a serial is given it follows the live title after a space; without one, only
            // the bare title shows.
            title.setText(getString(R.string.video_live_title) + (mLivingSn != null ? " " + mLivingSn : ""));
            mStatus.setText(R.string.video_live_connecting);
            mStatus.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.GONE);
            mPlayer = (GLMediaPlayer) findViewById(R.id.video_live);
            mPlayer.setVisibility(View.VISIBLE);
            mPlayer.setDataSource(0, false);
            // Started before the preview is requested, because the reply handler drops every frame
            // that arrives while isPlaying() is false.
            mPlayer.start();
            WebSocketUtil.getInstance().previewVideo(mLivingSn, 1, uri.toString(), 0, new WebSocketUtil.ReplyHandler() {
                @Override
                public void cloudReply(int progress, JSONObject jso, byte[] frame) {
                    // A missing reply or any non-zero ret shows the unavailable text. A good reply
                    // without a frame changes nothing, and the status hides only once a frame is
                    // written.
                    if (jso == null || jso.optInt("ret") != 0) {
                        mStatus.setText(R.string.video_live_unavailable);
                        mStatus.setVisibility(View.VISIBLE);
                    } else if (frame != null && mPlayer.isPlaying()) {
                        mStatus.setVisibility(View.GONE);
                        mPlayer.writeBuffer(frame);
                    }
                }
            });
            // Returns here so the VideoView path below never runs in live mode.
            return;
        }
        // The title falls back from the title extra to the Uri's last path segment (a/clip.mp4
        // gives clip.mp4), and to an empty string when there is no Uri.
        title.setText(name != null ? name : (uri != null ? uri.getLastPathSegment() : ""));
        // Without a Uri only the title is set and nothing plays.
        if (uri == null) {
            return;
        }
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mStatus.setText(R.string.video_play_error);
                mStatus.setVisibility(View.VISIBLE);
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog on top of the status text.
                return true;
            }
        });
        mVideoView.setVideoURI(uri);
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the file player is paused; the live player and the cloud preview keep running while
        // the screen is in the background.
        mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        if (mPlayer != null) {
            mPlayer.stop();
            // Makes the same call as the start, with 0 in place of 1, an empty url and no handler.
            WebSocketUtil.getInstance().previewVideo(mLivingSn, 0, "", 0, null);
        }
        super.onDestroy();
    }
}
