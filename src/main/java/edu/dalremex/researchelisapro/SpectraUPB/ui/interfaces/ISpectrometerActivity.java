/*
 * Spectrometer screen contract that receives channel data, switches between spectrometer, simple
 * viewer and calibration modes, registers a calibration, navigates, and shows mercury options.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

public interface ISpectrometerActivity extends IListenerAnalysisImgController {

    void enableSpectrometerMode();

    void enableSimpleViewerMode();

    void registerCalibration();

    void enableCalibrationMode();

    void goToPreviousActivity();

    void startNextActivity();

    void showOptionsMercury();

}
