/*
 * Wraps a LineChart so it draws red reference points over a blue principal line, with a
 * concentration label under each principal point. Callers add points with the set...ReferencesLine
 * and set...PrincipalLine methods, and every point also widens a shared running minimum and
 * maximum of y. setReferencesDataLoaded then queues the reference dataset, and
 * setPrincipalDataLoaded queues the principal one and hands both to the chart, so the references
 * sit at index 0. Screen touches can be matched to the nearest reference point in pixels, and a
 * tap on the chart stores the selected x index.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;

/**
 * Class ChartLinear graph.
 */
public class ChartLinearRegression  implements OnChartValueSelectedListener {

    //Y axis margin
    public static int borderLeft = 80;
    //X axis margin
    public static int borderBottom = 200;
    /**
     * Reference points in the order they were added; the touch lookups return indices into this
     * list.
     */
    ArrayList<Entry> dataReferencesLine;
    LineDataSet datasetReferencesLine;
    ArrayList<Entry> dataPrincipalLine;
    LineDataSet datasetPrincipalLine;
    ArrayList<ILineDataSet> generalDataSets;
    LineData lineData;
    /**
     * One label per principal point, in the order the points were added.
     */
    ArrayList<String> labelsX;
    LineChart lineChart;
    /**
     * The extremes start at the infinities so the first point added sets both of them.
     */
    private float minYValue = Float.POSITIVE_INFINITY;
    private float maxYValue = Float.NEGATIVE_INFINITY;
    /**
     * X value of the last tapped entry, cut to an int.
     */
    int xSelected = 0;
    /**
     * Radius in screen pixels within which a touch counts as near a reference point.
     */
    double maxDistanceReferenceTouch = 80;
    private int marginProportionFab = 5;

