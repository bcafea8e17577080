/*
 * Records which spectrum lines are shown (red, green, blue, gray and collage) and tells an
 * optional listener each time one is switched. The listener can be passed to the constructor,
 * replaced with setListener or dropped with removeListener. With no listener set, the setters only
 * change the flag.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.calibration;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerVisualizationRegister;

public class VisualizationRegister {
    private boolean isDemoVersion;
    private boolean redLine;
    private boolean greenLine;
    private boolean grayLine;
    private boolean blueLine;
    private boolean collageLine;
    private IListenerVisualizationRegister listener;

    /**
     * Reads the demo flag from a newly created GlobalData: the demo shows only the gray line, and
     * the full version only the green line. No listener is attached.
     */
    public VisualizationRegister() {
        GlobalData globalData = new GlobalData();
        this.isDemoVersion = globalData.isDemoVersion();
        redLine = false;
        greenLine = !isDemoVersion;
        grayLine = isDemoVersion;
        blueLine = false;
        collageLine = false;
    }

    /**
     * Starts with only the green line shown and does not consult the demo setting.
     */
    public VisualizationRegister(IListenerVisualizationRegister listener) {
        redLine = false;
        greenLine = true;
        grayLine = false;
        blueLine = false;
        collageLine = false;
        this.listener = listener;
    }

    public void setRedLineEnable(boolean enable) {
        this.redLine = enable;
        // The listener is called even when the value does not change.
        if (listener != null) listener.redLineEnabledOrDisabled(enable);
    }

    public boolean isRedLineEnabled() {
        return redLine;
    }

    public void setGreenLineEnable(boolean enable) {
        this.greenLine = enable;
        if (listener != null) listener.greenLineEnabledOrDisabled(enable);
    }

    public boolean isGreenLineEnabled() {
        return greenLine;
    }

    public void setBlueLineEnable(boolean enable) {
        this.blueLine = enable;
        if (listener != null) listener.blueLineEnabledOrDisabled(enable);
    }

    public boolean isBlueLineEnabled() {
        return blueLine;
    }

    public void setGrayLineEnable(boolean enable) {
        this.grayLine = enable;
        if (listener != null) listener.grayLineEnabledOrDisabled(enable);
    }

    public boolean isGrayLineEnabled() {
        return grayLine;
    }

    public void setCollageLineLineEnable(boolean enable) {
        this.collageLine = enable;
        if (listener != null) listener.collageLineEnabledOrDisabled(enable);
    }

    public boolean isCollageLineLineEnabled() {
        return collageLine;
    }

    public void setListener(IListenerVisualizationRegister listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    /**
     * True when collage is on and red, green and blue are all off; the gray line is not
     * considered.
     */
    public boolean isCollageUnique(){
        return (collageLine && !redLine && !greenLine && !blueLine);
    }
}
