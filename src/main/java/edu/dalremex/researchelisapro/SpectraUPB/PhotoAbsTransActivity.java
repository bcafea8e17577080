/*
 * Shows a spectrum (absorbance or transmittance) computed from a cropped spectrometer image on a
 * line chart with gray, red, green and blue series. Its inputs come from one of two sources. A
 * live session gets intent extras and arrays held by the application object. A saved session gets
 * a database record plus the image file. Each redraw converts the crop to gray, sums every pixel
 * column into one row, and turns each index into a value using the dark and light-minus-dark
 * references and a correction factor. It then caps infinities, optionally smooths, and plots. Held
 * plus/minus buttons start worker threads that keep adjusting the locked maximum or the correction
 * factor while a shared synchronized flag stays true. Save writes a JPEG and a database row. Load
 * lists saved records and reopens this activity on one of them.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.shchurov.horizontalwheelview.HorizontalWheelView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class PhotoAbsTransActivity extends AppCompatActivity implements View.OnTouchListener{


    /**
     * Root layout; it is made clickable and given this activity as touch listener so touches
     * outside the chart also reach onTouch.
     */
    RelativeLayout layout;
    TextView txtXY, txtNanometers;
    TextView textChart;
    ChartMP dataChart;
    private TextView txtValuesXY;
    private FloatingActionButton fabSave;
    /**
     * True when the activity was opened from the saved-spectra list ("isContentMode" extra); data
     * then comes from the database and the save button is hidden.
     */
    private boolean modeContentPhoto=false;
    /**
     * Set only in content mode, where just the gray channel was stored; it makes onCreate disable
     * the green series on the chart.
     */
    private boolean onlyGrayData=false;
    /**
     * Screen size in pixels read once in onCreate; it drives the wheel scale, label widths and
     * label positions.
     */
    private int anchoPantalla, altoPantalla;
    /**
     * In content mode, the database record name used to look the spectrum up.
     */
    private String namePhoto="none";
    /**
     * In content mode, the full image path; the file must exist for the image and references to be
     * loaded.
     */
    private String completePath="none";
    /**
     * Capture rectangle from the intent, each part defaulting to 1 when absent; it becomes
     * rectCaptura.
     */
    private int rectX, rectY, rectWidth, rectHeight;
    /**
     * Layout params of the save button; its height sizes the chart's bottom offset and places the
     * overlay labels.
     */
    private CoordinatorLayout.LayoutParams fabLayout;
    /**
     * Calibration references of a loaded record; references[0] and references[1] feed
     * evaluateReferencesStatic in content mode.
     */
    private int[] references;
    /**
     * Calibration mode of a loaded record, compared against the mercury normal and compact options
     * to pick the isNormal flag.
     */
    private String calibrationMode="";
    /**
     * True in the load dialog while at least one item has been chosen by long click; taps then
     * toggle selection instead of opening a spectrum.
     */
    private boolean modeMultipleSelect=false;
    float zoomFactor = 1.0f;
    private boolean permissionStorage;
    private boolean isPictureTaked=false;
    /**
     * isMaxLocked is only read here and is not reassigned in this class. fabSaveClicked and
     * fabLoadClicked remember which button asked for storage permission, so
     * onRequestPermissionsResult can repeat that click once permission is granted.
     */
    private boolean isMaxLocked=true, fabSaveClicked=false, fabLoadClicked=false;
    /**
     * Set after a save from this screen; the back button then leaves without asking to save.
     */
    private boolean previousSaved=false;
    private boolean isAbsorbance=true;
    /**
     * maxLockedValue is the maximum currently applied and shown. Each mode keeps its own lock so
     * switching modes restores it. NEGATIVE_INFINITY for absorbance means not fixed yet, so the
     * first drawing takes the chart's own maximum; transmittance starts at 120.
     */
    private double maxLockedValue=0, maxLockAbsorbance = Double.NEGATIVE_INFINITY, maxLockTransmitance=120;
    /**
     * Smoothing parameter passed to util.smoothLine; it comes from the intent (default 30) or the
     * stored record, and the wheel changes it.
     */
    private int smooth =0;
    private boolean isSmoothApplied=true;
    /**
     * Correction factor handed to the util absorbance/transmittance functions as a float; the
     * correction buttons move it with no bound.
     */
    private double correctionk=1;
    /**
     * Fraction of the screen width used as the image area's height. For example, 0.8 on a 1080 px
     * wide screen reserves 864 px above the chart.
     */
    private double proporcion;
    private ImageView recorteView;
    private TextView txtCorrectionValue, txtMaxLock;
    private ListView dialog_ListView;
    /**
     * Divisors used by getRealValue to rescale rectangle coordinates to a decoded bitmap's size.
     */
    private int wCamera,hCamera;
    /**
     * Gray-channel references indexed by column. Every index drawn reads them, so they must be at
     * least as long as the drawn profile.
     */
    double[] darkValues, ligthMinusDarkValues;
    FloatingActionButton fabBack,fabLoadPhoto, fabSavePhoto,fabMinusCorrection,
            fabPlusCorrection, fabMinus,fabPlus;
    TextView txtWheel;
    /**
     * Per-channel references; in content mode all of them point at the same gray arrays, because
     * only gray data is stored.
     */
    double[] darkValuesGreen, ligthMinusDarkValuesGreen,darkValuesRed, ligthMinusDarkValuesRed;
    double[] darkValuesBlue, ligthMinusDarkValuesBlue;
    /**
     * Position of the last ACTION_DOWN seen by onTouch, the origin for move offsets.
     */
    private Point puntero;
    HorizontalWheelView horizontalWheelView;
    /**
     * Wheel angle right after it is set from the initial smooth value.
     */
    double previousDegree=10;
    /**
     * Flags that keep the repeat threads running; they are read and written only through
     * synchronized methods so worker threads see updates made on the UI thread.
     */
    private boolean isChangedValueMaxLock=false, isChangedValueCorrection=false;
    /**
     * Amount added per repeat step: 0.05 in absorbance mode, 1 in transmittance mode.
     */
    private double stepAbsorbance=0.05, stepTransmitance=1;

    private int timeSleep =35; //PARA TIEMPO ENTRE AUMENTOS DE MAXIMO
    private int timeSleepCorrection =35; //PARA TIEMPO ENTRE AUMENTOS DE CORRECCION
    private int timeSleepReference =20; //PARA TIEMPO ENTRE MOVIMIENTO DE REFERENCIAS
    /**
     * Height in pixels reserved above the chart for the image (screen width × proporcion); used as
     * the chart's and the config button's top margin.
     */
    private int marginImageTop;
    ProgressDialog dialogWait;

    /**
     * Height and width of the crop, taken from the loaded bitmap in content mode or from the
     * application object otherwise.
     */
    private int altoRect, baseRect;
    /**
     * Cropped color image; every redraw derives both the gray and the color profiles from it, and
     * save writes it to disk.
     */
    Bitmap bmpImgPart;
    /**
     * Gray version made once in onCreate; redraws build their own fresh gray bitmap.
     */
    private Bitmap bmpGris;
    /**
     * Capture rectangle built from the intent values; getPartPhoto scales it to the decoded image.
     */
    private Rect rectCaptura;
    /**
     * Id for the managed load dialog: onCreateDialog builds it once, and onPrepareDialog refills
     * the list on each showing.
     */
    static final int CUSTOM_DIALOG_ID = 0;
    /**
     * Wavelength for each column index. When null, the x axis and readout use raw column indices;
     * in content mode it is recomputed during drawing.
     */
    private double[] xCalibrate;


    /**
     * The setup order matters. Data is read first, then the per-mode lock is set, then the views,
     * chart and buttons are built, and the first redraw runs last. The overlay-label helpers need
     * dataChart and fabLayout to exist, and drawing needs the reference arrays loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen flags are set before setContentView so the layout is measured without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_abs_trans);
        txtValuesXY= (TextView) findViewById(R.id.txtValuesXY);
        txtValuesXY.setTextColor(Color.GREEN);

        //Se obtienen datos de la pantalla
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        altoPantalla = displaymetrics.heightPixels;
        anchoPantalla = displaymetrics.widthPixels;

        // Recibe información del intent anterior
        modeContentPhoto=getIntent().getBooleanExtra("isContentMode", false);

        //datos para evaluar la foto
        namePhoto=getIntent().getStringExtra("name");
        completePath=getIntent().getStringExtra("path");

        rectX=getIntent().getIntExtra("rectX",1);
        rectY=getIntent().getIntExtra("rectY",1);
        rectWidth=getIntent().getIntExtra("rectWidth",1);
        rectHeight=getIntent().getIntExtra("rectHeight",1);

        //Datos para obtener fabLayout

        fabSave =(FloatingActionButton) findViewById(R.id.fabSavePhoto);
        fabLayout=(CoordinatorLayout.LayoutParams) fabSave.getLayoutParams();


        //recibe valor de proporción (0 a 1) de altura de graficador
        proporcion =((GlobalData) getApplication()).getProporcion();
        // Content mode: the record's type string selects absorbance or transmittance. Its saved
        // maximum, smoothing and correction factor replace the live-session defaults.
        if (modeContentPhoto) { // o si es historial
            onlyGrayData=true; //Recibe datos de otro activity

            // Looks the record up by the photo name received in the intent.
            DBHelper mydb = new DBHelper(this);
            DataSpectrometer dataSpectrometer = mydb.getDataSpectrometerAbsTrans(namePhoto);
            //Carga las variables desde BD
            String type = dataSpectrometer.getType();
            if (type.equals(DataSpectrometer.OPTION_TYPE_ABSORBANCE)){
                isAbsorbance=true;
            }else{
                isAbsorbance=false;
            }
            maxLockedValue= dataSpectrometer.getyMaxValue();
            smooth = (int) dataSpectrometer.getSmooth();
            isSmoothApplied=dataSpectrometer.getIsSmoothApplied();
            correctionk=dataSpectrometer.getCorrectionk();

            // The image, calibration and reference arrays are loaded only when the file at
            // completePath exists on disk.
            File imgFile = new  File(completePath);
            if (imgFile.exists()) {
                DBHelper db = new DBHelper(this);
                references=dataSpectrometer.getCalibration();
                calibrationMode=dataSpectrometer.getCmode();
                for (int i=0;i<references.length;i++){
                    Log.d("***references", i +" "+references[i]);
                }
                // The saved file already holds the crop, so its own height and width become
                // altoRect and baseRect.
                bmpImgPart = BitmapFactory.decodeFile(completePath);
                altoRect=bmpImgPart.getHeight();
                baseRect=bmpImgPart.getWidth();
                //Cargar los datos contenidos: light - dark
                ligthMinusDarkValues=dataSpectrometer.getLightMinusDarkData();
                //SE PONE TAMBIÉN AL CANAL VERDE, PORQUE SOLO SE TIENE EL CANAL GRIS EN ESTE CASO
                ligthMinusDarkValuesGreen = ligthMinusDarkValues;
                ligthMinusDarkValuesRed=ligthMinusDarkValues;
                ligthMinusDarkValuesBlue=ligthMinusDarkValues;
                //Guardando en dark solo canal gris en esta caso
                darkValues=dataSpectrometer.getDarkData();
                darkValuesGreen = darkValues;
                darkValuesBlue = darkValues;
                darkValuesRed =darkValues;
            }
        }else {

            //recibe parámetro obtenido del intent anterior
            isAbsorbance = getIntent().getBooleanExtra("isAbsorbance", true);
            maxLockedValue = getIntent().getDoubleExtra("yMaxValue", 0);
            smooth = getIntent().getIntExtra("smooth", 30);
            isSmoothApplied = getIntent().getBooleanExtra("isSmoothApplied", true);
            correctionk = getIntent().getDoubleExtra("correctionk", 1);
            // The crop arrives as encoded bytes under "image" and is decoded as is, with no
            // further cropping here.
            byte[] byteArray = getIntent().getExtras().getByteArray("image");
            bmpImgPart = BitmapFactory.decodeByteArray(byteArray, 0,
                    byteArray.length);

            // May be null when the previous screen produced no calibration; drawing then plots
            // against indices.
            xCalibrate = ((GlobalData) getApplication()).getCalibratedData();

            //Se Necesita la información del tamaño del rect y tomar su información desde aquí
            altoRect = ((GlobalData) getApplication()).getAltoRect();
            baseRect = ((GlobalData) getApplication()).getBaseRect();

            //Recibe datos en el onCreate de l8 activity
            ligthMinusDarkValues = ((GlobalData) getApplication()).getResultData();
            ligthMinusDarkValuesGreen = ((GlobalData) getApplication()).getResultDataGreen();
            ligthMinusDarkValuesRed = ((GlobalData) getApplication()).getResultDataRed();
            ligthMinusDarkValuesBlue = ((GlobalData) getApplication()).getResultDataBlue();
            darkValues = ((GlobalData) getApplication()).getDarkData();
            darkValuesGreen = ((GlobalData) getApplication()).getDarkDataGreen();
            darkValuesRed = ((GlobalData) getApplication()).getDarkDataRed();
            darkValuesBlue = ((GlobalData) getApplication()).getDarkDataBlue();
        }
        // The loaded maximum goes only into the active mode's lock; the other mode keeps its
        // default. A value read here replaces NEGATIVE_INFINITY, so the automatic absorbance
        // maximum in dibujarHistogramaGrayPlusRGB is skipped.
        if (isAbsorbance){
            maxLockAbsorbance=maxLockedValue;
        }else{
            maxLockTransmitance=maxLockedValue;
        }

        //Se agregó borde a la imageview para ver si se cortó bien la imagen
        recorteView =(ImageView) findViewById(R.id.ViewRecorte);
        bmpGris=setEscalaGrises(bmpImgPart);
        // The view shows the color crop, while the profiles are computed from both color and gray
        // versions.
        recorteView.setImageBitmap(bmpImgPart);
        recorteView.setVisibility(View.VISIBLE);
        recorteView.setBackgroundColor(Color.BLACK);


           txtMaxLock= (TextView) findViewById(R.id.txtLockMax);
           ViewGroup.MarginLayoutParams pTxtMaxLock = (ViewGroup.MarginLayoutParams) txtMaxLock.getLayoutParams();
           // Places the max label 55 dp from the left and one and a half button heights above the
           // bottom edge.
           int marginLeftMaxLock = (int) util.convDPtoPixels(55,this);
           pTxtMaxLock.setMargins(marginLeftMaxLock, 0, 0, (int) (fabLayout.height*1.5));
           txtMaxLock.setLayoutParams(pTxtMaxLock);
           txtMaxLock.setTextSize(11);

           txtCorrectionValue = (TextView) findViewById(R.id.txtCorrectionValue);

           //Envía valor de smooth a función convertValueToDegreeWheel
           horizontalWheelView = (HorizontalWheelView) findViewById(R.id.hWheelView);
           // The wheel scale is screen width divided by util.partOfWhidthToWheel. The wheel
           // listener maps angles back with util.getValueFromWheel on the same scale, so the
           // smooth value round-trips.
           horizontalWheelView.setDegreesAngle(
                   util.convertValueToDegreeWheel(smooth,
                           anchoPantalla / util.partOfWhidthToWheel));
           ViewGroup.MarginLayoutParams pWheelView = (ViewGroup.MarginLayoutParams) horizontalWheelView.getLayoutParams();
           pWheelView.setMargins(0, 0, 0, 0);
           horizontalWheelView.setLayoutParams(pWheelView);

           previousDegree=horizontalWheelView.getDegreesAngle();

           //INICIANDO EL WHEELVIEW COMO DESHABILITADO (DE ACUERDO AL ESTADO DE switchSmooth)
           horizontalWheelView.setEnabled(false);
           horizontalWheelView.setClickable(false);
           horizontalWheelView.setActivated(false);
           horizontalWheelView.setVisibility(View.INVISIBLE);

           //Configuración del textWheel : txtWheel
           txtWheel=(TextView) findViewById(R.id.txtValueWheel);
           txtWheel.setText("Smooth = _ ");
           txtWheel.setTextSize(11);
           ViewGroup.MarginLayoutParams pTxtWheel = (ViewGroup.MarginLayoutParams) txtWheel.getLayoutParams();
           pTxtWheel.setMargins(0, 0, 0, (int) (fabLayout.height*1.5));
           txtWheel.setLayoutParams(pTxtWheel);






        //-----------------------------------------------------------------------------
        // -------------  OBTENIENDO RECTANGULO ACTUAL  ------------------------------
        //-----------------------------------------------------------------------------
        rectCaptura =new Rect(rectX, rectY, rectWidth, rectHeight);


        LineChart chart = (LineChart) findViewById(R.id.chart);
        // The chart is put into locked-maximum, static-max-Y and static-zero-proportion modes
        // before any data is set.
        dataChart =new ChartMP(chart, 0,this);
        dataChart.setMaxLocked();
        dataChart.setModeStaticMaxY();
        dataChart.setModeProportionStaticZero();


        // Chart touches come to this activity's onTouch, which lets the chart handle them first
        // and then refreshes the readout.
        dataChart.lineChart.setOnTouchListener(this);

        if (onlyGrayData){
            dataChart.disableGreen();
        }

        // The bottom offset is two button heights plus a button height divided by the chart's
        // margin proportion. The label helpers use the same expression to sit just above that
        // strip.
        dataChart.lineChart.setViewPortOffsets(0, 0, 0,
                2 * fabLayout.height + fabLayout.height/dataChart.getMarginProportionFab());

        layout = (RelativeLayout) findViewById(R.id.relativeLayout);

        dataChart.setMaxYValue(maxLockedValue);


        chart.setVisibility(View.VISIBLE);

        //PARA QUE EL GRAFICADOR TOME, DE ACUERDO AL PROCENTAJE DEL WIDTH DE LA PANTALLA QUE SE USA
        // PARA LA IMAGEN (PROPORCION)
        double anchoPantallaD=anchoPantalla;
        anchoPantallaD=anchoPantallaD*proporcion; //si es 0.8 signirica que se usará el 80% de la pantalla
        // Pixel height of the image area; for example, 1080 px width at proportion 0.8 gives 864.
        marginImageTop =(int) anchoPantallaD;
        RelativeLayout.LayoutParams lpGestadistica = (RelativeLayout.LayoutParams) chart.getLayoutParams();
        // The top margin is zero for now; later in onCreate the same params object gets
        // marginImageTop.
        lpGestadistica.setMargins(0, 0, 0, 0);
        chart.setLayoutParams(lpGestadistica);


        //para que no se oculte
        chart.bringToFront();
        txtValuesXY.bringToFront();

        layout.setClickable(true);
        layout.setOnTouchListener(this);


        FloatingActionButton fabExit = (FloatingActionButton) findViewById(R.id.fabExit);

        fabExit.setVisibility(View.VISIBLE);
        // Yes closes every activity in the task and ends the process with System.exit(0); No only
        // closes the dialog.
        fabExit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                finishAffinity();
                                System.exit(0);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoAbsTransActivity.this);
                builder.setMessage("Are you sure you want to exit?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });


        fabSavePhoto = (FloatingActionButton) findViewById(R.id.fabSavePhoto);

        // A loaded record already exists in the database, so saving is hidden.
        if (modeContentPhoto){
            fabSavePhoto.setVisibility(View.INVISIBLE);
        }
        // Android M and later need the runtime storage permission; earlier versions grant it at
        // install. Without it, fabSaveClicked stays true and the permission result repeats this
        // click. If bmpImgPart is null, nothing is written.
        fabSavePhoto.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                fabSaveClicked=true;
                boolean permissionWRITE_EXTERNAL_STORAGE = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        permissionWRITE_EXTERNAL_STORAGE = true;
                    }
                } else {
                    permissionWRITE_EXTERNAL_STORAGE = true;
                }
                if (permissionWRITE_EXTERNAL_STORAGE) {

                    if (bmpImgPart != null) {
                        //funcion que guarda imagen como archivo
                        savePhotoFile(bmpImgPart);
                        // Set once savePhotoFile returns; that method reports its own failures
                        // with a toast or a dialog.
                        previousSaved=true;
                        fabSaveClicked=false;
                    }
                } else {
                    requestPermissions();
                }
            }
        });



        fabBack = (FloatingActionButton) findViewById(R.id.fabBack);

        fabBack.setVisibility(View.VISIBLE);
        // Content mode leaves at once. A live, unsaved spectrum first asks whether to save, and
        // both answers then leave the screen.
        fabBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (modeContentPhoto){
                    backToAbsorbanceActivity();
                }else {
                    if (!previousSaved){

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //YES
                                        fabSavePhoto.performClick();
                                        backToAbsorbanceActivity();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No
                                        backToAbsorbanceActivity();
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoAbsTransActivity.this);
                        builder.setMessage(util.DIALOG_TEXT_BACK_PHOTO_WITHOUT_SAVE).setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();


                    }else {
                        backToAbsorbanceActivity();
                    }
                }
            }
        });


        fabLoadPhoto = (FloatingActionButton) findViewById(R.id.fabLoadPhoto);

        fabLoadPhoto.setVisibility(View.VISIBLE);
        // Same permission check as saving; once granted, it shows the managed list dialog, and
        // otherwise it remembers the click for the permission callback.
        fabLoadPhoto.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                fabLoadClicked=true;
                boolean permissionWRITE_EXTERNAL_STORAGE = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        permissionWRITE_EXTERNAL_STORAGE = true;
                    }
                } else {
                    permissionWRITE_EXTERNAL_STORAGE = true;
                }
                if (permissionWRITE_EXTERNAL_STORAGE) {
                    fabLoadClicked=false;
                    showDialog(CUSTOM_DIALOG_ID);
                } else {
                    requestPermissions();
                }
            }

        });


        // BOTON (flotante) configuración de histograma para color------------------
        final FloatingActionButton fabConfigChart=(FloatingActionButton) findViewById(R.id.fabConfigChart);
        //se desaparece el boton configurador
        fabConfigChart.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        fabConfigChart.setVisibility(View.INVISIBLE);

        CoordinatorLayout.LayoutParams lpFabConfigChart = (CoordinatorLayout.LayoutParams) fabConfigChart.getLayoutParams();
        lpFabConfigChart.setMargins(0, marginImageTop, 0, 0);
        // The config button is transparent and invisible, but still gets the image-height top
        // margin.
        fabConfigChart.setLayoutParams(lpFabConfigChart);

        //------------------------------------------------------

        final Switch switchSmooth=(Switch) findViewById(R.id.switchSmooth);
        switchSmooth.setVisibility(View.VISIBLE);
        switchSmooth.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        ViewGroup.MarginLayoutParams pW = (ViewGroup.MarginLayoutParams) switchSmooth.getLayoutParams();
        pW.setMargins(0, 0, 0, (int)(util.convDPtoPixels(30,this)));
        switchSmooth.setLayoutParams(pW);
        // The listener is attached after this call, so setting the initial state does not fire it;
        // that is why the state is read back and applied just below.
        switchSmooth.setChecked(isSmoothApplied);

        switchSmooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    activateSmoothCharacteristics();
                }else{
                    desactivateSmoothCharacteristics();
                }
                // Each toggle rebuilds the gray image and redraws the spectrum with the new
                // isSmoothApplied.
                Bitmap bmpGris=setEscalaGrises(bmpImgPart);
                iniciarHistogramaGrayPlusRGB(bmpGris, bmpImgPart);
            }

        });
        isSmoothApplied=switchSmooth.isChecked();
        if(isSmoothApplied){
            activateSmoothCharacteristics();
        }

        //Funcionalidad Horizontal wheel view
        // INICIAR Horizontal wheel view de acuerdo al valor smooth de entrada
        horizontalWheelView.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onRotationChanged(double radians) {
                // While smoothing is off, wheel movement changes nothing. Otherwise the angle is
                // clamped at 0 so it cannot go below its start, and each change recomputes the
                // whole spectrum.
                if (isSmoothApplied)
                {
                    if (horizontalWheelView.getDegreesAngle()<0){
                        horizontalWheelView.setDegreesAngle(0);
                    }
                    smooth =util.getValueFromWheel(horizontalWheelView.getDegreesAngle(),anchoPantalla/ util.partOfWhidthToWheel);
                    String text="Smooth = "+smooth;
                    txtWheel.setText(text);
                    redrawHistogram();
                }
            }
        });

        fabMinus = (FloatingActionButton) findViewById(R.id.fabMinus);
        fabMinus.setVisibility(View.VISIBLE);
        // A touch listener is used instead of a click so holding repeats. DOWN starts a worker
        // with a signed step of -0.05 in absorbance or -1 in transmittance, and UP clears the
        // shared flag. Returning true consumes the DOWN so the UP arrives.
        fabMinus.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    double step = -stepAbsorbance;
                    if (!isAbsorbance){
                        step = -stepTransmitance;
                    }
                    startChangeValuesMaxY(step);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopChangingMaxLock();
                }
                return true;
            }
        });


        fabPlus = (FloatingActionButton) findViewById(R.id.fabPlus);
        fabPlus.setVisibility(View.VISIBLE);
        // Mirror of the minus button, with the positive step for the current mode.
        fabPlus.setOnTouchListener(new View.OnTouchListener(){
           @Override
           public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    double step = stepAbsorbance;
                    if (!isAbsorbance){
                        step = stepTransmitance;
                    }
                    startChangeValuesMaxY(step);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    stopChangingMaxLock();
                }
                return true;
           }
        });

        fabMinusCorrection= (FloatingActionButton) findViewById(R.id.fabMinusCorrection);
        // Correction steps are util.stepCorrection in either direction. The label is written here
        // from the current factor, and while the flag stays true each redraw rewrites it.
        fabMinusCorrection.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float step = - util.stepCorrection;
                    Log.w("###fabMinusCorrection", "hizo clic , step = "+step);
                    startChangeValuesCorrectionAbsorbance(step);
                    DecimalFormat df = new DecimalFormat("0.0");
                    txtCorrectionValue.setText("C.F. = "+df.format(correctionk));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopChangingCorrectionValue();
                }
                return true;
            }
        });

        fabPlusCorrection= (FloatingActionButton) findViewById(R.id.fabPlusCorrection);
        fabPlusCorrection.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float step = util.stepCorrection;
                    startChangeValuesCorrectionAbsorbance(step);
                    DecimalFormat df = new DecimalFormat("0.0");
                    txtCorrectionValue.setText("C.F. = "+df.format(correctionk));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopChangingCorrectionValue();
                }
                return true;
            }
        });


        FloatingActionButton fabChangeMode=(FloatingActionButton) findViewById(R.id.fabChangeMode);
        fabChangeMode.setVisibility(View.VISIBLE);
        // Flips the mode and sets chart format 2 for transmittance or 1 for absorbance. The
        // correction controls stay visible either way. The redraw then applies the stored lock of
        // the new mode.
        fabChangeMode.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                System.out.println("##### Change mode absorbance? "+isAbsorbance);
               if (isAbsorbance){
                   isAbsorbance=false;
                   createOrChangeTextView("TRANSMITANCE");
                   fabMinusCorrection.setVisibility(View.VISIBLE);
                   fabPlusCorrection.setVisibility(View.VISIBLE);
                   txtCorrectionValue.setVisibility(View.VISIBLE);
                   dataChart.setFormat(2);
               }else{
                   isAbsorbance=true;
                   createOrChangeTextView("ABSORBANCE");
                   fabMinusCorrection.setVisibility(View.VISIBLE);
                   fabPlusCorrection.setVisibility(View.VISIBLE);
                   txtCorrectionValue.setVisibility(View.VISIBLE);
                   dataChart.setFormat(1);
               }
               redrawHistogram();
            }
        });


        // Moves the chart below the image area by giving its params the top margin marginImageTop.
        lpGestadistica.setMargins(0, marginImageTop, 0,0);


        // The correction factor shows one decimal. The maximum shows two decimals in absorbance
        // (0.456 becomes 0.46) and a grouped integer in transmittance (98.6 becomes 99).
        DecimalFormat df = new DecimalFormat("0.0");
        txtCorrectionValue.setText("C.F. = "+df.format(correctionk));
        if (isAbsorbance){
            createOrChangeTextView("ABSORBANCE");
            df = new DecimalFormat("0.00");
        }else{
            createOrChangeTextView("TRANSMITANCE");
            df = new DecimalFormat("###,###,###");
        }
        txtMaxLock.setText("Max value = "+df.format(maxLockedValue));

        createOrChangeTextNanometers("[nm]");
        // First drawing, after every view, listener and label exists.
        redrawHistogram();

    }


    /**
     * Applies the current mode's lock to the chart and label, then recomputes the spectrum. A lock
     * of NEGATIVE_INFINITY clears the chart bounds so the next drawing can take its maximum from
     * the data.
     */
    private void redrawHistogram(){
        if (isAbsorbance){
            if (isMaxLocked && maxLockAbsorbance==Double.NEGATIVE_INFINITY){
                dataChart.unsetMaxMinYValue();
            }
            if (maxLockAbsorbance!=Double.NEGATIVE_INFINITY){
                dataChart.setMaxYValue(maxLockAbsorbance);
                dataChart.setMinZeroProportionPhoto(maxLockAbsorbance);
                DecimalFormat df = new DecimalFormat("0.00");
                maxLockedValue=maxLockAbsorbance;
                txtMaxLock.setText("Max value = "+df.format(maxLockedValue));
            }
        }else{
            if (isMaxLocked && maxLockTransmitance==Double.NEGATIVE_INFINITY){
                dataChart.unsetMaxMinYValue();
            }
            if (maxLockTransmitance!=Double.NEGATIVE_INFINITY){
                dataChart.setMaxYValue(maxLockTransmitance);
                dataChart.setMinZeroProportionPhoto(maxLockTransmitance);
                DecimalFormat df = new DecimalFormat("###,###,###");
                maxLockedValue=maxLockTransmitance;
                txtMaxLock.setText("Max value = "+df.format(maxLockedValue));
            }
        }
        // Each redraw builds a new gray bitmap from the current color crop rather than reusing
        // bmpGris.
        Bitmap bmpGris=setEscalaGrises(bmpImgPart);
        iniciarHistogramaGrayPlusRGB(bmpGris, bmpImgPart);
    }




    /**
     * Moves the locked maximum by value and stores it as the lock of the current mode. No bound is
     * applied, so repeated minus steps can take it to zero or below. The worker thread posts it to
     * the UI thread, which draws the chart.
     */
    public void addValueToMax(double value){
        maxLockedValue+=value;
        dataChart.setMaxYValue(maxLockedValue);
        dataChart.setMinZeroProportionPhoto(maxLockedValue);
        if (isAbsorbance){
            maxLockAbsorbance=maxLockedValue;
        }else{
            maxLockTransmitance=maxLockedValue;
        }

        // Called from a Runnable the worker already posted to the UI thread, where runOnUiThread
        // runs the redraw immediately.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                redrawHistogram();
            }
        });
    }


    /**
     * Called directly on the worker thread, so correctionk changes off the UI thread while the
     * redraw is posted. There is no bound, so repeated minus steps can reach zero or below.
     */
    public void addValueCorrection(float value){
        correctionk+=value;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                redrawHistogram();
            }
        });
    }

    private synchronized void stopChangingMaxLock() {
        setIsChanging(false);
    }

    private synchronized void stopChangingCorrectionValue() {
        setIsChangingCorrectionValue(false);
    }

    /**
     * Synchronized so a worker thread looping on isChangedMaxLock sees the UI thread's release.
     */
    synchronized void setIsChanging(boolean newSetting) {
        isChangedValueMaxLock = newSetting;
    }

    synchronized void setIsChangingCorrectionValue(boolean newSetting) {
        isChangedValueCorrection = newSetting;
    }




    /**
     * Holding a button starts a worker thread that posts one step to the UI thread immediately and
     * then repeats while the flag stays true. Between steps it sleeps 5 × timeSleep (5 × 35 = 175 ms), checking
     * the flag every 35 ms, so a release stops it within about one sub-sleep. In absorbance mode
     * that is 0.05 roughly every 175 ms, about 0.29 per second. Every ACTION_DOWN starts a new
     * thread, but all threads share the one flag.
     */
    private void startChangeValuesMaxY(final double value) {
        setIsChanging(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isChangedMaxLock()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addValueToMax(value);
                        }
                    });
                    try {
                        for (int i = 0; i < 5 && isChangedMaxLock(); i++) {
                            //CAMBIAR TIEMPO DE ESPERA PARA AUMENTOS
                            Thread.sleep(timeSleep);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }


    /**
     * Same pattern as the maximum: the flag is raised, and the worker steps every 5 × 35 ms until
     * released. Here the step is applied on the worker thread and only the redraw is posted.
     */
    private void startChangeValuesCorrectionAbsorbance(final float value) {
        setIsChangingCorrectionValue(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isChangedCorrectionValue()) {
                    addValueCorrection(value);
                    try {
                        for (int i = 0; i < 5 && isChangedCorrectionValue(); i++) {
                            //CAMBIAR TIEMPO DE ESPERA PARA AUMENTOS DE CORRECCION
                            Thread.sleep(timeSleepCorrection);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }


    /**
     * Shows and enables the wheel and labels it with the current smooth value; callers redraw
     * afterwards.
     */
    public void activateSmoothCharacteristics(){
        horizontalWheelView.setVisibility(View.VISIBLE);
        isSmoothApplied=true;
        horizontalWheelView.setEnabled(true);
        horizontalWheelView.setClickable(true);
        horizontalWheelView.setActivated(true);
        txtWheel.setText("Smooth = "+smooth);
    }

    /**
     * Hides and disables the wheel; drawing then skips util.smoothLine because isSmoothApplied is
     * false.
     */
    public void desactivateSmoothCharacteristics(){
        isSmoothApplied=false;
        horizontalWheelView.setEnabled(false);
        horizontalWheelView.setClickable(false);
        horizontalWheelView.setActivated(false);
        horizontalWheelView.setVisibility(View.INVISIBLE);
        txtWheel.setText("Smooth = _");
    }

    /**
     * finish returns to the previous activity in the stack; the toast appears first.
     */
    private void backToAbsorbanceActivity(){
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    /**
     * bitmapToMat fills the Mat from an ARGB_8888 copy as RGBA, then RGB2GRAY reduces it to one
     * channel. The gray result comes back as an RGB_565 bitmap of the same size.
     */
    public Bitmap setEscalaGrises(Bitmap data){
        Bitmap bmp = data;
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo=new Mat (bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);
        Utils.bitmapToMat(bmp32, matNuevo);

        //Iniciar captura de imagen --------------------
        Mat escalaGrises= new Mat();
        Imgproc.cvtColor(matNuevo, escalaGrises, Imgproc.COLOR_RGB2GRAY);
        // -----------------------------------------------

        //Convirtiendo a bitmap
        Bitmap bitmapImagen = Bitmap.createBitmap(escalaGrises.width(), escalaGrises.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(escalaGrises, bitmapImagen);

        return bitmapImagen;
    }


    /**
     * Both images are turned into RGBA Mats and summed per column. The gray one has equal R, G and
     * B values, so its channel 0 is the gray profile. The color one keeps red, green and blue sums
     * in channels 0, 1 and 2. For example, a column with red values 10, 20 and 30 gives 60.
     */
    public void iniciarHistogramaGrayPlusRGB(Bitmap gray, Bitmap color){
        Bitmap bmp = gray;

        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo=new Mat (bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);
        Utils.bitmapToMat(bmp32, matNuevo);
        // Llamada a funcion que calcula histograma
        Mat histogramaGray = calcularHistograma(matNuevo);

        // ahora para el color -------------------
        Bitmap bmpColor = color;

        Bitmap bmp32Color = bmpColor.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevoColor=new Mat (bmpColor.getHeight(), bmpColor.getWidth(), CvType.CV_8UC1);
        Utils.bitmapToMat(bmp32Color, matNuevoColor);
        // Llamada a funcion que calcula histograma
        Mat histogramaColor = calcularHistograma(matNuevoColor);

        //------------------
        dibujarHistogramaGrayPlusRGB(histogramaGray, histogramaColor);
        //------------------
    }


    /**
     * Turns the two column-sum profiles into four plotted series. Each index goes through the
     * mode's util function with its reference values and the correction factor. NaN becomes 0, and
     * +infinity is replaced by the largest finite value over all four series. Smoothing follows if
     * enabled. The last column is left out because the loops stop at cols() - 1.
     */
    public void dibujarHistogramaGrayPlusRGB(Mat histogramaGray, Mat histogramaColor){

        dataChart.clear();
        double maxLog = Double.NEGATIVE_INFINITY;
        //listas de infinitos
        //indexs donde están los infinitos
        List<Integer> listIndexMaxGray =new ArrayList<Integer>();
        List<Integer> listIndexMaxGreen =new ArrayList<Integer>();
        List<Integer> listIndexMaxRed=new ArrayList<Integer>();
        List<Integer> listIndexMaxBlue=new ArrayList<Integer>();

        if (histogramaColor.cols() != 0){
            // 4 series de datos
            //serie para gris
            double[] yHistGray= new double[histogramaGray.cols()-1];
            //serie para eje x
            double[] xHist= new double[histogramaGray.cols()-1];
            //INICIALIZANDO RGB
            double[] yHistGreen= new double[histogramaColor.cols()-1];
            double[] yHistRed= new double[histogramaColor.cols()-1];
            double[] yHistBlue= new double[histogramaColor.cols()-1];
            double[] colorByte;
            double[] grayByte;

            // Mat channel order is RGBA, so index 0 is red, 1 green and 2 blue.
            for (int i=0; i < histogramaColor.cols()-1; i++) {
                grayByte = histogramaGray.get(0,i);
                colorByte = histogramaColor.get(0,i);
                yHistGray[i] = grayByte[0];
                yHistGreen[i] = colorByte[1];
                yHistRed[i] = colorByte[0];
                yHistBlue[i] = colorByte[2];
                double yValueR =colorByte[0]/util.propR;
                double yValueG =colorByte[1]/util.propG;
                double yValueB =colorByte[2]/util.propB;
                double sumRgb=yValueR+yValueG+yValueB;

                xHist[i]= i;
                //valores calibración: mercury
                // booleano para modo de calibración (LED_GREEN,LED_WHITE, MERCURY)
                boolean isNormal=true;
                // In content mode, wavelengths come from the stored references. isNormal becomes
                // false only for the compact mercury mode and stays true for any other mode
                // string.
                if (modeContentPhoto) {
                    //Dependiendo del modo de calibración se coloca si es normal o compacto
                    if (calibrationMode.equals(util.OPTION_CALIBRATION_MERCURY_NORMAL)) {
                        isNormal = true;
                    } else if (calibrationMode.equals(util.OPTION_CALIBRATION_MERCURY_COMPACT)) {
                        isNormal = false;
                    }
                    //Corre la ecuación de regresión lineal
                    GlobalData desdeClase = (GlobalData) getApplication();
                    xCalibrate= (desdeClase.evaluateReferencesStatic(xHist,references[0],references[1],isNormal));
                }

                //VERIFICANDO SI SE NECESITAN CORRECCIONES DE LINEA BASE Y FACTOR COMO FUNCIÓN MATEMÁTICA

                double imgMinusCorrectionGray, imgMinusCorrectionGreen,imgMinusCorrectionRed, imgMinusCorrectionBlue;
                double correctionY=0;

                if (isAbsorbance){ // si en esta captura se manejará Absorbancia

                    correctionY=0.000;
                    // correctionY is 0 and column sums are never negative, so these clamps leave
                    // the values as read.
                    imgMinusCorrectionGray = yHistGray[i] - correctionY;
                    imgMinusCorrectionGreen = yHistGreen[i];
                    imgMinusCorrectionRed = yHistRed[i];
                    imgMinusCorrectionBlue = yHistBlue[i];

                    if (imgMinusCorrectionGray <0){
                        imgMinusCorrectionGray =0;
                    }
                    if (imgMinusCorrectionGreen <0){
                        imgMinusCorrectionGreen =0;
                    }
                    if (imgMinusCorrectionRed <0){
                        imgMinusCorrectionRed =0;
                    }
                    if (imgMinusCorrectionBlue <0){
                        imgMinusCorrectionBlue =0;
                    }

                    //SE APLICA LA CORRECCIÓN DEL FACTOR
                    yHistGray[i] = util.getAbsorvanceForIndexCorrection(
                            ligthMinusDarkValues[i], darkValues[i],
                            imgMinusCorrectionGray ,(float) correctionk);

                    yHistGreen[i] = util.getAbsorvanceForIndexCorrection(
                            ligthMinusDarkValuesGreen[i], darkValuesGreen[i],
                            imgMinusCorrectionGreen ,(float) correctionk);

                    yHistRed[i] = util.getAbsorvanceForIndexCorrection(
                            ligthMinusDarkValuesRed[i], darkValuesRed[i],
                            imgMinusCorrectionRed ,(float) correctionk);

                    yHistBlue[i] = util.getAbsorvanceForIndexCorrection(
                            ligthMinusDarkValuesBlue[i], darkValuesBlue[i],
                            imgMinusCorrectionBlue ,(float) correctionk);

                    // A NaN from the util function is shown as 0 so a single index cannot break
                    // the series.
                    if (Double.isNaN(yHistGray[i])){
                        yHistGray[i]=0;
                    }
                    if (Double.isNaN(yHistGreen[i])){
                        yHistGreen[i]=0;
                    }

                    if (Double.isNaN(yHistRed[i])){
                        yHistRed[i]=0;
                    }
                    if (Double.isNaN(yHistBlue[i])){
                        yHistBlue[i]=0;
                    }
                }else{ // Si es transmitancia
                    correctionY=0.000;

                    imgMinusCorrectionGray = yHistGray[i] - correctionY;
                    imgMinusCorrectionGreen = yHistGreen[i];
                    imgMinusCorrectionRed = yHistRed[i];
                    imgMinusCorrectionBlue = yHistBlue[i];

                    if (imgMinusCorrectionGray <0){
                        imgMinusCorrectionGray =0;
                    }
                    if (imgMinusCorrectionGreen <0){
                        imgMinusCorrectionGreen =0;
                    }
                    if (imgMinusCorrectionRed <0){
                        imgMinusCorrectionRed =0;
                    }
                    if (imgMinusCorrectionBlue <0){
                        imgMinusCorrectionBlue =0;
                    }

                    //SE APLICA LA CORRECCIÓN DEL FACTOR
                    yHistGray[i] = util.getTransmitanceForIndexCorrection(
                            ligthMinusDarkValues[i], darkValues[i],
                            imgMinusCorrectionGray ,(float) correctionk);

                    yHistGreen[i] = util.getTransmitanceForIndexCorrection(
                            ligthMinusDarkValuesGreen[i], darkValuesGreen[i],
                            imgMinusCorrectionGreen ,(float) correctionk);

                    yHistRed[i] = util.getTransmitanceForIndexCorrection(
                            ligthMinusDarkValuesRed[i], darkValuesRed[i],
                            imgMinusCorrectionRed ,(float) correctionk);

                    yHistBlue[i] = util.getTransmitanceForIndexCorrection(
                            ligthMinusDarkValuesBlue[i], darkValuesBlue[i],
                            imgMinusCorrectionBlue ,(float) correctionk);

                    if (Double.isNaN(yHistGray[i])){
                        yHistGray[i]=0;
                    }
                    if (Double.isNaN(yHistGreen[i])){
                        yHistGreen[i]=0;
                    }

                    if (Double.isNaN(yHistRed[i])){
                        yHistRed[i]=0;
                    }
                    if (Double.isNaN(yHistBlue[i])){
                        yHistBlue[i]=0;
                    }
                }

                //Al final, para todos los tipos, sea Abs o Trans
                //Se guardan los índices infinitos y se busca el máximo finito
                //GRAY
                if (yHistGray[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxGray.add(i);
                }else{
                    if (yHistGray[i]>maxLog){
                        maxLog=yHistGray[i];
                    }
                }
                //GREEN
                if (yHistGreen[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxGreen.add(i);
                }else{
                    if (yHistGreen[i]>maxLog){
                        maxLog=yHistGreen[i];
                    }
                }
                //RED
                if (yHistRed[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxRed.add(i);
                }else{
                    if (yHistRed[i]>maxLog){
                        maxLog=yHistRed[i];
                    }
                }
                //BLUE
                if (yHistBlue[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxBlue.add(i);
                }else{
                    if (yHistBlue[i]>maxLog){
                        maxLog=yHistBlue[i];
                    }
                }
            }
            //Reemplaza los infinitos de cada serie por el máximo finito
            for (int j=0; j<listIndexMaxGray.size(); j++){
                yHistGray[listIndexMaxGray.get(j)]=maxLog;
            }
            for (int j=0; j<listIndexMaxGreen.size(); j++){
                yHistGreen[listIndexMaxGreen.get(j)]=maxLog;
            }
            for (int j=0; j<listIndexMaxRed.size(); j++){
                yHistRed[listIndexMaxRed.get(j)]=maxLog;
            }
            for (int j=0; j<listIndexMaxBlue.size(); j++){
                yHistBlue[listIndexMaxBlue.get(j)]=maxLog;
            }

            //Por último al terminar el bucle se suavizan las líneas si se requiere
            if(isSmoothApplied){
                yHistGray = util.smoothLine(yHistGray, smooth);
                yHistGreen = util.smoothLine(yHistGreen, smooth);
                yHistRed = util.smoothLine(yHistRed, smooth);
                yHistBlue = util.smoothLine(yHistBlue, smooth);
            }


            // The second x array is the calibrated wavelengths when present, otherwise the column
            // indices again.
            if (xCalibrate!=null) {
                this.dataChart.setAllDataGrayGreenRedBlueCorrectedUncorrectedLines(
                        xHist, xCalibrate,
                        yHistGray, yHistRed, yHistGreen, yHistBlue,
                        null, null);
            }else{
                this.dataChart.setAllDataGrayGreenRedBlueCorrectedUncorrectedLines(
                        xHist, xHist,
                        yHistGray, yHistRed, yHistGreen, yHistBlue,
                        null, null);
            }
            //GUARDA SOLO si el max de absorbancia aún no está fijado
            if (isAbsorbance && maxLockAbsorbance==Double.NEGATIVE_INFINITY) {
                dataChart.unsetMaxMinYValue();
                maxLockAbsorbance = dataChart.maxYValue;
                maxLockedValue = maxLockAbsorbance;
                dataChart.setMaxYValue(maxLockedValue);
                double currentMaxY = maxLockedValue;
                double currentMinY = 0 - currentMaxY / ChartMP.proportionStaticZero;
                dataChart.setMinYValue(currentMinY);
            }
            // The dataset and the chart are both notified before invalidate so the new values are
            // redrawn.
            dataChart.setPrincipalDataLoadedGrayPlusRGB();
            dataChart.datasetPrincipalLine.notifyDataSetChanged();
            dataChart.lineChart.notifyDataSetChanged();
            dataChart.lineChart.invalidate();

            //Modifica el textview
            DecimalFormat df;
            // The labels are rewritten only while a plus/minus or correction button is held.
            if (isChangedMaxLock()){
                if (isAbsorbance) { //CONFIGURA LA CANTIDAD DE DECIMALES A MOSTRAR
                    df = new DecimalFormat("0.00");
                }else{
                    df = new DecimalFormat("###,###,###");
                }
                txtMaxLock.setText("Max value = "+df.format(maxLockedValue));
            }
            if (isChangedCorrectionValue()){
                df = new DecimalFormat("0.0");
                txtCorrectionValue.setText("C.F. = "+df.format(correctionk));
            }
        }
        // Index 0 counts as no selection; any other selection gets its readout refreshed with the
        // new values.
        if (dataChart.xSelected > 0) {

            writeCurrentValuesTxtXY();
        }
    }



    /**
     * Shows wavelength and y value for the selected chart index. The value comes from the first
     * series label the application object marks as active, checked in the order gray, blue, green,
     * red. Without calibration data the column is shown in place of the wavelength.
     */
    private void writeCurrentValuesTxtXY() {
        //VÁLIDO (SI SE HA SELECCIONADO ANTERIORMENT UN PUNTO > 0
        float valueCurrentYselected = 0;

        if (((GlobalData) getApplication()).isGrayLabel()) {
            valueCurrentYselected = dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();
        } else if (((GlobalData) getApplication()).isBlueLabel()) {
            valueCurrentYselected = dataChart.dataPrincipalLineB.get(dataChart.xSelected).getY();
        }else if (((GlobalData) getApplication()).isGreenLabel()) {
            valueCurrentYselected = dataChart.dataPrincipalLineG.get(dataChart.xSelected).getY();
        }else if (((GlobalData) getApplication()).isRedLabel()) {
            valueCurrentYselected = dataChart.dataPrincipalLineR.get(dataChart.xSelected).getY();
        }


        int indexVal = (int) dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();
        // For example, index 100 with xCalibrate[100] = 532.04 shows "532.0 nm (λ)". String.format
        // uses the default locale, so the decimal separator can be a comma.
        String valueXSelected = xCalibrate == null ? "" + indexVal : String.format("%.1f", (float) xCalibrate[indexVal]) + " nm (\u03BB)";

        //DE ACUERDO AL MODO, SE IMPRIMIRÁ %T O Abs
        if (isAbsorbance) {
            // Both modes use two decimals; only the unit suffix differs.
            String valueSelected = String.format("%.2f", valueCurrentYselected);
            createOrChangeTxtXY("x = " + valueXSelected +
                    "   " + "y = " + valueSelected + " (A)");
        } else {
            String valueSelected = String.format("%.2f", valueCurrentYselected);
            createOrChangeTxtXY("x = " + valueXSelected +
                    "   " + "y = " + valueSelected + "% (T)");
        }

    }

    /**
     * Read by the worker threads and by drawing to decide whether to keep stepping and whether to
     * refresh the labels.
     */
    private synchronized boolean isChangedMaxLock() {
        return isChangedValueMaxLock;
    }


    private synchronized boolean isChangedCorrectionValue() {
        return isChangedValueCorrection;
    }




    /**
     * Reducing along dimension 0 collapses all rows into one row of per-column sums and keeps the
     * channel count. CV_32S holds sums that 8 bits cannot: a 480-row column of 255s totals 122400.
     */
    private Mat calcularHistograma(Mat nuevo){
        Mat histogram = new Mat();
        // Reduce a una sola fila sumando cada columna
        Core.reduce(nuevo, histogram, 0, Core.REDUCE_SUM, CvType.CV_32S); // dtype 4 para que quede en formato CV_32S
        return histogram;
    }

    // ----------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        backToAbsorbanceActivity();
    }

    // obtiene valores de pixels por donde se mueve el dedo con el parametro "event"
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The chart (or layout) handles the touch first, so a tap's own selection is read below.
        boolean handled = v.onTouchEvent(event);
        // Any touch refreshes the readout once a point other than index 0 is selected.
        if (dataChart.xSelected>0){

            double ySelected= dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();
            int indexVal = (int) dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();
            float xSelectedNm = xCalibrate == null ? indexVal : (float) xCalibrate[indexVal];
            writeCurrentValuesTxtXY();
        }
        // se obtiene x, y en px
        double x = event.getX();
        double y = event.getY();

        // The pointer index is taken from the raw action bits, and the action kind from the masked
        // bits.
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);

        int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;

        switch (maskedAction) {

            // Records where the finger went down so a single-pointer move can be measured against
            // it.
            case MotionEvent.ACTION_DOWN:
            {
                Point punteroAux=new Point (x,y);
                puntero=punteroAux;

                break;

            }

            case MotionEvent.ACTION_MOVE:
            {
                int pointerCount = event.getPointerCount();
                // Only single-finger moves are measured, and only for pointer id 0.
                if (pointerCount==1) {
                    for (int i = 0; i < pointerCount; i++) {
                        pointerId = event.getPointerId(i);
                        if (pointerId == 0) {

                            Point punteroActual = new Point(x, y);
                            int deltaX = (int) (punteroActual.x - puntero.x);
                            int deltaY = (int) (punteroActual.y - puntero.y);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                break;
            }
            case MotionEvent.ACTION_OUTSIDE:
            {
                break;
            }
        }

        // The view's own answer is returned, so the touch is not handled a second time.
        return handled;
    }

    /**
     * Crops the encoded photo with getPartPhoto, then resizes it to screen width by screen width ×
     * proporcion. For example, 1080 at 0.8 gives 1080×864.
     */
    private Bitmap getCutPhoto(byte[] data) {

        //Primero recibe la imagen completa y la recibe
        Bitmap bmp = getPartPhoto(data);
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        bmp.recycle();
        Mat matCorte = new Mat (bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);
        Utils.bitmapToMat(bmp32, matCorte);


        //Inicio procesamiento de imagen

        //reducir tamaño de la imagen
        //Deberá ser de acuerdo a la pantalla
        Mat sectionEstatico;
        int xEstatico, yEstatico;
        xEstatico=anchoPantalla;
        double widthD=xEstatico;
        double proporcion =this.proporcion;
        widthD=widthD*proporcion;
        yEstatico=(int) widthD;
        sectionEstatico = new Mat(yEstatico, xEstatico, matCorte.type());
        // The Mat is built as rows × cols (yEstatico, xEstatico), so its size() is width xEstatico
        // and height yEstatico, which is the resize target.
        Imgproc.resize(matCorte, matCorte, sectionEstatico.size());


        Bitmap bitmapImagen = Bitmap.createBitmap(matCorte.width(), matCorte.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(matCorte, bitmapImagen);

        return bitmapImagen;
    }


    //OBTIENE PARTE ESPECÍFICA DE LA FOTO
    private Bitmap getPartPhoto(byte[] data){
        // Decodes the photo and scales the rectangle to it through getRealValue. It then copies
        // exactly that region into a new ARGB_8888 bitmap and recycles the decoded one. The scaled
        // region must lie inside the bitmap, or getPixels throws.
        Bitmap bitmap= BitmapFactory.decodeByteArray(data, 0, data.length);


        int nWidth = getRealValue("x",rectCaptura.width, bitmap.getWidth());
        int nHeight=getRealValue("y",rectCaptura.height, bitmap.getHeight());
        int nX=getRealValue("x",rectCaptura.x, bitmap.getWidth());
        int nY=getRealValue("y",rectCaptura.y, bitmap.getHeight());

        // Row stride equals nWidth, so the array holds the region with no padding between rows.
        int [] pixels = new int [nWidth * nHeight];

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        System.out.println("##### bitmap: Width = "+bitmap.getWidth()+"  Height = "+bitmap.getHeight());
        System.out.println("##### OLD: W = "+rectCaptura.width+"  H = "+rectCaptura.height+"X = "+rectCaptura.x+"Y = "+rectCaptura.y );
        System.out.println("##### nWidth = "+nWidth+"  nHeight = "+nHeight+"nX = "+nX+"nY = "+nY);
        //PROCESO DE CORTE
        bitmap.getPixels(pixels, 0, nWidth, nX, nY, nWidth, nHeight);
        Bitmap bitmapN = Bitmap.createBitmap(pixels, 0 , nWidth,( nWidth ), nHeight, Bitmap.Config.ARGB_8888);

        bitmap.recycle();

        return bitmapN;
    }

    /**
     * Scales a coordinate by target size over the camera size on that axis and truncates. For
     * example, 300 on x with a 1920-wide bitmap and wCamera 1280 gives 450. Any axis other than
     * "x" or "y" gives 0.
     */
    private int getRealValue(String eje, int valor, int propDestino) {
        int resultado=0;

        if (eje.equals("x")) {
            double valorD = valor;
            double propDestinoD = propDestino;

            double resParcial = valorD * propDestinoD / wCamera;
            resultado = (int) resParcial;
        } else if (eje.equals("y")) {
            double valorD = valor;
            double propDestinoD = propDestino;

            double resParcial = valorD * propDestinoD / hCamera;
            resultado = (int) resParcial;
        }
        return resultado;
    }



    /**
     * Writes the crop as a maximum-quality JPEG named "spectrum" plus a date-time stamp in
     * util.NAME_FOLDER_SPECTRAUPB under external storage. The folder is created if missing, one
     * level only. The database row is added only after compress reports success.
     */
    private void savePhotoFile(Bitmap imagePart) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String currentDateandTime = sdf.format(new Date());

        File folder = new File(Environment.getExternalStorageDirectory()
                + File.separator  + util.NAME_FOLDER_SPECTRAUPB);

        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }

        if (success) {
            try {

                String fileName = "spectrum" + currentDateandTime + ".jpg";
                String location =folder.getAbsolutePath() + File.separator;
                // This local path shadows the completePath field, which stays unchanged.
                String completePath = location+fileName;
                FileOutputStream fos = new FileOutputStream(completePath);
                boolean isSavedImage=imagePart.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                if (isSavedImage){
                    Toast.makeText(getBaseContext(), fileName + " saved",
                            Toast.LENGTH_SHORT).show();
                    saveInDB(fileName,location,currentDateandTime);
                }else{
                    Toast.makeText(getBaseContext(), "Sorry, error compressing image",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                Log.e("PictureDemo", "Exception in photoCallback", e);
                showErrorMessageAndContinue("Storage error", "Please ensure that the app has the required permission to read/write external storage");
            }
        }
        else{
            Log.e("PictureDemo", "Exception in photoCallback");
            showErrorMessageAndContinue("Storage error", "Please ensure that the app has the required permission to read/write external storage");
        }

    }

    public void deletePhotoSpectrum(String path){
        File file = new File(path);
        file.delete();
    }

    /**
     * Deletes every path in order through deletePhotoSpectrum.
     */
    public void deletePhotosSpectra(String[] paths){
        for (int i=0;i<paths.length;i++){
            deletePhotoSpectrum(paths[i]);
        }
    }

    //MÉTODO PARA MOSTRAR ERROR
    public void showErrorMessageAndContinue(String title, String errorMessage) {

        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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


    /**
     * The row stores the application object's calibration values and mode, the current mode's type
     * and locked maximum, the smoothing settings, the factor, and only the gray dark and
     * light-minus-dark arrays. Content mode reuses those gray arrays for every color channel. The
     * local isMaxLocked read from the chart shadows the field.
     */
    private void saveInDB(String fileName, String location, String date) {
        int[] selectedReferences= ((GlobalData) getApplication()).getCalibrationValues();
        String modeCalibration= ((GlobalData) getApplication()).getCalibrationMode();
        boolean isMaxLocked=dataChart.isMaxLocked();
        String type;
        if (isAbsorbance){
            type= DataSpectrometer.OPTION_TYPE_ABSORBANCE;
        }else{
            type= DataSpectrometer.OPTION_TYPE_TRANSMITANCE;
        }

        DataSpectrometer dataSpectrometer=new DataSpectrometer(fileName,location,type,date, selectedReferences,
                modeCalibration,maxLockedValue,isMaxLocked,smooth,isSmoothApplied,correctionk,darkValues,ligthMinusDarkValues);
        DBHelper mydb = new DBHelper(this);
        mydb.insertDataSpectrometer(dataSpectrometer);
        ArrayList<String> arrayList = mydb.getAllNameDataSpectrometer();
        for (int i=0; i<arrayList.size();i++){
            String name = arrayList.get(i);
            Log.i("***DB", i +" = "+name);
        }
    }



    /**
     * The managed-dialog framework calls this once per id and reuses the dialog. The list view is
     * kept in a field so onPrepareDialog can fill it every time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case CUSTOM_DIALOG_ID:
                dialog = new Dialog(PhotoAbsTransActivity.this);

                dialog.setContentView(R.layout.dialoglayout);
                dialog.setTitle("Select a spectrum");

                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog_ListView = (ListView) dialog.findViewById(R.id.dialoglist);


                break;
        }
        return dialog;
    }

    /**
     * Runs on every showing. It reloads records from the database, filters them to files that
     * exist, and installs a new adapter. It also hides the delete button and sets selection and
     * open handlers. Any exception here becomes the storage error dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case CUSTOM_DIALOG_ID:

                final Dialog dialogMain=dialog;
                //Para mostar lista:
                try {
                    final DBHelper mydb = new DBHelper(this);
                    final String[][] namesPathType = mydb.getNamePathTypeSpectrometerOnlyAbsTrans();

                    TextView txtEmpty= (TextView) dialog.findViewById(R.id.txtEmpty);
                    // The empty notice depends on the database record count, checked before files
                    // are verified.
                    if (namesPathType[0].length==0){
                        txtEmpty.setVisibility(View.VISIBLE);
                    }else{
                        txtEmpty.setVisibility(View.INVISIBLE);
                    }

                    //Mostrará solo lo verificados
                    String[][] arrayOfNamesPathTypeVerified =createVerifiedArrayOfNamesAndPaths(
                                namesPathType[0], namesPathType[1], namesPathType[2]);
                    final PhotoFileList adapter = new PhotoFileList(PhotoAbsTransActivity.this,
                            arrayOfNamesPathTypeVerified[0],arrayOfNamesPathTypeVerified[1],
                            arrayOfNamesPathTypeVerified[2]);
                    dialog_ListView.setAdapter(adapter);


                    final Button btnDelete= (Button) dialog.findViewById(R.id.btnDelete);
                    btnDelete.setVisibility(View.INVISIBLE);

                    btnDelete.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            //YES
                                            mydb.deleteDataSpectrometerNames(adapter.getSelectedNames());
                                            deletePhotosSpectra(adapter.getSelectedPaths());
                                            modeMultipleSelect=false;
                                            dialogMain.dismiss();
                                            Toast.makeText(PhotoAbsTransActivity.this ,adapter.sizeSelected()+
                                                    " item(s) deleted", Toast.LENGTH_SHORT).show();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(PhotoAbsTransActivity.this);
                            builder.setMessage("Do you want to delete "+adapter.sizeSelected()+" item(s)").setPositiveButton("Yes", dialogClickListener)
                                    .setNegativeButton("No", dialogClickListener).show();

                        }
                    });

                    dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                    {

                        @Override
                        public boolean onItemLongClick (AdapterView < ? > parent, View view,
                                                        final int position, long id){
                            // A long click enters multi-select, shows delete and toggles the item.
                            // Removing the last selection leaves multi-select and hides delete
                            // again.
                            modeMultipleSelect=true;
                            btnDelete.setVisibility(View.VISIBLE);
                            if (adapter.isSelectedPosition(position)) {
                                adapter.unsetSelected(position);
                                adapter.notifyDataSetChanged();
                                if (adapter.getSizeOfSelected() == 0) {
                                    modeMultipleSelect = false;
                                    btnDelete.setVisibility(View.INVISIBLE);
                                }
                            }else{
                                adapter.setSelected(position);
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    });



                    dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                            // In multi-select, a tap toggles the item just like a long click.
                            if (modeMultipleSelect) {

                                if (adapter.isSelectedPosition(position)) {
                                    adapter.unsetSelected(position);
                                    adapter.notifyDataSetChanged();
                                    if (adapter.getSizeOfSelected() == 0) {
                                        modeMultipleSelect = false;
                                        btnDelete.setVisibility(View.INVISIBLE);
                                    }
                                }else{
                                    adapter.setSelected(position);
                                    adapter.notifyDataSetChanged();
                                }

                            } else {
                                // Outside multi-select, a tap reopens this activity in content
                                // mode on the chosen record, passing its full path and name, and
                                // finishes the current instance.
                                String completePathOfSelect = adapter.getCompletePathIndex(position);
                                String nameOfSelect = adapter.getNamePhotoIndex(position);
                                String typeOfSelect = adapter.getTypeIndex(position);

                                Toast.makeText(PhotoAbsTransActivity.this, nameOfSelect + " loaded",
                                        Toast.LENGTH_SHORT).show();

                                //Aquí inicia el nuevo activity, pero primero prepara datos a enviar
                                Intent intentContent = new Intent(getApplicationContext(), PhotoAbsTransActivity.class);
                                intentContent.putExtra("path", completePathOfSelect);
                                intentContent.putExtra("name", nameOfSelect);
                                intentContent.putExtra("isContentMode", true);
                                startActivity(intentContent);

                                dialog.dismiss();
                                finish();
                            }
                        }
                    });
                }catch (Exception e) {
                    showErrorMessageAndContinue("Storage error", "Please ensure that the app has the required permission to read/write external storage");
                }
                break;
        }
    }

    /**
     * Keeps only entries whose path plus name is an existing file. The stored location ends with a
     * separator, so plain concatenation forms the full path. The three output arrays stay aligned
     * by index and may be empty.
     */
    private String[][] createVerifiedArrayOfNamesAndPaths(
            String[] arrayNames, String[] arrayPaths, String[] arrayTypes) {

        List<String> listVerifiedNames=new ArrayList<String>();
        List<String> listVerifiedPaths=new ArrayList<String>();
        List<String> listVerifiedTypes=new ArrayList<String>();

        //VERIFICA QUE EXITAN LAS FOTOS: SOLO SE USAN USANDO NOMBRE Y PATH
        for (int i = 0; i < arrayNames.length; i++) {
            String completePath=arrayPaths[i]+arrayNames[i];
            File imgFile = new  File(completePath);
            if (imgFile.exists()) {
                listVerifiedNames.add(arrayNames[i]);
                listVerifiedPaths.add(arrayPaths[i]);
                listVerifiedTypes.add(arrayTypes[i]);
            }
        }

        String[] namePhotos=new String[listVerifiedNames.size()];
        namePhotos=listVerifiedNames.toArray(namePhotos);
        String[] dataPaths=new String[listVerifiedPaths.size()];
        dataPaths=listVerifiedPaths.toArray(dataPaths);
        String[] dataTypes=new String[listVerifiedTypes.size()];
        dataTypes=listVerifiedTypes.toArray(dataTypes);

        String[][] allData =new String[3][namePhotos.length];
        allData[0]=namePhotos;
        allData[1]=dataPaths;
        allData[2]=dataTypes;
        return allData;
    }
    // ----------------------------------------------------------------------------

    // ----------------------------------------------------------------------------
    // Permissions methods

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("Permission", "Request");

        String result="request Code = "+requestCode+";  ";
        for (int i=0; i<permissions.length; i++){
            result+="p"+i+" = "+permissions[i]+", ";
        }
        result+=";  ";
        for (int i=0; i < grantResults.length; i++){
            result+= " granResult"+i+" = "+grantResults[i]+",";
        }
        // Only the first result is checked. When granted, a pending load click is repeated before
        // a pending save click, and at most one is repeated. When denied, a dialog explains it and
        // Ok clears the pending flag.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionStorage=true;

            if (fabLoadClicked ){
                fabLoadPhoto.performClick();
            }
            else if (fabSaveClicked){
                fabSavePhoto.performClick();
            }

        } else {
            permissionStorage=false;
            DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (fabLoadClicked ){
                        fabLoadClicked=false;
                    }
                    else if (fabSaveClicked){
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
     * Asks only when the permission is still missing, using request code 1; the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermissions() {
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }else{
            permissionStorage=true;
        }
    }


    /**
     * Before Android M, or with a null context or array, this returns true because runtime checks
     * do not apply. Otherwise each permission must be granted.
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
     * Creates the mode label once in generalLayout, just below the chart's bottom offset plus 11
     * dp. For example, 1920 − (2×168 + 168/4) = 1542 px before the 11 dp. Later calls parse the
     * text as HTML, while the first call sets it as plain text.
     */
    public void createOrChangeTextView (String stringText){
        if (textChart==null){
            float textChartSize=dataChart.lineChart.getXAxis().getTextSize();
            System.out.println("### txtCreado ");
            textChart = new TextView(this);
            textChart.setMinimumWidth(anchoPantalla);
            textChart.setGravity(Gravity.RIGHT);
            textChart.setTextColor(Color.WHITE);
            textChart.setText(stringText);
            textChart.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12); //alto en su parte inferior para el valor de abcisas en el eje x
            FrameLayout screen = (FrameLayout) findViewById (R.id.generalLayout);
            screen.addView(textChart);
            textChart.setY(altoPantalla - (2 * fabLayout.height + fabLayout.height/dataChart.getMarginProportionFab())+util.convDPtoPixels(11,this)); //según alto del graficador
            textChart.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textChart.bringToFront();
        }else{
            System.out.println("### txt cambiado ");
            textChart.setText(Html.fromHtml(stringText), TextView.BufferType.SPANNABLE);
            //Modifica el valor
        }
    }

    /**
     * Created once at the chart's bottom-offset line in green 10 dp text; later calls only replace
     * the plain text.
     */
    public void createOrChangeTxtXY (String stringText){
        if (txtXY==null){
            float textChartSize=dataChart.lineChart.getXAxis().getTextSize();
            System.out.println("### txtCreado ");
            txtXY = new TextView(this);
            txtXY.setMinimumWidth(anchoPantalla);
            txtXY.setGravity(Gravity.RIGHT);
            txtXY.setTextColor(Color.GREEN);
            txtXY.setText(stringText);
            txtXY.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10); //alto en su parte inferior para el valor de abcisas en el eje x
            FrameLayout screen = (FrameLayout) findViewById (R.id.generalLayout);
            screen.addView(txtXY);
            txtXY.setY(altoPantalla - (2 * fabLayout.height + fabLayout.height/dataChart.getMarginProportionFab())); //según alto del graficador
            txtXY.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            txtXY.bringToFront();
        }else{
            System.out.println("### txt cambiado ");
            txtXY.setText(stringText);
            //Modifica el valor
        }
    }

    /**
     * Created once with a size of 1.5 times the chart's x-axis text converted to dp. It sits 3.5
     * axis-text heights above the bottom-offset line; later calls only replace the text.
     */
    public void createOrChangeTextNanometers (String stringText){
        if (txtNanometers==null){
            float textChartSize=dataChart.lineChart.getXAxis().getTextSize();
            System.out.println("### txtCreado ");
            txtNanometers = new TextView(this);
            txtNanometers.setMinimumWidth(anchoPantalla);
            txtNanometers.setGravity(Gravity.RIGHT);
            txtNanometers.setTextColor(Color.BLACK);
            txtNanometers.setText(stringText);
            txtNanometers.setTextSize(com.github.mikephil.charting.utils.Utils.convertPixelsToDp(1.5f*textChartSize));
            FrameLayout screen = (FrameLayout) findViewById (R.id.generalLayout);
            screen.addView(txtNanometers);
            txtNanometers.setY(altoPantalla - (2 * fabLayout.height +
                    fabLayout.height/dataChart.getMarginProportionFab()+3.5f*textChartSize));
            txtNanometers.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            txtNanometers.bringToFront();
        }else{
            System.out.println("### txt cambiado ");
            txtNanometers.setText(stringText);
            //Modifica el valor
        }
    }


}
