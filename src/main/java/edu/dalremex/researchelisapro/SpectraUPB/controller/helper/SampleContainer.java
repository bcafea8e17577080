package edu.dalremex.researchelisapro.SpectraUPB.controller.helper;

import java.util.Arrays;

/**
 * A fixed number of sample positions. Each stored value is the mean of nEvaluation readings.
 * Positive infinity marks a position not measured yet, and negative infinity marks a skipped one.
 */
public class SampleContainer {

    private int pointer;
    private float[] samples;
    private int size;
    private int nEvaluation;
    private float[] currentEvaluation; //Evaluaciones temporales de la muestra en curso
    private boolean listen = false;
    private int contEvaluation = 0;
    private SampleKardex parentCardex;

    //Atributos de calculo segun el protocolo
    private float[] valuesPostControl;
    private int[] resultsPostControl;
    public static int valueNegative = -1;
    public static int valuePositive = 1;
    public static int valueUndeterminated = 0;
    /**
     * Integer.MAX_VALUE means no result. It cannot be mistaken for -1, 0 or 1.
     */
    public static int valueNone = Integer.MAX_VALUE;

    //Parametros adicionales
    private int[] transparencies;

    //Valores analisis ELISA de los blancos
    private float controlParameter = 0f;
    private float controlAverage = 0f;
    private float controlStandardDeviation = 0f;




    public SampleContainer(int size, int nEvaluations, SampleKardex parent){

        this.parentCardex = parent;
        this.size = size;
        this.nEvaluation = nEvaluations;
        this.samples = new float[size];
        Arrays.fill(samples, Float.POSITIVE_INFINITY);
        this.currentEvaluation = new float[nEvaluations];
        pointer = 0;

        //Calculos adicionales
        valuesPostControl = new float[size];
        Arrays.fill(valuesPostControl, Float.POSITIVE_INFINITY);

        resultsPostControl = new int[size];
        Arrays.fill(resultsPostControl, SampleContainer.valueNone);

        transparencies = new int[size];
        Arrays.fill(transparencies, valueUndeterminated);
    }


    //Esta funcion permite agregar un valor temporal al contenedor y no se guarda hasta juntar nEvaluation evaluaciones
    //Retorna true una vez se pudo ingresar la muestra, caso contrario retorna false
    public boolean setSampleValue(float value){

        // contEvaluation goes back to 0 after every completed sample, so it stays below
        // nEvaluation. Completing a sample when pointer already equals size writes past samples
        // and throws ArrayIndexOutOfBoundsException.
        currentEvaluation[contEvaluation] = value;

        contEvaluation ++;

        //En el caso de NO ser la ultima evaluacion de la muestra
        if(contEvaluation < nEvaluation){
            return false;

            //EN el caso de ser la ultima evaluacion, se llama a la funcion de promediacion, y posteriormente se guarda
        }else{
            // The counter is reset before storing, so the next reading starts a new sample.
            contEvaluation = 0;
            samples[pointer] = evaluateSamplesSaved(this.currentEvaluation);

            //Agregando parametros extra por protocolo
            if(parentCardex.getProtocol() == SampleKardex.protocol1_comparison){
                setValueProtocol2(samples[pointer], pointer);
            }


            pointer++;
        }

        // listen is cleared only when a sample is complete. Partial readings leave it as it was.
        listen = false;

        //Se puede ingresar la muestra
        return true;
    }

