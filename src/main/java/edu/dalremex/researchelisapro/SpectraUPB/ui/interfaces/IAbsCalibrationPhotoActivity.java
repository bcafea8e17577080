/*
 * Screen contract that receives per-channel image data and can navigate back or forward.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

public interface IAbsCalibrationPhotoActivity extends IListenerAnalysisImgController {

    void goToPreviousActivity();

    void goToNexActivity();

}
