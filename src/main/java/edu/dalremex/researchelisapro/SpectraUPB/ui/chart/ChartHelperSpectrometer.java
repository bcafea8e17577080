/*
 * Adds peak picking to ChartHelper for the spectrometer view. While peaks are allowed, each
 * enabled line's y values go to a PeakFinderHelper, and refresh() lets that helper act on the data
 * set list before it is drawn. Taps on peak sets go to the helper. The helper's calls about added
 * or removed peak references and peak-count limits are relayed to an ICharListenerSpectrometer.
 * Disabling or resetting peaks replaces the helper with a new one, dropping whatever peaks it
 * held.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.chart;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.VisualizationRegister;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.ICharListenerSpectrometer;

import java.util.ArrayList;
import java.util.List;

public class ChartHelperSpectrometer extends ChartHelper {

    /**
     * Off by default; while false, no y values reach the peak helper and refresh() skips it.
     */
    private boolean peaksAllowed = false;
    ICharListenerSpectrometer charListenerSpectrometer;
    private PeakFinderHelper peakFinderHelper;

    public ChartHelperSpectrometer(LineChart lineChart, ICharListenerSpectrometer chartListener,
                                   VisualizationRegister visualizationRegister, TypeChart typeChart, int marginTop, int marginBottom) {

        super(lineChart, chartListener, visualizationRegister, typeChart, marginTop, marginBottom);

        // The same listener object is also held by the parent as an IChartListener; this field
        // keeps the wider type needed for the peak callbacks.
        this.charListenerSpectrometer = chartListener;
        this.peakFinderHelper = new PeakFinderHelper(this.lineChart, this);

    }

    @Override
    public void setDataGreen(float[] xData, float[] yData) {

        super.setDataGreen(xData, yData);

        // Runs after the parent has built the data set, and only for a visible line, matching the
        // parent's own enable check.
        if (visualizationRegister.isGreenLineEnabled() && this.peaksAllowed)
            this.peakFinderHelper.setArrayYValues(yData);

    }

    @Override
    public void setDataRed(float[] xData, float[] yData) {

        super.setDataRed(xData, yData);

        if (visualizationRegister.isRedLineEnabled() && this.peaksAllowed)
            this.peakFinderHelper.setArrayYValues(yData);

    }

    @Override
    public void setDataBlue(float[] xData, float[] yData) {

        super.setDataBlue(xData, yData);

        if (visualizationRegister.isBlueLineEnabled() && this.peaksAllowed)
            this.peakFinderHelper.setArrayYValues(yData);

    }

    @Override
    public void setDataGray(float[] xData, float[] yData) {

        super.setDataGray(xData, yData);

        if (visualizationRegister.isGrayLineEnabled() && this.peaksAllowed)
            this.peakFinderHelper.setArrayYValues(yData);

    }
    // --------------------------------------------------

    @Override
    public void refresh() {

        // Same cycle as the parent's refresh, but it does not reapply the y-axis formatter, and
        // the peak helper gets the list after the proportion changes and before LineData is built.
        // Whatever the helper leaves in the list is what the chart draws.
        List<ILineDataSet> dataSets = new ArrayList<>();

        for (int i = 0; i < this.activeDataSets.size(); i++) {
            dataSets.add(this.activeDataSets.get(i));
        }

        this.modifyProportionVisualizerHelper.makeChangesProportionVisualizer();

        if (this.peaksAllowed)
            this.peakFinderHelper.setPeaksToChart(dataSets);

        LineData data = new LineData(dataSets);

        this.lineChart.setData(data);
        this.lineChart.invalidate();

        this.activeDataSets.clear();

        this.updateHighlightedDataLabel();

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

        // The parent runs first so the tapped index and x are stored. For peak labels the parent
        // matches nothing, so the peak type is set only here and no listener value is sent.
        super.onValueSelected(e, h);

        int indexDataSet = h.getDataSetIndex();
        String label = this.lineChart.getData().getDataSetByIndex(indexDataSet).getLabel();

        if (label.equals(ChartHelper.peakProposalData)) {
            this.typeSelected.setPeakProposal();

            this.peakFinderHelper.peakTouched(e);
        } else if (label.equals(ChartHelper.peakDefinedData)) {
            this.typeSelected.setPeakDefined();

            this.peakFinderHelper.peakTouched(e);
        }

    }

    public void enablePeaks() {
        this.peaksAllowed = true;
    }

    /**
     * Besides stopping peak updates, a new helper is created, so earlier peaks are gone if peaks
     * are enabled again.
     */
    public void disablePeaks() {
        this.peaksAllowed = false;

        this.peakFinderHelper = new PeakFinderHelper(this.lineChart, this);

    }

    /**
     * These four methods pass peak events to the spectrometer listener. The peak helper is given
     * this object when it is built, so it can reach them.
     */
    public void communicatePeakReferenceAdded(int index) {
        this.charListenerSpectrometer.communicatePeakReferenceAdded(index);
    }

    public void communicatePeakReferenceRemoved(int index) {
        this.charListenerSpectrometer.communicatePeakReferenceRemoved(index);
    }

    public void communicateNumberOfPeaksNotEnough() {
        this.charListenerSpectrometer.communicateNumberOfPeaksNotEnough();
    }

    public void communicateNumberOfPeaksIsMax() {
        this.charListenerSpectrometer.communicateNumberOfPeaksIsMax();
    }

    /**
     * Indices of the peaks the current helper has as defined; after disablePeaks or
     * resetPeakHelper this comes from the new helper.
     */
    public ArrayList<Integer> getIndexXCalibration() {
        return this.peakFinderHelper.getIndexPeaksDefined();
    }

    public void resetPeakHelper() {

        // Discards all peak state without changing whether peaks are allowed.
        this.peakFinderHelper = new PeakFinderHelper(this.lineChart, this);

    }

}
