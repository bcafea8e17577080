/*
 * Holds app-wide state as the Android Application object. It keeps captured spectra as dark and
 * light arrays for an unlabelled channel and for the green, red, blue, corrected and uncorrected
 * channels, along with display and label switches, the camera, the selected rectangle and a
 * pixel-to-reference calibration. Screens store arrays through the setters, then
 * processDataAbsorvance subtracts dark from light per channel into the result arrays. The getters
 * hand these back, with a one-element zero array in place of anything missing. evaluateReferences
 * needs calibrationMode and the blue and green pixel indices set first, and stores the axis it
 * builds for getCalibratedData. resetData and clearDataCalibrate clear the spectra and the
 * calibration separately.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.app.Application;
import android.hardware.Camera;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;

import java.util.Arrays;

import org.opencv.core.Rect;

public class GlobalData extends Application{

    /**
     * demoVersion starts true and nothing in this class assigns it again, so every call to
     * applyDemoVersion switches the three colour channels off.
     */
    private boolean demoVersion = true;
    private boolean investigationVersion = false;

    public ApplicationData getApplicationData() {
        return applicationData;
    }

    public void setApplicationData(ApplicationData applicationData) {
        this.applicationData = applicationData;
    }

    ApplicationData applicationData;

    /**
     * Each channel keeps a dark and a light array; null means not captured yet, which the exist
     * methods test and the getters hide behind a one-element array.
     */
    private double[] darkData = null;
    private double[] lightData = null;
    private double[] darkDataBlue = null;
    private double[] lightDataBlue = null;
    private double[] darkDataRed = null;
    private double[] lightDataRed = null;
    private double[] darkDataGreen = null;
    private double[] lightDataGreen = null;
    private double[] darkDataCorrected = null;
    private double[] lightDataCorrected = null;
    private double[] darkDataUncorrected = null;
    private double[] lightDataUncorrected = null;
    /**
     * The result arrays are written only by processDataAbsorvance, as light minus dark, and set
     * back to null by resetData.
     */
    private double[] resultData = null;
    private double[] resultDataGreen = null;
    private double[] resultDataRed = null;
    private double[] resultDataBlue = null;
    private double[] resultDataCorrected = null;
    private double[] resultDataUncorrected = null;

    //Configuration
    private boolean green = true;
    private boolean gray = true;
    private boolean blue = true;
    private boolean red = true;
    private boolean correctedRGB = true;
    private boolean uncorrectedRGB = true;
    /**
     * Of the label switches only gray starts on, while all six display switches start on.
     */
    private boolean grayLabel = true;
    private boolean greenLabel = false;
    private boolean blueLabel = false;
    private boolean redLabel = false;
    private boolean correctedRGBLabel = false;
    private boolean uncorrectedRGBLabel = false;

    /**
     * Kept as handed to setCorrection; resetData nulls it together with isCorrectionApplied.
     */
    private double[] correction = null;
    /**
     * Starting coefficients of the equation; the setters overwrite them and resetData leaves them
     * as they are.
     */
    private double coefCEquation = 0.5819, constantEquation = 0.0369, xEquation = 576.0;
    private String unitsEquation = "";

    /**
     * Null until setCamera; the same Camera object is handed to whoever calls getCamera.
     */
    private Camera mCamera = null;

    public boolean isGreen() {
        return green;
    }

    public void setGreen(boolean green) {
        this.green = green;
    }

    public boolean isGray() {
        return gray;
    }

    public void setGray(boolean gray) {
        this.gray = gray;
    }

    public boolean isRed() {
        return red;
    }

    public void setRed(boolean red) {
        this.red = red;
    }

    public boolean isBlue() {
        return blue;
    }

    public void setBlue(boolean blue) {
        this.blue = blue;
    }

    public boolean isCorrectedRGB() {
        return correctedRGB;
    }

    public void setCorrectedRGB(boolean correctedRGB) {
        this.correctedRGB = correctedRGB;
    }

    public boolean isUncorrectedRGB() {
        return uncorrectedRGB;
    }

    public void setUncorrectedRGB(boolean uncorrectedRGB) {
        this.uncorrectedRGB = uncorrectedRGB;
    }

    public boolean isGreenLabel() {
        return greenLabel;
    }

    public void setGreenLabel(boolean greenLabel) {
        this.greenLabel = greenLabel;
    }

    public boolean isGrayLabel() {
        return grayLabel;
    }

    public void setGrayLabel(boolean grayLabel) {
        this.grayLabel = grayLabel;
    }

    public boolean isRedLabel() {
        return redLabel;
    }

    public void setRedLabel(boolean redLabel) {
        this.redLabel = redLabel;
    }

    public boolean isBlueLabel() {
        return blueLabel;
    }

    public void setBlueLabel(boolean blueLabel) {
        this.blueLabel = blueLabel;
    }

    public boolean isCorrectedRGBLabel() {
        return correctedRGBLabel;
    }

    public void setCorrectedRGBLabel(boolean correctedRGBLabel) {
        this.correctedRGBLabel = correctedRGBLabel;
    }

    public boolean isUncorrectedRGBLabel() {
        return uncorrectedRGBLabel;
    }

    public void setUncorrectedRGBLabel(boolean uncorrectedRGBLabel) {
        this.uncorrectedRGBLabel = uncorrectedRGBLabel;
    }

    //region Getters-Setters Demo

    public boolean isDemoVersion() {
        return demoVersion;
    }
    public boolean isInvestigationVersion() {
        return investigationVersion;
    }

    //endregion

    //region Getters-Setters Equation

    public String getUnitsEquation() {
        return unitsEquation;
    }

    public void setUnitsEquation(String stringIn) {
        this.unitsEquation = stringIn;
    }

    public double getConstantEquation() {
        return constantEquation;
    }

    public double getxEquation() {
        return xEquation;
    }

    public double getCoefCEquation() {
        return coefCEquation;
    }

    public void setConstantEquation(double in) { this.constantEquation = in; }

    public void setxEquation(double in) {
        this.xEquation = in;
    }

    public void setCoefCEquation(double in) {
        this.coefCEquation = in;
    }

    /**
     * Turns off only the blue, red and green display switches; gray and both RGB switches keep
     * their values, and nothing here turns the three back on.
     */
    public void applyDemoVersion(){
        if(demoVersion){
            blue   = false;
            red    = false;
            green  = false;
        }
    }

    //endregion

    //region Getters-Setters Correction
    public boolean isCorrectionApplied() {
        return isCorrectionApplied;
    }

    public void setIsCorrectionApplied(boolean isCorrectionApplied) {
        this.isCorrectionApplied = isCorrectionApplied;
    }

    /**
     * Starts false and is set back to false by resetData, whatever setIsCorrectionApplied stored.
     */
    private boolean isCorrectionApplied = false;


    public double[] getCorrection() {
        return correction;
    }

    public void setCorrection(double[] correction) {
        this.correction = correction;
    }
    //endregion

    public void setCamera(Camera mCamera) {
        this.mCamera = mCamera;
    }

    public Camera getCamera(){
        return this.mCamera;
    }

    //region Getters-Setters Rect selected

    public void setBaseRect(int baseRect) {
        this.baseRect = baseRect;
    }

    public void setAltoRect(int altoRect) {
        this.altoRect = altoRect;
    }

    public int getBaseRect() {
        return baseRect;
    }

    public int getAltoRect() {
        return altoRect;
    }

    public Rect getRect() {
        return rectSelected;
    }

    public boolean rectIsHorizontal() {
        return rectIsHorizontal;
    }

    /**
     * Reads the fixed static originals, not the current baseRect and altoRect: 60 / 800 = 0.075,
     * with both cast to double first so integer division does not truncate to 0.
     */
    public double getProporcion(){
        return (double)originalAltoRect/(double)originalBaseRect;
    }

    /**
     * Stores the rectangle and its orientation together, so getRect and rectIsHorizontal always
     * describe the same selection.
     */
    public void setRect(Rect rectIn, boolean horizontalIn){
        this.rectSelected = rectIn;
        this.rectIsHorizontal = horizontalIn;
    }
    //endregion



    private String calibrationMode;

    /**
     * calibrationMode starts null, and evaluateReferences calls equals on it, so it must be set
     * before that method runs.
     */
    public String getCalibrationMode() {
        return calibrationMode;
    }

    public void setCalibrationMode(String calibrationMode) {
        this.calibrationMode = calibrationMode;
    }

    /**
     * Null until setRect; the Rect is kept by reference.
     */
    private Rect rectSelected = null;
    private boolean rectIsHorizontal = true;
    /**
     * Public and also written by setBaseRect and setAltoRect; getProporcion does not use them.
     */
    public int baseRect = 0;
    public int altoRect = 0;
    /**
     * Static and not reassigned in this class, so getProporcion gives the same value for every
     * instance.
     */
    private static int originalBaseRect = 800;
    private static int originalAltoRect = 60;

    //region Setters Data

    public void setDarkData(double[] darkDataIn){
        darkData = darkDataIn;
    }

    public void setLightData(double[] ligthDataIn){
        lightData = ligthDataIn;
    }

    public void setDarkDataGreen(double[] darkDataIn){
        darkDataGreen = darkDataIn;
    }

    public void setLightDataGreen(double[] ligthDataIn){
        lightDataGreen = ligthDataIn;
    }

    public void setDarkDataRed(double[] darkDataIn){
        darkDataRed = darkDataIn;
    }

    public void setLightDataRed(double[] ligthDataIn){
        lightDataRed = ligthDataIn;
    }

    public void setDarkDataBlue(double[] darkDataIn){
        darkDataBlue = darkDataIn;
    }

    public void setLightDataBlue(double[] ligthDataIn){
        lightDataBlue = ligthDataIn;
    }

    public void setDarkDataCorrected(double[] darkDataIn){
        darkDataCorrected = darkDataIn;
    }

    public void setLightDataCorrected(double[] ligthDataIn){
        lightDataCorrected = ligthDataIn;
    }

    public void setDarkDataUncorrected(double[] darkDataIn){
        darkDataUncorrected = darkDataIn;
    }

    public void setLightDataUncorrected(double[] ligthDataIn){
        lightDataUncorrected = ligthDataIn;
    }

    //endregion

    //region Getters Data

    private int[] calibrationValues = null;
    /**
     * Null until evaluateReferences stores [blue index, green index] or setCalibrationValues
     * supplies an array; clearDataCalibrate nulls it.
     */
    public int[] getCalibrationValues() { return calibrationValues; }

    /**
     * Returns the stored array itself. When nothing is stored it returns a new {0.0}, so callers
     * get length 1 instead of null and must use existDarkData to tell the cases apart; the other
     * data getters follow the same pattern.
     */
    public double[] getDarkData(){
        double[] aux = new double[1];
        if(darkData!= null) return darkData; else return aux;}

    public double[] getLightData(){
        double[] aux = new double[1];
        if(lightData != null) return lightData; else return aux;}

    public double[] getDarkDataGreen(){
        double[] aux = new double[1];
        if(darkDataGreen != null) return darkDataGreen; else return aux;}

    public double[] getLightDataGreen(){
        double[] aux = new double[1];
        if(lightDataGreen != null) return lightDataGreen; else return aux;}

    public double[] getDarkDataRed(){
        double[] aux = new double[1];
        if(darkDataRed!= null) return darkDataRed; else return aux;}

    public double[] getDarkDataBlue(){
        double[] aux = new double[1];
        if(darkDataBlue!= null) return darkDataBlue; else return aux;}

    public double[] getDarkDataCorrected(){
        double[] aux = new double[1];
        if(darkDataCorrected!= null) return darkDataCorrected; else return aux;}

    public double[] getDarkDataUncorrected(){
        double[] aux = new double[1];
        if(darkDataUncorrected!= null) return darkDataUncorrected; else return aux;}

    /**
     * These checks are the only way to tell missing data from a real one-element array, since the
     * getters never return null.
     */
    public boolean existDarkData(){ if(darkData == null) return false; else return true;}

    public boolean existLightData(){ if(lightData == null) return false; else return true;}

    public boolean existDarkDataGreen(){ if(darkDataGreen == null) return false; else return true;}

    public boolean existLightDataGreen(){ if(lightDataGreen == null) return false; else return true;}

    public boolean existDarkDataRed(){ if(darkDataRed == null) return false; else return true;}

    public boolean existLightDataRed(){ if(lightDataRed == null) return false; else return true;}

    public boolean existDarkDataBlue(){ if(darkDataBlue == null) return false; else return true;}

    public boolean existLightDataBlue(){ if(lightDataBlue == null) return false; else return true;}

    public boolean existDarkDataCorrected(){ if(darkDataCorrected == null) return false; else return true;}

    public boolean existLightDataCorrected(){ if(lightDataCorrected == null) return false; else return true;}

    public boolean existDarkDataUncorrected(){ if(darkDataUncorrected == null) return false; else return true;}

    public boolean existLightDataUncorrected(){ if(lightDataUncorrected == null) return false; else return true;}

    //endregion

    public void processDataAbsorvance(){
        if(existDarkData() && existLightData()){
            resultData = new double[darkData.length];
            for(int i = 0; i < darkData.length; i++){resultData[i] = lightData[i] - darkData[i];}
        }
        if(existDarkDataGreen() && existLightDataGreen()){
            resultDataGreen = new double[darkDataGreen.length];
            for(int i = 0; i < darkDataGreen.length; i++){resultDataGreen[i] = lightDataGreen[i] - darkDataGreen[i];}
        }
        if(existDarkDataRed() && existLightDataRed()){
            resultDataRed = new double[darkDataRed.length];
            for(int i = 0; i < darkDataRed.length; i++){resultDataRed[i] = lightDataRed[i] - darkDataRed[i];}
        }
        if(existDarkDataBlue() && existLightDataBlue()){
            resultDataBlue = new double[darkDataBlue.length];
            for(int i = 0; i < darkDataBlue.length; i++){resultDataBlue[i] = lightDataBlue[i] - darkDataBlue[i];}
        }
        if(existDarkDataCorrected() && existLightDataCorrected()){
            resultDataCorrected = new double[darkDataCorrected.length];
            for(int i = 0; i < darkDataCorrected.length; i++){resultDataCorrected[i] = lightDataCorrected[i] - darkDataCorrected[i];}
        }
        if(existDarkDataUncorrected() && existLightDataUncorrected()){
            resultDataUncorrected = new double[darkDataUncorrected.length];
            for(int i = 0; i < darkDataUncorrected.length; i++){resultDataUncorrected[i] = lightDataUncorrected[i] - darkDataUncorrected[i];}
        }
    }

    public double[] getResultData(){
        double[] aux = new double[1];
        if(resultData != null) return resultData; else return aux;
    }

    public double[] getResultDataGreen(){
        double[] aux = new double[1];
        if(resultDataGreen != null) return resultDataGreen; else return aux;
    }

    public double[] getResultDataRed(){
        double[] aux = new double[1];
        if(resultDataRed!= null) return resultDataRed; else return aux;
    }

    public double[] getResultDataBlue(){
        double[] aux = new double[1];
        if(resultDataBlue != null) return resultDataBlue; else return aux;
    }

    public double[] getResultDataCorrected(){
        double[] aux = new double[1];
        if(resultDataCorrected != null) return resultDataCorrected; else return aux;
    }

    public double[] getResultDataUncorrected(){
        double[] aux = new double[1];
        if(resultDataUncorrected != null) return resultDataUncorrected; else return aux;
    }

    /**
     * Prints only the unlabelled dark and light arrays to standard output, or the word null for
     * either when it is missing.
     */
    public void showData(){
        if(darkData != null) {
            System.out.println("###DarkData = " + Arrays.toString(darkData));      //Debug
            System.out.println("###DarkData = Exist!");          //Debug
        }else System.out.println("###DarkData = null");                 //Debug
        if(lightData != null){
            System.out.println("###LigthData = " + Arrays.toString(lightData));    //Debug
            System.out.println("###LigthData = Exist!");        //Debug
        }else System.out.println("###LigthData = null");                //Debug
    }

    /**
     * Clears every spectrum, every result and the correction. The display switches, equation,
     * rectangle, camera and calibration state (xCalibrated, calibrationValues, pixel indices,
     * existData) are left as they are; clearDataCalibrate handles the calibration fields.
     */
    public void resetData(){
        darkData = null;
        lightData = null;
        darkDataGreen = null;
        lightDataGreen = null;
        darkDataRed = null;
        lightDataRed = null;
        darkDataBlue = null;
        lightDataBlue = null;
        darkDataCorrected = null;
        lightDataCorrected = null;
        darkDataUncorrected = null;
        lightDataUncorrected = null;
        resultData = null;
        resultDataGreen = null;
        resultDataRed = null;
        resultDataBlue = null;
        resultDataCorrected = null;
        resultDataUncorrected = null;
        correction = null;
        isCorrectionApplied = false;}

    /**
     * Reference values for the blue and green points: the normal pair is used in the normal
     * calibration mode, the compact pair in the compact one. They are static and non-final, so
     * changing one affects both evaluate methods.
     */
    public static double normalBlue = 435.81;
    public static double normalGreen = 546.28;
    public static double compactBlue = 434.9;
    public static double compactGreen = 545.1;
    private double[] xCalibrated = null;
    /**
     * nBlueData and nGreenData are the pixel indices that evaluateReferences anchors on; they
     * default to 0 and clearDataCalibrate resets them to 0.
     */
    public int nBlueData, nGreenData, nOrange1Data, nOrange2Data;
    public static double nOrange1 = 575.7;
    public static double nOrange2 = 577.8;

    public void setnBlueData(int nBlueData) {
        this.nBlueData = nBlueData;
    }

    public void setnGreenData(int nGreenData) {
        this.nGreenData = nGreenData;
    }

    /**
     * True after setCalibratedData or evaluateReferences and false after clearDataCalibrate;
     * resetData does not change it.
     */
    private boolean existData = false;
    public boolean existData() { return this.existData; }

    public void setCalibratedData(double[] data){this.xCalibrated = data; this.existData = true;}

    /**
     * Leaves calibrationMode and the two orange indices as they were.
     */
    public void clearDataCalibrate() {
        xCalibrated = null;
        calibrationValues = null;
        nGreenData = 0;
        nBlueData = 0;
        existData = false;
    }

    public double[] getCalibratedData(){
        return this.xCalibrated;
    }

    /**
     * Builds a linear axis as long as arrayOriginal, whose values are never read, anchored at the
     * blue reference. Each index step adds interval = (green reference - blue reference) /
     * (nGreenData - nBlueData). Example in normal mode with nBlueData 100 and nGreenData 300:
     * interval = 110.47 / 200 = 0.55235, so index 100 holds 435.81, index 99 holds 435.25765 and
     * index 300 reaches 546.28.
     */
    public double[] evaluateReferences(double[] arrayOriginal){
        double nGreen = 0;
        double nBlue = 0;

        // If calibrationMode matches neither option, both references stay 0, interval is 0 and
        // every element comes out 0.
        if(calibrationMode.equals(util.OPTION_CALIBRATION_MERCURY_COMPACT)){
            nGreen = GlobalData.compactGreen;
            nBlue  = GlobalData.compactBlue;
        }else if(calibrationMode.equals(util.OPTION_CALIBRATION_MERCURY_NORMAL)){
            nGreen = GlobalData.normalGreen;
            nBlue  = GlobalData.normalBlue;
        }
        // Records the indices used, blue first, for getCalibrationValues, replacing any array set
        // earlier.
        calibrationValues = new int[2];
        calibrationValues[0] = nBlueData;
        calibrationValues[1] = nGreenData;

        double[] newArray = new double[arrayOriginal.length];
        double dRealGreenBlue = nGreen - nBlue;
        double dReferenceGreenBlue = nGreenData - nBlueData;
        double interval = dRealGreenBlue / dReferenceGreenBlue;

        // nBlueData must lie inside the array. The two loops walk outward from this anchor,
        // downward by subtracting and upward by adding, so both ends get filled.
        newArray[nBlueData] = nBlue;
        double currentData = nBlue;
        for (int i = nBlueData - 1; i >= 0; i--) {
            currentData -= interval;
            newArray[i] = currentData;
        }
        // Restarts from the blue reference so the upper half does not carry on from the value the
        // downward loop left behind.
        currentData = nBlue;
        for (int i = nBlueData + 1; i < newArray.length; i++) {
            currentData += interval;
            newArray[i] = currentData;
        }
        // Stores the axis and raises existData just as setCalibratedData would, so
        // getCalibratedData returns this array.
        this.xCalibrated = newArray;
        this.existData = true;
        return newArray;
    }

    public void setCalibrationValues(int[] calibrationValues) {
        this.calibrationValues = calibrationValues;
    }

    /**
     * Builds the same axis as evaluateReferences, but takes the indices as arguments and reads or
     * writes no instance fields. isNormal picks the normal pair and false picks the compact pair.
     * Example, compact with blue 50 and green 250: interval = 110.2 / 200 = 0.551, so index 50
     * holds 434.9 and index 51 holds 435.451.
     */
    public static double[] evaluateReferencesStatic(double[] arrayOriginal, int inDataBlue, int inDataGreen, boolean isNormal){
        double nGreen = 0;
        double nBlue = 0;

        if(isNormal){
            nGreen = GlobalData.normalGreen;
            nBlue  = GlobalData.normalBlue;
        }else{
            nGreen = GlobalData.compactGreen;
            nBlue  = GlobalData.compactBlue;
        }

        double[] newArray = new double[arrayOriginal.length];
        double dRealGreenBlue      = nGreen - nBlue;
        double dReferenceGreenBlue = inDataGreen - inDataBlue;
        double interval = dRealGreenBlue / dReferenceGreenBlue;

        newArray[inDataBlue] = nBlue;
        double currentData = nBlue;
        for (int i = inDataBlue - 1; i >= 0; i--) {
            currentData -= interval;
            newArray[i] = currentData;
        }
        currentData = nBlue;
        for (int i = inDataBlue + 1; i < newArray.length; i++) {
            currentData += interval;
            newArray[i] = currentData;
        }
        return newArray;
    }

}
