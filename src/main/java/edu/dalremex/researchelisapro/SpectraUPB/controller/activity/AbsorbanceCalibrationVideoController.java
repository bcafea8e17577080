/*
 * Drives the live-preview step of absorbance calibration, where the user chooses whether the next
 * photo is the light or the dark reference. The controller starts in light mode unless the shared
 * calibration already reports light data, in which case it starts in dark. changedMode toggles the
 * mode and updates the screen. registerDarkLightClicked asks the screen to take a photo for the
 * current mode and move on. Analysis results pass straight through to the base class, which hands
 * the raw channel arrays to the screen.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.activity;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.AbsTransDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.SpectrometerDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IAbsCalibrationVideoActivity;

import org.opencv.core.Mat;

public class AbsorbanceCalibrationVideoController extends AnalysisImgController {

	IAbsCalibrationVideoActivity absCalibrationVideoActivity;
	/**
	 * True means the next capture is a light reference; it is read at click time by
	 * registerDarkLightClicked.
	 */
	boolean lightModeActive = true;
	AbsTransDataCalibration absTransDataCalibration;

	public AbsorbanceCalibrationVideoController(
			IAbsCalibrationVideoActivity absCalibrationVideoActivity,
			SpectrometerDataCalibration spectrometerData,
			AbsTransDataCalibration absTransDataCalibration) {

		super(absCalibrationVideoActivity,spectrometerData);
		this.absCalibrationVideoActivity = absCalibrationVideoActivity;
		this.absTransDataCalibration = absTransDataCalibration;

		// When light data is already present, the controller opens in dark mode. It does not call
		// enableDarkMode here, so the screen's initial state is left to the screen.
		if(this.absTransDataCalibration.isLightDataCalibrate()) {
			lightModeActive = false;
		}
	}

	@Override
	public void setResultAnalysisImage(Mat matRowResult) {
		super.setResultAnalysisImage(matRowResult);
	}

	@Override
	public void communicateResultAnalysisImg(double[] yHistRed, double[] yHistGreen,
											 double[] yHistBlue, double[] yHistGray) {
		super.communicateResultAnalysisImg(yHistRed, yHistGreen, yHistBlue, yHistGray);
	}


	/**
	 * resetAll runs before leaving, so going back clears the shared calibration rather than
	 * keeping a partial one.
	 */
	public void backClicked() {
		absTransDataCalibration.resetAll();
		absCalibrationVideoActivity.goToPreviousActivity();
	}

	public void registerDarkLightClicked() {
		absCalibrationVideoActivity.takePhotoAndStartNextActivity(isLightModeActive());
	}

	/**
	 * Each call inverts the mode and switches the screen to match, so the flag and the display
	 * stay paired.
	 */
	public void changedMode() {

		if(lightModeActive) {
			lightModeActive = false;
			absCalibrationVideoActivity.enableDarkMode();
		} else {
			lightModeActive = true;
			absCalibrationVideoActivity.enableLightMode();
		}

	}

	public boolean isLightModeActive() {
		return lightModeActive;
	}

}
