/*
 * Turns a GLSurfaceView into an OpenGL ES 2 surface with its own config chooser and renderer, and
 * into the bridge from Android callbacks into native code. Each Forward and Post method copies its
 * arguments into final locals and wraps the native call in a Runnable for queueEvent, so the call
 * runs later on the GL thread, in the order queued, not on the caller's thread. onTouchEvent turns
 * each MotionEvent into one AegisEvent per pointer, filters them by action and a small movement
 * threshold, and sends them the same way. A shake detector posts an "onshakegesture" notification
 * map; it is started and stopped through startShakeGesture and stopShakeGesture, and onPause stops
 * it.
 */
package hk.com.belnozo.TDPKit;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import hk.com.belnozo.TDPKit.gesture.ShakeGestureDetector;

import java.util.HashMap;
import java.util.Map;

public class AegisGLView extends GLSurfaceView {
    private static final String TAG = "TDPKit_AegisGLView";

    // Event types
	public static final int TouchEvent  = 1;
	public static final int UnknownEvent = 0;

	// Touch states
	public static final int TouchDown = 1;
	/**
	 * SendTouchEvent stores these states in both gestureType and touchStatus. onTouchEvent maps
	 * down actions to TouchDown, ACTION_MOVE to TouchMove, and up or cancel actions to TouchUp.
	 */
	public static final int TouchMove = 2;
	public static final int TouchUp = 3;

	/**
	 * Pixel threshold on each axis. A move of the first pointer is dropped only when it has moved
	 * at most this far in both x and y since the last recorded position. From (100,100), a move to
	 * (101.5,102) is dropped; a move to (100,102.5) is sent.
	 */
	private static final float DONT_SEND_IF_MOVEMENT_LESS_THAN_VALUE = 2.0f;
	/**
	 * Last position of pointer index 0, recorded on down, on up and on each move that is sent; it
	 * is the baseline for the move threshold. Only index 0 updates it, so moves of other pointers
	 * are never held back.
	 */
	private float mLastX;
	private float mLastY;

    private AegisGLRenderer mRenderer;

    private ShakeGestureDetector mShaker;

    // Constructor
    public AegisGLView(Context context) {
        // Order matters: GLSurfaceView needs the client version and config chooser set before
        // setRenderer, which starts the GL thread; setting them afterwards throws an
        // IllegalStateException.
        super(context);
        // Set GLSurfaceView client to OPENGL ES 2
        setEGLContextClientVersion(2);
        // Choose native EGLConfig
        setEGLConfigChooser(new AegisSetEGLConfigChooser(255));
        // Create the renderer
        mRenderer = new AegisGLRenderer();
        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer( mRenderer );

        // Init shake gesture
		mShaker = new ShakeGestureDetector();
		// The map is built on the thread the detector calls back on, while postNotification is
		// deferred to the GL thread like every other native call here.
		mShaker.setOnShakeListener( new ShakeGestureDetector.OnShakeListener() {
            @Override
            public void onShake() {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("type", "onshakegesture");
                queueEvent(new Runnable () {
                    @Override
                    public void run () {
                        postNotification(params);
                    }
                });
            }
        });

        // The baseline starts at the origin; the first ACTION_DOWN overwrites it before any move
        // is compared with it.
        mLastX = 0.0f;
        mLastY = 0.0f;
    
        // Keep the EGL context when the GLSurfaceView is paused.
        setPreserveEGLContextOnPause(true);

    }

    /**
     * The detector is stopped before the GL thread pauses, so no shake is queued while paused.
     * Nothing in this class restarts it on resume; startShakeGesture must be called again.
     */
    @Override
    public void onPause() {
        stopShakeGesture();

        super.onPause();
    }

    public native void nativePostEvent(Object ev);

