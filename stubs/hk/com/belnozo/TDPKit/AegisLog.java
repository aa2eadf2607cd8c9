// Stand-in for the kit's missing log helper AegisLog (not served): hands on to android.util.Log.
package hk.com.belnozo.TDPKit;

import android.util.Log;

public class AegisLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
