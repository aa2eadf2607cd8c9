/*
 * Builds the engine's on-screen container: a RelativeLayout holding an AegisGLView with a splash
 * image stacked above it. It registers itself as the view on the TDPKitManager singleton, which
 * lets the manager's input and back handling reach the GL view. Activity lifecycle calls are
 * forwarded to TDPKitHelper, the GL view and the input manager, and native pause and destroy calls
 * are queued onto the GL view's thread.
 */
package hk.com.belnozo.TDPKit;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import hk.com.belnozo.TDPKit.inputmanagercompat.InputManagerCompat;

public class TDPKitView implements InputManagerCompat.InputDeviceListener {
    private static final String TAG = "TDPKitView";
    private Activity mActivity;
    private boolean bCallNativeOnResume;
    private boolean isMatchParent = false;
    private AegisGLView mGLView;
    private RelativeLayout mRelativeLayout;
    private int nHeight = 0;
    private int nWidth = 0;
    private ImageView splashImageView = null;
    private boolean splashloading = false;
    private InputManagerCompat mInputManager = null;
    private boolean bPaused = false;

    /**
     * Remembers the requested width and height so getViewWidth and getViewHeight can report them
     * before layout.
     */
    public TDPKitView(Activity activity, RelativeLayout.LayoutParams lp) {
        this.isMatchParent = false;
        this.nWidth = lp.width;
        this.nHeight = lp.height;
        internalInit(activity, lp);
    }

    /**
     * Size -1 in both directions fills the parent; the size getters then read the laid-out layout.
     */
    public TDPKitView(Activity activity) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        this.isMatchParent = true;
        internalInit(activity, lp);
    }

    /**
     * A null activity returns at once and leaves every view field null. The manager gets the
     * application context first, because the helper and input setup that follow may rely on it.
     */
    public void internalInit(Activity activity, RelativeLayout.LayoutParams lp) {
        if (activity == null) {
            return;
        }
        this.mActivity = activity;
        TDPKitManager.getInstance().onApplicationCreate(this.mActivity.getApplicationContext());
        this.mRelativeLayout = new RelativeLayout(this.mActivity.getApplicationContext());
        this.mRelativeLayout.setLayoutParams(lp);
        this.mRelativeLayout.setBackgroundColor(-16777216);
        RelativeLayout.LayoutParams lpGLView = new RelativeLayout.LayoutParams(-1, -1);
        lpGLView.leftMargin = 0;
        lpGLView.topMargin = 0;
        this.mGLView = new AegisGLView(this.mActivity.getApplicationContext());
        this.mGLView.setLayoutParams(lpGLView);
        this.mRelativeLayout.addView(this.mGLView);
        this.splashImageView = new ImageView(this.mActivity.getApplicationContext());
        this.splashImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.splashImageView.setImageResource(R.drawable.waiting);
        this.splashloading = true;
        AegisLog.i(TAG, "splashImageView.setImageResource(R.drawable.waiting);");
        // Added after the GL view so it draws above it until hideSplashScreen removes it.
        this.mRelativeLayout.addView(this.splashImageView);
        TDPKitManager.getInstance().setTDPKitView(this);
        TDPKitHelper.init(this.mActivity);
        this.mInputManager = InputManagerCompat.Factory.getInputManager(this.mActivity.getApplicationContext());
        this.mInputManager.registerInputDeviceListener(this, null);
    }

    public View GetView() {
        return this.mRelativeLayout;
    }

    public RelativeLayout getRelativeLayout() {
        return this.mRelativeLayout;
    }

    /**
     * One-shot: onResume sets the flag, and only the first call after that reaches the native
     * resume.
     */
    public void callNativeOnResume() {
        if (this.bCallNativeOnResume) {
            this.bCallNativeOnResume = false;
            this.mGLView.nativeOnResume();
        }
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
        TDPKitHelper.RestartDevice(this.mActivity);
    }

    /**
     * Uses the stored width only when both stored dimensions are non-zero; otherwise it reads the
     * layout's current width, which is 0 before layout.
     */
    public int getViewWidth() {
        if (this.isMatchParent) {
            return this.mRelativeLayout.getWidth();
        }
        if (this.nWidth == 0 || this.nHeight == 0) {
            return this.mRelativeLayout.getWidth();
        }
        return this.nWidth;
    }

    public int getViewHeight() {
        if (this.isMatchParent) {
            return this.mRelativeLayout.getHeight();
        }
        if (this.nWidth == 0 || this.nHeight == 0) {
            return this.mRelativeLayout.getHeight();
        }
        return this.nHeight;
    }

    public AegisGLView getAegisGLView() {
        return this.mGLView;
    }

    /**
     * Makes the GL view visible again in case the delayed hide from onPause already ran.
     */
    public void onResume() {
        this.bPaused = false;
        TDPKitHelper.onResume();
        if (this.mGLView.getVisibility() == 8) {
            this.mGLView.setVisibility(0);
            AegisLog.d(TAG, "onResume:visible");
        }
        this.mGLView.onResume();
        this.mInputManager.onResume();
        this.bCallNativeOnResume = true;
    }

    public void onDestroy() {
        TDPKitHelper.onDestroy();
        if (this.mGLView != null) {
            this.mGLView.queueEvent(new Runnable() {
                public void run() {
                    TDPKitView.this.mGLView.nativeOnDestroy();
                }
            });
        }
    }

    public void onPause() {
        this.bPaused = true;
        TDPKitHelper.onPause();
        this.mGLView.onPause();
        this.mInputManager.onPause();
        // Hides the GL view after 300 ms only if no onResume has cleared bPaused by then, so a
        // quick pause and resume keeps it visible.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (TDPKitView.this.bPaused) {
                    TDPKitView.this.mGLView.setVisibility(8);
                }
            }
        }, 300);
        this.mGLView.queueEvent(new Runnable() {
            public void run() {
                TDPKitView.this.mGLView.nativeOnPause();
            }
        });
    }

    /**
     * Runs on the UI thread so it can be called from any thread; the splashloading flag makes
     * repeated calls do nothing.
     */
    public void hideSplashScreen() {
        if (this.mActivity == null) {
            return;
        }
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (TDPKitView.this.splashloading) {
                    AegisLog.d(TDPKitView.TAG, "hide splash screen01");
                    TDPKitView.this.splashloading = false;
                    TDPKitView.this.mRelativeLayout.removeView(TDPKitView.this.splashImageView);
                    TDPKitView.this.splashImageView = null;
                }
            }
        });
    }

    /**
     * The input-device callbacks are left empty; the listener registration is kept only for the
     * input manager's pause and resume.
     */
    public void onInputDeviceAdded(int deviceId) {
    }

    public void onInputDeviceRemoved(int deviceId) {
    }

    public void onInputDeviceChanged(int deviceId) {
    }
}
