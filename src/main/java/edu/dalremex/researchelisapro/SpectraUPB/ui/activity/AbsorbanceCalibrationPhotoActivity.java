/*
 * Shows a captured image crop and plots its red, green, blue and gray profiles for the absorbance
 * calibration step, marking the data as light or dark from an intent flag. onCreate decodes the
 * crop, builds the chart helper and the controller over application-wide calibration data, and
 * then passes the bitmap to ImageAnalysisHelper. The helper's callbacks forward the analysed Mat
 * to the controller and deliver the channel arrays. Those arrays are stored in fields, which the
 * line toggles replot and the save button hands to the controller.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.util;
import edu.dalremex.researchelisapro.SpectraUPB.controller.activity.AbsorbanceCalibrationPhotoController;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.ImageAnalysisHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.ChartHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.DataTypeChart;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.TypeChart;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilComponents;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilGraphics;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IAbsCalibrationPhotoActivity;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IChartListener;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerImageAnalysisHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerVisualizationRegister;

import org.opencv.core.Mat;

public class AbsorbanceCalibrationPhotoActivity extends AppCompatActivity implements
        IChartListener, IAbsCalibrationPhotoActivity,
        IListenerImageAnalysisHelper, IListenerVisualizationRegister {

    ChartHelper chartHelper;
    ApplicationData applicationData;
    ImageAnalysisHelper imageAnalysisHelper;
    ImageView cutImage;
    Bitmap bmp;
    AbsorbanceCalibrationPhotoController controller;
    TextView txtStatus;
    FloatingActionButton fabSaveData;
    TextView txtValuesXY;

    private boolean isLight;
    private boolean isDemoVersion;
    /**
     * Set by dataResultImg and read by the line toggles and the save button. They stay null until
     * analysis has delivered data.
     */
    float[] xValues;
    float[] yRed;
    float[] yGreen;
    float[] yBlue;
    float[] yGray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isDemoVersion = ((GlobalData) getApplication()).isDemoVersion();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_absorbance_calibration_photo);

        txtValuesXY = (TextView) findViewById(R.id.txtValuesXY);
        txtValuesXY.bringToFront();

        FloatingActionButton fabBack = (FloatingActionButton) findViewById(R.id.fabBack);

        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.backClicked();
            }
        });
        this.fabSaveData = (FloatingActionButton) findViewById(R.id.fabSave);

        this.applicationData = ((GlobalData) getApplication()).getApplicationData();

        cutImage = (ImageView) findViewById(R.id.ViewRecorte);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a byte array under "image". If the extras or the array
        // are missing, a NullPointerException is thrown here, and BitmapFactory returns null for
        // bytes it cannot decode.
        byte[] byteArray = extras.getByteArray("image");
        this.bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length) ;
        // Without the "isLight" extra, the image is treated as light data.
        this.isLight = getIntent().getBooleanExtra("isLight", true);
        LineChart chart = (LineChart) findViewById(R.id.chart);

        // The on-screen height of the crop view is passed to both the chart config button and the
        // chart helper.
        int heightTopCutView = this.applicationData.getRectangleSelector().getHeightCutViewScreen();

        FloatingActionButton fabConfigChart = (FloatingActionButton) findViewById(R.id.fabConfigChart);
        UtilComponents.setFabConfigChart(fabConfigChart, this, this.applicationData.getVisualizationRegister(),
                heightTopCutView, false, this.isDemoVersion);

        FloatingActionButton fabExit = (FloatingActionButton) findViewById(R.id.fabExit);
        UtilComponents.setExitButton(fabExit
                , this, this, null);

        TypeChart typeChart = new TypeChart(TypeChart.spectrometerMode);

        // The visualization register belongs to application-wide data. Both navigation methods and
        // Back remove this listener again, so the register keeps no reference to this activity.
        this.applicationData.getVisualizationRegister().setListener(this);
        chartHelper = new ChartHelper(chart, this,
                this.applicationData.getVisualizationRegister(), typeChart, heightTopCutView, 200);
        chartHelper.setNmLabel();
        // The controller is created before analyzeBitmap is called, so that the
        // setResultAnalysisImage callback, which forwards straight to it, finds it set whenever
        // that callback arrives.
        controller = new AbsorbanceCalibrationPhotoController(this,
                this.applicationData.getSpectrometerDataCalibration(),
                this.applicationData.getAbsTransDataCalibration());

        this.imageAnalysisHelper = new ImageAnalysisHelper(this);

        this.cutImage.setImageBitmap(bmp);
        this.imageAnalysisHelper.analyzeBitmap(bmp);
        this.cutImage.bringToFront();

        // txtStatus is attached through chartHelper.addView, so this call has to come after the
        // ChartHelper is constructed.
        createAndConfigureTxtStatus();
        this.fabSaveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so the controller gets the arrays stored by
                // the latest dataResultImg, or nulls if none has run yet.
                controller.saveClicked(isLight, yRed, yGreen, yBlue, yGray);
            }
        });
    }

    /**
     * Permite crear y agregar a la interfaz la info de estado, luz o oscuro
     */
    private void createAndConfigureTxtStatus() {
        this.txtStatus = new TextView(this);

        // The status text spans the full screen width, centered. Its top is placed at the screen
        // height minus what UtilGraphics.convDPtoPixels returns for 40, which puts it near the
        // bottom edge.
        this.txtStatus.setMinimumWidth(this.applicationData.getScreenWidth());
        this.txtStatus.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        this.txtStatus.setTextColor(Color.BLACK);
        this.txtStatus.setY(
                this.applicationData.getScreenHeight() - UtilGraphics.convDPtoPixels(40, this));
        this.txtStatus.bringToFront();

        // The text is chosen once, from the isLight intent extra read in onCreate.
        if (this.isLight)
            this.txtStatus.setText("Light Data");
        else
            this.txtStatus.setText("Dark Data");
        this.chartHelper.addView(txtStatus);
    }

    @Override
    public void selectedValue(float x, float y, DataTypeChart dataTypeChart) {
        // x is formatted with one decimal in the default locale, so 532.46 shows as "x = 532.5 nm
        // (λ)". y is shown in Float's own string form.
        this.txtValuesXY.setText("(" + DataTypeChart.getString(dataTypeChart.getCurrentType())  + ")"
        + " x = " + String.format("%.1f", x) + " nm (λ)" + "; "
        + "y = " + y );
    }

    @Override
    public void nothingSelected() {
        this.txtValuesXY.setText("");
    }

    @Override
    public void setResultAnalysisImage(Mat matRowResult) {
        this.controller.setResultAnalysisImage(matRowResult);
    }

    @Override
    public void dataResultImg(double[] arrayR, double[] arrayG, double[] arrayB, double[] arrayGray) {
        float[] xValues;
        // The default x axis comes from UtilGraphics.xHistAux, sized to the length of the green
        // array. Once the spectrometer is calibrated, its calibrated x array replaces the default.
        xValues = UtilGraphics.xHistAux(arrayG.length);

        // verify if has calibrated spectrometer to show nm
        if (this.applicationData.getSpectrometerDataCalibration().isCalibrated())
            xValues = this.applicationData.getSpectrometerDataCalibration().getXCalibrated();

        this.xValues = xValues;
        // The channels are converted to float and kept, so the toggles and saving reuse them
        // without a new analysis.
        this.yRed = util.convertArrayDoubleToArrayFloat(arrayR);
        this.yGreen = util.convertArrayDoubleToArrayFloat(arrayG);
        this.yBlue = util.convertArrayDoubleToArrayFloat(arrayB);
        this.yGray = util.convertArrayDoubleToArrayFloat(arrayGray);

        chartHelper.setDataGreen(xValues, this.yGreen);
        chartHelper.setDataRed(xValues, this.yRed);
        chartHelper.setDataBlue(xValues, this.yBlue);
        chartHelper.setDataGray(xValues, this.yGray);
        chartHelper.refresh();
    }


    /**
     * Pushes the stored arrays again for all four channels and refreshes the chart from the same
     * data.
     */
    private void setDataAgainAndRefresh() {
        chartHelper.setDataGreen(this.xValues, this.yGreen);
        chartHelper.setDataRed(this.xValues, this.yRed);
        chartHelper.setDataBlue(this.xValues, this.yBlue);
        chartHelper.setDataGray(this.xValues, this.yGray);
        chartHelper.refresh();
    }
    /**
     * Each channel toggle ignores isEnable and replots every stored channel through
     * setDataAgainAndRefresh.
     */
    @Override
    public void redLineEnabledOrDisabled(boolean isEnable) {
        this.setDataAgainAndRefresh();
    }

    @Override
    public void greenLineEnabledOrDisabled(boolean isEnable) {
        this.setDataAgainAndRefresh();
    }

    @Override
    public void blueLineEnabledOrDisabled(boolean isEnable) {
        this.setDataAgainAndRefresh();
    }

    @Override
    public void grayLineEnabledOrDisabled(boolean isEnable) {
        this.setDataAgainAndRefresh();
    }

    @Override
    public void collageLineEnabledOrDisabled(boolean isEnable) {

    }

    @Override
    public void goToPreviousActivity() {
        this.applicationData.getVisualizationRegister().removeListener();
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
        // Starting the video step and then finishing replaces this screen instead of stacking a
        // new one on top of it.
        startActivity(new Intent(this, AbsorbanceCalibrationVideoActivity.class));
        finish();
    }

    @Override
    public void goToNexActivity() {
        this.applicationData.getVisualizationRegister().removeListener();
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
        // Opens the absorbance/transmittance screen with a plain intent; no image or arrays are
        // passed along.
        startActivity(new Intent(this, AbsTransActivity.class));
        // AbsorbanceCalibrationPhotoActivity will be closed

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves without the navigation methods, so the listener is detached here.
        this.applicationData.getVisualizationRegister().removeListener();
        super.onBackPressed();
    }
}
