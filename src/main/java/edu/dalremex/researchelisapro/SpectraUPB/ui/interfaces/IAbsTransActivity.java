/*
 * Screen contract that receives channel data both as doubles, through the parent interface, and as
 * floats, and switches between transmittance and absorbance modes.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

public interface IAbsTransActivity extends IListenerAnalysisImgController {

    void dataResultImgFloatAbsTrans(float[] red, float[] green, float[] blue, float[] gray);

    void enableModeTransmitance();

    void enableModeAbsorbance();

}
