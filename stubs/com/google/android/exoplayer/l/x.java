// Stand-in for ExoPlayer r1's Util, under the shortened names the kit calls (not served).
package com.google.android.exoplayer.l;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class x {
    /** The platform's SDK level. */
    public static final int a = Build.VERSION.SDK_INT;

    /** A user agent naming the application, its version and the platform. */
    public static String a(Context context, String applicationName) {
        String version = "?";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Stays "?".
        }
        return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /** The stream type a file name tells: 0 DASH (.mpd), 1 SmoothStreaming (.ism, .isml), 2 HLS
     *  (.m3u8), else 3. */
    public static int g(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return 0;
        } else if (name.endsWith(".ism") || name.endsWith(".isml")) {
            return 1;
        } else if (name.endsWith(".m3u8")) {
            return 2;
        }
        return 3;
    }
}
