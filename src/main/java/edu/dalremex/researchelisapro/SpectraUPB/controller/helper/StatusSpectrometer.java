/*
 * Tracks which of three modes the spectrometer is in, stored as one of the integer constants. The
 * starting mode comes from the calibration data, and after that it changes only through the set
 * methods.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.helper;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.SpectrometerDataCalibration;

public class StatusSpectrometer {

    public static int simpleViewerMode = 0;
    public static int calibrationMode = 1;
    public static int spectrometerMode = 2;
    private int currentStatus;

    /**
     * Calibrated data starts in spectrometer mode and uncalibrated data starts in simple viewer
     * mode. Calibration mode is reached only by calling setCalibrationMode.
     */
    public StatusSpectrometer(SpectrometerDataCalibration spectrometerData){

        if(spectrometerData.isCalibrated())
            currentStatus = StatusSpectrometer.spectrometerMode;
        else
            currentStatus = StatusSpectrometer.simpleViewerMode;

    }

    public boolean isSimpleViewerMode() {
        if(currentStatus == StatusSpectrometer.simpleViewerMode){
            return true;
        }
        return false;
    }

    public boolean isCalibrationMode() {
        if(currentStatus == StatusSpectrometer.calibrationMode){
            return true;
        }
        return false;
    }

    public boolean isSpectrometerMode() {
        if(currentStatus == StatusSpectrometer.spectrometerMode){
            return true;
        }
        return false;
    }



    public void setSimpleViewerMode() {
        this.currentStatus = StatusSpectrometer.simpleViewerMode;
    }

    public void setCalibrationMode(){
        this.currentStatus = StatusSpectrometer.calibrationMode;
    }

    public void setSpectrometerMode() {
        this.currentStatus = StatusSpectrometer.spectrometerMode;
    }

    /**
     * Returns the raw constant, for example 2 for spectrometer mode, so callers compare it against
     * the static fields.
     */
    public int getCurrentStatus() {
        return currentStatus;
    }
}
