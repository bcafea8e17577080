/*
 * Records which of three display modes is active: spectrometer, absorbance or transmittance. The
 * constructor validates its argument, but the setters later switch modes freely.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.chart;

/**
 * I change the state of the visualizer, since mode I will use for the spectrum
 * or simply to see transmittance, absorbance
 */

public class TypeChart {

    public static int spectrometerMode = 0;
    public static int absorbanceMode = 1;
    public static int transmitanceMode = 2;

    private int currentMode;

    public TypeChart(int currentMode) {
        // Any code outside the three modes falls back to spectrometer, e.g. new TypeChart(5)
        // reports isCurrentSpectrometerMode() as true.
        if (currentMode == spectrometerMode || currentMode == absorbanceMode || currentMode == transmitanceMode) {
            this.currentMode = currentMode;
        } else {
            this.currentMode = spectrometerMode;
        }
    }

    public boolean isCurrentSpectrometerMode() {
        return currentMode == spectrometerMode;
    }

    public boolean isCurrentAbsorbanceMode() {
        return currentMode == absorbanceMode;
    }

    public boolean isCurrentTransmitanceMode() {
        return currentMode == transmitanceMode;
    }

    public void setModeTransmitance() {
        currentMode = transmitanceMode;
    }

    public void setModeAbsorbance() {
        currentMode = absorbanceMode;
    }

    public void setModeSpectrometer() {
        currentMode = spectrometerMode;
    }

}
