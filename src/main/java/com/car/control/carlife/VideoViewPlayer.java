/*
 * Wraps a VideoView in a control overlay with a seek bar, elapsed and total time labels, a large
 * play view, a play/pause toggle, a fullscreen button, a loading indicator and a thumbnail. Child
 * views are looked up by init(), which only startVideoURI, prepareVideoURI and isPlaying call, so
 * one of those must run before setThumb, stopPlayback, touches or player callbacks use the fields.
 * Once the player is prepared, a handler message repeats each second to refresh the time and seek
 * bar, and ends itself when playback stops. Completion and errors reset the controls, and
 * fullscreen requests go to a PlayerListener depending on the activity's orientation.
 */
package com.car.control.carlife;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.mibevel.rearviewmirror.R;

public class VideoViewPlayer extends RelativeLayout implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private String TAG = VideoViewPlayer.class.getName();
    
    /**
     * Fired by the fullscreen button: onExisFullscreen when the activity is in landscape,
     * onFullscreen otherwise; this class only swaps the button background and leaves any layout
     * change to the listener.
     */
    public interface PlayerListener {
	    public void onFullscreen();
        public void onExisFullscreen();
    }

	/**
	 * What value of the self-repeating refresh message; startUpdate posts it, and stopUpdate and
	 * the handler's paused branch remove it.
	 */
	public static final int MSG_UPDATE = 2;
    private VideoView mVideoView;
    private SeekBar mSeekBar;
    private View mPlay;
    private View mLoading;
    private ImageView mThumb;
    private ToggleButton mPlayPause;
    private Button mFullscreen;
	private TextView mTime;
	private TextView mDuration;

	private View mBottombar;
	private PlayerListener mPlayerListener;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this view.
	 */
	private final Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_UPDATE:
				// The seek bar max is the duration in milliseconds set in onPrepared, so the
				// current position can be written to it directly.
				mTime.setText(stringForTime(mVideoView.getCurrentPosition()));
				mSeekBar.setProgress(mVideoView.getCurrentPosition());
				// The next tick is queued before the state check; when playback is not running,
				// the else branch removes that tick and the loop stays stopped until startUpdate
				// runs again.
				sendEmptyMessageDelayed(MSG_UPDATE, 1000);
				
				boolean ret = isPlaying();
				if(ret) {
				    mPlayPause.setChecked(true);
				    mPlay.setVisibility(View.GONE);
				} else {
	                mPlayPause.setChecked(false);
	                mPlay.setVisibility(View.VISIBLE);
	                mHandler.removeMessages(MSG_UPDATE);
				}
				break;
			}
		}
	};

    public VideoViewPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setOnTouchListener(this);
    }
    
	/**
	 * Splits milliseconds into hours, minutes and seconds, e.g. 3725000 ms gives 3725 s and
	 * "1:02:05", while 65000 ms has zero hours and gives "01:05".
	 */
	public static String stringForTime(long timeMs) {  
		int totalSeconds = (int) timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return String.format("%02d:%02d", minutes, seconds).toString();
		}
	}
    
    public void setOnPlayerListener(PlayerListener pl)
    {
        mPlayerListener = pl;
    }
    
    /**
     * Runs its lookups only while mVideoView is null, so later calls cost nothing; every id used
     * here must exist among this layout's children.
     */
    private void init()
    {
	    if(mVideoView == null) {
	        mVideoView = (VideoView)findViewById(R.id.videoView);
	        mVideoView.setOnPreparedListener(this);
	        mVideoView.setOnInfoListener(this);
	        mVideoView.setOnCompletionListener(this);
	        mVideoView.setOnErrorListener(this);
        
	        mSeekBar = (SeekBar)findViewById(R.id.player_seekbar);
	        mSeekBar.setOnSeekBarChangeListener(this);
        
	        mPlay = findViewById(R.id.play);
	        mPlay.setOnClickListener(this);
	        
	        mTime = (TextView)findViewById(R.id.time);
	        mDuration = (TextView)findViewById(R.id.duration);
	        
	        mPlayPause = (ToggleButton)findViewById(R.id.play_pause);
	        mPlayPause.setOnClickListener(this);
	        
	        mFullscreen = (Button)findViewById(R.id.fullscreen);
	        mFullscreen.setOnClickListener(this);
	        
	        mBottombar = findViewById(R.id.bottombar);
	        
	        mLoading = findViewById(R.id.progress_indicator);
	        mThumb = (ImageView)findViewById(R.id.videoview_thumb);
	    }
    }
    
    public ImageView getThumb()
    {
        return mThumb;
    }
    
    public void setThumb(Bitmap bitmap)
    {
        mThumb.setImageBitmap(bitmap);
    }
    
    /**
     * The progress loop is not started here; it starts when onPrepared fires for this source.
     */
    public void startVideoURI(Uri uri)
    {
        init();
        mVideoView.setVideoURI(uri);
        mVideoView.start();
        mThumb.setVisibility(View.GONE);
        mPlay.setVisibility(View.GONE);
    }
    
    /**
     * Loads the source without starting it and shows the thumbnail as a still until play is
     * pressed.
     */
    public void prepareVideoURI(Uri uri)
    {
        init();
        mVideoView.setVideoURI(uri);
        mLoading.setVisibility(View.GONE);
        mThumb.setVisibility(View.VISIBLE);
    }
    
    public boolean isPlaying()
    {
        init();
        return mVideoView.isPlaying();
    }
    
    /**
     * Does not call init(), so a start or prepare must have run first.
     */
    public void stopPlayback()
    {
        mVideoView.stopPlayback();
    }

	/**
	 * setAnimation attaches the fade so that it plays on the bar's next draw after the visibility
	 * change.
	 */
	private void showControlBar()
	{
		mBottombar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
		mBottombar.setVisibility(View.VISIBLE);
	}
	
	private void hideControlBar()
	{
		mBottombar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
		mBottombar.setVisibility(View.GONE);
	}

	/**
	 * Puts the controls back at the start; returning false reports the error as not handled here.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		stopUpdate();
		return false;
	}

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        stopUpdate();
    }

    /**
     * Shows the loading overlay when buffering starts, labelled with extra as a percent (45 gives
     * "45%", 0 gives an empty label), and hides it when buffering ends or the first frame renders.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        Log.e(TAG, what + ":" + extra);
        if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            ((TextView)mLoading.findViewById(R.id.loading_video_percent)).setText(
                    extra == 0 ? "" : extra + "%");
            mLoading.setVisibility(View.VISIBLE);
        } else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            mLoading.setVisibility(View.GONE);
        }
        return false;
    }

	/**
	 * Using the duration in milliseconds as the seek bar max keeps progress in the same units as
	 * getCurrentPosition and seekTo.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
	    mSeekBar.setMax(mp.getDuration());
	    mDuration.setText(stringForTime(mp.getDuration()));
	    startUpdate();
	}

	/**
	 * The first tick comes after 10 ms; the handler then repeats it each second.
	 */
	private void startUpdate()
	{
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 10);
	}

	/**
	 * Cancels queued ticks and returns every control to the idle state: 00:00, seek bar at 0, play
	 * view shown, toggle off, loading hidden.
	 */
	private void stopUpdate()
	{
		mHandler.removeMessages(MSG_UPDATE);
		mTime.setText(stringForTime(0));
		mSeekBar.setProgress(0);
		mPlay.setVisibility(View.VISIBLE);
        mPlayPause.setChecked(false);
        mLoading.setVisibility(View.GONE);
	}

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only ACTION_DOWN toggles the bottom bar; other actions go to the layout's default touch
        // handling.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(mBottombar.getVisibility() == View.VISIBLE) {
				hideControlBar();
			} else {
				showControlBar();
			}
        } else {
            return super.onTouchEvent(event);
        }
        return false;
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId()) {
            case R.id.play_pause:
            {
            	// By the time onClick runs, the toggle has already flipped, so checked means the
            	// user just asked to play.
            	if(mPlayPause.isChecked()) {
                	mVideoView.start();
                    mThumb.setVisibility(View.GONE);
                } else {
                    mVideoView.pause();
                }
                // Also called after pause, so the next tick sees playback stopped, shows the play
                // view and ends the loop.
                startUpdate();
                break;
            }
            case R.id.play:
            {
                // The toggle is left as it is here; the next tick checks it once playback is
                // running.
                mVideoView.start();
                startUpdate();
                mThumb.setVisibility(View.GONE);
                break;
            }
            case R.id.fullscreen:
            {
                if(mPlayerListener != null) {
                	// The view's context must be an Activity. Only landscape counts as fullscreen;
                	// any other requested orientation leads to onFullscreen.
                	if(((Activity)(v.getContext())).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                		mFullscreen.setBackgroundResource(R.drawable.btn_fullscreen);
                		mPlayerListener.onExisFullscreen();
        			}
        			else {
        			    mFullscreen.setBackgroundResource(R.drawable.btn_smallscreen);
                		mPlayerListener.onFullscreen();
        			}
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Seeks only when the thumb is released, not on each drag step; progress is in
        // milliseconds because of the max set in onPrepared.
        int x = seekBar.getProgress();
        VideoView v = mVideoView;
        if(v != null) {
            v.seekTo(x);
        }
    }
}
