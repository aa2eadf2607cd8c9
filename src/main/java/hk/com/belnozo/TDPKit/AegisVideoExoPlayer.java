package hk.com.belnozo.TDPKit;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.a.b;
import com.google.android.exoplayer.d.a.a;
import com.google.android.exoplayer.d.a.d;
import com.google.android.exoplayer.d.a.e;
import com.google.android.exoplayer.d.a_2;
import com.google.android.exoplayer.d.c;
import com.google.android.exoplayer.l.x;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Hosts a player inside an inflated layout and receives its surface, state, error, video size and
 * audio capability callbacks. TDPKitHelper.getActivity() must be non-null when this is
 * constructed.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AegisVideoExoPlayer implements
        SurfaceHolder.Callback,
        b.b_2,
        com.google.android.exoplayer.d.a.b.e
{
    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String CONTENT_TYPE_EXTRA = "content_type";
    public static final String PROVIDER_EXTRA = "provider";

    /**
     * One cookie manager shared by every instance. ACCEPT_ORIGINAL_SERVER keeps only cookies whose
     * domain matches the server that sent them.
     */
    private static final CookieManager defaultCookieManager;
    private static final String TAG = "TDPKit_AegisVideoExoPlayer";
    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
    private String streamType;
    private Uri contentUri;
    private int contentType;
    private String contentId;
    private String provider;

    public FrameLayout mFrameLayout;
    private com.google.android.exoplayer.d.a.b player;
    private b audioCapabilitiesReceiver;

    // For keeping the play position during handovers.
    private boolean playerNeedsPrepare;
    /**
     * Set by releasePlayer and handed to each new player in preparePlayer, so a rebuilt player
     * resumes where the old one stopped. It starts at 0.
     */
    private long playerPosition;

    // Views
    private MediaController mediaController;
    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private View shutterView;

    private a_2 eventLogger;

    interface PlayPauseListener {
        void onPlay(long handle);

        void onPause(long handle);

        void onResume(long handle);

        void onStop(long handle);
    }

    private PlayPauseListener mListener;
    private long mHandle;

    /**
     * Maps D-pad left/right and rewind/fast-forward to 5 second seeks. Keys are left unhandled
     * until setMediaPlayer has been called; preparePlayer does this.
     */
    private static final class KeyCompatibleMediaController extends MediaController {

        private MediaPlayerControl playerControl;

        public KeyCompatibleMediaController(Context context) {
            super(context);
        }

        @Override
        public void setMediaPlayer(MediaPlayerControl playerControl) {
            super.setMediaPlayer(playerControl);
            this.playerControl = playerControl;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (playerControl == null) {
                return false;
            }
            int keyCode = event.getKeyCode();
            if (playerControl.canSeekForward() && (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Seeks only on key down, so one press moves once. For example, a press at
                    // 12000 ms seeks to 17000 ms.
                    playerControl.seekTo(playerControl.getCurrentPosition() + 5000);
                    show();
                }
                // Key up is consumed as well, so the base class never handles the same key.
                return true;
            }
            else if (playerControl.canSeekBackward() && (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerControl.seekTo(playerControl.getCurrentPosition() - 5000);
                    show();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    public AegisVideoExoPlayer() {
        AegisLog.d(TAG, "AegisVideoExoPlayer constructor");

        // Inflate the layout and get the views.
        LayoutInflater inflater = (LayoutInflater) TDPKitHelper.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFrameLayout = (FrameLayout) inflater.inflate(R.layout.tdpkit_exoplayer, null);

        View root = mFrameLayout.findViewById(R.id.root);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The controls toggle on touch down; performClick on touch up keeps click and
                // accessibility handling. Every touch is consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControlsVisibility();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back, escape and menu are left unhandled so the activity still receives them.
                // All other keys go to the controller.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                        || keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }
                return mediaController.dispatchKeyEvent(event);
            }
        });

        shutterView = mFrameLayout.findViewById(R.id.shutter);
        videoFrame = (AspectRatioFrameLayout) mFrameLayout.findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) mFrameLayout.findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        // Places the video surface above its window.
        surfaceView.setZOrderOnTop(true);

        mediaController = new KeyCompatibleMediaController(TDPKitHelper.getActivity());
        mediaController.setAnchorView(root);

        CookieHandler currentHandler = CookieHandler.getDefault();
        // The default is replaced only when it is a different handler, so one cookie store stays
        // in use across instances.
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }

        audioCapabilitiesReceiver = new b(TDPKitHelper.getActivity(), this);
        // Paired with b() in destroy.
        audioCapabilitiesReceiver.a();

        playerPosition = 0;

        AegisLog.d(TAG, "AegisVideoExoPlayer constructor inited :" + x.a);
    }

    // Activity lifecycle
    public void onResume() {
        AegisLog.d(TAG, "onResume");
        if (player != null) {
            player.a(false);
        }
    }

    public void onPause() {
        AegisLog.d(TAG, "onPause");
        if (player != null) {
            pause();
            // pause() runs before player.a(true).
            player.a(true);
        }
        // The shutter covers the surface until onVideoSizeChanged hides it again.
        shutterView.setVisibility(View.VISIBLE);
    }

    public void destroy() {
        AegisLog.d(TAG, "destroy");
        if (audioCapabilitiesReceiver != null) {
            audioCapabilitiesReceiver.b();
            // Nulled so that a repeated destroy skips this step. releasePlayer also does nothing
            // once the player is gone.
            audioCapabilitiesReceiver = null;
        }
        releasePlayer();
    }

    public void setPlayPauseListener(PlayPauseListener listener, long handle) {
        mListener = listener;
        mHandle = handle;
    }

    public void setVideoUrl(String aUrl, String aStreamType) {
        AegisLog.d(TAG, "setVideoUrl:(" + aUrl + ")(" + aStreamType + ")");

        // A null URL leaves the previous source in place.
        if (aUrl == null) {
            return;
        }
        streamType = aStreamType;
        // These codes must match the cases in getRendererBuilder. Matching is case-sensitive, and
        // a null or unknown type stays -1 so that the type is inferred from the URL. None of this
        // affects an existing player; it applies the next time a player is built.
        contentType = -1;
        if (streamType != null) {
            if (streamType.equals("HLS")) {
                contentType = 2;
            } else if (streamType.equals("DASH")) {
                contentType = 0;
            } else if (streamType.equals("SmoothStreaming")) {
                contentType = 1;
            } else if (streamType.equals("Other")) {
                contentType = 3;
            }
        }

        contentUri = Uri.parse(aUrl);
        playerPosition = 0;
        // contentId and provider are passed only to the DASH builder.
        contentId = "";
        provider = "";
    }

    public void play() {
        AegisLog.d(TAG, "play");
        if (player == null || playerNeedsPrepare) {
            // Without a URL, preparePlayer returns and nothing happens.
            preparePlayer(true);
        } else {
            // Same call as onResume.
            player.a(false);
        }
    }

    public void stop() {
        AegisLog.d(TAG, "stop");

        if (mediaController != null) {
            if (mediaController.isShowing()) mediaController.hide();
        }

        shutterView.setVisibility(View.VISIBLE);

        destroy();
    }

    public void pause() {
        AegisLog.d(TAG, "pause");
        if (player != null) {
            player.b(false);
            shutterView.setVisibility(View.VISIBLE);
        }
    }

    public void resume() {
        AegisLog.d(TAG, "resume");
        if (player != null) {
            // Counterpart of pause's b(false).
            player.b(true);
        }
    }

    public long getPlaybackTime() {
        if ( player != null ) {
            // Returns the same value that releasePlayer saves as the resume position.
            return player.h();
        }
        return 0;
    }

    // AudioCapabilitiesReceiver.b_2 methods

    @Override
    public void onAudioCapabilitiesChanged(com.google.android.exoplayer.a.a audioCapabilities) {
        AegisLog.d(TAG, "onAudioCapabilitiesChanged");

        if (player == null) {
            return;
        }
        // Both values must be read before releasePlayer nulls the player. The rebuild restores
        // them and, through playerPosition, the position as well. The player is non-null after
        // preparePlayer because contentUri was already set when it was first built.
        boolean backgrounded = player.d();
        boolean playWhenReady = player.i();
        releasePlayer();
        preparePlayer(playWhenReady);
        player.a(backgrounded);
    }

    // b.e methods
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {

        // 5: ended
        if (playbackState == 5) showControls();

        // Listener mapping: buffering(3) calls onPause, ready(4) calls onResume, ended(5) calls
        // onStop. Idle and preparing send nothing; onPlay comes from preparePlayer.
        String text = "onStateChanged::playWhenReady=" + playWhenReady + ", playbackState=";
        switch(playbackState) {
            case 3:
                text += "buffering";

                // Call listener interface
                if (mListener != null) {
                    mListener.onPause(mHandle);
                }

                break;
            case 5:
                text += "ended";

                // Call listener interface
                if (mListener != null) {
                    mListener.onStop(mHandle);
                }

                break;
            case 1:
                text += "idle";
                break;
            case 2:
                text += "preparing";
                break;
            case 4:
                text += "ready";

                // Call listener interface
                if (mListener != null) {
                    mListener.onResume(mHandle);
                }

                break;
            default:
                text += "unknown";
                break;
        }

        AegisLog.d(TAG, text);
        updateButtonVisibilities();
    }

    @Override
    public void onError(Exception e) {
        AegisLog.d(TAG, "onError");

        e.printStackTrace();
        // The player is kept, not released, so the next play() calls e() on the same instance
        // again and restarts with playWhenReady true.
        playerNeedsPrepare = true;
        updateButtonVisibilities();
        showControls();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        shutterView.setVisibility(View.GONE);
        // A height of 0 gives ratio 1, which avoids dividing by zero. For example, 1440x1080 with
        // pixel ratio 1.333 gives about 1.778. The rotation is not used.
        videoFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    // SurfaceHolder callbacks
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            // Covers a player that was created before the surface existed.
            player.b(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Counterpart of b(surface).
            player.c();
        }
    }

    // Internal methods
    private com.google.android.exoplayer.d.a.b.f getRendererBuilder() {
        String userAgent = x.a(TDPKitHelper.getActivity(), "ExoPlayerDemo");
        if (contentType == -1) {
            // The inferred type is written back, so later rebuilds skip inference. The result must
            // be 0-3 or an IllegalStateException is thrown below.
            contentType = inferContentType(contentUri, "");
            AegisLog.d(TAG, "getRendererBuilder::Guess::contentUri::" + contentUri);
            AegisLog.d(TAG, "getRendererBuilder::Guess::contentType::" + contentType);
        } else {
            AegisLog.d(TAG, "getRendererBuilder::contentUri::" + contentUri);
            AegisLog.d(TAG, "getRendererBuilder::contentType::" + contentType);
        }

        switch (contentType) {
            case 1: // SmoothStreaming
                return new e(TDPKitHelper.getActivity(), userAgent, contentUri.toString(),
                        new com.google.android.exoplayer.d.b());
            case 0: // DASH
                return new a(TDPKitHelper.getActivity(), userAgent, contentUri.toString(),
                        new c(contentId, provider));
            case 2: // HLS
                return new d(TDPKitHelper.getActivity(), userAgent, contentUri.toString());
            case 3: // Other
                return new com.google.android.exoplayer.d.a.c(TDPKitHelper.getActivity(), userAgent, contentUri);
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    private static int inferContentType(Uri uri, String fileExtension) {
        // A non-empty extension wins and gets a leading dot. Here it is always empty, so
        // ".../master.m3u8" passes "master.m3u8".
        String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension
                : uri.getLastPathSegment();
        return x.g(lastPathSegment);
    }

    private void preparePlayer(boolean playWhenReady) {
        // With no URL there is no player and no onPlay.
        if (contentUri == null) {
            return;
        }

        if (player == null) {
            AegisLog.d(TAG, "preparePlayer");
            player = new com.google.android.exoplayer.d.a.b(getRendererBuilder());
            player.a(this);
            player.a(playerPosition);
            // A new player always needs e(). After that, only onError sets this flag again.
            playerNeedsPrepare = true;
            mediaController.setMediaPlayer(player.b());
            mediaController.setEnabled(true);
            eventLogger = new a_2();
            eventLogger.a();
            // The casts select the three listener overloads.
            player.a((com.google.android.exoplayer.d.a.b.e) eventLogger);
            player.a((com.google.android.exoplayer.d.a.b.c) eventLogger);
            player.a((com.google.android.exoplayer.d.a.b.d) eventLogger);
        }

        if (playerNeedsPrepare) {
            player.e();
            playerNeedsPrepare = false;
            updateButtonVisibilities();
        }

        // The surface and playWhenReady are applied on every call, and onPlay fires each time,
        // including rebuilds.
        player.b(surfaceView.getHolder().getSurface());
        player.b(playWhenReady);

        // Call listener interface
        if (mListener != null) {
            mListener.onPlay(mHandle);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            AegisLog.d(TAG, "releasePlayer");
            // The position must be read before f().
            playerPosition = player.h();
            player.f();
            player = null;
            // eventLogger is always set together with the player, so it is non-null here.
            eventLogger.b();
            eventLogger = null;
        }
    }

    // User controls

    private void updateButtonVisibilities() {
    }

    private void showControls() {
        if (mediaController != null) {
            // A timeout of 0 keeps the controller visible until hide().
            mediaController.show(0);
        }
    }

    private void toggleControlsVisibility() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            showControls();
        }
    }
}