    /**
     * Positions 1 to 3 are the controls, and position 0 is not used. When position 3 is stored,
     * the code computes their mean, their population standard deviation (divided by 3), and mean +
     * 3 SD. For example, 0.10, 0.12, 0.14 give a mean of 0.12, an SD of 0.0163 and a parameter of
     * 0.169.
     */
    private void setValueProtocol2(float valueSample, int pointer){

        if(pointer == 3){

            float valC1 = samples[1];
            float valC2 = samples[2];
            float valC3 = samples[3];

            //Calculo de promedio de controles
            controlAverage = (valC1+valC2+valC3)/3f;

            //Calculo de Desviacion estandar
            controlStandardDeviation = (float) Math.sqrt((Math.pow(valC1 - controlAverage, 2f)+Math.pow(valC2 - controlAverage, 2f)+Math.pow(valC3 - controlAverage, 2f))/3f);

            //Calculo del parametro de control
            controlParameter = controlAverage + controlStandardDeviation*(3f);

        }else if(pointer >= 3){
            float valueRi =  Math.abs(valueSample)/controlParameter;

            valuesPostControl[pointer] = valueRi;

            transparencies[pointer] = getTransparency(valueRi);

            // A ratio below 1 is negative, 1 to 1.5 inclusive is undetermined, and above 1.5 is
            // positive. For example, 0.2/0.169 = 1.18 is undetermined.
            if(valueRi < 1f){
                resultsPostControl[pointer] = valueNegative;
            }else if(valueRi <= 1.5){
                resultsPostControl[pointer] = valueUndeterminated;
            }else if(valueRi > 1.5){
                resultsPostControl[pointer] = valuePositive;
            }
        }



    }

    //Este metodo recibe las secuencias de valores temporales y devuelve su promedio
    private float evaluateSamplesSaved(float[] currentEvaluation) {

        float sumValue = 0f;

        for(int i = 0; i<currentEvaluation.length; i++)
            sumValue+= currentEvaluation[i];

        return sumValue/currentEvaluation.length;
    }

    /**
     * The current position is marked as skipped and the pointer advances. Pending partial readings
     * and transparencies are left as they were. Calling this when pointer already equals size
     * throws ArrayIndexOutOfBoundsException.
     */
    public boolean skipSample() {
        samples[pointer] = Float.NEGATIVE_INFINITY;
        valuesPostControl[pointer] = Float.NEGATIVE_INFINITY;
        resultsPostControl[pointer] = SampleContainer.valueNone;

        //Se devuel true si el contenedor NO ha terminado con su movimiento
        if((pointer + 1) <= size){
            pointer++;
            return true;
        }else
            return false;
    }

    public int getSize() {
        return size;
    }

    public int getPointer() {

        return pointer;
    }

    /**
     * Steps back one position and marks it as not measured. Transparencies and control statistics
     * keep their values, and at pointer 0 nothing changes.
     */
    public int removeLastSample() {

        if(pointer > 0){
            pointer--;
            samples[pointer] = Float.POSITIVE_INFINITY;

            valuesPostControl[pointer] = Float.POSITIVE_INFINITY;
            resultsPostControl[pointer] = SampleContainer.valueNone;
        }

        return pointer;
    }

    public float getSampleValue(int position) {


        // Positions out of range read as positive infinity, the same as unmeasured ones.
        if(position < size && position >= 0){
            return samples[position];
        }else{
            return Float.POSITIVE_INFINITY;
        }
    }

    public float getValuePostControl(int position) {

        // The position is not range-checked here, so it must be between 0 and size-1.
        if(parentCardex.getProtocol() == SampleKardex.protocol1_comparison)
            return valuesPostControl[position];
        else
            return Float.POSITIVE_INFINITY;

    }

    public int getResultPostControl(int position) {

        if(parentCardex.getProtocol() == SampleKardex.protocol1_comparison)
            return resultsPostControl[position];
        else
            return SampleContainer.valueNone;

    }

    public void startListen(){
        listen = true;
    }

    public boolean isListen() {
        return listen;
    }

    /**
     * These getters return the internal arrays themselves, so writes through them change the
     * container.
     */
    public float[] getAllSamplesValues(){
        return this.samples;
    }

    public float[] getAllControlOfSamplesValues() {
        return this.valuesPostControl;
    }

    public int[] getAllResultsOfSamplesValues() {
        return resultsPostControl;
    }

    public int[] getAllTransparencies() {
        return transparencies;
    }

    public float getControlParameter() {
        return controlParameter;
    }
    public float getControlAverage() {
        return controlAverage;
    }
    public float getControlStandardDeviation() {
        return controlStandardDeviation;
    }
    /**
     * Maps a ratio from 0 to 3 linearly onto alpha from 0 to 255, and caps it at 255. For example,
     * 1.5 gives (int)382.5 = 382, and 382/3 = 127.
     */
    private int getTransparency(float value){

        int transparency;

        if(value < 3f){
            transparency = (int)(255f *value)/3;
        }else{
            transparency = 255;
        }

        return transparency;
    }
}
