package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

public interface IAbsTransActivity extends IListenerAnalysisImgController {

    /**
     * Float counterpart of the inherited double-based dataResultImg; implementers must handle
     * both.
     */
    void dataResultImgFloatAbsTrans(float[] wavelongsArray, float[] aboAr, float[] tranAr, float[] ptrpuArray);

    void enableModeTransmitance();

    void enableModeAbsorbance();

}
