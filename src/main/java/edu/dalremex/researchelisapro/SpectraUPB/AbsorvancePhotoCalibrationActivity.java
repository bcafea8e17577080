/*
 * Turns one captured spectrometer photo into per-column intensity curves and lets the user store
 * them as the dark or the light reference. onCreate decodes the image from the intent and builds a
 * gray copy. It sums every pixel column into gray and red/green/blue profiles, subtracts the
 * stored correction from the gray profile and hands each column to ChartMP as one point. The
 * curves stay in fields until the save button writes them into the dark or light slots of the
 * shared GlobalData application object. Once both slots hold data it moves on to
 * AbsorvanceActivity; otherwise, and on cancel or back, it returns to
 * AbsorvanceVideoCalibrationActivity with the same rectangle extras.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Registers itself as touch listener for both the layout and the chart, so taps update the x/y
 * readout and one-finger drags pan the photo.
 */
public class AbsorvancePhotoCalibrationActivity extends AppCompatActivity implements View.OnTouchListener{

    ImageView photoImageView;
    private Bitmap bmp;
    private Bitmap bmpGris;
    /**
     * The rectangle extras are read once in onCreate and only forwarded unchanged to whichever
     * activity is started next.
     */
    private int rectX;
    private int rectY;
    private int rectWidth;
    private int rectHeight;
    /**
     * Screen width and height in pixels, from the display metrics; used to place the chart and the
     * nm label and to limit panning.
     */
    private int anchoPantalla;
    private int altoPantalla;
    //para identificar si es meidicion absorbance o transmittance
    private boolean isAbsorbance;
    //para desplazar la imagen
    private Point puntero;
    private boolean rectIsHorizontal;
    //grafico
    ChartMP dataChart;
    /**
     * Chooses which GlobalData slots the save button fills; defaults to true when the intent has
     * no "isDark" extra.
     */
    private boolean isDark;
    /**
     * Only matters for dark captures: when false the stored correction is not subtracted from a
     * dark profile.
     */
    private boolean isDarkCorrection;
    //coordinates of x from calibrate
    private double xCalibrate[] = null;
    /**
     * Used only by the pan check in onTouch, where panning needs a value above 1.
     */
    float zoomFactor=1.0f;
    RelativeLayout layout;
    TextView txtValuesXY;
    CoordinatorLayout.LayoutParams fabLayout;
    FloatingActionButton fabSave;
    TextView txtNanometers;
    //arreglos para los datos de y
    private double yDataHistogram[];
    private double yDataHistogramGreen[];
    private double yDataHistogramRed[];
    private double yDataHistogramBlue[];
    /**
     * Corrected holds the colour channel picked by wavelength times its util factor; uncorrected
     * holds the same channel unscaled.
     */
    private double yDataHistogramCorrected[];
    private double yDataHistogramUncorrected[];
    /**
     * Both come from GlobalData in onCreate; correction is indexed by column like the histograms.
     */
    private boolean correctionEnable = false;
    private double correction[] = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_absorvance_photo_calibration);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        //Se obtienen los datos de la calibracion
        if(((GlobalData) this.getApplication()).existData()){
            xCalibrate = ((GlobalData) this.getApplication()).getCalibratedData();
        }
        //get correction
        correctionEnable = ((GlobalData) this.getApplication()).isCorrectionApplied();
        if(correctionEnable){
            correction = ((GlobalData) this.getApplication()).getCorrection();
        }
        //Se obtiene las dimensiones del celular en pixeles
        altoPantalla = displaymetrics.heightPixels;
        anchoPantalla = displaymetrics.widthPixels;

        Bundle extras = getIntent().getExtras();

        rectIsHorizontal = ((GlobalData) this.getApplication()).getApplicationData().getRectangleSelector().isHorizontal();


        // The intent must carry the encoded photo under "image"; the decoded bitmap is used both
        // for display and for the RGB profiles.
        final byte[] byteArray = extras.getByteArray("image");
        bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        this.txtValuesXY = (TextView) findViewById(R.id.txtValuesXY);

        // Missing rectangle extras default to 0.
        rectX = getIntent().getIntExtra("rectX", 0);
        rectY = getIntent().getIntExtra("rectY", 0);
        rectWidth = getIntent().getIntExtra("rectWidth", 0);
        rectHeight = getIntent().getIntExtra("rectHeight", 0);

        isDark = getIntent().getBooleanExtra("isDark", true);
        isAbsorbance = getIntent().getBooleanExtra("isAbsorbance", true);
        isDarkCorrection = getIntent().getBooleanExtra("darkCorrection", false);

        // The gray copy must exist before iniciarHistogramaGrayPlusRGB runs at the end of
        // onCreate.
        bmpGris = setEscalaGrises(bmp);

        photoImageView = (ImageView) findViewById(R.id.imagePhotoCalibration);
        photoImageView.setImageBitmap(bmp);
        photoImageView.setVisibility(View.VISIBLE);

        LineChart mChart = (LineChart) findViewById(R.id.chart);
        this.dataChart = new ChartMP(mChart, 0, this);
        dataChart.setModeStaticMaxY();

        //el porcentaje de ancho de la imagen desplazado, cuando se crea
        double proporcion = ((GlobalData) this.getApplication()).getProporcion();

        //alinear el boton con ancho proporcional a los labels y position correspondiente
        fabSave = (FloatingActionButton) findViewById(R.id.fabSave);
        fabLayout = (CoordinatorLayout.LayoutParams) fabSave.getLayoutParams();
        // The bottom offset is the fab height plus a fraction of it, in integer division: a 168 px
        // fab with a proportion of 4 gives 168 + 42 = 210 px, keeping the plot above the fab row.
        int toolbarPlusFab = fabLayout.height + fabLayout.height/dataChart.getMarginProportionFab();
        dataChart.lineChart.setViewPortOffsets(0, 0, 0, toolbarPlusFab);

        //get margin top image from percent
        int margenImageTop = (int) ( anchoPantalla * proporcion);

        layout = (RelativeLayout) findViewById(R.id.relativeLayoutPhotoCalibration);

        //ajustar el tamaño del chart respecto al objeto imageView
        RelativeLayout.LayoutParams lpGestadistica = (RelativeLayout.LayoutParams) mChart.getLayoutParams();
        // The top margin is the screen width times proporcion, e.g. 1080 px × 0.25 = 270 px, so
        // the chart lines up with the displaced image.
        lpGestadistica.setMargins(0, margenImageTop, 0, 0);

        mChart.setLayoutParams(lpGestadistica);
        //bring mChart to front
        mChart.bringToFront();
        // The same listener is set on the layout and the chart, so onTouch runs for whichever view
        // receives the touch and forwards the event to that view first.
        layout.setClickable(true);
        layout.setOnTouchListener(this);
        dataChart.lineChart.setOnTouchListener(this);

        // Each of the four curve switches in GlobalData turns one chart line on or off before any
        // data is added.
        if(((GlobalData) getApplication()).isRed()){
            dataChart.enableRed();
        }else{
            dataChart.disableRed();
        }

        if(((GlobalData) getApplication()).isGreen()){
            dataChart.enableGreen();
        }else{
            dataChart.disableGreen();
        }

        if(((GlobalData) getApplication()).isBlue()){
            dataChart.enableBlue();
        }else{
            dataChart.disableBlue();
        }

        if(((GlobalData) getApplication()).isGray()){
            dataChart.enableGray();
        }else{
            dataChart.disableGray();
        }

        // Runs after the channel switches and chart margins are set, so the first draw already
        // uses them.
        iniciarHistogramaGrayPlusRGB(bmpGris, bmp);

        FloatingActionButton btnExit = (FloatingActionButton) findViewById(R.id.fabExit);
        btnExit.setVisibility(View.VISIBLE);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // finish() closes this screen and System.exit(0) then ends the
                                // whole process, so all in-memory GlobalData values are lost too.
                                finish();
                                System.exit(0);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(AbsorvancePhotoCalibrationActivity.this);
                builder.setMessage("Are you sure you want to exit?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });

        FloatingActionButton btnCancel = (FloatingActionButton) findViewById(R.id.fabCancel);
        btnCancel.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //return camera
                System.out.println("##### btn return camera");



                System.out.println("### retorna a video analysis");
                ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).showData();
                // Cancel stores nothing; it only returns to the video calibration with the current
                // rectangle and mode.
                Intent intentAbsorvanceVideoCalibration = new Intent(getApplicationContext(), AbsorvanceVideoCalibrationActivity.class);
                intentAbsorvanceVideoCalibration.putExtra("rectX", rectX);
                intentAbsorvanceVideoCalibration.putExtra("rectY", rectY);
                intentAbsorvanceVideoCalibration.putExtra("rectWidth", rectWidth);
                intentAbsorvanceVideoCalibration.putExtra("rectHeight", rectHeight);
                intentAbsorvanceVideoCalibration.putExtra("isAbsorbance", isAbsorbance);
                startActivity(intentAbsorvanceVideoCalibration);
                finish();
            }
        });

        fabSave.setVisibility(View.VISIBLE);
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("##### btn Save");

                // A dark capture fills the six dark slots and a light capture the six light slots,
                // with the arrays kept from the last draw.
                if (isDark){
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setDarkData(yDataHistogram);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setDarkDataGreen(yDataHistogramGreen);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setDarkDataRed(yDataHistogramRed);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setDarkDataBlue(yDataHistogramBlue);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setDarkDataCorrected(yDataHistogramCorrected);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setDarkDataUncorrected(yDataHistogramUncorrected);

                    Toast.makeText(AbsorvancePhotoCalibrationActivity.this, "Data saved (dark mode)", Toast.LENGTH_LONG).show();
                }else{
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setLightData(yDataHistogram);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setLightDataGreen(yDataHistogramGreen);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setLightDataRed(yDataHistogramRed);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setLightDataBlue(yDataHistogramBlue);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setLightDataCorrected(yDataHistogramCorrected);
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).setLightDataUncorrected(yDataHistogramUncorrected);

                    Toast.makeText(AbsorvancePhotoCalibrationActivity.this, "Data saved (light mode)", Toast.LENGTH_LONG).show();

                }

                //Si se tienen datos de los dos modos
                boolean existDarkData = ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).existDarkData();
                boolean existLightData = ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).existLightData();

                // Both checks run after the current save, so the capture that completes the pair
                // leads straight to AbsorvanceActivity; otherwise the user goes back to capture
                // the missing mode.
                if(existDarkData && existLightData){
                    System.out.println("### CONTINUA");
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).showData();
                    Intent intentAbsorvance = new Intent(getApplicationContext(), AbsorvanceActivity.class);
                    intentAbsorvance.putExtra("rectX", rectX);
                    intentAbsorvance.putExtra("rectY", rectY);
                    intentAbsorvance.putExtra("rectWidth", rectWidth);
                    intentAbsorvance.putExtra("rectHeight", rectHeight);
                    intentAbsorvance.putExtra("isAbsorbance", isAbsorbance);
                    startActivity(intentAbsorvance);
                    finish();
                }else{
                    System.out.println("### retorna a video analysis");
                    ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).showData();
                    Intent intentAbsorvanceVideoCalibration = new Intent(getApplicationContext(), AbsorvanceVideoCalibrationActivity.class);
                    intentAbsorvanceVideoCalibration.putExtra("rectX", rectX);
                    intentAbsorvanceVideoCalibration.putExtra("rectY", rectY);
                    intentAbsorvanceVideoCalibration.putExtra("rectWidth", rectWidth);
                    intentAbsorvanceVideoCalibration.putExtra("rectHeight", rectHeight);
                    intentAbsorvanceVideoCalibration.putExtra("isAbsorbance", isAbsorbance);
                    startActivity(intentAbsorvanceVideoCalibration);
                    finish();

                }

            }
        });

        // Called last, once fabLayout and dataChart are set; this first call creates the label.
        this.createOrChangeTextNanometers("[nm]");

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Copies the input to ARGB_8888, converts it to one gray channel with OpenCV and returns it as
     * an RGB_565 bitmap of the same size.
     */
    public Bitmap setEscalaGrises(Bitmap data){

        Bitmap bmp32 = data.copy(Bitmap.Config.ARGB_8888, true);
        // bitmapToMat allocates this Mat as four-channel RGBA to match the bitmap, so the
        // single-channel type given here is replaced.
        Mat matOriginal = new Mat(data.getHeight(), data.getWidth(), CvType.CV_8UC1);// defino Mat con 1 canal
        Utils.bitmapToMat(bmp32, matOriginal); //paso el bitmap a Mat
        Mat gris = new Mat();

        Imgproc.cvtColor(matOriginal, gris, Imgproc.COLOR_RGB2GRAY);

        // The gray Mat is written back into a 565 bitmap, the form onCreate keeps in bmpGris.
        Bitmap bitmapImagen = Bitmap.createBitmap(gris.width(), gris.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(gris, bitmapImagen);

        return bitmapImagen;
    }

    /**
     * Gray-only path: the histogram is taken from matOriginal, the four-channel Mat, and
     * dibujarHistograma reads only its first channel.
     */
    public void iniciarHistograma(Bitmap data){

        Bitmap bmp32 = data.copy(Bitmap.Config.ARGB_8888, true);
        Mat matOriginal = new Mat(data.getHeight(), data.getWidth(), CvType.CV_8UC1);// defino Mat con 1 canal
        Utils.bitmapToMat(bmp32, matOriginal); //paso el bitmap a Mat
        Mat gris = new Mat();

        Imgproc.cvtColor(matOriginal, gris, Imgproc.COLOR_RGB2GRAY);

        Mat histograma = calcularHistograma(matOriginal);

        dibujarHistograma(histograma);

    }

    /**
     * Builds two column-sum histograms, one from the gray bitmap and one from the colour bitmap,
     * and passes both to dibujarHistogramaGrayPlusRGB; both bitmaps come from the same photo, so
     * their column counts match.
     */
    public void iniciarHistogramaGrayPlusRGB(Bitmap grisData, Bitmap colorData){

        //para el corregido gris
        Bitmap bmp32 = grisData.copy(Bitmap.Config.ARGB_8888, true);
        Mat matOriginal = new Mat(grisData.getHeight(), grisData.getWidth(), CvType.CV_8UC1);// defino Mat con 1 canal
        Utils.bitmapToMat(bmp32, matOriginal); //paso el bitmap a Mat
        // Only channel 0 of this histogram is read later, as the gray value of each column.
        Mat histogramaGray = this.calcularHistograma(matOriginal);

        //para el lightorigen(color)
        Bitmap bmp32Color = colorData.copy(Bitmap.Config.ARGB_8888, true);
        Mat matOriginalColor = new Mat(colorData.getHeight(), colorData.getWidth(), CvType.CV_8UC1);// defino Mat con 1 canal
        // The RGBA Mat keeps red, green and blue as channels 0, 1 and 2, the order
        // dibujarHistogramaGrayPlusRGB reads them in.
        Utils.bitmapToMat(bmp32Color, matOriginalColor); //paso el bitmap a Mat
        Mat histogramaColor = this.calcularHistograma(matOriginalColor);

        //histogramas obtenidos, realizar graficos completos
        dibujarHistogramaGrayPlusRGB(histogramaGray, histogramaColor);

    }

    /**
     * Clears the chart, then sends each pixel column as one chart point with gray, R, G, B,
     * corrected and uncorrected values, and finally keeps the arrays for saving.
     */
    private void dibujarHistogramaGrayPlusRGB(Mat histogramGray, Mat histogramColor) {

        //for GraphMPChart
        this.dataChart.clear();

        // An empty histogram leaves the chart cleared and the stored arrays as they were.
        if (histogramGray.cols()!=0){

            double[] yHist = new double[histogramGray.cols()];
            double[] xHist = new double[histogramGray.cols()];

            double[] yHistR = new double[histogramColor.cols()];
            double[] yHistG = new double[histogramColor.cols()];
            double[] yHistB = new double[histogramColor.cols()];

            double[] yHistC = new double[histogramColor.cols()];
            double[] yHistU = new double[histogramColor.cols()];


            // The loop stops at cols() - 2, so the last array slot stays 0 and is never charted;
            // xCalibrate and correction need at least cols() - 1 entries.
            for(int i = 0 ; i < (histogramGray.cols() - 1) ; i++){

                //pixel gray
                double[] pixelGray = histogramGray.get(0, i);
                //pixel color (R, G, B)
                double[] pixelColor = histogramColor.get(0, i);

                //corregido
                double yValueR = pixelColor[0];
                double yValueG = pixelColor[1];
                double yValueB = pixelColor[2];
                double yValueC = 0;
                double yValueU = 0;

                //propiedades
                if(xCalibrate != null) {
                    if (xCalibrate[i] <= 500) {
                        yValueC = yValueB * util.propB;
                        yValueU = yValueB;
                    } else if (xCalibrate[i] <= 580) { //if x is green
                        yValueC = yValueG * util.propG;
                        yValueU = yValueG;
                    } else if (xCalibrate[i] > 580) {
                        yValueC = yValueR * util.propR;
                        yValueU = yValueR;
                    }
                }

                //chart x values
                xHist[i] = i;

                yHist[i] = pixelGray[0];

                yHistR[i] = pixelColor[0];
                yHistG[i] = pixelColor[1];
                yHistB[i] = pixelColor[2];

                yHistC[i] = yValueC;
                yHistU[i] = yValueU;

                double correctionY = 0;

                // Correction applies only when enabled and an array exists; dark captures subtract
                // it only with darkCorrection set, light captures always do.
                if(correctionEnable) {
                    if (correction == null) {
                        correctionY = 0;
                    } else if (isDark) {
                        if (isDarkCorrection) {
                            correctionY = correction[i];
                        } else {
                            correctionY = 0;
                        }
                    } else {
                        correctionY = correction[i];
                    }
                }

                // Only the gray value is corrected, and yHist keeps the subtracted value: a column
                // sum of 5000 with correction 1200 is charted and saved as 3800.
                if(xCalibrate != null){
                    yHist[i] -=  correctionY;
                    double imgMinusCorrection = yHist[i];
                    // The label is the wavelength cut to an int, e.g. 532.7 nm shows "532".
                    dataChart.setIndividualDataPrincipalLineGrayPlusRGBCU(true, ""+((int)xCalibrate[i]), xHist[i], imgMinusCorrection, yHistR[i], yHistG[i], yHistB[i], yHistC[i], true,yHistU[i], true);
                }else{

                    yHist[i] -=  correctionY;
                    double imgMinusCorrection = yHist[i];

                    // Without calibration the label is the double column index as text, e.g.
                    // "12.0".
                    dataChart.setIndividualDataPrincipalLineGrayPlusRGBCU(true, "" + xHist[i], xHist[i], imgMinusCorrection, yHistR[i], yHistG[i], yHistB[i], yHistC[i], true, yHistU[i], true);
                }
            }

            //guardar los arreglos
            this.yDataHistogram = yHist;

            this.yDataHistogramGreen = yHistG;
            this.yDataHistogramRed = yHistR;
            this.yDataHistogramBlue = yHistB;

            this.yDataHistogramCorrected = yHistC;
            this.yDataHistogramUncorrected = yHistU;

            if(dataChart.principalDataSetIsNull()){
                dataChart.setPrincipalDataLoadedGrayPlusRGB();
            }

        }

    }

    /**
     * Gray-only variant of the loop above: reads channel 0 of each column, applies the same
     * correction rule and adds one point per column, labelled with the wavelength when calibration
     * exists.
     */
    private void dibujarHistograma(Mat histograma) {

        //for GraphMPChart
        this.dataChart.clear();

        if (histograma.cols()!=0){

            double[] yHist = new double[histograma.cols()];
            double[] xHist = new double[histograma.cols()];

            // Same bound as above: the final column is left 0 and not plotted.
            for(int i = 0 ; i < (histograma.cols() - 1) ; i++){
                double[] pixel = histograma.get(0, i);

                xHist[i] = i;
                yHist[i] = pixel[0];

                double correctionY = 0;
                if(correctionEnable) {
                    if (correction == null) {
                        correctionY = 0;
                    } else if (isDark) {
                        if (isDarkCorrection) {
                            correctionY = correction[i];
                        } else {
                            correctionY = 0;
                        }
                    } else {
                        correctionY = correction[i];
                    }
                }

                if(xCalibrate != null){
                    yHist[i] -=  correctionY;
                    double imgMinusCorrection = yHist[i];
                   dataChart.setIndividualDataPrincipalLineSpectrometer(xHist[i],imgMinusCorrection, ""+((int)xCalibrate[i]) );
                }else{

                    yHist[i] -=  correctionY;
                    double imgMinusCorrection = yHist[i];

                    dataChart.setIndividualDataPrincipalLine(xHist[i], imgMinusCorrection);
                }


            }

            //guardar el arreglo
            this.yDataHistogram = yHist;

            if(dataChart.principalDataSetIsNull()){
                dataChart.setPrincipalDataLoaded();
            }

        }

    }

    /**
     * Sums each column over all rows, per channel: a column of three pixels with red 10, 20 and 30
     * gives 60 in channel 0 of that column.
     */
    private Mat calcularHistograma(Mat nuevo){

        Mat histograma = new Mat();

        //suma de cada columna en una sola fila
        Core.reduce(nuevo,histograma,0, Core.REDUCE_SUM, CvType.CV_32S);

        return histograma;
    }

    //se intersecta este evento
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // x and y are the touch position relative to the view that received the event, either the
        // layout or the chart.
        double x, y;
        // The chart handles the touch first, so a tap's own selection is read below.
        boolean handled = v.onTouchEvent(event);

        Log.w("***Touch", "es touch event");

        //if x and y are valids, print their on text view Xvalue-Yvalue
        if(dataChart.xSelected > 0 ){

            // Only a selected index above 0 updates the readout. The label switches are tested in
            // the order gray, blue, green, red, corrected, uncorrected and the first one set wins;
            // if none is set, y shows 0.0.
            float valueCurrentYselected = 0f;

            if(((GlobalData) this.getApplication()).isGrayLabel()){
                valueCurrentYselected = this.dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();
            }else if(((GlobalData) this.getApplication()).isBlueLabel()){
                valueCurrentYselected = this.dataChart.dataPrincipalLineB.get(dataChart.xSelected).getY();
            }else if(((GlobalData) this.getApplication()).isGreenLabel()){
                valueCurrentYselected = this.dataChart.dataPrincipalLineG.get(dataChart.xSelected).getY();
            }else if(((GlobalData) this.getApplication()).isRedLabel()){
                valueCurrentYselected = this.dataChart.dataPrincipalLineR.get(dataChart.xSelected).getY();
            }else if(((GlobalData) this.getApplication()).isCorrectedRGBLabel()){
                valueCurrentYselected = this.dataChart.dataPrincipalLineC.get(dataChart.xSelected).getY();
            }else if(((GlobalData) this.getApplication()).isUncorrectedRGBLabel()){
                valueCurrentYselected = this.dataChart.dataPrincipalLineU.get(dataChart.xSelected).getY();
            }

            // The principal line's x equals the column index, so it indexes xCalibrate directly.
            // Without calibration data the column itself is shown.
            int indexVal = (int) this.dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();

            // For example, a calibrated value of 532.66 shows as "x = 532.7 nm (λ)".
            String valueXSelected = this.xCalibrate == null ? "" + indexVal : String.format("%.1f", (float) this.xCalibrate[indexVal]) + " nm (\u03BB)";

            this.txtValuesXY.setText("x = " + valueXSelected + ", y = " + valueCurrentYselected);
        }
        x = event.getX();

        y = event.getY();
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        event.getPointerId(pointerIndex);

        // Masking off the pointer index leaves the plain action code, so a second finger going
        // down does not count as ACTION_DOWN.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        int pointerCount = 0;
        Point punteroActual;
        Point punteroAux;

        switch(action){
            // Stores the anchor point that the following moves measure from.
            case MotionEvent.ACTION_DOWN://presiono la pantalla
                punteroAux = new Point(x,y);
                puntero = punteroAux;
                break;
            case MotionEvent.ACTION_MOVE://mover el dedo sobre la pantalla
                pointerCount = event.getPointerCount();

                //procedemos a hacer todo el trabajo
                if(pointerCount == 1) {
                    // Panning happens only with exactly one finger and only for pointer id 0.
                    for (int i = 0; i < pointerCount; i++) {
                        int pointerId2 = event.getPointerId(i);
                        if (pointerId2 == 0) {

                            punteroActual = new Point(x, y);
                            int difX = (int) (punteroActual.x  - puntero.x);
                            int difY = (int) (punteroActual.y  - puntero.y);

                            int img_coordinates[] = new int[2];
                            //obtener las coordenadas absolutas
                            photoImageView.getLocationOnScreen(img_coordinates);

                            //img_coordinates = [0] X, [1] Y
                            Log.d("**", "WidthImage = " + (this.photoImageView.getWidth() * this.zoomFactor) + ", pant: = " +  anchoPantalla + "getX = " + img_coordinates[0] +" zoomF = "+zoomFactor);

                            // New left and right edges of the scaled image are worked out before
                            // moving. With the image at -100, a 1000 px view, zoomFactor 1.5 and a
                            // 1080 px screen, a drag of +50 gives left -50 and right 1450, so the
                            // move is allowed; a drag of +150 gives left 50 and is refused.
                            int futureXinicio = img_coordinates[0] + difX;
                            int futureXtam = (int) (futureXinicio + this.photoImageView.getWidth() * this.zoomFactor);

                            // At zoomFactor 1 or below the image never moves.
                            if (this.zoomFactor > 1) {
                                // The anchor moves only when the image moves, so after a refused
                                // drag the next move still measures from the earlier touch point.
                                if (futureXinicio <= 0 && futureXtam > anchoPantalla) {
                                    photoImageView.setX(photoImageView.getX() + difX);
                                    puntero = punteroActual;
                                }
                            }
                        }
                    }
                }
                break;
        }

        // The view's own answer is returned, so the touch is not handled a second time.
        return handled;
    }

    /**
     * Creates the unit label on the first call and only replaces its text on later calls, so
     * repeated calls add no extra views.
     */
    public void createOrChangeTextNanometers(String stringText){

        if(this.txtNanometers == null) {

            //obtener tamano de texto de scales of Axis Chart
            float textChartSize = this.dataChart.lineChart.getXAxis().getTextSize();

            //create y for TextView
            float y = altoPantalla - (fabLayout.height + fabLayout.height / this.dataChart.getMarginProportionFab() + 3.5f * textChartSize);

            // The label sits above the fab row: with a 1920 px screen, a 168 px fab, proportion 4
            // and 30 px axis text, y = 1920 - (168 + 42 + 105) = 1605.
            System.out.println("### txtCreado ");
            //Create TextView
            this.txtNanometers = new TextView(this);
            // Right gravity with this minimum width places the text at the right end of the label.
            this.txtNanometers.setMinimumWidth(altoPantalla);
            this.txtNanometers.setGravity(Gravity.RIGHT);
            this.txtNanometers.setTextColor(Color.BLACK);
            this.txtNanometers.setText(stringText);
            // The size is 1.5 times the chart's axis text size, converted from pixels to dp for
            // setTextSize.
            this.txtNanometers.setTextSize(com.github.mikephil.charting.utils.Utils.convertPixelsToDp(1.5f * textChartSize));

            // generalLayout must be a FrameLayout; the label is positioned with setY only after it
            // is added.
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(this.txtNanometers);
            this.txtNanometers.setY(y);
            this.txtNanometers.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            this.txtNanometers.bringToFront();
        }else{
            System.out.println("### txt cambiado ");
            this.txtNanometers.setText(stringText);
        }

    }

    /**
     * Back works like the cancel button: nothing is saved, and the video calibration screen starts
     * with the same rectangle and mode before this one finishes.
     */
    @Override
    public void onBackPressed() {
        System.out.println("#$#$ Funciona back");

        System.out.println("### retorna a video analysis");
        ((GlobalData) AbsorvancePhotoCalibrationActivity.this.getApplication()).showData();
        Intent intentAbsorvanceVideoCalibration = new Intent(getApplicationContext(), AbsorvanceVideoCalibrationActivity.class);
        intentAbsorvanceVideoCalibration.putExtra("rectX", rectX);
        intentAbsorvanceVideoCalibration.putExtra("rectY", rectY);
        intentAbsorvanceVideoCalibration.putExtra("rectWidth", rectWidth);
        intentAbsorvanceVideoCalibration.putExtra("rectHeight", rectHeight);
        intentAbsorvanceVideoCalibration.putExtra("isAbsorbance", isAbsorbance);
        startActivity(intentAbsorvanceVideoCalibration);
        finish();

    }



}
