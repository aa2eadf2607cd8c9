// Stand-in for the kit's missing location service TDPService (not served): a local Service that,
// while it runs, takes fixes from the enabled GPS and network providers, as often as the saved
// tracking settings (CSysetmCDMPref) ask, and hands each to its IQOServiceListener.
package hk.com.belnozo.TDPKit.map;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class TDPService extends Service implements LocationListener {
    /** "Standard" mode asks for a fix this often; "PowerSaving" ten times less often. */
    private static final long STANDARD_INTERVAL_MS = 1000;

    public interface IQOServiceListener {
        void onLocationChanged(Location location);
    }

    public class LocalBinder extends Binder {
        public TDPService getService() {
            return TDPService.this;
        }
    }

    private static boolean sRunning;
    private final IBinder binder = new LocalBinder();
    private IQOServiceListener listener;

    public static boolean isRunning() {
        return sRunning;
    }

    public static boolean isGPSProviderEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkProviderEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(provider);
    }

    public void setIQOServiceListener(IQOServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
        CUserLocationTrackingSetting setting = new CSysetmCDMPref(this).getUserLocationTrackingSetting();
        long interval = setting.Mode.equals("Standard") ? STANDARD_INTERVAL_MS : 10 * STANDARD_INTERVAL_MS;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (lm.isProviderEnabled(provider)) {
                lm.requestLocationUpdates(provider, interval, setting.fDistanceFilter, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        sRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
