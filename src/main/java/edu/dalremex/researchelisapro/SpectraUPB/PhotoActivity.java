/*
 * Takes one still photo as soon as the camera preview runs, crops it to the rectangle picked on
 * the spectrometer screen, and plots the column sums of its gray pixels as a spectrum against
 * calibrated wavelengths. onCreate reads the rectangle, its height-to-base ratio and the
 * calibration from GlobalData. surfaceChanged records the surface size and starts the preview, and
 * the next preview frame triggers takePicture. photoCallback then crops, writes a JPEG, shows the
 * crop and draws the chart. Save and load need storage permission, and a granted request repeats
 * the click. Back returns the rectangle to SpectrometerActivity.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.RectangleSelector;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SpectrometerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

public class PhotoActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback, View.OnTouchListener {

    //Permissions
    private boolean permissionStorage;

    /**
     * Shared state from GlobalData; it supplies the rectangle selector here and the spectrometer
     * calibration that saveInDB stores.
     */
    private ApplicationData applicationData;
    /**
     * Rectangle height and base from GlobalData; their ratio sets the shape the crop is scaled to
     * on screen.
     */
    private int altoRect;
    private int baseRect;
    /**
     * When false, the cut photo is turned by util.getRotateBitmap before it is saved and shown.
     */
    private boolean rectIsHorizontal;
    //
    private SurfaceView surfaceView;
    //
    private Camera mCamera;
    /**
     * Holder of surfaceView; the activity registers as its callback, so the preview is bound only
     * once the surface exists.
     */
    private SurfaceHolder mHolder;
    /**
     * Display width in pixels; the crop is scaled to exactly this width.
     */
    private int anchoPantalla;
    private int altoPantalla;
    /**
     * Selection rectangle in preview-surface coordinates, as an OpenCV Rect of x, y, width and
     * height; getPartPhoto scales it to the photo's own pixels.
     */
    private Rect rectCaptura;

    /**
     * Last touch-down point; surfaceChanged resets it to the surface centre.
     */
    private Point puntero;
    /**
     * Height in pixels of the crop once scaled to screen width: anchoPantalla times proporcion,
     * e.g. 1080 × 0.25 = 270.
     */
    private int margenImageTop;
    /**
     * altoRect divided by baseRect as a double, e.g. 100 / 400 = 0.25; baseRect must be nonzero
     * for a finite ratio.
     */
    private double proporcion;

    //Cámara
    private int wCamera;
    /**
     * Surface width and height from surfaceChanged, not the picture size; both stay zero until
     * then, and onPreviewFrame waits for them because getRealValue divides by them.
     */
    private int hCamera;

    //msg
    private TextView txtValuesXY;
    /**
     * Calibrated wavelength in nm for each pixel column index; the chart's point count and the tap
     * readout both index into it.
     */
    private double [] xCalibrate;

    //Rectangle Crop Photo

    private int rectX;
    /**
     * rectX through rectHeight are copied from the RectangleSelector and handed back unchanged to
     * SpectrometerActivity on return.
     */
    private int rectY;
    private int rectWidth;
    private int rectHeight;

    //Imagenes

    private ImageView recorteView;

    //Hist
    ChartMP dataChart;
    //lista para abrir una imagen del archivo
    private boolean modeMultipleSelect = false;
    //zoom
    float zoomFactor = 1;
    /**
     * Cropped, rotated and screen-scaled photo shown in recorteView; it is null until
     * photoCallback runs, and while it is null the save button writes nothing.
     */
    Bitmap bmpImgPart;

    /**
     * Set once takePicture has been requested, so later preview frames take no second photo;
     * onResume also reads it to decide whether to show the wait dialog or stop the preview.
     */
    private boolean isPictureTaked = false;

    //txt nanometers
    TextView txtNanometers;

    /**
     * Save button's layout params; its height sets the chart's bottom offset and the position of
     * the nanometre label.
     */
    private CoordinatorLayout.LayoutParams fabLayout;

    /**
     * Modal wait dialog opened in onResume and dismissed by photoCallback.
     */
    ProgressDialog dialogWait;

    private FloatingActionButton fabSave;

    RelativeLayout layout;

    /**
     * Record which button asked for storage permission, so onRequestPermissionsResult can repeat
     * that click once it is granted.
     */
    private boolean fabSaveClicked = false;
    private boolean fabLoadClicked = false;

    /**
     * Set only by an explicit save; the automatic save in getPartPhoto leaves it false, so back
     * still offers to save.
     */
    private boolean previousSaved = false;

    /**
     * Set when back's "Yes" waits for the storage permission: the answer leaves, after the save
     * when granted.
     */
    private boolean backAfterSave = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo);

        txtValuesXY = (TextView) findViewById(R.id.txtValuesXY);
        txtValuesXY.setTextColor(Color.GREEN);

        // Screen size in pixels, used for the crop width and the label position.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        //Pantalla
        altoPantalla = displaymetrics.heightPixels;
        anchoPantalla = displaymetrics.widthPixels;

        //Camara
        mCamera = ((GlobalData) this.getApplication()).getApplicationData().getCamera();
        // Camera.open replaces the shared camera when it succeeds; on failure the exception is
        // swallowed and mCamera keeps the one from ApplicationData.
        tryToOpenCamera();
        // Handed on through ApplicationData, so SpectrometerActivity previews with it on return.
        ((GlobalData) this.getApplication()).getApplicationData().setCamera(mCamera);

        // The calibration that lasts: GlobalData's copies are cleared when a screen hands on.
        xCalibrate = util.convertArrayFloatToArrayDouble(((GlobalData) this.getApplication())
                .getApplicationData().getSpectrometerDataCalibration().getXCalibrated());

        altoRect = ((GlobalData) this.getApplication()).getAltoRect();
        baseRect = ((GlobalData) this.getApplication()).getBaseRect();
        rectIsHorizontal = ((GlobalData) this.getApplication()).getApplicationData().getRectangleSelector().isHorizontal();

        proporcion = (double) altoRect / baseRect;

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        recorteView = (ImageView) findViewById(R.id.ViewRecorte);
        recorteView.setBackgroundColor(Color.WHITE);

        //SurfaceHolder
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);

        // onPreviewFrame ignores frames until surfaceChanged has recorded the surface size, then
        // uses the next frame to take the photo.
        mCamera.setPreviewCallback(this);

        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        Bundle dataIntent = getIntent().getExtras();

        //OBTENER OBJETOS
        applicationData=((GlobalData) this.getApplication()).getApplicationData();

        //Obtenemos las coordenadas del rectángulo seleccionado
        RectangleSelector aux=applicationData.getRectangleSelector();
        // Rectangle chosen on the spectrometer screen, in the preview-surface coordinates that
        // getRealValue assumes.
        rectX = aux.getRectX();
        rectY = aux.getRectY();
        rectWidth = aux.getRectWidth();
        rectHeight = aux.getRectHeight();

        rectCaptura = new Rect(rectX, rectY, rectWidth, rectHeight);

        //CHART

        fabSave = (FloatingActionButton) findViewById(R.id.fabSavePhoto);
        fabLayout = (CoordinatorLayout.LayoutParams) fabSave.getLayoutParams();

        LineChart chart = (LineChart) findViewById(R.id.chart);

        // ChartMP wraps the LineChart; the activity also handles the chart's touches, so a tap
        // shows the wavelength and value under it.
        dataChart = new ChartMP(chart, 0, this);
        dataChart.setModeProportionStaticZero();
        dataChart.lineChart.setOnTouchListener(this);

        // A bottom offset of the save button's height plus that height divided by
        // getMarginProportionFab keeps the plot area above a band of that size.
        dataChart.lineChart.setViewPortOffsets(
                0, 0, 0, fabLayout.height+(fabLayout.height/dataChart.getMarginProportionFab()));


        layout = (RelativeLayout) findViewById(R.id.relativeLayout);

        chart.setVisibility(View.VISIBLE);

        margenImageTop = (int) (anchoPantalla * proporcion);

        //Para que el relativeLayout mi pase por encima de cámara
        RelativeLayout.LayoutParams lpGestadistica = (RelativeLayout.LayoutParams) chart.getLayoutParams();
        // Margins start at zero so the chart overlays the preview; photoCallback later sets its
        // top margin to the image height.
        lpGestadistica.setMargins(0, 0, 0, 0);
        chart.setLayoutParams(lpGestadistica);
        chart.bringToFront();

        //ponemos delante el mensaje para ver los datos seleccionados
        txtValuesXY.bringToFront();

        // Being clickable makes the layout's own onTouchEvent report the touch handled, which
        // onTouch returns, so later moves of the same gesture still reach it.
        layout.setClickable(true);
        layout.setOnTouchListener(this);

        FloatingActionButton fabExit = (FloatingActionButton) findViewById(R.id.fabExit);
        fabExit.setVisibility(View.VISIBLE);
        fabExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes finishes the activity and then ends the whole process with
                        // System.exit, not just this screen.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                finish();
                                System.exit(0);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
                builder.setMessage("Are you sure you want to exit?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });

        fabSavePhoto = (FloatingActionButton) findViewById(R.id.fabSavePhoto);
        fabSavePhoto.setVisibility(View.VISIBLE);
        fabSavePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Set before the permission check, so a granted request repeats this click; it
                    // is cleared only after a crop has been saved.
                    fabSaveClicked = true;

                    boolean permission = false;
                    // Below Android 6 storage access is granted at install, so no runtime check is
                    // needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //Runtime
                        int permissionCheckWriteExternalStorage = checkSelfPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (permissionCheckWriteExternalStorage == PackageManager.PERMISSION_GRANTED)
                            permission = true;

                    } else {
                        permission = true;
                    }

                    if (permission) {
                        // Before the photo arrives there is nothing to save, and fabSaveClicked
                        // stays set.
                        if (bmpImgPart != null) {
                            savePhotoFile(bmpImgPart);

                            previousSaved = true;
                            fabSaveClicked = false;
                        }
                    } else {
                        requestPermissions();
                    }
            }
        });

        fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setVisibility(View.VISIBLE);
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an explicit save the user is asked first: Yes saves and then leaves, No
                // leaves without saving.
                if (!previousSaved) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Guardar foto
                                    fabSavePhoto.performClick();
                                    //Volver al espectrómetro
                                    // performClick runs the save handler synchronously before
                                    // leaving. Without storage access it asks for it, and
                                    // onRequestPermissionsResult saves and leaves on the answer.
                                    if (hasPermissions(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        backToAnalysisSpectrometerMode();
                                    } else {
                                        backAfterSave = true;
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //Volver al espectrómetro
                                    backToAnalysisSpectrometerMode();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
                    builder.setMessage(util.DIALOG_TEXT_BACK_PHOTO_WITHOUT_SAVE)
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                } else {
                    backToAnalysisSpectrometerMode();
                }
            }
        });

        fabLoadPhoto = (FloatingActionButton) findViewById(R.id.fabLoadPhoto);
        fabLoadPhoto.setVisibility(View.VISIBLE);
        fabLoadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Same permission gate as save; when granted, showDialog opens the managed
                    // spectrum list, built in onCreateDialog and filled in onPrepareDialog.
                    fabLoadClicked = true;

                    boolean permission = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //Runtime
                        int permissionCheckWriteExternalStorage = checkSelfPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (permissionCheckWriteExternalStorage == PackageManager.PERMISSION_GRANTED)
                            permission = true;

                    } else {
                        permission = true;
                    }

                    if (permission) {
                        fabLoadClicked = false;
                        showDialog(CUSTOM_DIALOG_ID);
                    } else {
                        requestPermissions();
                    }
            }
        });

        // Adds the wavelength-unit label below the chart; it has to run after dataChart and
        // fabLayout are set, because it reads both.
        createOrChangeTextNanometers("[nm]");

    }

    FloatingActionButton fabBack;
    FloatingActionButton fabLoadPhoto;
    FloatingActionButton fabSavePhoto;

    /**
     * Stops the preview, starts SpectrometerActivity with the original rectangle and state 3, then
     * finish closes this screen.
     */
    private void backToAnalysisSpectrometerMode(){
        Toast.makeText(PhotoActivity.this, "Loading...", Toast.LENGTH_SHORT).show();

        mCamera.stopPreview();

        Intent intentAnalysis = new Intent(getApplicationContext(), SpectrometerActivity.class);
        intentAnalysis.putExtra("rectX", rectX);
        intentAnalysis.putExtra("rectY", rectY);
        intentAnalysis.putExtra("rectWidth", rectWidth);
        intentAnalysis.putExtra("rectHeight", rectHeight);
        intentAnalysis.putExtra("state", 3);
        System.out.println("### btn return camera");
        startActivity(intentAnalysis);
        finish();
    }

    /**
     * Getting a camera access
     */
    private void tryToOpenCamera() {
        try {
            mCamera = Camera.open();
        }
        catch( Exception ex ) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until the photo is taken a modal wait dialog covers the screen for photoCallback to
        // dismiss; once it has been taken, resuming only stops the preview.
        if (!isPictureTaked) {
            dialogWait = ProgressDialog.show(PhotoActivity.this, "", "Taking photo. Please wait...", true);
        } else {
            mCamera.stopPreview();
        }
        BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS:
                    {
                        // On the asynchronous OpenCV path, GlobalData's camera is the fallback
                        // when none was obtained.
                        if (mCamera == null) {
                            mCamera = ((GlobalData) getApplication()).getCamera();
                        }
                    } break;
                    default:
                    {
                        super.onManagerConnected(status);

                    } break;
                }
            }
        };

        // initDebug loads the OpenCV library bundled with the app; only when that fails does
        // initAsync go through the OpenCV Manager, and mLoaderCallback runs on its answer.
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
     * Colocar la imagen en escala de grises
     */
    public Bitmap setEscalaGrises(Bitmap data){

        // A mutable ARGB_8888 copy is what bitmapToMat takes; it fills the Mat as four-channel
        // RGBA, whatever type was given to the constructor.
        Bitmap bmp32 = data.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(data.getHeight(), data.getWidth(), CvType.CV_8UC1);

        //Convertir a Mat y color
        org.opencv.android.Utils.bitmapToMat(bmp32, matNuevo);

        //Convertimos a escala de grises
        Mat escalaGrises = new Mat();
        Imgproc.cvtColor(matNuevo, escalaGrises, Imgproc.COLOR_RGB2GRAY);

        //graficar dato
        Bitmap bitmapImagen = Bitmap.createBitmap(escalaGrises.width(), escalaGrises.height(), Bitmap.Config.RGB_565);
        // The one-channel gray Mat is written back into a bitmap, which iniciarHistograma then
        // takes as input.
        org.opencv.android.Utils.matToBitmap(escalaGrises, bitmapImagen);

        return bitmapImagen;

    }

    /**
     * Calcula y dibuja el histograma de la imagen
     * @param data bitmap
     */
    public void iniciarHistograma(Bitmap data) {
        // Converts the bitmap to one gray channel, sums each pixel column and plots the sums on
        // the chart.
        Bitmap bmp32 = data.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(bmp32.getHeight(), bmp32.getWidth(), CvType.CV_8UC1);

        //Convertir a Mat y color
        org.opencv.android.Utils.bitmapToMat(bmp32, matNuevo);

        //Convertimos a escala de grises
        Mat nuevo = new Mat();
        Imgproc.cvtColor(matNuevo, nuevo, Imgproc.COLOR_RGB2GRAY);

        Mat mhist = calcularHistograma(nuevo);
        dibujarHistograma(mhist);
    }

    /**
     * Plots one point per column, capped at the calibration length so xCalibrate[i] stays in
     * range: a 1080-column image with 1000 calibrated values gives 1000 points. An empty reduction
     * leaves the chart cleared.
     */
    private void dibujarHistograma(Mat mhist) {
        dataChart.clear();
        if (mhist.cols() != 0) {
            double[] yAux = new double[Math.min(mhist.cols(), xCalibrate.length)];
            double[] xAux = new double[Math.min(mhist.cols(), xCalibrate.length)];

            for (int i = 0; i < xAux.length; i++) {
                double[] point= mhist.get(0,i);

                xAux[i] = i;
                yAux[i] = point[0];

                if (xCalibrate != null) {
                    // Each point gets its column index (the index into xCalibrate that the tap
                    // readout uses), the column sum and a label with the calibrated wavelength
                    // truncated to an int.
                    dataChart.setIndividualDataPrincipalLineSpectrometer(xAux[i], yAux[i], "" + ((int)xCalibrate[i]));
                }
            }

            // Marks the principal line as filled, then tells the chart its data changed and
            // redraws it.
            dataChart.setPrincipalDataLoaded();
            dataChart.lineChart.notifyDataSetChanged();
            dataChart.lineChart.invalidate();

        }
    }

    /**
     * Sums every column into one row of 32-bit integers, one value per pixel column; e.g. a
     * 270-row gray image with every pixel at 200 gives 54000 in each column.
     */
    private Mat calcularHistograma(Mat nuevo) {
        Mat mhist=new Mat();

        //Reduce matrix to a vector
        // dim =
        //0 means that the matrix is reduced to a single row.
        //1 means that the matrix is reduced to a single column.

        // reductionType =
        //CV_REDUCE_SUM means that the output vector
        //is the sum of all of the rows/columns of the matrix.

        Core.reduce(nuevo, mhist, 0, Core.REDUCE_SUM, CvType.CV_32S);

        return mhist;

    }



    @Override
    public void onBackPressed() {
        // The hardware back key leaves at once, without the save prompt that the back button
        // shows.
        backToAnalysisSpectrometerMode();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The chart handles the touch first, so a tap's own selection is read below.
        boolean handled = v.onTouchEvent(event);
        // Maps the chart's selected entry to its column index and then to a wavelength: an entry
        // with X 250 shows xCalibrate[250] to one decimal, e.g. "x = 540.3 nm (λ)", beside its
        // column sum.
        if (dataChart.xSelected > 0) {
            double valueCurrentYselected = dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();
            int indexVal = (int)dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();
            float valueXSelectednm = (float) xCalibrate[indexVal];
            txtValuesXY.setText("x = " + String.format("%.1f", valueXSelectednm) + " nm (λ)" + "   y = " + valueCurrentYselected);
        }
        double touchX = event.getX();
        double touchY = event.getY();

        //Find out which pointer is down.
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);
        int pointerCount;
        final int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;

        switch (maskedAction) {
            case MotionEvent.ACTION_MOVE: {

                pointerCount = event.getPointerCount();

                if (pointerCount == 1) {
                    for (int i = 0; i < pointerCount; i++) {
                        pointerId = event.getPointerId(i);
                        if (pointerId == 0) {

                            Point punteroActual = new Point(touchX, touchY);
                            int deltaX = (int) (punteroActual.x - puntero.x);
                            int deltaY = (int) (punteroActual.y - puntero.y);

                        }
                    }
                }

                break;
            }

            // Remembers where the finger went down; ACTION_MOVE measures from this point.
            case MotionEvent.ACTION_DOWN: {
                Point punteroAux = new Point(touchX, touchY);
                puntero = punteroAux;
                break;
            }
        }

        // The view's own answer is returned, so the touch is not handled a second time.
        return handled;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // create the surface and start camera preview
            if (mCamera == null) {
                // Falls back to GlobalData's own camera when none is held.
                mCamera = ((GlobalData) this.getApplication()).getCamera();
            }
            // The preview may already start here; onPreviewFrame still waits until surfaceChanged
            // has set the surface size.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d("Photo Activity", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null){
            // preview surface does not exist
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
            // These are the surface dimensions, which getRealValue treats as the coordinate space
            // of the selection rectangle.
            wCamera = width;
            hCamera = height;
            Log.d("PhotoActivity", "Camera: "+wCamera+"x"+hCamera);

            // Re-registers this activity for frames and binds the preview to the holder before
            // restarting it.
            mCamera.setPreviewCallback(this);
            mCamera.setPreviewDisplay(mHolder);

            //Activar focus
            Camera.Parameters params = mCamera.getParameters();
            List<String> FocusModes = params.getSupportedFocusModes();

            // Continuous-picture focus is chosen only when util.focusActivate is on and the camera
            // lists that mode; the parameters are written back whenever focusActivate is on.
            if (util.focusActivate) {
                if (FocusModes!= null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                mCamera.setParameters(params);
            }

            mCamera.startPreview();

            // Resets the touch anchor to the surface centre, e.g. (540, 960) for a 1080×1920
            // surface.
            puntero = new Point(width / 2, height / 2);

            layout = (RelativeLayout) findViewById(R.id.relativeLayout);
            margenImageTop = (int) (anchoPantalla * proporcion);

        } catch (Exception e){
            Log.d("PhotoActivity", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Both surface sizes must be known before shooting, since the crop is scaled by them; the
        // flag is set right after the call and never cleared, so takePicture is issued once.
        if (wCamera != 0 && hCamera != 0 && mCamera != null) {
            if (!isPictureTaked) {
                camera.takePicture(null, null, photoCallback);
                isPictureTaked = true;
            }
        }

    }

    /**
     * Runs with the JPEG bytes. It cuts and saves the crop, shows it and plots its gray column
     * sums. It then sets the chart's top margin, stops the preview and dismisses the wait dialog.
     */
    Camera.PictureCallback photoCallback=new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            System.out.println("##### FOTO TOMADA");
            // The first supported picture size is only logged; the crop is scaled against the
            // decoded bitmap's real size instead.
            List<Camera.Size> resList = camera.getParameters().getSupportedPictureSizes();
            int listNum = 0;
            int widthI = resList.get(listNum).width;
            int heightI = resList.get(listNum).height;

            System.out.println("#### --- parameters picture. w = " + widthI + " , h = " + heightI);

            //Cortar imagen
            bmpImgPart = getCutPhoto(data);

            //Colocar imagen en ImageView
            recorteView.setImageBitmap(bmpImgPart);

            // The histogram is drawn from a gray copy, while recorteView keeps the colour crop.
            Bitmap bmpGris = setEscalaGrises(bmpImgPart);

            iniciarHistograma(bmpGris);

            LineChart chart = (LineChart) findViewById(R.id.chart);

            //Para que el relativeLayout mi pase por encima de cámara
            RelativeLayout.LayoutParams lpGestadistica = (RelativeLayout.LayoutParams) chart.getLayoutParams();
            // Sets the chart's top margin to margenImageTop, the height of the displayed crop.
            lpGestadistica.setMargins(0, margenImageTop, 0, 0);

            mCamera.stopPreview();

            dialogWait.dismiss();

            isPictureTaked = true;

        }
    };

    /**
     * Obtener imagen recortada
     */
    private Bitmap getCutPhoto(byte[] data){


        // This local bitmap shadows the field of the same name: it is the rotated cut from
        // getPartPhoto, already written to file, and is recycled once copied into a Mat.
        Bitmap bmpImgPart = getPartPhoto(data);

        Bitmap bmp32 = bmpImgPart.copy(Bitmap.Config.ARGB_8888, true);

        Mat matCorte = new Mat(bmpImgPart.getHeight(), bmpImgPart.getWidth(), CvType.CV_8UC1);


        org.opencv.android.Utils.bitmapToMat(bmp32, matCorte);
        // bitmapToMat has already copied the pixels into matCorte, so the bitmap can be recycled
        // here.
        bmpImgPart.recycle();

        //Escalar al ancho de pantalla manteniendo la proporción del rectángulo
        int anchoP = anchoPantalla;
        // The target size keeps the rectangle's proportion at screen width: width 1080 and ratio
        // 0.25 give 1080×270.
        int altoP = (int) (anchoP * proporcion);
        // nueva is used only for its size.
        Mat nueva = new Mat(altoP, anchoP, matCorte.type());

        // Resizing in place is allowed; OpenCV reallocates matCorte to the new size.
        Imgproc.resize(matCorte, matCorte, nueva.size());
        Bitmap bitmapImagen = Bitmap.createBitmap(matCorte.width(), matCorte.height(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(matCorte,bitmapImagen);

        return bitmapImagen;
    }

    /**
     * Obtener parte de la foto
     */
    private Bitmap getPartPhoto(byte[] data){
        // Decodes the full JPEG, then scales the preview-space rectangle to the bitmap's own size
        // before cutting.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        //************************** APLICANDO RECORTE DE PIXELES

        int nWidth = getRealValue("x", rectCaptura.width, bitmap.getWidth());
        int nHeight = getRealValue("y", rectCaptura.height, bitmap.getHeight());
        int nX = getRealValue("x", rectCaptura.x, bitmap.getWidth());
        int nY = getRealValue("y", rectCaptura.y, bitmap.getHeight());

        // With a 1080-wide surface and a 4320-wide bitmap every x value is multiplied by 4: x 100
        // and width 800 become 400 and 3200.
        int[] pixels = new int[nWidth * nHeight];
        //*************************

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        System.out.println("##### bitmap: Width = " + bitmap.getWidth() + "  Height = " + bitmap.getHeight() );
        System.out.println("##### OLD: W = " + rectCaptura.width + "  H = " + rectCaptura.height + "X = " + rectCaptura.x + "Y = " + rectCaptura.y);
        System.out.println("##### nWidth = " + nWidth + "  nHeight = " + nHeight + "nX = " + nX + "nY = " + nY);

        // Copies the rectangle row by row into pixels with stride nWidth; an area past the bitmap
        // edge makes getPixels throw IllegalArgumentException.
        bitmap.getPixels(pixels, 0, nWidth, nX, nY, nWidth, nHeight);
        Bitmap nBitmap = Bitmap.createBitmap(pixels, 0, nWidth, nWidth, nHeight,
                Bitmap.Config.ARGB_8888);
        // The full-size photo is freed as soon as the cut has been copied out.
        bitmap.recycle();

        //Rotar si es vertical
        if (!rectIsHorizontal) {
            nBitmap = util.getRotateBitmap(nBitmap);
        }

        // The cut is written to a JPEG here, after rotation and before screen scaling, so the file
        // keeps the photo's resolution.
        savePhotoFile(nBitmap);

        return nBitmap;
    }

    /**
     * Escala un valor de la vista previa a la resolución de la foto
     * @param eje tipo x, y
     */
    private int getRealValue(String eje, int valor, int propDestino) {
        // Scales valor by propDestino over the surface size on the same axis and truncates: x 100
        // with picture width 4320 and wCamera 1080 gives 400. Any eje other than "x" or "y"
        // returns 0, and both surface sizes must be nonzero, which onPreviewFrame ensures.
        int resultado = 0;

        if (eje.equals("x")) {
            double resParcial = (double)(valor) * (double)(propDestino) / (double)(wCamera);
            resultado = (int) resParcial;
        } else if (eje.equals("y")) {
            double resParcial = (double)(valor) * (double)(propDestino) / (double)(hCamera);
            resultado = (int) resParcial;
        }

        return resultado;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG, named "spectrum" plus a timestamp to the second,
     * into util.NAME_FOLDER_SPECTRAUPB under external storage, then calls saveInDB.
     */
    private void savePhotoFile(Bitmap imagePart) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String currentDateandTime = sdf.format(new Date());

        File folder = new File(Environment.getExternalStorageDirectory()
                + File.separator + util.NAME_FOLDER_SPECTRAUPB);
        boolean success = true;
        if (!folder.exists()) {
            // mkdir creates only this last folder; if that fails, the storage error dialog is
            // shown instead of writing.
            success = folder.mkdir();
        }
        if (success) {
            // Save image to the SD card
            try {
                String fileName = "spectrum" + currentDateandTime + ".jpg";
                // location ends with a separator, so createVerifiedArrayOfNamesAndPaths can
                // rebuild the full path by joining it with the file name.
                String location = folder.getAbsolutePath() + File.separator;
                String completePath = location + fileName;

                FileOutputStream fos = new FileOutputStream(completePath);
                boolean isSavedImage = imagePart.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                // compress returning false means the JPEG was not written; only a written image
                // reaches saveInDB.
                if (isSavedImage) { //image saved to memory
                    Toast.makeText(getBaseContext(), fileName + " saved", Toast.LENGTH_SHORT).show();

                    saveInDB(fileName, location, currentDateandTime);

                } else {
                    Toast.makeText(getBaseContext(), "Sorry, error compressing image", Toast.LENGTH_SHORT).show();
                }

            } catch (IOException e) {
                Log.e("PictureDemo", "Exception in photoCallback", e);
                showErrorMessageAndContinue("Storage error",
                        "Please ensure that the app has the required permission to read/write external storage");
            }
        } else {
            Log.e("PictureDemo", "Exception in photoCallback");
            showErrorMessageAndContinue("Storage error",
                    "Please ensure that the app has the required permission to read/write external storage");
        }
    }

    public void deletePhotoSpectrum(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * Deletes each path in turn; the delete button passes the adapter's selected paths.
     */
    public void deletePhotosSpectra(String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            deletePhotoSpectrum(paths[i]);
        }
    }

    /**
     * A non-cancelable dialog whose single Ok only dismisses it, so the activity carries on after
     * the error.
     */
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

    private void saveInDB(String fileName, String location, String date){
        // A row is recorded only when bmpImgPart exists, the same condition the save button
        // checks.
        if(bmpImgPart!=null){
            // The row stores the calibration values and mode, the chart's current Y maximum and
            // whether that maximum is locked.
            int[] calibrationValuesSelected = applicationData.getSpectrometerDataCalibration().getCalibrationValues();
            String calibrationMode = ((GlobalData) this.getApplication()).getCalibrationMode();


            float maxSize = dataChart.lineChart.getYMax();
            boolean maxSizeLocked = dataChart.isMaxLocked();

            DataSpectrometer dataSpectrometer = new DataSpectrometer(
                    fileName, location, DataSpectrometer.OPTION_TYPE_SPECTROMETER, date,
                    calibrationValuesSelected, calibrationMode, maxSize, maxSizeLocked, 0.0, false, 1.0);

            DBHelper mydb = new DBHelper(this);
            mydb.insertDataSpectrometer(dataSpectrometer);

            // After the insert, every stored name is written to the log.
            ArrayList<String> array_list = mydb.getAllNameDataSpectrometer();

            for (int i = 0; i < array_list.size(); i++) {

                String name = array_list.get(i);

                Log.i("***DB", i + " = " + name);
            }

        }
    }

    /**
     * Id of the managed spectrum-list dialog.
     */
    static final int CUSTOM_DIALOG_ID = 0;
    private ListView dialog_ListView;

    /**
     * The framework calls this the first time showDialog asks for an id and reuses the dialog
     * afterwards, so content that changes per show is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id){
            case CUSTOM_DIALOG_ID:
                dialog = new Dialog(this);

                dialog.setContentView(R.layout.dialoglayout);
                dialog.setTitle("Select a spectrum");

                // Kept in a field because onPrepareDialog fills this list each time the dialog is
                // shown.
                dialog_ListView = (ListView) dialog.findViewById(R.id.dialoglist);

                dialog.setCancelable(true);

                dialog.setCanceledOnTouchOutside(true);

                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        final Dialog dialogMain = dialog;
        switch(id){
            case CUSTOM_DIALOG_ID:

                try {
                    // The list is reloaded from the database on every show.
                    final DBHelper mydb = new DBHelper(this);

                    // Three parallel arrays, indexed alike: names, folder paths and types.
                    String[][] namesPathType = mydb.getNamePathTypeSpectrometerWithoutAbsTrans();

                    TextView txtEmpty = (TextView) dialog.findViewById(R.id.txtEmpty);
                    // Emptiness is judged from the database rows, before the file-existence filter
                    // below.
                    if (namesPathType[0].length == 0) {
                        txtEmpty.setVisibility(View.VISIBLE);
                    } else {
                        txtEmpty.setVisibility(View.INVISIBLE);
                    }

                    String[][] arrayOfNamesPathTypeVerified = createVerifiedArrayOfNamesAndPaths(namesPathType[0],
                            namesPathType[1], namesPathType[2]);

                    final PhotoFileList adapter = new PhotoFileList(this, arrayOfNamesPathTypeVerified[0],
                            arrayOfNamesPathTypeVerified[1], arrayOfNamesPathTypeVerified[2]);

                    dialog_ListView.setAdapter(adapter);

                    final Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
                    // Delete stays hidden until a long press starts multi-select.
                    btnDelete.setVisibility(View.INVISIBLE);

                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        // Removes the selected rows by name and their files by
                                        // path, leaves multi-select and closes the list.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            //Delete db
                                            mydb.deleteDataSpectrometerNames(adapter.getSelectedNames());

                                            //delete photo files
                                            deletePhotosSpectra(adapter.getSelectedPaths());

                                            modeMultipleSelect = false;

                                            dialogMain.dismiss();

                                            Toast.makeText(PhotoActivity.this, adapter.sizeSelected() + " item(s) deleted", Toast.LENGTH_SHORT).show();

                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
                            builder.setMessage("Do you want to delete " + adapter.sizeSelected() + " item(s)")
                                    .setPositiveButton("Yes", dialogClickListener)
                                    .setNegativeButton("No", dialogClickListener).show();

                        }
                    });

                    // A long press enters multi-select and toggles that row; deselecting the last
                    // row leaves the mode and hides delete again.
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

                            return true;
                        }
                    });
                    dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // In multi-select a tap toggles selection the same way; otherwise it
                            // opens the spectrum in ContentPhotoActivity with its complete path,
                            // name and type.
                            if (modeMultipleSelect) {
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
                                String completePathOfSelect = adapter.getCompletePathIndex(position);
                                String nameOfSelect = adapter.getNamePhotoIndex(position);
                                String typeOfSelect = adapter.getTypeIndex(position);

                                Toast.makeText(PhotoActivity.this, nameOfSelect + " loaded", Toast.LENGTH_SHORT).show();
                                Intent intentContent = new Intent(getApplicationContext(), ContentPhotoActivity.class);
                                intentContent.putExtra("path", completePathOfSelect);
                                intentContent.putExtra("name", nameOfSelect);
                                intentContent.putExtra("type", typeOfSelect);
                                startActivity(intentContent);

                                dialog.dismiss();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any failure while reading the database or building the list ends in the
                    // storage error dialog.
                    showErrorMessageAndContinue("Storage error",
                            "Please ensure that the app has the required permission to read/write external storage");
                }
        }
    }

    /**
     * Keeps only entries whose file still exists at path plus name, with the three arrays kept
     * aligned: for rows a, b, c where b's file is gone, each array comes back as [a, c].
     * arrayPaths and arrayTypes must be at least as long as arrayNames.
     */
    private String[][] createVerifiedArrayOfNamesAndPaths(String[] arrayNames,
                                                          String[] arrayPaths, String[] arrayTypes) {
        List<String> listVerifiedNames = new ArrayList<String>();
        List<String> listVerifiedPaths = new ArrayList<String>();
        List<String> listVerifiedTypes = new ArrayList<String>();

        for (int i = 0; i < arrayNames.length; i++) {
            String completePath = arrayPaths[i] + arrayNames[i];
            File imgFile = new File(completePath);
            if (imgFile.exists()) {
                listVerifiedNames.add(arrayNames[i]);
                listVerifiedPaths.add(arrayPaths[i]);
                listVerifiedTypes.add(arrayTypes[i]);
            }
        }

        String[] namePhotos = new String[listVerifiedNames.size()];
        namePhotos =  listVerifiedNames.toArray(namePhotos);

        String[] dataPaths = new String[listVerifiedPaths.size()];
        dataPaths = listVerifiedPaths.toArray(dataPaths);

        String[] dataTypes = new String[listVerifiedTypes.size()];
        dataTypes = listVerifiedTypes.toArray(dataTypes);

        // The rows allocated here are replaced by the filtered arrays.
        String[][] allData = new String[3][namePhotos.length];

        allData[0] = namePhotos;
        allData[1] = dataPaths;
        allData[2] = dataTypes;

        return  allData;
    }

    /**
     * On grant, repeats whichever click asked (load is checked before save), then leaves if back's
     * Yes was waiting. On refusal, a non-cancelable notice clears that click's flag and still
     * leaves when backAfterSave is set.
     */
    @Override
    public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        String str;

        Log.d("Permission", "Request");

        str = "request Code = "+requestCode+";  ";
        for(int i=0; i<permissions.length;i++)
            str+="p"+i+" = "+permissions[i]+", ";
        str += ";  ";

        for(int i=0; i<grantResults.length;i++)
            str+=" granResult"+i+" = "+grantResults[i]+",";

        // Only the first result is checked, because requestPermissions asks for just one
        // permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //Active All permission
            permissionStorage = true;

            if (fabLoadClicked) {
                // The repeated click now passes the permission check, so it opens the list or
                // saves directly.
                fabLoadPhoto.performClick();
            } else if (fabSaveClicked) {
                fabSavePhoto.performClick();
            }
            // Checked after the replay, so the crop is written before leaving.
            if (backAfterSave) {
                backToAnalysisSpectrometerMode();
            }
        } else {

            permissionStorage = false;

            //Permission not granted
            DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (fabLoadClicked) {
                        fabLoadClicked = false;
                    } else if (fabSaveClicked) {
                        fabSaveClicked = false;
                    }
                    if (backAfterSave) {
                        backToAnalysisSpectrometerMode();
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
     * Asks for write access with request code 1; when access is already granted it only sets
     * permissionStorage, and no result callback follows.
     */
    private void requestPermissions() {
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        } else {
            permissionStorage = true;
        }

    }

    /**
     * True when every listed permission is granted; below Android 6, or with a null context or
     * permission list, it returns true without checking.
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
     * Creates the unit label on the first call; later calls only change its text.
     */
    public void createOrChangeTextNanometers(String stringText){

        if (txtNanometers == null) {
            float textChartSize = dataChart.lineChart.getXAxis().getTextSize();

            System.out.println("### txtCreado ");
            txtNanometers=new TextView(this);
            // The minimum width is the screen height in pixels; with right gravity the text sits
            // at the right end of that width.
            txtNanometers.setMinimumWidth(altoPantalla);
            txtNanometers.setGravity(Gravity.RIGHT);
            txtNanometers.setTextColor(Color.BLACK);
            txtNanometers.setText(stringText);
            // The text size is 1.5 times the x-axis label size, converted from pixels to dp.
            txtNanometers.setTextSize(
                    com.github.mikephil.charting.utils.Utils.convertPixelsToDp(1.5f * textChartSize));

            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);

            screen.addView(txtNanometers);

            // Places the label above the chart's bottom band: screen height 1920, button height
            // 168, margin proportion 4 and axis text 30 px give Y = 1920 − (168 + 42 + 105) =
            // 1605.
            txtNanometers.setY(altoPantalla - (fabLayout.height +
                    (fabLayout.height / dataChart.getMarginProportionFab()) + textChartSize*3.5f));

            txtNanometers.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

            txtNanometers.bringToFront();

        } else {
            System.out.println("### txt cambiado ");
            txtNanometers.setText(stringText);
        }
    }
}
