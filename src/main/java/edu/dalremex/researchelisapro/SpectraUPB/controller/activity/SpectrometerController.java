/*
 * Drives the spectrometer screen as a three-state machine: simple viewer, calibration and
 * spectrometer. The constructor takes the starting state from the shared calibration object and
 * tells the activity which mode to show. changeStateClicked moves forward and backClicked moves
 * back, and each keeps the status object and the activity's displayed mode in step. Image analysis
 * results go to the activity as four channel histograms. makeCalibration turns two picked pixel
 * indices into a wavelength axis and also records them in the global data.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.activity;

import android.content.Context;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.SpectrometerDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.StatusSpectrometer;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.ISpectrometerActivity;
import edu.dalremex.researchelisapro.SpectraUPB.util;

import java.util.ArrayList;
import java.util.Collections;

import org.opencv.core.Mat;

public class SpectrometerController extends AnalysisImgController {

    private ISpectrometerActivity spectrometerActivity;
    private StatusSpectrometer statusSpectrometer;
    /**
     * Read once from the global data at construction, so later changes there do not reach this
     * controller.
     */
    private boolean isDemoVersion;
    private Context context;
    private GlobalData globalData;

    public SpectrometerController(ISpectrometerActivity spectrometerActivity, SpectrometerDataCalibration spectrometerData, Context context, GlobalData globalData) {
        super(spectrometerActivity, spectrometerData);
        this.spectrometerActivity = spectrometerActivity;
        this.spectrometerDataCalibration = spectrometerData;
        this.isDemoVersion = globalData.isDemoVersion();
        this.context = context;
        this.globalData = globalData;

        statusSpectrometer = new StatusSpectrometer(spectrometerDataCalibration);
        // When the shared calibration object already holds a calibration, start in spectrometer
        // mode instead of the status object's initial mode.
        if (spectrometerDataCalibration.isCalibrated()) statusSpectrometer.setSpectrometerMode();

        // Exactly one enable call is made, matching the starting status; a status that matches
        // none of the three constants enables nothing.
        if (statusSpectrometer.getCurrentStatus() == StatusSpectrometer.simpleViewerMode) {
            this.spectrometerActivity.enableSimpleViewerMode();
        } else if (statusSpectrometer.getCurrentStatus() == StatusSpectrometer.calibrationMode) {
            this.spectrometerActivity.enableCalibrationMode();
        } else if (statusSpectrometer.getCurrentStatus() == StatusSpectrometer.spectrometerMode) {
            this.spectrometerActivity.enableSpectrometerMode();
        }

    }

    @Override
    public void setResultAnalysisImage(Mat matRowResult) {
        super.setResultAnalysisImage(matRowResult);
    }

    @Override
    public void communicateResultAnalysisImg(double[] yHistRed, double[] yHistGreen, double[] yHistBlue, double[] yHistGray) {
        spectrometerActivity.dataResultImg(yHistRed, yHistGreen, yHistBlue, yHistGray);
    }

    public void changeStateClicked() {
        // Simple viewer only asks the activity for the mercury lamp options and does not change
        // the state here; setSelectionCalibrationMode is what moves to calibration mode.
        if (statusSpectrometer.isSimpleViewerMode()) {
            spectrometerActivity.showOptionsMercury();
        } else if (statusSpectrometer.isCalibrationMode()) {
            // The activity records the calibration before the display and status switch to
            // spectrometer mode.
            spectrometerActivity.registerCalibration();
            spectrometerActivity.enableSpectrometerMode();
            statusSpectrometer.setSpectrometerMode();
        } else if (statusSpectrometer.isSpectrometerMode()) {
            // In the demo build the final step shows an alert instead of starting the next
            // activity.
            if (isDemoVersion) {
                util.showAlertDemo(context);
            } else {
                spectrometerActivity.startNextActivity();
            }
        }
    }

    /**
     * Back from calibration stays on this screen, returns to simple viewer and discards the
     * partial calibration. Back from the other two states leaves the screen, and from spectrometer
     * mode it also clears the stored calibration, so isCalibrated is false afterwards.
     */
    public void backClicked() {
        if (statusSpectrometer.isSimpleViewerMode()) {
            spectrometerActivity.goToPreviousActivity();
        } else if (statusSpectrometer.isCalibrationMode()) {
            statusSpectrometer.setSimpleViewerMode();
            spectrometerActivity.enableSimpleViewerMode();
            spectrometerDataCalibration.resetAll();
        } else if (statusSpectrometer.isSpectrometerMode()) {
            spectrometerActivity.goToPreviousActivity();
            spectrometerDataCalibration.resetAll();
        }
    }

    /**
     * Stores the chosen mercury option, where any value other than the two known options becomes
     * compact. It then switches both the display and the status to calibration mode.
     */
    public void setSelectionCalibrationMode(int calibrationMode) {
        spectrometerDataCalibration.setCalibrationMode(calibrationMode);
        spectrometerActivity.enableCalibrationMode();
        statusSpectrometer.setCalibrationMode();
    }

    public int getCurrentCalibrationMode() {
        return spectrometerDataCalibration.getCurrentCalibrationMode();
    }

    public float getBlueValueCalibration() {
        return spectrometerDataCalibration.getBlueValueCalibration();
    }

    public float getGreenValueCalibration() {
        return spectrometerDataCalibration.getGreenValueCalibration();
    }

    /**
     * Needs at least two indices, and the caller's list is sorted in place. After the ascending
     * sort the smallest index is the blue line and the next is the green; any further indices are
     * ignored. For example [300, 120] sorts to [120, 300], giving blue 120 and green 300. Both are
     * stored in the global data, then an axis of sizeXAxis wavelengths is built and returned.
     */
    public float[] makeCalibration(ArrayList<Integer> indexC, int sizeXAxis) {
        Collections.sort(indexC);
        int blue = indexC.get(0);
        int green = indexC.get(1);

        globalData.setnBlueData(blue);
        globalData.setnGreenData(green);

        spectrometerDataCalibration.setCalibratePoints(blue, green, sizeXAxis, globalData);

        return spectrometerDataCalibration.getXCalibrated();
    }
}
