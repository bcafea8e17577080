/*
 * Groups sample containers under a name, a type and a protocol, and sends every sample operation
 * to the container at index 0. The six-argument constructor can build several containers, but this
 * class only ever reads or writes the first. Each container gets this object as its parent and
 * asks it for the protocol whenever a sample is stored. The protocol therefore decides whether
 * comparison values and results are computed.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.helper;

public class SampleKardex {
    public static int typeAbsorbance = 0;
    public static int typeTransmitance = 1;

    public static int protocol1_comparison = 1;
    public static int protocol2_simple = 2;

    private int protocol;
    private String name;
    private int type;
    private int definedSizeCardex;
    private int definedSizeContainers;
    private int pointer = 0;
    /**
     * Both constructors overwrite this default of 3 with their nEvaluations argument.
     */
    private int nEvaluation = 3;
    private SampleContainer[] sampleContainers;

    /**
     * Builds a single container with sizeContainers slots, and each slot stores the average of
     * nEvaluations readings.
     */
    public SampleKardex(int protocol, String name, int type, int sizeContainers, int nEvaluations){

        this.protocol = protocol1_comparison;
        this.name = name;
        this.type = type;
        this.nEvaluation = nEvaluations;
        this.definedSizeContainers = sizeContainers;
        this.definedSizeCardex = 1;
        this.sampleContainers = new SampleContainer[definedSizeCardex];

        for(int i = 0; i<definedSizeCardex; i++){

            SampleContainer newSampleContainer = new SampleContainer(sizeContainers, this.nEvaluation, this);
            sampleContainers[i] = newSampleContainer;
        }

        // The argument replaces the comparison protocol set at the start of the constructor.
        // Containers only read the protocol while storing samples, which happens after
        // construction.
        this.protocol = protocol;

    }

    public SampleKardex(int protocol, String name, int type, int sizeCardex, int sizeContainers, int nEvaluations){

        this.protocol = protocol1_comparison;
        this.name = name;
        this.type = type;
        this.nEvaluation = nEvaluations;
        this.definedSizeContainers = sizeContainers;
        this.definedSizeCardex = sizeCardex;
        this.sampleContainers = new SampleContainer[definedSizeCardex];

        for(int i = 0; i<definedSizeCardex; i++){

            SampleContainer newSampleContainer = new SampleContainer(sizeContainers, this.nEvaluation, this);
            sampleContainers[i] = newSampleContainer;
        }

        this.protocol = protocol;

    }

    //Este metodo devuelve true si se pudo agregar la muestra, caso contrario devuelve false
    public boolean setSampleCurrentContainer(float value){
        return sampleContainers[0].setSampleValue(value);
    }
    public boolean skipSampleCurrentContainer() {
        return sampleContainers[0].skipSample();
    }

    public boolean isCurrentContainerEmpty(){
        if(sampleContainers[0].getPointer() == 0)
            return true;
        return false;
    }

    /**
     * Full means the container pointer equals the configured slot count, for example pointer 8
     * with 8 slots, whether those slots were filled by storing or by skipping.
     */
    public boolean isCurrentContainerFull() {
        if(sampleContainers[0].getPointer() == definedSizeContainers)
            return true;
        return false;
    }

    public int getCurrentContainerPointer() {
        return sampleContainers[0].getPointer();
    }

    public int removeLastSampleInCurrentContainer() {
        return sampleContainers[0].removeLastSample();
    }

    public float getSampleValueCurrentContainer(int position) {
        return sampleContainers[0].getSampleValue(position);
    }

    /**
     * Returns the slot just before the pointer when the pointer is between 1 and the container
     * size, so pointer 2 gives position 1. With nothing stored yet it returns positive infinity,
     * the same marker that empty slots hold.
     */
    public float getPreviousValueOfContainer() {

        int currentPointerSamples = sampleContainers[0].getPointer();

        if((currentPointerSamples > 0)&&((currentPointerSamples)<=sampleContainers[0].getSize())){
            return sampleContainers[0].getSampleValue(currentPointerSamples-1);
        }else{
           return Float.POSITIVE_INFINITY;
        }
    }

    public void currentContainerStartListen(){
        sampleContainers[0].startListen();
    }

    public boolean currentContainerIsListen() {
        return sampleContainers[0].isListen();
    }

    /**
     * Returns the container's own array, so any change the caller makes shows up in the container.
     */
    public float[] getAllSamplesValuesContainer() {
        return sampleContainers[0].getAllSamplesValues();
    }
    public String getname() {
        return name;
    }
    public int getSizeContainers() {
        return definedSizeContainers;
    }
    public int getProtocol() {
        return protocol;
    }
    /**
     * pointer is only ever 0 in this class, so this returns the same container that every other
     * method uses.
     */
    public SampleContainer getCurrentSampleContainer() {
        return sampleContainers[pointer];
    }
}
