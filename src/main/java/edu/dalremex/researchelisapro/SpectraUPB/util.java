package edu.dalremex.researchelisapro.SpectraUPB;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.TypedValue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Clase que permite desarrollar métodos de utilidades, tales como matemáticos, operaciones con vectores, gráficas etc.
 */
public class util {
    /**
     * Defaults for the named calibration equation, kept next to its coefficient, constant, x
     * value, units and r².
     */
    public static String NAME_EQUATION_INMORTAL="chrome_equation";
    public static double aux_coefCEquation=0.5819;
    public static double aux_constantEquation=0.0369;
    public static double aux_xEquation=576;
    public static String aux_unitsEquation="g/L";
    public static double aux_r2Equation=0.99875;

    public static boolean focusActivate=false;
    public static boolean focusExceptionPhotoActivate=true;

    public static int partOfWSurface=4;
    public static int partOfHSurface=30;

    public static float stepCorrection=(float)0.1;
    public static float stepReference=(float)0.01;


    public static String OPTION_CALIBRATION_MERCURY_NORMAL="normal";
    public static String OPTION_CALIBRATION_MERCURY_COMPACT="compact";

    public static String NAME_FOLDER_SPECTRAUPB="spectraUPB";

    public static String DIALOG_TEXT_DEMO_VERSION="This functionality is not enabled for demo version";
    public static String DIALOG_TEXT_BACK_PHOTO_WITHOUT_SAVE="You did not save the spectrum. Do you want save the spectrum before go back?";
    public static String POPUP_STRING_LOAD_EQUATION="Load equation";
    public static String POPUP_STRING_REMOVE_EQUATION="Remove equation";

    /**
     * These three weights sum to exactly 1.0, so a weighted sum of 8-bit channels stays within
     * 0..255.
     */
    public static double propR=0.299;
    public static double propG=0.587;
    public static double propB=0.114;

    public static int peakStep=1000;
    public static int partOfWhidthToWheel=8;

    /**
     * Returns the 0-based indices of every local maximum; nPeaks does not change the result. Each
     * element of a flat top is reported, because the checks use <= and >=. For example, [1,3,3,2]
     * gives [1,2]. An empty input gives an empty array.
     */
    public static int[] getMaxValuesOfArray(int[] arrayIn, int nPeaks){
        int[] values= new int[nPeaks];
        int[] index = new int[nPeaks];
        List<Integer> listResultIndex = new ArrayList<>();
        int N=arrayIn.length;

        // Integer.MIN_VALUE sentinels on both ends let the first and last elements count as peaks
        // without bounds checks.
        int[] w = new int[N+2];
        w[0]=Integer.MIN_VALUE;
        w[N+1]=Integer.MIN_VALUE;
        for(int k=1; k <= N; k++) w[k]=arrayIn[k-1];

        int x=1;
        while(x <= N){
            if((w[x-1] <= w[x]) && w[x] >= w[x+1]){
                listResultIndex.add(x-1);
            }
            x++;
        }
        int[] resultIndex = new int[listResultIndex.size()];
        for (int i=0; i<listResultIndex.size(); i++){
            resultIndex[i]=listResultIndex.get(i);
        }
        return resultIndex;
    }

    /**
     * Writes indexNewPeak into the first slot whose value is below newPeak, then stops.
     * resultValues itself is not updated, and the same resultIndex array that was passed in is
     * returned.
     */
    private static int[] insertIfIsInRange(int[] resultValues, int[] resultIndex, int newPeak, int indexNewPeak){
        for (int i=0; i<resultValues.length; i++){
            if(resultValues[i]<newPeak){
                resultIndex[i]=indexNewPeak;
                break;
            }
        }
        return resultIndex;
    }

