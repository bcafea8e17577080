package edu.dalremex.researchelisapro.SpectraUPB;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class ChartMP implements OnChartValueSelectedListener
{
    /**
     * Only changes the gray line colour in setPrincipalDataLoadedGrayPlusRGB, to blue instead of
     * gray.
     */
    private boolean isDemoVersion=false;
    LineChart lineChart;
    /**
     * One entry list per plotted line. G, R, B, C and U are filled only by
     * setIndividualDataPrincipalLineGrayPlusRGBCU, and RGB only by the two "Both" methods.
     */
    ArrayList<Entry> dataPrincipalLine;
    ArrayList<Entry> dataPrincipalLineRGB;
    ArrayList<Entry> dataPrincipalLineR;
    ArrayList<Entry> dataPrincipalLineG;
    ArrayList<Entry> dataPrincipalLineB;
    ArrayList<Entry> dataPrincipalLineC;
    ArrayList<Entry> dataPrincipalLineU;

    LineData lineData;
    /**
     * One label per appended point, in entry order. The axis formatter and the tap handler index
     * it by an entry's x value.
     */
    ArrayList<String> labelsX;
    /**
     * Only setPeaks appends here; clear() replaces it.
     */
    ArrayList<LineDataSet> peaksDataSets;
    LineDataSet datasetPrincipalLine;
    LineDataSet datasetPrincipalLineRGB;
    LineDataSet datasetPrincipalLineR;
    LineDataSet datasetPrincipalLineG;
    LineDataSet datasetPrincipalLineB;
    LineDataSet datasetPrincipalLineC;
    LineDataSet datasetPrincipalLineU;

    /**
     * The single list every load method wraps in LineData. Peak lines from setPeaks and
     * setSelectedPeaks are appended to the same list, so repeated loads without clear() keep
     * accumulating datasets.
     */
    List<ILineDataSet> generalDataSets=new ArrayList<>();
    /**
     * Static, so it is shared by all instances. The zero-proportion modes set the axis minimum to
     * -(max / 6); for example, a max of 300 gives a minimum of -50, so zero sits above the chart's
     * bottom edge.
     */
    public static  double proportionStaticZero=6;
    /**
     * Cap on allIndexSelectedPeaks for tap selection. At its default of 0, size() < 0 never holds,
     * so taps never add anything until a positive cap is set.
     */
    private int maxSelectedPeaks=0;

    /**
     * In spectrometer mode, loads redraw selected peaks only while contPeakView <= 40. The counter
     * goes 0 to 41 and is never reset in this class, so only the first 41 loads draw them.
     */
    private boolean spectrometerMode =false;
    private int contPeakView =0;
    private  int maxContPeakView =40;

    private  int proportionError=80;
    /**
     * x of the last tapped entry, cast to int. It is set before the four-argument onValueSelected
     * runs.
     */
    public int xSelected=0;
    public  String xLabelSelected="";
    public double ySelected=0;

    /**
     * The last array passed to setPeaks. Save-peak mode takes its first element as the peak to
     * store.
     */
    int allIndexPeaks[];
    /**
     * Indices redrawn as solid red lines on each load by addSelectedPeaks. clear() does not reset
     * this list, so selections survive across frames.
     */
    ArrayList<Integer> allIndexSelectedPeaks;
    private Context context;

    /**
     * They start at the infinities so the first point appended sets both bounds.
     */
    double maxYValue=Double.NEGATIVE_INFINITY;
    double minYValue=Double.POSITIVE_INFINITY;
    boolean modeSavePeakOnTouch =false;
    boolean modeSaveReferences=false;
    boolean modeImportantLine=false;
    boolean modeStaticMaxY=false;
    boolean modeProportionStaticZero=false;

    /**
     * Last maximum applied to the y axis. NEGATIVE_INFINITY means none has been applied yet.
     * clear() does not reset it, so axis scaling stays stable across frames.
     */
    double maxPreviousY=Double.NEGATIVE_INFINITY;

    /**
     * Divisor for the rescale tolerance in setFormatStaticMaxY: the tolerance is maxPreviousY / 6.
     */
    double proportionPartTolerance=6;
    /**
     * While true, setFormatStaticMaxY changes nothing, and setMaxYValue also stores its value in
     * maxPreviousY.
     */
    private boolean isMaxLocked=false;
    float maxYValueChart=0;
    float minYValueChart=0;

    public int format=0;
    /**
     * Visibility flags read only by setPrincipalDataLoadedGrayPlusRGB. A disabled line stays in
     * the data but is coloured transparent.
     */
    private boolean greenEnable = true;
    private boolean  grayEnable = true;
    private boolean  blueEnable = true;
    private boolean  redEnable = true;
    private boolean correctedRGBEnable = true;
    private boolean uncorrectedRGBEnable = true;
    /**
     * Highlight flags. The enableHighlight*Only methods leave exactly one of them true, and gray
     * is the initial choice.
     */
    private boolean greenHighlightEnable = false;
    private boolean grayHighlightEnable = true;
    private boolean blueHighlightEnable = false;
    private boolean redHighlightEnable = false;
    private boolean correctedHighlightEnable = false;
    private boolean uncorrectedHighLightEnable = false;
    private boolean onlyGreenAndGray = false;

    private int marginProportionFab=5;

    /**
     * Configures the chart for tap highlighting only: dragging, deceleration, pinch zoom and y
     * scaling are off, the background is black, the right axis and legend are hidden, and labels
     * are drawn inside the plot.
     */
    public ChartMP(LineChart lineChartIn, int formatIn, Context context)
    {
        this.context = context;
        this.format=formatIn;
        lineChart=lineChartIn;
        dataPrincipalLine =new ArrayList<>();
        dataPrincipalLineRGB =new ArrayList<>();
        dataPrincipalLineR =new ArrayList<>();
        dataPrincipalLineG =new ArrayList<>();
        dataPrincipalLineB =new ArrayList<>();
        dataPrincipalLineC =new ArrayList<>();
        dataPrincipalLineU =new ArrayList<>();
        labelsX = new ArrayList<>();
        generalDataSets=new ArrayList<>();
        peaksDataSets = new ArrayList<>();
        lineChart.setOnChartValueSelectedListener(this);
        allIndexSelectedPeaks=new ArrayList<>();

        lineChart.setHighlightPerTapEnabled(true);
        lineChart.setPinchZoom(false);
        lineChart.setScaleYEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setDragDecelerationEnabled(false);
        lineChart.setBackgroundColor(Color.BLACK);


        YAxis rightAxis=lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis yAxis=lineChart.getAxisLeft();
        yAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

        XAxis xAxis=lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);

        // Leaves 3 percent of the y range as headroom above the highest value when the axis scales
        // automatically.
        yAxis.setSpaceTop(3);
        yAxis.setStartAtZero(false);
        // No margins except 200 px at the bottom, which the x labels drawn inside the bottom of
        // the chart use.
        lineChart.setViewPortOffsets(0, 0, 0, 200);
        lineChart.setBottom(200);

        Legend legendRGB=lineChart.getLegend();
        legendRGB.setEnabled(false);
        if(this.format>0)
        {
            YAxis yAxisRGB=lineChart.getAxisLeft();
        }
    }

    public void setContext(Context context)
    {
        this.context= context;
    }

    /**
     * Appends one gray point labelled with its truncated x, for example 12.7 becomes label "12".
     * The point also widens the tracked y range.
     */
    public  void setIndividualDataPrincipalLine(double xDataIn, double yDataIn)
    {
        int xData= (int) xDataIn;
        // Entry takes the x first (the integer x index) and the y value second.
        this.dataPrincipalLine.add(new Entry((float)xData,(float)yDataIn));

        labelsX.add(""+xData);

        if(yDataIn>maxYValue)maxYValue= yDataIn;
        if(yDataIn<minYValue)minYValue= yDataIn;

    }

    /**
     * Appends a gray point and an RGB point at the same x. Only the gray value updates the y
     * range, so the RGB line can run past the bounds used for peak lines and the static maximum.
     */
    public  void setIndividualDataPrincipalLineBoth(double xDataIn, double yDataIn, double yDataInRGB)
    {
        int xData= (int) xDataIn;
        this.dataPrincipalLine.add(new Entry((float)xData,(float)yDataIn));
        this.dataPrincipalLineRGB.add(new Entry((float)xData,(float)yDataInRGB));
        labelsX.add(""+xData);

        if(yDataIn>maxYValue)maxYValue= yDataIn;
        if(yDataIn<minYValue)minYValue= yDataIn;

    }

    public  void setIndividualDataPrincipalLineGrayPlusRGBCU(boolean isSpectrometer, String labelx, double xDataIn,
                                                             double yDataIn, double yDataR,
                                                             double yDataG, double yDataB, double yDataC,boolean enableCorrected,
                                                             double yDataU, boolean enableUncorrected)
    {
        // x is truncated to int and passed as the entry's x, so 12.9 becomes 12. Each point adds
        // exactly one label so labelsX lines up with the entries by position.
        int xData= (int) xDataIn;
        // Collects the four values that feed the y range. Corrected and uncorrected values are
        // left out.
        List<Double> listValues=new ArrayList<>();
        this.dataPrincipalLine.add(new Entry((float)xData,(float)yDataIn));
        listValues.add(yDataIn);
        this.dataPrincipalLineG.add(new Entry((float)xData,(float)yDataG));
        listValues.add(yDataG);
        this.dataPrincipalLineR.add(new Entry((float)xData,(float)yDataR));
        listValues.add(yDataR);
        this.dataPrincipalLineB.add(new Entry((float)xData,(float)yDataB));
        listValues.add(yDataB);
        // C and U entries are added only when their flags are set. Those lists can therefore be
        // shorter than the others, or empty.
        if(enableCorrected) this.dataPrincipalLineC.add(new Entry((float)xData,(float)yDataC));
        if(enableUncorrected) this.dataPrincipalLineU.add(new Entry((float)xData,(float)yDataU));
        // In spectrometer mode the caller's label, such as a calibrated wavelength, replaces the
        // integer x.
        String label= isSpectrometer?labelx:(""+xData);
        labelsX.add(""+label);

        // min and max only over gray, green, red and blue
        double allValues[]=util.convertListDoubleToArrayDouble(listValues);
        double minAndMax[]=util.getMinAndMaxValuesFromDoubleArray(allValues);


        // minAndMax is read as [0] = minimum and [1] = maximum.
        if(minAndMax[1]>maxYValue)maxYValue= minAndMax[1];
        if(minAndMax[0]<minYValue)minYValue= minAndMax[0];

    }

    /**
     * Same as the "Both" variant, except the label comes from the caller and both values widen the
     * y range.
     */
    public  void setIndividualDataPrincipalLineBoth2(double xDataIn,String labelx, double yDataIn, double yDataInRGB)
    {
        int xData= (int) xDataIn;
        this.dataPrincipalLine.add(new Entry((float)xData,(float)yDataIn));
        this.dataPrincipalLineRGB.add(new Entry((float)xData,(float)yDataInRGB));
        labelsX.add(labelx);

        if(yDataIn>maxYValue)maxYValue= yDataIn;
        if(yDataIn<minYValue)minYValue= yDataIn;

        if(yDataInRGB>maxYValue)maxYValue= yDataInRGB;
        if(yDataInRGB<minYValue)minYValue= yDataInRGB;

    }

    /**
     * Appends a gray point with a caller-supplied label instead of the integer x.
     */
    public  void setIndividualDataPrincipalLineSpectrometer(double xDataIn, double yDataIn, String labelData)
    {
        int xData= (int) xDataIn;
        this.dataPrincipalLine.add(new Entry((float)xData,(float)yDataIn));
        labelsX.add(labelData);

        if(yDataIn>maxYValue)maxYValue= yDataIn;
        if(yDataIn<minYValue)minYValue= yDataIn;

    }

    public void setFormat(int format)
    {
        this.format=format;
        YAxis yAxisRGB=lineChart.getAxisLeft();
    }

    /**
     * Only dataPrincipalLine is replaced here. labelsX and the y range keep earlier values, so
     * call clear() first to start fresh. yDataIn must be at least as long as xDataIn.
     */
    public void setAllDataPrincipalLine(double xDataIn[], double yDataIn[])
    {
        dataPrincipalLine =new ArrayList<>();
        for(int i=0; i<xDataIn.length;i++)
        {
            setIndividualDataPrincipalLine(xDataIn[i], yDataIn[i]);
        }
    }


    /**
     * Labels are the truncated calibrated x values, for example 532.8 becomes "532". Nothing is
     * reset first, and xCalibrate and yDataIn must be at least as long as xDataIn.
     */
    public void setAllDataPrincipalLineSpectrometer(double xDataIn[], double yDataIn[], double[] xCalibrate)
    {
        for(int i=0; i<xDataIn.length;i++)
        {
            setIndividualDataPrincipalLineSpectrometer(xDataIn[i], yDataIn[i], ""+(int)xCalibrate[i]);
        }
    }

    public void setAllDataGrayGreenRedBlueCorrectedUncorrectedLines(double[] xDataIn, double[] xCalibrate, double[] yDataGrayIn, double[] yDataRedIn, double[] yDataGreenIn,
                                                             double[] yDataBlueIn, double[] yDataCorrectedIn, double[] yDataUncorrectedIn)
    {
        // Every point is labelled by calibration. A null corrected array skips both the corrected
        // and uncorrected lines. Otherwise both arrays must be non-null and at least as long as
        // xDataIn.
        for(int i=0; i<xDataIn.length;i++)
        {
            if(yDataCorrectedIn==null)
            setIndividualDataPrincipalLineGrayPlusRGBCU(true, ""+(int)xCalibrate[i],xDataIn[i],yDataGrayIn[i],yDataRedIn[i],yDataGreenIn[i], yDataBlueIn[i], 0,false, 0,false );
            else setIndividualDataPrincipalLineGrayPlusRGBCU(true, ""+(int)xCalibrate[i],xDataIn[i],yDataGrayIn[i],yDataRedIn[i],yDataGreenIn[i], yDataBlueIn[i], yDataCorrectedIn[i],true, yDataUncorrectedIn[i],true);
        }
    }

    /**
     * The enable/disable pairs take effect at the next setPrincipalDataLoadedGrayPlusRGB call.
     */
    public void enableGreen()
    {
        greenEnable = true;
    }
    public void disableGreen()
    {
        greenEnable = false;
    }
    public void enableGray()
    {
        grayEnable = true;
    }
    public void disableGray()
    {
        grayEnable = false;
    }
    public void enableRed()
    {
        redEnable = true;
    }
    public void disableRed()
    {
        redEnable = false;
    }
    public void enableBlue()
    {
        blueEnable = true;
    }
    public void disableBlue()
    {
        blueEnable = false;
    }
    public void enableCorrectedRGB()
    {
        correctedRGBEnable = true;
    }
    public void disableCorrectedRGB()
    {
        correctedRGBEnable = false;
    }
    public void enableUncorrectedRGB()
    {
        uncorrectedRGBEnable = true;
    }
    public void disableUncorrectedRGB()
    {
        uncorrectedRGBEnable = false;
    }
    /**
     * Each of the highlight-only methods sets one flag and clears the other five. The load method
     * tests them in the order red, green, blue, gray, corrected, uncorrected.
     */
    public void enableHighlightGreenOnly()
    {
        blueHighlightEnable = false;
        grayHighlightEnable = false;
        redHighlightEnable = false;
        greenHighlightEnable = true;
        correctedHighlightEnable = false;
        uncorrectedHighLightEnable = false;
    }
    public void enableHighlightRedOnly()
    {
        blueHighlightEnable = false;
        grayHighlightEnable = false;
        redHighlightEnable = true;
        greenHighlightEnable = false;
        correctedHighlightEnable = false;
        uncorrectedHighLightEnable = false;
    }
    public void enableHighlightBlueOnly()
    {
        blueHighlightEnable = true;
        grayHighlightEnable = false;
        redHighlightEnable = false;
        greenHighlightEnable = false;
        correctedHighlightEnable = false;
        uncorrectedHighLightEnable = false;
    }
    public void enableHighlightGrayOnly()
    {
        blueHighlightEnable = false;
        grayHighlightEnable = true;
        redHighlightEnable = false;
        greenHighlightEnable = false;
        correctedHighlightEnable = false;
        uncorrectedHighLightEnable = false;
    }
    public void enableHighlightCorrectedOnly()
    {
        blueHighlightEnable = false;
        grayHighlightEnable = false;
        redHighlightEnable = false;
        greenHighlightEnable = false;
        correctedHighlightEnable = true;
        uncorrectedHighLightEnable = false;
    }
    public void enableHighlightUncorrectedOnly()
    {
        blueHighlightEnable = false;
        grayHighlightEnable = false;
        redHighlightEnable = false;
        greenHighlightEnable = false;
        correctedHighlightEnable = false;
        uncorrectedHighLightEnable = true;
    }

    public void enableOnlyGreenAndGray()
    {
        onlyGreenAndGray =  true;
    }

    public void disableOnlyGreenAndGray()
    {
        onlyGreenAndGray =  false;
    }

    public  void setDemoVersion(boolean isDemoVersion)
    {
        this.isDemoVersion = isDemoVersion;
    }
    /**
     * Always 5, as no method here changes it.
     */
    public  int getMarginProportionFab()
    {
        return marginProportionFab;
    }
    /**
     * Builds the single gray-line dataset and installs it. Because the dataset is appended to
     * generalDataSets, call clear() before each reload, or earlier datasets stay in the chart.
     */
    public  void setPrincipalDataLoaded()
    {
        datasetPrincipalLine =new LineDataSet(dataPrincipalLine,"pixels value");
        // Passing the context makes the library resolve the array's colour resource ids.
        datasetPrincipalLine.setColors(new int[] {R.color.blue},context);

        datasetPrincipalLine.setHighLightColor(Color.GREEN);
        datasetPrincipalLine.setHighlightLineWidth(1.5f);
        datasetPrincipalLine.setHighlightEnabled(true);
        datasetPrincipalLine.setDrawHighlightIndicators(true);

        datasetPrincipalLine.setDrawCircles(false);

        generalDataSets.add(datasetPrincipalLine);
        lineData=new LineData(generalDataSets);

        Legend legend=lineChart.getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

        lineChart.setData(lineData);
        // The x axis shows, at each entry's index, its label: the calibrated wavelength if any.
        lineChart.getXAxis().setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                // Looks up by position, so labels are correct only when entry x values run 0, 1,
                // 2… in labelsX order. For example, 3.7 maps to labelsX.get(3), and -1 or any
                // value past the end maps to "".
                return value >= 0 && value < labelsX.size() ? labelsX.get((int) value) : "";
            }
        });

        // The static maximum runs first because setMinZeroProportion derives the axis minimum from
        // maxPreviousY, which that step may update.
        if(modeStaticMaxY)setFormatStaticMaxY();
        if(modeProportionStaticZero)setMinZeroProportion();


        //IF WANT TO DRAW PEAKS
        //IF WANT TO SELECT PEAKS ON TOUCH
        if(modeSavePeakOnTouch || modeSaveReferences)addSelectedPeaks();
        else if(spectrometerMode )
        {
            if(contPeakView <= maxContPeakView)
            {
                contPeakView++;
                addSelectedPeaks();
            }
        }

    }

    /**
     * Installs a blue gray line and a red RGB line. Only the gray line has highlighting explicitly
     * enabled.
     */
    public  void setPrincipalDataLoadedRGB()
    {
        datasetPrincipalLine =new LineDataSet(dataPrincipalLine,"pixels value");
        datasetPrincipalLineRGB =new LineDataSet(dataPrincipalLineRGB,"RGB value");
        datasetPrincipalLine.setColor(Color.BLUE);
        datasetPrincipalLineRGB.setColor(Color.RED);

        datasetPrincipalLine.setHighlightEnabled(true);
        datasetPrincipalLine.setDrawHighlightIndicators(true);

        datasetPrincipalLine.setDrawCircles(false);
        datasetPrincipalLineRGB.setDrawCircles(false);

        generalDataSets.add(datasetPrincipalLine);
        generalDataSets.add(datasetPrincipalLineRGB);


        Legend legend=lineChart.getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        lineData=new LineData(generalDataSets);

        lineChart.setData(lineData);

        if(modeStaticMaxY)setFormatStaticMaxY();
        if(modeProportionStaticZero)setMinZeroProportion();


        //IF WANT TO DRAW PEAKS
        //IF WANT TO SELECT PEAKS ON TOUCH
        if(modeSavePeakOnTouch || modeSaveReferences)addSelectedPeaks();
        else if(spectrometerMode )
        {
            if(contPeakView <= maxContPeakView)
            {
                contPeakView++;
                addSelectedPeaks();
            }
        }

    }

    public  void setPrincipalDataLoadedGrayPlusRGB()
    {
        // All six datasets are built even when the C or U lists are empty, so the dataset
        // positions stay the same from frame to frame.
        datasetPrincipalLine =new LineDataSet(dataPrincipalLine,"pixels value");
        datasetPrincipalLineR =new LineDataSet(dataPrincipalLineR,"R value");
        datasetPrincipalLineG =new LineDataSet(dataPrincipalLineG,"G value");
        datasetPrincipalLineB =new LineDataSet(dataPrincipalLineB,"B value");
        datasetPrincipalLineC =new LineDataSet(dataPrincipalLineC,"C value");
        datasetPrincipalLineU =new LineDataSet(dataPrincipalLineU,"U value");


        if(grayEnable)
        {
            if(isDemoVersion)
            {
                datasetPrincipalLine.setColor(Color.BLUE);
            }
            else
            {
                datasetPrincipalLine.setColor(Color.GRAY);
            }
        }
        else datasetPrincipalLine.setColor(Color.TRANSPARENT);

        if(redEnable)datasetPrincipalLineR.setColor(Color.RED);
        else datasetPrincipalLineR.setColor(Color.TRANSPARENT);

        if(greenEnable)
        {
            // Green is drawn slightly wider, 1.3 against the default width. The corrected and
            // uncorrected lines below use 1.5.
            datasetPrincipalLineG.setColor(Color.rgb(0, 170, 0));
            datasetPrincipalLineG.setLineWidth((float)1.3);
        }
        else datasetPrincipalLineG.setColor(Color.TRANSPARENT);

        if(blueEnable)datasetPrincipalLineB.setColor(Color.BLUE);
        else datasetPrincipalLineB.setColor(Color.TRANSPARENT);

        if(correctedRGBEnable)
        {
            datasetPrincipalLineC.setColor(Color.rgb(221, 204, 0));
            datasetPrincipalLineC.setLineWidth((float)1.5);
        }
        else datasetPrincipalLineC.setColor(Color.TRANSPARENT);

        if(uncorrectedRGBEnable)
        {
            datasetPrincipalLineU.setColor(Color.rgb(230, 0, 230));
            datasetPrincipalLineU.setLineWidth((float)1.5);
        }

        else datasetPrincipalLineU.setColor(Color.TRANSPARENT);

        // Only the first true flag in this chain takes effect. Its line gets a 1 px highlight with
        // indicators, and highlighting is turned off on the other five lines so a tap selects a
        // value on the chosen line.
        if(redHighlightEnable)
        {
            datasetPrincipalLineR.setHighLightColor(Color.rgb(0, 170, 0));
            datasetPrincipalLineR.setHighlightLineWidth(1);
            datasetPrincipalLineR.setDrawHighlightIndicators(true);
            datasetPrincipalLineR.setHighlightEnabled(true);

            datasetPrincipalLineG.setHighlightEnabled(false);
            datasetPrincipalLineB.setHighlightEnabled(false);
            datasetPrincipalLineC.setHighlightEnabled(false);
            datasetPrincipalLineU.setHighlightEnabled(false);
            datasetPrincipalLine.setHighlightEnabled(false);
        }

        else if(greenHighlightEnable)
        {
            // The green line is highlighted in dark blue rather than the green used for the other
            // lines, which would blend into the line itself.
            datasetPrincipalLineG.setHighLightColor(Color.rgb(0, 0, 170));
            datasetPrincipalLineG.setHighlightLineWidth(1);
            datasetPrincipalLineG.setDrawHighlightIndicators(true);

            datasetPrincipalLineR.setHighlightEnabled(false);
            datasetPrincipalLineG.setHighlightEnabled(true);
            datasetPrincipalLineB.setHighlightEnabled(false);
            datasetPrincipalLineC.setHighlightEnabled(false);
            datasetPrincipalLineU.setHighlightEnabled(false);
            datasetPrincipalLine.setHighlightEnabled(false);
        }
        else if(blueHighlightEnable)
        {
            datasetPrincipalLineB.setHighLightColor(Color.rgb(0, 170, 0));
            datasetPrincipalLineB.setHighlightLineWidth(1);
            datasetPrincipalLineB.setDrawHighlightIndicators(true);

            datasetPrincipalLineR.setHighlightEnabled(false);
            datasetPrincipalLineG.setHighlightEnabled(false);
            datasetPrincipalLineB.setHighlightEnabled(true);
            datasetPrincipalLineC.setHighlightEnabled(false);
            datasetPrincipalLineU.setHighlightEnabled(false);
            datasetPrincipalLine.setHighlightEnabled(false);
        }
        else if(grayHighlightEnable)
        {
            datasetPrincipalLine.setHighLightColor(Color.rgb(0, 170, 0));
            datasetPrincipalLine.setHighlightLineWidth(1);
            datasetPrincipalLine.setDrawHighlightIndicators(true);

            datasetPrincipalLineR.setHighlightEnabled(false);
            datasetPrincipalLineG.setHighlightEnabled(false);
            datasetPrincipalLineB.setHighlightEnabled(false);
            datasetPrincipalLineC.setHighlightEnabled(false);
            datasetPrincipalLineU.setHighlightEnabled(false);
            datasetPrincipalLine.setHighlightEnabled(true);
        }

        else if(correctedHighlightEnable)
        {
            datasetPrincipalLineC.setHighLightColor(Color.rgb(0, 170, 0));
            datasetPrincipalLineC.setHighlightLineWidth(1);
            datasetPrincipalLineC.setDrawHighlightIndicators(true);

            datasetPrincipalLineR.setHighlightEnabled(false);
            datasetPrincipalLineG.setHighlightEnabled(false);
            datasetPrincipalLineB.setHighlightEnabled(false);
            datasetPrincipalLineC.setHighlightEnabled(true);
            datasetPrincipalLineU.setHighlightEnabled(false);
            datasetPrincipalLine.setHighlightEnabled(false);
        }

        else if(uncorrectedHighLightEnable)
        {
            datasetPrincipalLineU.setHighLightColor(Color.rgb(0, 170, 0));
            datasetPrincipalLineU.setHighlightLineWidth(1);
            datasetPrincipalLineU.setDrawHighlightIndicators(true);

            datasetPrincipalLineR.setHighlightEnabled(false);
            datasetPrincipalLineG.setHighlightEnabled(false);
            datasetPrincipalLineB.setHighlightEnabled(false);
            datasetPrincipalLineC.setHighlightEnabled(false);
            datasetPrincipalLineU.setHighlightEnabled(true);
            datasetPrincipalLine.setHighlightEnabled(false);
        }

        datasetPrincipalLine.setDrawCircles(false);
        datasetPrincipalLineR.setDrawCircles(false);
        datasetPrincipalLineG.setDrawCircles(false);
        datasetPrincipalLineB.setDrawCircles(false);
        datasetPrincipalLineC.setDrawCircles(false);
        datasetPrincipalLineU.setDrawCircles(false);

        // Later datasets are drawn over earlier ones, so the gray line sits underneath and the
        // uncorrected line on top. This order also fixes each line's dataset index in highlights.
        generalDataSets.add(datasetPrincipalLine);
        generalDataSets.add(datasetPrincipalLineB);
        generalDataSets.add(datasetPrincipalLineG);
        generalDataSets.add(datasetPrincipalLineR);
        generalDataSets.add(datasetPrincipalLineC);
        generalDataSets.add(datasetPrincipalLineU);

        Legend legend=lineChart.getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        lineData=new LineData(generalDataSets);

        lineChart.setData(lineData);

        if(modeStaticMaxY)setFormatStaticMaxY();
        if(modeProportionStaticZero)setMinZeroProportion();


        //IF WANT TO DRAW PEAKS
        //IF WANT TO SELECT PEAKS ON TOUCH
        if(modeSavePeakOnTouch || modeSaveReferences)addSelectedPeaks();
        else if(spectrometerMode )
        {
            if(contPeakView <= maxContPeakView)
            {
                contPeakView++;
                addSelectedPeaks();
            }
        }


    }



    /**
     * Rescales only when the maximum moves past a tolerance of maxPreviousY / 6, to avoid jitter.
     * For example, with maxPreviousY = 600 the tolerance is 100: a maximum below 500 or above 650
     * rescales, while 520 or 640 keeps the axis. A maximum of 0 is replaced by 10 so the axis
     * keeps a height.
     */
    private void setFormatStaticMaxY()
    {
        double proportionTolerance;

        if(!isMaxLocked)
        {
            if(maxPreviousY == Double.NEGATIVE_INFINITY)
            {
                if(maxYValue==0)maxYValue=10;
                maxPreviousY=maxYValue;
                setMaxYValue(maxYValue);
            }
            else
            {
                // only rescale when the maximum moved beyond the tolerance
                proportionTolerance= maxPreviousY/proportionPartTolerance;
                if( maxPreviousY-maxYValue>proportionTolerance || (maxYValue-maxPreviousY)>(proportionTolerance/2) )
                {
                    if(maxYValue==0)maxYValue=10;
                    setMaxYValue(maxYValue);
                    maxPreviousY= maxYValue;
                }
            }

        }

    }

    private void setMinZeroProportion()
    {
        // Without a previous maximum, the current data maximum is used once and then kept for
        // later frames.
        if(maxPreviousY == Double.NEGATIVE_INFINITY)
        {
            maxPreviousY=maxYValue;
        }
        // For example, maxPreviousY = 600 gives a minimum of -100. Using the stored maximum rather
        // than this frame's keeps the bottom steady until the top rescales.
        double current =0-(maxPreviousY/proportionStaticZero);

        setMinYCurrentValue(current);
        minYValueChart=(float)current;
    }

    /**
     * Same rule as setMinZeroProportion, using a maximum supplied by the caller. For example, 1200
     * gives -200.
     */
    public void setMinZeroProportionPhoto(double newYmax)
    {
        double current =0-(newYmax/proportionStaticZero);
        setMinYCurrentValue(current);
        minYValueChart=(float)current;
    }

    /**
     * Converts the stored Integer list to an int array and draws it. An empty list draws nothing.
     */
    private void addSelectedPeaks()
    {
        if(!allIndexSelectedPeaks.isEmpty())
        {
            int allIndexSelected[]=new int[allIndexSelectedPeaks.size()];
            for(int i=0;i<allIndexSelectedPeaks.size();++i)allIndexSelected[i]= allIndexSelectedPeaks.get(i);

            setSelectedPeaks(allIndexSelected);


        }

    }


    public void clear()
    {
        // Clears the chart's dataset list only after a load has created the principal dataset. The
        // chart itself keeps showing the previous LineData until the next load.
        if(datasetPrincipalLine!=null)generalDataSets.clear();

        dataPrincipalLine =new ArrayList<>();
        dataPrincipalLineRGB =new ArrayList<>();
        dataPrincipalLineR =new ArrayList<>();
        dataPrincipalLineG =new ArrayList<>();
        dataPrincipalLineB =new ArrayList<>();
        dataPrincipalLineC =new ArrayList<>();
        dataPrincipalLineU =new ArrayList<>();
        peaksDataSets =new ArrayList<>();
        labelsX =new ArrayList<>();

        // Resets the bounds so the next frame's first point sets them again.
        maxYValue=Double.NEGATIVE_INFINITY;
        minYValue=Double.POSITIVE_INFINITY;
        labelsX.clear();

    }

    /**
     * True only before the first load, because clear() does not null the dataset.
     */
    public  boolean principalDataSetIsNull()
    {
        return datasetPrincipalLine==null;
    }


    /**
     * Keeps the array for tap handling. Each peak gets its own dashed dataset (20 on, 20 off),
     * blue in important-line mode and red otherwise: a vertical line at the peak's x across the
     * y range of the points added since the last clear().
     */
    public void setPeaks(int[]indexPeaks)
    {
        // Each marker's x is the index itself, in the same coordinates as the entries' x values.
        allIndexPeaks =indexPeaks;

        for(int i = 0; i< indexPeaks.length; i++)
        {
            ArrayList<Entry> dataPeak=new ArrayList<>();
            // Call after the frame's points are added: before any point is appended, both bounds
            // still hold their infinite start values.
            dataPeak.add(new Entry((float)indexPeaks[i],(float)minYValue));
            dataPeak.add(new Entry((float)indexPeaks[i],(float)maxYValue));
            LineDataSet peakDataSet=new LineDataSet(dataPeak,"P"+i);
            if(modeImportantLine)
            {
                peakDataSet.setColor(Color.BLUE);
            }
            else
            {
                peakDataSet.setColor(Color.RED);
            }
            peakDataSet.setDrawCircles(false);
            peakDataSet.enableDashedLine(20f, 20f, 0);
            peaksDataSets.add(peakDataSet);
            generalDataSets.add(peakDataSet);
        }

    }


    /**
     * Adds one solid red dataset per index, labelled P0, P1 and so on, each a vertical line like
     * setPeaks draws.
     */
    public void setSelectedPeaks(int[]indexPeaks)
    {
        // The P0, P1 labels can repeat those that setPeaks gives to its own lines.
        for(int i = 0; i< indexPeaks.length; i++)
        {
            ArrayList<Entry> dataPeak=new ArrayList<>();
            dataPeak.add(new Entry((float)indexPeaks[i],(float)minYValue));
            dataPeak.add(new Entry((float)indexPeaks[i],(float)maxYValue));
            LineDataSet peakDataSet=new LineDataSet(dataPeak,"P"+i);
            peakDataSet.setColor(Color.RED);
            peakDataSet.setLineWidth(2);
            peakDataSet.setDrawCircles(false);
            generalDataSets.add(peakDataSet);
        }

    }


    public void onValueSelected(Entry e, int dataSetIndex, Highlight h)
    {
        // The label comes from xSelected, the tapped entry's x index, set by the chart's listener
        // call below.
        xLabelSelected=""+ labelsX.get(xSelected);
        // Save-peak mode ignores where the tap landed and alternates on each tap. If the list is
        // empty, allIndexPeaks[0] is stored; the next tap removes element 0 and adds nothing; the
        // tap after that stores it again. This holds only when maxSelectedPeaks > 0 and setPeaks
        // has been called with at least one index.
        if(modeSavePeakOnTouch)
        {
            boolean noExistNearSelectedPeaksOrIsEmpty=true;
            if(allIndexSelectedPeaks.isEmpty())noExistNearSelectedPeaksOrIsEmpty=true;
            else
            {
                // the first selected peak always counts as near and is removed
                Log.w("***Peaks", "Pico anteriormente SELECCIONADO cercano");
                allIndexSelectedPeaks.remove(0);
                showToast("Reference peak deleted");
                noExistNearSelectedPeaksOrIsEmpty = false;
            }

            if (noExistNearSelectedPeaksOrIsEmpty && allIndexPeaks!=null && allIndexSelectedPeaks.size()<maxSelectedPeaks)
            {

                // the first detected peak always counts as near and is added
                if(allIndexPeaks.length>0)
                {
                    int index=allIndexPeaks[0];
                    Log.w("***Peaks", "Pico cercano");
                    allIndexSelectedPeaks.add(index);
                    showToast("Reference peak added. Pixel "+index);
                }

            }

        }


        // Stores the tapped x index and toasts its label. Like the block above, the next tap
        // removes element 0 without adding. Both blocks run on the same tap if both modes are on.
        if(modeSaveReferences)
        {
            boolean noExistNearSelectedPeaksOrIsEmpty=true;
            if(allIndexSelectedPeaks.isEmpty())noExistNearSelectedPeaksOrIsEmpty=true;
            else
            {
                Log.w("***Peaks", "Pico anteriormente SELECCIONADO cercano");
                allIndexSelectedPeaks.remove(0);
                showToast("Regression reference deselected");
                noExistNearSelectedPeaksOrIsEmpty = false;
            }

            if (noExistNearSelectedPeaksOrIsEmpty && allIndexSelectedPeaks.size()<maxSelectedPeaks)
            {

                allIndexSelectedPeaks.add(xSelected);
                showToast("Regression reference selected. Value = "+ labelsX.get(xSelected));


            }
        }


    }

    /**
     * Linear scan that returns the position whose calibrated x is closest to xIn, using
     * util.getDistanceTwoXYCoordinates with both y set to 0. Ties keep the earlier index because
     * the test is strict, and an empty point list returns -1. xCalibrate must be at least as long
     * as dataPrincipalLine.
     */
    public int getIndexNearX(double xIn, double[] xCalibrate)
    {
        int indexNear=-1;
        double distanceNear=Double.POSITIVE_INFINITY;
        for(int i = 0; i< dataPrincipalLine.size(); ++i)
        {
            double cali=xCalibrate[i];
            double distanceBeetwenTwoPoints=util.getDistanceTwoXYCoordinates((float) cali, 0,(float)xIn, 0);
            if(distanceBeetwenTwoPoints<distanceNear)
            {
                indexNear=i;
                distanceNear= distanceBeetwenTwoPoints;
            }


        }
        return indexNear;
    }

    private void showToast(String msg)
    {
        // Without a context the message is silently dropped.
        if(context!=null)
        {
            Toast toast=Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Library callback for a tap. xSelected must be set before delegating, because the overload
     * reads labelsX at that index.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h)
    {
        xSelected = (int) e.getX();
        onValueSelected(e, h.getDataSetIndex(), h);
    }

    /**
     * Deselecting leaves the stored selections unchanged.
     */
    @Override
    public void onNothingSelected()
    {
    }

    public void setSpectrometerMode()
    {
        spectrometerMode =true;
    }

    public void unsetSpectrometerMode()
    {
        spectrometerMode =false;
    }

    /**
     * The two save modes are independent flags, so both can be active at once.
     */
    public void setModeSavePeakOnTouch()
    {
        modeSavePeakOnTouch =true;
    }
    public void unsetModeSavePeakOnTouch()
    {
        modeSavePeakOnTouch =false;
    }

    public void setModeSaveReferences()
    {
        modeSaveReferences=true;
    }
    public void unsetModeSaveReferences()
    {
        modeSaveReferences=false;
    }
    public void setModeStaticMaxY()
    {
        modeStaticMaxY=true;
    }
    public void unsetModeStaticMaxY()
    {
        modeStaticMaxY=false;
    }
    public void setModeProportionStaticZero()
    {
        modeProportionStaticZero=true;
    }
    public void unsetModeProportionStaticZero()
    {
        modeProportionStaticZero=false;
    }
    public void setModeImportantLine()
    {
        modeImportantLine=true;
    }
    public void unsetModeImportantLine()
    {
        modeImportantLine=false;
    }

    /**
     * Caps the selection list. A value of 0 turns off adding by tap.
     */
    public void setMaxSelectedPeaks(int maxSelectedPeaks){this.maxSelectedPeaks=maxSelectedPeaks;}
    /**
     * Freezes the static-maximum logic so a manual maximum set through setMaxYValue stays in
     * place.
     */
    public void setMaxLocked(){this.isMaxLocked=true;}
    public void setMaxUnlocked(){this.isMaxLocked=false;}
    public int getMaxSelectedPeaks() {
        return maxSelectedPeaks;
    }

    /**
     * Fixes the top of the left axis. While the maximum is locked, the value also becomes
     * maxPreviousY, so the zero-proportion minimum follows the manual maximum; for example, 1200
     * gives -200.
     */
    public void setMaxYValue(double maxCurrentValue)
    {
        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setAxisMaxValue((float) maxCurrentValue);
        if(isMaxLocked)maxPreviousY=maxCurrentValue;

    }
    public void setMinYValue(double minCurrentValue)
    {
        YAxis yAxis=lineChart.getAxisLeft();
        yAxis.setAxisMinValue((float) minCurrentValue);
    }
    public boolean isMaxLocked(){return isMaxLocked;}
    /**
     * Has the same effect as setMinYValue. The proportion methods use this one, and neither
     * changes minYValueChart.
     */
    public void setMinYCurrentValue(double minCurrentValue) {
        YAxis yAxis=lineChart.getAxisLeft();
        yAxis.setAxisMinValue((float)minCurrentValue);

    }
    public void unsetMaxMinYValue()
    {
        YAxis yAxis=lineChart.getAxisLeft();
    }
}
