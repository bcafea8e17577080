/*
 * Builds and styles the line data sets for a spectrum chart drawn with MPAndroidChart, and turns
 * the user's taps on it into selection events for an IChartListener. Callers push each enabled
 * colour line (red, green, blue, gray, or a three-colour collage) through the setData methods,
 * which collect styled sets in activeDataSets and feed every plotted y value to
 * ModifyProportionVisualizerHelper. A later refresh() hands the collected sets to the chart,
 * redraws it, and empties the list for the next cycle. Between cycles, the selected line type,
 * entry index and x value are kept, so the next push of data can report the value at the same
 * index again. The y-axis label style follows the chart mode: raw integers, two decimals for
 * absorbance, or a percentage for transmittance.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.chart;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.SpectrometerDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.VisualizationRegister;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IChartListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ChartHelper implements OnChartValueSelectedListener {

    // data
    private static String greenData = "green";
    /**
     * Data set labels, one per line type. onValueSelected compares a touched set's label against
     * these to tell which line was hit, so each label must stay unique; the two peak labels are
     * public so the spectrometer subclass can match them.
     */
    private static String redData = "red";
    private static String blueData = "blue";
    private static String grayData = "gray";
    public static String peakProposalData = "peakp";
    public static String peakDefinedData = "peakd";
    private static String greenDataCollage = "greenc";
    private static String redDataCollage = "redc";
    private static String blueDataCollage = "bluec";

    /**
     * Rebuilt on every setData call, even when that line is disabled; only enabled lines get
     * styled and added to activeDataSets.
     */
    private LineDataSet blueLineDataSet;
    private LineDataSet grayLineDataSet;
    private LineDataSet greenLineDataSet;
    private LineDataSet redLineDataSet;

    /**
     * Sets gathered during one data cycle; refresh() draws them and then clears the list, so each
     * cycle must push every line it wants shown.
     */
    protected List<LineDataSet> activeDataSets = new ArrayList<>();

    /**
     * Which line type the user last tapped, or none; it picks which line re-reports its value when
     * new data arrives and, for the collage, which segment is drawn first.
     */
    protected DataTypeChart typeSelected = new DataTypeChart();

    /**
     * Position of the tapped entry within its own data set, taken from getEntryIndex; reused as an
     * index into the next data of that line.
     */
    private int indexSelected = 0;
    /**
     * x of the last tapped entry; setDataCollage compares it with the blue and green limits to
     * order the segments.
     */
    private float valueXSelected = 0;
    /**
     * Multipliers applied to the library's default widths: lines are drawn at 0.6 times the
     * default and highlight lines at 1.3 times the default.
     */
    private float factorHighlightWidth = 1.3f;
    private float factorLineWidth = 0.6f;
    private int greenDark = Color.rgb(15, 185, 15);
    private int greenDarker = Color.rgb(23, 127, 23);

    /**
     * Y label style handed to MyYAxisValueFormatter: 0 for integer counts, 1 for two decimals
     * (absorbance), 2 for integers with a percent sign (transmittance).
     */
    private int format = 0;

    private boolean isDemoVersion;

    protected LineChart lineChart;
    private IChartListener chartListener;

    protected VisualizationRegister visualizationRegister;

    private TypeChart typeChart;

    protected ModifyProportionVisualizerHelper modifyProportionVisualizerHelper;

    private Entry entrySelected;

    /**
     * Configures the chart once: labels inside the plot area, no legend, no zoom or drag, and
     * itself as the tap listener. marginTop and marginBottom are used both as viewport offsets and
     * as the extra top offset. The y axis starts from the data rather than from zero, with 3%
     * space above it. In spectrometer mode the format stays 0 with a "[px]" caption; absorbance
     * and transmittance modes switch to format 1 or 2 and a "[nm]" caption.
     */
    public ChartHelper(LineChart lineChart, IChartListener chartListener, VisualizationRegister visualizationRegister, TypeChart typeChart, int marginTop, int marginBottom) {

        this.visualizationRegister = visualizationRegister;

        // Read once here; it changes the gray line's colours and what happens when a tap hits
        // nothing.
        isDemoVersion = new GlobalData().isDemoVersion();

        this.lineChart = lineChart;
        this.chartListener = chartListener;

        this.typeChart = typeChart;

        // helper
        modifyProportionVisualizerHelper = new ModifyProportionVisualizerHelper(this.lineChart, this.typeChart
                , this.visualizationRegister);

        // general
        this.lineChart.setBackgroundColor(Color.WHITE);

        // right Y axis
        YAxis labelsAxisRight = this.lineChart.getAxisRight();
        labelsAxisRight.setEnabled(false);

        // left Y axis
        YAxis labelAxisLeft = this.lineChart.getAxisLeft();

        labelAxisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

        XAxis xAxis = this.lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);

        // y axis
        labelAxisLeft.setSpaceTop(3f);
        labelAxisLeft.setStartAtZero(false);

        // margins
        this.lineChart.setViewPortOffsets(0, marginTop, 0, marginBottom);
        this.lineChart.setTop(marginTop);
        this.lineChart.setBottom(marginBottom);
        this.lineChart.setExtraTopOffset(marginTop);

        // quitar la leyenda
        Legend legend = this.lineChart.getLegend();
        legend.setEnabled(false);

        // highlight distance
        this.lineChart.setMaxHighlightDistance(30);

        // interactions
        this.lineChart.setPinchZoom(false);
        // Zoom, double-tap zoom, vertical scaling and dragging are all off, so the whole spectrum
        // stays in view and touch is used only for picking values, which must fall within 30 dp of
        // a point.
        this.lineChart.setDoubleTapToZoomEnabled(false);
        this.lineChart.setScaleYEnabled(false);
        this.lineChart.setDragEnabled(false);

        // general listeners
        this.lineChart.setOnChartValueSelectedListener(this);

        // axis label and value format depending on the chart mode
        unsetNmLabel();

        // "[px]" was set just above as the default, so only the two non-spectrometer modes need to
        // replace the caption and formatter.
        if (!this.typeChart.isCurrentSpectrometerMode()) {

            if (this.typeChart.isCurrentAbsorbanceMode()) {

                this.format = 1;
                YAxis leftAxis = this.lineChart.getAxisLeft();
                leftAxis.setValueFormatter(new MyYAxisValueFormatter(this.format));

                setNmLabel();
            } else if (this.typeChart.isCurrentTransmitanceMode()) {

                this.format = 2;
                YAxis leftAxis = this.lineChart.getAxisLeft();
                leftAxis.setValueFormatter(new MyYAxisValueFormatter(this.format));

                setNmLabel();
            }
        }
    }

    // --------------------------------------------------------------------------------

    public void setDataGreen(float[] xData, float[] yData) {
        // Pairs xData[i] with yData[i], so yData must hold at least as many values as xData.
        List<Entry> entries = new ArrayList<>();

        for (int i = 0; i < xData.length; i++) {

            // Only values of a visible line reach the proportion helper, so a hidden line cannot
            // affect the y scaling that refresh() applies.
            if (visualizationRegister.isGreenLineEnabled())
                this.modifyProportionVisualizerHelper.setYValue(yData[i]);

            entries.add(new Entry(xData[i], yData[i]));

        }

        this.greenLineDataSet = new LineDataSet(entries, greenData);
        if (visualizationRegister.isGreenLineEnabled()) {

            this.greenLineDataSet.setColor(this.greenDark);
            this.greenLineDataSet.setLineWidth(this.greenLineDataSet.getLineWidth() * this.factorLineWidth);

            this.greenLineDataSet.setHighLightColor(this.greenDarker);
            this.greenLineDataSet.setHighlightLineWidth(this.greenLineDataSet.getHighlightLineWidth() * this.factorHighlightWidth);

            this.greenLineDataSet.setDrawCircles(false);

            // add data set
            this.activeDataSets.add(this.greenLineDataSet);

            // Value selection
            if (this.typeSelected.isCurrentGreen()) {

                // indexSelected comes from an earlier tap on this line, so it must still be a
                // valid index in the new data; the listener then gets the current y at the tapped
                // position as the spectrum updates.
                Entry entryS = this.greenLineDataSet.getEntryForIndex(this.indexSelected);
                this.chartListener.selectedValue(entryS.getX(), entryS.getY(), this.typeSelected);

            }

        }

    }

    /**
     * Same flow as setDataGreen, but the line and its highlight are plain red.
     */
    public void setDataRed(float[] xData, float[] yData) {
        List<Entry> entries = new ArrayList<>();

        for (int i = 0; i < xData.length; i++) {

            if (visualizationRegister.isRedLineEnabled())
                this.modifyProportionVisualizerHelper.setYValue(yData[i]);

            entries.add(new Entry(xData[i], yData[i]));
        }

        this.redLineDataSet = new LineDataSet(entries, redData);
        if (visualizationRegister.isRedLineEnabled()) {

            this.redLineDataSet.setColor(Color.RED);
            this.redLineDataSet.setLineWidth(this.redLineDataSet.getLineWidth() * this.factorLineWidth);

            this.redLineDataSet.setHighLightColor(Color.RED);
            this.redLineDataSet.setHighlightLineWidth(this.redLineDataSet.getHighlightLineWidth() * this.factorHighlightWidth);

            this.redLineDataSet.setDrawCircles(false);


            // add data set
            this.activeDataSets.add(this.redLineDataSet);

            // Value selection
            if (this.typeSelected.isCurrentRed()) {

                Entry entryS = this.redLineDataSet.getEntryForIndex(this.indexSelected);
                this.chartListener.selectedValue(entryS.getX(), entryS.getY(), this.typeSelected);
            }
        }

    }

    /**
     * Same flow as setDataGreen in blue; value text is also coloured blue.
     */
    public void setDataBlue(float[] xData, float[] yData) {
        List<Entry> entries = new ArrayList<>();

        for (int i = 0; i < xData.length; i++) {

            if (visualizationRegister.isBlueLineEnabled())
                this.modifyProportionVisualizerHelper.setYValue(yData[i]);

            entries.add(new Entry(xData[i], yData[i]));
        }

        this.blueLineDataSet = new LineDataSet(entries, blueData);
        if (visualizationRegister.isBlueLineEnabled()) {

            this.blueLineDataSet.setColor(Color.BLUE);
            this.blueLineDataSet.setLineWidth(this.blueLineDataSet.getLineWidth() * this.factorLineWidth);
            this.blueLineDataSet.setValueTextColor(Color.BLUE);

            this.blueLineDataSet.setHighLightColor(Color.BLUE);
            this.blueLineDataSet.setHighlightLineWidth(this.blueLineDataSet.getHighlightLineWidth() * this.factorHighlightWidth);

            this.blueLineDataSet.setDrawCircles(false);

            // add data set
            this.activeDataSets.add(this.blueLineDataSet);

            // Value selection
            if (this.typeSelected.isCurrentBlue()) {

                Entry entryS = this.blueLineDataSet.getEntryForIndex(this.indexSelected);
                this.chartListener.selectedValue(entryS.getX(), entryS.getY(), this.typeSelected);

            }
        }

    }

    /**
     * Same flow as setDataGreen for the gray line. In demo mode it is drawn blue with a green
     * highlight instead of gray on gray.
     */
    public void setDataGray(float[] xData, float[] yData) {
        List<Entry> entries = new ArrayList<>();

        for (int i = 0; i < xData.length; i++) {

            if (visualizationRegister.isGrayLineEnabled())
                this.modifyProportionVisualizerHelper.setYValue(yData[i]);

            entries.add(new Entry(xData[i], yData[i]));
        }

        this.grayLineDataSet = new LineDataSet(entries, grayData);
        if (visualizationRegister.isGrayLineEnabled()) {

            if (this.isDemoVersion) {
                this.grayLineDataSet.setColor(Color.BLUE);
            } else {
                this.grayLineDataSet.setColor(Color.GRAY);
            }
            // Thinner than the colour lines: 0.6 × 0.7 = 0.42 of the default width, with the
            // highlight at 1.3 × 0.7 = 0.91.
            this.grayLineDataSet.setLineWidth(this.grayLineDataSet.getLineWidth() * (this.factorLineWidth * 0.7f));

            if (this.isDemoVersion) {
                this.grayLineDataSet.setHighLightColor(Color.GREEN);
            } else {
                this.grayLineDataSet.setHighLightColor(Color.GRAY);
            }
            this.grayLineDataSet.setHighlightLineWidth(this.grayLineDataSet.getHighlightLineWidth() * (this.factorHighlightWidth * 0.7f));

            this.grayLineDataSet.setDrawCircles(false);

            // add data set
            this.activeDataSets.add(this.grayLineDataSet);

            // Value selection
            if (this.typeSelected.isCurrentGray()) {

                Entry entryS = this.grayLineDataSet.getEntryForIndex(this.indexSelected);
                this.chartListener.selectedValue(entryS.getX(), entryS.getY(), this.typeSelected);

            }
        }
    }

    /**
     * Draws one spectrum made of three colour segments along x, each taking its y from its own
     * array, so all three y arrays must be at least as long as xData. Nothing happens unless
     * collage mode is enabled.
     */
    public void setDataCollage(float[] xData, float[] yDataR, float[] yDataG, float[] yDataB) {

        if (visualizationRegister.isCollageLineLineEnabled()) {
            List<Entry> entriesR = new ArrayList<>();
            List<Entry> entriesG = new ArrayList<>();
            List<Entry> entriesB = new ArrayList<>();

            for (int i = 0; i < xData.length; i++) {


                // Points are split by inclusive upper limits: x at or below the blue limit takes
                // yDataB, x above it up to the green limit takes yDataG, and everything beyond
                // takes yDataR. Each point therefore lands in exactly one segment.
                if (xData[i] <= SpectrometerDataCalibration.limitMaxNmBlueInCollage) {
                    if (visualizationRegister.isCollageLineLineEnabled())
                        this.modifyProportionVisualizerHelper.setYValue(yDataB[i]);
                    entriesB.add(new Entry(xData[i], yDataB[i]));
                } else if (xData[i] <= SpectrometerDataCalibration.limitMaxNmGreenInCollage) {
                    if (visualizationRegister.isCollageLineLineEnabled())
                        this.modifyProportionVisualizerHelper.setYValue(yDataG[i]);
                    entriesG.add(new Entry(xData[i], yDataG[i]));
                } else {
                    if (visualizationRegister.isCollageLineLineEnabled())
                        this.modifyProportionVisualizerHelper.setYValue(yDataR[i]);
                    entriesR.add(new Entry(xData[i], yDataR[i]));
                }

            }

            LineDataSet redLineDataSet = new LineDataSet(entriesR, redDataCollage);
            redLineDataSet.setColor(Color.RED);
            redLineDataSet.setLineWidth(redLineDataSet.getLineWidth() * this.factorLineWidth);

            redLineDataSet.setHighLightColor(Color.RED);
            redLineDataSet.setHighlightLineWidth(redLineDataSet.getHighlightLineWidth() * this.factorHighlightWidth);

            redLineDataSet.setDrawCircles(false);

            // -------------------------------------------------------------------------
            LineDataSet greenLineDataSet = new LineDataSet(entriesG, greenDataCollage);
            greenLineDataSet.setColor(this.greenDark);
            greenLineDataSet.setLineWidth(greenLineDataSet.getLineWidth() * this.factorLineWidth);

            greenLineDataSet.setHighLightColor(this.greenDarker);
            greenLineDataSet.setHighlightLineWidth(greenLineDataSet.getHighlightLineWidth() * this.factorHighlightWidth);

            greenLineDataSet.setDrawCircles(false);
            // -------------------------------------------------------------------------
            LineDataSet blueLineDataSet = new LineDataSet(entriesB, blueDataCollage);
            blueLineDataSet.setColor(Color.BLUE);
            blueLineDataSet.setLineWidth(blueLineDataSet.getLineWidth() * this.factorLineWidth);

            blueLineDataSet.setValueTextColor(Color.BLUE);

            blueLineDataSet.setHighLightColor(Color.BLUE);
            blueLineDataSet.setHighlightLineWidth(blueLineDataSet.getHighlightLineWidth() * this.factorHighlightWidth);

            blueLineDataSet.setDrawCircles(false);
            // -------------------------------------------------------------------------
            // -------------------------------------------------------------------------

            // add data set
            if (this.typeSelected.isCurrentNone()) {

                this.activeDataSets.add(blueLineDataSet);
                this.activeDataSets.add(greenLineDataSet);
                this.activeDataSets.add(redLineDataSet);

            } else {

                // After a tap, the segment holding the last selected x goes first in the list, so
                // it gets data set index 0 in the chart data. These checks use strict <, unlike
                // the inclusive split above, so an x exactly on a limit orders the next segment
                // first.
                if (valueXSelected < SpectrometerDataCalibration.limitMaxNmBlueInCollage) {

                    this.activeDataSets.add(blueLineDataSet);
                    this.activeDataSets.add(greenLineDataSet);
                    this.activeDataSets.add(redLineDataSet);

                } else if (valueXSelected < SpectrometerDataCalibration.limitMaxNmGreenInCollage) {

                    this.activeDataSets.add(greenLineDataSet);
                    this.activeDataSets.add(blueLineDataSet);
                    this.activeDataSets.add(redLineDataSet);

                } else {

                    this.activeDataSets.add(redLineDataSet);
                    this.activeDataSets.add(greenLineDataSet);
                    this.activeDataSets.add(blueLineDataSet);

                }

            }
            // -------------------------------------------------------------------------
            // -------------------------------------------------------------------------
            if (this.typeSelected.isCurrentBlueCollage()) {
                // indexSelected is relative to the tapped segment's own entries, not to xData, so
                // it is looked up in the matching segment set.
                Entry entryS = blueLineDataSet.getEntryForIndex(this.indexSelected);
                this.chartListener.selectedValue(entryS.getX(), entryS.getY(), this.typeSelected);
            }

            if (this.typeSelected.isCurrentGreenCollage()) {
                Entry entryS = greenLineDataSet.getEntryForIndex(this.indexSelected);
                this.chartListener.selectedValue(entryS.getX(), entryS.getY(), this.typeSelected);
            }

            if (this.typeSelected.isCurrentRedCollage()) {
                Entry entryS = redLineDataSet.getEntryForIndex(this.indexSelected);
                this.chartListener.selectedValue(entryS.getX(), entryS.getY(), this.typeSelected);
            }
            // -------------------------------------------------------------------------
            // -------------------------------------------------------------------------
        }

    }

    // --------------------------------------------------------------------------------

    public void refresh() {

        // A fresh formatter is built from the current format each time, so a mode change takes
        // effect on the next refresh.
        YAxis leftAxis = this.lineChart.getAxisLeft();
        leftAxis.setValueFormatter(new MyYAxisValueFormatter(this.format));

        List<ILineDataSet> dataSets = new ArrayList<>();

        for (int i = 0; i < this.activeDataSets.size(); i++) {
            dataSets.add(this.activeDataSets.get(i));
        }

        // Runs after all values of this cycle have been fed in, and before the data is attached,
        // so the proportion changes come from this cycle's lines only.
        this.modifyProportionVisualizerHelper.makeChangesProportionVisualizer();
        LineData data = new LineData(dataSets);

        this.lineChart.setData(data);
        this.lineChart.invalidate();

        // Clearing after setData is safe because LineData keeps its own list; without it, sets
        // would pile up across refreshes.
        this.activeDataSets.clear();

        this.updateHighlightedDataLabel();

    }

    /**
     * Looks up the data set of the first current highlight in the new chart data and only prints
     * its label to standard output.
     */
    public void updateHighlightedDataLabel() {

        if (this.lineChart.getHighlighted() != null) {

            try {

                if (this.lineChart.getHighlighted().length > 0) {

                    Highlight highlight = this.lineChart.getHighlighted()[0];

                    // The highlight's data set index can point past the rebuilt data, for example
                    // when fewer lines are shown now; the resulting exception is caught below and
                    // ignored.
                    DataSet dataSet = (DataSet) this.lineChart.getLineData().getDataSets().get(highlight.getDataSetIndex());
                    System.out.println("*** DATASET = " + dataSet.getLabel());

                }

            } catch (Exception ex) {
                this.lineChart.getHighlighted();
            }

        }

    }

    /**
     * Records the tapped entry's index, x and line type, then notifies the listener for any of the
     * seven colour labels. Labels it does not know, such as the peak sets, still update
     * indexSelected and valueXSelected but leave typeSelected unchanged.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

        int indexDataSet = h.getDataSetIndex();
        String label = this.lineChart.getData().getDataSetByIndex(indexDataSet).getLabel();

        // getEntryIndex gives the position inside the tapped set, which for a collage segment
        // differs from the position in the original xData.
        this.indexSelected = this.lineChart.getData().getDataSetByIndex(indexDataSet).getEntryIndex(e);

        this.entrySelected = e;

        float valueYSelected = e.getY();
        this.valueXSelected = e.getX();

        if (label.equals(redData)) {
            this.typeSelected.setRed();
            this.chartListener.selectedValue(this.valueXSelected, valueYSelected, this.typeSelected);
        } else if (label.equals(greenData)) {
            this.typeSelected.setGreen();
            this.chartListener.selectedValue(this.valueXSelected, valueYSelected, this.typeSelected);
        } else if (label.equals(blueData)) {
            this.typeSelected.setBlue();
            this.chartListener.selectedValue(this.valueXSelected, valueYSelected, this.typeSelected);
        } else if (label.equals(grayData)) {
            this.typeSelected.setGray();
            this.chartListener.selectedValue(this.valueXSelected, valueYSelected, this.typeSelected);
        } else if (label.equals(redDataCollage)) {
            this.typeSelected.setRedCollage();
            this.chartListener.selectedValue(this.valueXSelected, valueYSelected, this.typeSelected);
        } else if (label.equals(greenDataCollage)) {
            this.typeSelected.setGreenCollage();
            this.chartListener.selectedValue(this.valueXSelected, valueYSelected, this.typeSelected);
        } else if (label.equals(blueDataCollage)) {
            this.typeSelected.setBlueCollage();
            this.chartListener.selectedValue(this.valueXSelected, valueYSelected, this.typeSelected);
        }

    }

    /**
     * In demo mode an empty tap falls back to selecting the gray line without telling the
     * listener. Otherwise the selection is cleared and the listener is told nothing is selected.
     */
    @Override
    public void onNothingSelected() {

        if (this.isDemoVersion) {
            this.typeSelected.setGray();

        } else {
            this.typeSelected.setNone();
            this.chartListener.nothingSelected();

        }
    }

    public float getXAxisMaximum() {
        XAxis xAxis = this.lineChart.getXAxis();
        return xAxis.getAxisMaximum();
    }

    public void addView(View view) {
        this.lineChart.addView(view);
    }

    /**
     * Reports the maximum tracked by the proportion helper from the y values fed to it through the
     * setData methods.
     */
    public float getMaxYValue() {
        return this.modifyProportionVisualizerHelper.getMaxYValue();
    }

    // metodos para la calibracion de visualizaciones
    public void setLockedMaxYValue(float lockedMaxYValue) {
        // Fixes the y scale at the given maximum through the proportion helper;
        // unsetLockedMaxYValue below releases it.
        this.modifyProportionVisualizerHelper.setModeLockWithValue(lockedMaxYValue);
    }

    public void unsetLockedMaxYValue() {
        this.modifyProportionVisualizerHelper.unlockedMaxValue();
    }
    // -----------------------------------------------------------------

    public void changeToTransmitanceMode() {

        // Only the mode, format and caption change here; the y labels switch on the next refresh,
        // which builds a new formatter.
        this.typeChart.setModeTransmitance();
        this.format = 2;
        setNmLabel();
    }

    public void changeToAbsorbanceMode() {

        this.typeChart.setModeAbsorbance();
        this.format = 1;
        setNmLabel();

    }

    public void changeToSpectrometerMode() {

        this.typeChart.setModeSpectrometer();
        this.format = 0;
        unsetNmLabel();

    }

    public void changeDataSets() {

    }

    // --------------------------------------
    public void setNmLabel() {

        // Caption for wavelength axes, placed at the right with a 20 offset and text at 45% of the
        // default size; unsetNmLabel below is identical apart from the "[px]" text.
        Description description = new Description();
        description.setText("[nm]");
        description.setTextSize(description.getTextSize() * 0.45f);
        description.setTextAlign(Paint.Align.RIGHT);
        description.setYOffset(20.0f);

        this.lineChart.setDescription(description);

    }

    public void unsetNmLabel() {

        Description description = new Description();
        description.setText("[px]");
        description.setTextSize(description.getTextSize() * 0.45f);
        description.setTextAlign(Paint.Align.RIGHT);
        description.setYOffset(20.0f);

        this.lineChart.setDescription(description);

    }

    /**
     * Turns a y-axis value into a label using DecimalFormat with grouping in the default locale.
     * With an English locale, 1234.5 gives "1,234.50" in format 1 and "1,234" in format 0, since
     * the default HALF_EVEN rounding goes to the even digit. In format 2, 45.6 gives "46%".
     */
    class MyYAxisValueFormatter implements IAxisValueFormatter {

        private DecimalFormat mFormat;
        private int format = 0;

        public MyYAxisValueFormatter(int format) {
            this.format = format;

            // Any format other than 1, including 2, shows whole numbers; format 2 differs only by
            // the added percent sign.
            if (this.format == 1) {
                mFormat = new DecimalFormat("###,###,##0.00");
            } else {
                mFormat = new DecimalFormat("###,###,###");
            }

        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            if (this.format == 2) {
                return mFormat.format(value) + "%";
            } else {
                return "" + mFormat.format(value);
            }

        }
    }

}
