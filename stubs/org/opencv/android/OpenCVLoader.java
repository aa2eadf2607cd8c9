// Stand-in for OpenCV's Android-only OpenCVLoader: initDebug() loads the native library that the
// served org.openpnp:opencv jar carries for this machine, once per class loader.
package org.opencv.android;

public class OpenCVLoader {

    /**
     * True when the native library is loaded (again calls are cheap), false when this machine has
     * none.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
