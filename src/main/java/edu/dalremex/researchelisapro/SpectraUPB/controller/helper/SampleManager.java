/*
 * Holds at most one current kardex and forwards each call to it, giving callers a single object
 * for a whole sample run. createNewKardex must be called first. Apart from isSampleKardexNull,
 * createNewKardex and removeKardex, every method dereferences the kardex, so it throws
 * NullPointerException while none exists, including after removeKardex.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.helper;

public class SampleManager {
    private SampleKardex currentSampleKardex;

    public SampleManager(){
        currentSampleKardex = null;
    }

    public boolean isSampleKardexNull() {
        if(currentSampleKardex == null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Always builds a one-container kardex, and calling it again discards the previous kardex
     * along with its samples.
     */
    public void createNewKardex(int protocol, String name, int type, int sizeContainers, int nEvaluations){
        currentSampleKardex = new SampleKardex(protocol, name, type, sizeContainers, nEvaluations);
    }

    public boolean setSampleToKardex(float currentValue){
        return currentSampleKardex.setSampleCurrentContainer(currentValue);
    }

    /**
     * The container's boolean result is dropped, so this call does not tell the caller whether the
     * pointer advanced.
     */
    public void skipSampleInCardex() {
        currentSampleKardex.skipSampleCurrentContainer();
    }

    public boolean isCurrentContainerEmpty(){
        return currentSampleKardex.isCurrentContainerEmpty();
    }

    public boolean isCurrentContainerFull() {
        return currentSampleKardex.isCurrentContainerFull();
    }

    public int getCurrentContainerPointer() {
        return currentSampleKardex.getCurrentContainerPointer();
    }

    public int getCurrentProtocol() {
        return currentSampleKardex.getProtocol();
    }

    public int removeLastSampleInCurrentContainer() {
        return currentSampleKardex.removeLastSampleInCurrentContainer();
    }

    public float getValueFromCurrentContainer(int position) {
        return currentSampleKardex.getSampleValueCurrentContainer(position);
    }

    public float getPreviousValuePointerCurrentContainer() {
        return currentSampleKardex.getPreviousValueOfContainer();
    }

    public void currentContainerStartListenValues() {
        currentSampleKardex.currentContainerStartListen();
    }

    public float[] getAllValuesContainerSampleKardex() {
        return currentSampleKardex.getAllSamplesValuesContainer();
    }

    public SampleContainer getCurrentSampleContainerInKardex() {
        return currentSampleKardex.getCurrentSampleContainer();
    }

    public boolean kardexCurrentContainerIsListen() {
        return currentSampleKardex.currentContainerIsListen();
    }

    public void removeKardex() {
        currentSampleKardex = null;
    }

    public String getNameKardex() {
        return currentSampleKardex.getname();
    }

    public int getKardexDefinedSizeContainers() {
        return currentSampleKardex.getSizeContainers();
    }

    /**
     * Skips from the current pointer up to the slot count and returns how many skips were made.
     * With 8 slots and pointer 5 it skips positions 5, 6 and 7 and returns 3, and with a full
     * container it returns 0.
     */
    public int skipAllRemainSamplesCurrentKardex() {
        int c = 0;

        for(int i = currentSampleKardex.getCurrentContainerPointer(); i<currentSampleKardex.getSizeContainers(); i++){
            currentSampleKardex.skipSampleCurrentContainer();
            c++;
        }

        return c;
    }
}
