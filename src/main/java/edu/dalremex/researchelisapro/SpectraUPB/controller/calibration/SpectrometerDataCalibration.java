/*
 * Builds a pixel-to-wavelength axis from the blue and green mercury lines, whose reference
 * wavelengths depend on the lamp option, compact or normal. The mode should be chosen with
 * setCalibrationMode before setCalibratePoints. setCalibratePoints takes the pixel indices of the
 * two lines, fits a linear axis through them and marks the object calibrated. resetAll clears the
 * axis, the points and the mode.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.calibration;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.UtilConversion;

public class SpectrometerDataCalibration {

    public static int OPTION_CALIBRATION_MERCURY_COMPACT = 0;
    public static int OPTION_CALIBRATION_MERCURY_NORMAL = 1;
    public static String calibration_mercury_compact_label = "Compact";
    public static String calibration_mercury_normal_label = "Normal";

    private static float normalBlue = 435.81F;
    private static float normalGreen = 546.28F;
    private static float compactBlue = 434.9F;
    private static float compactGreen = 545.1F;
    public static float limitMaxNmBlueInCollage = 500F;
    public static float limitMaxNmGreenInCollage = 580F;

    private float[] xCalibrated;

    private boolean calibrated = false;
    private int[] calibrationValues = null;

    /**
     * -1 means no mode has been chosen; the wavelength getters then return -1.
     */
    private int calibrationMode = -1;

    public void setCalibrationMode(int calibrationMode) {
        // Any value other than the two known options falls back to compact.
        if (calibrationMode == OPTION_CALIBRATION_MERCURY_COMPACT || calibrationMode == OPTION_CALIBRATION_MERCURY_NORMAL) {
            this.calibrationMode = calibrationMode;
        } else {
            this.calibrationMode = OPTION_CALIBRATION_MERCURY_COMPACT;
        }
    }

    public float getBlueValueCalibration() {
        if (calibrationMode == OPTION_CALIBRATION_MERCURY_NORMAL) {
            return normalBlue;
        } else if (calibrationMode == OPTION_CALIBRATION_MERCURY_COMPACT) {
            return compactBlue;
        } else {
            return -1;
        }
    }

    public float getGreenValueCalibration() {
        if (calibrationMode == OPTION_CALIBRATION_MERCURY_NORMAL) {
            return normalGreen;
        } else if (calibrationMode == OPTION_CALIBRATION_MERCURY_COMPACT) {
            return compactGreen;
        } else {
            return -1;
        }
    }

    public int getCurrentCalibrationMode() {
        return calibrationMode;
    }

    /**
     * Uses the same mapping as getLabelCalibrationMode but needs no instance; unknown values give
     * "error".
     */
    public static String calibrationModeLabel(int calibrationMode) {
        String returnValue = "";
        if (calibrationMode == OPTION_CALIBRATION_MERCURY_COMPACT) {
            returnValue = calibration_mercury_compact_label;
        } else if (calibrationMode == OPTION_CALIBRATION_MERCURY_NORMAL) {
            returnValue = calibration_mercury_normal_label;
        } else {
            returnValue = "error";
        }
        return returnValue;
    }

    public String getLabelCalibrationMode(int ID) {
        String returnValue = "";
        if (ID == OPTION_CALIBRATION_MERCURY_COMPACT) {
            returnValue = calibration_mercury_compact_label;
        } else if (ID == OPTION_CALIBRATION_MERCURY_NORMAL) {
            returnValue = calibration_mercury_normal_label;
        } else {
            returnValue = "error";
        }
        return returnValue;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    /**
     * Requires 0 ≤ blue < sizeXaxis, because the blue index is written directly. The step per
     * pixel is (green nm − blue nm) / (green index − blue index), and the axis is filled outward
     * from the blue index by repeated adding or subtracting. Example in normal mode with blue 100
     * and green 300: step = 110.47 / 200 = 0.55235, index 0 gets 380.575 and index 300 gets
     * 546.28.
     */
    public void setCalibratePoints(int blue, int green, int sizeXaxis, GlobalData globalData) {
        double nGreenData = 0;
        double nBlueData = 0;

        // With no mode chosen both wavelengths stay 0, and for distinct indices the whole axis
        // becomes 0.
        if (this.calibrationMode == OPTION_CALIBRATION_MERCURY_NORMAL) {
            nGreenData = (double) normalGreen;
            nBlueData = (double) normalBlue;
        } else if (this.calibrationMode == OPTION_CALIBRATION_MERCURY_COMPACT) {
            nGreenData = (double) compactGreen;
            nBlueData = (double) compactBlue;
        }

        this.calibrationValues = new int[2];
        this.calibrationValues[0] = blue;
        this.calibrationValues[1] = green;
        // The same two-element array is handed to the global data and kept here, and resetAll only
        // drops this class's reference to it.
        globalData.setCalibrationValues(calibrationValues);

        double[] newArray = new double[sizeXaxis];

        double dRealGreenBlue = (nGreenData - nBlueData);

        double dReferenceGreenBlue = green - blue;

        double diff = dRealGreenBlue / dReferenceGreenBlue;
        newArray[blue] = nBlueData;
        double currentData = nBlueData;
        // Rellenar calibración en menores que el azul
        for (int i = blue - 1; i >= 0; i--) {
            currentData -= diff;
            newArray[i] = currentData;
        }

        currentData = nBlueData;
        // Rellenar calibracion en los mayores que el azul
        for (int i = blue + 1; i < newArray.length; i++) {
            currentData += diff;
            newArray[i] = currentData;
        }

        this.xCalibrated = UtilConversion.convertArrayDoubleToArrayFloat(newArray);
        // Set only after the axis is fully built.
        this.calibrated = true;
    }

    public float[] getXCalibrated() {
        return xCalibrated;
    }

    public int[] getCalibrationValues() {
        return calibrationValues;
    }

    /**
     * Also forgets the mode, so the wavelength getters return -1 until a mode is chosen again.
     */
    public void resetAll() {
        this.xCalibrated = null;
        this.calibrated = false;
        calibrationValues = null;
        calibrationMode = -1;
    }

}
