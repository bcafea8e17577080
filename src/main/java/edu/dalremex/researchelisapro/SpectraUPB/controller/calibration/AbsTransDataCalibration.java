/*
 * Holds a light and a dark spectrum for each channel (red, green, blue, gray) and turns a sample
 * spectrum into absorbance or transmittance point by point. Each point uses P0 = light − dark and
 * P = sample − dark at the same index, with a correction factor k given per call. The object
 * counts as calibrated only after both setLightValues and setDarkValues have been called, in
 * either order, and resetAll returns it to the empty state. The result methods need both spectra
 * set and at least as long as the sample.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.calibration;

public class AbsTransDataCalibration {

    private float[] yLightValueRed;
    private float[] yLightValueGreen;
    private float[] yLightValueBlue;
    private float[] yLightValueGray;

    private float[] yDarkValueRed;
    private float[] yDarkValueGreen;
    private float[] yDarkValueBlue;
    private float[] yDarkValueGray;

    private boolean calibrated = false;
    private boolean lightDataCalibrate = false;
    private boolean darkDataCalibrate = false;

    public AbsTransDataCalibration() {
    }

    /**
     * The arrays are kept by reference, not copied, so later writes by the caller show up in the
     * results.
     */
    public void setLightValues(float[] yLightR, float[] yLightG, float[] yLightB, float[] yLightGRAY) {
        this.yLightValueRed = yLightR;
        this.yLightValueGreen = yLightG;
        this.yLightValueBlue = yLightB;
        this.yLightValueGray = yLightGRAY;
        lightDataCalibrate = true;
        // Calibrated becomes true only once the dark spectrum is also present; setDarkValues
        // applies the mirror rule.
        if (darkDataCalibrate) calibrated = true;
    }

    public void setDarkValues(float[] yDarkR, float[] yDarkG, float[] yDarkB, float[] yDarkGRAY) {
        this.yDarkValueRed = yDarkR;
        this.yDarkValueGreen = yDarkG;
        this.yDarkValueBlue = yDarkB;
        this.yDarkValueGray = yDarkGRAY;
        darkDataCalibrate = true;
        if (lightDataCalibrate) calibrated = true;
    }

    public boolean isLightDataCalibrate() {
        return lightDataCalibrate;
    }

    public boolean isDarkDataCalibrate() {
        return darkDataCalibrate;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    /**
     * After this, computing any result before both spectra are set again throws a
     * NullPointerException on the null arrays.
     */
    public void resetAll() {
        calibrated = false;
        lightDataCalibrate = false;
        darkDataCalibrate = false;

        yDarkValueRed = null;
        yDarkValueGreen = null;
        yDarkValueBlue = null;
        yDarkValueGray = null;

        yLightValueRed = null;
        yLightValueGreen = null;
        yLightValueBlue = null;
        yLightValueGray = null;
    }


    public float[] getAbsorbanceGreen(float[] imgGreen, float valueCorrection) {
        return getAbsorbanceWithCorrectionGeneric(yLightValueGreen, yDarkValueGreen, imgGreen, valueCorrection);
    }

    public float[] getAbsorbanceRed(float[] imgRed, float valueCorrection) {
        return getAbsorbanceWithCorrectionGeneric(yLightValueRed, yDarkValueRed, imgRed, valueCorrection);
    }

    public float[] getAbsorbanceBlue(float[] imgBlue, float valueCorrection) {
        return getAbsorbanceWithCorrectionGeneric(yLightValueBlue, yDarkValueBlue, imgBlue, valueCorrection);
    }

    public float[] getAbsorbanceGray(float[] imgGray, float valueCorrection) {
        return getAbsorbanceWithCorrectionGeneric(yLightValueGray, yDarkValueGray, imgGray, valueCorrection);
    }

    /**
     * Loops over the sample length only. Light or dark arrays shorter than the sample raise an
     * index exception, and longer ones are read only up to that length.
     */
    private float[] getAbsorbanceWithCorrectionGeneric(float[] yLightValue, float[] yDarkValue, float[] imgData, float correctionFactor) {
        float[] valuesReturn = new float[imgData.length];
        for (int i = 0; i < imgData.length; i++) {
            float ligthMinusDark = yLightValue[i] - yDarkValue[i];
            valuesReturn[i] = getAbsorbanceForIndexCorrection(ligthMinusDark, yDarkValue[i], imgData[i], correctionFactor);
        }
        return valuesReturn;
    }

    /**
     * Computes k·ln(P0 / P) with a natural log. Example with light 200, dark 10, sample 60 and k
     * 1: P0 = 190, P = 50, and ln(3.8) ≈ 1.335.
     */
    private static float getAbsorbanceForIndexCorrection(float ligthMinusDark, float dark, float imgDataData, float valueCorrection) {
        float value;
        // Negative sample values count as zero before the dark value is subtracted.
        if (imgDataData < 0.0F) {
            imgDataData = 0.0F;
        }
        // A sample at or below the dark level returns positive infinity, and so does a
        // non-positive reference below.
        if (imgDataData - dark <= 0.0F) {
            return Float.POSITIVE_INFINITY;
        } else {
            if (ligthMinusDark <= 0.0F) {
                // Si definitivamente es imposible calcular la absorbancia.
                return Float.POSITIVE_INFINITY;
            }
            double k = valueCorrection;

            double division = ligthMinusDark / (imgDataData - dark);

            double result = k * Math.log(division);

            value = (float) result;
            // A sample brighter than the reference gives a negative log, which is clamped to 0;
            // NaN also becomes 0.
            if (value < 0.0F) {
                value = 0.0F;
            } else if (Float.isNaN(value)) {
                value = 0.0F;
            }

            return value;
        }
    }

    public float[] getTransmitanceGreen(float[] imgDataGreen, float valueCorrection) {
        return getTransmitanceWithCorrectionGeneric(yLightValueGreen, yDarkValueGreen, imgDataGreen, valueCorrection);
    }

    public float[] getTransmitanceRed(float[] imgDataRed, float valueCorrection) {
        return getTransmitanceWithCorrectionGeneric(yLightValueRed, yDarkValueRed, imgDataRed, valueCorrection);
    }

    public float[] getTransmitanceBlue(float[] imgDataBlue, float valueCorrection) {
        return getTransmitanceWithCorrectionGeneric(yLightValueBlue, yDarkValueBlue, imgDataBlue, valueCorrection);
    }

    public float[] getTransmitanceGray(float[] imgDataGray, float valueCorrection) {
        return getTransmitanceWithCorrectionGeneric(yLightValueGray, yDarkValueGray, imgDataGray, valueCorrection);
    }

    private float[] getTransmitanceWithCorrectionGeneric(float[] yLightValue, float[] yDarkValue, float[] imgData, float correctionFactor) {
        float[] valuesReturn = new float[imgData.length];
        for (int i = 0; i < imgData.length; i++) {
            float ligthMinusDark = yLightValue[i] - yDarkValue[i];
            valuesReturn[i] = getTransmitanceForIndexCorrection(ligthMinusDark, yDarkValue[i], imgData[i], correctionFactor);
        }
        return valuesReturn;
    }

    /**
     * Returns 100·(P/P0)·(P0/P)^(1/k − 1), which equals 100·(P/P0)^(2 − 1/k). With k = 1 the
     * correction is 1 and the result is the plain percentage, e.g. P0 = 200, P = 50 gives 25.
     * Unlike absorbance, the result is not clamped and can exceed 100.
     */
    private static float getTransmitanceForIndexCorrection(float ligthMinusDark, float dark, float imgDataData, float correctionFactorAbsorbance) {
        if (imgDataData < 0.0F) {
            imgDataData = 0.0F;
        }

        if (ligthMinusDark <= 0) {
            return Float.POSITIVE_INFINITY;
        }

        double P0 = ligthMinusDark;
        double P = imgDataData - dark;
        double correctionValue = getCorrectionTransmitance(correctionFactorAbsorbance, P0, P);

        double result = 100 * ((P / P0) * correctionValue);
        float value = (float) result;

        // NaN becomes 0. It arises when P is negative, so the log of P0/P is undefined, or when P
        // is zero and k is 1, so infinity is multiplied by zero.
        if (Float.isNaN(value)) {
            value = 0;
        }

        return value;
    }

    /**
     * Raises P0/P to the power 1/k − 1 through exp and ln; with k = 2 and P0/P = 4 the factor is
     * 4^(−0.5) = 0.5.
     */
    private static double getCorrectionTransmitance(float correctionFactor, double P0, double P) {

        return Math.exp(Math.log(P0 / P) * ((1 / correctionFactor) - 1));
    }

}
