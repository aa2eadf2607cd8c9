/*
 * Hosts the TDPKit view in a full-screen, landscape-locked activity and routes Android lifecycle,
 * input and intent events to the TDPKitManager singleton. onCreate first passes storage paths,
 * flags and an API key from the launching intent to the manager. It then builds a black
 * RelativeLayout and places the TDPKitView's view inside it. After that, pause, resume and destroy
 * go to the view, while key, motion, back, focus, activity-result and new-intent events go to the
 * manager.
 */
package hk.com.belnozo.TDPKit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class TDPResidentActivity extends Activity {
	private static final String TAG     = "TDPKit_TDPResidentActivity";
	private TDPKitView tdpView;
	private RelativeLayout mRelativeLayout;
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from activities started on the manager's behalf are passed on after the default
		// handling.
		TDPKitManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onBackPressed() {
    	// super is not called, so back never finishes the activity here; what back does is left
    	// entirely to the manager.
    	TDPKitManager.getInstance().onBackPressed();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The same sensor-landscape value is stored in the manager as its default orientation, so
        // later code there can restore it.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        this.setRequestedOrientation(orientation);
        TDPKitManager.getInstance().setDefaultOrientation(orientation);

        if (getActionBar() != null)
        	getActionBar().hide();
        
		Intent intent = getIntent();
		// Missing string extras reach the manager as null, while enableFinish defaults to false
		// and enableSplashScreen to true.
		if (intent != null) {
			TDPKitManager.getInstance().setConfigPath(intent.getStringExtra("configPath"));
			TDPKitManager.getInstance().setDocumentPath(intent.getStringExtra("documentPath"));
			TDPKitManager.getInstance().setCachePath(intent.getStringExtra("cachePath"));
			TDPKitManager.getInstance().setExternalCachePath(intent.getStringExtra("externalStoragePath"));
			TDPKitManager.getInstance().setEnableFinish(intent.getBooleanExtra("enableFinish", false));
			TDPKitManager.getInstance().setEnableSplashScreen(intent.getBooleanExtra("enableSplashScreen", true));
			// apiKeyExt wins over apiKeyInt; if neither extra is present, setApiKey is not called
			// at all.
			if (intent.getStringExtra("apiKeyExt") != null)
				TDPKitManager.getInstance().setApiKey(intent.getStringExtra("apiKeyExt"));
			else if (intent.getStringExtra("apiKeyInt") != null)
				TDPKitManager.getInstance().setApiKey(intent.getStringExtra("apiKeyInt"));
		}
		
		// Create the RelativeLayout contained in the activity
        mRelativeLayout = new RelativeLayout(this);
        mRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque black shows around the embedded view wherever the view does not cover the layout.
        mRelativeLayout.setBackgroundColor(0xFF000000);
        
        setContentView(mRelativeLayout); 
        
        // The view is created only after the manager has received the paths, flags and key above,
        // and its root view is added to the full-screen layout.
        tdpView = new TDPKitView(this);
        
        mRelativeLayout.addView(tdpView.GetView());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tdpkit_activity, menu);
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// The view is torn down after the framework's own destroy handling has run.
		tdpView.onDestroy();
	}
	
	@Override
    public boolean onGenericMotionEvent(MotionEvent event) {
		// The manager sees each motion event first; only events it does not consume fall through
		// to the default handling.
		if (TDPKitManager.getInstance().onGenericMotionEvent(event))
			return true;
		return super.onGenericMotionEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same pattern as motion events: a key the manager consumes never reaches the default
		// handler.
		if (TDPKitManager.getInstance().onKeyDown(keyCode, event))
			return true;
        return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (TDPKitManager.getInstance().onKeyUp(keyCode, event))
			return true;
        return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The manager gets the new intent, and setIntent makes later getIntent calls return it
		// instead of the launch intent.
		TDPKitManager.getInstance().setNewIntent(intent);
		// switch the current activity with the new one
		setIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Show the version dialog; let the system handle every other item.
        if (item.getItemId() == R.id.tdpkit_menu_version)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.tdpkit_version))
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            super.onOptionsItemSelected(item);
        }
        // True is returned for every item, including ones passed to the default handler.
        return true;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		Log.i(TAG, "onPause");
		tdpView.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume");
		tdpView.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes go to the manager after the default handling.
		TDPKitManager.getInstance().onWindowFocusChanged(hasFocus);
	}
}