    /**
     * Constructor method.
     * @param chart param with corresponding graph view
     */
    public ChartLinearRegression(LineChart chart) {
        lineChart = chart;
        dataReferencesLine = new ArrayList<>();
        dataPrincipalLine = new ArrayList<>();
        generalDataSets = new ArrayList<>();
        lineChart.setOnChartValueSelectedListener(this);

        labelsX = new ArrayList<>();

        // touch gestures: only tap highlighting is enabled
        lineChart.setHighlightPerTapEnabled(true);
        lineChart.setPinchZoom(false);
        lineChart.setScaleYEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setAutoScaleMinMaxEnabled(true);
        lineChart.setDragDecelerationEnabled(false);
        lineChart.setBackgroundColor(Color.BLACK);

        //Right y axis
        YAxis labelsAxisRight = lineChart.getAxisRight();
        labelsAxisRight.setEnabled(false);

        //Left y axis
        YAxis labelAxisLeft = lineChart.getAxisLeft();
        labelAxisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        labelAxisLeft.removeAllLimitLines();
        labelAxisLeft.enableGridDashedLine(10f, 10f, 0f);
        labelAxisLeft.setDrawLimitLinesBehindData(true);

        //X axis
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        // The x axis shows, at each principal point's index, its label: the concentration.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Values outside the list show an empty label, and fractional values are cut by
                // the cast, so 2.7 shows labelsX.get(2); the label at x = k is the k-th principal
                // point added.
                return value >= 0 && value < labelsX.size() ? labelsX.get((int) value) : "";
            }
        });

        // The left axis range is set by hand from the stored extremes, with no top padding.
        labelAxisLeft.setSpaceTop(0);
        labelAxisLeft.setStartAtZero(false);
        // Leaves borderLeft pixels on the left and borderBottom pixels at the bottom for the axis
        // labels.
        lineChart.setViewPortOffsets(borderLeft,0,0,borderBottom);
        Legend legend = lineChart.getLegend();
        legend.setEnabled(false);
    }

    public int getMarginProportionFab() {
        return marginProportionFab;
    }

    public void setMarginProportionFab(int marginProportionFab) {
        this.marginProportionFab = marginProportionFab;
    }

    /**
     * Pairs xDataIn[j] with yDataIn[j], so yDataIn must be at least as long as xDataIn.
     */
    public void setAllDataReferenceslLine(int[] xDataIn, double[] yDataIn){
        for (int j = 0 ; j < xDataIn.length ; j++){
            setIndividualDataReferencesLine(xDataIn[j],yDataIn[j]);
        }
    }

    /**
     * For example, after adding y values 0.3 and 1.2, the minimum is 0.3 and the maximum is 1.2.
     */
    public void setIndividualDataReferencesLine(int xData, double yData){
        dataReferencesLine.add(new Entry(xData, (float) yData));
        if(maxYValue < yData){
            maxYValue = (float) yData;
        }
        if (minYValue > yData){
            minYValue = (float)yData;
        }

    }

    public void setAllDataPrincipalLine(int[] xDataIn, double[] yDataIn, double[] xDataLabel){
        for (int j = 0 ; j < xDataIn.length ; j++)  {
            // The label is the concentration with four decimals, for example 1.5 becomes "1.5000";
            // the default locale picks the decimal separator.
            setIndividualPrincipalLine(xDataIn[j],yDataIn[j], String.format("%.4f",(float) xDataLabel[j]));
        }
    }

    public void setIndividualPrincipalLine(int xData, double yData, String xLabel){
        // The entry and its label are added together, so labelsX stays aligned with
        // dataPrincipalLine.
        dataPrincipalLine.add(new Entry(xData, (float) yData));

        labelsX.add(xLabel);
        if(maxYValue < yData){
            maxYValue = (float) yData;
        }
        if (minYValue > yData){
            minYValue = (float)yData;
        }

    }

    /**
     * Builds the reference dataset and queues it in generalDataSets; the chart only gets it when
     * setPrincipalDataLoaded builds the LineData.
     */
    public void setReferencesDataLoaded(final Context context, RelativeLayout content){

        datasetReferencesLine = new LineDataSet(dataReferencesLine, "pixels value");
        datasetReferencesLine.setHighlightEnabled(false);
        datasetReferencesLine.setDrawCircles(true);
        datasetReferencesLine.setCircleSize(6);
        datasetReferencesLine.setCircleColor(Color.RED);

        //Reference line is hidden, only its circles are drawn
        datasetReferencesLine.setColor(Color.TRANSPARENT);

        generalDataSets.add(datasetReferencesLine);

        lineChart.getWidth();
        lineChart.getHeight();

        // Sets the axis limits from the extremes gathered so far.
        setMaxYValue(maxYValue);
        setMinYValue(minYValue);

    }

    /**
     * Call this after setReferencesDataLoaded, because the LineData is built from whatever
     * generalDataSets holds at this moment.
     */
    public void setPrincipalDataLoaded(){

        datasetPrincipalLine = new LineDataSet(dataPrincipalLine, "principal value");

        //Principal line color
        datasetPrincipalLine.setColor(Color.BLUE);
        datasetPrincipalLine.setHighLightColor(Color.GREEN);
        datasetPrincipalLine.setHighlightLineWidth(1);
        datasetPrincipalLine.setHighlightEnabled(true);
        datasetPrincipalLine.setDrawHighlightIndicators(true);
        datasetPrincipalLine.setDrawCircles(false);
        datasetPrincipalLine.setLineWidth(1.5f);
        generalDataSets.add(datasetPrincipalLine);

        Legend legend = lineChart.getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        lineData = new LineData(generalDataSets);
        lineChart.setData(lineData);

        // Sets the axis limits again from the extremes, now that the data is on the chart.
        setMaxYValue(maxYValue);
        setMinYValue(minYValue);

    }

    public float getMaxYValue() {
        return maxYValue;
    }
    public float getMinYValue() {
        return minYValue;
    }

    public void setMaxYValue(double maxCurrentValue) {
        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setAxisMaxValue((float) maxCurrentValue);
    }

    public void setMinYValue(double minCurrentValue) {
        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setAxisMinValue((float) minCurrentValue);
    }



    /**
     * Only the principal dataset allows highlighting, so a tap selects a principal entry and
     * stores its x.
     */
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        xSelected = (int) e.getX();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The library callback passes the highlighted dataset index on to the three-argument
        // overload.
        onValueSelected(e, h.getDataSetIndex(), h);
    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Logs the screen position of each reference point next to the touch point, and always returns
     * false.
     */
    public boolean isNearFromReference(Float x, Float y){
        //Prueba para conocer la posición entre pixel y referencia
        for (int k = 0; k < dataReferencesLine.size() ; k++){
            MPPointF pointEntry =lineChart.getPosition(dataReferencesLine.get(k), YAxis.AxisDependency.LEFT);
            Log.d("PointEntry","x = " + pointEntry.x + ", y = " + pointEntry.y + "   touch = (" + x + "," + y + ")");

        }
        return false;
    }
    /**
     * Returns the index of the closest reference within maxDistanceReferenceTouch pixels, or -1 if
     * none is that close. For a touch at (100,100), points at (150,100) and (100,130) are 50 and
     * 30 away, so the second one wins; a point exactly 80 away is left out.
     */
    public int getIndexIfIsNearFromReference(Float x, Float y){
        //retorna un número negativo si no esta dentro del rango o el indice, si se encontro dentro del rango
        double distanceNear = Double.POSITIVE_INFINITY;
        int indexNear = -1;
        for (int k = 0; k < dataReferencesLine.size() ; k++){
            // getPosition turns the entry's data values into pixel coordinates on the left axis,
            // so the distance is measured in screen pixels.
            MPPointF pointEntry =lineChart.getPosition(dataReferencesLine.get(k), YAxis.AxisDependency.LEFT);

            double distanceBeetwenTwoPoints = getDistanceTwoXYCoordinates(pointEntry.x,pointEntry.y,x,y);
            if(distanceBeetwenTwoPoints < maxDistanceReferenceTouch){
                //Está a rango permitible
                //Verificar si es menor a una distancia de punto
                if(distanceBeetwenTwoPoints < distanceNear){
                    indexNear = k;
                    distanceNear = distanceBeetwenTwoPoints;
                }
            }
        }
        return indexNear;
    }

    /**
     * Euclidean distance; for example, from (0,0) to (3,4) it is 5.
     */
    double getDistanceTwoXYCoordinates(float x1, float y1, float x2, float y2){
        //hacer la resta de puntos de x y y, para sacar la distancia.
        return Math.sqrt( Math.pow(x2- x1,2) +  Math.pow(y2- y1,2)    );
    }
    public MPPointF getPositionOfReference(int index){
        // An index outside the list throws from get before the null check is reached.
        if(dataReferencesLine.get(index) != null){
            return lineChart.getPosition(dataReferencesLine.get(index), YAxis.AxisDependency.LEFT);
        }
        return null;
    }
}
