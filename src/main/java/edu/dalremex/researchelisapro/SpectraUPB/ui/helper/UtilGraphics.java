/*
 * Static helpers for images and chart data: bitmap rotation, index arrays for histogram x values,
 * linear mapping between values and wheel degrees, dp to pixel conversion and moving-average
 * smoothing.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.TypedValue;

import java.util.Arrays;

public class UtilGraphics {
    /**
     * These three weights sum to 1, so a weighted sum of three 0-255 channels stays within 0-255.
     */
    public static double propR = 0.299;
    public static double propG = 0.587;
    public static double propB = 0.114;
    public static int partOfWidthToWheel = 8;

    /**
     * Rotates by 270 degrees, swapping width and height, with filtering on.
     */
    public static Bitmap getRotateBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(270);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns 0, 1, ..., size-1 as floats; size 0 gives an empty array, a negative size throws.
     */
    public static float[] xHistAux(int size){
        float[] xHist = new float[size];
        for ( int i = 0 ; i < size ; i++ ) {
            xHist[i] = i;
        }
        return xHist;
    }

    /**
     * Maps 0..maxLengthValue onto 0..360 degrees; value 50 with max 200 gives 90.
     */
    public static double convertValueToDegreeWheel( int value, int maxLengthValue ) {
        double maxLengthDouble = maxLengthValue;
        double valueDouble = value;
        return valueDouble / ( maxLengthDouble / 360 );
    }

    /**
     * Inverse of convertValueToDegreeWheel, truncated; 90 degrees with max 200 gives 50.
     */
    public static int getValueFromWheel(double valDegrees , int maxLengthValue) {
        double maxLengthDouble = maxLengthValue;
        double resultadoDouble = ( maxLengthDouble / 360 ) * valDegrees ;
        return (int)resultadoDouble;
    }

    /**
     * Multiplies dp by the display density and truncates; 24 dp at density 2.0 gives 48.
     */
    public static int convDPtoPixels(int dp, Context context) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int)px;
    }

    /**
     * Centered moving average: an even mask acts like mask-1, windows shrink at the ends, and the
     * first and last values are copied. [1, 2, 9, 2, 1] with mask 3 gives [1, 4, 4.33, 4, 1]. An
     * empty array or a mask of 0 or less returns the same array object.
     */
    public static float[] smoothLine(float[] array, int mask){
        if ( array.length > 0 && mask > 0 ) {
            float [] result = new float[array.length];
            int iniMask;
            int endMask;
            int ladoMask = ( mask - 1 ) / 2; // El largo hacia la izquierda y hacia la derecha del tamaño de la mascara
            for ( int i = 0 ; i < array.length ; i++ ) {
                if ( ( i - ladoMask ) < 0 ) {
                    iniMask = 0;
                } else {
                    iniMask = i - ladoMask;
                }
                if ( ( i + ladoMask ) > ( array.length - 1 ) ) {
                    endMask = array.length - 1;
                } else {
                    endMask = i + ladoMask;
                }
                if ( i == 0 || i == (array.length - 1) ) {
                    result[i] = array[i];
                } else {
                    // The end index is exclusive in copyOfRange, hence the +1 to include endMask.
                    float [] aux = Arrays.copyOfRange(array,iniMask,endMask + 1);
                    result[i] = promArrayMask(aux);
                }
            }
            return result;
        }
        return array;
    }

    /**
     * Plain mean; smoothLine always passes at least one element.
     */
    private static float promArrayMask(float[] arrayIn){
        float sum = 0;
        for ( int i = 0 ; i < arrayIn.length ; i++ ){
            sum += arrayIn[i];
        }
        return sum / arrayIn.length;
    }
}
