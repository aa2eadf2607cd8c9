/*
 * Extends the platform VideoView so that its size comes from fields set by setOrgDimension or
 * toggleFullScreen rather than from measurement, and so that playback actions report to an
 * optional PlayPauseListener with a caller-supplied handle. start, pause, resume and stopPlayback
 * call the base method and then notify the listener. seekTo schedules onPlay 500 ms later, and
 * pause, seekTo and stopPlayback cancel any pending one. Completion reports onStop with "Finish"
 * and stopPlayback with "Stop".
 */
package hk.com.belnozo.TDPKit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Aegis Video View
 */
public class AegisVideoView extends VideoView
{
    interface PlayPauseListener {
        void onPlay(long handle);

        void onPause(long handle);

        void onResume(long handle);

        void onStop(long handle, String msg);
    }
    private PlayPauseListener mListener;
    private long mHandle;

    private static final String TAG = "TDPKit_AegisVideoView";
    /**
     * All four sizes start at 0, so until setOrgDimension is called the view measures as 0x0.
     */
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    private int orgWidth = 0;
    private int orgHeight = 0;

    /**
     * Only this constructor sets the black background.
     */
    public AegisVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public AegisVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AegisVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets both the original and the current size; toggleFullScreen(0) restores this pair.
     */
    public void setOrgDimension(int width, int height) {
        measuredWidth = orgWidth = width;
        measuredHeight = orgHeight = height;
    }

    /**
     * Any nonzero value takes the current activity's display size, and 0 restores the original
     * size. The MATCH_PARENT arguments are overwritten at once with explicit pixel sizes.
     */
    public void toggleFullScreen(int isFull) {
        if (isFull != 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            Activity currentActivity = TDPKitHelper.getActivity();
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            measuredWidth = metrics.widthPixels;
            measuredHeight = metrics.heightPixels;
        } else {
            measuredWidth = orgWidth;
            measuredHeight = orgHeight;
        }

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.MATCH_PARENT);
        param.width = measuredWidth;
        param.height = measuredHeight;
        setLayoutParams(param);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The base measure still runs, and its result is then replaced by the stored size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * The completion listener is installed only here, so without this call completion is never
     * reported; calling it again replaces the earlier listener.
     */
    public void setPlayPauseListener(PlayPauseListener listener, long handle) {
        mListener = listener;
        mHandle = handle;

        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) mListener.onStop(mHandle, "Finish");
            }
        });
    }

    /**
     * The no-argument Handler posts to the looper of the thread that creates the view.
     */
    private Handler mOnPlayHandler = new Handler();
    private Runnable fireOnPlayTask = new Runnable() {
        public void run() {

            // Call listener interface
            if (mListener != null) {
                mListener.onPlay(mHandle);
            }
        }
    };

    public void start() {
        super.start();

        // Call listener interface
        if (mListener != null) {
            mListener.onPlay(mHandle);
        }
    }

    private void fireOnPlayTrigger() {
        // Each seek cancels the previous task, so only the last one fires: seeks at 0 ms and 300
        // ms produce a single onPlay at 800 ms.
        mOnPlayHandler.postDelayed(fireOnPlayTask, 500);
    }

    public void pause() {
        // Cancelling first stops a delayed onPlay from arriving after this onPause.
        mOnPlayHandler.removeCallbacks(fireOnPlayTask);
        super.pause();

        // Call listener interface
        if (mListener != null) {
            mListener.onPause(mHandle);
        }
    }

    public void resume() {
        super.resume();

        // Call listener interface
        if (mListener != null) {
            mListener.onResume(mHandle);
        }
    }

    public void seekTo(int msec) {
        mOnPlayHandler.removeCallbacks(fireOnPlayTask);

        super.seekTo(msec);

        fireOnPlayTrigger();
    }

    public void stopPlayback() {
        mOnPlayHandler.removeCallbacks(fireOnPlayTask);
        super.stopPlayback();

        // Call listener interface
        if (mListener != null) {
            mListener.onStop(mHandle, "Stop");
        }
    }
}
