/* Stand-in for MPAndroidChart's Utils: dp/pixel conversions from the display's metrics. */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public class Utils {

    public static float convertDpToPixel(float dp) {
        // Needs no Utils.init, unlike MPAndroidChart's, which returns dp unchanged until
        // initialised.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
