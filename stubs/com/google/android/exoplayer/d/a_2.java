// Stand-in for ExoPlayer r1 demo's EventLogger, under the shortened names the kit calls (not
// served): logs the player's states, errors and video sizes between a() and b().
package com.google.android.exoplayer.d;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.d.a.b;

public class a_2 implements b.e, b.c, b.d {
    private static final String TAG = "EventLogger";
    private long sessionStartMs;

    /** Starts the session. */
    public void a() {
        sessionStartMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start");
    }

    /** Ends the session. */
    public void b() {
        Log.d(TAG, "end [" + (SystemClock.elapsedRealtime() - sessionStartMs) + " ms]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + "]");
    }
}
