/*
 * Chart listener extended with notices about reference peaks: one added or removed at an index,
 * and the peak count reaching its maximum or falling short.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

public interface ICharListenerSpectrometer extends IChartListener{
    void communicatePeakReferenceAdded(int index);
    void communicatePeakReferenceRemoved(int index);
    void communicateNumberOfPeaksIsMax();
    void communicateNumberOfPeaksNotEnough();
}
