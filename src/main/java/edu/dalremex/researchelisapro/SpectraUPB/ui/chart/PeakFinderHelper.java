package edu.dalremex.researchelisapro.SpectraUPB.ui.chart;

import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This facilitates the search for peaks and save it
 */
public class PeakFinderHelper {


    /***minimum difference between a peak and a valley for the peak to be detected
      */
    private static int peakThreshold = 1000;

    /***
     * maximum number of peaks the user can define
     ***/
    public static int maxSelectedPeaks = 2;

    /**
     * save the indexes of the peaks found
     * */
    private int[] indexPeaksProposal=null;

    /** save the current peaks found in order to selecting them*/
    private int[] currentActivePeaksProposal=null;
    /** variable stores the indices of the peaks that have been listed*/
    private ArrayList<Integer> indexPeaksDefined;

    /** divisor of the x range used as the margin when a peak is touched*/
    private int proportionError=80;

    //This is the number of line segments that will be used to draw a vertical line segment that simulates a peak
    private int numberOfIntervalsPeaksMarkersY =30;

    /**chart visualizer data*/
    LineChart lineChart;

    /**this class defines the chart*/
    ChartHelperSpectrometer chartHelper;


    PeakFinderHelper(LineChart lineChart, ChartHelperSpectrometer chartHelper){
        this.lineChart=lineChart;
        indexPeaksDefined=new ArrayList<>();
        this.chartHelper=chartHelper;

    }


    /**
     * take care of call the function for the finding peaks in the array
     * and set the peaks
     * */
    public void setArrayYValues(float[] arrayYValues){
        // Only the maxima (row 0) are used. If no peak is found the row is {0}, so index 0 is
        // proposed.
        int[] maxValuesIndex=getMaxAndMinValuesBothDirection(arrayYValues,peakThreshold)[0];

        // Arrays passed between two setPeaksToChart calls are concatenated, so their peaks are
        // proposed together.
        if (indexPeaksProposal==null) {
            indexPeaksProposal = maxValuesIndex;
        }else {
            indexPeaksProposal= concatenateArray(indexPeaksProposal,maxValuesIndex);
        }
    }


    /**
    * Set the peaks on the future charts to be shown
    * @param dataSets list of datasets of XY points)
     */

    public void setPeaksToChart(List<ILineDataSet> dataSets){
        //keep the current proposals for selecting them
        currentActivePeaksProposal=indexPeaksProposal;

        // currentActivePeaksProposal refers to this same array, so the in-place sort and
        // compaction below also change what peakTouched matches against.
        if (indexPeaksProposal!=null){
            Arrays.sort(indexPeaksProposal);
            // Sorting first is required because removeDuplicates only drops adjacent equal values.
            indexPeaksProposal=removeDuplicates(indexPeaksProposal);
            float yMin = lineChart.getAxisLeft().getAxisMinimum();
            float yMax = lineChart.getAxisLeft().getAxisMaximum();
            for (int i=0; i< indexPeaksProposal.length; i++){
                setPeakProposal(indexPeaksProposal[i],yMin,yMax,dataSets);
            }
            // Clearing makes the next setArrayYValues start a new set instead of appending to
            // peaks already drawn.
            indexPeaksProposal=null; //for removing the rigth clicks for saving the peak
        }

        //se agregan los peaks seleccionados manualmente
        if (!indexPeaksDefined.isEmpty()){
            // Defined peaks are redrawn on every call using the current axis range, so their
            // markers span the full height.
            float yMin = lineChart.getAxisLeft().getAxisMinimum();
            float yMax = lineChart.getAxisLeft().getAxisMaximum();
            for (int i = 0; i< indexPeaksDefined.size(); i++){
                setPeakDefined(indexPeaksDefined.get(i),yMin,yMax,dataSets);
            }
        }
    }


    /****
     * color needs to be changed really good to be different
     */
    public void setPeakProposal(float xData,float yMin,float yMax,List<ILineDataSet> dataSets){
        List<Entry> entries =new ArrayList<>();

        // The marker is a vertical run of points at xData from yMin to yMax. With yMin -200, yMax
        // 1200 and 30 intervals, the step is about 46.7.
        float interval=(yMax-yMin)/ numberOfIntervalsPeaksMarkersY;

        for (float j=yMin; j<=yMax; j=j+interval) {
            Entry entry=new Entry(xData,j);
            entries.add(entry);
        }

        LineDataSet lineDataSet = new LineDataSet(entries, ChartHelper.peakProposalData);

        lineDataSet.setColor(Color.RED);
        lineDataSet.setHighlightEnabled(true);
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setDrawVerticalHighlightIndicator(false);
        lineDataSet.setDrawCircles(false);

        // Proposal markers are dashed, while defined markers are solid with width 2.
        lineDataSet.enableDashedLine(20,20,0);
        dataSets.add(lineDataSet);

    }

