/*
 * Keeps one app-wide controller that starts, stops and binds the TDPService location service, and
 * turns each location the service reports into a string map passed to
 * TDPKitHelper.sendNotification. The lifecycle hooks read the tracking setting from CSysetmCDMPref
 * and act only when that setting is "YesIfActive". start() stops an already running service,
 * starts it again and binds to it; stop() stops it if it is running and unbinds. The bound flag
 * and the last reported location are shared between these calls and the connection callbacks, and
 * each new connection resets the last location, so distance is measured from that binding's first
 * fix.
 */
package hk.com.belnozo.TDPKit.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import hk.com.belnozo.TDPKit.AegisLog;
import hk.com.belnozo.TDPKit.TDPKitHelper;

import java.util.HashMap;
import java.util.Map;

public class CLocationManager {

    private static final String TAG = "TDPKit_CLocationManager";

    /**
     * Created lazily on the first call, and the synchronized getter stops two threads from each
     * building an instance. Construction reads the application context from
     * TDPKitHelper.getActivity(), so the first call needs that activity to be available.
     */
    private static CLocationManager _instance;
    public static synchronized CLocationManager getInstance() {
        if(_instance == null){
            _instance = new CLocationManager();
        }
        return _instance;
    }

    private Context context = null;
    /**
     * Set as soon as bindService is requested, not when the connection arrives, so repeated
     * doBindService calls before the callback do not bind twice; doUnbindService checks it so that
     * each unbind matches an earlier bind.
     */
    private boolean mIsBound;
    /**
     * Previous fix, used to compute the distance field of the next message; it is null right after
     * each connection, so the first fix reports a distance of 0.
     */
    private Location mLastLocation;

    // Bound TDPService instance
    private TDPService mGPSService;

