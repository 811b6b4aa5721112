package com.car.control.browser;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.mibevel.rearviewmirror.R;

/**
 * Plays the video of the intent's data Uri (a file or http url) with the title of extra
 * title_name. The Uri p2p://living (extras key_living, key_living_sn) asks for the live view of
 * a cloud device, which goes over a peer-to-peer link this app build does not carry: the screen
 * then says so.
 */
public class VideoActivity extends Activity {
    public static final String KEY_TITLE = "title_name";
    public static final String KEY_LIVING = "key_living";
    public static final String KEY_LIVING_SN = "key_living_sn";

    private VideoView mVideoView;
    private TextView mStatus;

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
            String sn = getIntent().getStringExtra(KEY_LIVING_SN);
            title.setText(getString(R.string.video_live_title) + (sn != null ? " " + sn : ""));
            mStatus.setText(R.string.video_live_unavailable);
            mStatus.setVisibility(View.VISIBLE);
            return;
        }
        title.setText(name != null ? name : (uri != null ? uri.getLastPathSegment() : ""));
        if (uri == null) {
            return;
        }
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mStatus.setText(R.string.video_play_error);
                mStatus.setVisibility(View.VISIBLE);
                return true;
            }
        });
        mVideoView.setVideoURI(uri);
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
