/*
 * Shows a live camera preview, turns each frame into red, green, blue and gray intensity curves on
 * a line chart, and lets the user switch between dark and light reference modes and record one for
 * absorbance calibration. The camera helper delivers frames to imageFromCamera, which hands them
 * to ImageAnalysisHelper and keeps the latest one. Analysis results come back through
 * setResultAnalysisImage, which goes to the controller, and dataResultImg, which goes to the
 * chart. Button and switch events go to the controller, which is given this activity and can call
 * back to change the mode display, go back, or send the latest frame on to the photo activity.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.util;
import edu.dalremex.researchelisapro.SpectraUPB.controller.activity.AbsorbanceCalibrationVideoController;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.ImageAnalysisHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.ChartHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.DataTypeChart;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.TypeChart;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.CameraImageHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilComponents;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilGraphics;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IAbsCalibrationVideoActivity;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IChartListener;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerCamera;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerImageAnalysisHelper;

import java.io.ByteArrayOutputStream;

import org.opencv.core.Mat;

/**
 * Description:
 * Simple light or dark measurements are taken in this class
 */
public class AbsorbanceCalibrationVideoActivity extends AppCompatActivity implements IChartListener, IAbsCalibrationVideoActivity, IListenerImageAnalysisHelper, IListenerCamera {
    /**
     * Read from the application object and only passed on to the chart configuration button.
     */
    private boolean isDemoVersion;
    SurfaceView cameraView;
    ImageAnalysisHelper imageAnalysisHelper;
    CameraImageHelper cameraImageHelper;
    ImageView cutImage;
    TextView txtValuesXY;
    TextView txtDarkLight;
    /**
     * Stays null until the first camera frame arrives, so a save before then has no image to send.
     */
    Bitmap currentImage = null;
    ApplicationData applicationData;
    TextView txtLockerCamera;
    FloatingActionButton fabSaveData;
    ChartHelper chartHelper;
    AbsorbanceCalibrationVideoController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the preview and chart use the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_absorbance_calibration_video);

        //For demo
        isDemoVersion = ((GlobalData) getApplication()).isDemoVersion();

        txtValuesXY = (TextView) findViewById(R.id.txtValuesXY);

        FloatingActionButton fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.backClicked();
            }
        });

        fabSaveData = (FloatingActionButton) findViewById(R.id.fabPause);

        txtDarkLight = (TextView) findViewById(R.id.txtLightDark);

        Switch swithLightDark = (Switch) findViewById(R.id.switchLightDark);
        txtDarkLight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        Switch switchCameraValues = (Switch) findViewById(R.id.switchCameraValues);

        applicationData = ((GlobalData) getApplication()).getApplicationData();

        cameraView = (SurfaceView) findViewById(R.id.surfaceView1);
        cutImage = (ImageView) findViewById(R.id.ViewRecorte);

        // The camera helper gets this activity as its frame listener, plus the preview surface and
        // the image view for the cropped region.
        cameraImageHelper = new CameraImageHelper(this, applicationData, this, cameraView, cutImage);

        LineChart chart = (LineChart) findViewById(R.id.chart);

        // The height of the crop view is shared by the configuration button and the chart helper
        // so both are laid out under the cropped image.
        int heightTopCutView = applicationData.getRectangleSelector().getHeightCutViewScreen();

        FloatingActionButton fabConfigChart = (FloatingActionButton) findViewById(R.id.fabConfigChart);
        UtilComponents.setFabConfigChart(fabConfigChart, this, applicationData.getVisualizationRegister(),
                heightTopCutView, false, isDemoVersion);


        FloatingActionButton fabExit = (FloatingActionButton) findViewById(R.id.fabExit);
        UtilComponents.setExitButton(fabExit, this, this, cameraImageHelper);

        TypeChart typeChart = new TypeChart(TypeChart.spectrometerMode);
        // chartHelper must exist before createAndConfigureTxtCameraValues runs, because that
        // method adds its label to the chart.
        chartHelper = new ChartHelper(chart, this, applicationData.getVisualizationRegister(), typeChart, heightTopCutView, 200);
        chartHelper.setNmLabel();

        // The controller works on the calibration objects held in the shared ApplicationData, so
        // what it records is still there after this activity closes.
        controller = new AbsorbanceCalibrationVideoController(this,
                applicationData.getSpectrometerDataCalibration(),
                applicationData.getAbsTransDataCalibration());

        imageAnalysisHelper = new ImageAnalysisHelper(this);

        // This sets txtLockerCamera, which the lock-state code further down writes to, so it must
        // run before that code.
        createAndConfigureTxtCameraValues();

        //----LISTENERS-----
        if (controller.isLightModeActive()) {
            // The switch and the save icon start from the controller's mode. setChecked runs
            // before the listener is attached, so this first sync does not call changedMode.
            enableLightMode();
            swithLightDark.setChecked(true);
        } else {
            enableDarkMode();
            swithLightDark.setChecked(false);
        }
        swithLightDark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is ignored and the controller flips its own mode, so the switch and
                // the controller stay matched only because they were synced above.
                controller.changedMode();
            }
        });

        fabSaveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.registerDarkLightClicked();
            }
        });

        // lock camera image
        if (applicationData.getCameraRegister().isLockedValues()) {
            // As with the mode switch, the starting state comes from the camera register before
            // the listener is attached, so it does not lock or unlock anything.
            switchCameraValues.setChecked(true);
            txtLockerCamera.setText("Locked camera values");
        } else {
            switchCameraValues.setChecked(false);
            txtLockerCamera.setText("Unlocked camera values");
        }
        switchCameraValues.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cameraImageHelper.lockAutoImageValues();
                    txtLockerCamera.setText("Locked camera values");
                } else {
                    cameraImageHelper.unlockAutoImageValues();
                    txtLockerCamera.setText("Unlocked camera values");
                }
            }
        });
    }

    private void createAndConfigureTxtCameraValues() {
        txtLockerCamera = new TextView(this);
        txtLockerCamera.setTextColor(Color.BLACK);
        // Puts the label 45 dp from the left edge and 45 dp above the bottom, using the screen
        // height stored in ApplicationData.
        txtLockerCamera.setY(applicationData.getScreenHeight() - UtilGraphics.convDPtoPixels(45, this));
        txtLockerCamera.setX(UtilGraphics.convDPtoPixels(45, this));
        txtLockerCamera.bringToFront();
        txtLockerCamera.setTextSize(10);
        chartHelper.addView(txtLockerCamera);
    }

    @Override   //IListenerCamera
    public void imageFromCamera(Bitmap image) {
        // The frame is passed to analysis first and then kept as the image that a save will send.
        imageAnalysisHelper.analyzeBitmap(image);
        currentImage = image;
    }

    @Override   // IListenerImageAnalysisHelper
    public void setResultAnalysisImage(Mat matRowResult) {
        controller.setResultAnalysisImage(matRowResult);
    }

    @Override
    public void dataResultImg(double[] red, double[] green, double[] blue, double[] gray) {
        // By default the x axis comes from the sample count, taken from the green channel's
        // length. Once the spectrometer is calibrated, the calibrated wavelength axis is used
        // instead, and all four curves share it.
        float[] xHist = UtilGraphics.xHistAux(green.length);
        if(applicationData.getSpectrometerDataCalibration().isCalibrated()) {
            xHist = applicationData.getSpectrometerDataCalibration().getXCalibrated();
        }
        chartHelper.setDataGreen(xHist, util.convertArrayDoubleToArrayFloat(green));
        chartHelper.setDataRed(xHist, util.convertArrayDoubleToArrayFloat(red));
        chartHelper.setDataBlue(xHist, util.convertArrayDoubleToArrayFloat(blue));
        chartHelper.setDataGray(xHist, util.convertArrayDoubleToArrayFloat(gray));
        // Redraws once after all four series are set, not after each one.
        chartHelper.refresh();
    }

    @Override
    public void selectedValue(float x, float y, DataTypeChart dataTypeChart) {
        // x is shown to one decimal place, so 532.47 reads as "x = 532.5 nm (λ)". y is shown
        // unformatted.
        txtValuesXY.setText("(" + DataTypeChart.getString(dataTypeChart.getCurrentType()) + ") x = " + String.format("%.1f", x) + " nm (λ); y = " + y);
    }

    @Override
    public void nothingSelected() {
        txtValuesXY.setText("");
    }

    @Override
    public void goToPreviousActivity() {
        // Clears the global calibration data, stops the preview and resets the absorbance and
        // transmittance calibration before going back to SpectrometerActivity. finish removes this
        // screen from the back stack.
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
        ((GlobalData) getApplication()).clearDataCalibrate();
        cameraImageHelper.stopPreviewCamera();
        applicationData.getAbsTransDataCalibration().resetAll();
        Intent intent = new Intent(this, SpectrometerActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void enableDarkMode() {
        // The save button's icon shows which reference, dark or light, the next save records.
        fabSaveData.setImageResource(R.drawable.moon_icon);
        txtDarkLight.setText("Dark Mode");
    }

    @Override
    public void enableLightMode() {
        fabSaveData.setImageResource(R.drawable.light_icon);
        txtDarkLight.setText("Light Mode");
    }

    @Override
    public void takePhotoAndStartNextActivity(boolean lightModeActive) {
        // This sends the most recent camera frame. If no frame has arrived yet, currentImage is
        // null and compress throws. The catch tells the user in a toast, the activity stays open
        // and the next activity is not started.
        Bitmap bmpImgPart = null;
        try {
            bmpImgPart = currentImage;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The full frame is encoded as JPEG at the highest quality and then travels as a byte
            // array in the intent extras.
            bmpImgPart.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            // The preview stops only after compression succeeds, so if compression fails the
            // camera keeps running for another try.
            cameraImageHelper.stopPreviewCamera();
            Intent intentAbsorbancePhoto = new Intent(getApplicationContext(), AbsorbanceCalibrationPhotoActivity.class);
            intentAbsorbancePhoto.putExtra("image", byteArray);
            // The photo activity receives the image under "image" and the active mode under
            // "isLight".
            intentAbsorbancePhoto.putExtra("isLight", lightModeActive);
            startActivity(intentAbsorbancePhoto);
            // finish means the back button does not return to this preview once the photo screen
            // opens.
            finish();
        }catch (Exception e){
            Toast.makeText(this, "Error taking photo", Toast.LENGTH_SHORT).show();
        }
    }
}
