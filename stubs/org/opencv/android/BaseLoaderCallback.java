/*
 * Stand-in for the OpenCV Android SDK's BaseLoaderCallback (see LoaderCallbackInterface): the
 * default handling of a status other than SUCCESS only logs it.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        // Logs even SUCCESS, which the SDK's version passes over silently.
        Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
    }
}