    public void setPeakDefined(float xData,float yMin,float yMax,List<ILineDataSet> dataSets){
        List<Entry> entries =new ArrayList<>();

        float interval=(yMax-yMin)/ numberOfIntervalsPeaksMarkersY;

        for (float j=yMin; j<=yMax; j=j+interval) {
            Entry entry=new Entry(xData,j);
            entries.add(entry);
        }

        LineDataSet lineDataSet = new LineDataSet(entries, ChartHelper.peakDefinedData);

        lineDataSet.setColor(Color.RED);
        lineDataSet.setHighlightLineWidth(0);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(2);
        dataSets.add(lineDataSet);
    }


    public void peakTouched(Entry e){
        /**
         * turned off logic to save more than two peaks from being saved
         * */
        boolean modeSavePeakOnTouch=true;
        if (modeSavePeakOnTouch){

            // The cast applies to getXChartMax before the integer division. An x maximum of 800
            // gives a margin of 10. Below 80 the margin is 0 and the strict comparisons never
            // match.
            int marginError=(int)lineChart.getXChartMax()/proportionError;
            float xSelected=e.getX();
            //En caso que ya exista el peak se eliminará

            boolean existNearSelectedPeaksOrIsEmpty=true; //this variable will be true if it does not exist nearby possibly selected peaks
            //or if you don't have any to eliminate
            if (!indexPeaksDefined.isEmpty()){

                for (int i = 0; i< indexPeaksDefined.size(); i++){
                    int indexPeakSelected=indexPeaksDefined.get(i);
                    // A touch within the margin of a defined peak removes only the first such
                    // peak, and no peak is added on that touch.
                    if (xSelected<indexPeakSelected+marginError && xSelected> indexPeakSelected -marginError ){
                        int index = indexPeaksDefined.get(i);
                        indexPeaksDefined.remove(i);
                        chartHelper.communicatePeakReferenceRemoved(index);
                        chartHelper.communicateNumberOfPeaksNotEnough();
                        existNearSelectedPeaksOrIsEmpty=false;
                        break;
                    }
                }
            }else{
                existNearSelectedPeaksOrIsEmpty=true;
            }

            // --------ESTE CASO SE CUMPLE SI EL SELECCIONADO ESTA MUY LLEJOS DE OTROS PEAKS
            if (existNearSelectedPeaksOrIsEmpty){

                //esta validacion es para no combertir valles en  picos indexPeaks !=null
                //esto ocasionava un error cuando currentActivePeaksProposal==null y se selecciona un peak que no aparece como propuesta
                if (currentActivePeaksProposal!=null && indexPeaksDefined.size()<(maxSelectedPeaks)){
                    //si no existe se evaluará si es uno de las propuestas de peack que existen
                    for (int i = 0; i< currentActivePeaksProposal.length; i++){
                        // Only proposals from the last setPeaksToChart can become defined, and
                        // only while fewer than maxSelectedPeaks are defined. Before the first
                        // draw nothing can be added.
                        int indexPeak=currentActivePeaksProposal[i];
                        if (xSelected<indexPeak+marginError && xSelected> indexPeak -marginError ){
                            // The proposal's index is stored, not the touched x.
                            indexPeaksDefined.add(indexPeak);
                            chartHelper.communicatePeakReferenceAdded(indexPeak);
                            if (indexPeaksDefined.size()==(maxSelectedPeaks)){
                                chartHelper.communicateNumberOfPeaksIsMax();
                            }
                            break;
                        }
                    }
                }
            }
        }


    }


    /**
     * Returns the live list, so changes made by the caller alter the defined peaks.
     */
    public ArrayList<Integer> getIndexPeaksDefined(){
        return indexPeaksDefined;
    }

    // ----------FUNCIONES PARA BUSCAR PEAKS


    /**

     This method will search for the local minima and maxima

     ( the given point is a local min if its lesser than both of its neighbors and the given point is a local max if its greater than both
     of its neighbor)

     * */
    public static int[][] getMaxAndMinValuesBothDirection(float[] v, int delta){
        // Maxima come from a forward pass and minima from a reversed pass. The reversed index
        // table maps those minima back to positions in v.
        int[] resultMax = getMaxAndMinValues(v,delta,true)[0];
        int[] resultMin = getMaxAndMinValues(reverseArray(v),delta,false)[0];



        int[][] resultF=new int[2][Math.max(resultMax.length,resultMin.length)];
        resultF[0]=resultMax;
        resultF[1]=resultMin;


        return resultF;
    }


