/*
 * Sets the orientation (landscape on large screens, sensor portrait otherwise), then opens
 * LoginActivity and finishes at once so the splash screen is not kept on the back stack.
 */
package com.galvoto.kiddocode.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.galvoto.kiddocode.util.DebugSettings;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(DebugSettings.getInstance().isLargeScreen(this) ?
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
