/*
 * Shows a live absorbance or transmittance spectrum from the camera preview. Each frame is cropped
 * to a chosen rectangle and summed column by column for gray and for red, green and blue. The sums
 * are then compared with the reference and dark arrays held by GlobalData, through util's
 * formulas. The results are drawn on a ChartMP chart. From there a selected column's value can be
 * shown, stored into a sample group through SampleManager, saved as a linear-regression reference,
 * or turned into a concentration by a stored equation. The camera, calibration wavelengths,
 * correction and line flags are shared with other screens through GlobalData, and the camera
 * object stays in ApplicationData. Press-and-hold buttons run small background threads that keep
 * changing the max lock or the correction factor while a synchronized flag stays set.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.shchurov.horizontalwheelview.HorizontalWheelView;

import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.SampleContainer;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.SampleKardex;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.SampleManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SpectrometerActivity;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Registered as both the camera's preview callback and the surface holder's callback, so frames
 * arrive in onPreviewFrame and surface size changes arrive in surfaceChanged. Frames cannot be
 * processed until surfaceChanged has stored the surface size, because the capture rectangle is
 * kept in surface pixels and must be rescaled for each frame.
 */
public class AbsorvanceActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback{
    //region Camera attributes
    private static final String TAG = "**";
    /**
     * The surface that shows the live preview; its holder is wired to this activity in onCreate.
     */
    private SurfaceView surfaceView;
    private SurfaceHolder mHolder;
    /**
     * Shared camera taken from ApplicationData rather than opened here. releaseCamera sets it to
     * null, and surfaceCreated or onResume then fetch it again from ApplicationData.
     */
    private Camera mCamera;
    /**
     * Capture rectangle in surface-view pixels, as received from the intent (OpenCV Rect takes x,
     * y, width, height). getRealValue rescales it to preview-frame or photo pixels before
     * cropping.
     */
    private Rect rectCaptura;
    /**
     * wCamera and hCamera hold the surface size reported by surfaceChanged. They stay 0 until
     * then, and onPreviewFrame skips frames while either is 0. The rect fields are the raw intent
     * extras copied into rectCaptura.
     */
    private int wCamera,hCamera,rectX, rectY, rectWidth, rectHeight;
    /**
     * Latest NV21 preview frame. It is replaced on every callback and read right away by the
     * drawing pipeline.
     */
    private byte[] buffer;
    /**
     * Latest scaled crop in colour. goToPhotoActivity compresses it to JPEG and sends it to the
     * photo screen.
     */
    private Bitmap bitmapImageCut;
    /**
     * isModeAbsorbance chooses the util formula, the chart format, the sample manager and the
     * labels. It starts from the isAbsorbance extra, which defaults to true.
     */
    private boolean isModeAbsorbance, isDark;
    /**
     * Window size handed to util.smoothLine when smoothing is on. It starts at 10, and the wheel
     * changes it.
     */
    int maskSmooth=10;
    /**
     * Screen size in pixels, read once in onCreate. The width sets the width of the scaled crop
     * and, multiplied by proporcion, the chart's top margin. The height places the overlay texts.
     */
    private int anchoPantalla, altoPantalla;
    /**
     * Layout params of the mode button. Its height is the unit used for the chart's bottom margin
     * and for placing the overlay texts above it.
     */
    private CoordinatorLayout.LayoutParams fabLayout;
    /**
     * Wheel angle recorded after the initial smoothing value has been applied to the wheel.
     */
    double previousDegree=10;
    //endregion
    //region Resize mode attributes
    private Point puntero;
    private float escala = 1;
    boolean rectTocado = false;
    private int baseRect=800,altoRect=60;
    /**
     * Height-to-width ratio of the displayed crop, from GlobalData. For example, 0.25 on a
     * 1080-pixel-wide screen gives a 1080 by 270 image and a chart that starts 270 pixels down.
     */
    private double proporcion;
    //endregion
    //region Gesture attributes
    private ScaleGestureDetector SGD;
    //endregion
    //region chart attributes
    ChartMP dataChart;
    //endregion
    private Canvas canvas;
    /**
     * Drawing objects kept as fields; the shown drawing path goes through ChartMP instead.
     */
    private Paint paint;
    //CONSTANTS
    static final int CUSTOM_DIALOG_ID = 0;
    //lock max value absorbance/transmitance
    private double stepAbsorbance=.05, stepTransmitance=1, maxLockAbsorbance = Double.NEGATIVE_INFINITY,
            maxLockTransmitance = 120, minLockAbsorbance = Double.NEGATIVE_INFINITY, minLockTransmitance=Double.NEGATIVE_INFINITY;
    /**
     * Sleep periods in milliseconds between ticks of the max-lock, correction and reference hold
     * threads.
     */
    private int timeSleep=35, timeSleepCorrection=35, timeSleepReference=20;
    /**
     * True while the smooth switch is on. Both plot methods then pass every line through
     * util.smoothLine with maskSmooth before drawing.
     */
    private boolean smooth=false;
    //region lock components
    Switch switchLockMax;
    TextView txtMaxLock;
    /**
     * Whether the chart's y maximum is held. maxLockAbsorbance and maxLockTransmitance keep each
     * mode's lock apart, with negative infinity meaning none is stored. Transmittance starts
     * locked at 120, and absorbance starts with no lock. Plus and minus change the lock by 0.05 in
     * absorbance and by 1 in transmittance.
     */
    private boolean isMaxLocked = false;
    /**
     * The lock that is currently shown and nudged by plus and minus. addValueToMax copies every
     * change into the current mode's stored lock.
     */
    private double maxLockedValue= 120;
    FloatingActionButton fabPlus, fabMinus;
    /**
     * Hold flag for the max-lock thread. It is read off the UI thread by that thread and on each
     * frame, so it is only touched through the synchronized accessors.
     */
    private boolean isChangedValueMaxLock = false;
    //endregion
    //region correction factor attributes
    TextView txtCorrectionValue;
    /**
     * Buttons that change correctionFactorAbsorbance while held. They are shown in both modes.
     */
    FloatingActionButton fabPlusCorrection, fabMinusCorrection;
    /**
     * Factor passed to util's absorbance and transmittance formulas for every line. It starts at
     * 1, and the correction hold thread changes it directly.
     */
    private float correctionFactorAbsorbance=1;
    private boolean isChangedValueCorrection = false;
    private boolean isChangedCurrentReferenceX = false;
    /**
     * Units typed when the first regression reference is saved. They are sent with the references
     * to LinearRegressionActivity.
     */
    private String referenceUnits = "";
    /**
     * x value of the reference being entered. The dialog is prefilled with the last saved x, and
     * the value typed there replaces it.
     */
    private float currentReferenceX = 0;
    //endregion
    private boolean correctionEnable = false;
    /**
     * Per-column amount subtracted from the gray sums only, used when GlobalData reports that
     * correction is applied. If it is null, nothing is subtracted.
     */
    private double[] correction = null;
    /**
     * coefC and constant are the loaded equation's coefficients, read once per loaded equation. C
     * is the concentration computed from them on each frame and reused in the selected-column
     * label.
     */
    double coefC, constant;
    double C;
    /**
     * Calibrated wavelength in nm for each column, or null without calibration. It picks each
     * column's colour band, labels the x axis, and finds the column nearest an equation's
     * wavelength.
     */
    private double[] xCalibrate = null;

    /**
     * Per-column reference arrays (light minus dark) and dark arrays for gray, red, green, blue
     * and the corrected and uncorrected lines. All are filled from GlobalData in onCreate and
     * indexed by the same column index i as the frame sums.
     */
    double[] ligthMinusDarkValues,ligthMinusDarkValuesRed,ligthMinusDarkValuesBlue,ligthMinusDarkValuesGreen,
            ligthMinusDarkValuesCorrected, ligthMinusDarkValuesUncorrected, darkValues,darkValuesRed,darkValuesGreen,
            darkValuesBlue, darkValuesCorrected, darkValuesUncorrected ;
    /**
     * equationLoaded turns on the concentration readout. dataEquationIsSet keeps the equation's
     * column and coefficients from being read from GlobalData on every frame. Removing an equation
     * clears both together, so the next loaded equation is read afresh.
     */
    private boolean equationLoaded = false, dataEquationIsSet = false;
    /**
     * Truncated wavelength of the column chosen when a reference is saved, or 0 without
     * calibration. It is sent with the regression.
     */
    int lastWavelengthSelected = 0;
    /**
     * True while the equation list is selecting items for deletion instead of loading one on tap.
     */
    private boolean modeMultipleSelect = false;
    /**
     * valueIndexXOfEquation is the chart column closest to the equation's wavelength. absEquation
     * is the gray-line absorbance read there on each frame.
     */
    double valueIndexXOfEquation, absEquation;
    String unitsEquation = "";
    private ListView dialog_ListView;
    /**
     * Wheel that sets maskSmooth. It is only visible and enabled while the smooth switch is on.
     */
    HorizontalWheelView horizontalWheelView;
    /**
     * Overlay texts created lazily on first use: textChart holds the mode name, txtXY the selected
     * x and y, and txtNanometers the axis unit.
     */
    TextView txtValuesXY, textChart, txtXY, txtNanometers, txtWheel;
    FloatingActionButton fabChangeMode, fabTakeSample, fabPhoto;
    RelativeLayout layout;
    /**
     * Parallel lists of regression references: x typed by the user and y read from the gray line.
     * The first x saved is 0, and both lists grow and are cleared together.
     */
    private List<Float> listXReference;
    private List<Float> listYReference;

    /**
     * Spinner item whose string is displayed while tag carries a protocol constant as text. The OK
     * handler parses the tag back to an int for createNewKardex.
     */
    public class StringWithTag {
        public String string;
        public String tag;

        public StringWithTag(String stringPart, String tagPart) {
            string = stringPart;
            tag = tagPart;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    /**
     * One sample manager per mode, so groups taken in absorbance and in transmittance stay apart.
     * currentManager points at the manager for the active mode and is reassigned on every mode
     * change.
     */
    SampleManager sampleManagerAbs = null;
    SampleManager sampleManagerTrans = null;
    SampleManager currentManager = null;

    /**
     * After a still photo is taken: sets the picture size to the first size the camera supports,
     * restarts the preview, crops and rescales the photo to match the displayed crop, and passes
     * it as a JPEG with the rectangle and isDark to AbsorvancePhotoCalibrationActivity.
     */
    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            System.out.println("##### FOTO TOMADA");
            List<Camera.Size> resList = camera.getParameters().getSupportedPictureSizes();
            int listNum = 0;
            int widthI = resList.get(listNum).width;
            int heightI = resList.get(listNum).height;
            Camera.Parameters params = camera.getParameters();
            params.setPictureSize(widthI, heightI);
            camera.setParameters(params);
            camera.startPreview();
            // getCutPhoto maps the surface-pixel rectangle onto the photo's own pixel size, so the
            // crop covers the same area as the preview crop.
            Bitmap bmpImgPart = getCutPhoto(data);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmpImgPart.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            Intent intentAbsorvancePhoto = new Intent(getApplicationContext(), AbsorvancePhotoCalibrationActivity.class);
            intentAbsorvancePhoto.putExtra("image", byteArray);
            intentAbsorvancePhoto.putExtra("rectX", rectCaptura.x);
            intentAbsorvancePhoto.putExtra("rectY", rectCaptura.y);
            intentAbsorvancePhoto.putExtra("rectWidth", rectCaptura.width);
            intentAbsorvancePhoto.putExtra("rectHeight", rectCaptura.height);
            intentAbsorvancePhoto.putExtra("isDark", isDark);
            // The camera is released before the next activity starts, which leaves mCamera null
            // until surfaceCreated or onResume fetch it again.
            releaseCamera();
            startActivity(intentAbsorvancePhoto);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, so the display metrics read below match the area the crop and chart are
        // laid out in.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Resources res = getApplicationContext().getResources();
        // The default locale is forced to English so String.format and DecimalFormat write a dot
        // as the decimal separator, for example 0.05 rather than 0,05.
        Locale myLocale = new Locale("en");
        Locale.setDefault(myLocale);
        Configuration conf = new Configuration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
        setContentView(R.layout.activity_absorvance);
        //region get values from camera, intent
        if(((GlobalData)this.getApplication()).existData()){
            xCalibrate = ((GlobalData)this.getApplication()).getCalibratedData();
        }
        correctionEnable = ((GlobalData)this.getApplication()).isCorrectionApplied();
        if(correctionEnable){
            correction = ((GlobalData)this.getApplication()).getCorrection();
        }
        // The rectangle's orientation decides later whether each crop is rotated before it is
        // scaled.
        rectIsHorizontal = ((GlobalData) this.getApplication()).getApplicationData().getRectangleSelector().isHorizontal();
        // The camera is not opened here. The instance in ApplicationData is reused, and this
        // activity is set as its preview callback.
        mCamera = ((GlobalData) this.getApplication()).getApplicationData().getCamera();
        proporcion = ((GlobalData) this.getApplication()).getProporcion();

        switchLockMax = (Switch) findViewById(R.id.switchLockMax);
        switchLockMax.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams pLM = (ViewGroup.MarginLayoutParams) switchLockMax.getLayoutParams();
        // Moves the lock switch 55 dp from the left and 30 dp up from the bottom, converted to
        // pixels for the current density.
        pLM.setMargins((int)convDPtoPixels(55), 0, 0, (int)convDPtoPixels(30));
        switchLockMax.setLayoutParams(pLM);

        // Rectangle in surface-view pixels from the calling screen. A missing extra gives 0.
        rectX = getIntent().getIntExtra("rectX", 0);
        rectY = getIntent().getIntExtra("rectY", 0);
        rectWidth = getIntent().getIntExtra("rectWidth", 0);
        rectHeight = getIntent().getIntExtra("rectHeight", 0);
        isModeAbsorbance = getIntent().getBooleanExtra("isAbsorbance", true);
        rectCaptura = new Rect(rectX, rectY, rectWidth, rectHeight);
        Log.d(TAG, "INTENT DATA: " + rectX + "," + rectY + "," + rectWidth + "," + rectHeight);
        //endregion
        //region preparing surfaceview, imageview (visualize rect)
        surfaceView = (SurfaceView)findViewById(R.id.surfaceViewVideoAbsorvance);
        recorteView = (ImageView) findViewById(R.id.ViewRecorteVideoAbsorvance);
        mHolder = surfaceView.getHolder();
        // surfaceCreated and surfaceChanged on this activity start the preview once the surface
        // exists.
        mHolder.addCallback(this);
        mCamera.setPreviewCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Read once. Rotating the screen would not update these values in this activity.
        altoPantalla = displaymetrics.heightPixels;
        anchoPantalla = displaymetrics.widthPixels;
        //endregion
        //region subinitialize graph view
        LineChart chart = (LineChart) findViewById(R.id.chart);
        // The chart keeps a static y maximum, saves references, allows one selected peak at a time
        // and keeps zero fixed in its scaling.
        dataChart = new ChartMP(chart, 1, this);
        dataChart.setModeStaticMaxY();
        dataChart.setModeSaveReferences();
        dataChart.setMaxSelectedPeaks(1);
        dataChart.setModeProportionStaticZero();
        fabChangeMode = (FloatingActionButton)findViewById(R.id.fabChangeMode);
        fabLayout = (CoordinatorLayout.LayoutParams) fabChangeMode.getLayoutParams();
        // Bottom margin is twice the button height plus that height divided by the chart's margin
        // proportion, in integer pixels. For example, height 168 and proportion 4 give 336 + 42 =
        // 378 pixels.
        int marginBottom = fabLayout.height*2 + fabLayout.height/dataChart.getMarginProportionFab();
        dataChart.lineChart.setViewPortOffsets(0,0,0,marginBottom);
        dataChart.setModeImportantLine();
        layout = (RelativeLayout) findViewById(R.id.relativeLayout);
        // The chart starts just below the crop image, which getCutVideoImage scales to the same
        // height. For example, 1080 × 0.25 = 270 pixels.
        int margenImageTop = (int)(anchoPantalla*this.proporcion);
        RelativeLayout.LayoutParams lpGestadistica = (RelativeLayout.LayoutParams) chart.getLayoutParams();
        lpGestadistica.setMargins(0,margenImageTop, 0, 0);
        final FloatingActionButton fabConfigChart = (FloatingActionButton) findViewById(R.id.fabConfigChart);
        // The config button is transparent and sits at the top of the chart area.
        fabConfigChart.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)fabConfigChart.getLayoutParams();
        params.setMargins(0, margenImageTop, 0, 0);
        fabConfigChart.setLayoutParams(params);
        // Opens a dialog of switches that show or hide each chart line and radio buttons that pick
        // which line is highlighted and read at the selected column.
        fabConfigChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final Dialog dialog = new Dialog(AbsorvanceActivity.this);
                dialog.setContentView(R.layout.dialog_config_chart);
                dialog.setTitle("Options");
                final Switch switchRed = (Switch)dialog.findViewById(R.id.switchRed);
                final Switch switchGreen = (Switch)dialog.findViewById(R.id.switchGreen);
                final Switch switchBlue = (Switch)dialog.findViewById(R.id.switchBlue);
                final Switch switchGray = (Switch)dialog.findViewById(R.id.switchGray);
                final Switch switchCorrected = (Switch)dialog.findViewById(R.id.switchCorrected);
                final Switch switchUncorrected = (Switch)dialog.findViewById(R.id.switchUncorrected);
                // Switches and radio buttons start from flags stored in GlobalData, so choices
                // carry over between dialogs and screens.
                switchRed.setChecked(((GlobalData)getApplication()).isRed());
                switchGreen.setChecked(((GlobalData)getApplication()).isGreen());
                switchBlue.setChecked(((GlobalData)getApplication()).isBlue());
                switchGray.setChecked(((GlobalData)getApplication()).isGray());
                switchCorrected.setChecked(((GlobalData)getApplication()).isCorrectedRGB());
                switchUncorrected.setChecked(((GlobalData)getApplication()).isUncorrectedRGB());