    /**

        This method will search for the local minima and maxima
     *  ( the given point is  a local min if its lesser than both of its neighbors and the given point is a local max if its greater than both
        of its neighbor)

     * */
    public static int[][] getMaxAndMinValues(float[] v, int delta, boolean directionR) {

        int i;
        float mn, mx;
        int mnpos,mxpos;

        /**
         * initialize the arrays to empty
         * this arrays are for hold the indices of the local max and numbers of the local min */
        List<Integer> maxtab=new ArrayList<>();
        List<Integer> mintab=new ArrayList<>();

        int[] x;//index order of the array v -- used to find the index of the max/min values
        if (directionR)
            x=arange(v.length);
        else
            x=reverseArrayInt(arange(v.length));

        mx=-Float.MAX_VALUE;
        mn=Float.MAX_VALUE;
        mnpos=0;
        mxpos=0;

        // A maximum is recorded only after the values drop more than delta below it. The search
        // then switches to minima, and switches back after a rise of more than delta. With delta
        // 1000, the values 0, 3000, 1500 record index 1 when the third value is read.
        boolean lookformax=true;

        for( i = 0; i < v.length; i++){

            float value =v[i];

            if(value>mx) {
                mx = value;
                // x[i] converts the loop position to the index in the caller's order, which
                // differs when directionR is false.
                mxpos=x[i];
            }

            if(value<mn) {
                mn = value;
                mnpos=x[i];
            }

            if (lookformax){
                if(value<mx-delta){
                    maxtab.add(mxpos);
                    mn= value;
                    mnpos= x[i];
                    lookformax=false;
                }
            }else{
                if(value>mn+delta){
                    mintab.add(mnpos);
                    mx=value;
                    mxpos=x[i];
                    lookformax=true;
                }
            }
        }


        /**from List to int array--------------------------------------*/
        int[] maxtabFinal= new int[maxtab.size()];
        for (i=0;i<maxtab.size();i++){
            maxtabFinal[i]=maxtab.get(i);
        }

        int[] mintabFinal= new int[mintab.size()];
        for (i=0;i<mintab.size();i++){
            mintabFinal[i]=mintab.get(i);
        }

        /**sumarize*/
        if (maxtabFinal.length>0 || mintabFinal.length>0){
            int[][] resultMaxAndMin=new int[2][Math.max(mintabFinal.length,maxtabFinal.length)]; // 2 for max and min  --> the 2 sub arrays
            resultMaxAndMin[0]=maxtabFinal;
            resultMaxAndMin[1]=mintabFinal;
            return resultMaxAndMin;
        }else{
            // If both lists are empty, both rows come back as {0}.
            int[][] resultMaxAndMin=new int[2][1]; // 2 for max and min vs 1 ---> the 2 sub arrays
            resultMaxAndMin[0][0]=0;
            resultMaxAndMin[1][0]=0;
            return resultMaxAndMin;
        }

    }


    /**This function will reverse the array --> this has to be, it return b and the others b got cut the first element
     * */
    public static float[] reverseArray(float[] a){

            // An empty array is returned as is rather than copied.
            if (a.length>0){
                int cont=a.length-1;
                float[] b = new float[a.length];
                for (int i=0;i<a.length;i++){
                    b[cont]=a[i];
                    cont=cont-1;
                }
                return b;
            }else{
                return a;
            }


    }

    /**This function will reverse the array --> this has to be, it return b and the others b got cut the first element
     * */
    public static int[] reverseArrayInt(int[] a){

        if (a.length>0){
            int cont=a.length-1;
            int[] b = new int[a.length];
            for (int i=0;i<a.length;i++){
                b[cont]=a[i];
                cont=cont-1;
            }
            return b;
        }else{
            return a;
        }


    }



    private static int[] arange(int l){
        int[] result= new int[l];
        for (int i=0; i<l; i++){
            result[i]=i;
        }
        return result;
    }


    /**CONACAT TWO ARRAYS TOGHETHER*/
    public static int[] concatenateArray(int[] array1, int[] array2){
        int[] array1and2 = new int[array1.length + array2.length];
        System.arraycopy(array1, 0, array1and2, 0, array1.length);
        System.arraycopy(array2, 0, array1and2, array1.length, array2.length);
        return array1and2;
    }

    /**
    Function to remove duplicate elements of a sorted array
    This function returns a copy of the array without the duplicates.
    */

    public static int[] removeDuplicates(int[] A){

        // Arrays shorter than 2 are returned as the same object.
        if (A.length<2){
            return A;
        }

        int j=0;
        int i=1;

        // Compacts in place, so the caller's array is overwritten up to position j. Only the copy
        // of the first j+1 values is free of duplicates.
        while (i<A.length){
            if (A[i]==A[j]){
                i++;
            }else{
                j++;
                A[j]=A[i];
                i++;
            }
        }
        return Arrays.copyOf(A, j+1);

    }

}
