package hk.com.belnozo.TDPKit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import hk.com.belnozo.TDPKit.Social.CSocialSecretKeeper;
import hk.com.belnozo.TDPKit.beacon.CBeaconHelper;
import hk.com.belnozo.TDPKit.sso.SocialSecretBase;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class TDPKitManager {
    /**
     * Each button and D-pad direction has its own bit in mDPadState, so several can be held at
     * once. 0xFF covers all eight.
     */
    private static final int DPAD_STATE_A = 16;
    private static final int DPAD_STATE_B = 32;
    private static final int DPAD_STATE_DOWN = 8;
    private static final int DPAD_STATE_LEFT = 1;
    private static final int DPAD_STATE_RIGHT = 2;
    private static final int DPAD_STATE_UP = 4;
    private static final int DPAD_STATE_X = 64;
    private static final int DPAD_STATE_Y = 128;
    private static final String FROM_TDPHOST_COMMAND = "FROM_TDPHOST_COMMAND";
    private static final String FROM_TDPKIT_COMMAND = "FROM_TDPKIT_COMMAND";
    private static final String TAG = "TDPKit_TDPKitManager";
    /**
     * This is created lazily by getInstance() and shared by every caller in the process.
     */
    private static TDPKitManager _instance = null;
    private Context _context;

    private TDPKitView mTDPKitView;
    private MessageReceiver mMessageReceiver;
    private Intent newIntent = null;
    private String mConfigPath = null;
    private String mDocumentPath = null;
    private String mCachePath = null;
    private String mStrExternalCachePath = null;
    private boolean mEnableFinish = false;
    private boolean mEnableSplashScreen = false;
    private String mStrApiKey = null;
    private TDPPagesListener mTDPPagesListener;
    private int nDefaultOrientation = 6;
    private boolean bWindowMode = false;
    private int mDPadState = 0;
    private boolean allowAutoRotate = true;
    /**
     * openUrl() replaces this whole map instead of adding to it.
     */
    public Map<String, String> mLaunchParams = new HashMap();

    private class MessageReceiver extends BroadcastReceiver {
        private MessageReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if ("FROM_TDPKIT_COMMAND".equals(intent.getAction())) {
                String msg = intent.getStringExtra("Command");
                if (msg != null && TDPKitManager.this.mTDPPagesListener != null) {
                    TDPKitManager.this.mTDPPagesListener.onReceive(msg);
                }
            }
        }
    }

    /**
     * A fire key is any gamepad button, plus DPAD_CENTER (23) and SPACE (62).
     */
    private static boolean isFireKey(int keyCode) {
        return KeyEvent.isGamepadButton(keyCode) || keyCode == 23 || keyCode == 62;
    }

    /**
     * This returns 0 when the device has no such axis or the reading lies within the flat range.
     * Reading historyPos -1 gives the current sample, and 0 or more gives a batched historical
     * sample.
     */
    private static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range != null) {
            float flat = range.getFlat();
            float value = historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0.0f;
    }

    /**
     * Each coordinate tries the stick first, then the hat, then AXIS_Z or AXIS_RZ. A source is
     * only used when every earlier one for that coordinate reads centred.
     */
    private void processJoystickInput(MotionEvent event, int historyPos) {
        InputDevice mInputDevice = event.getDevice();
        float x = getCenteredAxis(event, mInputDevice, 0, historyPos);
        if (x == 0.0f) {
            x = getCenteredAxis(event, mInputDevice, 15, historyPos);
        }
        if (x == 0.0f) {
            x = getCenteredAxis(event, mInputDevice, 11, historyPos);
        }
        float y = getCenteredAxis(event, mInputDevice, 1, historyPos);
        if (y == 0.0f) {
            y = getCenteredAxis(event, mInputDevice, 16, historyPos);
        }
        if (y == 0.0f) {
            y = getCenteredAxis(event, mInputDevice, 14, historyPos);
        }
        fireOnGamepadAxisChange(x, y);
    }

    private void fireOnGamepadAxisChange(float x, float y) {
        AegisGamePadAxisEvent event = new AegisGamePadAxisEvent();
        event.type = 16;
        event.x = x;
        event.y = y;
        if (getTDPKitView() != null && getTDPKitView().getAegisGLView() != null) {
            getTDPKitView().getAegisGLView().PostEvent(event);
        }
    }

    private void fireGamePadKeyEvent(int keyCode, boolean bDown) {
        AegisGamePadKeyEvent event = new AegisGamePadKeyEvent();
        event.type = 15;
        event.keyCode = keyCode;
        event.down = bDown ? 1 : 0;
        if (getTDPKitView() != null && getTDPKitView().getAegisGLView() != null) {
            getTDPKitView().getAegisGLView().PostEvent(event);
        }
    }

    /**
     * Repeats from a held key are ignored, so each press sets its bit and posts one down event.
     * Fire keys outside the switch are consumed with no event, and every other key is left to the
     * caller.
     */
    private boolean onKeyDown1(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() != 0) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A /*96*/:
                this.mDPadState |= 16;
                break;
            case KeyEvent.KEYCODE_BUTTON_B /*97*/:
                this.mDPadState |= 32;
                break;
            case KeyEvent.KEYCODE_BUTTON_X /*99*/:
                this.mDPadState |= 64;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y /*100*/:
                this.mDPadState |= 128;
                break;
            // Key codes 19 to 22 are DPAD_UP, DPAD_DOWN, DPAD_LEFT and DPAD_RIGHT.
            case 19:
                this.mDPadState |= 4;
                break;
            case 20:
                this.mDPadState |= 8;
                break;
            case 21:
                this.mDPadState |= 1;
                break;
            case 22:
                this.mDPadState |= 2;
                break;
            default:
                // Other gamepad keys are consumed without posting an event
                if (isFireKey(keyCode)) {
                    return true;
                } else {
                    return false;
                }
        }
        fireGamePadKeyEvent(keyCode, true);
        return true;
    }

    /**
     * Creation happens under the class lock, so two threads calling at once still get the same
     * instance.
     */
    public static synchronized TDPKitManager getInstance() {
        TDPKitManager tDPKitManager;
        synchronized (TDPKitManager.class) {
            if (_instance == null) {
                _instance = new TDPKitManager();
            }
            tDPKitManager = _instance;
        }
        return tDPKitManager;
    }

    public void setTDPKitView(TDPKitView view) {
        this.mTDPKitView = view;
    }

    public TDPKitView getTDPKitView() {
        return this.mTDPKitView;
    }

    public Intent getNewIntent() {
        return this.newIntent;
    }

    public void setNewIntent(Intent intent) {
        this.newIntent = intent;
    }

    /**
     * Null or empty input is ignored and the previous value is kept. A trailing '/' is added so
     * callers can append file names, e.g. "/sdcard/app" becomes "/sdcard/app/".
     */
    public void setConfigPath(String path) {
        if (path != null && path.length() != 0) {
            this.mConfigPath = path;
            if (this.mConfigPath.charAt(this.mConfigPath.length() - 1) != '/') {
                this.mConfigPath += "/";
            }
        }
    }

    public void setCachePath(String path) {
        if (path != null && path.length() != 0) {
            this.mCachePath = path;
            if (this.mCachePath.charAt(this.mCachePath.length() - 1) != '/') {
                this.mCachePath += "/";
            }
        }
    }

    public void setDocumentPath(String path) {
        if (path != null && path.length() != 0) {
            this.mDocumentPath = path;
            if (this.mDocumentPath.charAt(this.mDocumentPath.length() - 1) != '/') {
                this.mDocumentPath += "/";
            }
        }
    }

    public void setExternalCachePath(String path) {
        if (path != null && path.length() != 0) {
            this.mStrExternalCachePath = path;
            if (this.mStrExternalCachePath.charAt(this.mStrExternalCachePath.length() - 1) != '/') {
                this.mStrExternalCachePath += "/";
            }
        }
    }

    public void setEnableFinish(boolean enable) {
        this.mEnableFinish = enable;
    }

    public boolean getEnableFinish() {
        return this.mEnableFinish;
    }

    public void setEnableSplashScreen(boolean enable) {
        this.mEnableSplashScreen = enable;
    }

    public boolean getEnableSplashScreen() {
        return this.mEnableSplashScreen;
    }

    public void setApiKey(String apikey) {
        if (apikey != null && apikey.length() != 0) {
            this.mStrApiKey = apikey;
        }
    }

    /**
     * This never returns null. An unset key reads as "".
     */
    public String getApiKey() {
        return this.mStrApiKey != null ? this.mStrApiKey : "";
    }

    /**
     * A non-null listener (re)registers the receiver, and null unregisters it. _context must
     * already be set by onApplicationCreate().
     */
    public void setTDPPagesListener(TDPPagesListener listener) {
        this.mTDPPagesListener = listener;
        if (this.mTDPPagesListener != null) {
            registerMessageReceiver();
        } else if (this.mMessageReceiver != null) {
            this._context.unregisterReceiver(this.mMessageReceiver);
            this.mMessageReceiver = null;
        }
    }

    public void setDefaultOrientation(int orientation) {
        this.nDefaultOrientation = orientation;
    }

    public int getDefaultOrientation() {
        return this.nDefaultOrientation;
    }

    public void setWindowMode(boolean bWindowMode2) {
        this.bWindowMode = bWindowMode2;
    }

    public boolean getWindowMode() {
        return this.bWindowMode;
    }

    /**
     * With no explicit path, the default is rebuilt from the context on each call and is not
     * stored. This returns null before onApplicationCreate().
     */
    public String getConfigPath() {
        if (this.mConfigPath != null) {
            return this.mConfigPath;
        }
        if (this._context != null) {
            return this._context.getFilesDir() + "/data/";
        }
        return null;
    }

    public String getCachePath() {
        if (this.mCachePath != null) {
            return this.mCachePath;
        }
        if (this._context != null) {
            return this._context.getCacheDir() + "/";
        }
        return null;
    }

    public String getDocumentPath() {
        if (this.mDocumentPath != null) {
            return this.mDocumentPath;
        }
        if (this._context != null) {
            return this._context.getFilesDir() + "/Document/";
        }
        return null;
    }

    /**
     * Unlike the other path getters, the computed default is stored, so it is resolved only once.
     * Without a context the field stays null and is retried on the next call.
     */
    public String getExternalCachePath() {
        if (this.mStrExternalCachePath == null) {
            if (this._context != null && this._context.getExternalCacheDir() != null) {
                this.mStrExternalCachePath = this._context.getExternalCacheDir() + "/";
            } else if (this._context != null) {
                // This fallback is used when getExternalCacheDir() returns null. mkdir() creates
                // only the last directory level.
                File externalDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + this._context.getPackageName());
                if (!externalDir.exists()) {
                    externalDir.mkdir();
                }
                this.mStrExternalCachePath = externalDir.toString() + "/";
            } else {
                this.mStrExternalCachePath = null;
            }
        }
        return this.mStrExternalCachePath;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TDPKitHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This must run before anything that uses _context: receivers, send(), path defaults and URL
     * import.
     */
    public void onApplicationCreate(Context context) {
        this._context = context;
        CBeaconHelper.getInstance().init(context);
    }

    /**
     * Any earlier receiver is unregistered first, so at most one is ever registered.
     */
    public void registerMessageReceiver() {
        if (this.mMessageReceiver != null) {
            this._context.unregisterReceiver(this.mMessageReceiver);
            this.mMessageReceiver = null;
        }
        this.mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction("FROM_TDPKIT_COMMAND");
        // On Android 13 and later the receiver is registered as not exported, and before that it
        // needs a signature permission, so only broadcasts from inside this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this._context.registerReceiver(this.mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this._context.registerReceiver(this.mMessageReceiver, filter, this._context.getPackageName() + ".permission.TDPKIT_COMMAND", null);
        }
    }

    /**
     * This host-to-kit action differs from the FROM_TDPKIT_COMMAND action the receiver listens
     * for, so the app does not hear its own messages. Null input or a missing context sends
     * nothing.
     */
    public void send(String str) {
        if (str != null && this._context != null) {
            Intent intent = new Intent("FROM_TDPHOST_COMMAND");
            intent.putExtra("Command", str);
            // Restricting the broadcast to this package keeps other apps from receiving commands.
            intent.setPackage(this._context.getPackageName());
            this._context.sendBroadcast(intent);
        }
    }

    public void setSocialApiKey(SocialSecretBase secretBase) {
        if (secretBase != null) {
            CSocialSecretKeeper.setSocialApiKey(secretBase);
        }
    }

    public void openUrl(String filePath) {
        AegisLog.d(TAG, "openScreen filePath :" + filePath);
        Map<String, String> launchParams = new HashMap<>();
        launchParams.put("type", "iqo");
        launchParams.put("filepath", filePath);
        this.mLaunchParams = launchParams;
    }

    public void openCustomUrl(String filePath) {
        if (filePath != null) {
            importData(Uri.parse(filePath));
        }
    }

    private void importData(Uri data) {
        String scheme;
        if (data != null && this._context != null && (scheme = data.getScheme()) != null) {
            String iqo_scheme = this._context.getString(R.string.tdpkit_iqo_custom_url_scheme);
            String tdp_scheme = this._context.getString(R.string.tdpkit_tdp_custom_url_scheme);
            AegisLog.d(TAG, "scheme : " + scheme);
            AegisLog.d(TAG, "data : " + data.toString());
            if (scheme.equals("iqo") || scheme.equals(iqo_scheme)) {
                try {
                    String file_path = URLDecoder.decode(data.toString(), "UTF-8");
                    if (file_path.startsWith("iqo://openiqofile/")) {
                        openUrl(file_path.substring("iqo://openiqofile/".length()));
                    } else if (file_path.startsWith(iqo_scheme + "://openiqofile/")) {
                        openUrl(file_path.substring((iqo_scheme + "://openiqofile/").length()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (scheme.equals("tdp") || scheme.equals(tdp_scheme)) {
                try {
                    String file_path2 = URLDecoder.decode(data.toString(), "UTF-8");
                    if (file_path2.startsWith("tdp://opentdpfile/")) {
                        openUrl(file_path2.substring("tdp://opentdpfile/".length()));
                    } else if (file_path2.startsWith(tdp_scheme + "://opentdpfile/")) {
                        openUrl(file_path2.substring((tdp_scheme + "://openiqofile/").length()));
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && getTDPKitView().getAegisGLView().getVisibility() == 8) {
            getTDPKitView().getAegisGLView().setVisibility(0);
        }
    }

    /**
     * An open keyboard is closed instead of sending Back, so one press never does both.
     */
    public void onBackPressed() {
        if (TDPKitHelper.GetMediaManager().isKeyboardShowing()) {
            TDPKitHelper.GetMediaManager().closeKeyboard();
            return;
        }
        AegisBackEvent event = new AegisBackEvent();
        event.type = 14;
        event.eventName = "Back";
        getTDPKitView().getAegisGLView().PostEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (onKeyDown1(keyCode, event)) {
            return true;
        }
        // Only the first press of KEYCODE_BACK (4) is handled here. Other keys and repeats go back
        // to the caller.
        if (keyCode != 4 || event.getRepeatCount() != 0) {
            return false;
        }
        if (TDPKitHelper.GetMediaManager().isKeyboardShowing()) {
            TDPKitHelper.GetMediaManager().closeKeyboard();
            return true;
        }
        AegisBackEvent aevent = new AegisBackEvent();
        aevent.type = 14;
        aevent.eventName = "Back";
        getTDPKitView().getAegisGLView().PostEvent(aevent);
        return true;
    }

    /**
     * Each case clears the bit set by onKeyDown1; -17 is ~16. E.g. A plus UP gives state 20, and
     * releasing A leaves 4.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A /*96*/:
                this.mDPadState &= -17;
                break;
            case KeyEvent.KEYCODE_BUTTON_B /*97*/:
                this.mDPadState &= -33;
                break;
            case KeyEvent.KEYCODE_BUTTON_X /*99*/:
                this.mDPadState &= -65;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y /*100*/:
                this.mDPadState &= -129;
                break;
            case 19:
                this.mDPadState &= -5;
                break;
            case 20:
                this.mDPadState &= -9;
                break;
            case 21:
                this.mDPadState &= -2;
                break;
            case 22:
                this.mDPadState &= -3;
                break;
            default:
                if (isFireKey(keyCode)) {
                    return true;
                } else {
                    return false;
                }
        }
        fireGamePadKeyEvent(keyCode, false);
        return true;
    }

    /**
     * While any button or D-pad bit is held, axis motion is not forwarded. Otherwise the batched
     * history is replayed oldest first, then the current sample.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return false;
        }
        if ((this.mDPadState & 255) == 0) {
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                processJoystickInput(event, i);
            }
            processJoystickInput(event, -1);
        }
        return true;
    }

    public boolean getAllowAutoRotate() {
        return this.allowAutoRotate;
    }

    /**
     * Window mode always follows as the opposite of auto-rotate.
     */
    public void setAllowAutoRotate(boolean allowAutoRotate2) {
        this.allowAutoRotate = allowAutoRotate2;
        setWindowMode(!allowAutoRotate2);
    }
}
