/*
 * Plays an audio file in a loop and keeps playback inside a start/end range chosen on the
 * ClipAudioBar from the inflated layout. setClipAudioFile prepares the player asynchronously. Once
 * it is prepared, playback starts, the clip length goes to the bar and a one-second handler tick
 * begins. Each tick pulls the position back to the range start when it falls outside the range,
 * then passes the position to the bar. The bar's callbacks update the range and seek the player,
 * and stopMusic releases the player and ends the tick.
 */
package com.car.control.share;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibevel.rearviewmirror.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class ClipAudioView extends RelativeLayout implements ClipAudioBar.OnTimeChangeListener {
    private MediaPlayer mMusicPlayer;
    private File mAudioFile;
    private long mStartTime = 0;
    private long mEndTime = 0;
    private long mTime;

    private TextView mClipAudioTime;
    private TextView mTotalTime;
    private ClipAudioBar mClipAudioBar;

    private static final int MSG_PROGRESS = 0x110;
    /**
     * Runs on the Looper of the thread that built the view, normally the UI thread. Each
     * MSG_PROGRESS tick clears any pending duplicate and reschedules itself one second later, so
     * the loop keeps going until stopMusic removes the message.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PROGRESS) {
                if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
                    // mEndTime stays 0 until the bar reports a range, so until then the position
                    // is neither clamped nor passed on. Example: with range 5000–35000 ms and
                    // position 36200 ms, the player seeks to 5000 and the bar gets 5000.
                    if (mEndTime != 0) {
                        long t = mMusicPlayer.getCurrentPosition();
                        if (t < mStartTime) {
                            mMusicPlayer.seekTo((int) mStartTime);
                            t = mStartTime;
                        }

                        if (t > mEndTime) {
                            mMusicPlayer.seekTo((int) mStartTime);
                            t = mStartTime;
                        }
                        mClipAudioBar.setProgressTime(t);
                    }
                }

                removeMessages(MSG_PROGRESS);
                sendEmptyMessageDelayed(MSG_PROGRESS, 1 * 1000);
            }
        }
    };

    public ClipAudioView(Context context) {
        super(context);

        initView();
    }

    public ClipAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ClipAudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    public void setClipAudioFile(File file) {
        mAudioFile = file;

        // The player and its two listeners are created once and reused across files. A later call
        // resets the existing player to the idle state, which setDataSource requires.
        if (mMusicPlayer == null) {
            mMusicPlayer = new MediaPlayer();
            mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMusicPlayer.start();

                    mHandler.removeMessages(MSG_PROGRESS);
                    mHandler.sendEmptyMessage(MSG_PROGRESS);

                    // The duration is in milliseconds. The total label shows it in seconds with
                    // one decimal, e.g. 12345 ms becomes 12.3.
                    mTime = mMusicPlayer.getDuration();
                    mClipAudioBar.setTimeLength(mTime);

                    DecimalFormat df = new DecimalFormat();
                    df.applyPattern("0.0");
                    String duration = getContext().getString(R.string.clip_audio_duration);
                    String sec = getContext().getString(R.string.short_second);
                    mTotalTime.setText(duration + ": " + df.format((float) mTime / 1000.0f) + sec);
                }
            });

            // When the file ends, playback loops back to the range start instead of stopping.
            mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mMusicPlayer != null) {
                        mMusicPlayer.seekTo((int) mStartTime);
                        mMusicPlayer.start();
                    }
                }
            });
        } else {
            mMusicPlayer.reset();
        }

        // Failures are only printed. The prepared listener then never fires, so no playback, tick
        // or duration update follows.
        try {
            mMusicPlayer.setDataSource(mAudioFile.getAbsolutePath());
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
     * Resets and releases the player and drops the reference, so a later setClipAudioFile builds a
     * fresh one. Removing the pending tick ends the once-per-second loop.
     */
    public void stopMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.reset();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }

        mHandler.removeMessages(MSG_PROGRESS);
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * The bar calls this with the selected range in milliseconds. Only the start is shown, in
     * seconds with one decimal.
     */
    @Override
    public void onTimeChange(long start, long end) {
        mStartTime = start;
        mEndTime = end;

        DecimalFormat df = new DecimalFormat();
        df.applyPattern("0.0");
        String startpos = getContext().getString(R.string.clip_audio_startpos);
        String sec = getContext().getString(R.string.short_second);
        mClipAudioTime.setText(startpos + ": " + df.format((float) start / 1000.0f) + sec);
    }

    @Override
    public void onBarLeftUp() {
        if (mMusicPlayer != null) {
            mMusicPlayer.seekTo((int) mStartTime);
            mClipAudioBar.setProgressTime(mStartTime);
        }
    }

    /**
     * Seeking to the range end while playing lets the position pass mEndTime, so a following tick
     * jumps back to mStartTime.
     */
    @Override
    public void onBarRightUp() {
        if (mMusicPlayer != null) {
            mMusicPlayer.seekTo((int) mEndTime);
            mClipAudioBar.setProgressTime(mEndTime);
        }
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.clip_audio_view, this);

        mClipAudioTime = (TextView) findViewById(R.id.clip_audio_time);
        mTotalTime = (TextView) findViewById(R.id.total_audio_time);
        mClipAudioBar = (ClipAudioBar) findViewById(R.id.clip_audio_bar);

        mClipAudioBar.setOnTimeChangeListener(this);
    }
}
