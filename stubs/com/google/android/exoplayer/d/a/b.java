// Stand-in for ExoPlayer r1 demo's DemoPlayer, under the shortened names the kit calls (not
// served): it plays the URI its renderer builder gives through android.media.MediaPlayer and tells
// its listeners of states (1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended), errors and video
// sizes.
package com.google.android.exoplayer.d.a;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.MediaController;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class b implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener {
    /** The player's listener. */
    public interface e {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Listener for playback information (none is sent by MediaPlayer). */
    public interface c {
    }

    /** Listener for internal errors (MediaPlayer reports all errors to e). */
    public interface d {
    }

    /** Gives the URI to play. */
    public interface f {
        Uri a();
    }

    /** How long one attempt to load a source takes before it is given up. */
    private static final long LOAD_ATTEMPT_MS = 1000;

    private final f rendererBuilder;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<e> listeners = new CopyOnWriteArrayList<>();
    private int state = 1;
    private boolean playWhenReady;
    private boolean backgrounded;
    private Surface surface;
    private long startPositionMs;

    public b(f rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    public void a(e listener) {
        listeners.add(listener);
    }

    public void a(c listener) {
    }

    public void a(d listener) {
    }

    /** Seeks to the position, or starts there once prepared. */
    public void a(long positionMs) {
        if (state >= 3) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            startPositionMs = positionMs;
        }
    }

    /** In the background the video is not drawn. */
    public void a(boolean backgrounded) {
        this.backgrounded = backgrounded;
        mediaPlayer.setSurface(backgrounded ? null : surface);
    }

    public MediaController.MediaPlayerControl b() {
        return new MediaController.MediaPlayerControl() {
            public void start() { b(true); }
            public void pause() { b(false); }
            public int getDuration() { return state >= 3 ? mediaPlayer.getDuration() : -1; }
            public int getCurrentPosition() { return (int) h(); }
            public void seekTo(int pos) { a((long) pos); }
            public boolean isPlaying() { return playWhenReady && state == 4; }
            public int getBufferPercentage() { return state >= 4 ? 100 : 0; }
            public boolean canPause() { return true; }
            public boolean canSeekBackward() { return true; }
            public boolean canSeekForward() { return true; }
            public int getAudioSessionId() { return mediaPlayer.getAudioSessionId(); }
        };
    }

    public void b(Surface surface) {
        this.surface = surface;
        if (!backgrounded) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void b(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (state == 4) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        report();
    }

    /** Blocks until the surface is cleared. */
    public void c() {
        surface = null;
        mediaPlayer.setSurface(null);
    }

    public boolean d() {
        return backgrounded;
    }

    /** Prepares the builder's URI again from the start position; a source that can't be read is
     *  reported as an error a load attempt later, on the main looper as MediaPlayer's events are,
     *  so a listener that prepares again on each error retries once a load attempt instead of
     *  at once. */
    public void e() {
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(rendererBuilder.a().toString());
        } catch (IOException | RuntimeException ex) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
                }
            }, LOAD_ATTEMPT_MS);
            return;
        }
        mediaPlayer.setSurface(backgrounded ? null : surface);
        state = 2;
        report();
        mediaPlayer.prepareAsync();
    }

    /** Releases the player. */
    public void f() {
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        state = 1;
    }

    public long h() {
        return state >= 3 ? mediaPlayer.getCurrentPosition() : startPositionMs;
    }

    public boolean i() {
        return playWhenReady;
    }

    private void report() {
        for (e listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = 4;
        if (startPositionMs > 0) {
            mp.seekTo((int) startPositionMs);
        }
        b(playWhenReady);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = 5;
        report();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = 1;
        for (e listener : listeners) {
            listener.onError(new IOException("MediaPlayer error " + what + ", " + extra));
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (e listener : listeners) {
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    /** Buffering pauses the playback (3) until it is ready (4) again. */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            state = what == MediaPlayer.MEDIA_INFO_BUFFERING_START ? 3 : 4;
            report();
        }
        return false;
    }
}