    // Create ServiceConnection object to bind TDPService
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            AegisLog.d(TAG, "onServiceConnected");
            mLastLocation = null;
            // This is called when the connection with service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mGPSService = ((TDPService.LocalBinder)service).getService();
            // The listener builds one message per non-null fix; speed is sent as 0 when the fix
            // carries no speed.
            mGPSService.setIQOServiceListener(new TDPService.IQOServiceListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if(location == null){
                        return;
                    }
                    Map<String, String> msg = new HashMap();

                    msg.put("type", "LocationService");
                    msg.put("latitude", String.valueOf(location.getLatitude()));
                    msg.put("longitude", String.valueOf(location.getLongitude()));
                    msg.put("horizontalAccuracy", String.valueOf(location.getAccuracy()));
                    float dist=0;
                    if(mLastLocation != null){
                        AegisLog.d(TAG, "mLastLocation not null");
                        dist = location.distanceTo(mLastLocation);
                    }
                    msg.put("distance", String.valueOf(dist));

                    float speed=0;
                    if(location.hasSpeed()){
                        AegisLog.d(TAG, "has speed");
                        speed = location.getSpeed(); //in m/s
                    }
                    msg.put("speed", String.valueOf(speed));
                    // Age of the fix in whole seconds, truncated by long division: a fix taken
                    // 2500 ms ago gives 2. A fix time later than the device clock gives a negative
                    // value.
                    long secSinceNow=(System.currentTimeMillis()-location.getTime())/1000;
                    Log.d(TAG, "secSinceNow:" + secSinceNow);
                    Log.d(TAG, "System.currentTimeMillis():" + System.currentTimeMillis());
                    Log.d(TAG, "location.getTime():" + location.getTime());
                    msg.put("secSinceNow", String.valueOf(secSinceNow));
                    AegisLog.d(TAG, "onLocationChanged::dist=" + dist + "|speed=" + speed + "|secSinceNow:" + secSinceNow);

                    // Sending is skipped when there is no activity, but the fix is still stored
                    // below, so the next message's distance is measured from it.
                    if(TDPKitHelper.getActivity() != null) {
                        TDPKitHelper.sendNotification(msg);
                    }
                    mLastLocation = location;
                }
            });
            mIsBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            AegisLog.d(TAG, "onServiceDisconnected");
            // This is called when the connection with service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mGPSService.setIQOServiceListener(null);
            // Clearing the flag lets the next doBindService bind again, and resetting the last
            // location makes the next fix report a distance of 0.
            mIsBound = false;
            mLastLocation = null;
        }
    };

    // Request to bind TDPService
    public void doBindService() {
        // Does nothing without a context or when already marked bound; BIND_AUTO_CREATE creates
        // the service if it does not exist yet.
        if(context == null) {
            return;
        }
        if(mIsBound){
            return;
        }
        context.bindService(new Intent(context, TDPService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        AegisLog.d(TAG, "CLocationManager::doBindService");
    }

    // Request to unbind TDPService
    public void doUnbindService() {
        if(context == null) {
            return;
        }
        if(!mIsBound){
            return;
        }
        // Only reached when marked bound, so it pairs with the bindService call in doBindService.
        context.unbindService(mConnection);
        mIsBound = false;
        AegisLog.d(TAG, "CLocationManager::doUnbindService");
    }


    public CLocationManager() {
        context = TDPKitHelper.getActivity().getApplicationContext();
        mIsBound = false;
        mLastLocation = null;
    }

    public void onAppStart() {
        if(context == null) {
            return;
        }

        CSysetmCDMPref pref = new CSysetmCDMPref(context.getApplicationContext());
        CUserLocationTrackingSetting locSetting = pref.getUserLocationTrackingSetting();
        // Tracking starts here only for "YesIfActive"; "Yes" and "No" are ignored, and onResume
        // repeats the same check.
        if(locSetting != null && locSetting.Enable != null && locSetting.Enable.equals("YesIfActive")) {
            start();
        }
    }

    public void onResume() {
        if(context == null) {
            return;
        }

        CSysetmCDMPref pref = new CSysetmCDMPref(context.getApplicationContext());
        CUserLocationTrackingSetting locSetting = pref.getUserLocationTrackingSetting();
        if(locSetting != null && locSetting.Enable != null && locSetting.Enable.equals("YesIfActive")) {
            start();
        }
    }

    public void onPause() {
        if(context == null) {
            return;
        }

        CSysetmCDMPref pref = new CSysetmCDMPref(context.getApplicationContext());
        CUserLocationTrackingSetting locSetting = pref.getUserLocationTrackingSetting();
        // Pausing stops the service only in "YesIfActive" mode, so this hook leaves a "Yes"
        // setting untouched.
        if(locSetting != null && locSetting.Enable != null && locSetting.Enable.equals("YesIfActive")) {
            stop();
        }
    }

    public boolean reportServerSettingChanged() {
        return true;
    }

    /**
     * Returns false without a context or when both the GPS and network providers are off.
     * Otherwise a running service is first stopped and unbound, then started and bound again, and
     * true only means these requests were issued.
     */
    public boolean start() {
        if(context == null) {
            return false;
        }

        if( !TDPService.isGPSProviderEnabled(context) && !TDPService.isNetworkProviderEnabled(context)) {
            AegisLog.d(TAG, "CLocationManager::both provider disabled");
            return false;
        }

        if(TDPService.isRunning()) {
            stop();
        }
        Intent intent = new Intent(context, TDPService.class);
        context.startService(intent);
        doBindService();

        AegisLog.d(TAG, "CLocationManager::start");
        return true;
    }

    /**
     * Stops the service only if TDPService reports it running, but unbinds whenever it is marked
     * bound; returns false only when there is no context.
     */
    public boolean stop() {
        if(context == null) {
            return false;
        }

        if(TDPService.isRunning()) {
            Intent intent = new Intent(context, TDPService.class);
            context.stopService(intent);
        }
        doUnbindService();

        AegisLog.d(TAG, "CLocationManager::stop");
        return true;
    }


}
