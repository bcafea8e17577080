/*
 * Callback receiving analysis results as four arrays: red, green, blue and gray.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

public interface IListenerAnalysisImgController {
    void dataResultImg(double[] red, double[] green, double[] blue, double[] gray);
}
