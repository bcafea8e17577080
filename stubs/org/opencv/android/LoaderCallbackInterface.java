/*
 * Stand-in for the OpenCV Android SDK's LoaderCallbackInterface: the SDK is not served by any
 * registry, and its loader loads natives that only Android has. Members are those the app calls.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
