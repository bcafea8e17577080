/*
 * Stand-in for the OpenCV Android SDK's OpenCVLoader: the SDK's natives exist only on Android, so
 * this hands the loading to openpnp's OpenCV, whose jar carries the natives of this machine.
 */
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_1_0 = "3.1.0";

    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        boolean ok = initDebug();
        // Calls back before returning and ignores version; the SDK's loader binds to OpenCV
        // Manager and calls back later.
        callback.onManagerConnected(ok ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return ok;
    }
}
