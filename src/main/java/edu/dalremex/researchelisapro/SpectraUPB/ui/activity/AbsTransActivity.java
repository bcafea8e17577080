/*
 * Runs the absorbance/transmittance screen. Camera frames from CameraImageHelper go to
 * ImageAnalysisHelper, its row result goes to AbsTransController, and the four channel curves that
 * reach dataResultImgFloatAbsTrans are optionally smoothed and then plotted by ChartHelper. Chart
 * settings (a locked maximum Y kept per mode, one correction factor and a smoothing mask) live in
 * the shared AbsTransVisualizationRegister. setDataAbsTransRegisterVisualization copies them back
 * into the widgets on resume and on every mode change. Press-and-hold buttons change the locked
 * maximum and the correction factor from background threads that stop on synchronized flags, and a
 * popup menu drives two SampleManager instances, one per mode, that collect selected chart values
 * into sample groups shown as a table.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.shchurov.horizontalwheelview.HorizontalWheelView;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.controller.activity.AbsTransController;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.AbsTransVisualizationRegister;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.ImageAnalysisHelper;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.SampleContainer;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.SampleKardex;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.SampleManager;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.ChartHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.DataTypeChart;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.TypeChart;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.CameraImageHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilComponents;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilGraphics;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IAbsTransActivity;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IChartListener;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerCamera;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerImageAnalysisHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerVisualizationRegister;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

/**
 * The activity is the listener for the camera, the chart, the controller, the image analysis and
 * the visualization register, so every callback below works on the same widgets and register
 * objects set up in onCreate.
 */
