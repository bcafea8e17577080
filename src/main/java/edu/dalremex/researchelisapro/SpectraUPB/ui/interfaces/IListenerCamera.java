/*
 * Callback that hands an image captured by the camera to its listener as an Android Bitmap.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

import android.graphics.Bitmap;

public interface IListenerCamera {
    void imageFromCamera(Bitmap bitmap);
}