                final RadioButton rbRed = (RadioButton) dialog.findViewById(R.id.rbRed);
                final RadioButton rbGreen = (RadioButton) dialog.findViewById(R.id.rbGreen);
                final RadioButton rbBlue = (RadioButton) dialog.findViewById(R.id.rbBlue);
                final RadioButton rbGray = (RadioButton) dialog.findViewById(R.id.rbGray);
                final RadioButton rbCorrected = (RadioButton) dialog.findViewById(R.id.rbCorrected);
                final RadioButton rbUncorrected = (RadioButton) dialog.findViewById(R.id.rbUncorrected);
                rbRed.setChecked(((GlobalData)getApplication()).isRedLabel());
                rbGreen.setChecked(((GlobalData)getApplication()).isGreenLabel());
                rbBlue.setChecked(((GlobalData)getApplication()).isBlueLabel());
                rbGray.setChecked(((GlobalData)getApplication()).isGrayLabel());
                rbCorrected.setChecked(((GlobalData)getApplication()).isCorrectedRGBLabel());
                rbUncorrected.setChecked(((GlobalData)getApplication()).isUncorrectedRGBLabel());

                // Single-element array so the inner listeners can change it. It holds which radio
                // button is chosen (1 red, 2 green, 3 blue, 4 gray, 5 corrected, 6 uncorrected),
                // taken from the first label flag set in that order, or 0 if none is set.
                final int[] stateRb = {0};
                if (((GlobalData)getApplication()).isRedLabel()){
                    stateRb[0] = 1;
                } else if(((GlobalData)getApplication()).isGreenLabel()) {
                    stateRb[0] = 2;
                } else if(((GlobalData)getApplication()).isBlueLabel()) {
                    stateRb[0] = 3;
                } else if(((GlobalData)getApplication()).isGrayLabel()) {
                    stateRb[0] = 4;
                } else if(((GlobalData)getApplication()).isCorrectedRGBLabel()) {
                    stateRb[0] = 5;
                } else if(((GlobalData)getApplication()).isUncorrectedRGBLabel()) {
                    stateRb[0] = 6;
                }

