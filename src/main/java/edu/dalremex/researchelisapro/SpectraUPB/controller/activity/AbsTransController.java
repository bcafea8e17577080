/*
 * Turns the per-column red, green, blue and gray intensities of an analysed image row into
 * absorbance or transmittance curves for the absorbance/transmittance screen. The base class
 * splits the row into channel arrays and calls communicateResultAnalysisImg. This class overrides
 * that method to run all four channels through AbsTransDataCalibration in the current mode,
 * passing correctionFactor with each call. modeAbsorbance is the only mode state: changeMode flips
 * it and updates the screen, and refreshMode re-applies it without changing it. Positive-infinity
 * results are replaced by the largest finite value before the arrays are delivered.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.activity;

import edu.dalremex.researchelisapro.SpectraUPB.util;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.AbsTransDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.SpectrometerDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IAbsTransActivity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public class AbsTransController extends AnalysisImgController {

	IAbsTransActivity absTransActivity;
	/**
	 * Passed unchanged into every calibration call, and stays 1 until setCorrectionFactor is
	 * called.
	 */
	private float correctionFactor = 1f;
	/**
	 * True selects the absorbance conversions and false the transmittance ones; the controller
	 * starts in absorbance.
	 */
	private boolean modeAbsorbance = true;
	AbsTransDataCalibration absTransDataCalibration;

	public AbsTransController(IAbsTransActivity absTransActivity,
							  SpectrometerDataCalibration spectrometerData,
							  AbsTransDataCalibration absTransDataCalibration) {

		super(absTransActivity,spectrometerData);
		this.absTransActivity = absTransActivity;
		this.absTransDataCalibration = absTransDataCalibration;
	}

	@Override
	public void setResultAnalysisImage(Mat matRowResult) {
		super.setResultAnalysisImage(matRowResult);
	}

	/**
	 * Pushes the stored mode to the screen without changing it.
	 */
	public void refreshMode() {
		if (modeAbsorbance) {
			absTransActivity.enableModeAbsorbance();
		} else {
			absTransActivity.enableModeTransmitance();
		}
	}

	/**
	 * Flips the flag and tells the screen about the new mode in the same call, so the stored mode
	 * and the displayed mode change together.
	 */
	public void changeMode() {
		if(modeAbsorbance) {
			modeAbsorbance = false;
			absTransActivity.enableModeTransmitance();
		} else {
			modeAbsorbance = true;
			absTransActivity.enableModeAbsorbance();
		}

	}

	public boolean isAbsorbance() {
		return modeAbsorbance;
	}

	public void setCorrectionFactor(float value){
		this.correctionFactor = value;
	}

	@Override
	public void communicateResultAnalysisImg(double[] yHistRed, double[] yHistGreen,
											 double[] yHistBlue, double[] yHistGray) {

		float[] yGreen,yRed,yBlue,yGray;
		// Starts at negative infinity so that the first finite value in any channel becomes the
		// maximum. If every value in all four channels is +infinity, negative infinity is what
		// gets written into the infinite slots. NaN values never win the comparison and are left
		// in place.
		float maxLog = Float.NEGATIVE_INFINITY;

		if(modeAbsorbance) {
			yGreen = absTransDataCalibration.getAbsorbanceGreen(
					util.convertArrayDoubleToArrayFloat(yHistGreen),
					correctionFactor);
			yRed = absTransDataCalibration.getAbsorbanceRed(
					util.convertArrayDoubleToArrayFloat(yHistRed),
					correctionFactor);
			yBlue = absTransDataCalibration.getAbsorbanceBlue(
					util.convertArrayDoubleToArrayFloat(yHistBlue),
					correctionFactor);
			yGray = absTransDataCalibration.getAbsorbanceGray(
					util.convertArrayDoubleToArrayFloat(yHistGray),
					correctionFactor);

		} else	{

			yGreen = absTransDataCalibration.getTransmitanceGreen(
					util.convertArrayDoubleToArrayFloat(yHistGreen),
					correctionFactor);
			yRed = absTransDataCalibration.getTransmitanceRed(
					util.convertArrayDoubleToArrayFloat(yHistRed),
					correctionFactor);
			yBlue = absTransDataCalibration.getTransmitanceBlue(
					util.convertArrayDoubleToArrayFloat(yHistBlue),
					correctionFactor);
			yGray = absTransDataCalibration.getTransmitanceGray(
					util.convertArrayDoubleToArrayFloat(yHistGray),
					correctionFactor);

		}

		//Para poner el maximo valor en posiciones que estan definidas como infinitas en las equivalencias
		//De nm a Absorbancia/Transmitancia
		//se obtuvo el valor mayor entero y agregadas todas las posiciones igualadas a ese valor
		List<Integer> listIndexMaxGray = new ArrayList<>();
		// Indices are collected first and filled later, because the replacement value is only
		// known after the whole scan.
		List<Integer> listIndexMaxGreen = new ArrayList<>();
		List<Integer> listIndexMaxRed = new ArrayList<>();
		List<Integer> listIndexMaxBlue= new ArrayList<>();

		// Bounded by yGreen's length but indexes all four arrays, so each calibrated array must be
		// at least that long or an index exception follows.
		for (int i = 0; i < yGreen.length; i++) {
			//posiciones infinitas
			if (yGray[i] == Float.POSITIVE_INFINITY) {
				listIndexMaxGray.add(i);
			} else {
				// maxLog is shared across the channels: if the gray maximum is 1.2 and the red
				// maximum is 2.5, every infinite slot in every channel becomes 2.5. Negative
				// infinity is not treated as a special case and passes through unchanged.
				if (yGray[i] > maxLog) {
					maxLog = yGray[i];
				}
			}

			if (yGreen[i] == Float.POSITIVE_INFINITY) {
				listIndexMaxGreen.add(i);
			} else {
				if (yGreen[i] > maxLog) {
					maxLog = yGreen[i];
				}
			}

			if (yRed[i] == Float.POSITIVE_INFINITY) {
				listIndexMaxRed.add(i);
			} else {
				if (yRed[i] > maxLog) {
					maxLog = yRed[i];
				}
			}

			if (yBlue[i] == Float.POSITIVE_INFINITY) {
				listIndexMaxBlue.add(i);
			} else {
				if (yBlue[i] > maxLog) {
					maxLog = yBlue[i];
				}
			}
		}

		//Rellenar con mayor valor
		for (int i = 0; i < listIndexMaxGray.size(); i++) {
			yGray[listIndexMaxGray.get(i)] = maxLog;
		}

		for (int i = 0; i < listIndexMaxGreen.size(); i++) {
			yGreen[listIndexMaxGreen.get(i)] = maxLog;
		}

		for (int i = 0; i < listIndexMaxRed.size(); i++) {
			yRed[listIndexMaxRed.get(i)] = maxLog;
		}

		for (int i = 0; i < listIndexMaxBlue.size(); i++) {
			yBlue[listIndexMaxBlue.get(i)] = maxLog;
		}

		// Delivered in the order red, green, blue, gray, unlike the green-first order in which
		// they were computed.
		absTransActivity.dataResultImgFloatAbsTrans(yRed, yGreen, yBlue, yGray);

	}

}
