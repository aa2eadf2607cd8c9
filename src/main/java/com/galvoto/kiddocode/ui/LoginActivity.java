/*
 * Shows the sign-in screen and drives a two-step login through WebServiceClient, with this
 * activity acting as the listener for both steps. A login by typed credentials or by a stored
 * token ends in onProjectLoaded, which saves the user's details, loads motions and requests the
 * robot lists. onRobotsLoaded then opens CourseSelectionActivity. The opaque context object is
 * passed unchanged through each callback. For a token login it is the stored credentials map, so
 * failures clear the stored ids silently instead of showing a dialog, and success forwards the map
 * to the next screen.
 */
package com.galvoto.kiddocode.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoto.kiddocode.BuildFlags;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.ProjectListener;
import com.galvoto.kiddocode.api.RobotsListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.model.Project;
import com.galvoto.kiddocode.robot.RobotManager;
import com.galvoto.kiddocode.util.AppPreferences;
import com.galvoto.kiddocode.util.DebugSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseMenuActivity implements RobotsListener, ProjectListener {

    /**
     * Static so that it lasts across activity re-creation in the same process.
     * WebView.setDataDirectorySuffix may only be called before any WebView is created in the
     * process.
     */
    private static boolean dataDirectorySuffixSet = false;

    @Override
    public void onProjectLoaded(Project project, Object context) {
        // Stores the username so the next onCreate can pre-fill it, then stores the token for
        // later automatic sign-in. The robot entry request at the end passes the same context on,
        // so the robots callbacks can tell a token login from a manual one.
        AppPreferences.getInstance().putPreference("lastUsername", project.userName);
        saveLastTokenId(project.tokenId);
        RobotManager.getInstance().loadMotionsFromJson(project.motionsJson);
        WebServiceClient.getInstance().addRobotEntry(LoginActivity.this, null, null, context);
    }

    @Override
    public void onProjectError(String error, Object context) {
        dismissProgress();
        // For a token login, a failure drops the stored ids so the next launch does not retry a
        // rejected token. For a manual login, the error key is resolved to text and shown.
        if (hasAutoSignIn(context))
            clearLastIds();
        else
            showMessageDialog(getResources().getString(R.string.loginError), resolveStringResource(error), null);
    }


    @Override
    public void onRobotsLoaded(Map<String, List<String>> allowed, Map<String, List<String>> denied, Object context) {
        dismissProgress();
        RobotManager.getInstance().setAllowLists(allowed, denied);
        Intent intent = new Intent(LoginActivity.this, CourseSelectionActivity.class);
        if (hasAutoSignIn(context)) {
            // Reached only when hasAutoSignIn accepts the context, which is the map passed to
            // loginWithToken in onCreate. It is sent on under "autoSignInUserData".
            HashMap<String, String> credentials = (HashMap<String, String>) context;
            Bundle bundle = new Bundle();
            bundle.putSerializable("autoSignInUserData", credentials);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Reads both fields at call time and logs in with a null context, so every later callback
     * treats this as a manual login.
     */
    public void onStop2() {
        final String username = ((EditText)findViewById(R.id.usernameEdit)).getText().toString();
        final String password = ((EditText)findViewById(R.id.passwordEdit)).getText().toString();
        WebServiceClient.getInstance().loginWithCredentials(LoginActivity.this, username, password, null);
    }

    @Override
    public void onRobotsError(String error, Object context) {
        dismissProgress();
        if (hasAutoSignIn(context))
            clearLastIds();
        else
            showMessageDialog(getResources().getString(R.string.getRobotListError), resolveStringResource(error), null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the WebView data directory suffix once per process
        if (!LoginActivity.dataDirectorySuffixSet) {
            LoginActivity.dataDirectorySuffixSet = true;
            // setDataDirectorySuffix exists only from API 28 (P). The flag is still set on older
            // devices so the check is not repeated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                WebView.setDataDirectorySuffix("com_kiddo_code");
        }

        int contentViewId;
        // Wide layouts are locked to landscape, and a 16:10 aspect ratio from DebugSettings swaps
        // in an alternate layout. Other devices get the portrait layout.
        if (isWideLayout()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            contentViewId = R.layout.activity_login;
            DebugSettings.AspectRatio aspectRatio = DebugSettings.getInstance().getAspectRatio(this);
            if (DebugSettings.AspectRatio.ASPECT16x10 == aspectRatio)
                contentViewId = R.layout.activity_login_16x10;
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            contentViewId = R.layout.activity_login_portrait;
        }
        setContentView(contentViewId);

        setLanguage("en");

        // The version label is cosmetic, so a lookup failure is only logged and the screen still
        // opens.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getApplication().getPackageName(), 0);
            final TextView versionView = (TextView)findViewById(R.id.versionText);
            versionView.setText("Version " + info.versionName + " Code " + info.versionCode);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        installTouchToHideKeyboard(findViewById(android.R.id.content));

        final String lastUsername = AppPreferences.getInstance().getPreference("lastUsername");
        if (lastUsername != null)
            ((EditText)findViewById(R.id.usernameEdit)).append(lastUsername);

        ((EditText)findViewById(R.id.passwordEdit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed. After hiding the keyboard and showing
                // progress, the login runs 500 ms later on uiHandler. Returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    showProgress();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onStop2();
                        }
                    }, 500);
                    handled = true;
                }
                return handled;
            }
        });

        // Only on a fresh start, so a re-created activity does not start a second token login. The
        // credentials map goes through as the context.
        if (savedInstanceState == null) {
            HashMap<String, String> credentials = loadAutoSignIn();
            if (credentials != null) {
                showProgress();
                final String tokenId = credentials.get("autoSignInTokenId");
                WebServiceClient.getInstance().loginWithToken(LoginActivity.this, tokenId, credentials);
            }
        }
    }


    public void onLoginBtnClick(View v) {
        showProgress();
        onStop2();
    }

    public void onRegisterBtnClick(View v) {
        Intent intent;
        // BuildFlags.DEBUG chooses which registration page opens in the browser.
        if (BuildFlags.DEBUG) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/register.php?referer=App&appModel=SKK-Android"));
        }
        else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/register.php?referer=App&appModel=KC-Android"));
        }
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initDebug tries to load the OpenCV native library bundled in the package. The result is
        // only logged, and the check runs on every resume.
        if(!org.opencv.android.OpenCVLoader.initDebug()) {
            Log.e("SK_login","Internal OpenCV library not found. Using OpenCV Manager for initialization");
        } else {
            Log.d("SK_login","OpenCV library found inside package. Using it!");
        }
    }

}
