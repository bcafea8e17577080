/*
 * Holds one spectrometer record: identifying fields (id, name, path, type, date), display and
 * processing parameters, and two measurement arrays. Constructors come in pairs, with and without
 * an id, and with or without the dark and light-minus-dark arrays. The ones without arrays start
 * both as empty arrays rather than null. Helpers turn int and double arrays into comma-separated
 * strings and back, and map boolean flags to 1/0 integers and back, so these fields can be held as
 * plain strings and integers.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import java.util.ArrayList;
import java.util.List;

public class DataSpectrometer {
	public static String OPTION_TYPE_SPECTROMETER = "spectrometer";
	public static String OPTION_TYPE_ABSORBANCE = "absorbance";
	public static String OPTION_TYPE_TRANSMITANCE = "transmitance";
	/**
	 * Delimiter shared by all four converters; split treats it as a regular expression, which a
	 * lone comma matches literally.
	 */
	private static String parser = ",";
	
	private int id;
	private String name;
	private String path;
	private String type;
	private String date;
	
	// parameters data
	private int[] calibration;
	private String cmode;
	private double yMaxValue;
	private boolean isMaxYLock;
	private double smooth;
	private boolean isSmoothApplied;
	private double correctionk;
	/**
	 * Both arrays are stored and returned by reference with no copy, so changes a caller makes to
	 * an array it passed in or got back show up in this record.
	 */
	private double[] darkData;
	private double[] lightMinusDarkData;
	
	public int getId() { return this.id; }
	public void setId(int id) { this.id = id; }
	
	public String getName() { return this.name; }
	public void setName(String name) { this.name = name; }
	
	public String getPath() { return this.path; }
	public void setPath(String path) { this.path = path; }
	
	public String getType() { return this.type; }
	public void setType(String type) { this.type = type; }
	
	public String getDate() { return this.date; }
	public void setDate(String date) { this.date = date; }
	
	public int[] getCalibration() { return this.calibration; }
	public void setCalibration(int[] calibration) { this.calibration = calibration; }
	
	public String getCmode() { return this.cmode; }
	public void setCmode(String cmode) { this.cmode = cmode; }
	
	public double getyMaxValue() { return this.yMaxValue; }
	public void setyMaxValue(double yMax) { this.yMaxValue = yMax; }
	
	public double getSmooth() { return this.smooth; }
	public void setSmooth(double smooth) { this.smooth = smooth; }
	
	public double getCorrectionk() { return this.correctionk; }
	public void setCorrectionk(double correctionk) { this.correctionk = correctionk; }
	
	public boolean getIsMaxYLock() { return this.isMaxYLock; }
	public void setIsMaxYLock(boolean isMaxLock) { this.isMaxYLock = isMaxLock; }
	
	public void setDarkData(double[] darkData) { this.darkData = darkData; }
	public double[] getDarkData( ) { return this.darkData; }
	
	public void setLightMinusDarkDataData(double[] lightMinusDarkData) { this.lightMinusDarkData = lightMinusDarkData; }
	public double[] getLightMinusDarkData( ) { return this.lightMinusDarkData; }
	
	/**
	 * Encodes the lock flag as 1 or 0; intToBoolean turns the 1 back into true.
	 */
	public int getIsMaxYLockInt() {
		if (this.isMaxYLock)
			return 1;
		else
			return 0;
	}
	
	public boolean getIsSmoothApplied() { return this.isSmoothApplied; }
	public void setIsSmoothApplied(boolean isSmoothApplied) { this.isSmoothApplied = isSmoothApplied; }
	
	public int getIsSmoothAppliedInt() {
		if (this.isSmoothApplied)
			return 1;
		else
			return 0;
	}
	
	/**
	 * darkData and lightMinusDarkData start as zero-length arrays here, not null.
	 */
	public DataSpectrometer(int id, String name, String path, String type, String date, int[] calibration, String cmode, double yMaxValue, boolean isMaxYLock, double smooth, boolean isSmoothApplied, double correctionk) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.type = type;
		this.date = date;
		this.calibration = calibration;
		this.cmode = cmode;
		this.yMaxValue = yMaxValue;
		this.isMaxYLock = isMaxYLock;
		this.smooth = smooth;
		this.isSmoothApplied = isSmoothApplied;
		this.correctionk = correctionk;
		this.darkData = new double[0];
		this.lightMinusDarkData = new double[0];
	}
	
	/**
	 * Same as the constructor above but takes no id, so id keeps the default 0 until setId is
	 * called.
	 */
	public DataSpectrometer(String name, String path, String type, String date, int[] calibration, String cmode, double yMaxValue, boolean isMaxYLock, double smooth, boolean isSmoothApplied, double correctionk) {
		this.name = name;
		this.path = path;
		this.type = type;
		this.date = date;
		this.calibration = calibration;
		this.cmode = cmode;
		this.yMaxValue = yMaxValue;
		this.isMaxYLock = isMaxYLock;
		this.smooth = smooth;
		this.isSmoothApplied = isSmoothApplied;
		this.correctionk = correctionk;
		this.darkData = new double[0];
		this.lightMinusDarkData = new double[0];
	}
	
	/**
	 * Takes the two arrays as given, so passing null leaves them null, unlike the constructors
	 * that create empty arrays.
	 */
	public DataSpectrometer(int id, String name, String path, String type, String date, int[] calibration, String cmode, double yMaxValue, boolean isMaxYLock, double smooth, boolean isSmoothApplied, double correctionk, double[] darkData, double[] lightMinusDarkData) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.type = type;
		this.date = date;
		this.calibration = calibration;
		this.cmode = cmode;
		this.yMaxValue = yMaxValue;
		this.isMaxYLock = isMaxYLock;
		this.smooth = smooth;
		this.isSmoothApplied = isSmoothApplied;
		this.correctionk = correctionk;
		this.darkData = darkData;
		this.lightMinusDarkData = lightMinusDarkData;
	}
	
	public DataSpectrometer(String name, String path, String type, String date, int[] calibration, String cmode, double yMaxValue, boolean isMaxYLock, double smooth, boolean isSmoothApplied, double correctionk, double[] darkData, double[] lightMinusDarkData) {
		this.name = name;
		this.path = path;
		this.type = type;
		this.date = date;
		this.calibration = calibration;
		this.cmode = cmode;
		this.yMaxValue = yMaxValue;
		this.isMaxYLock = isMaxYLock;
		this.smooth = smooth;
		this.isSmoothApplied = isSmoothApplied;
		this.correctionk = correctionk;
		this.darkData = darkData;
		this.lightMinusDarkData = lightMinusDarkData;
	}
	
	/**
	 * Joins values with the delimiter in Double.toString form, e.g. {1.5, 2.0} gives "1.5,2.0"; an
	 * empty array gives an empty string.
	 */
	public String convertArrayDoubleToString(double[] arrayDouble) {
		String result ="";
		for (int i = 0; i < arrayDouble.length; i++) {
			if (i == 0)
				result = ""+arrayDouble[i];
			else
				result = result + parser+arrayDouble[i];
		}
		
		return result;
	}
	
	/**
	 * Splits on the delimiter and parses each token, e.g. "1.5,2.0" gives {1.5, 2.0}. split drops
	 * trailing empty tokens, so "1.5," gives {1.5}. An empty string, or an empty middle token as
	 * in "1,,2", reaches parseDouble as "" and throws NumberFormatException.
	 */
	public static double[] convertStringToArrayDouble(String string) {
		ArrayList<Double> listDouble = new ArrayList<Double>();
		String[] stringSplited = string.split(parser);
		for (int i = 0; i < stringSplited.length; i++) {
			double value = Double.parseDouble(stringSplited[i]);
			listDouble.add(value);
		}
		
		return toDoubleArray(listDouble);
	}
	
	/**
	 * Integer counterpart of convertArrayDoubleToString, e.g. {400, 700} gives "400,700".
	 */
	public String convertArrayIntToString(int[] arrayInt) {
		String result ="";
		for (int i = 0; i < arrayInt.length; i++) {
			if (i == 0)			
				result = ""+arrayInt[i];			
			else
				result = result + parser+arrayInt[i];
		}
		
		return result;
	}
	
	/**
	 * Same splitting rules as convertStringToArrayDouble; any token that is not a whole int,
	 * including an empty one or a decimal like "1.0", throws NumberFormatException.
	 */
	public static int[] convertStringToArrayInt(String string) {
		ArrayList<Integer> listInt = new ArrayList<Integer>();
		String[] stringSplited = string.split(parser);
		for (int i = 0; i < stringSplited.length; i++) {			
			int parseInt = Integer.parseInt(stringSplited[i]);
			listInt.add(parseInt);
		}
		
		return toIntArray(listInt);
	}

	/**
	 * Unboxes in list order; a null element throws NullPointerException at intValue.
	 */
	public static int[] toIntArray(List<Integer> list) {
		int[] ret = new int[list.size()];
		for (int i = 0; i < ret.length; i++){
			ret[i] = list.get(i).intValue();
	  	}
	  	return ret;
	}
	
	public static double[] toDoubleArray(List<Double> list) {
		double[] ret = new double[list.size()];
		for (int i = 0; i < ret.length; i++){
			ret[i] = list.get(i).doubleValue();
	  	}
	  	return ret;
	}
	
	/**
	 * Only 1 maps to true; 0 and every other value map to false.
	 */
	public static boolean intToBoolean(int i) {
		if (i == 1)
			return true;
		else
			return false;		
	}
}
