// Stand-in for the kit's missing TDPKitHelper (not served): keeps the kit's current activity, its
// media manager (the text bar, AegisKeyboardView) and the JNI bridge, and starts, pauses and stops
// the stand-in engine (AegisEngine) with the kit's view.
package hk.com.belnozo.TDPKit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.Map;

public class TDPKitHelper {
    private static Activity sActivity;
    private static AegisKeyboardView sKeyboardView;
    private static final AegisJNIBridge sJNIBridge = new AegisJNIBridge();

    /**
     * Called when the kit's view is made: the engine starts and tells the host it is ready.
     */
    public static void init(Activity activity) {
        if (sActivity != activity) {
            sKeyboardView = null;
        }
        sActivity = activity;
        AegisEngine.start(activity.getApplicationContext());
    }

    /**
     * Called when the kit's view is handed to another activity: the engine restarts there.
     */
    public static void RestartDevice(Activity activity) {
        init(activity);
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * The text bar of the current activity, made when first asked for.
     */
    public static AegisKeyboardView GetMediaManager() {
        if (sKeyboardView == null) {
            sKeyboardView = new AegisKeyboardView();
        }
        return sKeyboardView;
    }

    public static AegisJNIBridge GetJNIBridge() {
        return sJNIBridge;
    }

    public static void onResume() {
        AegisEngine.setPaused(false);
    }

    public static void onPause() {
        AegisEngine.setPaused(true);
    }

    public static void onDestroy() {
        AegisEngine.stop();
    }

    /**
     * The stand-in starts no activity for a result, so there is none to take.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The activity's current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, from the
     * display's rotation and whether the rotated screen is wider than high.
     */
    public static int getScreenOrientationV1() {
        if (sActivity == null) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        int rotation = sActivity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = sActivity.getResources().getDisplayMetrics();
        boolean wide = dm.widthPixels > dm.heightPixels;
        boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90;
        if (wide) {
            return upright ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        return upright ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    /**
     * Hands a notification (a map with a "type") to native code on the GL thread.
     */
    public static void sendNotification(final Map<String, String> params) {
        TDPKitView view = TDPKitManager.getInstance().getTDPKitView();
        if (view == null || view.getAegisGLView() == null) {
            return;
        }
        final AegisGLView glView = view.getAegisGLView();
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                glView.postNotification(params);
            }
        });
    }
}
