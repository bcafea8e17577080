/*
 * Shows the live camera preview and, on every preview frame, crops the region given by the
 * rectX/rectY/rectWidth/rectHeight extras and scales it to screen width. It then draws the
 * column-summed gray intensity of that crop on a chart beneath it. The camera comes already opened
 * from the GlobalData application object, and onCreate registers this class as both preview
 * callback and surface callback. surfaceChanged records the surface size, which getRealValue uses
 * to map the crop rectangle into preview-frame pixels. Each onPreviewFrame runs the whole crop,
 * enlarge, gray, reduce and chart pipeline on that frame.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class ViewerActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    //Variables de conexion con la camara
    public Camera mCamera;
    private SurfaceHolder mHolderCamera;

    public ImageView cutView;

    public ChartMP dataChart;
    private SurfaceView surfaceView;

    /**
     * Surface width and height recorded in surfaceChanged. getRealValue divides by them to convert
     * crop coordinates into preview pixels.
     */
    private int wCamera;
    private int hCamera;
    private int heightScreen;
    private int widthScreen;
    /**
     * Crop region in surface coordinates; the OpenCV Rect holds x, y, width and height, not the
     * right and bottom edges.
     */
    private Rect rectCapture;

    RelativeLayout layout;

    /**
     * Height-to-width ratio of the crop rectangle, reused for the chart margin and for the height
     * of the enlarged crop.
     */
    double proporcion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_viewer);

        int rectX = getIntent().getIntExtra("rectX", 0);
        int rectY = getIntent().getIntExtra("rectY", 0);
        int rectWidth = getIntent().getIntExtra("rectWidth", 0);
        int rectHeight = getIntent().getIntExtra("rectHeight", 0);
        rectCapture = new Rect(rectX,rectY,rectWidth,rectHeight);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceCameraView);

        cutView = (ImageView) findViewById(R.id.cutView);

        // The Camera object is shared through the application; this activity sets its preview
        // callback and display but never opens it.
        mCamera = ((GlobalData) getApplication()).getApplicationData().getCamera();
        mHolderCamera = surfaceView.getHolder();
        mHolderCamera.addCallback(this);
        mCamera.setPreviewCallback(this);
        mHolderCamera.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        LineChart chart = (LineChart) findViewById(R.id.chart);

        dataChart = new ChartMP(chart, 0, this);
        layout = (RelativeLayout) findViewById(R.id.relativeLayout);

        // obtencion de los tamaños maximos de pantalla
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        heightScreen = displaymetrics.heightPixels;
        widthScreen = displaymetrics.widthPixels;

        // Example: a 400x100 crop on a 1080-wide screen gives 0.25, so the chart starts 270 pixels
        // from the top, where the enlarged crop ends. No extra 5-pixel gap is added here.
        proporcion = rectHeight / (double) rectWidth;
        int margenImageTop = (int) (widthScreen * proporcion);
        RelativeLayout.LayoutParams lpGestadistica;

        lpGestadistica = (RelativeLayout.LayoutParams) chart.getLayoutParams();
        lpGestadistica.setMargins(0, margenImageTop, 0, 0);
        chart.setLayoutParams(lpGestadistica);
        chart.bringToFront();

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("**", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a surface there is nothing to show the preview on, so the restart is skipped.
        if (mHolderCamera.getSurface() == null) {
            return;
        }
        try {
            // The preview is halted before its display and callback are set again below.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }
        try {
            // The surface size is the space the rect extras are given in.
            wCamera = width;
            hCamera = height;
            // Setting the callback again keeps frames reaching onPreviewFrame after the restart.
            mCamera.setPreviewCallback(this);
            mCamera.setPreviewDisplay(mHolderCamera);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.d("**", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        drawCutView(data);
    }

    /**
     * The crop is enlarged before graying, so the chart's x axis spans widthScreen columns rather
     * than the crop's own pixel width. cutView shows the colour enlarged crop, not the gray one,
     * and is brought in front of the camera surface.
     */
    public void drawCutView(byte[] buffer) {
        Bitmap bitmapCortado = getPartVideoImage(buffer);
        Bitmap bitmapAgrandado = getRezisedCutVideoImage(bitmapCortado);
        Bitmap bmpGris = setEscalaGrises(bitmapAgrandado);
        iniciarHistograma(bmpGris);
        cutView.setImageBitmap(bitmapAgrandado);
        cutView.setVisibility(View.VISIBLE);
        cutView.bringToFront();
    }

    /**
     * Reads the frame as NV21, the camera's default preview format, sized by the camera's preview
     * size. The crop corners are mapped from surface to preview pixels and passed as left, top,
     * right and bottom. compressToJpeg encodes only that region at quality 100, and decoding the
     * JPEG back gives a bitmap the size of the crop.
     */
    private Bitmap getPartVideoImage(byte[] data) {

        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size s = parameters.getPreviewSize();
        YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, s.width, s.height, null);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        yuvimage.compressToJpeg(new android.graphics.Rect(
                getRealValue("x", rectCapture.x, s.width),
                getRealValue("y", rectCapture.y, s.height),
                getRealValue("x", rectCapture.x + rectCapture.width, s.width),
                getRealValue("y", rectCapture.y + rectCapture.height, s.height)
        ), 100, outStream);

        return BitmapFactory.decodeByteArray(outStream.toByteArray(), 0, outStream.size());
    }

    /**
     * Width is always the screen width and height follows proporcion, for example 1080 x 0.25 =
     * 270. Passing false as the filter flag selects unfiltered scaling.
     */
    public Bitmap getRezisedCutVideoImage(Bitmap imagenRecortada) {
        int nuevoWidth = widthScreen;
        int nuevoHeigth = (int) (nuevoWidth * proporcion);
        return Bitmap.createScaledBitmap(imagenRecortada, nuevoWidth, nuevoHeigth, false);
    }

    /**
     * Same steps as PhotoFinalActivity.setEscalaGrises, but COLOR_BGR2GRAY gives channel 0 of the
     * RGBA Mat the blue weight and channel 2 the red weight.
     */
    public Bitmap setEscalaGrises(Bitmap data) {

        Bitmap bmp = data;
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(height, width, CvType.CV_8UC1);

        Utils.bitmapToMat(bmp32, matNuevo);

        Mat escalaGrises = new Mat();
        Imgproc.cvtColor(matNuevo, escalaGrises, Imgproc.COLOR_BGR2GRAY);

        Bitmap bitmapImagen;
        bitmapImagen = Bitmap.createBitmap(escalaGrises.width(), escalaGrises.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(escalaGrises, bitmapImagen);

        return bitmapImagen;
    }

    /**
     * Gray conversion again uses COLOR_BGR2GRAY before the columns are summed and drawn.
     */
    public void iniciarHistograma(Bitmap data) {
        Bitmap bmp = data;
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(height, width, CvType.CV_8UC1);

        Utils.bitmapToMat(bmp32, matNuevo);

        Mat nuevo = new Mat();
        Imgproc.cvtColor(matNuevo, nuevo, Imgproc.COLOR_BGR2GRAY);

        Mat histograma = calcularHistograma(nuevo);
        dibujarHistograma(histograma);
    }

    /**
     * Scales a surface coordinate to preview size. For example, x 100 on a 1080-wide surface with
     * a 1920-wide preview gives 100*1920/1080 = 177.7, truncated to 177. Any axis other than "x"
     * or "y" returns 0. Double arithmetic keeps both the product and the fraction until the final
     * cast.
     */
    private int getRealValue(String eje, int valor, int propDestino) {
        int resultado = 0;

        if (eje.equals("x")) {
            resultado = (int) (((double) valor * propDestino) / wCamera);
        } else if (eje.equals("y")) {
            resultado = (int) (((double) valor * propDestino) / hCamera);
        }

        return resultado;
    }

    /**
     * Sums each column into 32-bit integers; a column of 255s fits up to about 8.4 million rows.
     */
    private Mat calcularHistograma(Mat nuevo) {
        Mat histogram = new Mat();
        Core.reduce(nuevo,histogram,0,Core.REDUCE_SUM, CvType.CV_32SC1);

        return histogram;
    }

    /**
     * Always marks the data loaded, then notifies both the dataset and the chart and invalidates
     * the chart. Because this runs on every frame, the chart redraws with each new profile.
     */
    public void dibujarHistograma(Mat histograma){
        dataChart.clear();
        double[] yHist;
        double[] xHist;
        double[] pixel;

        double max = 0;

        if(histograma.cols()!=0) {
            yHist = new double[histograma.cols()];
            xHist = new double[histograma.cols()];

            for (int i = 0; i < histograma.cols(); i++) {
                pixel = histograma.get(0, i);
                xHist[i] = i;
                yHist[i] = pixel[0];
                if (pixel[0] > max) {
                    max = pixel[0];
                }
                dataChart.setIndividualDataPrincipalLine(xHist[i], yHist[i]);
            }

            int indexMaxAndMinValuesY[][] = util.getMaxAndMinValuesBothDirection(yHist, 1000);
            dataChart.setPeaks(indexMaxAndMinValuesY[0]);
            dataChart.setPrincipalDataLoaded();
            dataChart.datasetPrincipalLine.notifyDataSetChanged();
            dataChart.lineChart.notifyDataSetChanged();
            dataChart.lineChart.invalidate();
        }
    }

}