    /**
     * Callers return at once; the native side sees the event only when the GL thread runs the
     * queued Runnable.
     */
    public void PostEvent(final Object ev) {
        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativePostEvent(ev);
            }
        });
    }

    public native void nativeKeyboardSendText(String strText, String strExt, String strDone);

    /**
     * The done flag reaches native code as the string "yes" or "no". strExt marks the source: the
     * keyboard view passes "R1" from its image button and "" for typing and for done.
     */
    public void ForwardKeyboardText(String strText, String strExt, boolean isDoneKeyboard) {
        final String finalstrText = strText;
        final String finalstrExt = strExt;
        final String finalstrDone = isDoneKeyboard?"yes":"no";
        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativeKeyboardSendText(finalstrText, finalstrExt, finalstrDone);
                return;
            }

        });
    }

    public native void nativePhotoPickerDone(String strResult);

    public void ForwardPhotoPickerDone(String strResult) {
        final String finalstrResult = strResult;
        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativePhotoPickerDone(finalstrResult);
            }
        });
    }

    public native void nativeQRCodeScannerDone(String result);

    public void ForwardQRCodeScannerDone(String strResult) {
        final String finalstrResult = strResult;
        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativeQRCodeScannerDone(finalstrResult);
            }
        });
    }

    /**
     * Unlike the methods above, this calls the JNI bridge object, which GetJNIBridge() looks up
     * when the Runnable runs on the GL thread, not when this method is called. Handle is passed
     * through unchanged.
     */
    public void ForwardPopulateContactListDone(long Handle, String strResult) {
        final long finalHandle = Handle;
        final String finalstrResult = strResult;
        queueEvent(new Runnable () {
            @Override
            public void run () {
                TDPKitHelper.GetJNIBridge().nativeContactListPopulated(finalHandle, finalstrResult);
            }
        });
    }

    public void ForwardPopulatePhotoAlbumDone(long Handle, String strResult) {
        final long finalHandle = Handle;
        final String finalstrResult = strResult;
        queueEvent(new Runnable () {
            @Override
            public void run () {
                TDPKitHelper.GetJNIBridge().nativePhotoAlbumPopulated(finalHandle, finalstrResult);
            }
        });
    }

    public void ForwardOnExternalImageClick(String pageid, String widgetid) {
        final String finalPageid = pageid;
        final String finalWidgetid = widgetid;
        queueEvent(new Runnable () {
            @Override
            public void run () {
                TDPKitHelper.GetJNIBridge().nativeOnExternalImageClick(finalPageid, finalWidgetid);
            }
        });
    }

    /**
     * The queued event is the caller's own object, not a copy, so changing it before the GL thread
     * runs changes what native code receives.
     */
    public void ForwardSensorEvent(AegisSensorEvent ev) {
        final AegisSensorEvent finalev = ev;
        queueEvent(new Runnable () {
            @Override
            public void run () {
                TDPKitHelper.GetJNIBridge().nativeSensorEvent(finalev);
            }
        });
    }

    public void ForwardAuthorizeMessage(AuthorizeMessage message) {
        final AuthorizeMessage finalMessage = message;
        queueEvent(new Runnable () {
            @Override
            public void run () {
                TDPKitHelper.GetJNIBridge().nativeAuthorizeMessage(finalMessage);
            }
        });
    }

    public native void nativeOnStartRecord();

    public native void nativeOnStopRecord(String Path, int DurationInSec, String Status, String ERRORMessage);

    public native void nativeOnRecordTimeChange(int Time);

    public native void nativeOnMicInputLevelChange(String Level);

    public native void nativeOnCancelRecord();

    public native void nativeVoiceRecordPopupOnOk(String Status);

    public native void nativeVoiceRecordPopupOnCancel();

    /**
     * All the recording callbacks share the one GL queue, so a time or mic-level update queued
     * before a stop reaches native code before that stop.
     */
    public void ForwardOnStartRecord() {
        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativeOnStartRecord();
                return;
            }
        });
    }

    public void ForwardOnStopRecord(String Path, int DurationInSec, String Status, String ERRORMessage) {
        final String finalstrPath = Path;
        final int finalDurationInSec = DurationInSec;
        final String finalstrStatus = Status;
        final String finalstrERRORMessage = ERRORMessage;

        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativeOnStopRecord(finalstrPath, finalDurationInSec, finalstrStatus, finalstrERRORMessage);
                return;
            }
        });
    }

    public void ForwardOnRecordTimeChange(int i) {

        final int finalstrI = i;

        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativeOnRecordTimeChange(finalstrI);
                return;
            }
        });
    }

    public void ForwardOnMicInputLevelChange(String Level) {
        final String finalstrLevel = Level;

        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativeOnMicInputLevelChange(finalstrLevel);
                return;
            }
        });
    }

    public void ForwardOnCancelRecord() {

        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativeOnCancelRecord();
                return;
            }
        });
    }

    public void ForwardVoiceRecordPopupOnCancel() {
        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativeVoiceRecordPopupOnCancel();
                return;
            }
        });
    }

    public void ForwardVoiceRecordPopupOnOk(String strResult) {
        final String finalstrResult = strResult;
        queueEvent(new Runnable () {
            @Override
            public void run () {
                nativeVoiceRecordPopupOnOk(finalstrResult);
                return;
            }
        });
    }

    public native void nativeOnTouchEvent( AegisEvent ev );

	public native void nativeOnDestroy();

	public native void nativeOnResume();

    public native void nativeOnPause();


    public native void postNotification(Map<String, String> params);

    /**
     * Each call builds a new AegisEvent, so every queued Runnable owns its own object even when
     * one MotionEvent yields several touches.
     */
    public void SendTouchEvent(int uPointerId, int uPointerX, int uPointerY, long uTimeStamp, int eTouchState, String actionString) {
        
        // Copy the touch entry
		AegisEvent ev = new AegisEvent();
		ev.type = TouchEvent;
		ev.gestureType = eTouchState;
		ev.touchPtX = uPointerX;
	 	ev.touchPtY = uPointerY;
	 	ev.touchId = uPointerId;
	 	ev.touchStatus = eTouchState;
	 	ev.timestamp = uTimeStamp;

    	// Queue the event to the GL Thread
		final AegisEvent finalev = ev;
		queueEvent(new Runnable () {
	    	@Override
	    	public void run() {
		        nativeOnTouchEvent(finalev);
	    	}
    	});
    }

	/**
	 * One MotionEvent can carry several pointers, and the loop decides for each one whether to
	 * send a touch. Pointer ids are shifted up by one, so the first finger is id 1, not 0.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        for( int i = 0; i < event.getPointerCount(); i++ ) {
        	int x = (int) event.getX( i );
            int y = (int) event.getY( i );
            int uPointerId = event.getPointerId( i ) + 1;
            int action = event.getActionMasked(); // Use getActionMasked() for multi-touch.

            // Get the action in string format.
            String actionString = getMaskedActionString(action);

            // Retrieve the time stamp of the event to the millisecond
            long uTimeStamp = event.getEventTime();

            int eTouchState = TouchDown;

            // Pointer down/up events only concern the pointer at the action index.
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
                // For ACTION_POINTER_DOWN and ACTION_POINTER_UP only the pointer at
                // getActionIndex() changed; the others are skipped, so a second finger landing
                // does not send another down for the first.
                if (event.getActionIndex() != i) {
                    continue;
                }
            }

            switch (action) {
                // New touch on the view
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // getX() and getY() with no index read pointer 0, which is why only i == 0
                    // updates the baseline.
                    if (i == 0) {
                        mLastX = event.getX();
                        mLastY = event.getY();
                    }
                    eTouchState = TouchDown;
                    break;
                
                // Touch is ended
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: // Consider touch is ended when the touch event is canceled
                case MotionEvent.ACTION_POINTER_UP:
                    if (i == 0) {
                        mLastX = event.getX();
                        mLastY = event.getY();
                    }
                    eTouchState = TouchUp;
                    break;
                
                // With the 2.0 threshold and a baseline of (50,80), pointer 0 at (51,81) is
                // skipped, but other pointers in the same event are still sent as TouchMove.
                case MotionEvent.ACTION_MOVE:
                    // Ignore this move event if the first pointer moved no more than the threshold
                    if (i == 0 && Math.abs(event.getX() - mLastX) <= DONT_SEND_IF_MOVEMENT_LESS_THAN_VALUE
                            && Math.abs(event.getY() - mLastY) <= DONT_SEND_IF_MOVEMENT_LESS_THAN_VALUE) {
                        continue;
                    } else {
                        if (i == 0) {
                            mLastX = event.getX();
                            mLastY = event.getY();
                        }
                        eTouchState = TouchMove;

                        break;
                    }
                // Any other action, such as a hover, is not forwarded.
                default:
                    continue;
            }
            
            SendTouchEvent(uPointerId, x, y, uTimeStamp, eTouchState, actionString);

        } // Loop through all available touches

        // Return true to indicate the event has been handled.
        return true;
    }

    public AegisGLRenderer getAegisRenderer(){
        return mRenderer;
    }

    /**
     * Unlike the Forward methods, this calls the renderer directly on the caller's thread, not
     * through queueEvent.
     */
    public void setRendererQuittingStopOnDrawAction(){
        final AegisGLRenderer renderer = mRenderer;
        renderer.setQuittingStopOnDrawAction();
    }
    
    /**
     * Any masked action not listed here, such as ACTION_HOVER_MOVE, yields "default".
     */
    public String getMaskedActionString(int action){
        String actionString = "default";
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                actionString = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_UP:
                actionString = "ACTION_UP";
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                actionString = "ACTION_POINTER_DOWN";
                break;
            case MotionEvent.ACTION_POINTER_UP:
                actionString = "ACTION_POINTER_UP";
                break;
            case MotionEvent.ACTION_MOVE:
                actionString = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_CANCEL:
                actionString = "ACTION_CANCEL";
                break;
        }
        return actionString;
    }
    /**
     * Start and stop call the detector directly on the caller's thread.
     */
    public void startShakeGesture() {
		if( mShaker != null ) {
			mShaker.start();
		}
	}
	
	public void stopShakeGesture() {
		if( mShaker != null ) {
			mShaker.stop();
		}
	}


    /**
     * Both recorder calls go straight to the renderer on the caller's thread and return its string
     * result.
     */
    public String startScreenRecorder(Map<String, String> params) {
        return this.mRenderer.startRecorder(params);
    }
    public String stopScreenRecorder(String resultScript) {
        return this.mRenderer.stopRecorder(resultScript);
    }
}
