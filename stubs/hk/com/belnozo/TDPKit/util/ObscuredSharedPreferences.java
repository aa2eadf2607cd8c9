// Stand-in for the kit's missing ObscuredSharedPreferences (not served): plain SharedPreferences
// under the given name; it obscures nothing, so values are stored and read as they are.
package hk.com.belnozo.TDPKit.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ObscuredSharedPreferences {
    private final SharedPreferences delegate;

    private ObscuredSharedPreferences(SharedPreferences delegate) {
        this.delegate = delegate;
    }

    /**
     * Null without a context, so callers read and save nothing.
     */
    public static ObscuredSharedPreferences getPrefs(Context context, String name, int mode) {
        return context == null ? null : new ObscuredSharedPreferences(context.getSharedPreferences(name, mode));
    }

    public String getString(String key, String defValue) {
        return delegate.getString(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return delegate.edit();
    }
}