    /**
     * Blocks the screen with a non-cancelable message; the OK listener is empty because an
     * AlertDialog button dismisses the dialog by itself.
     */
    public static void showAlertDemo(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(DIALOG_TEXT_DEMO_VERSION)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Expects a one-row Mat such as the one from calcularHistograma, so each maximum's x is a
     * column index. A column is kept only if its value is strictly above (int)(max*scale); with
     * max=1000 and scale=0.1, that means above 100. findNonZero scans row by row, so the indices
     * come out in ascending order.
     */
    public static int[] getPeaksCOpenCV(Mat hist, int max, float scale, Size kSize, boolean remove_plateaus) {
        List<Integer> listResultIndex = new ArrayList<>();
        Mat mask = non_maxima_suppresion(hist, remove_plateaus);
        Mat maxima=new Mat();
        Core.findNonZero(mask, maxima);
        MatOfPoint pointMatMaxima = new MatOfPoint(maxima);
        Point[] pointMaxima = pointMatMaxima.toArray();
        for (int i=0; i<pointMaxima.length; i++){
            Point pnt = pointMaxima[i];
            double[] valueArray = hist.get((int) pnt.y, (int) pnt.x);
            int val = (int) valueArray[0];
            if(val>(int)(max*scale)){
                listResultIndex.add((int)pnt.x);
            }
        }
        int[] resultIndex = new int[listResultIndex.size()];
        for (int i=0; i<listResultIndex.size(); i++){
            resultIndex[i]=listResultIndex.get(i);
        }
        return resultIndex;
    }

    /**
     * Dilating with an empty kernel takes the maximum over each 3x3 neighbourhood. CMP_GE then
     * marks with 255 every pixel that equals that maximum, which keeps every element of a plateau.
     */
    private static Mat non_maxima_suppresion(Mat src, boolean remove_plateau) {
        Mat mask = new Mat();
        Mat dilat = new Mat();
        Imgproc.dilate(src, dilat, new Mat());
        Core.compare(src, dilat, mask, Core.CMP_GE);
        return mask;
    }

    /**
     * Hysteresis peak and valley detection. A maximum is recorded only once a later value falls
     * more than delta below it, and a minimum only once a value rises more than delta above it;
     * the search then switches direction. For [0,5,2,4] with delta 2: 2<5-2 records max 1, but
     * 4>2+2 fails, so no minimum is recorded. A final rise or fall that never reverses by more
     * than delta is not recorded.
     */
    public static int[][] getMaxAndMinValues(double[] v, int delta, boolean directionR){
        List<Integer> maxtab = new ArrayList<>();
        List<Integer> mintab = new ArrayList<>();
        int[] x;
        // When v has already been reversed by the caller, a descending index map makes the
        // reported positions refer to the original array.
        if(directionR){
            x = arange(v.length);
        }else {
            x = reverseArrayInt(arange(v.length));
        }
        // The extreme starting values make the first element become both the running max and the
        // running min.
        double mn= Double.MAX_VALUE;
        double mx= -Double.MAX_VALUE;
        int mnpos = 0;
        int mxpos = 0;
        boolean lookformax=true;
        for(int i=0; i<v.length; i++){
            double value=v[i];
            if(value>mx){
                mx=value;
                mxpos= x[i];
            }
            if(value<mn){
                mn=value;
                mnpos= x[i];
            }

            if(lookformax){
                if(value<mx-delta){
                    maxtab.add(mxpos);
                    // After a maximum is confirmed, the search for a minimum restarts from the
                    // current sample, not from older values.
                    mn=value;
                    mnpos= x[i];
                    lookformax=false;
                }
            }else{
                if(value>mn+delta){
                    mintab.add(mnpos);
                    mx=value;
                    mxpos= x[i];
                    lookformax=true;
                }
            }
        }
        int[] maxtabFinal=new int[maxtab.size()];
        for (int i=0; i<maxtab.size(); i++){
            maxtabFinal[i]=maxtab.get(i);
        }
        int[] mintabFinal=new int[mintab.size()];
        for (int i=0; i<mintab.size(); i++){
            mintabFinal[i]=mintab.get(i);
        }

        // With both lists empty the result is [[0],[0]]. The [0,5,2,4] example above therefore
        // returns [[1],[]]. The rows are replaced, so they can differ in length.
        if(maxtabFinal.length>0 || mintabFinal.length>0){
            int[][] resultMaxAndMin = new int[2][Math.max(mintabFinal.length, maxtabFinal.length)];
            resultMaxAndMin[0]=maxtabFinal;
            resultMaxAndMin[1]=mintabFinal;
            return resultMaxAndMin;
        }
        else{
            int[][] resultMaxAndMin = new int[2][1];
            resultMaxAndMin[0][0]=0;
            resultMaxAndMin[1][0]=0;
            return resultMaxAndMin;
        }
    }

    /**
     * Returns 0..l-1, for example [0,1,2] for l=3.
     */
    private static int[] arange(int l){
        int[] result= new int[l];
        for (int i=0; i<l; i++){
            result[i]=i;
        }
        return result;
    }

    /**
     * Runs the detector forward and on the reversed data, and keeps only the maxima row from each
     * pass. Because the second pass uses reversed indices, both rows hold indices into v. If a
     * pass finds nothing, its row is [0] from the fallback. The rows can differ in length, since
     * the allocated rows are replaced.
     */
    public static int[][] getMaxAndMinValuesBothDirection(double[] v, int delta){
        int[] result1 = getMaxAndMinValues(v, delta,true)[0];
        int[] result2 = getMaxAndMinValues(reverseArrayDouble(v), delta, false)[0];
        int[][] resultF= new int[2][Math.max(result1.length, result2.length)];
        resultF[0]=result1;
        resultF[1]=result2;
        return resultF;
    }

    /**
     * Gives a new reversed array, except that an empty input is returned as the same instance.
     */
    public static double[] reverseArrayDouble(double[] a){
        int cont=0;
        if(a.length>0){
            cont=a.length-1;
            double[] b= new double[a.length];
            for (int i=0; i<a.length; i++){
                b[cont]=a[i];
                cont--;
            }
            return b;
        }
        return a;
    }

    /**
     * Same as reverseArrayDouble for ints; an empty array comes back as the same instance.
     */
    public static int[] reverseArrayInt(int[] a){
        int cont=0;
        if(a.length>0){
            cont=a.length-1;
            int[] b= new int[a.length];
            for (int i=0; i<a.length; i++){
                b[cont]=a[i];
                cont--;
            }
            return b;
        }
        return a;
    }

    /**
     * Natural log of sample over reference, element by element, with no dark subtraction and no
     * guards. A zero sample gives -Infinity, and a zero reference gives +Infinity.
     */
    public static double[] getAbsorvance(double[] ligthMinusDark, double[] arrayImage){
        double[] result = new double[ligthMinusDark.length];
        for (int i=0; i<ligthMinusDark.length; i++){
            result[i]=Math.log(arrayImage[i]/ligthMinusDark[i]);
        }
        return result;
    }

    /**
     * Natural-log absorbance ln(L/(I-D)). For L=200, D=10, I=110 it gives ln(2)≈0.693. A
     * non-positive corrected sample or reference returns +Infinity. A sample brighter than the
     * reference is clipped to 0.
     */
    public static double getAbsorvanceForIndex(double ligthMinusDark, double dark, double imageValue){
        if (imageValue-dark<=0 || ligthMinusDark<=0){
            return Double.POSITIVE_INFINITY;
        }else{
            double result = Math.log(ligthMinusDark/(imageValue-dark));
            if(result<0){
                result=0;
            }
            return result;
        }
    }

    public static double getAbsorvanceForIndexCorrection(double ligthMinusDark, double dark, double imageValue, float correctionFactor){
        if (imageValue-dark<=0 || ligthMinusDark<=0){
            return Double.POSITIVE_INFINITY;
        }else{

            // The factor scales the log before the clip; with factor 1 this matches
            // getAbsorvanceForIndex.
            double result = correctionFactor*Math.log(ligthMinusDark/(imageValue-dark));
            if(result<0){
                result=0;
            }
            return result;
        }
    }

    /**
     * Percent transmittance (I-D)/L*100, for example (110-10)/200*100 = 50. It is not clamped, so
     * it can be negative or above 100. Only the reference is checked.
     */
    public static double getTransmitanceForIndex(double ligthMinusDark, double dark, double imageValue){
        if (ligthMinusDark<=0){
            return Double.POSITIVE_INFINITY;
        }
        else{
            return (imageValue-dark)/(ligthMinusDark)*100;
        }
    }

    /**
     * Scales the plain transmittance by getCorrectionTransmitance. With a factor of 1 the
     * correction is e^0 = 1, so the result equals getTransmitanceForIndex.
     */
    public static double getTransmitanceForIndexCorrection(double ligthMinusDark, double dark, double imageValue, float correctionFactorAbsorbance){
        if (ligthMinusDark<=0){
            return Double.POSITIVE_INFINITY;
        }else{
            double P0 = ligthMinusDark;
            double P = imageValue-dark;
            double y = getCorrectionTransmitance(correctionFactorAbsorbance, P0, P);
            return y*(P/P0)*100;
        }
    }

    public static double getCorrectionTransmitance(float k, double P0, double P){
        // Equals (P0/P)^(1/k - 1), computed through exp and log. For k=0.5 and P0/P=2 it gives 2^1
        // = 2.
        return Math.exp(Math.log(P0/P)*((1/k)-1));
    }

    /**
     * Centered moving average. Its half-width is (mask-1)/2, so an even mask of 4 averages 3
     * values, and masks of 1 or 2 leave the data unchanged. Near the ends the window is cut at the
     * array bounds; for mask 5 at i=1 it averages indices 0..3. The first and last values are
     * copied as they are. Each window reads the input array, never earlier smoothed values. An
     * empty array or a non-positive mask returns the input itself.
     */
    public static double[] smoothLine(double[] array, int mask){
        if(array.length>0 && mask>0){
            double[] result = new double[array.length];
            int ladoMask = (mask-1)/2;
            for (int i=0; i<array.length; i++){
                int iniMask;
                if(i-ladoMask<0){
                    iniMask=0;
                }else{
                    iniMask=i-ladoMask;
                }
                int endMask;
                if(i+ladoMask>array.length-1){
                    endMask=array.length-1;
                }else{
                    endMask=i+ladoMask;
                }
                if(i==0 || i==array.length-1){
                    result[i]=array[i];
                }else{
                    // endMask is inclusive, copyOfRange's upper bound is exclusive
                    double[] aux = Arrays.copyOfRange(array, iniMask, endMask+1);
                    result[i]=promArrayMask(aux);
                }

            }
            return result;
        }else{
            return array;
        }
    }

    /**
     * Arithmetic mean; callers only pass non-empty windows.
     */
    private static double promArrayMask(double[] arrayIn){
        double sum = 0;
        for(int i=0; i<arrayIn.length; i++){
            sum+=arrayIn[i];
        }
        return sum/arrayIn.length;
    }

    /**
     * Linear map from degrees to 0..maxLengthValue, truncated toward zero: 90° with max 1000 gives
     * 250.
     */
    public static int getValueFromWheel(double valDegrees, int maxLengthValue){
        return (int) ((((double)maxLengthValue)/360)*valDegrees);
    }

    /**
     * Inverse of getValueFromWheel: 250 with max 1000 gives 90.0.
     */
    public static double convertValueToDegreeWheel(int value, int maxLengthValue){
        return ((double)value)/(((double)maxLengthValue)/360);
    }

    public static Bitmap setEscalaGrises(Bitmap data){
        // A mutable ARGB_8888 copy is made so the caller's bitmap is untouched. bitmapToMat yields
        // a 4-channel RGBA Mat, which RGB2GRAY accepts.
        Bitmap bmp =  data.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);
        Utils.bitmapToMat(bmp,matNuevo);
        //Primero se convierte la imagen a escala de grises
        Mat escalaGrises = new Mat();
        Imgproc.cvtColor(matNuevo,escalaGrises,Imgproc.COLOR_RGB2GRAY);
        // RGB_565 is a bitmap format that matToBitmap can fill from a single-channel Mat.
        Bitmap bitmapImagen=Bitmap.createBitmap(escalaGrises.width(),escalaGrises.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(escalaGrises,bitmapImagen);
        return bitmapImagen;
    }

    public static Mat calcularHistograma(Mat nuevo){
        Mat histogram = new Mat();
        // Reducing along dimension 0 sums each column into a single row of 32-bit integers. This
        // gives one intensity total per image column.
        Core.reduce(nuevo, histogram, 0, Core.REDUCE_SUM, CvType.CV_32S);
        return histogram;
    }

    public static float[] convertListFloatToArrayFloat(List<Float> listFloat){
        float[] array = new float[listFloat.size()];
        for (int i=0; i<listFloat.size(); i++){
            array[i]=listFloat.get(i);
        }
        return array;
    }

    public static double[] convertListDoubleToArrayDouble(List<Double> listDouble){
        double[] array = new double[listDouble.size()];
        for (int i=0; i<listDouble.size(); i++){
            array[i]=listDouble.get(i);
        }
        return array;
    }

    public static String[] convertListStringToArrayString(List<String> listString){
        String[] array = new String[listString.size()];
        for (int i=0; i<listString.size(); i++){
            array[i]=listString.get(i);
        }
        return array;
    }

    public static float[] convertArrayDoubleToArrayFloat(double[] arrayDouble){
        float[] array = new float[arrayDouble.length];
        for (int i=0; i<arrayDouble.length; i++){
            array[i]=(float) arrayDouble[i];
        }
        return array;
    }

    /**
     * Returns {min, max}. An empty array gives {+Infinity, -Infinity}.
     */
    public static float[] getMinAndMaxValuesFromFloatArray(float[] array){
        float maxValue=Float.NEGATIVE_INFINITY;
        float minValue=Float.POSITIVE_INFINITY;
        for (int i=0; i<array.length; i++){
            if(array[i]>maxValue){
                maxValue=array[i];
            }
            if(array[i]<minValue){
                minValue=array[i];
            }
        }
        return new float[] {minValue, maxValue};
    }

    /**
     * Same as the float version, including the result for an empty array.
     */
    public static double[] getMinAndMaxValuesFromDoubleArray(double[] array){
        double maxValue=Double.NEGATIVE_INFINITY;
        double minValue=Double.POSITIVE_INFINITY;
        for (int i=0; i<array.length; i++){
            if(array[i]>maxValue){
                maxValue=array[i];
            }
            if(array[i]<minValue){
                minValue=array[i];
            }
        }
        return new double[] {minValue, maxValue};
    }

    public static double[] convertArrayFloatToArrayDouble(float[] floatArray){
        double[] doubleArray = new double[floatArray.length];
        for (int i=0; i<floatArray.length; i++){
            doubleArray[i]=floatArray[i];
        }
        return doubleArray;
    }

    public static double getDistanceTwoXYCoordinates(float x1, float y1, float x2, float y2){
        return Math.sqrt(Math.pow(x2-x1,2)+Math.pow(y2-y1,2));
    }


    /**
     * Divides by the screen density and truncates, so small pixel values can round down to 0 dp.
     */
    public static int convPixelToDP(int pixels, Context context){
        return (int) (pixels / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses the platform's dip conversion and returns the unrounded float.
     */
    public static float convDPtoPixels(int dp, Context context){
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static Bitmap getRotateBitmap(Bitmap source){
        Matrix matrix = new Matrix();
        // 270° in Android's rotation direction is a quarter turn the other way. createBitmap swaps
        // width and height, and filtering smooths the resampled pixels.
        matrix.postRotate(270);
        return  Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns a new array with array1's elements followed by array2's.
     */
    public static int[] concatenateArray(int[] array1, int[] array2){
        int[] array1and2 = new int[array1.length + array2.length];
        System.arraycopy(array1,0,array1and2,0,array1.length);
        System.arraycopy(array2,0,array1and2,array1.length,array2.length);
        return array1and2;
    }

}
