/*
 * Narrows each double of an array to float in a new array of the same length. An empty input gives
 * an empty array, and values beyond float range become infinity.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

public class UtilConversion {

    /**
     * Convierte un array de doubles en un array de floats.
     * @param arrayDouble array de objetos "double" que se pretende convertir a float
     * @return array de objetos "float"
     */
    public static float[] convertArrayDoubleToArrayFloat(double[] arrayDouble)
    {
        float[] array = new float[arrayDouble.length];
        for (int i = 0; i < arrayDouble.length; i++) {
            array[i] = (float) arrayDouble[i];
        }
        return array;
    }
}
