/*
 * Stores a captured reading as the light or dark calibration reference and then routes the screen.
 * saveClicked writes the four channel arrays into the shared AbsTransDataCalibration and then asks
 * it whether calibration is complete. If it is, the screen advances to the next activity;
 * otherwise it returns to the previous one.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.activity;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.AbsTransDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.SpectrometerDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IAbsCalibrationPhotoActivity;

public class AbsorbanceCalibrationPhotoController extends AnalysisImgController {

	IAbsCalibrationPhotoActivity absCalibrationPhotoActivity;
	AbsTransDataCalibration absTransDataCalibration;

	public AbsorbanceCalibrationPhotoController(
			IAbsCalibrationPhotoActivity absCalibrationPhotoActivity,
			SpectrometerDataCalibration spectrometerData,
			AbsTransDataCalibration absTransDataCalibration) {

		super(absCalibrationPhotoActivity,spectrometerData);
		this.absCalibrationPhotoActivity = absCalibrationPhotoActivity;
		this.absTransDataCalibration = absTransDataCalibration;
	}

	public void backClicked() {
		absCalibrationPhotoActivity.goToPreviousActivity();
	}

	/**
	 * isLight decides which setter receives the arrays; only that one setter is called for each
	 * save.
	 */
	public void saveClicked(boolean isLight,
							float[] red, float[] green, float[] blue, float[] gray) {

		if (isLight) {
			absTransDataCalibration.setLightValues(red, green, blue, gray);
		} else {
			absTransDataCalibration.setDarkValues(red, green, blue, gray);
		}

		// Completion is decided by the calibration object after each save, not tracked here, so
		// whichever save completes it is the one that moves forward.
		if(absTransDataCalibration.isCalibrated()) {
			absCalibrationPhotoActivity.goToNexActivity();
		} else {
			absCalibrationPhotoActivity.goToPreviousActivity();
		}
	}

}