                // Each switch stores its flag in GlobalData and shows or hides its chart line.
                // Only the red switch also enables or disables its radio button.
                switchRed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData)getApplication()).setRed(isChecked);
                        if (isChecked){
                            dataChart.enableRed();
                            rbRed.setEnabled(true);
                        } else{
                            dataChart.disableRed();
                            rbRed.setEnabled(false);
                        }
                    }
                });
                switchGreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData)getApplication()).setGreen(isChecked);
                        if (isChecked){
                            dataChart.enableGreen();
                        } else{
                            dataChart.disableGreen();
                        }
                    }
                });
                switchBlue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData)getApplication()).setBlue(isChecked);
                        if (isChecked){
                            dataChart.enableBlue();
                        } else{
                            dataChart.disableBlue();
                        }
                    }
                });
                switchGray.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setGray(isChecked);
                        if (isChecked){
                            dataChart.enableGray();
                        } else{
                            dataChart.disableGray();
                        }
                    }
                });
                switchCorrected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData)getApplication()).setCorrectedRGB(isChecked);
                        if (isChecked){
                            dataChart.enableCorrectedRGB();
                        } else{
                            dataChart.disableCorrectedRGB();
                        }
                    }
                });
                switchUncorrected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData)getApplication()).setUncorrectedRGB(isChecked);
                        if (isChecked){
                            dataChart.enableUncorrectedRGB();
                        } else{
                            dataChart.disableUncorrectedRGB();
                        }
                    }
                });
                // The radio buttons act as one group. Checking one sets stateRb first and then
                // unchecks the others. Each unchecked one then sees a stateRb that is not its own
                // and only clears its own label flag. Unchecking the current choice directly
                // re-checks it, so one stays chosen.
                rbRed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            stateRb[0] = 1;
                            ((GlobalData)getApplication()).setRedLabel(isChecked);
                            rbBlue.setChecked(false);
                            rbGreen.setChecked(false);
                            rbGray.setChecked(false);
                            rbCorrected.setChecked(false);
                            rbUncorrected.setChecked(false);
                            dataChart.enableHighlightRedOnly();
                        } else if (stateRb[0]==1){
                            rbRed.setChecked(true);
                        } else {
                            ((GlobalData)getApplication()).setRedLabel(isChecked);
                        }
                    }
                });
                rbGreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            stateRb[0] = 2;
                            ((GlobalData)getApplication()).setGreenLabel(isChecked);
                            rbBlue.setChecked(false);
                            rbRed.setChecked(false);
                            rbGray.setChecked(false);
                            rbCorrected.setChecked(false);
                            rbUncorrected.setChecked(false);
                            dataChart.enableHighlightGreenOnly();
                        } else if (stateRb[0]==2){
                            rbGreen.setChecked(true);
                        }else {
                            ((GlobalData)getApplication()).setGreenLabel(isChecked);
                        }
                    }
                });
                rbBlue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            stateRb[0] = 3;
                            ((GlobalData)getApplication()).setBlueLabel(isChecked);
                            rbRed.setChecked(false);
                            rbGreen.setChecked(false);
                            rbGray.setChecked(false);
                            rbCorrected.setChecked(false);
                            rbUncorrected.setChecked(false);
                            dataChart.enableHighlightBlueOnly();
                        } else if (stateRb[0]==3){
                            rbBlue.setChecked(true);
                        } else {
                            ((GlobalData)getApplication()).setBlueLabel(isChecked);
                        }
                    }
                });
                rbGray.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            stateRb[0] = 4;
                            ((GlobalData)getApplication()).setGrayLabel(isChecked);
                            rbBlue.setChecked(false);
                            rbGreen.setChecked(false);
                            rbRed.setChecked(false);
                            rbCorrected.setChecked(false);
                            rbUncorrected.setChecked(false);
                            dataChart.enableHighlightGrayOnly();
                        } else if (stateRb[0]==4){
                            rbGray.setChecked(true);
                        } else {
                            ((GlobalData)getApplication()).setGrayLabel(isChecked);
                        }
                    }
                });
                rbCorrected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            stateRb[0] = 5;
                            ((GlobalData)getApplication()).setCorrectedRGBLabel(isChecked);
                            rbBlue.setChecked(false);
                            rbGreen.setChecked(false);
                            rbRed.setChecked(false);
                            rbGray.setChecked(false);
                            rbUncorrected.setChecked(false);
                            dataChart.enableHighlightCorrectedOnly();
                        } else if (stateRb[0]==5){
                            rbCorrected.setChecked(true);
                        } else {
                            ((GlobalData)getApplication()).setCorrectedRGBLabel(isChecked);
                        }
                    }
                });
                // Same group rule for the uncorrected line, kept in a variable before it is
                // attached.
                CompoundButton.OnCheckedChangeListener listenerUncorrected = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            stateRb[0] = 6;
                            ((GlobalData)getApplication()).setUncorrectedRGBLabel(isChecked);
                            rbBlue.setChecked(false);
                            rbGreen.setChecked(false);
                            rbRed.setChecked(false);
                            rbGray.setChecked(false);
                            rbCorrected.setChecked(false);
                            dataChart.enableHighlightUncorrectedOnly();
                        } else if (stateRb[0]==6){
                            rbUncorrected.setChecked(true);
                        } else {
                            ((GlobalData)getApplication()).setUncorrectedRGBLabel(isChecked);
                        }
                    }
                };
                rbUncorrected.setOnCheckedChangeListener(listenerUncorrected);

                // OK only closes the dialog; every change was already applied and stored as it was
                // made.
                Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Chart lines start in the state saved in GlobalData, before any frame is drawn.
        if(((GlobalData)getApplication()).isRed()){
            dataChart.enableRed();
        } else {
            dataChart.disableRed();
        }
        if(((GlobalData)getApplication()).isGreen()) dataChart.enableGreen();
        else dataChart.disableGreen();
        if(((GlobalData)getApplication()).isBlue())dataChart.enableBlue();
        else dataChart.disableBlue();
        if(((GlobalData)getApplication()).isGray())dataChart.enableGray();
        else dataChart.disableGray();
        if(((GlobalData)getApplication()).isCorrectedRGB())dataChart.enableCorrectedRGB();
        else dataChart.disableCorrectedRGB();
        if(((GlobalData)getApplication()).isUncorrectedRGB())dataChart.enableUncorrectedRGB();
        else dataChart.disableUncorrectedRGB();

        chart.setLayoutParams(lpGestadistica);
        // Brought to front so the chart draws over the preview surface.
        chart.bringToFront();
        txtMaxLock = (TextView) findViewById(R.id.txtLockMax);
        ViewGroup.MarginLayoutParams pTxtMaxLock = (ViewGroup.MarginLayoutParams) txtMaxLock.getLayoutParams();
        // The lock label sits one and a half button heights above the bottom.
        pTxtMaxLock.setMargins((int)convDPtoPixels(55), 0, 0, (int)(fabLayout.height*1.5));
        txtMaxLock.setLayoutParams(pTxtMaxLock);
        txtMaxLock.setTextSize(11);
        txtCorrectionValue = (TextView) findViewById(R.id.txtCorrectionValue);
        // Cleared here and not used by the code shown.
        surfaceTransparentCreated = false;
        ((GlobalData)this.getApplication()).processDataAbsorvance();
        // These getters are read only after processDataAbsorvance has run. The arrays are then
        // kept for the life of the activity and used on every frame.
        ligthMinusDarkValues = ((GlobalData)this.getApplication()).getResultData();
        ligthMinusDarkValuesGreen = ((GlobalData)this.getApplication()).getResultDataGreen();
        ligthMinusDarkValuesRed = ((GlobalData)this.getApplication()).getResultDataRed();
        ligthMinusDarkValuesBlue = ((GlobalData)this.getApplication()).getResultDataBlue();
        ligthMinusDarkValuesCorrected = ((GlobalData)this.getApplication()).getResultDataCorrected();
        ligthMinusDarkValuesUncorrected = ((GlobalData)this.getApplication()).getResultDataUncorrected();
        darkValues = ((GlobalData)this.getApplication()).getDarkData();
        darkValuesGreen = ((GlobalData)this.getApplication()).getDarkDataGreen();
        darkValuesRed = ((GlobalData)this.getApplication()).getDarkDataRed();
        darkValuesBlue = ((GlobalData)this.getApplication()).getDarkDataBlue();
        darkValuesCorrected = ((GlobalData)this.getApplication()).getDarkDataCorrected();
        darkValuesUncorrected = ((GlobalData)this.getApplication()).getDarkDataUncorrected();

        txtWheel = (TextView) findViewById(R.id.txtValueWheel);
        txtWheel.setText("Smooth = _ ");
        txtWheel.setTextSize(11);
        ViewGroup.MarginLayoutParams pTxtWheel = (ViewGroup.MarginLayoutParams) txtWheel.getLayoutParams();
        pTxtWheel.setMargins(0, 0, 0, (int)(fabLayout.height*1.5));
        txtWheel.setLayoutParams(pTxtWheel);
        horizontalWheelView = (HorizontalWheelView) findViewById(R.id.hWheelView);
        // The wheel angle is derived from maskSmooth over a range of anchoPantalla /
        // util.partOfWhidthToWheel. The wheel stays hidden and disabled until the smooth switch is
        // turned on.
        horizontalWheelView.setDegreesAngle(util.convertValueToDegreeWheel(maskSmooth, anchoPantalla/util.partOfWhidthToWheel));
        ViewGroup.MarginLayoutParams pWheel = (ViewGroup.MarginLayoutParams) horizontalWheelView.getLayoutParams();
        pWheel.setMargins(0, 0, 0, 0);
        horizontalWheelView.setLayoutParams(pWheel);
        previousDegree = horizontalWheelView.getDegreesAngle();
        horizontalWheelView.setEnabled(false);
        horizontalWheelView.setClickable(false);
        horizontalWheelView.setActivated(false);
        horizontalWheelView.setVisibility(View.INVISIBLE);
        //region absorbance components
        listXReference = new ArrayList<>();
        listYReference = new ArrayList<>();
        // Regression and equation menu. It is shown only in absorbance mode.
        final FloatingActionButton fabLinearRegression = (FloatingActionButton) findViewById(R.id.fabLinearRegression);
        fabLinearRegression.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabLinearRegressionListener(fabLinearRegression);

            }
        });

        // Exit asks for confirmation, then releases the camera and ends the process.
        final FloatingActionButton fabExit = (FloatingActionButton) findViewById(R.id.fabExit);
        fabExit.setVisibility(View.VISIBLE);
        fabExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                releaseCamera();
                                // finish followed by System.exit ends the whole process, not only
                                // this screen.
                                finish();
                                System.exit(0);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(AbsorvanceActivity.this);
                builder.setMessage("Are you sure you want to exit?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

            }
        });
        //endregion
        horizontalWheelView.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onRotationChanged(double radians) {
                // Turns are ignored while smoothing is off. A negative angle is reset to 0 before
                // maskSmooth is recomputed, so no window is computed from a negative angle.
                if(smooth==true){
                    if(horizontalWheelView.getDegreesAngle()<0){
                        horizontalWheelView.setDegreesAngle(0);
                    }
                    // The same width range as at start-up is used, so angle and window convert
                    // back and forth consistently.
                    maskSmooth = util.getValueFromWheel(horizontalWheelView.getDegreesAngle(), anchoPantalla/util.partOfWhidthToWheel);
                    String text = "Smooth = "+maskSmooth;
                    txtWheel.setText(text);
                }
            }
        });
        final Switch switchSmooth = (Switch) findViewById(R.id.switchSmooth);
        switchSmooth.setVisibility(View.VISIBLE);
        switchSmooth.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        ViewGroup.MarginLayoutParams pW = (ViewGroup.MarginLayoutParams) switchSmooth.getLayoutParams();
        pW.setMargins(0, 0, 0, (int)convDPtoPixels(30));
        switchSmooth.setLayoutParams(pW);
        // Smoothing always starts off, whatever was chosen before.
        switchSmooth.setChecked(false);
        switchSmooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    horizontalWheelView.setVisibility(View.VISIBLE);
                    smooth = true;
                    horizontalWheelView.setEnabled(true);
                    horizontalWheelView.setClickable(true);
                    horizontalWheelView.setActivated(true);
                    txtWheel.setText("Smooth = " + maskSmooth);
                }else {
                    smooth = false;
                    horizontalWheelView.setEnabled(false);
                    horizontalWheelView.setClickable(false);
                    horizontalWheelView.setActivated(false);
                    horizontalWheelView.setVisibility(View.INVISIBLE);
                    txtWheel.setText("Smooth = _");
                }
            }
        });
        smooth = switchSmooth.isChecked();

        // Returns to SpectrometerActivity with the rectangle and state 3. Only the preview stops;
        // the camera is not released.
        final FloatingActionButton fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setVisibility(View.VISIBLE);
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("##### btn return spectrometer");
                Toast.makeText(AbsorvanceActivity.this,
                        "Loading...", Toast.LENGTH_SHORT).show();
                ((GlobalData) getApplication()).resetData();
                // Only the preview is stopped; the camera object stays shared through
                // ApplicationData.
                // State 3 and the rectangle go back to the analysis screen.
                mCamera.stopPreview();
                Intent intentAnalysis = new Intent(getApplicationContext(), SpectrometerActivity.class);
                intentAnalysis.putExtra("rectX", rectCaptura.x);
                intentAnalysis.putExtra("rectY", rectCaptura.y);
                intentAnalysis.putExtra("rectWidth", rectCaptura.width);
                intentAnalysis.putExtra("rectHeight", rectCaptura.height);
                intentAnalysis.putExtra("state", 3);
                startActivity(intentAnalysis);
                finish();
            }
        });
        fabChangeMode.setVisibility(View.VISIBLE);
        // Toggles between absorbance and transmittance. It switches the label, the sample manager,
        // the chart format and the regression button, and then restores the lock stored for the
        // new mode.
        fabChangeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("##### Change mode absorbance? " + isModeAbsorbance);
                if (isModeAbsorbance){
                    isModeAbsorbance = false;
                    createOrChangeTextView("TRANSMITANCE");
                    // Sample groups of the other mode are kept as they are and only the pointer
                    // changes.
                    currentManager = sampleManagerTrans;
                    fabMinusCorrection.setVisibility(View.VISIBLE);
                    fabPlusCorrection.setVisibility(View.VISIBLE);
                    txtCorrectionValue.setVisibility(View.VISIBLE);
                    fabLinearRegression.setVisibility(View.INVISIBLE);

                    // Format 2 is the transmittance chart format, and format 1 is the absorbance
                    // format.
                    dataChart.setFormat(2);
                    // If a lock is on but the new mode has none stored, the lock is dropped for
                    // the new mode. Unchecking the switch fires its listener, which also clears
                    // isMaxLocked and unlocks the chart.
                    if (isMaxLocked && maxLockTransmitance==Double.NEGATIVE_INFINITY){
                        dataChart.unsetMaxMinYValue();
                        switchLockMax.setChecked(false);
                        txtMaxLock.setText("Lock max value");
                        fabMinus.setVisibility(View.INVISIBLE);
                        fabPlus.setVisibility(View.INVISIBLE);
                    }
                    // If the new mode has a stored lock, it is applied and shown. setChecked fires
                    // the lock listener only when the state actually changes. When it fires, it
                    // sets maxLockedValue from the chart, and the stored lock is written over it
                    // here.
                    if (maxLockTransmitance != Double.NEGATIVE_INFINITY){
                        switchLockMax.setChecked(true);
                        dataChart.setMaxYValue(maxLockTransmitance);
                        fabMinus.setVisibility(View.VISIBLE);
                        fabPlus.setVisibility(View.VISIBLE);
                        // Transmittance locks are shown as whole numbers with grouping, for
                        // example 1234.6 becomes "1,235".
                        DecimalFormat df = new DecimalFormat("###,###,###");
                        maxLockedValue = maxLockTransmitance;
                        txtMaxLock.setText("Max value = " + df.format(maxLockedValue));
                    }
                }else {
                    isModeAbsorbance = true;
                    createOrChangeTextView("ABSORBANCE");
                    currentManager = sampleManagerAbs;
                    fabMinusCorrection.setVisibility(View.VISIBLE);
                    fabPlusCorrection.setVisibility(View.VISIBLE);
                    txtCorrectionValue.setVisibility(View.VISIBLE);
                    fabLinearRegression.setVisibility(View.VISIBLE);

                    dataChart.setFormat(1);
                    if (isMaxLocked && maxLockAbsorbance==Double.NEGATIVE_INFINITY){
                        dataChart.unsetMaxMinYValue();
                        switchLockMax.setChecked(false);
                        txtMaxLock.setText("Lock max value");
                        fabMinus.setVisibility(View.INVISIBLE);
                        fabPlus.setVisibility(View.INVISIBLE);
                    }
                    if (maxLockAbsorbance != Double.NEGATIVE_INFINITY){
                        switchLockMax.setChecked(true);
                        dataChart.setMaxYValue(maxLockAbsorbance);
                        fabMinus.setVisibility(View.VISIBLE);
                        fabPlus.setVisibility(View.VISIBLE);
                        // Absorbance locks are shown with two decimals, for example 1.456 becomes
                        // "1.46".
                        DecimalFormat df = new DecimalFormat("0.00");
                        maxLockedValue = maxLockAbsorbance;
                        txtMaxLock.setText("Max value = " + df.format(maxLockedValue));
                    }
                }
            }
        });

        fabMinus = (FloatingActionButton)findViewById(R.id.fabMinus);
        fabMinus.setVisibility(View.VISIBLE);
        // Pressing starts the hold thread with a negative step for the current mode, and releasing
        // stops it. Returning true consumes the touch, so the release comes back to this listener.
        fabMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    double step = -stepAbsorbance;
                    if (isModeAbsorbance==false) {step = -stepTransmitance;}
                    startChangeValuesMaxY(step);
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    stopChangingMaxLock();
                }
                return true;
            }
        });
        fabPlus = (FloatingActionButton) findViewById(R.id.fabPlus);
        fabPlus.setVisibility(View.VISIBLE);
        // Same as minus with a positive step: 0.05 per tick in absorbance, 1 in transmittance.
        fabPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    double step = stepAbsorbance;
                    if (isModeAbsorbance==false) {step = stepTransmitance;}
                    startChangeValuesMaxY(step);
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    stopChangingMaxLock();
                }
                return true;
            }
        });
        fabMinusCorrection = (FloatingActionButton)findViewById(R.id.fabMinusCorrection);
        // Pressing starts the correction hold thread with a negative util.stepCorrection step, and
        // releasing stops it.
        fabMinusCorrection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float step = -util.stepCorrection;
                    Log.w("###fabMinusCorrection", "hizo clic , step = "+step);
                    startChangeValuesCorrectionAbsorbance(step);
                    DecimalFormat df = new DecimalFormat("0.0");
                    // The label is refreshed once here with one decimal, then on every frame while
                    // the button is held.
                    txtCorrectionValue.setText("C.F. = "+df.format(correctionFactorAbsorbance));
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    stopChangingCorrectionValue();
                }
                return true;
            }
        });
        fabPlusCorrection = (FloatingActionButton)findViewById(R.id.fabPlusCorrection);
        // Same as minus correction with a positive step.
        fabPlusCorrection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float step = util.stepCorrection;
                    startChangeValuesCorrectionAbsorbance(step);
                    DecimalFormat df = new DecimalFormat("0.0");
                    txtCorrectionValue.setText("C.F. = "+df.format(correctionFactorAbsorbance));
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    stopChangingCorrectionValue();
                }
                return true;
            }
        });


        // Runs before the switch listener is attached, so setChecked here does not trigger it.
        // With the starting values, absorbance starts unlocked and transmittance starts locked at
        // 120, which is also written as the chart's previous maximum.
        if(isModeAbsorbance==true && maxLockAbsorbance!=Double.NEGATIVE_INFINITY){
            isMaxLocked = true;
            switchLockMax.setChecked(true);
            dataChart.setMaxLocked();
        } else if (isModeAbsorbance==false && maxLockTransmitance!=Double.NEGATIVE_INFINITY){
            isMaxLocked = true;
            dataChart.setMaxYValue(maxLockTransmitance);
            dataChart.maxPreviousY = maxLockTransmitance;
            switchLockMax.setChecked(true);
            dataChart.setMaxLocked();
        } else{
            switchLockMax.setChecked(false);
            dataChart.setMaxUnlocked();
        }
        // Checking holds the chart at its current maxYValue and stores that as this mode's lock
        // only if none is stored yet. Unchecking releases the chart and discards this mode's
        // stored lock, so the next check starts again from the chart's present maximum.
        switchLockMax.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    isMaxLocked = true;
                    dataChart.setMaxLocked();
                    maxLockedValue = dataChart.maxYValue;
                    dataChart.setMaxYValue(maxLockedValue);
                    //region setting new max value absorbance/transmitance
                    if (isModeAbsorbance){
                        if (maxLockAbsorbance==Double.NEGATIVE_INFINITY){
                            maxLockAbsorbance = maxLockedValue;
                        }
                    } else {
                        if (maxLockTransmitance==Double.NEGATIVE_INFINITY){
                            maxLockTransmitance = maxLockedValue;
                        }
                    }
                    //endregion
                    fabMinus.setVisibility(View.VISIBLE);
                    fabPlus.setVisibility(View.VISIBLE);
                    DecimalFormat df;
                    if(isModeAbsorbance){
                        df = new DecimalFormat("0.00");
                    } else {
                        df = new DecimalFormat("###,###,###");
                    }
                    txtMaxLock.setText("Max value = " + df.format(maxLockedValue));
                } else {
                    isMaxLocked = false;
                    dataChart.setMaxUnlocked();
                    dataChart.unsetMaxMinYValue();
                    fabMinus.setVisibility(View.INVISIBLE);
                    fabPlus.setVisibility(View.INVISIBLE);
                    txtMaxLock.setText("Lock max value");
                    //region setting discard max value absorbance/transmitance
                    if (isModeAbsorbance){
                        maxLockAbsorbance = Double.NEGATIVE_INFINITY;
                    } else {
                        maxLockTransmitance = Double.NEGATIVE_INFINITY;
                    }
                    //endregion
                }
            }
        });
        // Initial label. The value is printed without formatting, for example "Max value = 120.0"
        // in transmittance.
        if (switchLockMax.isChecked()){
            txtMaxLock.setText("Max value = "+maxLockedValue);
            fabMinus.setVisibility(View.VISIBLE);
            fabPlus.setVisibility(View.VISIBLE);
        } else {
            txtMaxLock.setText("Lock max value");
            fabMinus.setVisibility(View.INVISIBLE);
            fabPlus.setVisibility(View.INVISIBLE);
        }
        // The chart format must match the starting mode before the first frame is drawn.
        if (isModeAbsorbance){
            dataChart.setFormat(1);
        } else {
            dataChart.setFormat(2);
        }
        // Unit label shown at the bottom right of the chart.
        createOrChangeTextNanometers("[nm]");
        fabPhoto = (FloatingActionButton) findViewById(R.id.fabPhoto);
        fabPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPhotoActivity();
            }
        });
        // Both managers start empty. currentManager follows the starting mode, and the take-sample
        // menu reassigns it each time it opens.
        sampleManagerAbs = new SampleManager();
        sampleManagerTrans = new SampleManager();
        if (isModeAbsorbance){
            currentManager = sampleManagerAbs;
        } else {
            currentManager = sampleManagerTrans;
        }
        fabTakeSample = (FloatingActionButton) findViewById(R.id.fabTakeSample);
        fabTakeSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabTakeSampleListener(fabTakeSample);
            }
        });
    }

    /**
     * Sends the latest scaled crop as a JPEG to PhotoAbsTransActivity, with the rectangle, mode, y
     * maximum, smoothing window and flag, and the correction factor. The preview is stopped but
     * the camera is kept. The y maximum is the current mode's stored lock when locked, otherwise
     * the chart's present maximum.
     */
    private void goToPhotoActivity(){
        Toast.makeText(AbsorvanceActivity.this, "Loading...", Toast.LENGTH_SHORT).show();
        Intent intentAbsTransPhoto  = new Intent(getApplicationContext(), PhotoAbsTransActivity.class);
        Bitmap bmpImgPart = bitmapImageCut;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmpImgPart.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        double yMax;
        if(isModeAbsorbance){
            if (isMaxLocked){
                yMax = maxLockAbsorbance;
            } else {
                yMax = dataChart.lineChart.getYMax();
            }
        } else {
            if (isMaxLocked){
                yMax = maxLockTransmitance;
            } else {
                yMax = dataChart.lineChart.getYMax();
            }
        }
        intentAbsTransPhoto.putExtra("image", byteArray);
        intentAbsTransPhoto.putExtra("rectX", rectCaptura.x);
        intentAbsTransPhoto.putExtra("rectY", rectCaptura.y);
        intentAbsTransPhoto.putExtra("rectWidth", rectCaptura.width);
        intentAbsTransPhoto.putExtra("rectHeight", rectCaptura.height);
        intentAbsTransPhoto.putExtra("isAbsorbance", isModeAbsorbance);
        intentAbsTransPhoto.putExtra("yMaxValue", yMax);
        intentAbsTransPhoto.putExtra("smooth", maskSmooth);
        intentAbsTransPhoto.putExtra("isSmoothApplied", smooth);
        // The float factor is widened to double for the extra.
        intentAbsTransPhoto.putExtra("correctionk", (double)correctionFactorAbsorbance);
        mCamera.stopPreview();
        startActivity(intentAbsTransPhoto);
    }

    /**
     * Builds a popup from the current sample group's state and runs the chosen action. Item ids: 1
     * create a group, 2 take a sample, 3 skip one, 4 remove the last, 5 remove the group, 6 show
     * the table, 7 skip the rest. The third add argument sets their order in the menu.
     */
    private void fabTakeSampleListener(FloatingActionButton fabTakeSample){
        PopupMenu popup = new PopupMenu(this, fabTakeSample);
        if (isModeAbsorbance){
            currentManager = sampleManagerAbs;
        } else {
            currentManager = sampleManagerTrans;
        }

        // With no group, creating one is the only choice.
        if(currentManager.isSampleKardexNull()){
            popup.getMenu().add(1,1,1, "Create a new sample group");
        } else {
            // While the container has room, the next sample can be taken. In the comparison
            // protocol the first three samples are controls and cannot be skipped. For example,
            // pointer 1 gives "Take new control sample (N=2)" and no skip item.
            if (!currentManager.isCurrentContainerFull()){
                String control = "";
                if(currentManager.getCurrentProtocol()==SampleKardex.protocol1_comparison && currentManager.getCurrentContainerPointer()<3)
                    control = " control";
                else
                    popup.getMenu().add(1,3,2, "Skip sample");
                popup.getMenu().add(1,2,1, "Take new"+control+" sample (N="+(currentManager.getCurrentContainerPointer()+1)+")");
            }
            // Actions on samples already taken appear once at least one exists.
            if(currentManager.getCurrentContainerPointer()>0){
                // Remaining count is the defined size minus the pointer. For example, size 10 and
                // pointer 4 give "Skip next 6 samples". The comparison protocol needs the pointer
                // at 4 or more, past its three controls; the simple protocol needs 1 or more.
                int diffSizeSamplePointer = currentManager.getKardexDefinedSizeContainers()-currentManager.getCurrentContainerPointer();
                int protocol = currentManager.getCurrentProtocol();
                if (((currentManager.getCurrentContainerPointer()>=1 && protocol==SampleKardex.protocol2_simple) || (currentManager.getCurrentContainerPointer()>=4 && protocol==SampleKardex.protocol1_comparison))
                        && diffSizeSamplePointer>0) {
                    popup.getMenu().add(1, 7, 3, "Skip next "+diffSizeSamplePointer+" samples");
                }
                popup.getMenu().add(1,4,4, "Remove last sample N="+currentManager.getCurrentContainerPointer());
                popup.getMenu().add(1,5,5, "Remove sample group");
                popup.getMenu().add(1,6,6, "Show content (total samples = "+currentManager.getCurrentContainerPointer()+")");
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Asks for a name, container size, number of evaluations and protocol, then
                // creates the group in the current mode's manager.
                if (item.getItemId()==1){
                    View dialogCreateKardex = LayoutInflater.from(AbsorvanceActivity.this).inflate(R.layout.dialog_create_sample_kardex, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AbsorvanceActivity.this);
                    alertDialogBuilder.setView(dialogCreateKardex);
                    final EditText nameKardex = (EditText) dialogCreateKardex.findViewById(R.id.etxtXName);
                    final EditText sizeContainer = (EditText) dialogCreateKardex.findViewById(R.id.etxtSizeContainer);
                    final EditText nEvaluations = (EditText) dialogCreateKardex.findViewById(R.id.etxtNEvaluations);
                    final Spinner spinnerProtocol = (Spinner) dialogCreateKardex.findViewById(R.id.spinnerProtocol);
                    // The first entry's tag carries protocol2_simple and the second entry's tag
                    // carries protocol1_comparison. Each is stored as text and parsed back below.
                    List<StringWithTag> listAux = new ArrayList<>();
                    StringWithTag protocol1 = new StringWithTag("Protocol1- only samples",""+SampleKardex.protocol2_simple);
                    StringWithTag protocol2 = new StringWithTag("Protocol2- with 3 control values",""+SampleKardex.protocol1_comparison);
                    listAux.add(protocol1);
                    listAux.add(protocol2);
                    ArrayAdapter<StringWithTag> adap =  new ArrayAdapter<>(AbsorvanceActivity.this, android.R.layout.simple_spinner_item, listAux);
                    adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerProtocol.setAdapter(adap);
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    String name = nameKardex.getText().toString();
                                    // An empty or non-numeric size or count aborts creation with
                                    // a toast. No group is created, and the dialog closes.
                                    int sizeC, nEval;
                                    try {
                                        sizeC = Integer.parseInt(sizeContainer.getText().toString());
                                        nEval = Integer.parseInt(nEvaluations.getText().toString());
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(AbsorvanceActivity.this, "Please, enter valid numbers", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    int type;
                                    // The group records whether its values are absorbance or
                                    // transmittance, following the current mode.
                                    if (isModeAbsorbance){
                                        type = SampleKardex.typeAbsorbance;
                                    } else {
                                        type = SampleKardex.typeTransmitance;
                                    }
                                    StringWithTag stringWithTag = (StringWithTag) spinnerProtocol.getSelectedItem();
                                    String tagProtocol = stringWithTag.tag;
                                    int protocol = Integer.parseInt(tagProtocol);
                                    currentManager.createNewKardex(protocol,name, type, sizeC, nEval);
                                    Toast.makeText(AbsorvanceActivity.this, "Sample group "+name+" created", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }  else if (item.getItemId()==2){
                    // This only sets the container to listening. The value itself is stored by the
                    // frame loop, which passes the selected column's y to setSampleToKardex until
                    // it reports that the sample is complete.
                    currentManager.currentContainerStartListenValues();
                } else if (item.getItemId()==3){
                    currentManager.skipSampleInCardex();
                    Toast.makeText(AbsorvanceActivity.this, "Sample N="+currentManager.getCurrentContainerPointer()+" skipped", Toast.LENGTH_SHORT).show();
                } else if (item.getItemId()==4){
                    // One is added to the value returned by removeLastSampleInCurrentContainer to
                    // give the N shown. For example, a return of 2 shows "Sample N=3 removed".
                    int pointerRemoved = currentManager.removeLastSampleInCurrentContainer()+1;
                    Toast.makeText(AbsorvanceActivity.this, "Sample N="+pointerRemoved+" removed", Toast.LENGTH_SHORT).show();
                } else if (item.getItemId()==5) {
                    String nameK = currentManager.getNameKardex();
                    currentManager.removeKardex();
                    Toast.makeText(AbsorvanceActivity.this, "All kardex "+nameK+" deleted", Toast.LENGTH_SHORT).show();
                } else if (item.getItemId()==7){
                    int nSkipped = currentManager.skipAllRemainSamplesCurrentKardex();
                    Toast.makeText(AbsorvanceActivity.this, "Skipped "+nSkipped+" samples", Toast.LENGTH_SHORT).show();
                }else if (item.getItemId()==6){
                    // protocol1_comparison is the protocol with three control values, so it gets
                    // the summary line and the extra columns.
                    boolean isProtocol2 = false;
                    if(currentManager.getCurrentProtocol()==SampleKardex.protocol1_comparison) isProtocol2 = true;
                    View dialogShowKardex = LayoutInflater.from(AbsorvanceActivity.this).inflate(R.layout.dialog_table_sample, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AbsorvanceActivity.this);
                    alertDialogBuilder.setView(dialogShowKardex);
                    alertDialogBuilder.setTitle(currentManager.getNameKardex());
                    SampleContainer sampleCont = currentManager.getCurrentSampleContainerInKardex();
                    if (isProtocol2){
                        final TextView txtDescription = (TextView) dialogShowKardex.findViewById(R.id.txtDescription);
                        // Summary from the container: control average, standard deviation and
                        // control parameter, each to two decimals.
                        txtDescription.setText("AvgC= "+String.format("%.2f",sampleCont.getControlAverage())+"; SD="+String.format("%.2f",sampleCont.getControlStandardDeviation())+
                        "; PC="+String.format("%.2f",sampleCont.getControlParameter()));
                    }
                    final TableLayout table = (TableLayout) dialogShowKardex.findViewById(R.id.tblResult);
                    float[] values = sampleCont.getAllSamplesValues();
                    float[] controlValues = sampleCont.getAllControlOfSamplesValues();
                    int[] resultValues = sampleCont.getAllResultsOfSamplesValues();
                    // The header row is added to the table first. Its extra columns are appended
                    // to the same row object afterwards and still appear in it.
                    TableRow rowT = new TableRow(AbsorvanceActivity.this);
                    String aux = "";
                    TableRow.LayoutParams lpT = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                    rowT.setLayoutParams(lpT);
                    TextView txtNt = new TextView(AbsorvanceActivity.this);
                    txtNt.setTypeface(null, Typeface.BOLD);
                    txtNt.setPadding(2, 0, 5, 0);
                    txtNt.setText("N.   ");
                    rowT.addView(txtNt);
                    TextView txtValues = new TextView(AbsorvanceActivity.this);
                    txtValues.setTypeface(null, Typeface.BOLD);
                    txtValues.setPadding(2, 0, 5, 0);
                    txtValues.setText("  Value  ");
                    rowT.addView(txtValues);
                    table.addView(rowT);
                    if (isProtocol2){
                        TextView txtControlValues = new TextView(AbsorvanceActivity.this);
                        txtControlValues.setTypeface(null,Typeface.BOLD);
                        txtControlValues.setPadding(2, 0, 5, 0);
                        txtControlValues.setText("  C.Value  ");
                        rowT.addView(txtControlValues);
                        TextView txtResult = new TextView(AbsorvanceActivity.this);
                        txtResult.setTypeface(null,Typeface.BOLD);
                        txtResult.setPadding(2, 0, 5, 0);
                        txtResult.setText("  Result  ");
                        rowT.addView(txtResult);
                    }

                    // One row per stored value, numbered from 1. In the comparison protocol the
                    // first three rows are marked C, for example 1C, 2C, 3C.
                    for (int i=0; i<values.length; i++){
                        // An empty row separates the three controls from the samples.
                        if (isProtocol2 && i==3){
                            TableRow rowE = new TableRow(AbsorvanceActivity.this);
                            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                            rowE.setLayoutParams(lp);
                            table.addView(rowE);
                        }
                        TableRow row = new TableRow(AbsorvanceActivity.this);
                        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                        row.setLayoutParams(lp);
                        TextView txtN = new TextView(AbsorvanceActivity.this);
                        txtN.setPadding(2, 0, 5, 0);
                        String control = "";
                        if (isProtocol2) {
                            if (i<3) control = "C";
                        }
                        txtN.setText(""+(i+1)+control);
                        TextView txtValue = new TextView(AbsorvanceActivity.this);
                        txtValue.setPadding(2, 0, 5, 0);
                        String valueString;
                        // Positive infinity is shown as "_" and negative infinity as "empty".
                        // Other values get two decimals.
                        if (values[i]==Float.POSITIVE_INFINITY){
                            valueString = "_";
                        } else if(values[i]==Float.NEGATIVE_INFINITY) {
                            valueString = "empty";
                        } else {
                            valueString = " "+String.format("%.2f",values[i]);
                        }
                        txtValue.setText(valueString);
                        row.addView(txtN);
                        row.addView(txtValue);
                        aux+=" | "+valueString;
                        // From the fourth value on, comparison rows add the control value and a
                        // coloured result: blue for negative, dark gray for undetermined, red for
                        // positive.
                        if (isProtocol2 && i>=3){
                            TextView txtControlV = new TextView(AbsorvanceActivity.this);
                            txtControlV.setPadding(2, 0, 5, 0);
                            String valueString1;
                            if (controlValues[i]==Float.POSITIVE_INFINITY){
                                valueString1 = "_";
                            } else if(controlValues[i]==Float.NEGATIVE_INFINITY) {
                                valueString1 = "_";
                            } else {
                                valueString1 = " "+String.format("%.2f",controlValues[i]);
                            }
                            txtControlV.setText(valueString1);
                            row.addView(txtControlV);

                            TextView txtResult = new TextView(AbsorvanceActivity.this);
                            txtResult.setPadding(2, 0, 5, 0);
                            if (resultValues[i]==SampleContainer.valueNegative) {
                                valueString1=" Neg.";
                                txtResult.setTextColor(Color.BLUE);
                            } else if (resultValues[i]==SampleContainer.valueUndeterminated) {
                                txtResult.setTextColor(Color.DKGRAY);
                                valueString1=" Undet.";
                            } else if (resultValues[i]==SampleContainer.valuePositive) {
                                txtResult.setTextColor(Color.RED);
                                valueString1=" Pos.";
                            } else if (resultValues[i]==SampleContainer.valueNone) {
                                valueString1=" _";
                            }
                            txtResult.setText(valueString1);
                            row.addView(txtResult);
                        }
                        table.addView(row);
                    }
                    System.out.println("*SAMPLES = "+aux);

                    alertDialogBuilder
                            .setCancelable(false)
                            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Offers reference and equation actions depending on how many references exist and whether
     * exactly one chart peak is selected. Item ids: 1 save a reference, 2 delete all, 3 generate
     * the regression, 4 load or remove an equation. Saving needs exactly one selected peak,
     * because the reference y is read at that column.
     */
    private void fabLinearRegressionListener(final FloatingActionButton fabLinearRegression){
        PopupMenu popup = new PopupMenu(this,fabLinearRegression);
        // With no references, only saving the first one (given one peak) and the equation item are
        // offered.
        if (listXReference.size()==0){
            if (dataChart.allIndexSelectedPeaks.size()==1) {
                popup.getMenu().add(1, 1, 1, "Save new reference");
                if(equationLoaded){
                    popup.getMenu().add(1,4,2,util.POPUP_STRING_REMOVE_EQUATION);
                } else {
                    popup.getMenu().add(1,4,2,util.POPUP_STRING_LOAD_EQUATION);}
            } else { if(equationLoaded){
                popup.getMenu().add(1,4,2,util.POPUP_STRING_REMOVE_EQUATION);
            } else {popup.getMenu().add(1,4,2,util.POPUP_STRING_LOAD_EQUATION);}}
        } else if (listXReference.size()==1){
            // With one reference, it can be deleted, but a regression needs at least two.
            popup.getMenu().add(1, 2, 3, "Delete all references");
            if(equationLoaded){
                popup.getMenu().add(1,4,4,util.POPUP_STRING_REMOVE_EQUATION);
            } else {
                popup.getMenu().add(1,4,4,util.POPUP_STRING_LOAD_EQUATION);}
            if (dataChart.allIndexSelectedPeaks.size()==1) {
                popup.getMenu().add(1, 1, 1, "Save new reference");
            }
        }else if (listXReference.size()>=2 && existOtherXValueThanZero(listXReference)){
            // With two or more references the regression can be generated. For example, three
            // saved references give "Generate Regression (3 references)".
            popup.getMenu().add(1, 3, 2, "Generate Regression ("+listXReference.size()+" references)");
            popup.getMenu().add(1, 2, 3, "Delete all References ("+listXReference.size()+" references)");
            if (dataChart.allIndexSelectedPeaks.size()==1) {
                popup.getMenu().add(1,1,1, "Save new reference");
            }
            if(equationLoaded){
                popup.getMenu().add(1,4,4,util.POPUP_STRING_REMOVE_EQUATION);
            } else {
                popup.getMenu().add(1,4,4,util.POPUP_STRING_LOAD_EQUATION);}
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId()==1){
                    // The reference y is always read from the gray principal line at the single
                    // selected peak, whichever line is highlighted.
                    int xSelected = dataChart.allIndexSelectedPeaks.get(0);
                    final float yReference = dataChart.dataPrincipalLine.get(xSelected).getY();
                    // The wavelength is truncated when cast to int, so 532.8 nm is passed on as
                    // 532. Without calibration data there is no wavelength, and 0 is passed on.
                    lastWavelengthSelected = xCalibrate == null ? 0 : (int)xCalibrate[xSelected];
                    // The first reference is stored with x = 0 and asks for the units. Later ones
                    // ask for an x value.
                    if (listXReference.size()==0){
                        View dialogUnits = LayoutInflater.from(AbsorvanceActivity.this).inflate(R.layout.dialog_units, null);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AbsorvanceActivity.this);
                        alertDialogBuilder.setView(dialogUnits);
                        final EditText userInput = (EditText) dialogUnits.findViewById(R.id.editTextDialogUserInput);
                        // set dialog message
                        alertDialogBuilder
                                .setCancelable(false)
                                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // Both lists are appended together, so their indices keep
                                        // matching.
                                        listXReference.add(0f);
                                        listYReference.add(yReference);
                                        referenceUnits = userInput.getText().toString();
                                        Toast.makeText(AbsorvanceActivity.this, "Units are ["+referenceUnits+"]. Reference 0 saved", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Later references are prefilled with the previous x to two decimals, for
                        // example 2.5 shows as "2.50".
                        DecimalFormat df = new DecimalFormat("0.00");
                        View dialogSaveReference = LayoutInflater.from(AbsorvanceActivity.this).inflate(R.layout.dialog_save_reference, null);
                        final TextView txtNumReference = (TextView) dialogSaveReference.findViewById(R.id.txtNumReference);
                        // Numbered from the next list position. For example, two saved references
                        // give "Reference No. 3".
                        txtNumReference.setText("Reference No. "+(listXReference.size()+1));
                        final TextView txtYValue = (TextView) dialogSaveReference.findViewById(R.id.txtYValue);
                        txtYValue.setText("Y Value =  "+yReference);
                        Log.d("***","YValueReference = "+yReference);
                        final EditText etxtXValue = (EditText) dialogSaveReference.findViewById(R.id.etxtXValue);
                        currentReferenceX = listXReference.get(listXReference.size()-1);
                        df.format(currentReferenceX);
                        etxtXValue.setText(df.format(currentReferenceX));
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AbsorvanceActivity.this);
                        alertDialogBuilder.setView(dialogSaveReference);
                        // set dialog message
                        alertDialogBuilder
                                .setCancelable(false)
                                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // An empty or non-numeric x saves no reference; a toast
                                        // says so, and the dialog closes.
                                        try {
                                            currentReferenceX = Float.parseFloat(etxtXValue.getText().toString());
                                        } catch (NumberFormatException e) {
                                            Toast.makeText(AbsorvanceActivity.this, "Please, enter a valid number", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The new pair is only stored after a valid number has
                                        // been parsed.
                                        listXReference.add(currentReferenceX);
                                        listYReference.add(yReference);
                                        Toast.makeText(AbsorvanceActivity.this, "Reference "+listXReference.size()+" saved", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } else if (item.getItemId()==2){
                    // Both lists are cleared together, so the next save starts again at x = 0 and
                    // asks for the units.
                    listXReference.clear();
                    listYReference.clear();
                    Toast.makeText(AbsorvanceActivity.this, "The references were deleted", Toast.LENGTH_SHORT).show();
                } else if(item.getItemId()==3){
                    // References go out as float arrays with the units and the last selected
                    // wavelength.
                    Intent intentLinearRegression = new Intent(getApplicationContext(), LinearRegressionActivity.class);
                    intentLinearRegression.putExtra("xReferences",util.convertListFloatToArrayFloat(listXReference));
                    intentLinearRegression.putExtra("yReferences",util.convertListFloatToArrayFloat(listYReference));
                    intentLinearRegression.putExtra("units",referenceUnits);
                    intentLinearRegression.putExtra("wavelength", lastWavelengthSelected);
                    startActivity(intentLinearRegression);
                } else if (item.getItemId()==4){ //Load equation
                    // The same item removes a loaded equation or opens the list to load one.
                    // Removing clears both equation flags and the concentration text.
                    if (equationLoaded){
                        equationLoaded = false;
                        dataEquationIsSet = false;
                        createOrChangeTxtXY("");
                    } else if (xCalibrate == null) {
                        // An equation is read at its wavelength, which needs calibration data.
                        Toast.makeText(AbsorvanceActivity.this, "Calibrate the wavelengths to load an equation", Toast.LENGTH_SHORT).show();
                    } else {
                        // showDialog builds the dialog once through onCreateDialog and refreshes
                        // it through onPrepareDialog each time it is shown.
                        showDialog(CUSTOM_DIALOG_ID);
                    }
                }
                return true;
            }
        });
        popup.show();
    }
    public boolean existOtherXValueThanZero(List<Float> listXReference){
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if( (wCamera != 0) && (hCamera != 0) ){
            //Tomar la imagen del video cada vez que este llegue
            buffer = data;
            dibujarImagenRecortadaYEstadistica();
        }
    }

    /**
     * Adds one step to the shown lock, applies it to the chart and stores it as the current mode's
     * lock. For example, 1.20 + 0.05 gives 1.25 as the absorbance lock.
     */
    public void addValueToMax(double value){
        maxLockedValue = maxLockedValue + value;
        dataChart.setMaxYValue(maxLockedValue);
        //region setting new max value absorbance/transmitance
        if (isModeAbsorbance){
            maxLockAbsorbance = maxLockedValue;
        } else {
            maxLockTransmitance = maxLockedValue;
        }
        //endregion
    }
    public void addValueCorrection(float value){
        // Called from the correction hold thread, not the UI thread. The frame loop reads the new
        // factor on its next frame.
        correctionFactorAbsorbance += value;
    }
    public void addValueCurrentReferenceX(float value){ currentReferenceX += value; }


    /**
     * The hold flags are shared between the UI thread and the hold threads. Each accessor
     * synchronizes on the activity so a thread sees the latest value set by the touch listener.
     */
    private synchronized void stopChangingMaxLock(){
        setIsChanging(false);
    }
    private synchronized void stopChangingCorrectionValue(){
        setIsChangingCorrectionValue(false);
    }
    private synchronized void stopChangingCurrentReferenceX() {setIsChangingCurrentReferenceX(false);}

    private synchronized boolean isChangedMaxLock(){
        return isChangedValueMaxLock;
    }
    private synchronized boolean isChangedCorrectionValue(){
        return isChangedValueCorrection;
    }
    private synchronized boolean isChangedCurrentReferenceX() {return isChangedCurrentReferenceX; }

    /**
     * Setting the flag to true before a thread starts lets that thread's loop run at least once.
     */
    synchronized void setIsChanging(boolean newSetting){
        isChangedValueMaxLock = newSetting;
    }
    synchronized void setIsChangingCorrectionValue(boolean newSetting){isChangedValueCorrection = newSetting;}
    synchronized void setIsChangingCurrentReferenceX(boolean newSetting) {isChangedCurrentReferenceX = newSetting;}

    /**
     * Press and hold: the thread keeps posting the step to the UI thread every timeSleep ms until
     * the flag is cleared on ACTION_UP. Example: holding plus for one second in absorbance mode adds
     * about 28 steps of 0.05, roughly 1.4.
     */
    private void startChangeValuesMaxY(final double value){
        setIsChanging(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends at the first check after ACTION_UP clears the flag. One more step
                // may already be posted by then.
                while(isChangedMaxLock()){
                    // The chart and the lock are changed on the UI thread, which draws them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() { addValueToMax(value); }
                    });
                    // An interruption only shortens the sleep, and the loop goes on while the flag
                    // stays set.
                    try { Thread.sleep(timeSleep); }
                    catch (InterruptedException e) {}
                }
            }
        }).start();
    }

    /**
     * Adds the step right away, then waits up to five sleeps of timeSleepCorrection (35 ms),
     * checking the flag between them so a release ends the wait early. Holding for one second
     * gives about six steps of util.stepCorrection.
     */
    private void startChangeValuesCorrectionAbsorbance(final float value){
        setIsChangingCorrectionValue(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(isChangedCorrectionValue()){
                    addValueCorrection(value);
                    try {
                        for (int i = 0; i < 5 && isChangedCorrectionValue(); i++) {
                            Thread.sleep(timeSleepCorrection); }
                    }
                    catch (InterruptedException e) {}
                }
            }
        }).start();
    }
    private void startChangeValueCurrentReferenceX(final float value, final TextView txtView){
        setIsChangingCurrentReferenceX(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(isChangedCurrentReferenceX()){
                    addValueCurrentReferenceX(value);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DecimalFormat df = new DecimalFormat("0.00");
                            txtView.setText(df.format(currentReferenceX));
                        }
                    });
                    try {
                        for (int i = 0; i < 6 && isChangedCurrentReferenceX(); i++) {
                        Thread.sleep(timeSleepReference); }
                    }
                    catch (InterruptedException e) {}
                }
            }
        }).start();
    }

    /**
     * The frame pipeline: crop the preview to the rectangle, rotate if the rectangle is vertical,
     * scale to screen width, make a gray copy, keep the colour crop for the photo screen, plot
     * both, then show the crop over the preview.
     */
    public void dibujarImagenRecortadaYEstadistica(){
        Bitmap bitmapCortado = getPartVideoImage(buffer);
        // A vertical rectangle is rotated by util.getRotateBitmap before scaling, so the scaled
        // size below applies to the rotated image.
        if (rectIsHorizontal==false){
            bitmapCortado = util.getRotateBitmap(bitmapCortado);
        }
        Bitmap bitmapAgrandado = getCutVideoImage(bitmapCortado);
        // The gray copy feeds the gray line. The colour crop feeds the red, green and blue lines.
        Bitmap bmpGris = setEscalaGrises(bitmapAgrandado);
        //Iniciar la generacion del histograma
        bitmapImageCut = bitmapAgrandado;
        iniciarHistogramaGrayPlusRGB(bmpGris, bitmapAgrandado);
        recorteView.setImageBitmap(bitmapAgrandado);
        recorteView.setVisibility(View.VISIBLE);
        recorteView.bringToFront();
    }

    /**
     * Scales without filtering to the screen width and width × proporcion. For example, 1080 and
     * 0.25 give 1080 by 270.
     */
    public Bitmap getCutVideoImage(Bitmap imagenRecortada) {
        int nuevoWidth = anchoPantalla;
        int nuevoHeigth = (int)(nuevoWidth*proporcion);
        return Bitmap.createScaledBitmap(imagenRecortada, nuevoWidth, nuevoHeigth, false);
    }

    /**
     * Crops the NV21 preview frame by JPEG-compressing only the rectangle, at quality 100, and
     * decoding the result. The corners are converted from surface pixels to preview pixels first.
     */
    private Bitmap getPartVideoImage(byte[] data){
        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        YuvImage yuvimage=new YuvImage(
                data,
                ImageFormat.NV21,
                previewSize.width,
                previewSize.height,
                null);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // For example, a rectangle from x 100 to x 900 on a 1080-wide surface with a 1920-wide
        // preview becomes 177 to 1600.
        yuvimage.compressToJpeg(new android.graphics.Rect(
                getRealValue("x", rectCaptura.x, previewSize.width),
                getRealValue("y", rectCaptura.y, previewSize.height),
                getRealValue("x", rectCaptura.x + rectCaptura.width, previewSize.width),
                getRealValue("y", rectCaptura.y + rectCaptura.height, previewSize.height)), 100, outStream);
        return BitmapFactory.decodeByteArray(outStream.toByteArray(), 0, outStream.size());
    }

    /**
     * Rescales one coordinate from the surface size to a destination size by value × destination /
     * surface size, truncated to int. For example, x 540 on a 1080-wide surface with a 4000-wide
     * photo gives 2000. An axis other than "x" or "y" gives 0.
     */
    private int getRealValue(String eje,int valor, int propDestino ){
        int resultado = 0;
        if(eje.equals("x")){
            double resParcial = (double) valor * propDestino / wCamera;
            resultado = (int) resParcial;
        } else if(eje.equals("y")){
            double resParcial = (double) valor * propDestino / hCamera;
            resultado = (int) resParcial;
        }
        return resultado;
    }
    private boolean surfaceTransparentCreated;
    private boolean rectIsHorizontal;
    private ImageView recorteView;
    /**
     * Opens the default camera and, when util.focusActivate is set and the camera supports it,
     * turns on continuous-picture focus. Any exception is caught, and the method then returns null
     * if Camera.open failed.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
            Camera.Parameters params = c.getParameters();
                /* FOCUS MODE CONTINOUS PICTURE  */
            List<String> FocusModes = params.getSupportedFocusModes();
            if (util.focusActivate){
                if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    Log.d(TAG, "SET FOCUS");
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                c.setParameters(params);
            }
        } catch (Exception e){}
        return c;
    }

    /**
     * Converts a bitmap to gray through OpenCV and returns it as an RGB_565 bitmap. Gray is 0.299
     * R + 0.587 G + 0.114 B; for example, (200, 100, 50) gives 124.
     */
    public Bitmap setEscalaGrises(Bitmap data) {
        Bitmap bmp = data;
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(bmp.getHeight(),bmp.getWidth(), CvType.CV_8UC1);//uint8
        Utils.bitmapToMat(bmp32, matNuevo);

        //We transform the image to grayscale
        Mat escalaGrises = new Mat();
        Imgproc.cvtColor(matNuevo, escalaGrises, Imgproc.COLOR_RGB2GRAY);
        Bitmap bitmapImagen = Bitmap.createBitmap(escalaGrises.width(),escalaGrises.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(escalaGrises,bitmapImagen);
        return bitmapImagen;
    }

    /**
     * Gray-only path: converts the bitmap to gray, sums its columns and draws one line through
     * dibujarHistograma.
     */
    public void iniciarHistograma(Bitmap data){
        Bitmap bmp = data;
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(bmp.getHeight(),bmp.getWidth(), CvType.CV_8UC1);//uint8
        double[] ds = new double[matNuevo.cols()];
        Utils.bitmapToMat(bmp32,matNuevo);
        Mat nuevo = new Mat();
        Imgproc.cvtColor(matNuevo, nuevo,Imgproc.COLOR_RGB2GRAY);
        //obteniendo un Mat con el tamaño adecuado para obtener el histograma (Mat histograma), donde se almacena en cada columna el
        //valor del histograma para ese valor de intensidad en I uint
        Mat histograma = calcularHistograma(nuevo);
        dibujarHistograma(histograma);
    }

    /**
     * Turns both bitmaps into four-channel OpenCV mats and sums every column of each. The gray
     * mat's first channel and the colour mat's first three channels (red, green, blue) become the
     * per-column inputs for plotting.
     */
    public void iniciarHistogramaGrayPlusRGB(Bitmap gray, Bitmap color){
        Bitmap bmp = gray;
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(bmp.getHeight(),bmp.getWidth(), CvType.CV_8UC1);//uint8
        Utils.bitmapToMat(bmp32,matNuevo);
        Mat histogramaGray = calcularHistograma(matNuevo);

        //region calculate histogram color image
        Bitmap bmpColor = color;
        Bitmap bmp32Color = bmpColor.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevoColor = new Mat(bmpColor.getHeight(),bmpColor.getWidth(), CvType.CV_8UC1);//uint8
        Utils.bitmapToMat(bmp32Color,matNuevoColor);
        Mat histogramaColor = calcularHistograma(matNuevoColor);
        //endregion
        dibujarHistogramaGrayPlusRGB(histogramaGray, histogramaColor);
    }

    /**
     * Turns the column sums into six lines (gray, red, green, blue, corrected, uncorrected) of
     * absorbance or transmittance. It replaces infinite values, optionally smooths, draws, updates
     * the equation readout and labels, and finally reads the highlighted line at the selected
     * column, feeding the sample group when one is listening.
     */
    public void dibujarHistogramaGrayPlusRGB(Mat histogramaGray, Mat histogramaColor){
        dataChart.clear();
        double maxLog = Double.NEGATIVE_INFINITY;
        List<Integer> listIndexMaxGray = new ArrayList<>();
        List<Integer> listIndexMaxGreen = new ArrayList<>();
        List<Integer> listIndexMaxRed = new ArrayList<>();
        List<Integer> listIndexMaxBlue = new ArrayList<>();
        List<Integer> listIndexMaxCorrected = new ArrayList<>();
        List<Integer> listIndexMaxUncorrected = new ArrayList<>();
        //region calculate data
        if (histogramaColor.cols()==0){
        } else {
            // Arrays hold one fewer than the number of columns, so the last column is not plotted.
            // For example, 1080 columns give 1079 points.
            double[] yHistGray = new double[histogramaGray.cols()-1];
            double[] xHist = new double[histogramaGray.cols()-1];
            double[] yHistGreen = new double[histogramaColor.cols()-1];
            double[] yHistRed = new double[histogramaColor.cols()-1];
            double[] yHistBlue = new double[histogramaColor.cols()-1];
            double[] yHistCorrected = new double[histogramaColor.cols()-1];
            double[] yHistUncorrected = new double[histogramaColor.cols()-1];
            for (int i = 0; i < histogramaColor.cols()-1; i++){
                // Channel 0 is red, 1 green and 2 blue in the four-channel mat made from the
                // bitmap.
                double[] grayPixel = histogramaGray.get(0, i);
                double[] colorPixel = histogramaColor.get(0, i);
                yHistGray[i] = grayPixel[0];
                yHistRed[i] = colorPixel[0];
                yHistGreen[i] = colorPixel[1];
                yHistBlue[i] = colorPixel[2];
                //we recover the current values of R, G, B;
                double yValueR = colorPixel[0];
                double yValueG = colorPixel[1];
                double yValueB = colorPixel[2];
                double yValueC = 0;
                double yValueU = 0;
                // The corrected and uncorrected lines take the channel of each column's band. For
                // example, at 450 nm the corrected value is util.propB × blue and the uncorrected
                // value is blue. Without calibration both stay 0.
                if(xCalibrate!=null){
                    //we calculate the corrected and uncorrected based on the value and required R, G, B
                    if (xCalibrate[i] <= 500) {//blue = corrected
                        //corrected
                        yValueC = util.propB*yValueB;
                        //uncorrected
                        yValueU = yValueB;
                    } else if (xCalibrate[i] <= 580) {//green = corrected
                        //corrected
                        yValueC = util.propG*yValueG;
                        //uncorrected
                        yValueU = yValueG;
                    } else if (xCalibrate[i] > 580) {//red = corrected
                        //corrected
                        yValueC = util.propR*yValueR;
                        //uncorrected
                        yValueU = yValueR;
                    }
                }
                // x is the column index. Calibrated wavelengths are passed to the chart
                // separately.
                xHist[i] = i;
                double correctionY = 0;
                // The per-column correction is subtracted from the gray line only, and only when
                // correction is enabled.
                if(correctionEnable){
                    if(correction == null){
                        correctionY = 0;
                    } else {
                        correctionY = correction[i];
                    }
                }

                // Absorbance: each line's frame value, with negatives set to 0, is compared with
                // its own reference and dark arrays through util, scaled by the correction factor.
                if (isModeAbsorbance){
                    double imgMinusCorrectionGray = yHistGray[i]-correctionY;
                    double imgMinusCorrectionGreen = yHistGreen[i];
                    double imgMinusCorrectionRed = yHistRed[i];
                    double imgMinusCorrectionBlue = yHistBlue[i];
                    double imgMinusCorrectionCorrected = yValueC;
                    double imgMinusCorrectionUncorrected = yValueU;
                    // A value below 0 after correction is set to 0 before the formula is applied.
                    if (imgMinusCorrectionGray<0){imgMinusCorrectionGray = 0;}
                    if (imgMinusCorrectionGreen<0){imgMinusCorrectionGreen = 0;}
                    if (imgMinusCorrectionRed<0){imgMinusCorrectionRed = 0;}
                    if (imgMinusCorrectionBlue<0){imgMinusCorrectionBlue = 0;}
                    if (imgMinusCorrectionCorrected<0){imgMinusCorrectionCorrected = 0;}
                    if (imgMinusCorrectionUncorrected<0){imgMinusCorrectionUncorrected = 0;}
                    double resultGray = util.getAbsorvanceForIndexCorrection(ligthMinusDarkValues[i], darkValues[i], imgMinusCorrectionGray, correctionFactorAbsorbance);
                    double resultGreen = util.getAbsorvanceForIndexCorrection(ligthMinusDarkValuesGreen[i], darkValuesGreen[i],imgMinusCorrectionGreen, correctionFactorAbsorbance);
                    double resultRed = util.getAbsorvanceForIndexCorrection(ligthMinusDarkValuesRed[i], darkValuesRed[i],imgMinusCorrectionRed, correctionFactorAbsorbance);
                    double resultBlue = util.getAbsorvanceForIndexCorrection(ligthMinusDarkValuesBlue[i], darkValuesBlue[i],imgMinusCorrectionBlue, correctionFactorAbsorbance);
                    double resultCorrect = util.getAbsorvanceForIndexCorrection(ligthMinusDarkValuesCorrected[i], darkValuesCorrected[i],imgMinusCorrectionCorrected, correctionFactorAbsorbance);
                    double resultUncorrect = util.getAbsorvanceForIndexCorrection(ligthMinusDarkValuesUncorrected[i], darkValuesUncorrected[i],imgMinusCorrectionUncorrected, correctionFactorAbsorbance);
                    // A NaN result is plotted as 0, so a single bad column does not break the
                    // line.
                    if (Double.isNaN(resultGray)){
                        resultGray=0;
                    }
                    if (Double.isNaN(resultGreen)){
                        resultGreen=0;
                    }
                    if (Double.isNaN(resultRed)){
                        resultRed=0;
                    }
                    if (Double.isNaN(resultBlue)){
                        resultBlue=0;
                    }
                    if (Double.isNaN(resultCorrect)){
                        resultCorrect=0;
                    }
                    if (Double.isNaN(resultUncorrect)){
                        resultUncorrect=0;
                    }
                    // The calibrated wavelength picks the one colour channel that stands for each
                    // band. It is blue up to 500 nm, green above 500 and up to 580 nm, and red
                    // above that. In absorbance mode the two other channels are forced to 0, so
                    // only the band's own channel shows a value there. Without calibration data
                    // there is no band, and every channel keeps its value.
                    if (xCalibrate == null) {
                    } else if (xCalibrate[i] <= 500) {//blue = corrected
                        //corrected
                        resultGreen = 0;
                        resultRed = 0;
                    } else if (xCalibrate[i] <= 580) {//green = corrected
                        //corrected
                        resultRed = 0;
                        resultBlue = 0;
                    } else if (xCalibrate[i] > 580) {//red = corrected
                        //corrected
                        resultBlue = 0;
                        resultGreen = 0;
                    }
                    yHistGray[i] = resultGray;
                    yHistGreen[i] = resultGreen;
                    yHistRed[i] = resultRed;
                    yHistBlue[i] = resultBlue;
                    yHistCorrected[i] = resultCorrect;
                    yHistUncorrected[i] = resultUncorrect;
                } else {
                    // Transmittance uses the same inputs and clamping, passed through util's
                    // transmittance formula.
                    double imgMinusCorrectionGray = yHistGray[i]-correctionY;
                    double imgMinusCorrectionGreen = yHistGreen[i];
                    double imgMinusCorrectionRed = yHistRed[i];
                    double imgMinusCorrectionBlue = yHistBlue[i];
                    double imgMinusCorrectionCorrected = yValueC;
                    double imgMinusCorrectionUncorrected = yValueU;
                    if (imgMinusCorrectionGray<0){imgMinusCorrectionGray = 0;}
                    if (imgMinusCorrectionGreen<0){imgMinusCorrectionGreen = 0;}
                    if (imgMinusCorrectionRed<0){imgMinusCorrectionRed = 0;}
                    if (imgMinusCorrectionBlue<0){imgMinusCorrectionBlue = 0;}
                    if (imgMinusCorrectionCorrected<0){imgMinusCorrectionCorrected = 0;}
                    if (imgMinusCorrectionUncorrected<0){imgMinusCorrectionUncorrected = 0;}
                    double resultGray = util.getTransmitanceForIndexCorrection(ligthMinusDarkValues[i], darkValues[i], imgMinusCorrectionGray, correctionFactorAbsorbance);
                    double resultGreen = util.getTransmitanceForIndexCorrection(ligthMinusDarkValuesGreen[i], darkValuesGreen[i],imgMinusCorrectionGreen, correctionFactorAbsorbance);
                    double resultRed = util.getTransmitanceForIndexCorrection(ligthMinusDarkValuesRed[i], darkValuesRed[i],imgMinusCorrectionRed, correctionFactorAbsorbance);
                    double resultBlue = util.getTransmitanceForIndexCorrection(ligthMinusDarkValuesBlue[i], darkValuesBlue[i],imgMinusCorrectionBlue, correctionFactorAbsorbance);
                    double resultCorrected = util.getTransmitanceForIndexCorrection(ligthMinusDarkValuesCorrected[i], darkValuesCorrected[i],imgMinusCorrectionCorrected, correctionFactorAbsorbance);
                    double resultUncorrected = util.getTransmitanceForIndexCorrection(ligthMinusDarkValuesUncorrected[i], darkValuesUncorrected[i],imgMinusCorrectionUncorrected, correctionFactorAbsorbance);
                    if (Double.isNaN(resultGray)){
                        resultGray=0;
                    }
                    if (Double.isNaN(resultGreen)){
                        resultGreen=0;
                    }
                    if (Double.isNaN(resultRed)){
                        resultRed=0;
                    }
                    if (Double.isNaN(resultBlue)){
                        resultBlue=0;
                    }
                    if (Double.isNaN(resultCorrected)){
                        resultCorrected=0;
                    }
                    if (Double.isNaN(resultUncorrected)){
                        resultUncorrected=0;
                    }
                    // In transmittance, the two channels outside a column's band are set to 100
                    // instead of 0. For example, at 620 nm blue and green show 100 and red keeps
                    // its own value.
                    if (xCalibrate == null) {
                    } else if (xCalibrate[i] <= 500) {//blue = corrected
                        resultGreen = 100;
                        resultRed = 100;
                    } else if (xCalibrate[i] <= 580) {//green = corrected
                        resultRed = 100;
                        resultBlue = 100;
                    } else if (xCalibrate[i] > 580) {//red
                        resultBlue = 100;
                        resultGreen = 100;
                    }
                    yHistGray[i] = resultGray;
                    yHistGreen[i] = resultGreen;
                    yHistRed[i] = resultRed;
                    yHistBlue[i] = resultBlue;
                    yHistCorrected[i] = resultCorrected;
                    yHistUncorrected[i] = resultUncorrected;
                }
                // Positive infinity is noted by index and left out of the maximum. maxLog is
                // shared by all six lines, so it ends as the largest finite value across every
                // line in this frame.
                if(yHistGray[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxGray.add(i);
                } else if(yHistGray[i]>maxLog){
                    maxLog = yHistGray[i];
                }
                if(yHistGreen[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxGreen.add(i);
                } else if(yHistGreen[i]>maxLog){
                    maxLog = yHistGreen[i];
                }
                if(yHistRed[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxRed.add(i);
                } else if(yHistRed[i]>maxLog){
                    maxLog = yHistRed[i];
                }
                if(yHistBlue[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxBlue.add(i);
                } else if(yHistBlue[i]>maxLog){
                    maxLog = yHistBlue[i];
                }
                if(yHistCorrected[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxCorrected.add(i);
                } else if(yHistCorrected[i]>maxLog){
                    maxLog = yHistCorrected[i];
                }
                if(yHistUncorrected[i]==Double.POSITIVE_INFINITY){
                    listIndexMaxUncorrected.add(i);
                } else if(yHistUncorrected[i]>maxLog){
                    maxLog = yHistUncorrected[i];
                }
            }
            // Each infinite point takes that shared maximum. For example, with a largest finite
            // value of 2.3, every infinite point is drawn at 2.3.
            for (int k=0; k<listIndexMaxGray.size(); k++){
                yHistGray[listIndexMaxGray.get(k)] = maxLog;
            }
            for (int k=0; k<listIndexMaxGreen.size(); k++){
                yHistGreen[listIndexMaxGreen.get(k)] = maxLog;
            }
            for (int k=0; k<listIndexMaxRed.size(); k++){
                yHistRed[listIndexMaxRed.get(k)] = maxLog;
            }
            for (int k=0; k<listIndexMaxBlue.size(); k++){
                yHistBlue[listIndexMaxBlue.get(k)] = maxLog;
            }
            for (int k=0; k<listIndexMaxCorrected.size(); k++){
                yHistCorrected[listIndexMaxCorrected.get(k)] = maxLog;
            }
            for (int k=0; k<listIndexMaxUncorrected.size(); k++){
                yHistUncorrected[listIndexMaxUncorrected.get(k)] = maxLog;
            }
            //region smooth array
            if (smooth){
                // Each line is smoothed separately with the same window after the infinities have
                // been replaced.
                yHistGray = util.smoothLine(yHistGray,maskSmooth);
                yHistGreen = util.smoothLine(yHistGreen,maskSmooth);
                yHistRed = util.smoothLine(yHistRed,maskSmooth);
                yHistBlue = util.smoothLine(yHistBlue,maskSmooth);
                yHistCorrected = util.smoothLine(yHistCorrected,maskSmooth);
                yHistUncorrected = util.smoothLine(yHistUncorrected,maskSmooth);
            }
            //endregion

            //region dibujar en grafica
            if(xCalibrate!=null){
                // With calibration the chart gets wavelengths for its x labels; without it the
                // column indices serve as both.
                dataChart.setAllDataGrayGreenRedBlueCorrectedUncorrectedLines(xHist, xCalibrate, yHistGray, yHistRed, yHistGreen, yHistBlue, yHistCorrected, yHistUncorrected);
            } else {
                dataChart.setAllDataGrayGreenRedBlueCorrectedUncorrectedLines(xHist, xHist, yHistGray, yHistRed, yHistGreen,yHistBlue, yHistCorrected, yHistUncorrected);
            }
            // The concentration readout exists only in absorbance mode with an equation loaded.
            if (isModeAbsorbance){
                if (equationLoaded){
                    if(!dataEquationIsSet){
                        double valuex = ((GlobalData) this.getApplication()).getxEquation();
                        // The equation's wavelength is turned into the nearest column once per
                        // loaded equation, together with its coefficients and units.
                        valueIndexXOfEquation = dataChart.getIndexNearX(valuex, xCalibrate);
                        coefC = ((GlobalData) this.getApplication()).getCoefCEquation();
                        constant = ((GlobalData) this.getApplication()).getConstantEquation();
                        unitsEquation = ((GlobalData) this.getApplication()).getUnitsEquation();
                        dataEquationIsSet = true;
                    }
                    // Concentration from the gray absorbance at that column: C = (√A − constant) /
                    // coefC. For example, A = 0.49, constant 0.1 and coefC 0.2 give (0.7 − 0.1) /
                    // 0.2 = 3.00.
                    absEquation = dataChart.dataPrincipalLine.get((int) valueIndexXOfEquation).getY();
                    C = (Math.sqrt(absEquation) - constant) / coefC;
                    String valueC = String.format("%.2f", (float) C);
                    String cString = "<font color='blue'> C = " + valueC + " [" + unitsEquation + "] </font>";
                    createOrChangeTxtXY(cString);
                    // The equation's column is marked as the chart's peak, so it stays
                    // highlighted.
                    int[] importantLineIndex = {(int)valueIndexXOfEquation};
                    dataChart.setPeaks(importantLineIndex);
                }
            }
            //endregion
            dataChart.setPrincipalDataLoadedGrayPlusRGB();
            // The data set and the chart are told their data changed and are redrawn on every
            // frame.
            dataChart.datasetPrincipalLine.notifyDataSetChanged();
            dataChart.lineChart.notifyDataSetChanged();
            dataChart.lineChart.invalidate();
            // The press-and-hold threads change maxLockedValue (through the UI thread) and
            // correctionFactorAbsorbance but never set the labels. Those are refreshed here, on
            // each frame, while a button is held.
            if (isChangedMaxLock()){
                DecimalFormat df;
                if(isModeAbsorbance){
                    df = new DecimalFormat("0.00");
                } else {
                    df = new DecimalFormat("###,###,###");
                }
                txtMaxLock.setText("Max value = "+df.format(maxLockedValue));
            }
            if (isChangedCorrectionValue()){
                DecimalFormat df = new DecimalFormat("0.0");
                txtCorrectionValue.setText("C.F. = "+df.format(correctionFactorAbsorbance));
            }
            //endregion
        }
        //region we obtain the y value on a selected x value
        if(dataChart.xSelected>0){
            // Index 0 counts as no selection, so the readout and sample capture start only after a
            // column beyond the first is selected.
            float valueCurrentYselected=0;
            // The y value comes from whichever line is highlighted, checked in the same priority
            // order as the radio buttons. The x value is always taken from the gray line and then
            // used as an index into xCalibrate; without calibration data the column is shown.
            if(((GlobalData)this.getApplication()).isGrayLabel()){
                valueCurrentYselected = dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();
            } else if (((GlobalData)this.getApplication()).isBlueLabel()){
                valueCurrentYselected = dataChart.dataPrincipalLineB.get(dataChart.xSelected).getY();
            } else if (((GlobalData)this.getApplication()).isGreenLabel()){
                valueCurrentYselected = dataChart.dataPrincipalLineG.get(dataChart.xSelected).getY();
            } else if (((GlobalData)this.getApplication()).isRedLabel()){
                valueCurrentYselected = dataChart.dataPrincipalLineR.get(dataChart.xSelected).getY();
            } else if (((GlobalData)this.getApplication()).isCorrectedRGBLabel()){
                valueCurrentYselected = dataChart.dataPrincipalLineC.get(dataChart.xSelected).getY();
            } else if (((GlobalData)this.getApplication()).isUncorrectedRGBLabel()){
                valueCurrentYselected = dataChart.dataPrincipalLineU.get(dataChart.xSelected).getY();
            }
            int indexVal = (int)dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();
            // For example, a calibrated wavelength of 532.84 shows as "532.8 nm (λ)".
            String valueXSelected = xCalibrate == null ? ""+indexVal : String.format("%.1f", (float)xCalibrate[indexVal])+" nm (λ)";
            if (isModeAbsorbance){
                String valueSelected = String.format("%.2f", valueCurrentYselected);
                String xyvalues = "x = "+valueXSelected+"   y = "+valueSelected+" (A)";
                String cString = "";
                // The concentration is added as blue HTML text. createOrChangeTxtXY parses HTML
                // only after it has created its view.
                if (equationLoaded){
                    String valueC = String.format("%.2f", (float) C);
                    cString = "<font color='blue'> C = " + valueC + " [" + unitsEquation + "]</font>";
                }
                createOrChangeTxtXY(xyvalues+cString);
            } else {
                String valueSelected = String.format("%.2f", valueCurrentYselected);
                createOrChangeTxtXY("x = "+valueXSelected+"   y = "+valueSelected+"% (T)");
            }

            // While the group's container is listening, the highlighted line's value at the
            // selected column is offered to it on each frame. A toast shows the stored value once
            // setSampleToKardex reports the sample complete.
            if (!currentManager.isSampleKardexNull()){
                if (currentManager.kardexCurrentContainerIsListen()){
                    boolean isComplete = currentManager.setSampleToKardex(valueCurrentYselected);
                    if (isComplete){
                        float value = currentManager.getPreviousValuePointerCurrentContainer();
                        String valueS = String.format("%.2f",value);
                        Toast.makeText(this, "Sample value "+valueS+" taken", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        //endregion
    }

    /**
     * Gray-only drawing: converts column sums into absorbance or transmittance, replaces
     * infinities with the largest finite value, optionally smooths, draws and updates the
     * readouts. Any exception is logged and that frame is skipped.
     */
    public void dibujarHistograma(Mat histograma) {
        try{
            dataChart.clear();
            double maxLog = Double.NEGATIVE_INFINITY;
            List<Integer> listIndexMax = new ArrayList<>();
            if (histograma.cols()==0){
            } else {
                // As in the six-line version, the last column is not plotted.
                double[] yHist = new double[histograma.cols()-1];
                double[] xHist = new double[histograma.cols()-1];
                for (int i = 0; i < histograma.cols()-1; i++){
                    double[] pixel = histograma.get(0, i);
                    xHist[i] = i;
                    double correctionY = 0;
                    if(correctionEnable){
                        if(correction == null){
                            correctionY = 0;
                        } else {
                            correctionY = correction[i];
                        }
                    }
                    if (isModeAbsorbance){
                        double imgMinusCorrection = pixel[0]-correctionY;
                        if (imgMinusCorrection<0){imgMinusCorrection = 0;}
                        double result = util.getAbsorvanceForIndexCorrection(ligthMinusDarkValues[i], darkValues[i], imgMinusCorrection, correctionFactorAbsorbance);
                        if (Double.isNaN(result)){
                            result=0;
                        }
                        yHist[i] = result;
                    } else {
                        double imgMinusCorrection = pixel[0]-correctionY;
                        if (imgMinusCorrection<0){imgMinusCorrection = 0;}
                        double result = util.getTransmitanceForIndexCorrection(ligthMinusDarkValues[i], darkValues[i], imgMinusCorrection, correctionFactorAbsorbance);
                        if (Double.isNaN(result)){
                            result=0;
                        }
                        yHist[i] = result;
                    }
                    // Same infinity rule with a single line: infinite points take its largest
                    // finite value.
                    if(yHist[i]==Double.POSITIVE_INFINITY){
                        listIndexMax.add(i);
                    } else if(yHist[i]>maxLog){
                        maxLog = yHist[i];
                    }
                }
                for (int k=0; k<listIndexMax.size(); k++){
                    yHist[listIndexMax.get(k)] = maxLog;
                }
                //region smooth array
                if(smooth){
                    yHist = util.smoothLine(yHist,maskSmooth);
                }
                //endregion
                //region dibujar en grafica
                if(xCalibrate!=null){
                    // With calibration the line is drawn against wavelengths; otherwise it is
                    // drawn against column index.
                    dataChart.setAllDataPrincipalLineSpectrometer(xHist,yHist,xCalibrate);
                } else {
                    dataChart.setAllDataPrincipalLine(xHist,yHist);
                }
                dataChart.setPrincipalDataLoaded();
                dataChart.datasetPrincipalLine.notifyDataSetChanged();
                dataChart.lineChart.notifyDataSetChanged();
                dataChart.lineChart.invalidate();
                if (isChangedMaxLock()){
                    DecimalFormat df;
                    if(isModeAbsorbance){
                        df = new DecimalFormat("0.00");
                    } else {
                        df = new DecimalFormat("###,###,###");
                    }
                    txtMaxLock.setText("Max value = "+df.format(maxLockedValue));
                }
                if (isChangedCorrectionValue()){
                    DecimalFormat df = new DecimalFormat("0.0");
                    txtCorrectionValue.setText("C.F. = "+df.format(correctionFactorAbsorbance));
                }
                //endregion
            }
            //region we obtain the y value on a selected x value
            if(dataChart.xSelected>0){
                // The readout here always uses the gray line, since it is the only line drawn.
                float valueCurrentYselected = dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();
                int indexVal = (int)dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();
                String valueXSelected = xCalibrate == null ? ""+indexVal : String.format("%.1f", (float)xCalibrate[indexVal])+" nm (λ)";
                if (isModeAbsorbance){
                    String valueSelected = String.format("%.2f", valueCurrentYselected);
                    createOrChangeTxtXY("x = "+valueXSelected+"   y = "+valueSelected+" (A)");
                } else {
                    String valueSelected = String.format("%.2f", valueCurrentYselected);
                    createOrChangeTxtXY("x = "+valueXSelected+"   y = "+valueSelected+"% (T)");
                }
            }
            //endregion
        }catch(Exception e){
            Log.w("ERROR!","error"+e);
        }
    }

    /**
     * Sums every column into a single row of 32-bit integers, channel by channel. For example, a
     * 60-pixel-high column of gray value 100 sums to 6000.
     */
    private Mat calcularHistograma(Mat nuevo) {
        Mat histogram = new Mat();
        Core.reduce(nuevo,histogram,0,Core.REDUCE_SUM,CvType.CV_32S);
        return histogram;
    }

    /**
     * Crops the photo to the rectangle and resizes it with OpenCV to the screen width and width ×
     * proporcion, the same size as the live crop.
     */
    private Bitmap getCutPhoto(byte[] data){
        Bitmap bmp = getPartPhoto(data);
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matCorte = new Mat(bmp.getHeight(),bmp.getWidth(), CvType.CV_8UC1);
        Utils.bitmapToMat(bmp32, matCorte);

        int xEstatico = anchoPantalla ;
        int yEstatico = (int)(xEstatico*proporcion);
        Mat matDef = new Mat(yEstatico,xEstatico, matCorte.type());
        // Resized in place into the target size, then copied into a new ARGB bitmap.
        Imgproc.resize(matCorte, matCorte, matDef.size());
        Bitmap bitmapImagen = Bitmap.createBitmap(matCorte.width(),matCorte.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(matCorte,bitmapImagen);
        return bitmapImagen;
    }
    /**
     * Maps the rectangle from surface pixels to the photo's pixel size, copies those pixels into a
     * new bitmap, and rotates it when the rectangle is vertical. For example, width 800 on a
     * 1080-wide surface with a 4000-wide photo gives 2962.
     */
    private Bitmap getPartPhoto(byte[] data){
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int nWidth = getRealValue("x", rectCaptura.width, bitmap.getWidth());
        int nHeight = getRealValue("y", rectCaptura.height, bitmap.getHeight());
        int nX = getRealValue("x", rectCaptura.x, bitmap.getWidth());
        int nY = getRealValue("y", rectCaptura.y, bitmap.getHeight());
        int[] pixels = new int[nWidth * nHeight];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        System.out.println("##### bitmap: Width = " + bitmap.getWidth() + "  Height = " + bitmap.getHeight());
        System.out.println("##### OLD: W = " + rectCaptura.width + "  H = " + rectCaptura.height + "X = " + rectCaptura.x + "Y = " + rectCaptura.y);
        System.out.println("##### nWidth = " + nWidth + "  nHeight = " + nHeight + "nX = " + nX + "nY = " + nY);
        // The stride equals the crop width, so rows are packed one after another in the pixel
        // array.
        bitmap.getPixels(pixels, 0, nWidth, nX, nY, nWidth, nHeight);
        bitmap = Bitmap.createBitmap(pixels, 0, nWidth, nWidth, nHeight, Bitmap.Config.ARGB_8888);
        if(rectIsHorizontal==false){
            bitmap = util.getRotateBitmap(bitmap);
        }
        return bitmap;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
            @Override
            public void onManagerConnected(final int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS:
                    {
                        // The camera is taken back from ApplicationData only when this activity no
                        // longer holds one.
                        if(mCamera == null){
                            mCamera = ((GlobalData) getApplication()).getApplicationData().getCamera();
                        }
                    } break;
                    default:
                    {
                        super.onManagerConnected(status);
                    } break;
                }
            }
        };
        // initDebug loads OpenCV bundled in the app. Only when that fails is the external manager
        // used. On success the camera is fetched again from ApplicationData if it was released.
        if (!OpenCVLoader.initDebug()) {
            // Handle initialization error
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_1_0, this, mLoaderCallback);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void  onDestroy() {
        super.onDestroy();
    }
    /**
     * Stops the preview and removes the callback before releasing, so no frame is delivered for a
     * released camera. The field is set to null so surfaceCreated and onResume fetch the camera
     * again.
     */
    private void releaseCamera(){
        if (mCamera != null){
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A camera released earlier is fetched again from ApplicationData before the preview is
            // attached.
            if(mCamera == null){
                mCamera = ((GlobalData) this.getApplication()).getApplicationData().getCamera();
            }
            // The preview starts on the new surface. Frames still wait for surfaceChanged to set
            // the surface size.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Without a surface there is nothing to preview on.
        if (mHolder.getSurface() == null){
            return;
        }
        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }
        // start preview with new settings
        try {
            // Storing a non-zero size here is what lets onPreviewFrame start processing frames.
            wCamera = w;
            hCamera = h;
            Log.d(TAG,"Camera: "+wCamera+"x"+hCamera);
            mCamera.setPreviewCallback(this);
            mCamera.setPreviewDisplay(mHolder);
            Camera.Parameters params = mCamera.getParameters();
                /* FOCUS MODE CONTINOUS PICTURE  */
            List<String> FocusModes = params.getSupportedFocusModes();
            // Continuous-picture focus is set only when util.focusActivate is on and the camera
            // lists that mode.
            if (util.focusActivate){
                if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    Log.d(TAG, "SET FOCUS");
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                mCamera.setParameters(params);
            }
            mCamera.startPreview();
            if (isModeAbsorbance){
                createOrChangeTextView("ABSORBANCE");
                fabMinusCorrection.setVisibility(View.VISIBLE);
                fabPlusCorrection.setVisibility(View.VISIBLE);
                txtCorrectionValue.setVisibility(View.VISIBLE);
                DecimalFormat df = new DecimalFormat("0.0");
                txtCorrectionValue.setText("C.F. = "+df.format(correctionFactorAbsorbance));
                final FloatingActionButton fabLinearRegression = (FloatingActionButton) findViewById(R.id.fabLinearRegression);
                // The regression listener is attached again, replacing the one set in onCreate
                // with the same behaviour.
                fabLinearRegression.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fabLinearRegressionListener(fabLinearRegression);

                    }
                });
                fabLinearRegression.setVisibility(View.VISIBLE);
            } else {
                createOrChangeTextView("TRANSMITANCE");
                fabMinusCorrection.setVisibility(View.VISIBLE);
                fabPlusCorrection.setVisibility(View.VISIBLE);
                txtCorrectionValue.setVisibility(View.VISIBLE);
                final FloatingActionButton fabLinearRegression = (FloatingActionButton) findViewById(R.id.fabLinearRegression);
                fabLinearRegression.setVisibility(View.INVISIBLE);
                DecimalFormat df = new DecimalFormat("0.0");
                txtCorrectionValue.setText("C.F. = "+df.format(correctionFactorAbsorbance));
            }
        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    public void createOrChangeTextView2(String stringText){
        if(textChart==null){
            System.out.println("### txtCreado ");
            textChart = new TextView(this);
            textChart.setX(anchoPantalla/2 -500);
            textChart.setTextColor(Color.WHITE);
            textChart.setText(stringText);
            textChart.setTextSize(12);
            textChart.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(textChart, 1000, 100);
            textChart.setY(altoPantalla-248);
            textChart.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }else{
            System.out.println("### txt cambiado ");
            textChart.setText(stringText);
        }
    }
    /**
     * Creates the mode label on the first call and only changes its text afterwards. It is full
     * screen width, right-aligned, white, 12 dp, and placed just above the chart's bottom margin.
     */
    public void createOrChangeTextView(String stringText){
        if(textChart==null){
            float textSize = dataChart.lineChart.getXAxis().getTextSize();
            System.out.println("### txtCreado ");
            textChart = new TextView(this);
            textChart.setMinimumWidth(anchoPantalla);
            textChart.setGravity(Gravity.RIGHT);
            textChart.setTextColor(Color.WHITE);
            textChart.setText(stringText);
            textChart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(textChart);
            // Placed the chart's bottom margin up from the screen bottom, then moved down by 11
            // dp.
            textChart.setY(altoPantalla-(fabLayout.height*2+fabLayout.height/dataChart.getMarginProportionFab())+util.convDPtoPixels(11, this));
            textChart.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textChart.bringToFront();
        }else{
            System.out.println("### txt cambiado ");
            textChart.setText(stringText);
        }
    }
    /**
     * Creates the x/y readout on the first call and changes it afterwards. The first call sets the
     * text as given. Later calls parse it as HTML, which is what colours the concentration part
     * blue.
     */
    public void createOrChangeTxtXY(String stringText){
        if(txtXY==null){
            float textSize = dataChart.lineChart.getXAxis().getTextSize();
            System.out.println("### txtCreado ");
            txtXY = new TextView(this);
            txtXY.setMinimumWidth(anchoPantalla);
            txtXY.setGravity(Gravity.RIGHT);
            txtXY.setTextColor(Color.GREEN);
            txtXY.setText(stringText);
            txtXY.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(txtXY);
            txtXY.setY(altoPantalla-(fabLayout.height*2+fabLayout.height/dataChart.getMarginProportionFab()));
            txtXY.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            txtXY.bringToFront();
        }else{
            System.out.println("### txt cambiado ");
            txtXY.setText(Html.fromHtml(stringText), TextView.BufferType.SPANNABLE);
        }
    }
    /**
     * Creates the unit label once, at 1.5 times the chart's axis text size and 3.5 axis-text
     * heights above the chart's bottom margin. Later calls only change its text.
     */
    public void createOrChangeTextNanometers(String stringText){
        if(txtNanometers==null){
            float textChartSize = dataChart.lineChart.getXAxis().getTextSize();
            System.out.println("### txtCreado ");
            txtNanometers = new TextView(this);
            txtNanometers.setMinimumWidth(anchoPantalla);
            txtNanometers.setGravity(Gravity.RIGHT);
            txtNanometers.setTextColor(Color.BLACK);
            txtNanometers.setText(stringText);
            txtNanometers.setTextSize(com.github.mikephil.charting.utils.Utils.convertPixelsToDp(textChartSize*1.5f));
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(txtNanometers);
            txtNanometers.setY(altoPantalla-(fabLayout.height*2+fabLayout.height/dataChart.getMarginProportionFab()+(3.5f*textChartSize)));
            txtNanometers.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            txtNanometers.bringToFront();
        }else{
            System.out.println("### txt cambiado ");
            txtNanometers.setText(stringText);
        }
    }

    public int convPixelToDP(int pixels){
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,pixels, getResources().getDisplayMetrics());
        return dp;
    }
    /**
     * Converts dp to pixels for the current density. For example, 55 dp at density 3 gives 165
     * pixels.
     */
    public float convDPtoPixels(int dp){
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    @Override
    public void onBackPressed() {
        System.out.println("#$#$ AbsorvanceActivity back");
        Toast.makeText(AbsorvanceActivity.this,
                "Loading...", Toast.LENGTH_SHORT).show();
        mCamera.stopPreview();
        Intent intentAnalysis = new Intent(getApplicationContext(), SpectrometerActivity.class);
        intentAnalysis.putExtra("rectX", rectCaptura.x);
        intentAnalysis.putExtra("rectY", rectCaptura.y);
        intentAnalysis.putExtra("rectWidth", rectCaptura.width);
        intentAnalysis.putExtra("rectHeight", rectCaptura.height);
        intentAnalysis.putExtra("state", 3);
        ((GlobalData) this.getApplication()).resetData();
        startActivity(intentAnalysis);
        finish();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if(id==CUSTOM_DIALOG_ID){
            dialog = new Dialog(AbsorvanceActivity.this);
            dialog.setContentView(R.layout.dialog_select_equation);
            dialog.setTitle("Select a equation");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog_ListView = (ListView) dialog.findViewById(R.id.dialoglistEquation);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id==CUSTOM_DIALOG_ID){
            final Dialog dialogMain = dialog;
            try{
                final DBHelper mydb = new DBHelper(this);
                final String[][] namesEquationDetails = mydb.getNameEquationDetail();
                final TextView txtEmpty = (TextView) dialog.findViewById(R.id.txtEmpty);
                // Element 0 of the result holds the equation names. If it is empty, the empty-list
                // text is shown.
                if(namesEquationDetails[0].length==0){
                    txtEmpty.setVisibility(View.VISIBLE);
                } else {
                    txtEmpty.setVisibility(View.INVISIBLE);
                }
                final EquationList adapter= new EquationList(AbsorvanceActivity.this, namesEquationDetails[0],namesEquationDetails[1],namesEquationDetails[2]);
                dialog_ListView.setAdapter(adapter);
                final Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
                // The delete button stays hidden until a long press starts multiple selection.
                btnDelete.setVisibility(View.INVISIBLE);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        mydb.deleteDataEquationsNames(adapter.getSelectedNames());
                                        modeMultipleSelect=false;
                                        dialogMain.dismiss();
                                        Toast.makeText(AbsorvanceActivity.this, adapter.sizeSelected()+" item(s) deleted", Toast.LENGTH_SHORT).show();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(AbsorvanceActivity.this);
                        builder.setMessage("Do you want to delete "+adapter.sizeSelected()+" item(s)").setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();
                    }
                });

                // A long press starts multiple selection and toggles that item. When the last
                // selected item is cleared, selection mode ends and the delete button is hidden
                // again.
                dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
                        modeMultipleSelect=true;
                        btnDelete.setVisibility(View.VISIBLE);
                        if (adapter.isSelectedPosition(position)){
                            adapter.unsetSelected(position);
                            adapter.notifyDataSetChanged();
                            if(adapter.getSizeOfSelected()==0){
                                modeMultipleSelect=false;
                                btnDelete.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            adapter.setSelected(position);
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                });
                dialog_ListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    // argument position gives the index of item which is clicked
                    public void onItemClick(android.widget.AdapterView<?> arg0, View arg1,int position, long arg3)
                    {
                        // In selection mode a tap toggles the item instead of loading it.
                        if (modeMultipleSelect==true){
                            if (adapter.isSelectedPosition(position)){
                                adapter.unsetSelected(position);
                                adapter.notifyDataSetChanged();
                                if(adapter.getSizeOfSelected()==0){
                                    modeMultipleSelect=false;
                                    btnDelete.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                adapter.setSelected(position);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                        // Loads the tapped equation's wavelength, coefficient, constant and units
                        // into GlobalData. dataEquationIsSet is still false at this point, so the
                        // next frame reads the equation in.
                        String name = adapter.getNameIndex(position);
                        ((GlobalData) getApplication()).setxEquation(mydb.getDataEquation(name).getWavelength());
                        ((GlobalData) getApplication()).setCoefCEquation(mydb.getDataEquation(name).getCoeficient());
                        ((GlobalData) getApplication()).setConstantEquation(mydb.getDataEquation(name).getConstant());
                        ((GlobalData) getApplication()).setUnitsEquation(mydb.getDataEquation(name).getUnits());
                        Toast.makeText(AbsorvanceActivity.this, "Equation "+name+" loaded", Toast.LENGTH_SHORT).show();
                        equationLoaded = true;
                        dialog.dismiss();
                        }
                    }
                });
            } catch (Exception e){}
        }
    }
}
