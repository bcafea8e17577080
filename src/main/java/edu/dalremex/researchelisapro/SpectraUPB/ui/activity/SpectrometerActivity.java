/*
 * Fullscreen screen that plots the colour channels of live camera frames and takes the user
 * through viewer, calibration and spectrometer modes. Each frame from CameraImageHelper goes to
 * ImageAnalysisHelper, and its Mat result is handed to SpectrometerController. The four channel
 * arrays that arrive in dataResultImg are then plotted against pixel index, or against wavelength
 * once SpectrometerDataCalibration is calibrated. The mode and navigation callbacks of
 * ISpectrometerActivity only change buttons, labels and chart peak state, or start another screen.
 * Calibration choices and results are written to the shared GlobalData and ApplicationData.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.PhotoActivity;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.controller.activity.SpectrometerController;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.SpectrometerDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.ImageAnalysisHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.ChartHelperSpectrometer;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.DataTypeChart;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.TypeChart;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.CameraImageHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilComponents;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilGraphics;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.ICharListenerSpectrometer;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerCamera;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerImageAnalysisHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.ISpectrometerActivity;
import edu.dalremex.researchelisapro.SpectraUPB.util;

import java.util.ArrayList;

import org.opencv.core.Mat;

public class SpectrometerActivity extends AppCompatActivity implements IListenerCamera, ISpectrometerActivity, IListenerImageAnalysisHelper, ICharListenerSpectrometer {

    CameraImageHelper cameraImageHelper;

    SpectrometerController spectrometerController;

    TextView txtValuesXY,txtStatus;
    ImageView cutImage;
    SurfaceView cameraView;
    ChartHelperSpectrometer chartHelper;
    ApplicationData applicationData;
    ImageAnalysisHelper imageAnalysisHelper;

    /**
     * Read once in onCreate. In demo mode the photo screen is blocked and the value readout leaves
     * out the channel name.
     */
    private boolean isDemoVersion;

    FloatingActionButton fabChangeState;
    FloatingActionButton fabBack;
    FloatingActionButton fabPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_spectrometer);

        isDemoVersion = ((GlobalData) getApplication()).isDemoVersion();

        fabChangeState = (FloatingActionButton) findViewById(R.id.fabChangeState);
        fabChangeState.setVisibility(View.VISIBLE);
        fabChangeState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller decides what a change-state click means in the current mode and
                // calls back the matching enable...Mode method.
                spectrometerController.changeStateClicked();
            }
        });

        fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spectrometerController.backClicked();
            }
        });


        fabPhoto = (FloatingActionButton) findViewById(R.id.fabPhoto);
        // Hidden until enableSpectrometerMode makes it visible.
        fabPhoto.setVisibility(View.INVISIBLE);
        
        fabPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabPhotoClick();
            }
        });


        // The button listeners above use spectrometerController, which is only assigned near the
        // end of onCreate; they cannot fire before onCreate returns.
        applicationData = ((GlobalData) getApplication()).getApplicationData();

        cameraView =  findViewById(R.id.surfaceView1);
        cutImage = findViewById(R.id.ViewRecorte);

        cameraImageHelper = new CameraImageHelper(this,applicationData,this,cameraView,cutImage);

        txtValuesXY = findViewById(R.id.txtValuesXY);
        txtStatus = findViewById(R.id.txtStatus);


        LineChart chart = findViewById(R.id.chart);
        // The height of the cut view comes from the rectangle selector set on the previous screen.
        // It is passed to both the config button and the chart helper.
        int heightTopCutView = applicationData.getRectangleSelector().getHeightCutViewScreen();

        FloatingActionButton fabConfigChart = (FloatingActionButton) findViewById(R.id.fabConfigChart);

        UtilComponents.setFabConfigChart(fabConfigChart,this,
                applicationData.getVisualizationRegister(),heightTopCutView,false,
                isDemoVersion);

        FloatingActionButton fabExit = (FloatingActionButton) findViewById(R.id.fabExit);

        UtilComponents.setExitButton(fabExit,this,this,cameraImageHelper);


        TypeChart typeChart = new TypeChart(TypeChart.spectrometerMode);

        chartHelper = new ChartHelperSpectrometer(chart,this,
                applicationData.getVisualizationRegister(),typeChart,heightTopCutView,200);

        // The controller is created after the chart and camera helpers. It reads the shared
        // SpectrometerDataCalibration and gets GlobalData to store mode and results.
        spectrometerController = new SpectrometerController(this,
                applicationData.getSpectrometerDataCalibration(),this,(GlobalData)getApplication());

        // This activity is the analysis listener, so results come back through
        // setResultAnalysisImage.
        imageAnalysisHelper = new ImageAnalysisHelper(this);

    }


    private void goToPhotoActivity(){
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();

        Intent intentPhoto = new Intent(getApplicationContext(),PhotoActivity.class);

        // The camera is released, not just its preview stopped, before PhotoActivity starts.
        cameraImageHelper.releaseCamera();

        startActivity(intentPhoto);
        finish();
    }

    private void onFabPhotoClick(){
        if(isDemoVersion){
            // In demo mode only an alert is shown, and the screen stays as it is.
            util.showAlertDemo(this);
        }
        else{
            goToPhotoActivity();
        }
    }

    @Override
    public void imageFromCamera(Bitmap image) {
        // Every camera frame is analysed. The result returns asynchronously or directly through
        // setResultAnalysisImage, as the helper decides.
        imageAnalysisHelper.analyzeBitmap(image);
    }

    @Override
    public void setResultAnalysisImage(Mat matRowResult) {
        spectrometerController.setResultAnalysisImage(matRowResult);
    }

    @Override
    public void enableSimpleViewerMode() {
        txtStatus.setText("Viewer Mode");
        // Shown again after a calibration left with fewer than two peaks had hidden it.
        fabChangeState.setVisibility(View.VISIBLE);
        // Peak picking is switched off and the nm axis label removed, so the chart shows raw pixel
        // positions.
        fabChangeState.setImageResource(R.drawable.calibrate_icon);
        fabBack.setImageResource(R.drawable.back_white);
        chartHelper.disablePeaks();
        chartHelper.unsetNmLabel();
    }

    @Override
    public void enableCalibrationMode() {
        // The label reflects the light source last chosen in the showOptionsMercury popup.
        String label = SpectrometerDataCalibration.calibrationModeLabel(spectrometerController.getCurrentCalibrationMode());
        txtStatus.setText("Calibration Mode ("+label+")");
        float blueData = spectrometerController.getBlueValueCalibration();
        float greenData = spectrometerController.getGreenValueCalibration();
        // Hidden until communicateNumberOfPeaksIsMax shows it again, so confirming needs enough
        // reference peaks picked on the chart.
        fabChangeState.setVisibility(View.INVISIBLE);
        fabChangeState.setImageResource(R.drawable.ok_icon);
        fabBack.setImageResource(R.drawable.back_white);
        // The two reference wavelengths in the hint come from the controller for the current
        // calibration mode.
        Toast.makeText(this,"Please select 2 references peaks of mercury\n(blue = "+blueData+"nm , green = "+greenData+"nm)",Toast.LENGTH_LONG).show();
        chartHelper.enablePeaks();   // enabling peaks
        chartHelper.unsetNmLabel();


    }

    @Override
    public void enableSpectrometerMode() {
        txtStatus.setText("Spectrometer Mode");
        // The photo button becomes available from spectrometer mode on. enableSimpleViewerMode
        // does not hide it again.
        fabPhoto.setVisibility(View.VISIBLE);
        fabChangeState.setImageResource(R.drawable.next_icon);
        fabBack.setImageResource(R.drawable.icon_back_start);

        chartHelper.disablePeaks();
        chartHelper.setNmLabel();   // nanometers
    }

    @Override
    public void dataResultImg(double[] red, double[] green, double[] blue, double[] gray) {
        // The default x axis has green.length points, and all four channels share it. Once
        // calibrated, it is replaced by the stored wavelength axis.
        float[] xHist = UtilGraphics.xHistAux(green.length);

        if(applicationData.getSpectrometerDataCalibration().isCalibrated()){
            xHist = applicationData.getSpectrometerDataCalibration().getXCalibrated();
        }
        // Each channel is converted from double to float for the chart. refresh() runs once after
        // all four are set.
        chartHelper.setDataGreen(xHist, util.convertArrayDoubleToArrayFloat(green));
        chartHelper.setDataRed(xHist, util.convertArrayDoubleToArrayFloat(red));
        chartHelper.setDataBlue(xHist, util.convertArrayDoubleToArrayFloat(blue));
        chartHelper.setDataGray(xHist, util.convertArrayDoubleToArrayFloat(gray));

        chartHelper.refresh();
    }

    @Override
    public void selectedValue(float x, float y,DataTypeChart dataTypeChart) {
        // Calibrated x is shown as a wavelength with three decimals, for example 512.3456 becomes
        // "512.346 nm". Uncalibrated x and y are cast to int, so 3.9 shows as 3.
        if(applicationData.getSpectrometerDataCalibration().isCalibrated()){

            if(isDemoVersion){
                txtValuesXY.setText("x = "+String.format("%.3f",x)+" nm (\u03BB); y = "+String.format("%.3f",y));

            }
            else{
                txtValuesXY.setText("("+DataTypeChart.getString(dataTypeChart.getCurrentType()) +") x = "+String.format("%.3f",x)+" nm (\u03BB); y = "+String.format("%.3f",y));

            }

        }
        else{
            if(isDemoVersion){
                txtValuesXY.setText("x = "+(int) x+"; y = "+(int)y);
            }
            else{
                txtValuesXY.setText("("+DataTypeChart.getString(dataTypeChart.getCurrentType()) +") x = "+(int) x+"; y = "+(int)y);
            }

        }
    }

    @Override
    public void nothingSelected() {
        // Clears the readout when the chart selection is cleared.
        txtValuesXY.setText("");
    }

    @Override
    public void communicatePeakReferenceAdded(int index) {
        String msg = "Reference peak added. Pixel "+index;
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void communicatePeakReferenceRemoved(int index) {
        String msg = "Reference peak removed. Pixel "+index;
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();

    }

    @Override
    public void communicateNumberOfPeaksNotEnough() {
        // Together with communicateNumberOfPeaksIsMax, this keeps the confirm button hidden until
        // the reference peak count is reached.
        fabChangeState.setVisibility(View.INVISIBLE);
    }

    @Override
    public void communicateNumberOfPeaksIsMax() {
        fabChangeState.setVisibility(View.VISIBLE);
    }

    @Override
    public void showOptionsMercury() {
        // The popup is anchored to the change-state button. Items are matched by their title text,
        // so the titles in menu_source must equal these strings exactly. Any other item changes
        // nothing but is still reported as handled by returning true.
        PopupMenu popup = new PopupMenu(this, fabChangeState);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_source, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().equals("Compact Fluorescent Light")){
                    // The mode is set both on the controller and in GlobalData, using the matching
                    // constants from SpectrometerDataCalibration and util.
                    spectrometerController.setSelectionCalibrationMode(SpectrometerDataCalibration.OPTION_CALIBRATION_MERCURY_COMPACT);
                    ((GlobalData) getApplication()).setCalibrationMode(util.OPTION_CALIBRATION_MERCURY_COMPACT);
                }
                else if(item.getTitle().equals("Normal Fluorescent Light")){
                    spectrometerController.setSelectionCalibrationMode(SpectrometerDataCalibration.OPTION_CALIBRATION_MERCURY_NORMAL);
                    ((GlobalData) getApplication()).setCalibrationMode(util.OPTION_CALIBRATION_MERCURY_NORMAL);

                }

                return true;
            }
        });

        popup.show();
    }

    @Override
    public void registerCalibration() {
        // The peak indices and axis maximum are read before resetPeakHelper runs, and the list is
        // cloned so makeCalibration gets its own ArrayList.
        ArrayList<Integer> indexC = (ArrayList<Integer>) chartHelper.getIndexXCalibration().clone();
        float xMaximum = chartHelper.getXAxisMaximum();

        chartHelper.resetPeakHelper();
        // The axis maximum is the last pixel's index, so the calibrated axis has one value more.
        float[] data = spectrometerController.makeCalibration(indexC,(int) xMaximum + 1);
        // The float calibration values are widened into a double array for GlobalData. With an
        // axis maximum of 639, this holds 640 values.
        double[] calibratedData = new double[data.length];
        for (int q = 0; q < data.length; q++)
            calibratedData[q] = data[q];
        ((GlobalData)getApplication()).setCalibratedData(calibratedData);

    }

    @Override
    public void startNextActivity() {
        // Forward and backward navigation both clear GlobalData's calibrate data and stop the
        // preview before starting the other screen and finishing this one.
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
        ((GlobalData)getApplication()).clearDataCalibrate();
        cameraImageHelper.stopPreviewCamera();
        startActivity(new Intent(this, AbsorbanceCalibrationVideoActivity.class));
        finish();
    }

    @Override
    public void goToPreviousActivity() {
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
        ((GlobalData)getApplication()).clearDataCalibrate();
        cameraImageHelper.stopPreviewCamera();
        // Going back returns to SelectPartActivity, where the rectangle can be chosen again.
        startActivity(new Intent(this, SelectPartActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through fabBack, so the controller decides whether it leaves the screen
        // or steps back a mode.
        fabBack.performClick();
    }
}
