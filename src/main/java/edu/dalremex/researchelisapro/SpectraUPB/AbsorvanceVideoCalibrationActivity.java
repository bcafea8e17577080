/*
 * Shows a live camera preview, cuts a configured rectangle out of every frame, and plots the
 * strip's column sums on a line chart as gray, red, green, blue and two wavelength-band curves,
 * optionally shifted by a stored correction. onCreate reads the rectangle from the intent and the
 * shared camera, calibration and correction from GlobalData, then wires the chart options dialog,
 * the dark/light and correction switches, and the navigation buttons. surfaceChanged records the
 * surface size that the rectangle is measured in and starts the preview. After that,
 * onPreviewFrame passes each frame through dibujarImagenRecortadaYEstadistica, which crops, scales
 * and converts it to gray, then hands both bitmaps to the histogram and chart code. The save
 * button sends the last processed strip as JPEG bytes, with the rectangle and mode flags, to
 * AbsorvancePhotoCalibrationActivity.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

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
 * Registers itself as both the camera's preview callback and the surface holder callback, so frame
 * delivery and surface sizing meet in the same fields: buffer, wCamera and hCamera.
 */
public class AbsorvanceVideoCalibrationActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "**";

    private SurfaceHolder mHolder;
    private Camera mCamera;

    /**
     * Latest NV21 preview frame; it is replaced on every callback and read straight away by
     * dibujarImagenRecortadaYEstadistica.
     */
    private byte[] buffer;
    /**
     * Width and height of the preview surface as passed to surfaceChanged. The incoming rectangle
     * is measured in these units and getRealValue divides by them, so frames are dropped while
     * either is still 0.
     */
    private int wCamera;
    private int hCamera;
    private ImageView recorteView;
    /**
     * Last scaled colour strip. The save button compresses this bitmap, so it stays null until at
     * least one frame has been processed.
     */
    private Bitmap bitmapImageCut;

    private int rectX, rectY, rectWidth, rectHeight;
    /**
     * Capture rectangle in surface coordinates, built from the intent extras; OpenCV's Rect takes
     * x, y, width and height in that order.
     */
    private Rect rectCaptura;
    /**
     * True while dark mode is chosen; it decides how the correction is applied and which extras
     * the save button sends.
     */
    private boolean isDark = true;

    private int anchoPantalla;
    private int altoPantalla;
    /**
     * Height-to-width ratio of the strip. Both the scaled strip height and the chart's top margin
     * are the screen width times this value, so the chart starts right below the strip.
     */
    private double proporcion;
    private float escala = 1f;
    /**
     * Centre of the preview surface, set in surfaceChanged.
     */
    private Point puntero;
    private ScaleGestureDetector SGD;

    private SurfaceView surfaceView;
    private boolean surfaceTransparentCreated;

    RelativeLayout layout;
    ChartMP dataChart;
    TextView txtValuesXY;
    FloatingActionButton fabSaveData;
    private CoordinatorLayout.LayoutParams fabLayout;

    /**
     * Wavelength for each chart column, taken from GlobalData when calibration data exists;
     * otherwise null, and columns are then labelled by index. It is indexed by column, so it needs
     * at least as many entries as the strip is wide.
     */
    private double[] xCalibrate;

    TextView txtNanometers;

    boolean rectTocado = false;

    private int baseRect = 800;
    private int altoRect = 60;

    TextView txtDarkLight;
    TextView txtDarkCorrection;
    Switch swithDarkCorrection;

    /**
     * Read from the intent with a default of true and only forwarded to the photo activity.
     */
    private boolean isAbsorbance;

    /**
     * Whether the stored correction is subtracted in dark mode; in light mode the drawing code
     * subtracts it whatever this flag says.
     */
    private boolean isDarkCorrection = false;

    /**
     * Copied from GlobalData at start. When false, chart values are never shifted and correction
     * stays null.
     */
    private boolean correctionEnable = false;

    /**
     * Per-column values subtracted from the gray curve, indexed the same way as xCalibrate.
     */
    private double[] correction = null;

    /**
     * When false, each cropped frame is rotated before scaling, so a vertical selector still
     * yields a horizontal strip.
     */
    private boolean rectIsHorizontal;


    /**
     * Builds the whole screen in order. It reads settings from GlobalData and the intent, hooks up
     * the camera callbacks, sets the chart layout and line visibility, creates the options dialog,
     * the navigation buttons and the mode switches, and finally fixes the start state: dark mode
     * with correction on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen, so the display metrics read below match the area in which the strip and
        // chart are laid out.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_absorvance_video_calibration);

        correctionEnable = ((GlobalData) this.getApplication()).isCorrectionApplied();

        // The correction array is loaded only when correction is enabled. Otherwise correction
        // stays null and both drawing methods skip it.
        if (correctionEnable){
            correction = ((GlobalData) this.getApplication()).getCorrection();
        }

        // Decides in each frame whether the crop must be rotated before it is stretched into the
        // horizontal strip.
        rectIsHorizontal = ((GlobalData) this.getApplication()).getApplicationData().getRectangleSelector().isHorizontal();

        // The strip has the same proportion (0.075) as in AbsorvanceActivity, so the references
        // saved from it sum the same number of rows as the live strip they are compared with.
        proporcion = ((GlobalData) this.getApplication()).getProporcion();


        txtDarkLight = (TextView) findViewById(R.id.txtLightDark);
        txtDarkCorrection = (TextView) findViewById(R.id.txtDarkCorrection);

        // Without stored calibration data, xCalibrate stays null and the chart labels and readout
        // fall back to column indices.
        if (((GlobalData) this.getApplication()).existData()) {
            xCalibrate = ((GlobalData) this.getApplication()).getCalibratedData();
        }


        // Missing extras default to 0, which gives an empty rectangle.
        rectX = getIntent().getIntExtra("rectX", 0);
        rectY = getIntent().getIntExtra("rectY", 0);
        rectWidth = getIntent().getIntExtra("rectWidth", 0);
        rectHeight = getIntent().getIntExtra("rectHeight", 0);

        // Only this default differs from the rectangle extras: absorbance is assumed when the
        // extra is absent.
        isAbsorbance = getIntent().getBooleanExtra("isAbsorbance", true);


        rectCaptura = new Rect(rectX, rectY, rectWidth, rectHeight);

        Log.d(TAG, "VideoCalibration INTENT DATA: " + rectX + "," + rectY + "," + rectWidth + "," + rectHeight);

        // The camera is owned by GlobalData's application data and shared with the other screens;
        // it is not opened here.
        mCamera = ((GlobalData) this.getApplication()).getApplicationData().getCamera();

        txtValuesXY = (TextView) findViewById(R.id.txtValuesXY);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceViewVideoCalibration);
        recorteView = (ImageView) findViewById(R.id.ViewRecorteVideoCalibration);


        // The holder callbacks drive the preview: surfaceCreated attaches the display, and
        // surfaceChanged sizes the rectangle's coordinate frame and starts frames flowing.
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);

        // onPreviewFrame discards frames until surfaceChanged has stored a nonzero surface size.
        mCamera.setPreviewCallback(this);

        // deprecated setting for the camera preview surface
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        LineChart chart = (LineChart) findViewById(R.id.chart);

        // ChartMP wraps the layout's LineChart; every frame's values are pushed through this
        // wrapper.
        dataChart = new ChartMP(chart, 0, this);
        dataChart.setModeStaticMaxY();

        // Screen width sets the strip width and, through proporcion, its height. Screen height
        // places the unit label.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        altoPantalla = displaymetrics.heightPixels;
        anchoPantalla = displaymetrics.widthPixels;

        fabSaveData = (FloatingActionButton) findViewById(R.id.fabPause);
        fabLayout = (CoordinatorLayout.LayoutParams) fabSaveData.getLayoutParams();

        // The bottom offset leaves room for the floating buttons: the fab height plus a share of
        // it given by getMarginProportionFab, using integer division. For a 168-pixel fab and a
        // ratio of 4 that is 168 + 42 = 210 pixels.
        int marginBottom = fabLayout.height + (fabLayout.height / dataChart.getMarginProportionFab());

        dataChart.lineChart.setViewPortOffsets(0, 0, 0, marginBottom);

        // Same product as the strip height in getCutVideoImage, so the chart and the options
        // button are pushed down exactly past the strip drawn at the top.
        int margenImageTop = (int) (anchoPantalla * proporcion);

        RelativeLayout.LayoutParams lpGestadistica = (RelativeLayout.LayoutParams) chart.getLayoutParams();
        lpGestadistica.setMargins(0, margenImageTop, 0, 0);

        // Options button with a transparent tint, placed at the same top margin as the chart.
        final FloatingActionButton fabConfigChart = (FloatingActionButton) findViewById(R.id.fabConfigChart);
        fabConfigChart.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fabConfigChart.getLayoutParams();
        params.setMargins(0, margenImageTop, 0, 0);
        fabConfigChart.setLayoutParams(params);

        // Each tap builds a new options dialog. Its switches toggle chart lines, and its radio
        // buttons choose which single line feeds the x/y readout. Every choice is written back to
        // GlobalData, so it outlives the dialog.
        fabConfigChart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                final Dialog dialog = new Dialog(AbsorvanceVideoCalibrationActivity.this);
                dialog.setContentView(R.layout.dialog_config_chart);
                dialog.setTitle("Options");


                final Switch switchRed = (Switch) dialog.findViewById(R.id.switchRed);
                final Switch switchGreen = (Switch) dialog.findViewById(R.id.switchGreen);
                final Switch switchBlue = (Switch) dialog.findViewById(R.id.switchBlue);
                final Switch switchGray = (Switch) dialog.findViewById(R.id.switchGray);
                final Switch switchCorrected = (Switch) dialog.findViewById(R.id.switchCorrected);
                final Switch switchUncorrected = (Switch) dialog.findViewById(R.id.switchUncorrected);


                // Controls are preset from GlobalData before any listener is attached, so the
                // presetting fires no handler.
                switchRed.setChecked(((GlobalData) getApplication()).isRed());
                switchGreen.setChecked(((GlobalData) getApplication()).isGreen());
                switchBlue.setChecked(((GlobalData) getApplication()).isBlue());
                switchGray.setChecked(((GlobalData) getApplication()).isGray());

                switchCorrected.setChecked(((GlobalData) getApplication()).isCorrectedRGB());
                switchUncorrected.setChecked(((GlobalData) getApplication()).isUncorrectedRGB());


                switchRed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setRed(isChecked);

                        if (isChecked) {
                            dataChart.enableRed();
                        } else {
                            dataChart.disableRed();
                        }
                    }
                });

                switchGreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setGreen(isChecked);

                        if (isChecked) {
                            dataChart.enableGreen();
                        } else {
                            dataChart.disableGreen();
                        }

                    }
                });

                switchBlue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setBlue(isChecked);

                        if (isChecked) {
                            dataChart.enableBlue();
                        } else {
                            dataChart.disableBlue();
                        }

                    }
                });

                switchGray.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setGray(isChecked);

                        if (isChecked) {
                            dataChart.enableGray();
                        } else {
                            dataChart.disableGray();
                        }
                    }
                });

                switchCorrected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setCorrectedRGB(isChecked);

                        if (isChecked) {
                            dataChart.enableCorrectedRGB();
                        } else {
                            dataChart.disableCorrectedRGB();
                        }
                    }
                });

                switchUncorrected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setUncorrectedRGB(isChecked);

                        if (isChecked) {
                            dataChart.enableUncorrectedRGB();
                        } else {
                            dataChart.disableUncorrectedRGB();
                        }
                    }
                });


                // One radio button per line; only one can be the label source used by the readout
                // in dibujarHistogramaGrayPlusRGB.
                final RadioButton rbRed = (RadioButton) dialog.findViewById(R.id.rbRed);
                final RadioButton rbGreen = (RadioButton) dialog.findViewById(R.id.rbGreen);
                final RadioButton rbBlue = (RadioButton) dialog.findViewById(R.id.rbBlue);
                final RadioButton rbGray = (RadioButton) dialog.findViewById(R.id.rbGray);
                final RadioButton rbCorrected = (RadioButton) dialog.findViewById(R.id.rbCorrected);
                final RadioButton rbUncorrected = (RadioButton) dialog.findViewById(R.id.rbUncorrected);


                rbRed.setChecked(((GlobalData) getApplication()).isRedLabel());
                rbGreen.setChecked(((GlobalData) getApplication()).isGreenLabel());
                rbBlue.setChecked(((GlobalData) getApplication()).isBlueLabel());
                rbGray.setChecked(((GlobalData) getApplication()).isGrayLabel());

                rbCorrected.setChecked(((GlobalData) getApplication()).isCorrectedRGBLabel());
                rbUncorrected.setChecked(((GlobalData) getApplication()).isUncorrectedRGBLabel());


                // A one-element array, so the anonymous listeners can change it. It holds the
                // current label choice: 1 red, 2 green, 3 blue, 4 gray, 5 corrected, 6
                // uncorrected, or 0 when none is stored.
                final int stateRb[] = {0};

                if (((GlobalData) getApplication()).isRedLabel()) {
                    stateRb[0] = 1;
                } else if (((GlobalData) getApplication()).isGreenLabel()) {
                    stateRb[0] = 2;
                } else if (((GlobalData) getApplication()).isBlueLabel()) {
                    stateRb[0] = 3;
                } else if (((GlobalData) getApplication()).isGrayLabel()) {
                    stateRb[0] = 4;
                } else if (((GlobalData) getApplication()).isCorrectedRGBLabel()) {
                    stateRb[0] = 5;
                } else if (((GlobalData) getApplication()).isUncorrectedRGBLabel()) {
                    stateRb[0] = 6;
                }

                // setOnCheckedChangeListener replaces any earlier listener, so these six handlers
                // take over from the ones attached above. Only the red one also enables or
                // disables its radio button.
                switchRed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setRed(isChecked);

                        if (isChecked) {
                            dataChart.enableRed();
                            rbRed.setEnabled(true);
                        } else {
                            dataChart.disableRed();
                            rbRed.setEnabled(false);

                        }
                    }
                });



                switchGreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setGreen(isChecked);

                        if (isChecked) {
                            dataChart.enableGreen();
                        } else {
                            dataChart.disableGreen();
                        }

                    }
                });

                switchBlue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setBlue(isChecked);

                        if (isChecked) {
                            dataChart.enableBlue();
                        } else {
                            dataChart.disableBlue();
                        }

                    }
                });

                switchGray.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setGray(isChecked);

                        if (isChecked) {
                            dataChart.enableGray();
                        } else {
                            dataChart.disableGray();
                        }
                    }
                });

                switchCorrected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setCorrectedRGB(isChecked);

                        if (isChecked) {
                            dataChart.enableCorrectedRGB();
                        } else {
                            dataChart.disableCorrectedRGB();
                        }
                    }
                });


                switchUncorrected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((GlobalData) getApplication()).setUncorrectedRGB(isChecked);

                        if (isChecked) {
                            dataChart.enableUncorrectedRGB();
                        } else {
                            dataChart.disableUncorrectedRGB();
                        }
                    }
                });


                // The radio buttons exclude each other by hand. Choosing one stores its number in
                // stateRb before unchecking the rest, so the unchecked ones see a different number
                // and clear their own GlobalData flag. For example, with Red chosen, tapping Green
                // sets stateRb to 2; rbRed.setChecked(false) then reaches the red handler, which
                // finds 2 instead of 1 and calls setRedLabel(false).
                rbRed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            stateRb[0] = 1;

                            ((GlobalData) getApplication()).setRedLabel(isChecked);

                            rbBlue.setChecked(false);
                            rbGreen.setChecked(false);
                            rbGray.setChecked(false);

                            rbCorrected.setChecked(false);
                            rbUncorrected.setChecked(false);

                            dataChart.enableHighlightRedOnly();

                        } else {

                            // Unchecking the current choice with no replacement would leave no
                            // label at all, so the button is checked again.
                            if (stateRb[0] == 1) {
                                rbRed.setChecked(true);
                            } else {

                                ((GlobalData) getApplication()).setRedLabel(isChecked);
                            }

                        }
                    }
                });


                rbGreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            stateRb[0] = 2;
                            ((GlobalData) getApplication()).setGreenLabel(isChecked);

                            rbBlue.setChecked(false);
                            rbRed.setChecked(false);
                            rbGray.setChecked(false);

                            rbCorrected.setChecked(false);
                            rbUncorrected.setChecked(false);


                            dataChart.enableHighlightGreenOnly();
                        } else {

                            if (stateRb[0] == 2) {
                                rbGreen.setChecked(true);
                            } else {
                                ((GlobalData) getApplication()).setGreenLabel(isChecked);

                            }

                        }
                    }
                });


                rbBlue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            stateRb[0] = 3;
                            ((GlobalData) getApplication()).setBlueLabel(isChecked);

                            rbRed.setChecked(false);
                            rbGreen.setChecked(false);
                            rbGray.setChecked(false);

                            rbCorrected.setChecked(false);
                            rbUncorrected.setChecked(false);

                            dataChart.enableHighlightBlueOnly();
                        } else {

                            if (stateRb[0] == 3) {
                                rbBlue.setChecked(true);
                            } else {
                                ((GlobalData) getApplication()).setBlueLabel(isChecked);

                            }
                        }
                    }
                });

                rbGray.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            stateRb[0] = 4;
                            ((GlobalData) getApplication()).setGrayLabel(isChecked);

                            rbBlue.setChecked(false);
                            rbGreen.setChecked(false);
                            rbRed.setChecked(false);

                            rbCorrected.setChecked(false);
                            rbUncorrected.setChecked(false);

                            dataChart.enableHighlightGrayOnly();
                        } else {

                            if (stateRb[0] == 4) {
                                rbGray.setChecked(true);
                            } else {
                                ((GlobalData) getApplication()).setGrayLabel(isChecked);
                            }

                        }
                    }
                });

                rbCorrected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            stateRb[0] = 5;
                            ((GlobalData) getApplication()).setCorrectedRGBLabel(isChecked);

                            rbBlue.setChecked(false);
                            rbGreen.setChecked(false);
                            rbRed.setChecked(false);

                            rbGray.setChecked(false);
                            rbUncorrected.setChecked(false);


                            dataChart.enableHighlightCorrectedOnly();
                        } else {

                            if (stateRb[0] == 5) {
                                rbCorrected.setChecked(true);
                            } else {
                                ((GlobalData) getApplication()).setCorrectedRGBLabel(isChecked);

                            }
                        }
                    }
                });

                // Same pattern as the other radio handlers, held in a variable before it is
                // attached.
                CompoundButton.OnCheckedChangeListener uncorrectedLabelListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            stateRb[0] = 6;
                            ((GlobalData) getApplication()).setUncorrectedRGBLabel(isChecked);

                            rbBlue.setChecked(false);
                            rbGreen.setChecked(false);
                            rbRed.setChecked(false);

                            rbGray.setChecked(false);
                            rbCorrected.setChecked(false);


                            dataChart.enableHighlightUncorrectedOnly();
                        } else {

                            if (stateRb[0] == 6) {
                                rbUncorrected.setChecked(true);

                            } else {
                                ((GlobalData) getApplication()).setUncorrectedRGBLabel(isChecked);

                            }
                        }
                    }
                };

                rbUncorrected.setOnCheckedChangeListener(uncorrectedLabelListener);


                // Closing only dismisses the dialog; every change has already been saved in
                // GlobalData.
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

        // Line visibility stored in GlobalData is applied once at start, before any frame is
        // drawn.
        if (((GlobalData) getApplication()).isRed()) {
            dataChart.enableRed();
        } else {
            dataChart.disableRed();
        }

        if (((GlobalData) getApplication()).isGreen()) {
            dataChart.enableGreen();
        } else {
            dataChart.disableGreen();
        }

        if (((GlobalData) getApplication()).isBlue()) {
            dataChart.enableBlue();
        } else {
            dataChart.disableBlue();
        }

        if (((GlobalData) getApplication()).isGray()) {
            dataChart.enableGray();
        } else {
            dataChart.disableGray();
        }


        if (((GlobalData) getApplication()).isCorrectedRGB()) {
            dataChart.enableCorrectedRGB();
        } else {
            dataChart.disableCorrectedRGB();
        }

        if (((GlobalData) getApplication()).isUncorrectedRGB()) {
            dataChart.enableUncorrectedRGB();
        } else {
            dataChart.disableUncorrectedRGB();
        }

        chart.setLayoutParams(lpGestadistica);
        chart.bringToFront();


        surfaceTransparentCreated = false;


        // Exit asks for confirmation before ending the process.
        FloatingActionButton fabExit = (FloatingActionButton) findViewById(R.id.fabExit);
        fabExit.setVisibility(View.VISIBLE);

        fabExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Yes releases the camera, finishes this screen and ends the whole process with
                // System.exit(0); No leaves everything running.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                releaseCamera();
                                finish();
                                System.exit(0);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(AbsorvanceVideoCalibrationActivity.this);
                builder.setMessage("Are you sure you want to exit?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

            }
        });

        Log.d(TAG, "Pantalla: " + anchoPantalla + "x" + altoPantalla);


        // Back button returns to SpectrometerActivity with the current rectangle.
        FloatingActionButton fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        fabBack.setVisibility(View.VISIBLE);

        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the preview is stopped. The shared camera from ApplicationData is not
                // released before SpectrometerActivity starts.
                mCamera.stopPreview();

                Toast.makeText(AbsorvanceVideoCalibrationActivity.this, "Loading...", Toast.LENGTH_SHORT).show();

                Intent intentAnalysis = new Intent(getApplicationContext(), SpectrometerActivity.class);
                intentAnalysis.putExtra("rectX", rectCaptura.x);
                intentAnalysis.putExtra("rectY", rectCaptura.y);
                intentAnalysis.putExtra("rectWidth", rectCaptura.width);
                intentAnalysis.putExtra("rectHeight", rectCaptura.height);
                // The rectangle goes back with the extra state set to 3, and GlobalData's data is
                // reset before the next screen starts.
                intentAnalysis.putExtra("state", 3);

                ((GlobalData) getApplication()).resetData();

                startActivity(intentAnalysis);

                finish();
            }
        });


        swithDarkCorrection = (Switch) findViewById(R.id.switchDarkCorrection);
        // Only the flag and its text change here; the next frame picks up the flag in the drawing
        // methods.
        swithDarkCorrection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isDarkCorrection = true;
                    txtDarkCorrection.setText("Correction Enable");
                } else {
                    isDarkCorrection = false;
                    txtDarkCorrection.setText("Correction Disable");
                }
            }
        });


        // Checked means light mode, unchecked means dark mode.
        Switch swithLightDark = (Switch) findViewById(R.id.switchLightDark);

        txtDarkLight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        Log.i("###size", "txtSize = " + txtDarkLight.getTextSize());

        // Light mode hides the correction switch, because the drawing code then subtracts the
        // correction regardless. Dark mode shows the switch only when a correction is loaded.
        swithLightDark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    isDark = false;
                    txtDarkLight.setText("Light Mode");
                    fabSaveData.setImageResource(R.drawable.light_icon);

                    swithDarkCorrection.setVisibility(View.INVISIBLE);
                    txtDarkCorrection.setVisibility(View.INVISIBLE);
                } else {
                    isDark = true;
                    txtDarkLight.setText("Dark Mode");
                    fabSaveData.setImageResource(R.drawable.moon_icon);


                    if (correctionEnable && correction != null) {
                        swithDarkCorrection.setVisibility(View.VISIBLE);
                        txtDarkCorrection.setVisibility(View.VISIBLE);

                    } else {
                        swithDarkCorrection.setVisibility(View.INVISIBLE);
                        txtDarkCorrection.setVisibility(View.INVISIBLE);

                    }
                }
            }
        });


        fabSaveData.setVisibility(View.VISIBLE);

        // Sends the last strip as full-quality JPEG bytes, with the rectangle, mode and correction
        // flag, to AbsorvancePhotoCalibrationActivity, then stops the preview and finishes. If no
        // frame has been drawn yet, bitmapImageCut is null and the compress call throws before the
        // preview is stopped. The catch only logs, so the screen stays as it is.
        fabSaveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Both branches build the same intent; they differ only in the darkCorrection
                // extra.
                if (isDark) {
                    try {
                        Bitmap bmpImgPart = bitmapImageCut;

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bmpImgPart.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();


                        mCamera.stopPreview();

                        Intent intentAbsorvancePhoto = new Intent(getApplicationContext(), AbsorvancePhotoCalibrationActivity.class);

                        intentAbsorvancePhoto.putExtra("image", byteArray);

                        // rectX and the rectCaptura fields carry the same numbers, because
                        // rectCaptura is built from the intent values.
                        intentAbsorvancePhoto.putExtra("rectX", rectX);
                        intentAbsorvancePhoto.putExtra("rectY", rectCaptura.y);
                        intentAbsorvancePhoto.putExtra("rectWidth", rectCaptura.width);
                        intentAbsorvancePhoto.putExtra("rectHeight", rectCaptura.height);
                        // In dark mode the darkCorrection extra carries the switch state.
                        intentAbsorvancePhoto.putExtra("isDark", isDark);

                        intentAbsorvancePhoto.putExtra("isAbsorbance", isAbsorbance);


                        intentAbsorvancePhoto.putExtra("darkCorrection", isDarkCorrection);

                        startActivity(intentAbsorvancePhoto);

                        finish();

                    } catch (Exception e) {
                        Log.d(TAG, "error taking photo dark");
                    }
                } else {


                    try {

                        Bitmap bmpImgPart = bitmapImageCut;

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bmpImgPart.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        mCamera.stopPreview();


                        Intent intentAbsorvancePhoto = new Intent(getApplicationContext(), AbsorvancePhotoCalibrationActivity.class);
                        intentAbsorvancePhoto.putExtra("image", byteArray);

                        intentAbsorvancePhoto.putExtra("rectX", rectX);
                        intentAbsorvancePhoto.putExtra("rectY", rectY);
                        intentAbsorvancePhoto.putExtra("rectWidth", rectWidth);
                        intentAbsorvancePhoto.putExtra("rectHeight", rectHeight);
                        intentAbsorvancePhoto.putExtra("isDark", isDark);

                        intentAbsorvancePhoto.putExtra("isAbsorbance", isAbsorbance);

                        // In light mode the flag sent is always true, matching the drawing code,
                        // which subtracts the correction in light mode regardless of the switch.
                        intentAbsorvancePhoto.putExtra("darkCorrection", true);

                        startActivity(intentAbsorvancePhoto);

                        finish();

                    } catch (Exception e) {
                        Log.d(TAG, "error taking photo ligth");
                    }

                }


            }
        });

        // setChecked calls a listener only when the state actually changes, so the fields and
        // texts are set directly afterwards to make the start state certain either way.
        swithLightDark.setChecked(false);

        swithDarkCorrection.setChecked(true);

        isDark = true;
        isDarkCorrection = true;


        // isDark is always true here, so at start only the first branch runs. The label reads
        // Correction Enabled when a correction exists; otherwise the correction controls are
        // hidden.
        if (isDark) {
            txtDarkLight.setText("Dark Mode");
            fabSaveData.setImageResource(R.drawable.moon_icon);

            if (correctionEnable && correction != null) {
                txtDarkCorrection.setText("Correction Enabled");
            } else {
                txtDarkCorrection.setVisibility(View.INVISIBLE);
                swithDarkCorrection.setVisibility(View.INVISIBLE);
            }

        } else {
            txtDarkLight.setText("Light Mode");
            fabSaveData.setImageResource(R.drawable.light_icon);

            swithDarkCorrection.setVisibility(View.INVISIBLE);
            txtDarkCorrection.setVisibility(View.INVISIBLE);
        }


        // Creates the unit label below the chart on the first call.
        createOrChangeTextNanometers("[nm]");
    }


    /**
     * Runs for each preview frame. Until surfaceChanged has stored a nonzero surface size, the
     * frame is dropped, because the rectangle cannot yet be mapped to preview pixels. Otherwise
     * the frame is kept in buffer and processed at once on the same call.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (wCamera == 0 || hCamera == 0) {



        } else {


            buffer = data;


            dibujarImagenRecortadaYEstadistica();
        }


    }

    /**
     * Handles a full camera picture. It resets the picture size to the first supported entry and
     * restarts the preview, crops the rectangle with getCutPhoto, then releases the camera and
     * sends the JPEG bytes with the rectangle and isDark to AbsorvancePhotoCalibrationActivity.
     */
    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            System.out.println("##### FOTO TOMADA");
            List<Camera.Size> resList;

            resList = camera.getParameters().getSupportedPictureSizes();

            // Index 0 picks the first size in the list the camera reports.
            final int listNum = 0;

            int widthI = resList.get(listNum).width;
            int heightI = resList.get(listNum).height;

            Camera.Parameters params = camera.getParameters();

            params.setPictureSize(widthI, heightI);

            camera.setParameters(params);
            camera.startPreview();


            // The crop is mapped against the decoded photo's own size, not the preview size.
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

            // releaseCamera clears the preview callback before the camera is released and the next
            // screen starts.
            releaseCamera();
            startActivity(intentAbsorvancePhoto);


        }
    };


    /**
     * Per-frame pipeline: crop the rectangle out of the NV21 frame, rotate it when the selector is
     * vertical, stretch it to the screen-wide strip, make a gray copy, then plot both and show the
     * colour strip. The colour strip, not the gray one, is kept in bitmapImageCut for the save
     * button.
     */
    public void dibujarImagenRecortadaYEstadistica() {
        Bitmap bitmapCortado = this.getPartVideoImage(buffer);

        // The rotation happens before scaling, so the stretched strip is always horizontal.
        if (!rectIsHorizontal) {
            bitmapCortado = util.getRotateBitmap(bitmapCortado);
        }

        Bitmap bitmapAgrandado = this.getCutVideoImage(bitmapCortado);

        Bitmap bmpGris = setEscalaGrises(bitmapAgrandado);

        bitmapImageCut = bitmapAgrandado;

        iniciarHistogramaGrayPlusRGB(bmpGris, bitmapAgrandado);
        // The strip view is brought to the front each frame, so it stays above the chart.
        recorteView.setImageBitmap(bitmapAgrandado);
        recorteView.setVisibility(View.VISIBLE);
        recorteView.bringToFront();

    }




    /**
     * Stretches the crop to the full screen width. The false flag turns off filtering, so pixels
     * are repeated rather than blended.
     */
    public Bitmap getCutVideoImage(Bitmap imagenRecortada) {


        int nuevoWidth = anchoPantalla;

        // The height follows proporcion. For example, with a 1080-pixel-wide screen the strip is
        // 1080 * 0.075 = 81 pixels tall.
        int nuevoHeigth = (int) (nuevoWidth * proporcion);


        return Bitmap.createScaledBitmap(imagenRecortada, nuevoWidth, nuevoHeigth, false);
    }


    /**
     * Converts and crops in one step. YuvImage takes the NV21 frame at the camera's preview size,
     * and compressToJpeg encodes only the given rectangle at quality 100; the result is then
     * decoded back into a bitmap. The rectangle's corners are mapped from surface units to preview
     * pixels with getRealValue.
     */
    private Bitmap getPartVideoImage(byte[] data) {

        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();

        Log.d(TAG, "ANALYSIS mCamera parameters: " + previewSize.width + "x" + previewSize.height);

        YuvImage yuvimage = new YuvImage(
                data,
                ImageFormat.NV21,
                previewSize.width,
                previewSize.height,
                null);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // For a 1920-wide surface and a 1280-wide preview, a rectangle running from x 480 to 1440
        // becomes 320 to 960 in preview pixels.
        yuvimage.compressToJpeg(new android.graphics.Rect(getRealValue("x", rectCaptura.x, previewSize.width), getRealValue("y", rectCaptura.y, previewSize.height),
                getRealValue("x", rectCaptura.x + rectCaptura.width, previewSize.width), getRealValue("y", rectCaptura.y + rectCaptura.height, previewSize.height)), 100, outStream);


        return BitmapFactory.decodeByteArray(outStream.toByteArray(), 0, outStream.size());
    }


    /**
     * Scales a coordinate from surface units to a target size as valor * propDestino / wCamera (or
     * hCamera), truncated to int. Any axis name other than x or y gives 0.
     */
    private int getRealValue(String eje, int valor, int propDestino) {

        int resultado = 0;

        if (eje.equals("x")) {
            resultado = (int) ((double) valor * propDestino / wCamera);
        } else if (eje.equals("y")) {
            resultado = (int) ((double) valor * propDestino / hCamera);
        }
        return resultado;
    }

    /**
     * Opens the default camera. When util.focusActivate is set and continuous-picture focus is
     * supported, it switches to that focus mode. Any exception, including a failure of
     * Camera.open, is swallowed.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance

            Camera.Parameters params = c.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();

            if (util.focusActivate) {

                if (focusModes != null) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        Log.d(TAG, "SET FOCUS");

                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                }

                // Parameters are written back only when focus handling is active.
                c.setParameters(params);
            }

        } catch (Exception ex) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }


    /**
     * Makes a gray copy with OpenCV. An ARGB_8888 copy is turned into a Mat, converted to one
     * channel, and written to a gray RGB_565 bitmap of the same size.
     */
    public Bitmap setEscalaGrises(Bitmap data) {

        Bitmap bmp = data;
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);

        Mat matNuevo = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);

        // bitmapToMat allocates its output as four-channel RGBA, so the type given when the Mat
        // was created is replaced.
        Utils.bitmapToMat(bmp32, matNuevo);

        Mat escalaGrises = new Mat();
        Imgproc.cvtColor(matNuevo, escalaGrises, Imgproc.COLOR_RGB2GRAY);


        Bitmap bitmapImagen = Bitmap.createBitmap(escalaGrises.width(), escalaGrises.height(), Bitmap.Config.RGB_565);

        Utils.matToBitmap(escalaGrises, bitmapImagen);

        return bitmapImagen;

    }

    /**
     * Single-line variant: sums the bitmap's columns and plots them through dibujarHistograma.
     */
    public void iniciarHistograma(Bitmap data) {
        Bitmap bmp = data;
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);

        Mat matNuevo = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);

        Utils.bitmapToMat(bmp32, matNuevo);

        Mat nuevo = new Mat();
        Imgproc.cvtColor(matNuevo, nuevo, Imgproc.COLOR_RGB2GRAY);

        Mat histograma = calcularHistograma(matNuevo);
        dibujarHistograma(histograma);
    }

    /**
     * Builds two column-sum rows, one from the gray strip and one from the colour strip. Both pass
     * through bitmapToMat, which yields RGBA, so each column holds one sum per channel. The
     * drawing code reads red, green and blue from indices 0 to 2 of the colour row, and gray from
     * index 0 of the gray row.
     */
    public void iniciarHistogramaGrayPlusRGB(Bitmap gray, Bitmap color) {
        Bitmap bmp = gray;
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);

        Mat matNuevo = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);

        Utils.bitmapToMat(bmp32, matNuevo);

        Mat histogramaGray = calcularHistograma(matNuevo);


        Bitmap bmpColor = color;
        Bitmap bmp32Color = bmpColor.copy(Bitmap.Config.ARGB_8888, true);

        Mat matNuevoColor = new Mat(bmpColor.getHeight(), bmpColor.getWidth(), CvType.CV_8UC1);

        Utils.bitmapToMat(bmp32Color, matNuevoColor);

        Mat histogramaColor = calcularHistograma(matNuevoColor);

        dibujarHistogramaGrayPlusRGB(histogramaGray, histogramaColor);
    }


    /**
     * Rebuilds the chart from scratch each frame. For every column it fills gray, red, green, blue
     * and two wavelength-band values, subtracts the correction from the gray value only, and adds
     * the point, labelled with its wavelength when calibration exists. It then refreshes the x/y
     * readout for the selected column and redraws.
     */
    public void dibujarHistogramaGrayPlusRGB(Mat histogramaGray, Mat histogramaColor) {

        double max = 0;

        dataChart.clear();


        // A zero-width row leaves the chart cleared and empty.
        if (histogramaGray.cols() == 0) {

        } else {
            final double[] yHist = new double[histogramaGray.cols()];
            final double[] xHist = new double[histogramaGray.cols()];

            // The colour arrays are sized from the colour row; both rows come from strips of the
            // same width, so the indices match.
            final double[] yHistR = new double[histogramaColor.cols()];
            final double[] yHistG = new double[histogramaColor.cols()];
            final double[] yHistB = new double[histogramaColor.cols()];

            final double[] yHistC = new double[histogramaColor.cols()];
            final double[] yHistU = new double[histogramaColor.cols()];


            for (int i = 0; i < histogramaGray.cols(); i++) {

                double[] pixel = histogramaGray.get(0, i);
                double[] pixelColor = histogramaColor.get(0, i);

                xHist[i] = i;

                double red = pixelColor[0];
                double green = pixelColor[1];
                double blue = pixelColor[2];

                double corrected = 0;
                double uncorrected = 0;


                // pick the channel that matches the calibrated wavelength
                if (xCalibrate != null) {

                    if (xCalibrate[i] <= 500) {

                        corrected = blue * util.propB;
                        uncorrected = blue;

                    } else if (xCalibrate[i] <= 580) {
                        corrected = green * util.propG;
                        uncorrected = green;

                    } else if (xCalibrate[i] > 580) {

                        corrected = red * util.propR;
                        uncorrected = red;
                    }
                }

                yHist[i] = pixel[0];

                yHistR[i] = pixelColor[0];
                yHistG[i] = pixelColor[1];
                yHistB[i] = pixelColor[2];

                yHistC[i] = corrected;
                yHistU[i] = uncorrected;


                if (pixel[0] > max) {
                    max = pixel[0];
                }

                double correctionY = 0;

                // Dark mode with correction switched on, or light mode, subtracts correction[i];
                // dark mode with the switch off subtracts nothing. For example, a gray sum of 9000
                // with a correction[i] of 1200 is plotted as 7800.
                if (correctionEnable) {

                    if (correction == null) {
                        correctionY = 0.0;

                    } else if (isDark && isDarkCorrection) {
                        correctionY = correction[i];

                    } else if (isDark && !isDarkCorrection) {
                        correctionY = 0.0;

                    } else if (!isDark) {
                        correctionY = correction[i];
                    }

                }


                if (xCalibrate != null) {

                    // The x label is the wavelength truncated to a whole number, so 532.7 nm is
                    // labelled 532.
                    dataChart.setIndividualDataPrincipalLineGrayPlusRGBCU(true, "" + (int) xCalibrate[i], xHist[i], yHist[i] - correctionY,
                            yHistR[i], yHistG[i], yHistB[i], yHistC[i], true,
                            yHistU[i], true);

                } else {
                    dataChart.setIndividualDataPrincipalLineGrayPlusRGBCU(true, "" + xHist[i], xHist[i], yHist[i] - correctionY,
                            yHistR[i], yHistG[i], yHistB[i], yHistC[i], true,
                            yHistU[i], true);
                }
            }


            // A selection at index 0 counts as none. The displayed y comes from whichever line is
            // currently chosen as the label. The x value is turned into a wavelength through
            // xCalibrate; without calibration data the column is shown.
            if (dataChart.xSelected > 0) {

                // The order of the tests decides the source if more than one label flag is stored:
                // gray first, then blue, green, red, corrected and uncorrected. With none set, the
                // readout shows 0.
                float valueCurrentYselected = 0;

                if (((GlobalData) this.getApplication()).isGrayLabel()) {
                    valueCurrentYselected = dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();
                } else if (((GlobalData) this.getApplication()).isBlueLabel()) {
                    valueCurrentYselected = dataChart.dataPrincipalLineB.get(dataChart.xSelected).getY();
                } else if (((GlobalData) this.getApplication()).isGreenLabel()) {
                    valueCurrentYselected = dataChart.dataPrincipalLineG.get(dataChart.xSelected).getY();
                } else if (((GlobalData) this.getApplication()).isRedLabel()) {
                    valueCurrentYselected = dataChart.dataPrincipalLineR.get(dataChart.xSelected).getY();
                } else if (((GlobalData) this.getApplication()).isCorrectedRGBLabel()) {
                    valueCurrentYselected = dataChart.dataPrincipalLineC.get(dataChart.xSelected).getY();
                } else if (((GlobalData) this.getApplication()).isUncorrectedRGBLabel()) {
                    valueCurrentYselected = dataChart.dataPrincipalLineU.get(dataChart.xSelected).getY();
                }


                // The column comes from the point's own x, which equals its index because xHist[i]
                // = i.
                int indexVal = (int) dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();

                // With xCalibrate[indexVal] at 532.46, the readout shows 532.5 followed by nm and
                // the lambda sign.
                String valueXSelected = xCalibrate == null ? "" + indexVal : String.format("%.1f", (float) xCalibrate[indexVal]) + " nm (\u03bb)";


                txtValuesXY.setText("x = " + valueXSelected + ", y = " + valueCurrentYselected);
            }


            // The dataset is notified before the chart, and invalidate then redraws with the new
            // points.
            dataChart.setPrincipalDataLoadedGrayPlusRGB();

            dataChart.datasetPrincipalLine.notifyDataSetChanged();
            dataChart.lineChart.notifyDataSetChanged();
            dataChart.lineChart.invalidate();


        }
    }

    /**
     * Gray-only variant of the drawing above. It uses the same correction rules, but truncates the
     * sums to int before subtracting the correction, and the readout uses only the main line.
     */
    public void dibujarHistograma(Mat histograma) {


        double max = 0;

        dataChart.clear();


        if (histograma.cols() == 0) {

        } else {
            final double[] yHist = new double[histograma.cols()];
            final double[] xHist = new double[histograma.cols()];


            for (int i = 0; i < histograma.cols(); i++) {

                double[] pixel = histograma.get(0, i);
                xHist[i] = i;
                yHist[i] = (int) pixel[0];

                if (pixel[0] > max) {
                    max = pixel[0];
                }

                double correctionY = 0;


                if (correctionEnable) {

                    if (correction == null) {
                        correctionY = 0.0;

                    } else if (isDark && isDarkCorrection) {
                        correctionY = correction[i];

                    } else if (isDark && !isDarkCorrection) {
                        correctionY = 0.0;

                    } else if (!isDark) {
                        correctionY = correction[i];
                    }

                }


                if (xCalibrate != null) {
                    // With calibration, each point also carries its truncated wavelength as the
                    // label.
                    dataChart.setIndividualDataPrincipalLineSpectrometer(xHist[i], yHist[i] - correctionY, "" + (int) xCalibrate[i]);

                } else {
                    dataChart.setIndividualDataPrincipalLine(xHist[i], yHist[i] - correctionY);
                }
            }


            if (dataChart.xSelected > 0) {
                double valueCurrentYselected = dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();

                int indexVal = (int) dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();

                String valueXSelected = xCalibrate == null ? "" + indexVal : String.format("%.1f", (float) xCalibrate[indexVal]) + " nm (\u03bb)";

                txtValuesXY.setText("x = " + valueXSelected + "   y = " + valueCurrentYselected);
            }


            dataChart.setPrincipalDataLoaded();

            dataChart.datasetPrincipalLine.notifyDataSetChanged();
            dataChart.lineChart.notifyDataSetChanged();
            dataChart.lineChart.invalidate();

        }
    }


    // sums every column into a single row
    private Mat calcularHistograma(Mat nuevo) {
        // Core.reduce along dimension 0 adds all rows, giving one row with a sum per column and
        // channel. The sums are stored as 32-bit integers so values past 255 fit. For a strip 54
        // rows tall, each sum lies between 0 and 54 × 255 = 13770.
        Mat histogram = new Mat();
        Core.reduce(nuevo, histogram, 0, Core.REDUCE_SUM, CvType.CV_32S);
        return histogram;
    }


    /**
     * Crops the photo with getPartPhoto and resizes it to the screen width, keeping the
     * rectangle's aspect ratio for the height. For a 960×72 rectangle on a 1080-wide screen, the
     * result is 1080 × 81.
     */
    private Bitmap getCutPhoto(byte[] data) {

        Bitmap bmp = getPartPhoto(data);

        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);

        Mat matCorte = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);

        Utils.bitmapToMat(bmp32, matCorte);

        // The photo path takes its aspect ratio from the capture rectangle, while the video path
        // uses proporcion.
        double proporcion = (double) rectCaptura.height / rectCaptura.width;
        int xEstatico = anchoPantalla;

        int yEstatico = (int) (xEstatico * proporcion);


        // This Mat is used only for its size, as the target size of the resize.
        Mat sectionEstatico = new Mat(yEstatico, xEstatico, matCorte.type());
        Imgproc.resize(matCorte, matCorte, sectionEstatico.size());

        Bitmap bitmapImagen = Bitmap.createBitmap(matCorte.width(), matCorte.height(), Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(matCorte, bitmapImagen);

        return bitmapImagen;

    }


    /**
     * Decodes the JPEG and copies the rectangle, mapped from surface units to photo pixels, into a
     * new ARGB_8888 bitmap.
     */
    private Bitmap getPartPhoto(byte[] data) {

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);


        int realWidth = getRealValue("x", rectCaptura.width, bitmap.getWidth());
        int realHeight = getRealValue("y", rectCaptura.height, bitmap.getHeight());


        int realxRect = getRealValue("x", rectCaptura.x, bitmap.getWidth());
        int realyRect = getRealValue("y", rectCaptura.y, bitmap.getHeight());


        int pixels[] = new int[realWidth * realHeight];

        // get pixels
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getPixels throws unless the mapped rectangle lies wholly inside the decoded photo; the
        // stride equals the width, so rows are packed back to back.
        bitmap.getPixels(pixels, 0, realWidth, realxRect, realyRect, realWidth, realHeight);


        // create bitmap using pixels
        return Bitmap.createBitmap(pixels, 0, realWidth, realWidth, realHeight, Bitmap.Config.ARGB_8888);

    }



    /**
     * Loads OpenCV each time the screen resumes. initDebug uses the library packaged with the app;
     * if that fails, initAsync asks the OpenCV Manager, and on success the callback fetches the
     * shared camera again when the field is null. The Mat-based methods need one of these paths to
     * succeed.
     */
    @Override
    public void onResume() {
        super.onResume();
        BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS:
                        if (mCamera == null) {
                            mCamera = ((GlobalData) getApplication()).getApplicationData().getCamera();
                        }

                        break;
                    default:
                        super.onManagerConnected(status);
                        break;
                }
            }
        };
        if (!OpenCVLoader.initDebug()) {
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
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Order matters here. Stopping the preview and clearing the callback before release keeps
     * onPreviewFrame from receiving frames from a released camera. Setting the field to null lets
     * surfaceCreated and onResume fetch the camera again, and a second call does nothing.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            // The camera may be null after releaseCamera, so it is fetched again from
            // ApplicationData.
            if (mCamera == null) {
                mCamera = ((GlobalData) this.getApplication()).getApplicationData().getCamera();
            }

            // Attaching the display here lets the preview start as soon as surfaceChanged runs.
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Restarts the preview for a new surface size. The preview is stopped first, w and h become
     * the units of the capture rectangle, the callback and display are attached again, continuous
     * focus is set when it is enabled and supported, and the preview starts. An exception before
     * startPreview is only logged and leaves the preview stopped.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }
        // start preview with new settings
        try {
            // These are stored before any frame can pass the check in onPreviewFrame, so the crop
            // mapping never sees a zero size.
            wCamera = w;
            hCamera = h;

            Log.d(TAG, "Camera: " + wCamera + "x" + hCamera);


            // Attached again because releaseCamera or another screen may have cleared it.
            mCamera.setPreviewCallback(this);

            mCamera.setPreviewDisplay(mHolder);

            Camera.Parameters params = mCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();

            if (util.focusActivate) {
                if (focusModes != null) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        Log.d(TAG, "SET FOCUS");

                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                }
                mCamera.setParameters(params);
            }

            mCamera.startPreview();
            // For a 1080×1920 surface, the centre is (540, 960).
            puntero = new Point(w / 2, h / 2);
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }


    /**
     * Creates the unit label once and afterwards only changes its text. The label is added to the
     * general frame layout, right-aligned, at 1.5 times the axis text size. It sits above the
     * chart's bottom offset, the same fab-based margin as in onCreate, by 3.5 axis text heights.
     * For example, on a 1920-pixel screen with a 210-pixel margin and 30-pixel axis text, it sits
     * at y = 1920 − 210 − 105 = 1605.
     */
    public void createOrChangeTextNanometers(String stringText) {
        if (txtNanometers == null) {
            float textChartSize = dataChart.lineChart.getXAxis().getTextSize();

            System.out.println("### txtCreado ");
            txtNanometers = new TextView(AbsorvanceVideoCalibrationActivity.this);

            txtNanometers.setMinimumWidth(altoPantalla);
            txtNanometers.setGravity(Gravity.RIGHT);
            txtNanometers.setTextColor(Color.BLACK);
            txtNanometers.setText(stringText);

            txtNanometers.setTextSize(com.github.mikephil.charting.utils.Utils.convertPixelsToDp(1.5f * textChartSize));
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(txtNanometers);
            txtNanometers.setY(altoPantalla - (fabLayout.height + (fabLayout.height / dataChart.getMarginProportionFab()) + 3.5f * textChartSize));
            txtNanometers.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            txtNanometers.bringToFront();


        } else {

            System.out.println("### txt cambiado ");


            txtNanometers.setText(stringText);
        }
    }

    /**
     * Back goes to MainActivity instead of the previous screen. Only the preview is stopped; the
     * camera is not released.
     */
    @Override
    public void onBackPressed() {

        System.out.println("#$#$ Funciona back");

        mCamera.stopPreview();

        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, MainActivity.class));

        finish();
    }
}
