/*
 * Keeps the app's saved spectrometer records and calibration equations in a two-table SQLite
 * database on the device. SQLiteOpenHelper calls onCreate the first time the database is opened
 * and onUpgrade when DATABASE_VERSION rises. After that, each public method opens the database on
 * demand through getReadableDatabase or getWritableDatabase. Writes copy fields from
 * DataSpectrometer or DataEquation into ContentValues, turning arrays into comma-joined text with
 * the objects' own converters. Reads either rebuild those objects from a cursor row or gather
 * columns into lists and parallel String arrays for list screens. Most lookups and deletes match
 * on the name column; update and one cursor lookup match on id.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, and onUpgrade
     * drops both tables, so every saved record and equation is lost.
     */
    public static final int DATABASE_VERSION = 9;
    public static final String DATABASE_NAME = "SpectrometerUPB.db";

    /**
     * These constants serve as the CREATE column names, the ContentValues keys and the
     * getColumnIndex lookups. An existing table keeps its old columns after a rename unless
     * DATABASE_VERSION is also raised, because onCreate only creates tables that are missing.
     */
    public static final String SPC_TABLE_NAME = "spectrometer";
    public static final String SPC_ID = "id";
    public static final String SPC_IMAGE_NAME = "name";
    public static final String SPC_PATH = "path";
    public static final String SPC_TYPE = "type";
    public static final String SPC_DATE = "date";
    public static final String SPC_ARRAY_CALIBRATION = "calibration";
    public static final String SPC_MODE_CALIBRATION = "cmode";
    public static final String SPC_MAXY = "ymaxvalue";
    public static final String SPC_ISMAXYLOCK = "ismaxylock";
    public static final String SPC_SMOOTH = "smooth";
    public static final String SPC_ISSMOOTHAPPLIED = "issmoothapplied";
    public static final String SPC_CORRECTION_K = "correctionk";
    /**
     * Both columns hold comma-joined text of doubles. Only insertDataSpectrometer writes them, and
     * only getDataSpectrometerAbsTrans reads them back.
     */
    public static final String SPC_DARK_DATA = "darkdata";
    public static final String SPC_LIGHT_MINUS_DARK_DATA = "lightminusdarkdata";


    /**
     * Column names for the equation table, whose coefficient and constant are printed by
     * DataEquation.createEquation as y=coefficient x+constant.
     */
    public static final String EQ_TABLE_NAME = "equation";
    public static final String EQ_ID = "id";
    public static final String EQ_NAME = "name";
    public static final String EQ_UNITS = "units";
    public static final String EQ_WAVELENGTH = "wavelength";
    public static final String EQ_COEFICIENT = "coeficient";
    public static final String EQ_CONSTANT = "constant";
    public static final String EQ_R2 = "r"; //pearson coefficient (r)
    public static final String EQ_X_REFERENCES = "xReferences";
    public static final String EQ_Y_REFERENCES = "yReferences";


    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both ids are declared integer primary key, so SQLite assigns them itself when an insert
        // leaves them out, as both insert methods do. Arrays are kept in text columns and the lock
        // and smooth flags in integer columns.
        String CREATE_SPC_TABLE = "CREATE TABLE IF NOT EXISTS " + SPC_TABLE_NAME + "(" +
                SPC_ID +" integer primary key," +
                SPC_IMAGE_NAME+" text," +
                SPC_PATH+" text," +
                SPC_TYPE+" text," +
                SPC_DATE+" text," +
                SPC_ARRAY_CALIBRATION+" text," +
                SPC_MODE_CALIBRATION+" text,"+
                SPC_MAXY+" real,"+
                SPC_ISMAXYLOCK+" integer,"+
                SPC_SMOOTH+" integer,"+
                SPC_ISSMOOTHAPPLIED+" integer,"+
                SPC_CORRECTION_K+" real,"+
                SPC_DARK_DATA+" text,"+
                SPC_LIGHT_MINUS_DARK_DATA+" text"+
                ");";
        db.execSQL(CREATE_SPC_TABLE);

        String CREATE_EQ_TABLE = "CREATE TABLE IF NOT EXISTS " + EQ_TABLE_NAME + "(" +
                EQ_ID + " integer primary key," +
                EQ_NAME+" text," +
                EQ_UNITS + " text," +
                EQ_WAVELENGTH + " integer," +
                EQ_COEFICIENT + " real," +
                EQ_CONSTANT + " real," +
                EQ_R2 + " real,"+
                EQ_X_REFERENCES+" text,"+
                EQ_Y_REFERENCES+" text"+
                ");";
        db.execSQL(CREATE_EQ_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards all stored rows in both tables instead of migrating them, then
        // rebuilds the current schema. oldVersion and newVersion are not consulted.
        db.execSQL("DROP TABLE IF EXISTS "+SPC_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+EQ_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Adds a new spectrometer row from every field of data, including the dark and
     * light-minus-dark arrays. The id is left out, so SQLite assigns one. The row id or -1 that
     * db.insert returns is not passed on, and the method returns true in both cases.
     */
    public boolean insertDataSpectrometer  (DataSpectrometer data)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(SPC_IMAGE_NAME, data.getName());
        contentValues.put(SPC_PATH,data.getPath());
        contentValues.put(SPC_TYPE,data.getType());
        contentValues.put(SPC_DATE,data.getDate());

        // Calibration is an int array and goes through the int converter. The ...Int getters
        // supply integers, which intToBoolean turns back into booleans on read.
        contentValues.put(SPC_ARRAY_CALIBRATION,data.convertArrayIntToString(data.getCalibration()));
        contentValues.put(SPC_MODE_CALIBRATION,data.getCmode());
        contentValues.put(SPC_MAXY,data.getyMaxValue());
        contentValues.put(SPC_ISMAXYLOCK,data.getIsMaxYLockInt());
        contentValues.put(SPC_SMOOTH,data.getSmooth());
        contentValues.put(SPC_ISSMOOTHAPPLIED,data.getIsSmoothAppliedInt());
        contentValues.put(SPC_CORRECTION_K,data.getCorrectionk());
        contentValues.put(SPC_DARK_DATA, data.convertArrayDoubleToString(data.getDarkData()));
        contentValues.put(SPC_LIGHT_MINUS_DARK_DATA, data.convertArrayDoubleToString(data.getLightMinusDarkData()));

        db.insert(SPC_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Adds an equation row without writing data's id, so a DataEquation built with the constructor
     * that omits id still gets a key from SQLite. The result of db.insert is not passed on, and
     * true is returned either way.
     */
    public boolean insertDataEquation  (DataEquation data)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(EQ_NAME, data.getName());
        contentValues.put(EQ_UNITS, data.getUnits());
        contentValues.put(EQ_WAVELENGTH, data.getWavelength());
        contentValues.put(EQ_COEFICIENT,data.getCoeficient());
        contentValues.put(EQ_CONSTANT,data.getConstant());
        contentValues.put(EQ_R2,data.getR2());

        contentValues.put(EQ_X_REFERENCES,data.convertArrayDoubleToString(data.getXReferences()));
        contentValues.put(EQ_Y_REFERENCES,data.convertArrayDoubleToString(data.getYReferences()));

        db.insert(EQ_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Returns the raw cursor for the row with this id, which is empty if there is no such row. The
     * caller owns the cursor and must close it. Because the id is an int, concatenating it into
     * the SQL can only insert a number.
     */
    public Cursor getDataSpectrometer(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from "+SPC_TABLE_NAME+" where "+SPC_ID+"="+id;
        return db.rawQuery( query, null);
    }

    /**
     * Counts only the spectrometer table; equations are not included.
     */
    public int numberOfRows()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, SPC_TABLE_NAME);
    }


    /**
     * Rewrites the row whose id equals data.getId(), so data must carry the stored id, for example
     * one loaded by getDataSpectrometer(String). The dark and light-minus-dark columns are not put
     * into the ContentValues, so they keep their stored text. If no row has that id, nothing
     * changes and true is still returned.
     */
    public boolean updateDataSpectrometer (DataSpectrometer data)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(SPC_IMAGE_NAME, data.getName());
        contentValues.put(SPC_PATH,data.getPath());
        contentValues.put(SPC_TYPE,data.getType());
        contentValues.put(SPC_DATE,data.getDate());

        contentValues.put(SPC_ARRAY_CALIBRATION,data.convertArrayIntToString(data.getCalibration()));
        contentValues.put(SPC_MODE_CALIBRATION,data.getCmode());
        contentValues.put(SPC_MAXY,data.getyMaxValue());
        contentValues.put(SPC_ISMAXYLOCK,data.getIsMaxYLockInt());
        contentValues.put(SPC_SMOOTH,data.getSmooth());
        contentValues.put(SPC_ISSMOOTHAPPLIED,data.getIsSmoothAppliedInt());
        contentValues.put(SPC_CORRECTION_K,data.getCorrectionk());

        db.update(SPC_TABLE_NAME, contentValues, SPC_ID+" =?", new String[] {Integer.toString(data.getId())} );
        return true;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that id.
     */
    public Integer deleteDataSpectrometer (Integer id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(SPC_TABLE_NAME,
                SPC_ID+" = ? ", 
                new String[] { Integer.toString(id) });
    }

    /**
     * Deletes every row with this name, so duplicate names are removed together, and returns the
     * count of removed rows.
     */
    public Integer deleteDataSpectrometer (String name)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(SPC_TABLE_NAME,
                SPC_IMAGE_NAME+" = ? ",
                new String[] { name });
    }

    /**
     * If name equals util.NAME_EQUATION_INMORTAL, the method returns 1 without opening the
     * database, so that equation stays stored. Any other name deletes all equation rows that carry
     * it. name must not be null, because equals is called on it.
     */
    public Integer deleteDataEquation (String name)
    {
        if(name.equals(util.NAME_EQUATION_INMORTAL)){
            return 1;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(EQ_TABLE_NAME,
                EQ_NAME+" = ? ",
                new String[] { name });
    }

    /**
     * Deletes one name per delete call. A name with no match removes nothing and the loop goes on;
     * the per-call counts are dropped.
     */
    public void deleteDataSpectrometerNames(String[] names)
    {
        for (int i=0; i<names.length; i++){
            deleteDataSpectrometer(names[i]);

        }
    }

    /**
     * Each name goes through deleteDataEquation, so util.NAME_EQUATION_INMORTAL is skipped even
     * when the full list of names is passed.
     */
    public void deleteDataEquationsNames(String[] names)
    {
        for (int i=0; i<names.length; i++){
                deleteDataEquation(names[i]);
        }
    }

    /**
     * Loads the first row with this name into a DataSpectrometer without the dark and
     * light-minus-dark arrays. The name must exist: on an empty result moveToFirst returns false
     * and the column reads then throw. With duplicate names, only the first row SQLite returns is
     * used.
     */
    public DataSpectrometer getDataSpectrometer(String name)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res =  db.rawQuery( "select * from "+SPC_TABLE_NAME+" where "+SPC_IMAGE_NAME+"= ?; ", new String[]{name});
        res.moveToFirst();

        // Values are passed in the order the constructor takes them. The calibration text is
        // parsed back into ints and the two flag integers into booleans.
        DataSpectrometer data = new DataSpectrometer(res.getInt(res.getColumnIndex(SPC_ID)),
                res.getString(res.getColumnIndex(SPC_IMAGE_NAME)),
                res.getString(res.getColumnIndex(SPC_PATH)),
                res.getString(res.getColumnIndex(SPC_TYPE)),
                res.getString(res.getColumnIndex(SPC_DATE)),
                DataSpectrometer.convertStringToArrayInt(res.getString(res.getColumnIndex(SPC_ARRAY_CALIBRATION))),
                res.getString(res.getColumnIndex(SPC_MODE_CALIBRATION)),
                res.getDouble(res.getColumnIndex(SPC_MAXY)),
                DataSpectrometer.intToBoolean(res.getInt(res.getColumnIndex(SPC_ISMAXYLOCK))),
                res.getDouble(res.getColumnIndex(SPC_SMOOTH)),
                DataSpectrometer.intToBoolean(res.getInt(res.getColumnIndex(SPC_ISSMOOTHAPPLIED))),
                res.getDouble(res.getColumnIndex(SPC_CORRECTION_K)));
        // The cursor is closed only after every value has been copied out of it.
        res.close();
        return data;
    }

    /**
     * Uses the same lookup and precondition as getDataSpectrometer(String). It also parses the
     * dark and light-minus-dark text into double arrays and passes them to the longer
     * DataSpectrometer constructor.
     */
    public DataSpectrometer getDataSpectrometerAbsTrans(String name)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res =  db.rawQuery( "select * from "+SPC_TABLE_NAME+" where "+SPC_IMAGE_NAME+"= ?; ", new String[]{name});
        res.moveToFirst();

        DataSpectrometer data = new DataSpectrometer(res.getInt(res.getColumnIndex(SPC_ID)),
                res.getString(res.getColumnIndex(SPC_IMAGE_NAME)),
                res.getString(res.getColumnIndex(SPC_PATH)),
                res.getString(res.getColumnIndex(SPC_TYPE)),
                res.getString(res.getColumnIndex(SPC_DATE)),
                DataSpectrometer.convertStringToArrayInt(res.getString(res.getColumnIndex(SPC_ARRAY_CALIBRATION))),
                res.getString(res.getColumnIndex(SPC_MODE_CALIBRATION)),
                res.getDouble(res.getColumnIndex(SPC_MAXY)),
                DataSpectrometer.intToBoolean(res.getInt(res.getColumnIndex(SPC_ISMAXYLOCK))),
                res.getDouble(res.getColumnIndex(SPC_SMOOTH)),
                DataSpectrometer.intToBoolean(res.getInt(res.getColumnIndex(SPC_ISSMOOTHAPPLIED))),
                res.getDouble(res.getColumnIndex(SPC_CORRECTION_K)),
                DataSpectrometer.convertStringToArrayDouble(res.getString(res.getColumnIndex(SPC_DARK_DATA))),
                DataSpectrometer.convertStringToArrayDouble(res.getString(res.getColumnIndex(SPC_LIGHT_MINUS_DARK_DATA))));
        res.close();
        return data;
    }

    /**
     * Loads the first equation row with this name and parses the two reference columns with
     * DataEquation.convertStringToArrayDouble. The name must exist, and both reference columns
     * must hold at least one number, because an empty or null string fails to parse there.
     */
    public DataEquation getDataEquation(String name)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+EQ_TABLE_NAME+" where "+EQ_NAME+"= ?; ", new String[]{name});
        res.moveToFirst();

        DataEquation data = new DataEquation(res.getInt(
                res.getColumnIndex(EQ_ID)),
                res.getString(res.getColumnIndex(EQ_NAME)),
                res.getString(res.getColumnIndex(EQ_UNITS)),
                res.getInt(res.getColumnIndex(EQ_WAVELENGTH)),
                res.getDouble(res.getColumnIndex(EQ_COEFICIENT)),
                res.getDouble(res.getColumnIndex(EQ_CONSTANT)),
                res.getDouble(res.getColumnIndex(EQ_R2)),
                DataEquation.convertStringToArrayDouble(res.getString(res.getColumnIndex(EQ_X_REFERENCES))),
                DataEquation.convertStringToArrayDouble(res.getString(res.getColumnIndex(EQ_Y_REFERENCES)))

        );

        res.close();
        return data;
    }

    /**
     * Collects the name column of every spectrometer row. On an empty table isAfterLast is already
     * true after moveToFirst, so an empty list is returned. No ORDER BY is given, so the order is
     * whatever SQLite returns.
     */
    public ArrayList<String> getAllNameDataSpectrometer() {
        ArrayList<String> arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+SPC_TABLE_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            arrayList.add(res.getString(res.getColumnIndex(SPC_IMAGE_NAME)));
            res.moveToNext();
        }
        res.close();
        return arrayList;
    }

    /**
     * Same cursor walk as getAllNameDataSpectrometer, over the equation table.
     */
    public ArrayList<String> getAllNameDataEquation() {
        ArrayList<String> arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+EQ_TABLE_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            arrayList.add(res.getString(res.getColumnIndex(EQ_NAME)));
            res.moveToNext();
        }
        res.close();
        return arrayList;
    }

    /**
     * Same cursor walk, collecting the path column of every spectrometer row.
     */
    public ArrayList<String> getAllPathPhotoSpectrometer() {
        ArrayList<String> arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+SPC_TABLE_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            arrayList.add(res.getString(res.getColumnIndex(SPC_PATH)));
            res.moveToNext();
        }
        res.close();
        return arrayList;
    }

    /**
     * Returns a 2 x n table in which allData[0][i] and allData[1][i] are the name and path of the
     * same row, because both lists are filled in one pass. With three rows the result is
     * {{n1,n2,n3},{p1,p2,p3}}; an empty table yields two empty arrays.
     */
    public String[][] getNameAndPathDataSpectrometer() {   //arreglo para la lista de la biblioteca
        ArrayList<String> arrayListName = new ArrayList<>();
        ArrayList<String> arrayListPath = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+SPC_TABLE_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            arrayListName.add(res.getString(res.getColumnIndex(SPC_IMAGE_NAME)));
            arrayListPath.add(res.getString(res.getColumnIndex(SPC_PATH)));
            res.moveToNext();
        }
        res.close();

           int sizeArray = arrayListName.size();
           String[] namePhotos = new String[sizeArray];
           // The target array is sized to the list, so toArray fills that array and returns it.
           namePhotos = arrayListName.toArray(namePhotos);

           sizeArray = arrayListPath.size();
           String[] dataPath = new String [sizeArray];
           dataPath = arrayListPath.toArray(dataPath);
       // The inner arrays allocated here are replaced just below by the name and path arrays.
       String[][] allData = new String[2][dataPath.length];  //1 size = nombre [] path []
           allData[0]= namePhotos;
           allData[1]= dataPath;

        return allData;
    }

    /**
     * Works like getNameAndPathDataSpectrometer, with a third row holding the type column, so
     * allData[2][i] is the type of the record at index i.
     */
    public String[][] getNamePathTypeSpectrometer() {   //arreglo para la lista de la biblioteca
        ArrayList<String> arrayListName = new ArrayList<>();
        ArrayList<String> arrayListPath = new ArrayList<>();
        ArrayList<String> arrayListType = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+SPC_TABLE_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            arrayListName.add(res.getString(res.getColumnIndex(SPC_IMAGE_NAME)));
            arrayListPath.add(res.getString(res.getColumnIndex(SPC_PATH)));
            arrayListType.add(res.getString(res.getColumnIndex(SPC_TYPE)));
            res.moveToNext();
        }
        res.close();

           int sizeArray = arrayListName.size();
           String[] namePhotos = new String[sizeArray];
           namePhotos = arrayListName.toArray(namePhotos);

           sizeArray = arrayListPath.size();
           String[] dataPath = new String [sizeArray];
           dataPath = arrayListPath.toArray(dataPath);

           sizeArray = arrayListType.size();
           String[] dataType = new String [sizeArray];
           dataType = arrayListType.toArray(dataType);

           String[][] allData = new String[3][dataPath.length];  //1 size = nombre [] path [] type[]
           allData[0]= namePhotos;
           allData[1]= dataPath;
           allData[2]= dataType;

        return allData;
    }

    public String[][] getNamePathTypeSpectrometerWithoutAbsTrans() {   //arreglo para la lista de la biblioteca
        ArrayList<String> arrayListName = new ArrayList<>();
        ArrayList<String> arrayListPath = new ArrayList<>();
        ArrayList<String> arrayListType = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Keeps only rows whose type equals DataSpectrometer.OPTION_TYPE_SPECTROMETER, with the
        // constant pasted between single quotes into the SQL. Rows with a NULL type fail the
        // comparison and are left out.
        Cursor res =  db.rawQuery( "select * from "+SPC_TABLE_NAME+" WHERE "+SPC_TYPE+" = '"+DataSpectrometer.OPTION_TYPE_SPECTROMETER+"';", null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            arrayListName.add(res.getString(res.getColumnIndex(SPC_IMAGE_NAME)));
            arrayListPath.add(res.getString(res.getColumnIndex(SPC_PATH)));
            arrayListType.add(res.getString(res.getColumnIndex(SPC_TYPE)));
            res.moveToNext();
        }
        res.close();

        int sizeArray = arrayListName.size();
        String[] namePhotos = new String[sizeArray];
        namePhotos = arrayListName.toArray(namePhotos);

        sizeArray = arrayListPath.size();
        String[] dataPath = new String [sizeArray];
        dataPath = arrayListPath.toArray(dataPath);

        sizeArray = arrayListType.size();
        String[] dataType = new String [sizeArray];
        dataType = arrayListType.toArray(dataType);

        String[][] allData = new String[3][dataPath.length];  //1 size = nombre [] path [] type[]
        allData[0]= namePhotos;
        allData[1]= dataPath;
        allData[2]= dataType;

        return allData;
    }

    public String[][] getNamePathTypeSpectrometerOnlyAbsTrans() {   //arreglo para la lista de la biblioteca
        ArrayList<String> arrayListName = new ArrayList<>();
        ArrayList<String> arrayListPath = new ArrayList<>();
        ArrayList<String> arrayListType = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Selects the rows whose type differs from OPTION_TYPE_SPECTROMETER. In SQL a comparison
        // with NULL is not true, so rows with a NULL type appear neither here nor in
        // getNamePathTypeSpectrometerWithoutAbsTrans.
        Cursor res =  db.rawQuery( "select * from "+SPC_TABLE_NAME+" where "+SPC_TYPE+" <> '"+DataSpectrometer.OPTION_TYPE_SPECTROMETER+"';", null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            arrayListName.add(res.getString(res.getColumnIndex(SPC_IMAGE_NAME)));
            arrayListPath.add(res.getString(res.getColumnIndex(SPC_PATH)));
            arrayListType.add(res.getString(res.getColumnIndex(SPC_TYPE)));
            res.moveToNext();
        }
        res.close();

        int sizeArray = arrayListName.size();
        String[] namePhotos = new String[sizeArray];
        namePhotos = arrayListName.toArray(namePhotos);

        sizeArray = arrayListPath.size();
        String[] dataPath = new String [sizeArray];
        dataPath = arrayListPath.toArray(dataPath);

        sizeArray = arrayListType.size();
        String[] dataType = new String [sizeArray];
        dataType = arrayListType.toArray(dataType);

        String[][] allData = new String[3][dataPath.length];  //1 size = nombre [] path [] type[]
        allData[0]= namePhotos;
        allData[1]= dataPath;
        allData[2]= dataType;

        return allData;
    }
    /**
     * Builds three parallel arrays for the equation list: the names, the equation text from
     * DataEquation.createEquation, and the units and wavelength text from createDetails. Index i
     * in each array refers to the same row.
     */
    public String[][] getNameEquationDetail() {   //arreglo para la lista de la biblioteca
        ArrayList<String> arrayListNames = new ArrayList<>();
        ArrayList<String> arrayListEquation = new ArrayList<>();
        ArrayList<String> arrayListDetails = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+EQ_TABLE_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            arrayListNames.add(res.getString(res.getColumnIndex(EQ_NAME)));

            // A NULL units value comes back as null, and createDetails then prints the word null.
            String units = (res.getString(res.getColumnIndex(EQ_UNITS)));
            int wavelength = res.getInt(res.getColumnIndex(EQ_WAVELENGTH));
            double coeficient = res.getDouble(res.getColumnIndex(EQ_COEFICIENT));
            double constant = res.getDouble(res.getColumnIndex(EQ_CONSTANT));
            double r2 = res.getDouble(res.getColumnIndex(EQ_R2));
            arrayListEquation.add(DataEquation.createEquation(coeficient, constant, r2));
            arrayListDetails.add(DataEquation.createDetails(units, wavelength));

            res.moveToNext();
        }
        res.close();

        String[][] allData = new String[3][arrayListNames.size()];  //names [] equations [] details []

        String[] names = new String[arrayListNames.size()];
        names = arrayListNames.toArray(names);

        String[] equations = new String[arrayListEquation.size()];
        equations = arrayListEquation.toArray(equations);

        String[] details = new String[arrayListDetails.size()];
        details = arrayListDetails.toArray(details);


        allData[0]= names;
        allData[1]= equations;
        allData[2]= details;

        return allData;
    }


}
