/*
 * Computes a least-squares line through reference points (x in the given units, y as absorbance)
 * received in the launching Intent, then draws the fitted line and the reference points on a chart
 * with the equation and R underneath. onCreate builds a dense grid of x values across the
 * reference range, evaluates the line on it, and maps each reference to a grid index, because the
 * chart positions entries by index while the real x values stay in arrayValuesX. From the floating
 * buttons the user can export the data and a screenshot as an .xls and a .jpg and send them
 * through an email chooser, save the regression to the database, or open a dialog of saved
 * regressions that relaunches this activity in content mode. The export stores
 * folderTemporaryPath, which the back button later reads to clear the files, and fabSaveClicked
 * carries a pending export across the storage-permission request.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class LinearRegressionActivity extends AppCompatActivity implements View.OnTouchListener {

    private boolean contentMode=false; // content mode, whether contains the content of the previously stored regression
    String folderTemporaryPath=null; // path temporary screenshot and excel file
    private String units; // units of the x value
    private int wavelength; // represents the wavelength when the reading was taken
    /**
     * Reference points from the Intent extras, paired by position: xReferences[i] goes with
     * yReferences[i].
     */
    private float [] xReferences;
    private float [] yReferences;
    /**
     * y references as doubles for the chart, and for each reference the index of the grid point in
     * arrayValuesX it is drawn at.
     */
    double [] yReferencesDouble;
    int [] xValuesIndexReferences;
    double m; // slope
    double b; // intercept

    double r; // correlation coefficient R (square root of R^2)
    /**
     * Smallest and largest reference x; the grid in arrayValuesX runs from minValueX to one step
     * past maxValueX.
     */
    float minValueX;
    float maxValueX;
    /**
     * Display size in pixels, used to size the grid and to place the text views.
     */
    private int widthScreen;
    private int heightScreen;
    private RelativeLayout contentChart;
    private ChartLinearRegression dataChart;

    /**
     * The grid and the fitted line: arrayValuesX[i] is the real x of chart position i, and
     * arrayValuesY[i] = m * arrayValuesX[i] + b.
     */
    private double [] arrayValuesX;
    private double [] arrayValuesY;
    private TextView txtXY;
    private TextView txtEquation;
    String ecuation; // y = mx +b
    String rValue; // text of the correlation coefficient
    /**
     * The last reference toast, kept so that each new touch can cancel it before showing another.
     */
    Toast toast;
    private FloatingActionButton fabExcel;
    private FloatingActionButton fabSaveEquation;
    private FloatingActionButton fabLoadEquation;
    /**
     * Layout parameters of the Excel button; its height sets the bottom margin under the chart and
     * the position of both text views.
     */
    private CoordinatorLayout.LayoutParams fabLayout;
    /**
     * Set when an export is asked for, so that a permission grant arriving later can restart the
     * export.
     */
    private boolean fabSaveClicked=false;
    private boolean permissionStorage;
    private boolean previousSaved=false;
    /**
     * True while the load dialog is in multi-select mode; its long-click, click and delete
     * handlers share this flag.
     */
    private boolean modeMultipleSelect = false;
    /**
     * List view of the load dialog, found once in onCreateDialog and filled again in each
     * onPrepareDialog.
     */
    private ListView dialog_ListView;
    static final int CUSTOM_DIALOG_ID = 0;  // id for dialog

    /**
     * Runs in order: screen size, chart and margins, Intent extras, grid, regression, equation
     * text, line and reference data, then button handlers. The grid must exist before the line
     * values and reference indices are computed, and both must exist before they are given to the
     * chart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen window, so the display metrics read below match the space the layout gets.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_linear_regression);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        contentChart = (RelativeLayout) findViewById(R.id.contentChart);
        widthScreen  = displaymetrics.widthPixels;
        heightScreen = displaymetrics.heightPixels;


        //create a LineChart
        LineChart chart = (LineChart) findViewById(R.id.chart);
        dataChart = new ChartLinearRegression(chart); //contains info lines, format, and sets to the chart
        // Touches on the chart go to onTouch, which shows the reference and line readouts.
        dataChart.lineChart.setOnTouchListener(this);

        // get height fabExcel and set same value to the base of the chart (this distance heigh between the top of the fabExcel to the base of screen)
        fabExcel = (FloatingActionButton) findViewById(R.id.fabExcel);
        fabLayout = (CoordinatorLayout.LayoutParams) fabExcel.getLayoutParams();
        // Integer division; with a button height of 168 and a proportion of 4 this gives 168 + 42
        // = 210 pixels left free under the chart.
        int marginBottom=fabLayout.height+(fabLayout.height/dataChart.getMarginProportionFab());
        dataChart.lineChart.setViewPortOffsets(0, 0, 0, marginBottom );
         createOrChangeTxtLabelAbsorbance();

        // contentMode is true only when this screen was opened from the load dialog; a missing
        // wavelength extra becomes 1.
        contentMode=getIntent().getBooleanExtra("contentMode", false);
        xReferences = getIntent().getFloatArrayExtra("xReferences");
        yReferences = getIntent().getFloatArrayExtra("yReferences");
        units=getIntent().getStringExtra("units");
        wavelength=getIntent().getIntExtra("wavelength",1);

        // get minX and maxX
        float[] minAndMaxValueX = util.getMinAndMaxValuesFromFloatArray(xReferences);
        minValueX=minAndMaxValueX[0];
        maxValueX=minAndMaxValueX[1];

        // Grid step is the x range split into as many parts as the screen is wide, e.g. 400 to 700
        // over 1080 pixels gives about 0.2778 per step.
        double intervalX=getIntervalMinMax(widthScreen, minValueX, maxValueX);  // interval between x values
        // The grid starts at minValueX and keeps adding interval while the last value is still <=
        // maxValueX, so its last value is the first step above maxValueX. This means every
        // reference lies inside the grid. For a width of 1080 it holds about 1082 values. With all
        // references at one x the interval is 0, and the grid is that x alone.
        arrayValuesX=createArrayWithInterval(intervalX, minValueX, maxValueX); // all x values to draw the regression line, divide in the same interval of values to show in the chart
        // Chart x positions are plain indices 0 to n-1, one for each grid value.
        int[] valuesXint= createArrayIntFromArrayDouble(arrayValuesX.length);

        // The fit uses only the reference pairs, not the grid, and R is taken as the square root
        // of R squared, so it is never negative, whatever the sign of m.
        LinearRegression linearRegression = new LinearRegression(util.convertArrayFloatToArrayDouble(xReferences),
                util.convertArrayFloatToArrayDouble(yReferences));
        m=linearRegression.slope();
        b=linearRegression.intercept();
        r = Math.sqrt(linearRegression.R2());


        // Four decimals per coefficient, in the device's default locale; e.g. m = 0.0123456 shows
        // as 0.0123. The trailing spaces separate the equation from R in the shared text.
        ecuation= "y = "+String.format("%.4f", (float) m)+"x + "+String.format("%.4f", (float)b)+"      ";
        rValue="R =" +String.format("%.4f", (float)r);

        createOrChangeTxtEquation(ecuation+rValue);

        arrayValuesY=createArrayYLineEquation(arrayValuesX, m, b);

        // Needs the finished grid: each reference is mapped to the largest grid value not above
        // it.
        xValuesIndexReferences=createArrayIndexXReferences(xReferences, arrayValuesX);

        // The line gets index positions, y values and the real x values; the references get their
        // grid indices and their own y values.
        dataChart.setAllDataPrincipalLine(valuesXint, arrayValuesY, arrayValuesX);

        yReferencesDouble=util.convertArrayFloatToArrayDouble(yReferences);
        dataChart.setAllDataReferenceslLine(xValuesIndexReferences, yReferencesDouble);

        // Both data sets are marked as loaded and the chart is told that its data changed, so it
        // redraws.
        dataChart.setPrincipalDataLoaded();
        dataChart.setReferencesDataLoaded(this, contentChart);
        dataChart.lineChart.notifyDataSetChanged();

        fabExcel = (FloatingActionButton)findViewById(R.id.fabExcel);
        fabExcel.setOnClickListener(new View.OnClickListener() {
            // The flag is raised before the permission check so that onRequestPermissionsResult
            // can click this button again after a grant.
            public void onClick(View v) {
                fabSaveClicked=true;
                boolean permission = false;
                // From API 23 storage permission is checked at run time; below that a permission
                // listed in the manifest is granted at install.
                if(Build.VERSION.SDK_INT>=23) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        permission = true;
                    }
                }else{ // for versions below 6.0, permission is not requested to the user while the app is running
                    permission=true;
                }

                // On success the flag is cleared at once; without permission it stays set until
                // the grant or the refusal dialog handles it.
                if(permission) {
                    exportDataToExcel();
                    fabSaveClicked=false;
                }else{
                    requestPermissions();
                }
            }
        });

        fabSaveEquation = (FloatingActionButton)findViewById(R.id.fabSaveEquation);
        // A regression opened from saved data is shown without the save button, so it cannot be
        // stored a second time from here.
        if(contentMode){
            fabSaveEquation.setVisibility(View.INVISIBLE);
        }
        fabSaveEquation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // input dialog name
                LayoutInflater li = LayoutInflater.from(LinearRegressionActivity.this);
                // Inflated with a null parent because the view is given to the dialog builder,
                // which attaches it.
                View dialogEquation = li.inflate(R.layout.dialog_name_equation, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LinearRegressionActivity.this);
                alertDialogBuilder.setView(dialogEquation);

                final EditText userInput = (EditText) dialogEquation
                    .findViewById(R.id.editTextDialogUserInput);

                // Not cancelable from outside, so the dialog closes only through OK or Cancel.
                alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // get user input and set it to result
                                String nameEquation=userInput.getText().toString();

                                // The name is passed as typed, including an empty one;
                                // saveEquation stores the current m, b, r and references under it.
                                saveEquation(nameEquation);

                                Toast.makeText(LinearRegressionActivity.this, "Data of linear regression "+nameEquation+" saved", Toast.LENGTH_SHORT).show();
                            }
                        })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show(); }
        });

        // load
        fabLoadEquation = (FloatingActionButton)findViewById(R.id.fabLoadEquation);
        // showDialog builds the dialog through onCreateDialog the first time and runs
        // onPrepareDialog before every showing, so the list is reloaded on each press.
        fabLoadEquation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                    showDialog(CUSTOM_DIALOG_ID);

            }
        });

        FloatingActionButton fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setVisibility(View.VISIBLE);
        // Before closing, the files written by an export from this screen are removed; a failure
        // there is logged and does not stop the finish.
        fabBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                System.out.println("##### btn return spectrometer");
                try {
                    // deleting of files in the temporary folder
                    if(folderTemporaryPath!=null){ // only when the temporary folder was used
                        deleteRecursive(folderTemporaryPath);
                    }
                }catch (Exception ex){
                    Log.e("LinearR","Error delete files");
                }

                Toast.makeText(LinearRegressionActivity.this, "Loading...", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("Permission", "Request");
        String s="request Code = "+requestCode+";  ";
        for(int i=0; i<permissions.length; i++) {
            s = s + "p" + i + " = " + permissions[i] + ", ";
        }
        s = s + ";  ";
        for(int i=0; i<grantResults.length; i++) {
            s = s + " granResult" + i + " = " + grantResults[i] + ",";
        }

        // Only WRITE_EXTERNAL_STORAGE is requested, so the first result decides; an interrupted
        // request has none and counts as refused. The request code is not checked.
        if( grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                // After a grant, an export that was waiting is restarted by clicking the Excel
                // button again, which now finds the permission in place.
                permissionStorage=true;
                if(fabSaveClicked) {
                    fabExcel.performClick();
                }
        }else {
            permissionStorage=false;
            // On refusal the dialog's Ok button clears the pending export, so a later grant does
            // not start it.
            DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                if(fabSaveClicked){
                    fabSaveClicked=false;
                }
                }
            };
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("Can not continue");
            dlg.setMessage("The app can not continue without write external storage permission");
            dlg.setCancelable(false);
            dlg.setPositiveButton("Ok", buttonClickListener);
            dlg.create();
            dlg.show();
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with request code 1, and only when it is not granted yet;
     * the answer arrives in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        int PERMISSION_ALL = 1;

        String [] PERMISSIONS ={Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if(!hasPermissions(this, PERMISSIONS))
        {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }else{
            permissionStorage=true;
        }
    }

    /**
     * Returns false as soon as one permission is not granted; below API 23, or with a null context
     * or array, it returns true without checking.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stores the regression as a DataEquation: name, units, wavelength, m, b, r and the reference
     * pairs as doubles, so it can be redrawn later.
     */
    private void saveEquation(String nameEquation){
        // create Object of the regression
        DataEquation dataEquation= new DataEquation(nameEquation, units, wavelength,
                m, b, r,
                util.convertArrayFloatToArrayDouble(xReferences),
                util.convertArrayFloatToArrayDouble(yReferences));
        DBHelper mydb = new DBHelper(this);
        mydb.insertDataEquation(dataEquation);


            // Reads back every stored name and writes each one to the log.
            ArrayList<String> arrayList = mydb.getAllNameDataEquation();
            for(int i=0; i<arrayList.size(); i++){
                String name = arrayList.get(i);
                Log.i("***EQ", i +" = "+name);
            }


    }

    @Override
    protected void onResume(){
        super.onResume(); // Always call the superclass method first

        float maxYValue =dataChart.getMaxYValue();
        float minYValue=dataChart.getMinYValue();

        int widthChart=widthScreen-ChartLinearRegression.borderLeft;
        int heightChart=heightScreen-ChartLinearRegression.borderBottom;
    }

    /**
     * Maps each point linearly into a width by height pixel box and adds a cross image there; e.g.
     * x 540 with minX 0, maxX 1080 and width 1000 lands at 500.
     */
    private void addCrossingsToChart(int[] xValues, double [] yValues, float minX, float maxX, float minY, float maxY, int width, int height){
        for(int i=0; i<xValues.length; i++){
            // x = (valX*pixels)/rangeX
            float realX = (xValues[i]-minX)*width/(maxX-minX);
            float realY = (float)((yValues[i]-minY)*height)/(maxY-minY); // scale from up to down
            ImageView img = new ImageView(this);
            img.setImageResource(R.drawable.cross_img);

            img.setX(realX);
            img.setY(realY);
            Log.d("pixels", "x = "+realX+", y = "+realY);
            contentChart.addView(img);
        }
    }

    private double  getIntervalMinMax(int maxPossibleValues, float min, float max){
        // The difference is taken in double; when min equals max the step is 0.
        return ((double)max-min)/maxPossibleValues;
    }

    private double [] createArrayWithInterval(double interval, float minValue, float maxValue){
        List<Double> list = new ArrayList<Double>();
        double pointer = minValue;
        list.add((double)minValue);
        // The interval > 0 test is what ends the loop for a zero step. The values are built by
        // repeated addition, so rounding can move the last ones by a tiny amount.
        while(pointer<=maxValue && interval>0) {
            pointer=pointer+interval;
            list.add(pointer);
        }
        return util.convertListDoubleToArrayDouble(list);
    }

    /**
     * Returns 0, 1, ..., length-1; only the length is used.
     */
    private int [] createArrayIntFromArrayDouble( int length){
        int [] arrayInt = new int[length];
        for(int i=0; i< length; i++){
            arrayInt[i]=i;
        }
        return arrayInt;
    }

    private double[] createArrayYLineEquation(double [] xValues, double m, double b){
        double [] valuesY = new double[xValues.length];

        for(int i=0; i<xValues.length; i++){
            // e.g. m = 0.002, b = 0.1 and x = 500 give y = 1.1.
            valuesY[i]= xValues[i]*m+b;
        }
        return valuesY;
    }

    /**
     * Both loops rely on xValues rising. For each reference the first grid value that is equal to
     * it or above it ends the search: on equality that index is kept, otherwise the one before it.
     */
    private int [] createArrayIndexXReferences(float [] xReferences, double [] xValues){
        int [] xReferencesIndex=new int [xReferences.length] ;

        for(int i=0; i<xReferences.length; i++){ // go through the references
            for(int f=0; f<xValues.length; f++){ // go through the range of values
                // Grid values are cast to float because the references are floats; grid[0] is
                // minValueX itself, so the smallest reference matches index 0 and no index is -1.
                if(xReferences[i]==(float)xValues[f]){ // if the values are equal then this index is assigned
                    xReferencesIndex[i]=f;
                    break;
                }
                // e.g. a reference of 550 between grid values 549.9 (index f-1) and 550.2 (index
                // f) is drawn at f-1.
                if(xReferences[i]< (float)xValues[f]){ // if the reference is less than the value at f, it lies between f-1 and f
                    xReferencesIndex[i]=(f-1);

                    break;
                }
             }
        }
        return xReferencesIndex;
    }

    /**
     * Places a green text view 500 pixels left of the screen centre, in a 1000 by 100 pixel box,
     * 190 pixels above the screen bottom; later calls only replace the text.
     */
    public void createOrChangeTxtXY2(String stringText){
        if(txtXY==null) {
            System.out.println("### txtXY Creado ");
            txtXY = new TextView(this);
            txtXY.setX(widthScreen/2-500);
            txtXY.setTextColor(Color.GREEN);
            txtXY.setText(stringText);
            txtXY.setTextSize(10);
            txtXY.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(txtXY, 1000,100);

            txtXY.setY(heightScreen - 190 );
            txtXY.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        }else{
            txtXY.setText(stringText);
        }
    }

    /**
     * On the first call, creates the green touch readout as full-width right-aligned text whose
     * top sits at the chart base; later calls only change its text.
     */
    public void createOrChangeTxtXY(String stringText){
        if(txtXY==null){
            float textSize=dataChart.lineChart.getXAxis().getTextSize();
            System.out.println("### txtCreado ");
            txtXY = new TextView(this);
            // Full screen width, so right gravity places the text at the right edge of the screen.
            txtXY.setMinimumWidth(widthScreen);
            txtXY.setGravity(Gravity.RIGHT);
            txtXY.setTextColor(Color.GREEN);
            txtXY.setText(stringText);
            txtXY.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(txtXY);

            // Same offset as the chart's bottom viewport margin in onCreate, so the readout starts
            // where the plot area ends.
            txtXY.setY(heightScreen - (fabLayout.height+(fabLayout.height/dataChart.getMarginProportionFab())) );
            txtXY.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            txtXY.bringToFront();
        }else{
            System.out.println("### txt cambiado ");
            // Text given after creation is parsed as HTML, while the first text is set as plain
            // text.
            txtXY.setText(Html.fromHtml(stringText), TextView.BufferType.SPANNABLE);
        }

    }

    /**
     * White variant with fixed pixel offsets: 500 pixels left of the screen centre, in a 1000 by
     * 100 box, 100 pixels above the screen bottom.
     */
    public void createOrChangeTxtEquation2(String stringText){
        if(txtEquation==null) {
            System.out.println("### txtEquation Creado ");
            txtEquation = new TextView(this);
            txtEquation.setX(widthScreen/2-500);
            txtEquation.setTextColor(Color.WHITE);
            txtEquation.setText(stringText);
            txtEquation.setTextSize(13);
            txtEquation.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(txtEquation, 1000,100);

            txtEquation.setY(heightScreen - 100);
            txtEquation.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        }else{
            txtEquation.setText(stringText);
        }

    }
    /**
     * This creates and updates the txtEquation field; the touch readout has its own view, txtXY.
     * This call creates the view, so the later calls only change its text.
     */
    public void createOrChangeTxtEquation(String stringText){
        // Only the first call builds the view; onCreate makes that call once the chart and
        // fabLayout are set, both of which the position below needs.
        if(txtEquation==null){
            float textSize=dataChart.lineChart.getXAxis().getTextSize();
            System.out.println("### txtCreado ");
            txtEquation = new TextView(this);
            txtEquation.setMinimumWidth(widthScreen);
            txtEquation.setGravity(Gravity.RIGHT);
            txtEquation.setTextColor(Color.WHITE);
            txtEquation.setText(stringText);
            txtEquation.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(txtEquation);

            // The equation sits 10 dp below the start of the chart base margin, under the touch
            // readout, which is placed at that margin with no offset.
            txtEquation.setY(heightScreen - (fabLayout.height+(fabLayout.height/dataChart.getMarginProportionFab()))+ util.convDPtoPixels(10, this) );
            txtEquation.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            txtEquation.bringToFront();

        }else{
            System.out.println("### txt cambiado ");
            // Text given after creation is parsed as HTML.
            txtEquation.setText(Html.fromHtml(stringText), TextView.BufferType.SPANNABLE);
        }

    }

    // label absorbance, letter by letter and vertical
    public void createOrChangeTxtLabelAbsorbance(){
        TextView txtLabelAbsorbance=(TextView)findViewById(R.id.txtLabelAbsorbance);
        // nl is empty, so the letters join into one word; any vertical look comes from the
        // animation applied below.
        String nl="";
        String txtAbs = "A" + nl + "b" + nl + "s" + nl + "o" + nl + "r" + nl + "b" + nl + "a" + nl + "n" + nl + "c" + nl + "e";
        txtLabelAbsorbance.setText(txtAbs);
        txtLabelAbsorbance.setTextColor(Color.WHITE);
        // setFillAfter keeps the animation's end transform after it finishes, so the label stays
        // in its final rotated state.
        RotateAnimation ranim = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.animrotate);
        ranim.setFillAfter(true);
        txtLabelAbsorbance.setAnimation(ranim);
        txtLabelAbsorbance.bringToFront();

    }


    /**
     * Reads the argument as dp and returns it scaled to pixels, cut to an int; with a density of
     * 3.0, an input of 10 gives 30.
     */
    public int convPixelToDP(int pixels){
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, this.getResources().getDisplayMetrics());
        return dp;
    }
    /**
     * Same dp-to-pixel scaling, kept as a float.
     */
    public float convDPtoPixels(int dp){
        Resources r = this.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The chart handles the touch first with its own highlighting, so dataChart.xSelected is
        // read after that handling.
        boolean handledByChart = v.onTouchEvent(event);
        // The previous reference toast is cancelled so that rapid touches do not queue several
        // messages.
        if(toast!=null){
            toast.cancel();
        }
        // -1 means the touch is not near any reference point.
        int indexFromReference = dataChart.getIndexIfIsNearFromReference(event.getX(), event.getY());
        int xIndexReference;
        float yValueReference;
        if(indexFromReference!=-1){
            dataChart.getPositionOfReference(indexFromReference);

            // A reference entry's x is a grid index, so arrayValuesX turns it back into the real x
            // shown in the toast.
            xIndexReference=(int)dataChart.dataReferencesLine.get(indexFromReference).getX();
            yValueReference=dataChart.dataReferencesLine.get(indexFromReference).getY();

            float valueXSelectednm = (float)arrayValuesX[xIndexReference];
            toast=Toast.makeText(getBaseContext(),"Reference "+indexFromReference+": ("+String.format("%.3f", valueXSelectednm)+","+String.format("%.3f", yValueReference)+")",Toast.LENGTH_SHORT);
            toast.show();
        }
        // for X switched
        if(dataChart.xSelected>0){
            // A line entry's x is also a grid index; it is mapped to the real x, and its y, the
            // fitted value, is shown with the units and (A).
            double valueCurrentYselected= dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();
            int indexVal =(int)dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();
            float valueXSelectednm = (float)arrayValuesX[indexVal];
            createOrChangeTxtXY("x = " +String.format("%.3f", valueXSelectednm) +"["+units+"]  y = "+String.format("%.3f", valueCurrentYselected)+"(A)");
        }
        // The chart's own answer is returned, so the touch is not handled a second time.
        return handledByChart;
    }

    //------------------------------------- Export to Excel --------------------------------------------------

    private boolean exportDataToExcel() {

        // One timestamp names both the workbook and the screenshot, so the two files of one export
        // share their name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String currentDateandTime = sdf.format(new Date());

        // The folder sits directly under the external storage root; mkdir creates only this one
        // level, and its result decides whether export goes on.
        folderTemporaryPath = Environment.getExternalStorageDirectory() + File.separator + "tempSpectrometer";
        boolean successFolderCreation=true;
        File folder = new File(folderTemporaryPath);

        if (!folder.exists()) {
            successFolderCreation=folder.mkdir();
        }

        if (successFolderCreation) {
            try {
                // A new file name each second; two exports within the same second would use the
                // same name.
                String fileName = "data_"+currentDateandTime+".xls";
                File file = new File(folder, fileName);

                WorkbookSettings wbSettings = new WorkbookSettings();
                // Workbook locale is fixed rather than taken from the device.
                wbSettings.setLocale(new Locale("en", "EN"));
                WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);


                //Sheet for data collected
                WritableSheet sheetData = workbook.createSheet("Data", 0);
                // Data sheet: row 0 holds headers, and grid point i goes to row i+1 with x in
                // column A and a formula for y in column B.
                Label labelX = new Label(0, 0, "x [" + units + "]");
                Label labelY = new Label(1, 0, "y [Absorbance]");
                sheetData.addCell(labelX);
                sheetData.addCell(labelY);
                Number numberA;

                for(int i=0; i<arrayValuesX.length;i++){
                    // jxl counts rows from 0 but formulas count from 1, so the cell at row index
                    // i+1 is sheet row i+2; for i = 0 the formula reads m*A2+b.
                    numberA = new Number(0, i+1, arrayValuesX[i] );
                    sheetData.addCell(numberA);
                    StringBuffer buf = new StringBuffer();
                    // m and b are written without an exponent (1.0E-4), which a formula cannot hold.
                    buf.append(BigDecimal.valueOf(m).toPlainString()+"*A"+(i+2)+"+"+BigDecimal.valueOf(b).toPlainString());
                    // The formula is placed at column 1 of the same row, so the spreadsheet
                    // computes y from the x beside it.
                    Formula f = new Formula(1, i+1, buf.toString());
                    sheetData.addCell(f);
                }
                //Sheet for references
                WritableSheet sheetReferences = workbook.createSheet("References", 1);
                // References sheet holds the raw x and y pairs in input order, under the same
                // header row layout.
                Label labelXR = new Label(0, 0, "x ["+units+"]");
                Label labelYR = new Label(1, 0, "y [Absorbance]");
                sheetReferences.addCell(labelXR);
                sheetReferences.addCell(labelYR);
                Number numberRxRef;
                Number numberRyRef;

                for(int i=0; i< xReferences.length;i++){
                    numberRxRef = new Number(0, i+1, xReferences[i]);
                    numberRyRef = new Number(1, i+1, yReferences[i]);
                    sheetReferences.addCell(numberRxRef);
                    sheetReferences.addCell(numberRyRef);
                }
                //Sheet for details Equation
                WritableSheet sheet = workbook.createSheet("Equation", 2);
                // Equation sheet holds the equation text in cell A1 and the R text in A2.
                Label labelEq = new Label(0, 0, ecuation);
                sheet.addCell(labelEq);
                Label labelEqR = new Label(0, 1, rValue);
                sheet.addCell(labelEqR);

                //Save data
                workbook.write();
                // The file is complete only after write and close; the toast follows once both
                // have run.
                workbook.close();

                Toast.makeText(getBaseContext(),"Excel created",Toast.LENGTH_SHORT).show();

                //--------------------screenshot
                //Create and save the screenshot
                View v1 = getWindow().getDecorView().getRootView();
                // The drawing cache is switched on only for this capture of the whole window and
                // switched off right after.
                v1.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
                v1.setDrawingCacheEnabled(false);

                String screenshotName="data_"+currentDateandTime+".jpg";
                File imageFile = new File(folder,screenshotName);
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                int quality = 100;
                // JPEG at the highest quality; the stream is flushed and closed before the file is
                // handed to the email step.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
                outputStream.close();

                //send email
                sendEmail(file, imageFile);

            } catch (IOException e) {
                // An I/O failure, in the workbook or the screenshot, ends the export with a
                // dialog; jxl write errors are only printed.
                Log.e("LinearRegression", "Exception in LinearRegression", e);
                showErrorMessageAndContinue("Storage error", "Please ensure that the app has the required permission to read/write external storage");
            } catch (RowsExceededException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Excel","Exception - creation folder");
            showErrorMessageAndContinue("Storage error", "Please ensure that the app has the required permission to read/write external storage");
        }
        // Returns true on every path; the caller does not read the result.
        return true;
    }

    /**
     * Shows a dialog that only its Ok button can close; the screen keeps running afterwards.
     */
    public void showErrorMessageAndContinue(String title, String errorMessage) {
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close dialog
                dialog.dismiss();
            }
        };
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(title);
        dlg.setMessage(errorMessage);
        dlg.setCancelable(false);
        dlg.setPositiveButton("Ok", buttonClickListener);
        dlg.create();
        dlg.show();
    }

    private void sendEmail(File file, File imageFile) {
        // SEND_MULTIPLE carries both attachments, with the equation and R as body text.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        // default recipient address
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"email@example.com"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Linear regression");
        emailIntent.putExtra(Intent.EXTRA_TEXT, ecuation+"   "+rValue);
        // The chooser opens only when both files exist and can be read; otherwise nothing is
        // shown.
        if(file.exists() && file.canRead() && imageFile.exists() && imageFile.canRead()){
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Plain file URIs; the screenshot is added before the workbook.
            Uri uri = Uri.fromFile(file);
            Uri uriImage = Uri.fromFile(imageFile);
            uris.add(uriImage);
            uris.add(uri);
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
        }
    }

    //-----------------------------------------delete files
    void deleteRecursive(String path) {
        // Deletes only the direct entries of the folder; the folder itself stays, and the results
        // of delete() are ignored.
        File dir= new File(path);
        if ( dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    // ------------------------ Load saved equations --------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the load dialog once for CUSTOM_DIALOG_ID and keeps its list view in a field for
        // onPrepareDialog; any other id gives null.
        Dialog dialog = null;
        switch(id) {
            case CUSTOM_DIALOG_ID:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_select_equation);
                dialog.setTitle("Select a equation");
                dialog.setCancelable(true);
                // The dialog can be closed with back or a touch outside it.
                dialog.setCanceledOnTouchOutside(true);
                dialog_ListView = (ListView)dialog.findViewById(R.id.dialoglistEquation);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, so the list, the delete button and all listeners are set up
        // again with fresh database content.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case CUSTOM_DIALOG_ID:
                final Dialog dialogMain=dialog;
                try {
                    final DBHelper mydb = new DBHelper(this);
                    // Three parallel arrays come back; the length of the first decides the empty
                    // message, and all three go to the adapter in this order.
                    final String[][] namesEquationDetails = mydb.getNameEquationDetail();

                    //check if this empty
                    TextView txtEmpty = (TextView) dialog.findViewById(R.id.txtEmpty);
                    if (namesEquationDetails[0].length == 0) {
                        txtEmpty.setVisibility(View.VISIBLE);
                    } else {
                        txtEmpty.setVisibility(View.INVISIBLE);
                    }

                    // The handlers below capture this adapter and mydb, so each showing works on
                    // its own copy of the list.
                    final EquationList adapter = new EquationList(this, namesEquationDetails[0], namesEquationDetails[1], namesEquationDetails[2]);


                    dialog_ListView.setAdapter(adapter);


                    final Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
                    // The delete button starts hidden and appears only once an item is
                    // long-pressed.
                    btnDelete.setVisibility(View.INVISIBLE);

                    // Asks for confirmation; on Yes the selected names are deleted, multi-select
                    // mode ends and the dialog closes, so it rebuilds from the database when shown
                    // again.
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            //Yes button clicked
                                            mydb.deleteDataEquationsNames(adapter.getSelectedNames());
                                            modeMultipleSelect=false;
                                            dialogMain.dismiss();
                                            Toast.makeText(LinearRegressionActivity.this, adapter.sizeSelected()+" item(s) deleted", Toast.LENGTH_SHORT).show();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(LinearRegressionActivity.this);
                            builder.setMessage("Do you want to delete " + adapter.sizeSelected() + " item(s)").setPositiveButton("Yes", dialogClickListener)
                                    .setNegativeButton("No", dialogClickListener).show();
                        }
                    });

                    // A long press enters multi-select and toggles the item; taking away the last
                    // selection leaves the mode and hides the delete button again.
                    dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            modeMultipleSelect = true;
                            btnDelete.setVisibility(View.VISIBLE);
                            if (adapter.isSelectedPosition(position)) {
                                adapter.unsetSelected(position);
                                adapter.notifyDataSetChanged();

                                if (adapter.getSizeOfSelected() == 0) {
                                    modeMultipleSelect = false;
                                    btnDelete.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                adapter.setSelected(position);
                                adapter.notifyDataSetChanged();
                            }
                            // Returning true consumes the long press, so the plain click handler
                            // does not run for it as well.
                            return true;
                        }
                    });

                    dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // In multi-select a click toggles the item the same way a long press
                            // does; otherwise it opens the saved regression.
                            if (modeMultipleSelect == true) {
                                if (adapter.isSelectedPosition(position)) {
                                    adapter.unsetSelected(position);
                                    adapter.notifyDataSetChanged();

                                    if (adapter.getSizeOfSelected() == 0) {
                                        modeMultipleSelect = false;
                                        btnDelete.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    adapter.setSelected(position);
                                    adapter.notifyDataSetChanged();
                                }

                            } else {
                                String name = adapter.getNameIndex(position);

                                // The record is looked up by its displayed name.
                                DataEquation selectDataEquation = mydb.getDataEquation(name);

                                // A new instance of this activity is started in content mode with
                                // the stored references, units and wavelength; it fits m, b and R
                                // again from those references.
                                Intent intentLinearRegression = new Intent(getApplicationContext(), LinearRegressionActivity.class);
                                intentLinearRegression.putExtra("contentMode", true);
                                intentLinearRegression.putExtra("xReferences",
                                    util.convertArrayDoubleToArrayFloat(selectDataEquation.getXReferences()));
                                intentLinearRegression.putExtra("yReferences",
                                    util.convertArrayDoubleToArrayFloat(selectDataEquation.getYReferences()));
                                intentLinearRegression.putExtra("units", selectDataEquation.getUnits());
                                intentLinearRegression.putExtra("wavelength", selectDataEquation.getWavelength());
                                startActivity(intentLinearRegression);

                                Toast.makeText(LinearRegressionActivity.this, "Linear regression " + name + " loaded", Toast.LENGTH_SHORT).show();
                                // The dialog is closed after the new screen is started.
                                dialog.dismiss();

                                // A screen in content mode closes itself, so opening another saved
                                // regression replaces it instead of stacking on it.
                                if(contentMode){ finish();}
                            }
                        }
                    });
                }catch (Exception e){}
                break;

        }
    }
}
