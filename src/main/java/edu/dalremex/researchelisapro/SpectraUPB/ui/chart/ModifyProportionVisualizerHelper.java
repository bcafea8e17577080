package edu.dalremex.researchelisapro.SpectraUPB.ui.chart;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.VisualizationRegister;

/**
 * modify the recuadro of the lineChart according to the current type of visualization,
 * also change the space of the top of the graphic to help control the visualizer of the chart
 * */
public class ModifyProportionVisualizerHelper {

    /**Object for the user chosen to visualize the chart*/
    private TypeChart typeChart;
    /**save registers of the correct visualization for the chart*/
    private VisualizationRegister visualizationRegister;

    /**chart visualizer*/
    private LineChart lineChart;


    /**This variable tells whether the maximum and minimum values of the graph are fixed and not allowed to be overwritten*/
    private boolean maxLocked=false;
    /**This boolean tells that the height  of the vertical y axis is constant*/
    private boolean modeYParcialStatic=true;
    /**This boolean tells that the minimum vertical y axis is fixed and the smallest value of the graph is kept greater than this one*/
    private boolean modeProportionStaticZero =true;
    /** this value contain the max
     * previous vertical y value*/
    private float maxPreviousY = Float.NEGATIVE_INFINITY;
    /**this value stores the maximum acquired with the data stored with a single stored attribute at the moment*/
    private float maxYValue =0;
    /**this is the constant used to make changes on the y axis proportions*/
    private float proportionPartTolerance=6;
    /**this is the constant used to make a proportional change of the minimum y-axis*/
    static float proportionStaticZero=6;


    public ModifyProportionVisualizerHelper(LineChart lineChart, TypeChart typeChart, VisualizationRegister visualizationRegister) {
        this.lineChart=lineChart;
        this.typeChart=typeChart;
        this.visualizationRegister=visualizationRegister;
        if (typeChart.isCurrentSpectrometerMode()){
            maxLocked =false;
        }
    }



    /**
     * Accumulates the largest y seen since the last makeChangesProportionVisualizer call. Values
     * are ignored while the maximum is locked.
     */
    public void setYValue(float yValue) {
        if (!maxLocked) {
            if (yValue > maxYValue) {
                maxYValue = yValue;
            }
        }
    }


    /**
     * Returns the axis maximum actually applied to the chart, not the accumulated maxYValue.
     */
    public float getMaxYValue() {
        YAxis yAxis = lineChart.getAxisLeft();
        return yAxis.getAxisMaximum();
    }



    /**
     * depending on the mode used (checked), Im currently makeChanges the chart
     * which will define the look of my chart
     */
    public void makeChangesProportionVisualizer(){
        // The maximum is set before the minimum because setMinZeroProportion derives the minimum
        // from maxPreviousY, which setFormatStaticMaxY updates.
        if (modeYParcialStatic){
            setFormatStaticMaxY();
        }if(modeProportionStaticZero){
            setMinZeroProportion();
        }
        // Resetting here makes each call size the axis only from values collected since the
        // previous call.
        maxYValue=0;
    }


    /**
     * it will apply the constant tolerance of the visualizer
     * */
    private void setFormatStaticMaxY(){
        if (!maxLocked) {
            if (maxPreviousY==Float.NEGATIVE_INFINITY) { //si no se ha definido antes
                // A zero maximum becomes 10 so the axis keeps a positive height.
                if (maxYValue==0)
                    maxYValue=10;
                maxPreviousY = maxYValue;
                setMaxYValue(maxYValue);
            } else {
                // The axis only changes when the new maximum falls by more than a sixth of the
                // previous one or rises by more than a twelfth of it. With a previous maximum of
                // 1200, that means below 1000 or above 1300.
                if ( ((maxPreviousY-maxYValue>maxPreviousY/proportionPartTolerance) || (maxYValue-maxPreviousY > (maxPreviousY/proportionPartTolerance)/2) )){
                    if (maxYValue==0)
                        maxYValue=10;
                    setMaxYValue(maxYValue);
                    maxPreviousY=maxYValue;
                }
            }

        }
    }


    private void setMaxYValue(float maxCurrentValue){
        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setAxisMaximum(maxCurrentValue);
        // Recording the locked value makes the minimum and later comparisons follow it.
        if (maxLocked){
            maxPreviousY=maxCurrentValue;
        }
    }


    /**
     * makes the change constantly of the lowest vertex of the box
     * */
    private void setMinZeroProportion(){
        if (maxPreviousY==Float.NEGATIVE_INFINITY){
            maxPreviousY=maxYValue;
        }

        // Keeps a margin below zero of one sixth of the maximum: a maximum of 1200 gives a minimum
        // of -200.
        float currentMinY = 0-maxPreviousY/ proportionStaticZero;

        setMinYCurrentValue(currentMinY);
    }



    private void setMinZeroProportionPhoto(float newYmax){
        float currentMinY = 0-newYmax/ proportionStaticZero;
        setMinYCurrentValue(currentMinY);
    }

    /**
     * sets the minimum of the left y axis
     * */
    private void setMinYCurrentValue(float minCurrentValue){
        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setAxisMinimum(minCurrentValue);
    }



    // --------FUNCTIONS TO SET/ UNSET THE MODE OF VISUALIZATION-----------------------------------------

    /**
     * LOCK THE MODE OF THE MAXIMUM VALUE OF THE Y AXIS
     */
    public void setModeLockWithValue(float yMaxValue){
        maxLocked =true;
        setMaxYValue(yMaxValue);
    }


    /**
     * maxPreviousY keeps the last applied maximum, so the next unlocked update is compared against
     * it.
     */
    public void unlockedMaxValue(){
        this.maxLocked =false;
        maxYValue=0;
    }


}
