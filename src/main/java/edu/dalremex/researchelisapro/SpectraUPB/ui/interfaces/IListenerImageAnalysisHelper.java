/*
 * Callback that delivers a result image as an OpenCV Mat.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

import org.opencv.core.Mat;

public interface IListenerImageAnalysisHelper {
    void setResultAnalysisImage(Mat resultImage);
}
