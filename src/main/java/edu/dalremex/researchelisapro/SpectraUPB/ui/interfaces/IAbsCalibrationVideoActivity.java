/*
 * Screen contract that receives image data, switches between light and dark mode, and captures a
 * photo before moving on.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

public interface IAbsCalibrationVideoActivity extends IListenerAnalysisImgController {


    void goToPreviousActivity();

    void enableLightMode();

    void enableDarkMode();

    /**
     * The flag passes along which of the two modes was active when the photo is taken.
     */
    void takePhotoAndStartNextActivity(boolean lightModeActive);
}
