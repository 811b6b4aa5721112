/*
 * Lets the user pick one audio file from those reported by a native media directory scan, previews
 * a file when it is tapped, and returns the chosen file's URI as the activity result. Scanner
 * events may arrive off the UI thread, so each one is forwarded as a message to mHandler. The
 * handler appends paths to mMusicFileList and toggles the action-bar spinner. Taps set
 * mMixAudioFile and call playOrPauseMusic, which shares one lazily created MediaPlayer. onPause
 * releases that player, and onDestroy detaches the scanner callback.
 */
package com.car.control.share;

import android.app.ActionBar;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.car.control.jni.MediaDirScanner;
import com.mibevel.rearviewmirror.R;

import java.io.IOException;
import java.util.ArrayList;

public class MusicScanerActivity extends BaseActivity {
	private static final String TAG = "CarSvc_MusicScanerActivity";
	/**
	 * Message codes posted by mMediaScannerCallback and handled in mHandler.
	 */
	private static final int MSG_ADD_NEW_PATH = 1;
	private static final int MSG_START_LOADING = 2;
	private static final int MSG_STOP_LOADING = 3;

	private ListView mListView;
	private ArrayList<AudioFile> mMusicFileList = new ArrayList<AudioFile>();
	private MusicItemAdaper mMusicItemAdaper; // 实体类适配器，用来绑定ListView
	private MediaPlayer mMusicPlayer; // 播放音乐的播放器
	private AudioFile mMixAudioFile = null; // 用来保存当前选择的文件
	private AudioFile mCurrentPlayAudioFile = null; // 用来保存当前的播放的文件
	private MenuItem mProgressMenu = null;
	/**
	 * Kept because the scan can start before onCreateOptionsMenu runs; the menu then applies this
	 * stored state when it is created.
	 */
	private boolean mMusicLoading = false; // flag for the loading progress status

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_music_scaner);
		ActionBar titlebar = getActionBar();
		if (titlebar != null) {
			titlebar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.music_scaner));
		}

		mListView = (ListView) findViewById(R.id.music_scan_listview);
		mMusicItemAdaper = new MusicItemAdaper(mMusicFileList, this);
		mMusicItemAdaper.setCurrent("");
		mListView.setAdapter(mMusicItemAdaper);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				AudioFile fileinfo = (AudioFile) mMusicItemAdaper.getItem(arg2);
				mMusicItemAdaper.setCurrent(fileinfo.getAbsolutePath());
				// mMixAudioFile must be set before playOrPauseMusic, because onPrepared copies it
				// into mCurrentPlayAudioFile.
				mMixAudioFile = fileinfo;
				playOrPauseMusic(mMixAudioFile);
			}
		});

		findViewById(R.id.music_scan_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMixAudioFile == null) {
					Toast.makeText(MusicScanerActivity.this, R.string.no_select_music, Toast.LENGTH_SHORT).show();
				} else {
					Intent data = new Intent();
					data.setData(Uri.fromFile(mMixAudioFile));
					MusicScanerActivity.this.setResult(RESULT_OK, data);
					MusicScanerActivity.this.finish();
				}
			}
		});
		findViewById(R.id.music_scan_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicScanerActivity.this.finish();
			}
		});
		// The scan runs on its own and reports only through callbacks; onDestroy must unregister
		// this same callback object.
		MediaDirScanner.startMediaDirScanReq(mMediaScannerCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MediaDirScanner.unregisterCallback(mMediaScannerCallback);
		MediaDirScanner.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing the player on every pause means the next tap reaches the null branch in
		// playOrPauseMusic and builds a fresh player.
		if (mMusicPlayer != null) {
			try {
				mMusicPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mMusicPlayer.release();
			mMusicPlayer = null;
			mCurrentPlayAudioFile = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.music_scan, menu);
		mProgressMenu = menu.findItem(R.id.refresh_loading);
		setLoadingState(mMusicLoading);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { // Titlebar is pressed.
			onBackPressed();
		}
		return true;
	}

	/**
	 * Does nothing until the options menu exists; onCreateOptionsMenu later reapplies the stored
	 * flag.
	 */
	private void setLoadingState(boolean on) {
		if (mProgressMenu != null) {
			if (on) {
				mProgressMenu.setActionView(R.layout.actionbar_indeterminate_progress);
				mProgressMenu.setVisible(true);
			} else {
				mProgressMenu.setVisible(false);
				mProgressMenu.setActionView(null);
			}
		}
	}

	/**
	 * Tapping the file that is playing pauses it; any other tap resets the player and prepares the
	 * new path asynchronously. For example, tapping A plays A once it is prepared. Tapping A again
	 * pauses it and clears mCurrentPlayAudioFile. A third tap on A no longer matches, so A
	 * restarts from the beginning instead of resuming.
	 */
	private void playOrPauseMusic(AudioFile f) {
		if (f == null) {
			if (mMusicPlayer != null) {
				mMusicPlayer.pause();
				mCurrentPlayAudioFile = null;
			}
			return;
		}
		// Listeners are attached only here, when the player is first created.
		if (mMusicPlayer == null) {
			mMusicPlayer = new MediaPlayer();
			mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mMusicPlayer.start();
					// Records the file that was selected at prepare time, which is what the pause
					// branch compares against.
					mCurrentPlayAudioFile = mMixAudioFile;
				}
			});
			mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mCurrentPlayAudioFile = null;
				}
			});
		} else if (mCurrentPlayAudioFile != null && mCurrentPlayAudioFile.getAbsolutePath().equals(f.getAbsolutePath())) {
			// the selected file is playing: pause it
			mMusicPlayer.pause();
			mCurrentPlayAudioFile = null;
			return;
		} else {
			// reset returns the player to its idle state so that setDataSource can be called
			// again.
			mMusicPlayer.reset();
		}
		// Errors are only printed, and the caller gets no signal of failure.
		try {
			mMusicPlayer.setDataSource(f.getAbsolutePath());
			mMusicPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built during activity construction on the UI thread, so the list and menu updates below run
	 * on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_ADD_NEW_PATH:
				String path = (String) msg.obj;
				// Each reported path becomes one row, and duplicate paths are not filtered out.
				mMusicFileList.add(new AudioFile(path));
				mMusicItemAdaper.notifyDataSetChanged();
				break;
			case MSG_START_LOADING:
				mMusicLoading = true;
				setLoadingState(mMusicLoading);
				break;
			case MSG_STOP_LOADING:
				mMusicLoading = false;
				setLoadingState(mMusicLoading);
				break;
			}
		}
	};

	/**
	 * Only logs or forwards events to mHandler; the id argument is logged and not used otherwise.
	 */
	private MediaDirScanner.Callback mMediaScannerCallback = new MediaDirScanner.Callback() {
		@Override
		public void onNewMediaFolder() {
			Log.i(TAG, "onNewMediaFolder");
		}

		@Override
		public void onNewMediaFile(String str, int id) {
			Log.i(TAG, "onNewMediaFile:str = " + str + " ,id = " + id);
			android.os.Message msg = mHandler.obtainMessage(MSG_ADD_NEW_PATH, str);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onScanFinished() {
			Log.i(TAG, "onScanFinished");
			mHandler.sendEmptyMessage(MSG_STOP_LOADING);
		}

		@Override
		public void onScanStart() {
			Log.i(TAG, "onScanStart");
			mHandler.sendEmptyMessage(MSG_START_LOADING);
		}
	};
}
