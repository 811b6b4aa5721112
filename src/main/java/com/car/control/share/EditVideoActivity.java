/*
 * Lets the user choose a clip range of a video, optionally pick background music, and forwards the
 * choices to SendVideoActivity. Once the video is prepared, the range starts as its first 30
 * seconds, or the whole video if shorter. A once-a-second runnable then keeps playback inside
 * mStartTime to mEndTime. ClipBarView reports each new range through onTimeChange, which stores it
 * and shows it in seconds. A successful send also closes this screen with RESULT_OK.
 */
package com.car.control.share;

import android.app.ActionBar;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import com.car.control.BaseActivity;
import com.mibevel.rearviewmirror.R;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Video editor reached by sharing a video to CarLife. The clip range is picked on a ClipBarView
 * while the video plays in a loop inside it; the original sound can be kept and a background music
 * range can be mixed in. Next hands the file and the choices to SendVideoActivity.
 */
public class EditVideoActivity extends BaseActivity implements ClipBarView.OnTimeChangeListener {
	private static final int REQUEST_MUSIC = 1;
	private static final int REQUEST_SEND = 2;
	/**
	 * In milliseconds; used only for the initial range set when the video is prepared.
	 */
	private static final long MAX_CLIP_TIME = 30 * 1000;

	private Uri mVideoUri;
	private VideoView mVideoView;
	private ClipBarView mClipBar;
	private TextView mClipTimeText;
	private CheckBox mKeepAudio;
	private ClipAudioView mClipAudioView;
	/**
	 * Null means no music was chosen, and the MIX_AUDIO extras are then left out.
	 */
	private String mMixAudioFile = null;
	/**
	 * Clip range in milliseconds, written only by onTimeChange.
	 */
	private long mStartTime = 0;
	private long mEndTime = 0;
	/**
	 * Created on the main thread, so the progress runnable runs where views may be touched.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Once a second: keeps playback inside the range and moves the bar's progress marker.
	 */
	private Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// While paused the position is left alone, but the runnable still reschedules itself.
			if (mVideoView.isPlaying()) {
				long t = mVideoView.getCurrentPosition();
				// Example: range 5000 to 12000 ms and position 12400 seeks to 5000; because this
				// runs once a second, playback can overrun the end by up to a second.
				if (t < mStartTime || t > mEndTime) {
					mVideoView.seekTo((int) mStartTime);
					t = mStartTime;
				}
				mClipBar.setProgressTime(t);
			}
			// Keeps repeating until onDestroy removes it.
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_video);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.edit_video_title));
		}

		mVideoUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		// Shares carry the URI in EXTRA_STREAM; otherwise the intent data is used.
		if (mVideoUri == null) mVideoUri = getIntent().getData();
		if (mVideoUri == null) {
			finish();
			// Returning skips all setup; onDestroy still works because mClipAudioView stays null.
			return;
		}

		mVideoView = (VideoView) findViewById(R.id.edit_video_view);
		mClipBar = (ClipBarView) findViewById(R.id.edit_video_clipbar);
		mClipTimeText = (TextView) findViewById(R.id.edit_video_clip_time);
		mKeepAudio = (CheckBox) findViewById(R.id.edit_video_keep_audio);
		mClipAudioView = (ClipAudioView) findViewById(R.id.edit_video_clip_audio);
		mClipBar.setOnTimeChangeListener(this);

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
				final long duration = mVideoView.getDuration();
				// Example: a 75 s video gets 0 to 30000 ms, and a 12 s video gets 0 to 12000 ms.
				onTimeChange(0, Math.min(duration, MAX_CLIP_TIME));
				// The bar works out its geometry on its first draw, so the length is set after it.
				mClipBar.post(new Runnable() {
					@Override
					public void run() {
						mClipBar.setTimeLength(duration);
					}
				});
				mVideoView.start();
				// Removed before posting so a second onPrepared does not leave two copies running
				// at twice the rate.
				mHandler.removeCallbacks(mProgressRunnable);
				mHandler.post(mProgressRunnable);
			}
		});
		mVideoView.setVideoURI(mVideoUri);

		findViewById(R.id.edit_video_music).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen file comes back in onActivityResult under REQUEST_MUSIC.
				startActivityForResult(new Intent(EditVideoActivity.this, MusicScanerActivity.class), REQUEST_MUSIC);
			}
		});

		findViewById(R.id.edit_video_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditVideoActivity.this, SendVideoActivity.class);
				intent.setData(mVideoUri);
				intent.putExtra(SendVideoActivity.START_TIME, mStartTime);
				intent.putExtra(SendVideoActivity.END_TIME, mEndTime);
				intent.putExtra(SendVideoActivity.KEEP_AUDIO, mKeepAudio.isChecked());
				if (mMixAudioFile != null) {
					intent.putExtra(SendVideoActivity.MIX_AUDIO, mMixAudioFile);
					// The music range is sent only together with a music file.
					intent.putExtra(SendVideoActivity.MIX_AUDIO_START, mClipAudioView.getStartTime());
					intent.putExtra(SendVideoActivity.MIX_AUDIO_END, mClipAudioView.getEndTime());
				}
				startActivityForResult(intent, REQUEST_SEND);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results leave the editor open with its current choices.
		if (resultCode != RESULT_OK) return;
		if (requestCode == REQUEST_MUSIC && data != null && data.getData() != null) {
			// The returned URI's path is used directly as a file system path.
			mMixAudioFile = data.getData().getPath();
			mClipAudioView.setClipAudioFile(new File(mMixAudioFile));
		} else if (requestCode == REQUEST_SEND) {
			// A completed send closes the editor and reports RESULT_OK to its own caller.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the runnable would keep reposting itself after the activity is gone.
		mHandler.removeCallbacks(mProgressRunnable);
		if (mClipAudioView != null) mClipAudioView.stopMusic();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, handled or not.
		return true;
	}

	@Override
	public void onTimeChange(long start, long end) {
		mStartTime = start;
		mEndTime = end;
		DecimalFormat df = new DecimalFormat("0.0");
		// Example: 1500 and 31500 ms show as "1.5 - 31.5" followed by the short-seconds string.
		mClipTimeText.setText(df.format(start / 1000.0f) + " - " + df.format(end / 1000.0f) + getString(R.string.short_second));
	}

	@Override
	public void onBarLeftUp() {
		// Releasing either handle restarts playback from the range start, so the new range plays
		// from its beginning.
		mVideoView.seekTo((int) mStartTime);
	}

	@Override
	public void onBarRightUp() {
		mVideoView.seekTo((int) mStartTime);
	}
}
