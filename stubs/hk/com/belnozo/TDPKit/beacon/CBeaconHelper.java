// Stand-in for the kit's missing beacon helper CBeaconHelper (not served). Beacon scanning belongs
// to the native engine's services and is not rebuilt; init only keeps the application context.
package hk.com.belnozo.TDPKit.beacon;

import android.content.Context;

public class CBeaconHelper {
    private static CBeaconHelper instance;
    private Context context;

    public static synchronized CBeaconHelper getInstance() {
        if (instance == null) {
            instance = new CBeaconHelper();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
