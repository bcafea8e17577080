/*
 * Holds one equation row: a coefficient and a constant, its r value, units, a wavelength and two
 * reference arrays. DBHelper builds one from a cursor with the nine-argument constructor and
 * stores one by reading the getters. The reference arrays are saved as comma-joined text made by
 * convertArrayDoubleToString and read back by convertStringToArrayDouble.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import java.util.ArrayList;
import java.util.List;

public class DataEquation {
    private double[] xReferences;
    private double[] yReferences;
    /**
     * Used as the separator by both conversions. split treats it as a regular expression, which
     * for a comma matches only the comma.
     */
    private static String parser =",";

    public double[] getXReferences() {
        return xReferences;
    }

    public void setXReferences(double[] xReferences) {
        this.xReferences = xReferences;
    }

    public double[] getYReferences() {
        return yReferences;
    }

    public void setYReferences(double[] yReferences) {
        this.yReferences = yReferences;
    }

    public double getR2() {
        return r2;
    }

    public void setR2(double r2) {
        this.r2 = r2;
    }

    private double r2;
    private int id;
    private String name;
    private String units;
    private int wavelength;
    private double coeficient;
    private double constant;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public int getWavelength() {
        return wavelength;
    }

    public void setWavelength(int wavelength) {
        this.wavelength = wavelength;
    }

    public double getCoeficient() {
        return coeficient;
    }

    public void setCoeficient(double coeficient) {
        this.coeficient = coeficient;
    }

    public double getConstant() {
        return constant;
    }

    public void setConstant(double constant) {
        this.constant = constant;
    }

    public DataEquation( int id, String name, String units, int wavelength, double coeficient, double constant, double r2,
                         double[] xReferences, double[] yReferences)
    { 
        this.id = id;
        this.name = name;
        this.units = units;
        this.wavelength = wavelength;
        this.coeficient=coeficient;
        this.constant=constant;
        this.r2 = r2;
        this.xReferences = xReferences;
        this.yReferences = yReferences;
    }

    /**
     * Leaves id at 0, but insertDataEquation does not write the id, so the stored row still gets
     * one from SQLite.
     */
    public DataEquation(String name, String units, int wavelength,
                        double coeficient, double constant, double r2,
                        double[] xReferences, double[] yReferences){

        this.name = name;
        this.units = units;
        this.wavelength = wavelength;
        this.coeficient=coeficient;
        this.constant=constant;
        this.r2 = r2;
        this.xReferences = xReferences;
        this.yReferences = yReferences;
    }

    /**
     * Example: coefficient 1.234, constant -0.5 and r2 0.987 give y=1.23x+-0.50 | r=0.99.
     * String.format uses the default locale, so the decimal mark may be a comma.
     */
    public static String createEquation(double coeficient, double constant, double r2){
        return "y="+String.format("%.2f",(float) coeficient)+"x+"+String.format("%.2f",constant)+" | r="+String.format("%.2f",r2);
    }

    public static String createDetails(String units, int wavelength){
        return "Units: ["+units+"], wl="+wavelength+"[nm]";
    }
    public static double[] toDoubleArray(List<Double> list) {
        double[] ret = new double[list.size()];
        for(int i = 0;i < ret.length;i++)
            ret[i] = list.get(i);
        return ret;
    }

    /**
     * {1.0, 2.5} becomes "1.0,2.5" using Double's default text form; an empty array gives the
     * empty string.
     */
    public String convertArrayDoubleToString( double[] arrayDouble) {
        String result="";

        for (int i = 0; i < arrayDouble.length ; i++) {
            if(i==0){
                result = result+arrayDouble[i];
            }else{
                result = result+parser+arrayDouble[i];
            }
        }

        return result;
    }

    /**
     * "1.0,2.5" gives {1.0, 2.5}. An empty string splits into one empty piece, on which
     * Double.parseDouble throws, so an empty array written by convertArrayDoubleToString cannot be
     * read back. Null input also throws.
     */
    public static double[] convertStringToArrayDouble(String string) {
        ArrayList<Double> listDouble = new ArrayList<Double>();
        String[] stringSplited = string.split(parser);
        for (int i = 0; i < stringSplited.length ; i++) {
            double value = Double.parseDouble(stringSplited[i]);
            listDouble.add(value);
        }
        return toDoubleArray(listDouble);
    }


}
