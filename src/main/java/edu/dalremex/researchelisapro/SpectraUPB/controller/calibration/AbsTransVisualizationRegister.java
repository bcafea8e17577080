/*
 * Keeps the display settings for absorbance and transmittance plots: whether each y-axis maximum
 * is locked and at what value, a correction factor starting at 1, and a smoothing window with its
 * on/off flag. Values change through setters and through step additions. clearAll restores the
 * initial defaults.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.calibration;

public class AbsTransVisualizationRegister {
    private boolean lockMaxAbsorbance = false;
    /**
     * Defaults: transmittance is locked at 120, while absorbance is unlocked with a limit of 10.
     */
    private boolean lockMaxTransmitance = true;
    private float maxValueLockedTransmitance = 120;
    private float maxValueLockedAbsorbance = 10;
    /**
     * Starts true and is cleared only by setNoFirstTimeTransmitance; clearAll sets it back to
     * true.
     */
    private boolean fistTimeTransmitance = true;
    private float valueCorrection = 1.0F;
    private int smoothMask = 10;
    private boolean smoothEnable = false;

    /**
     * Public, non-final step sizes for the correction factor and the two axis maxima, shared by
     * all instances, so a change anywhere affects them all.
     */
    public static float stepValueCorrectionChange = 0.1F;
    public static float stepAbsorbanceChangeMax = 0.05F;
    public static float stepTransmitanceChangeMax = 1F;

    public void setLockMaxTransmitance(boolean status) {
        this.lockMaxTransmitance = status;
    }

    public void setLockMaxAbsorbance(boolean status) {
        this.lockMaxAbsorbance = status;
    }

    public boolean getIsLockMaxTransmitance() {
        return lockMaxTransmitance;
    }

    public boolean getIsLockMaxAbsorbance() {
        return lockMaxAbsorbance;
    }

    public float getMaxValueLockedAbsorbance() {
        return maxValueLockedAbsorbance;
    }

    public float getMaxValueLockedTransmitance() {
        return maxValueLockedTransmitance;
    }

    public void setMaxValueLockedAbsorbance(float value) {
        this.maxValueLockedAbsorbance = value;
    }

    public void setMaxValueLockedTransmitance(float value) {
        this.maxValueLockedTransmitance = value;
    }

    public boolean isFirstTimeTransmitance() {
        return fistTimeTransmitance;
    }

    public void setNoFirstTimeTransmitance() {
        this.fistTimeTransmitance = false;
    }

    /**
     * Adds to the absorbance or the transmittance maximum without any bound, so a negative step
     * can take the maximum to zero or below.
     */
    public void addValueToMaxYValue(boolean isAbsorbance, float valueToAdd) {
        if (isAbsorbance) {
            maxValueLockedAbsorbance += valueToAdd;
        } else {
            maxValueLockedTransmitance += valueToAdd;
        }
    }

    /**
     * Also unbounded: nothing keeps the factor away from zero or negative values.
     */
    public void addValueCorrection(float value) {
        valueCorrection += value;
    }

    public float getValueCorrection() {
        return valueCorrection;
    }

    public int getSmoothMask() {
        return smoothMask;
    }

    public boolean isSmoothEnable() {
        return smoothEnable;
    }

    public void setEnableSmooth(boolean enable) {
        this.smoothEnable = enable;
    }

    public void setSmoothMask(int value) {
        this.smoothMask = value;
    }

    /**
     * Must mirror the field initializers above, so that a cleared register matches a new one.
     */
    public void clearAll() {
        this.lockMaxAbsorbance = false;
        this.lockMaxTransmitance = true;
        this.maxValueLockedTransmitance = 120;
        this.maxValueLockedAbsorbance = 10;
        this.fistTimeTransmitance = true;
        valueCorrection = 1.0F;
        smoothMask = 10;
        smoothEnable = false;
    }
}
