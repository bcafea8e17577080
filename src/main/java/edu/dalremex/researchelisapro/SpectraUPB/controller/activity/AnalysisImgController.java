/*
 * Base controller that turns a one-row image into four per-column intensity series and hands them
 * to a listener. setResultAnalysisImage reads elements 0, 1 and 2 of each column as red, green and
 * blue. It derives gray as a weighted sum using the UtilGraphics proportions, then calls
 * communicateResultAnalysisImg. Subclasses override that hook to transform or keep the data; the
 * default sends the raw series to the listener.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.activity;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.SpectrometerDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilGraphics;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerAnalysisImgController;

import org.opencv.core.Mat;

public class AnalysisImgController {

	protected SpectrometerDataCalibration spectrometerDataCalibration;
	protected IListenerAnalysisImgController listenerAnalysisImgController;

	public AnalysisImgController(
			IListenerAnalysisImgController listenerAnalysisImgController,
			SpectrometerDataCalibration spectrometerData) {

		this.spectrometerDataCalibration = spectrometerData;
		this.listenerAnalysisImgController = listenerAnalysisImgController;

	}

	public void setResultAnalysisImage(Mat matRowResult) {

		// An empty row produces no callback at all, so listeners get nothing rather than empty
		// arrays.
		if (matRowResult.cols() > 0) {

			double[] yHistRed = new double[matRowResult.cols()];
			double[] yHistGreen = new double[matRowResult.cols()];
			double[] yHistBlue = new double[matRowResult.cols()];
			double[] yHistGray = new double[matRowResult.cols()];

			for (int i = 0; i < matRowResult.cols(); i++) {

				// Only row 0 is read, and each pixel must carry at least three channel values or
				// dR[2] throws.
				double[] dR = matRowResult.get(0, i);

				double yValueRed = dR[0];
				double yValueGreen = dR[1];
				double yValueBlue = dR[2];
				// For example, a pixel with R=100, G=50 and B=0 gives gray = 100*propR + 50*propG.
				double yValueGray = UtilGraphics.propR * yValueRed
						+ UtilGraphics.propG * yValueGreen + UtilGraphics.propB
						* yValueBlue;

				yHistRed[i] = yValueRed;
				yHistGreen[i] = yValueGreen;
				yHistBlue[i] = yValueBlue;
				yHistGray[i] = yValueGray;

			}

			communicateResultAnalysisImg(yHistRed, yHistGreen, yHistBlue, yHistGray);
		}
	}

	/**
	 * Override point: the default hands the four raw arrays to the listener unchanged.
	 */
	public void communicateResultAnalysisImg(double[] yHistRed, double[] yHistGreen,
											 double[] yHistBlue, double[] yHistGray) {
		listenerAnalysisImgController.dataResultImg(yHistRed, yHistGreen, yHistBlue, yHistGray);
	}

}
