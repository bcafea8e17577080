/*
 * Tracks what a chart is currently showing: one colour channel, gray, proposed peaks, defined
 * peaks, a colour collage, or nothing. Each setter stores one of the static codes, and each
 * isCurrent method compares the stored code with one of them. The codes are public static
 * non-final ints, so every instance shares them. Changing one changes what its setter stores and
 * what its check matches.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.chart;

public class DataTypeChart {
    //types of data showed
    public static int none=-1;
    /**
     * Codes 0–5 are the single-display types. The collage codes start at 10, so the two groups
     * never collide.
     */
    public static int red=0;
    public static int green=1;
    public static int blue=2;
    public static int gray=3;
    public static int peakProposal=4;
    public static int peakDefined=5;

    //types of a collage
    public static int redCollage=10;
    public static int greenCollage=11;
    public static int blueCollage=12;



    /**
     * Starts at none, so isCurrentNone is true and getCurrentType returns -1 until a setter is
     * called.
     */
    private int currentType= DataTypeChart.none;


    public void setNone() {
        currentType=none;
    }
    public void setRed() {
        currentType=red;
    }
    public void setGreen() {
        currentType=green;
    }
    public void setBlue() {
        currentType=blue;
    }
    public void setRedCollage() {
        currentType=redCollage;
    }
    public void setGreenCollage() {
        currentType=greenCollage;
    }
    public void setBlueCollage() {
        currentType=blueCollage;
    }
    public void setGray() {
        currentType=gray;
    }

    public void setPeakProposal() {
        currentType=peakProposal;
    }
    public void setPeakDefined() {currentType=peakDefined;}


    public boolean isCurrentNone(){
        return currentType == none;
    }

    public boolean isCurrentRed(){
        return currentType == red;
    }

    public boolean isCurrentGreen(){
        return currentType == green;
    }

    public boolean isCurrentBlue(){
        return currentType == blue;
    }

    public boolean isCurrentRedCollage(){
        return currentType == redCollage;
    }
    public boolean isCurrentGreenCollage(){
        return currentType == greenCollage;
    }
    public boolean isCurrentBlueCollage(){
        return currentType == blueCollage;
    }

    public boolean isCurrentGray(){
        return currentType == gray;
    }

    public boolean isCurrentPeakProposal() {
        return currentType == peakProposal;
    }

    public boolean isCurrentPeakDefined() {
        return currentType == peakDefined;
    }

    /**
     * Returns the raw code, e.g. 11 after setGreenCollage, which getString turns into the label
     * "green".
     */
    public int getCurrentType(){
        return currentType;
    }

    /**
     * Collage codes 10–12 return the same names as red, green and blue. Any other code gives "not
     * defined".
     */
    public static String getString (int type){

        // Branches are checked in order and the first equal code wins. A collage code reaches its
        // own branch only if no earlier code has been given the same value.
        if (type==none)
            return "none";
        else if (type==red)
            return "red";
        else if (type ==green)
            return "green";
        else if (type ==blue)
            return "blue";
        else if (type ==gray)
            return "gray";
        else if (type ==peakProposal)
            return "peakProposal";
        else if (type ==peakDefined)
            return "peakDefined";
        else if (type ==redCollage)
            return "red";
        else if (type ==greenCollage)
            return "green";
        else if (type ==blueCollage)
            return "blue";
        else
            return "not defined";
    }
}