public class AbsTransActivity extends AppCompatActivity
        implements IListenerCamera, IChartListener, IAbsTransActivity,
        IListenerImageAnalysisHelper, IListenerVisualizationRegister {

    //region variables
    CameraImageHelper cameraImageHelper;
    /**
     * Owns the LineChart and is also the parent for the text labels created in code; each
     * createAndConfigureTxt* method adds its label through chartHelper.addView, so it must exist
     * before those methods run.
     */
    ChartHelper chartHelper;
    SurfaceView cameraView;
    ImageView cutImage;
    TextView txtValuesXY;
    /**
     * Set by selectedValue and cleared by nothingSelected; the "take new sample" menu item reads
     * it only to decide whether to prompt the user, and it starts listening for a value either
     * way.
     */
    boolean existSelectedValue = false;
    boolean existSampleGroup = false;
    AbsTransController controller;
    ImageAnalysisHelper imageAnalysisHelper;
    /**
     * These labels are built in code, not in the layout, and placed at fixed offsets above the
     * bottom of the screen: txtStatus and txtMaxLock at 80 dp, txtCorrectionValue at 20 dp.
     */
    TextView txtStatus, txtMaxLock, txtCorrectionValue;
    Switch switchLockMax, switchSmooth;
    FloatingActionButton fabMaxPlus, fabMaxMinus, fabPlusCorrection, fabMinusCorrection, fabTakeSample, fabBack, fabChangeMode;
    /**
     * Written on the UI thread by touch events and read by the stepping threads. All access goes
     * through the synchronized methods further down, so a release written by one thread is seen by
     * the loop running in the other.
     */
    private boolean isChangedValueMaxLock = false, isChangedValueCorrection = false;
    AbsTransVisualizationRegister absTransVisualizationRegister;
    double previousDegree = 10;
    /**
     * True only while enableModeAbsorbance or enableModeTransmitance reload the widgets.
     * switchLockMax's listener checks it so that the setChecked call made during the reload does
     * not store the chart's current maximum as a new lock.
     */
    boolean transition = false;
    String folderTemporaryPath = null;
    /**
     * Pause slices in milliseconds for the hold-to-repeat loops. Each step waits up to five
     * slices, so while a button is held the locked maximum changes about every 125 ms and the
     * correction factor about every 175 ms.
     */
    private int timeSleep = 25, timeSleepCorrection = 35;
    HorizontalWheelView smoothWheelView;
    TextView txtWheel;
    /**
     * One SampleManager per mode keeps absorbance groups and transmittance groups apart.
     * currentManager points at the manager for the mode the controller reports, and it is chosen
     * again each time the sample menu opens.
     */
    private SampleManager sampleManagerAbs, sampleManagerTrans, currentManager;
    private boolean isDemoVersion;
    ApplicationData applicationData;
    //endregion
    //region android and views
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_abs_trans);

        //////Setting global values
        isDemoVersion = ((GlobalData) this.getApplication()).isDemoVersion();

        fabChangeMode = (FloatingActionButton) findViewById(R.id.fabChangeMode);
        fabChangeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller is assigned further down in onCreate. A click can only be
                // delivered after onCreate returns, so the field is set by the time this runs.
                controller.changeMode();
            }
        });

        // The application-wide data object holds the calibrations and registers. That is why the
        // settings changed here still exist after this activity finishes and SpectrometerActivity
        // takes over.
        applicationData = ((GlobalData) this.getApplication()).getApplicationData();
        cameraView = (SurfaceView) findViewById(R.id.surfaceView1);
        cutImage = (ImageView) findViewById(R.id.ViewRecorte);
        // This activity is passed as the camera listener, so each captured frame comes back
        // through imageFromCamera.
        cameraImageHelper = new CameraImageHelper(this, applicationData, this, cameraView, cutImage);
        absTransVisualizationRegister = applicationData.getAbsTransVisualizationRegister();
        LineChart chart = (LineChart) findViewById(R.id.chart);
        // The same height value goes to the gear button setup and to ChartHelper, so both use the
        // same vertical offset.
        int heightTopCutView = applicationData.getRectangleSelector().getHeightCutViewScreen();
        //config fab button gear
        FloatingActionButton fabConfigChart = (FloatingActionButton) findViewById(R.id.fabConfigChart);
        // isDemoVersion is passed on so the chart settings button can behave differently in the
        // demo build.
        UtilComponents.setFabConfigChart(fabConfigChart, this, applicationData.getVisualizationRegister(), heightTopCutView, true, isDemoVersion);
        //config fab button exit
        FloatingActionButton fabExit = (FloatingActionButton) findViewById(R.id.fabExit);
        UtilComponents.setExitButton(fabExit, this, this, cameraImageHelper);

        // The chart starts in absorbance mode. enableModeAbsorbance and enableModeTransmitance
        // switch it later through changeToAbsorbanceMode and changeToTransmitanceMode.
        TypeChart typeChart = new TypeChart(TypeChart.absorbanceMode);
        chartHelper = new ChartHelper(chart, this, applicationData.getVisualizationRegister(),
                typeChart, heightTopCutView, UtilGraphics.convDPtoPixels(100, this));
        // While registered, line toggles in the visualization register call the
        // *LineEnabledOrDisabled methods at the bottom of this class. The fabBack handler detaches
        // the listener again before leaving.
        applicationData.getVisualizationRegister().setListener(this);
        // The controller receives both the spectrometer calibration and the
        // absorbance/transmittance calibration from the shared application data.
        controller = new AbsTransController(this, applicationData.getSpectrometerDataCalibration(), applicationData.getAbsTransDataCalibration());
        imageAnalysisHelper = new ImageAnalysisHelper(this);
        //region configuring components

        //configure buttons plus minus max value
        fabMaxPlus = (FloatingActionButton) findViewById(R.id.fabPlus);
        // These controls are all made visible here. setDataAbsTransRegisterVisualization then
        // hides the max buttons and the wheel again when the lock or smoothing is off for the
        // current mode.
        fabMaxPlus.setVisibility(View.VISIBLE);
        fabMaxMinus = (FloatingActionButton) findViewById(R.id.fabMinus);
        fabMaxMinus.setVisibility(View.VISIBLE);
        fabPlusCorrection = (FloatingActionButton) findViewById(R.id.fabPlusCorrection);
        fabPlusCorrection.setVisibility(View.VISIBLE);
        fabMinusCorrection = (FloatingActionButton) findViewById(R.id.fabMinusCorrection);
        fabMinusCorrection.setVisibility(View.VISIBLE);
        Switch switchSmooth = (Switch) findViewById(R.id.switchSmooth);
        switchSmooth.setVisibility(View.VISIBLE);
        TextView txtWheel = (TextView) findViewById(R.id.txtValueWheel);
        txtWheel.setVisibility(View.VISIBLE);
        smoothWheelView = (HorizontalWheelView) findViewById(R.id.hWheelView);
        smoothWheelView.setVisibility(View.VISIBLE);
        //endregion

        createAndConfigureFabBack();
        createAndConfigureTxtValueXY();
        createAndConfigureTxtStatus();
        createAndConfigureTxtMaxLock();
        createAndConfigureSwitchLockMax();
        createAndConfigureMaxBtnPlusMinus();
        createAndConfigureFabPlusMinusCorrection();
        createAndConfigureTxtCorrection();
        createAndConfigureSmoothThings();
        //disable panel lineal regression
        FloatingActionButton fabLinearRegression = (FloatingActionButton) findViewById(R.id.fabLinearRegression);
        fabLinearRegression.setVisibility(View.INVISIBLE);
        // Runs last because it asks the controller for the current mode to pick the first current
        // sample manager.
        createAndConfigureSampleTaker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mode is refreshed before the widgets are reloaded, because the reload calls
        // controller.isAbsorbance() to decide which mode's lock settings to show.
        controller.refreshMode();
        setDataAbsTransRegisterVisualization();
    }

    /**
     * Pushes the register's state for the current mode into the widgets: the lock switch, the
     * locked maximum on the chart and its label, the max buttons, the correction label, the wheel
     * angle and the smoothing switch. The register keeps a separate lock flag and locked value for
     * absorbance and for transmittance, so each mode gets its own lock back.
     */
    public void setDataAbsTransRegisterVisualization() {
        boolean isMaxLocked;
        float maxValueLocked;
        if (controller.isAbsorbance()) {
            isMaxLocked = absTransVisualizationRegister.getIsLockMaxAbsorbance();
            maxValueLocked = absTransVisualizationRegister.getMaxValueLockedAbsorbance();
        } else {
            isMaxLocked = absTransVisualizationRegister.getIsLockMaxTransmitance();
            maxValueLocked = absTransVisualizationRegister.getMaxValueLockedTransmitance();
        }
        // setChecked fires switchLockMax's listener when the checked state changes. During a mode
        // change the transition flag turns that listener into a no-op, so the stored value applied
        // below is the one that reaches the chart.
        switchLockMax.setChecked(isMaxLocked);
        if (isMaxLocked) {
            setTextToTxtMaxValue(true, maxValueLocked);
            chartHelper.setLockedMaxYValue(maxValueLocked);
            fabMaxMinus.setVisibility(View.VISIBLE);
            fabMaxPlus.setVisibility(View.VISIBLE);
        } else {
            // With no lock, the label shows an underscore and the chart goes back to its own
            // maximum. The plus and minus buttons are hidden because there is no locked value for
            // them to change.
            setTextToTxtMaxValue(false, 0);
            chartHelper.unsetLockedMaxYValue();
            fabMaxMinus.setVisibility(View.INVISIBLE);
            fabMaxPlus.setVisibility(View.INVISIBLE);
        }

        setTextToTxtCorrection(absTransVisualizationRegister.getValueCorrection());
        // The mask is turned into a wheel angle using the same width, the screen width divided by
        // partOfWidthToWheel, that the wheel listener uses to turn angles back into a mask. The
        // two conversions therefore match.
        smoothWheelView.setDegreesAngle(
                UtilGraphics.convertValueToDegreeWheel(absTransVisualizationRegister.getSmoothMask(),
                        applicationData.getScreenWidth() / UtilGraphics.partOfWidthToWheel));
        switchSmooth.setChecked(absTransVisualizationRegister.isSmoothEnable());
        // Only the wheel's visibility and the label follow the smoothing flag. The mask value
        // itself is kept in the register even while smoothing is off.
        if (absTransVisualizationRegister.isSmoothEnable()) {
            smoothWheelView.setVisibility(View.VISIBLE);
            txtWheel.setText("Smooth = " + absTransVisualizationRegister.getSmoothMask());
        } else {
            smoothWheelView.setVisibility(View.INVISIBLE);
            txtWheel.setText("Smooth = _");
        }
    }

    /**
     * Fills the smoothWheelView, txtWheel and switchSmooth fields and connects the wheel and the
     * switch to the register's smoothing settings.
     */
    private void createAndConfigureSmoothThings() {
        smoothWheelView = (HorizontalWheelView) findViewById(R.id.hWheelView);
        // txtWheel is created in code and overlaid on the chart 80 dp above the bottom and 100 dp
        // in from the right edge, at the same height as txtStatus.
        txtWheel = new TextView(this);
        txtWheel.setTextColor(Color.BLACK);
        txtWheel.setY(applicationData.getScreenHeight() - UtilGraphics.convDPtoPixels(80, this));
        txtWheel.setX(applicationData.getScreenWidth() - UtilGraphics.convDPtoPixels(100, this));
        txtWheel.bringToFront();
        txtWheel.setTextSize(11);
        chartHelper.addView(txtWheel);

        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) smoothWheelView.getLayoutParams();
        smoothWheelView.setLayoutParams(p);
        p.setMargins(0, 0, 0, 0);
        smoothWheelView.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onRotationChanged(double radians) {
                //the wheel only updates the smooth mask while smoothing is enabled
                if (absTransVisualizationRegister.isSmoothEnable()) {
                    // A negative angle is reset to zero, so the mask is never computed from a
                    // rotation past the wheel's starting point.
                    if (smoothWheelView.getDegreesAngle() < 0)
                        smoothWheelView.setDegreesAngle(0);
                    // The angle is converted to a mask with the same width used in
                    // setDataAbsTransRegisterVisualization, so the label shows the same mask that
                    // dataResultImgFloatAbsTrans will apply.
                    absTransVisualizationRegister.setSmoothMask(
                            UtilGraphics.getValueFromWheel(smoothWheelView.getDegreesAngle(), applicationData.getScreenWidth() / UtilGraphics.partOfWidthToWheel));
                    String text = "Smooth = " + absTransVisualizationRegister.getSmoothMask();
                    txtWheel.setText(text);
                }
            }
        });

        switchSmooth = (Switch) findViewById(R.id.switchSmooth);
        switchSmooth.setVisibility(View.VISIBLE);
        switchSmooth.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        ViewGroup.MarginLayoutParams pW = (ViewGroup.MarginLayoutParams) switchSmooth.getLayoutParams();
        pW.setMargins(0, 0, 0, UtilGraphics.convDPtoPixels(30, this));
        switchSmooth.setLayoutParams(pW);

        // Turning smoothing off keeps the mask stored in the register, so turning it on again
        // shows and applies the previous mask.
        switchSmooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    smoothWheelView.setVisibility(View.VISIBLE);
                    // The wheel is enabled, made clickable and activated together, mirroring the
                    // three calls in the off branch that disable it.
                    absTransVisualizationRegister.setEnableSmooth(true);
                    smoothWheelView.setEnabled(true);
                    smoothWheelView.setClickable(true);
                    smoothWheelView.setActivated(true);
                    txtWheel.setText("Smooth = " + absTransVisualizationRegister.getSmoothMask());
                } else {
                    absTransVisualizationRegister.setEnableSmooth(false);
                    smoothWheelView.setEnabled(false);
                    smoothWheelView.setClickable(false);
                    smoothWheelView.setActivated(false);
                    smoothWheelView.setVisibility(View.INVISIBLE);
                    txtWheel.setText("Smooth = _");
                }
            }
        });
    }

    /**
     * The label update is posted to the UI thread because addValueToMax calls this from the
     * stepping thread. Absorbance shows two decimals (1.234 becomes 1.23), while transmittance
     * shows grouped whole numbers (12345.6 becomes 12,346). When isValue is false an underscore is
     * shown and value is ignored.
     */
    private void setTextToTxtMaxValue(boolean isValue, final float value) {
        if (isValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DecimalFormat df;
                    if (controller.isAbsorbance()) {
                        df = new DecimalFormat("0.00");
                    } else {
                        df = new DecimalFormat("###,###,###");
                    }
                    txtMaxLock.setText("Max value = " + df.format(value));
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtMaxLock.setText("Max value = _");
                }
            });
        }
    }

    /**
     * Posted to the UI thread because the correction loop calls this from a background thread. One
     * decimal is shown, so a factor of 1.27 appears as C.F. = 1.3.
     */
    private void setTextToTxtCorrection(final float value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DecimalFormat df = new DecimalFormat("0.0");
                txtCorrectionValue.setText("C.F. = " + df.format(value));
            }
        });
    }

    /**
     * Both managers start with no sample group. The first current manager follows the controller's
     * mode, and fabTakeSampleListener picks it again on every tap in case the mode has changed
     * since.
     */
    private void createAndConfigureSampleTaker() {
        sampleManagerAbs = new SampleManager();
        sampleManagerTrans = new SampleManager();
        if (controller.isAbsorbance()) {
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

    private void createAndConfigureFabBack() {
        fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setVisibility(View.VISIBLE);
        // Leaving this screen resets the absorbance/transmittance calibration and clears the
        // register. It also turns the green line back on when isCollageUnique is true, so the
        // spectrometer view does not open with no visible line.
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("##### btn return spectrometer");
                Toast.makeText(AbsTransActivity.this, "Loading...", Toast.LENGTH_SHORT).show();
                applicationData.getAbsTransDataCalibration().resetAll();
                absTransVisualizationRegister.clearAll();
                if (applicationData.getVisualizationRegister().isCollageUnique()) {
                    applicationData.getVisualizationRegister().setGreenLineEnable(true);
                }
                // The line register outlives this screen, so its listener is detached.
                applicationData.getVisualizationRegister().removeListener();

                // The camera preview is stopped before SpectrometerActivity is started and this
                // activity is finished.
                cameraImageHelper.stopPreviewCamera();
                Intent intentSpectrometer = new Intent(getApplicationContext(), SpectrometerActivity.class);
                startActivity(intentSpectrometer);
                finish();

            }
        });
    }

    private void createAndConfigureTxtValueXY() {
        //create text view for write values and add to chart
        txtValuesXY = new TextView(this);
        // The selected-point label spans the full screen width and is centred, 100 dp above the
        // bottom, which puts it just above txtStatus at 80 dp.
        txtValuesXY.setMinimumWidth(applicationData.getScreenWidth());
        txtValuesXY.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        txtValuesXY.setTextColor(Color.BLACK);
        txtValuesXY.setY(applicationData.getScreenHeight() - UtilGraphics.convDPtoPixels(100, this));
        txtValuesXY.bringToFront();
        chartHelper.addView(txtValuesXY);
    }

    /**
     * Shows which mode is active; enableModeAbsorbance and enableModeTransmitance set its text.
     */
    private void createAndConfigureTxtStatus() {
        //create text view for display absorbance or transmitance mode
        txtStatus = new TextView(this);
        txtStatus.setMinimumWidth(applicationData.getScreenWidth());
        txtStatus.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        txtStatus.setTextColor(Color.BLACK);
        txtStatus.setY(applicationData.getScreenHeight() - UtilGraphics.convDPtoPixels(80, this));
        txtStatus.bringToFront();
        chartHelper.addView(txtStatus);
    }

    private void createAndConfigureTxtMaxLock() {
        txtMaxLock = new TextView(this);
        txtMaxLock.setTextColor(Color.BLACK);
        txtMaxLock.setY(applicationData.getScreenHeight() - UtilGraphics.convDPtoPixels(80, this));
        // Sits on the 80 dp line next to txtStatus, shifted right by one and a quarter times
        // fabBack's measured width.
        txtMaxLock.setX(fabBack.getWidth() + fabBack.getWidth() / 4);
        txtMaxLock.bringToFront();
        txtMaxLock.setTextSize(11);
        chartHelper.addView(txtMaxLock);
    }

    private void createAndConfigureMaxBtnPlusMinus() {
        // Pressing starts a thread that lowers the locked maximum by the current mode's step, and
        // releasing stops it. Returning true consumes ACTION_DOWN, which is what lets this
        // listener receive the matching ACTION_UP.
        fabMaxMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    double stepChange = -absTransVisualizationRegister.stepAbsorbanceChangeMax;
                    if (!controller.isAbsorbance()) {
                        stepChange = -absTransVisualizationRegister.stepTransmitanceChangeMax;
                    }
                    startChangeValuesMaxY(stepChange);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopChangingMaxLock();
                }
                return true;
            }
        });

        // Mirror of the minus button with a positive step. Absorbance and transmittance use
        // different step sizes from the register because their value ranges differ.
        fabMaxPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    double stepChange = absTransVisualizationRegister.stepAbsorbanceChangeMax;
                    if (!controller.isAbsorbance()) {
                        stepChange = absTransVisualizationRegister.stepTransmitanceChangeMax;
                    }
                    startChangeValuesMaxY(stepChange);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopChangingMaxLock();
                }
                return true;
            }
        });
    }

    /**
     * The flag is set before the thread starts, so the loop always makes at least one step. Each
     * pass adds one step and then sleeps in five slices of timeSleep, checking the flag between
     * slices, so a release is noticed within about 25 ms. Holding for half a second gives four or
     * five steps.
     */
    private void startChangeValuesMaxY(final double value) {
        setIsChanging(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isChangedMaxLock()) {
                    addValueToMax(value);
                    try {
                        for (int i = 0; i < 5 && isChangedMaxLock(); i++) {
                            Thread.sleep(timeSleep);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * The register applies the step to the current mode's locked value. The chart and the label
     * are then given the value read back from the register, not the step, so both show what the
     * register holds after the change.
     */
    public void addValueToMax(double value) {
        absTransVisualizationRegister.addValueToMaxYValue(controller.isAbsorbance(), (float) value);
        if (controller.isAbsorbance()) {
            chartHelper.setLockedMaxYValue(absTransVisualizationRegister.getMaxValueLockedAbsorbance());
            setTextToTxtMaxValue(true, absTransVisualizationRegister.getMaxValueLockedAbsorbance());
        } else {
            chartHelper.setLockedMaxYValue(absTransVisualizationRegister.getMaxValueLockedTransmitance());
            setTextToTxtMaxValue(true, absTransVisualizationRegister.getMaxValueLockedTransmitance());
        }
    }

    private synchronized void stopChangingMaxLock() {
        setIsChanging(false);
    }

    /**
     * All three flag methods lock on the activity's monitor, so the flag written by the touch
     * listener on the UI thread is seen by the stepping thread's next check.
     */
    private synchronized boolean isChangedMaxLock() {
        return isChangedValueMaxLock;
    }

    synchronized void setIsChanging(boolean newSetting) {
        isChangedValueMaxLock = newSetting;
    }

    private void createAndConfigureSwitchLockMax() {
        switchLockMax = (Switch) findViewById(R.id.switchLockMax);
        switchLockMax.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams pLM = (ViewGroup.MarginLayoutParams) switchLockMax.getLayoutParams();
        // Shifts the lock switch 55 dp from the left and 30 dp up, the same bottom margin that
        // switchSmooth gets.
        pLM.setMargins(UtilGraphics.convDPtoPixels(55, this), 0, 0, UtilGraphics.convDPtoPixels(30, this));
        switchLockMax.setLayoutParams(pLM);

        // Checking takes the chart's current maximum Y as the locked value for the active mode, so
        // the axis stays at what is on screen now. Unchecking clears only that mode's lock flag
        // and leaves the stored value in the register.
        switchLockMax.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //when transition change absorbance/transmitance let to set by changeMode() method
                if (!transition) {
                    if (isChecked) {
                        float currentMaxYValue = chartHelper.getMaxYValue();
                        if (controller.isAbsorbance()) {
                            absTransVisualizationRegister.setLockMaxAbsorbance(true);
                            absTransVisualizationRegister.setMaxValueLockedAbsorbance(currentMaxYValue);
                            setTextToTxtMaxValue(true, absTransVisualizationRegister.getMaxValueLockedAbsorbance());
                        } else {
                            absTransVisualizationRegister.setLockMaxTransmitance(true);
                            absTransVisualizationRegister.setMaxValueLockedTransmitance(currentMaxYValue);
                            setTextToTxtMaxValue(true, absTransVisualizationRegister.getMaxValueLockedTransmitance());
                        }
                        // The same captured value goes to the chart that was stored in the
                        // register, so the first press of plus or minus steps from exactly what is
                        // shown.
                        chartHelper.setLockedMaxYValue(currentMaxYValue);
                        fabMaxPlus.setVisibility(View.VISIBLE);
                        fabMaxMinus.setVisibility(View.VISIBLE);
                    } else {
                        if (controller.isAbsorbance()) {
                            absTransVisualizationRegister.setLockMaxAbsorbance(false);
                        } else {
                            absTransVisualizationRegister.setLockMaxTransmitance(false);
                        }
                        chartHelper.unsetLockedMaxYValue();
                        fabMaxPlus.setVisibility(View.INVISIBLE);
                        fabMaxMinus.setVisibility(View.INVISIBLE);
                        setTextToTxtMaxValue(false, 0);
                    }
                }
            }
        });
    }


    /**
     * Both correction buttons change one shared correction value; the register has no separate
     * correction per mode. The label is refreshed on press as well as by each step of the thread.
     */
    private void createAndConfigureFabPlusMinusCorrection() {
        fabMinusCorrection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float stepChange = -absTransVisualizationRegister.stepValueCorrectionChange;
                    startChangeValuesCorrectionAbsorbance(stepChange);
                    setTextToTxtCorrection(absTransVisualizationRegister.getValueCorrection());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopChangingCorrectionValue();
                }
                return true;
            }
        });

        fabPlusCorrection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float stepChange = absTransVisualizationRegister.stepValueCorrectionChange;
                    startChangeValuesCorrectionAbsorbance(stepChange);
                    setTextToTxtCorrection(absTransVisualizationRegister.getValueCorrection());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopChangingCorrectionValue();
                }
                return true;
            }
        });
    }

    private void createAndConfigureTxtCorrection() {
        txtCorrectionValue = new TextView(this);
        txtCorrectionValue.setTextColor(Color.BLACK);
        txtCorrectionValue.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        txtCorrectionValue.setY(applicationData.getScreenHeight() - UtilGraphics.convDPtoPixels(20, this));
        // x is half the distance from fabChangeMode's left edge to fabPlusCorrection's right edge.
        // For example, edges at 100 px and 500 px give x = 200 px.
        txtCorrectionValue.setX((fabPlusCorrection.getX() + fabPlusCorrection.getWidth() - fabChangeMode.getX()) / 2);
        txtCorrectionValue.bringToFront();
        txtCorrectionValue.setTextSize(12);
        chartHelper.addView(txtCorrectionValue);
    }

    /**
     * Each pass adds the step to the register, gives the new value to the controller as its
     * correction factor, and updates the label. Five pauses of 35 ms give about one step every 175
     * ms while the button is held.
     */
    private void startChangeValuesCorrectionAbsorbance(final float value) {
        setIsChangingCorrectionValue(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The controller is updated inside the loop, not only on release, so the plotted
                // curves can follow the factor while it is changing.
                while (isChangedCorrectionValue()) {
                    absTransVisualizationRegister.addValueCorrection(value);
                    controller.setCorrectionFactor(absTransVisualizationRegister.getValueCorrection());
                    setTextToTxtCorrection(absTransVisualizationRegister.getValueCorrection());
                    try {
                        for (int i = 0; i < 5 && isChangedCorrectionValue(); i++) {
                            Thread.sleep(timeSleepCorrection);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    private synchronized void stopChangingCorrectionValue() {
        setIsChangingCorrectionValue(false);
    }

    /**
     * Written on the UI thread and read by the correction loop; like the max-lock flag, it is
     * synchronized so each thread sees the other's latest write.
     */
    synchronized void setIsChangingCorrectionValue(boolean newSetting) {
        isChangedValueCorrection = newSetting;
    }

    private synchronized boolean isChangedCorrectionValue() {
        return isChangedValueCorrection;
    }


    //endregion
    //region controller
    @Override
    public void imageFromCamera(Bitmap image) {
        // Each camera frame is passed to the image analysis helper; no chart work happens in this
        // method.
        imageAnalysisHelper.analyzeBitmap(image);
    }

    @Override
    public void setResultAnalysisImage(Mat matRowResult) {
        // The analysed row Mat is handed to the controller unchanged.
        controller.setResultAnalysisImage(matRowResult);
    }

    //region controller listener data spectrometerActivity
    @Override
    public void dataResultImg(double[] red, double[] green, double[] blue, double[] gray) {

    }

    @Override
    public void dataResultImgFloatAbsTrans(float[] yRed, float[] yGreen, float[] yBlue, float[] yGray) {
        // The x axis is built from the green curve's length by default. When the spectrometer
        // calibration is done, the calibrated wavelengths are used instead, so the chart's x
        // values become nm.
        float[] xHist = UtilGraphics.xHistAux(yGreen.length);
        if (applicationData.getSpectrometerDataCalibration().isCalibrated()) {
            xHist = applicationData.getSpectrometerDataCalibration().getXCalibrated();
        }

        // All four curves are smoothed with the same mask. The collage series set below is
        // therefore built from the smoothed red, green and blue, not the raw ones.
        if (absTransVisualizationRegister.isSmoothEnable()) {
            yGreen = UtilGraphics.smoothLine(yGreen, absTransVisualizationRegister.getSmoothMask());
            yRed = UtilGraphics.smoothLine(yRed, absTransVisualizationRegister.getSmoothMask());
            yBlue = UtilGraphics.smoothLine(yBlue, absTransVisualizationRegister.getSmoothMask());
            yGray = UtilGraphics.smoothLine(yGray, absTransVisualizationRegister.getSmoothMask());

        }
        chartHelper.setDataGreen(xHist, yGreen);
        chartHelper.setDataRed(xHist, yRed);
        chartHelper.setDataBlue(xHist, yBlue);
        chartHelper.setDataGray(xHist, yGray);
        chartHelper.setDataCollage(xHist, yRed, yGreen, yBlue);

        // The chart is refreshed once, after all five series are set, instead of once per series.
        chartHelper.refresh();
    }

    @Override
    public void enableModeAbsorbance() {
        // The chart is switched first so the reload applies to the absorbance axis. transition is
        // raised around the reload so that switchLockMax's listener does not overwrite the
        // absorbance lock with the chart's current maximum.
        txtStatus.setText("ABSORBANCE MODE");
        transition = true;
        chartHelper.changeToAbsorbanceMode();
        setDataAbsTransRegisterVisualization();
        transition = false;

    }

    @Override
    public void enableModeTransmitance() {
        // Same sequence as enableModeAbsorbance, loading the transmittance lock settings onto the
        // transmittance axis.
        txtStatus.setText("TRANSMITANCE MODE");
        transition = true;
        chartHelper.changeToTransmitanceMode();
        setDataAbsTransRegisterVisualization();
        transition = false;
    }

    @Override
    public void selectedValue(final float x, final float y, DataTypeChart dataTypeChart) {
        // Shows the selected point with three decimals. For example, x = 540.12345 and y = 0.5
        // give "x = 540.123 nm (λ) y = 0.500 (A)" in absorbance mode, or "0.500% (T)" in
        // transmittance mode.
        existSelectedValue = true;

        if (controller.isAbsorbance()) {
            String valueSelected = String.format("%.3f", y);
            String xyvalues = "(" + DataTypeChart.getString(dataTypeChart.getCurrentType()) + ") x = " + String.format("%.3f", x) + " nm (\u03BB)   y = " + valueSelected + " (A)";
            String cString = "";
            txtValuesXY.setText(xyvalues + cString);
        } else {
            String valueSelected = String.format("%.3f", y);
            txtValuesXY.setText("(" + DataTypeChart.getString(dataTypeChart.getCurrentType()) + ") x = " + String.format("%.3f", x) + " nm (\u03BB)   y = " + valueSelected + "% (T)");
        }

        // A value is stored only when a sample group exists and its current container is waiting
        // after "Take new sample" was chosen. When setSampleToKardex returns true, the stored
        // value is read back from the container's previous pointer position and confirmed in a
        // toast.
        if (!currentManager.isSampleKardexNull()) {
            if (currentManager.kardexCurrentContainerIsListen()) {
                boolean isComplete = currentManager.setSampleToKardex(y);
                if (isComplete) {
                    float value = currentManager.getPreviousValuePointerCurrentContainer();
                    String valueS = String.format("%.3f", value);
                    Toast.makeText(AbsTransActivity.this, "Sample value " + valueS + " taken", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void nothingSelected() {
        // Clearing the flag makes the next "Take new sample" choice prompt the user again to pick
        // a point.
        existSelectedValue = false;
        txtValuesXY.setText("");
    }

    //endregion

    private void fabTakeSampleListener(FloatingActionButton fabTakeSample) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(AbsTransActivity.this, fabTakeSample);

        // The manager is chosen again on each tap, so the menu always reflects the sample group of
        // the mode that is active now.
        if (controller.isAbsorbance()) {
            currentManager = sampleManagerAbs;
        } else {
            currentManager = sampleManagerTrans;
        }
        // With no group, the only item is "Create a new sample group". Otherwise the items depend
        // on whether the container is full and on the pointer, which is the count of positions
        // already filled.
        if (currentManager.isSampleKardexNull()) {
            popup.getMenu().add(1, 1, 1, "Create a new sample group");
        } else {
            if (!currentManager.isCurrentContainerFull()) {
                String control = "";
                // In the comparison protocol, positions 0 to 3 are controls: 0 is the positive
                // control and 1 to 3 are negative controls. Skipping is offered only after those
                // four positions, so the controls cannot be skipped.
                if (currentManager.getCurrentProtocol() == SampleKardex.protocol1_comparison
                        && currentManager.getCurrentContainerPointer() < 4) {
                    if (currentManager.getCurrentContainerPointer() == 0) {
                        control = " POS. control (view only)";
                    } else {
                        control = " NEG. control";
                    }
                } else {
                    popup.getMenu().add(1, 3, 2, "Skip sample");
                }
                // The pointer is shown plus one because N in the menu counts from 1. With pointer
                // 2 the item reads "Take new NEG. control sample (N=3)".
                popup.getMenu().add(1, 2, 1, "Take new" + control + " sample (N=" + (currentManager.getCurrentContainerPointer() + 1) + ")");
            }
            if (currentManager.getCurrentContainerPointer() > 0) {
                int diffSizeSamplePointer = currentManager.getKardexDefinedSizeContainers() - currentManager.getCurrentContainerPointer();
                int protocol = currentManager.getCurrentProtocol();
                // Skipping the rest is offered once real samples exist: from pointer 1 in the
                // simple protocol, or from pointer 5 in the comparison protocol. With a defined
                // size of 10 and pointer 6, the item reads "Skip next 4 samples".
                if ((currentManager.getCurrentContainerPointer() >= 1 && protocol == SampleKardex.protocol2_simple)
                        || (currentManager.getCurrentContainerPointer() >= 5 && protocol == SampleKardex.protocol1_comparison)) {
                    if (diffSizeSamplePointer > 0) {
                        popup.getMenu().add(1, 7, 3, "Skip next " + diffSizeSamplePointer + " samples");
                    }
                }
                popup.getMenu().add(1, 4, 4, "Remove last sample N=" + currentManager.getCurrentContainerPointer());
                popup.getMenu().add(1, 5, 5, "Remove sample group");
                // The table is offered only after the container is full.
                if (currentManager.isCurrentContainerFull()) {
                    popup.getMenu().add(1, 6, 6, "Show content (total samples = " + currentManager.getCurrentContainerPointer() + ")");
                }
            }
        }

        // Items are told apart by the item id given in add(). The ids are 1 create, 2 take, 3 skip
        // one, 4 remove last, 5 remove group, 6 show table and 7 skip remaining.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    LayoutInflater li = LayoutInflater.from(AbsTransActivity.this);
                    View dialogCreateKardex = li.inflate(R.layout.dialog_create_sample_kardex, null);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AbsTransActivity.this);

                    // set the custom dialog components in dialog_create_sample_kardex
                    alertDialogBuilder.setView(dialogCreateKardex);
                    // The dialog fields supply the group name, the container size and the
                    // evaluation count, and the spinner supplies the protocol.
                    final EditText nameKardex = (EditText) dialogCreateKardex.findViewById(R.id.etxtXName);
                    final EditText sizeContainer = (EditText) dialogCreateKardex.findViewById(R.id.etxtSizeContainer);
                    final EditText nEvaluations = (EditText) dialogCreateKardex.findViewById(R.id.etxtNEvaluations);
                    final Spinner spinnerProtocol = (Spinner) dialogCreateKardex.findViewById(R.id.spinnerProtocol);

                    //protocol options for the spinner, tagged with the protocol id
                    List<StringWithTag> listAux = new ArrayList<StringWithTag>();
                    // Each spinner entry carries its protocol id as a string tag. The OK handler
                    // parses it back with Integer.parseInt, so the tag must stay numeric.
                    StringWithTag protocol1 = new StringWithTag("Protocol1- with 3 control values", "" + SampleKardex.protocol1_comparison);
                    StringWithTag protocol2 = new StringWithTag("Protocol2- only samples", "" + SampleKardex.protocol2_simple);
                    listAux.add(protocol1);
                    listAux.add(protocol2);
                    ArrayAdapter<StringWithTag> adap = new ArrayAdapter<StringWithTag>(AbsTransActivity.this, android.R.layout.simple_spinner_item, listAux);
                    adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerProtocol.setAdapter(adap);

                    alertDialogBuilder.setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //--------create new Kardex ---------//
                                    boolean allowed = true;
                                    String name = nameKardex.getText().toString();
                                    int sizeC;
                                    int nEval;
                                    // Both numbers are parsed before anything is created. An empty
                                    // or non-numeric field shows a toast and returns, and the
                                    // dialog closes without creating a group.
                                    try {
                                        sizeC = Integer.parseInt(sizeContainer.getText().toString());
                                        nEval = Integer.parseInt(nEvaluations.getText().toString());
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(AbsTransActivity.this, "Please, enter valid numbers", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    int type;
                                    // The group's type follows the mode active when OK is pressed.
                                    if (controller.isAbsorbance()) {
                                        type = SampleKardex.typeAbsorbance;
                                    } else {
                                        type = SampleKardex.typeTransmitance;
                                    }
                                    StringWithTag stringWithTag = (StringWithTag) spinnerProtocol.getSelectedItem();
                                    String tagProtocol = stringWithTag.tag;
                                    int protocol;
                                    protocol = Integer.parseInt(tagProtocol);
                                    // The simple protocol needs at least 1 position. The
                                    // comparison protocol needs at least 5: the four control
                                    // positions plus at least one sample.
                                    if (protocol == SampleKardex.protocol2_simple) {
                                        if (sizeC < 1) {
                                            allowed = false;
                                        }
                                    } else if (protocol == SampleKardex.protocol1_comparison) {
                                        if (sizeC < 5) {
                                            allowed = false;
                                        }
                                    }
                                    if (allowed) {
                                        // The group is created in currentManager, which is the
                                        // manager for the mode that was active when the menu was
                                        // opened.
                                        currentManager.createNewKardex(protocol, name, type, sizeC, nEval);
                                        Toast.makeText(AbsTransActivity.this, "Sample group " + name + " created. Please, select a value.", Toast.LENGTH_SHORT).show();
                                        existSampleGroup = true;
                                    } else {
                                        if (protocol == SampleKardex.protocol2_simple) {
                                            Toast.makeText(AbsTransActivity.this, "Size = " + sizeC + ", not allowed. It is necessary greater than 0", Toast.LENGTH_SHORT).show();
                                        } else if (protocol == SampleKardex.protocol1_comparison) {
                                            Toast.makeText(AbsTransActivity.this, "Size = " + sizeC + ", not allowed. It is necessary greater than 4", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                } else if (item.getItemId() == 2) {
                    // Listening starts even if no point is selected yet. The next point the user
                    // picks on the chart is then stored by selectedValue.
                    if (!existSelectedValue)
                        Toast.makeText(AbsTransActivity.this, "Please, select a value in chart to save it", Toast.LENGTH_SHORT).show();
                    currentManager.currentContainerStartListenValues();
                } else if (item.getItemId() == 3) {
                    // The toast reads the pointer after the skip, so it shows the number of
                    // positions filled so far, including the skipped one.
                    currentManager.skipSampleInCardex();
                    Toast.makeText(AbsTransActivity.this, "Sample N=" + currentManager.getCurrentContainerPointer() + " skipped", Toast.LENGTH_SHORT).show();
                } else if (item.getItemId() == 4) {
                    // The returned position counts from 0 and is shown plus one to match the N
                    // numbering in the menu.
                    int pointerRemoved = currentManager.removeLastSampleInCurrentContainer() + 1;
                    Toast.makeText(AbsTransActivity.this, "Sample N=" + pointerRemoved + " removed", Toast.LENGTH_SHORT).show();
                } else if (item.getItemId() == 5) {
                    // The name is read before removeKardex so the toast can still show it.
                    String nameK = currentManager.getNameKardex();
                    currentManager.removeKardex();
                    Toast.makeText(AbsTransActivity.this, "All kardex " + nameK + " deleted", Toast.LENGTH_SHORT).show();
                } else if (item.getItemId() == 7) {
                    // The toast uses the count returned by the manager.
                    int nSkipped = currentManager.skipAllRemainSamplesCurrentKardex();
                    Toast.makeText(AbsTransActivity.this, "Skipped " + nSkipped + " samples", Toast.LENGTH_SHORT).show();
                } else if (item.getItemId() == 6) {
                    showSampleTable();
                }
                return true;
            }
        });

        popup.show();//showing popup menu
    }

    /**
     * Pairs a display string with a tag. The spinner shows string, and the dialog reads tag back
     * as the protocol id.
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
            // ArrayAdapter uses toString for each row's text, so returning string makes the
            // spinner show the label and not the tag.
            return string;
        }
    }

    /**
     * Builds the results table for the current container. isProtocol1 is set for
     * protocol1_comparison groups. It adds the control summary line, a blank separator row after
     * the 4 control rows, and the control, circle and result columns for rows 4 and up.
     */
    private void showSampleTable() {
        boolean isProtocol1 = false;
        if (currentManager.getCurrentProtocol() == SampleKardex.protocol1_comparison) {
            isProtocol1 = true;
        }

        LayoutInflater li = LayoutInflater.from(AbsTransActivity.this);
        View dialogShowKardex = li.inflate(R.layout.dialog_table_sample, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AbsTransActivity.this);

        // set the custom dialog components in dialog_table_sample
        alertDialogBuilder.setView(dialogShowKardex);
        alertDialogBuilder.setTitle(currentManager.getNameKardex());

        // All four arrays below come from this container and are indexed by position, so index i
        // in each refers to the same sample.
        SampleContainer sampleCont = currentManager.getCurrentSampleContainerInKardex();

        if (isProtocol1) {
            TextView txtDescription = (TextView) dialogShowKardex.findViewById(R.id.txtDescription);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtDescription.getLayoutParams();
            params.bottomMargin = UtilGraphics.convDPtoPixels(8, AbsTransActivity.this);
            params.topMargin = UtilGraphics.convDPtoPixels(3, AbsTransActivity.this);
            txtDescription.setLayoutParams(params);
            txtDescription.setText("AvgC= " + String.format("%.3f", sampleCont.getControlAverage()) +
                    "; SD=" + String.format("%.3f", sampleCont.getControlStandardDeviation()) +
                    "; PC=" + String.format("%.3f", sampleCont.getControlParameter()));
        }
        TableLayout table = (TableLayout) dialogShowKardex.findViewById(R.id.tblResult);
        float[] values = sampleCont.getAllSamplesValues();
        float[] controlValues = sampleCont.getAllControlOfSamplesValues();
        int[] resultValues = sampleCont.getAllResultsOfSamplesValues();
        int[] transparenciesValues = sampleCont.getAllTransparencies();

        // The header row holds Sample and Value. For the comparison protocol, C.Value and Result
        // headers are appended after the row is added to the table, which still works because the
        // row object is kept.
        TableRow rowT = new TableRow(AbsTransActivity.this);
        String aux = "";
        TableRow.LayoutParams lpT = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lpT.gravity = Gravity.CENTER_HORIZONTAL;
        rowT.setLayoutParams(lpT);
        TextView txtNt = new TextView(AbsTransActivity.this);
        txtNt.setTypeface(null, Typeface.BOLD);
        txtNt.setPadding(2, 0, 2, 0);
        txtNt.setText("Sample    ");
        rowT.addView(txtNt);
        TextView txtValues = new TextView(AbsTransActivity.this);
        txtValues.setTypeface(null, Typeface.BOLD);
        txtValues.setPadding(2, 0, 2, 0);
        txtValues.setText("   Value   ");
        rowT.addView(txtValues);
        table.addView(rowT);

        if (isProtocol1) {
            TextView txtControlValues = new TextView(AbsTransActivity.this);
            txtControlValues.setTypeface(null, Typeface.BOLD);
            txtControlValues.setPadding(2, 0, 2, 0);
            txtControlValues.setText("   C.Value   ");
            rowT.addView(txtControlValues);
            TextView txtResultGraph = new TextView(AbsTransActivity.this);
            txtResultGraph.setTypeface(null, Typeface.BOLD);
            txtResultGraph.setPadding(2, 0, 2, 0);
            txtResultGraph.setGravity(Gravity.CENTER);
            txtResultGraph.setText("   Result");
            rowT.addView(txtResultGraph);
        }
        int widthTxts = UtilGraphics.convDPtoPixels(60, AbsTransActivity.this);
        // One row is added per position in values, including empty and skipped ones.
        for (int i = 0; i < values.length; i++) {
            if (isProtocol1) {
                if (i == 4) {
                    TableRow rowE = new TableRow(AbsTransActivity.this);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowE.setLayoutParams(lp);
                    table.addView(rowE);
                }
            }
            TableRow row = new TableRow(AbsTransActivity.this);
            TextView txtN = new TextView(AbsTransActivity.this);
            txtN.setPadding(2, 0, 2, 0);
            String control = "";
            // The first four rows of the comparison protocol are labelled as controls. Row 1 is
            // the positive control and rows 2 to 4 are negative controls, matching the menu's
            // control positions.
            if (isProtocol1 && i < 4) {
                if (i == 0) {
                    control = "(Pos.Ctl.)";
                } else {
                    control = "(Neg.Ctl.)";
                }
            }
            txtN.setText((i + 1) + control);
            TextView txtValue = new TextView(AbsTransActivity.this);
            txtValue.setPadding(2, 0, 2, 0);
            String valueString;
            // Two sentinel values mark unfilled positions: positive infinity shows as "_" and
            // negative infinity shows as "empty". Any other value is shown with three decimals.
            if (values[i] == Float.POSITIVE_INFINITY) {
                valueString = "_";
            } else if (values[i] == Float.NEGATIVE_INFINITY) {
                valueString = "empty";
            } else {
                valueString = " " + String.format("%.3f", values[i]);
            }
            txtValue.setText(valueString);
            txtValue.setWidth(widthTxts);
            row.addView(txtN);
            txtValue.setWidth(widthTxts);
            txtValue.setGravity(Gravity.CENTER);
            row.addView(txtValue);
            aux += " | " + valueString;

            if (isProtocol1) {
                if (i >= 4) {
                    TextView txtControlV = new TextView(AbsTransActivity.this);
                    txtControlV.setPadding(2, 0, 2, 0);
                    // Either sentinel in the control values shows as "_".
                    if (controlValues[i] == Float.POSITIVE_INFINITY) {
                        valueString = "_";
                    } else if (controlValues[i] == Float.NEGATIVE_INFINITY) {
                        valueString = "_";
                    } else {
                        valueString = " " + String.format("%.3f", controlValues[i]);
                    }
                    txtControlV.setText(valueString);

                    txtControlV.setLayoutParams(lpT);
                    txtControlV.setPadding(2, 0, 2, 0);
                    txtControlV.setWidth(widthTxts);
                    txtControlV.setGravity(Gravity.CENTER);
                    row.addView(txtControlV);

                    //add graphic circles
                    ImageView viewCircle = new ImageView(AbsTransActivity.this);
                    // The circle is tinted yellow (RGB 230, 230, 0) with the alpha taken from the
                    // container's transparency for this row. A value of 0 gives a fully clear
                    // circle and 255 an opaque one.
                    viewCircle.setColorFilter(Color.argb(transparenciesValues[i], 230, 230, 0));
                    viewCircle.setImageResource(R.drawable.white_circle);
                    viewCircle.setPadding(1, 2, 2, 1);
                    row.addView(viewCircle);

                    TextView txtResult = new TextView(AbsTransActivity.this);
                    txtResult.setPadding(2, 0, 2, 0);
                    // Negative results are shown in green, positive in red, undetermined in dark
                    // grey, and no result as "_".
                    if (resultValues[i] == SampleContainer.valueNegative) {
                        valueString = "  Neg. ";
                        txtResult.setTextColor(Color.GREEN);
                    } else if (resultValues[i] == SampleContainer.valueUndeterminated) {
                        txtResult.setTextColor(Color.DKGRAY);
                        valueString = " Undet.";
                    } else if (resultValues[i] == SampleContainer.valuePositive) {
                        txtResult.setTextColor(Color.RED);
                        valueString = "  Pos. ";
                    } else if (resultValues[i] == SampleContainer.valueNone) {
                        valueString = "  _";
                    }
                    txtResult.setText(valueString);
                    txtResult.setLayoutParams(lpT);
                    txtResult.setWidth(widthTxts);
                    txtResult.setGravity(Gravity.CENTER);
                    row.addView(txtResult);
                }
            }
            table.addView(row);
        }
        // aux collects each value string, separated by " | ", for this console line only; it is
        // not shown in the dialog.
        System.out.println("*SAMPLES = " + aux);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void redLineEnabledOrDisabled(boolean enable) {
        // All five line toggles rebuild the chart's data sets the same way, without using the
        // enable argument; the chart helper decides which lines to show.
        chartHelper.changeDataSets();
    }

    @Override
    public void greenLineEnabledOrDisabled(boolean enable) {
        chartHelper.changeDataSets();
    }

    @Override
    public void blueLineEnabledOrDisabled(boolean enable) {
        chartHelper.changeDataSets();
    }

    @Override
    public void grayLineEnabledOrDisabled(boolean enable) {
        chartHelper.changeDataSets();
    }

    @Override
    public void collageLineEnabledOrDisabled(boolean enable) {chartHelper.changeDataSets();}
    //endregion


    @Override
    public void onBackPressed() {
        // The system back key goes through the same handler as fabBack, so leaving always resets
        // the calibration and register, detaches the listener and stops the camera.
        fabBack.performClick();
    }

    /**
     * Shows a dialog that cannot be cancelled; only its Ok button dismisses it.
     */
    public void showErrorMessageAndContinue(String title, String errorMessage) {
        DialogInterface.OnClickListener
                buttonClickListener = new DialogInterface.OnClickListener() {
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
     * Sends both files as attachments of one ACTION_SEND_MULTIPLE intent through an app chooser.
     * Nothing is started unless both files exist and are readable.
     */
    private void sendEmail(File file, File imageFile) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"email@example.com"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Linear regression");
        if (file.exists() && file.canRead() && imageFile.exists() && imageFile.canRead()) {
            ArrayList<Uri> uris = new ArrayList<>();
            Uri uri = Uri.fromFile(file);
            Uri uriImage = Uri.fromFile(imageFile);
            uris.add(uriImage);
            uris.add(uri);
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
        }
    }

    /**
     * Deletes each direct entry of the directory at path. When the path is not a directory,
     * nothing is deleted.
     */
    void deleteRecursive(String path) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

}
