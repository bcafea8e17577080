/*
 * Stores a camera exposure value and a valueWhite string, plus a lock flag. The flag is only
 * recorded: the setters here change values whether locked or not, and valueWhite stays null until
 * set.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.calibration;

public class CameraRegister {
    private int valueExposure;
    private String valueWhite;
    private boolean lockValues = false;

    public void lockValues() {
        lockValues = true;
    }

    public void unlockValues() {
        lockValues = false;
    }

    public void setValueExposure(int value) {
        this.valueExposure = value;
    }

    public void setValueWhite(String valueWhite) {
        this.valueWhite = valueWhite;
    }

    public int getValueExposure() {
        return valueExposure;
    }

    public String getValueWhite() {
        return valueWhite;
    }

    public boolean isLockedValues() {
        return lockValues;
    }
}
