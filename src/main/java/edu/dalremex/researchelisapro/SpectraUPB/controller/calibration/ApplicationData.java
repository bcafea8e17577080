/*
 * Groups state shared across screens: the screen size fixed at construction, an optional camera
 * and rectangle selector, and one instance each of the two calibration objects, the two
 * visualization registers and the camera register. The registers are created once in the
 * constructor, and the getters always return those same objects. Changes made through any holder
 * are therefore seen by every other holder of this object.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.calibration;

import android.hardware.Camera;

import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.RectangleSelector;

public class ApplicationData {

    /**
     * Null until setCamera is called.
     */
    private Camera camera;
    private int screenHeight;
    private int screenWidth;

    /**
     * Null until setRectangleSelector is called, so callers must check before use.
     */
    private RectangleSelector rectangleSelector = null;

    private SpectrometerDataCalibration spectrometerData;
    private AbsTransDataCalibration absTransDataCalibration;
    private VisualizationRegister visualizationRegister;
    private AbsTransVisualizationRegister absTransVisualizationRegister;
    private CameraRegister cameraRegister;

    public ApplicationData(int screenHeight, int screenWidth) {
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        spectrometerData = new SpectrometerDataCalibration();
        absTransDataCalibration = new AbsTransDataCalibration();
        // Built with the no-argument constructor, so line visibility follows the demo setting and
        // no listener is attached until one is set.
        visualizationRegister = new VisualizationRegister();
        absTransVisualizationRegister = new AbsTransVisualizationRegister();
        cameraRegister = new CameraRegister();
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public RectangleSelector getRectangleSelector() {
        return rectangleSelector;
    }

    public void setRectangleSelector(RectangleSelector rectangleSelector) {
        this.rectangleSelector = rectangleSelector;
    }

    public SpectrometerDataCalibration getSpectrometerDataCalibration() {
        return spectrometerData;
    }

    public AbsTransDataCalibration getAbsTransDataCalibration() {
        return absTransDataCalibration;
    }

    public AbsTransVisualizationRegister getAbsTransVisualizationRegister() {
        return absTransVisualizationRegister;
    }

    public VisualizationRegister getVisualizationRegister() {
        return visualizationRegister;
    }

    public CameraRegister getCameraRegister() {
        return cameraRegister;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }
}
