/*
 * Chart selection callbacks that report either a chosen point's coordinates with its data type or
 * a cleared selection.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.DataTypeChart;

public interface IChartListener {
    void selectedValue(float x, float y, DataTypeChart dataTypeChart);
    void nothingSelected();
}
