/*
 * Shows a still photo passed in as encoded image bytes and, beneath it, a line chart of the
 * photo's gray intensity summed down each pixel column. onCreate decodes the "image" extra and
 * builds a grayscale copy with setEscalaGrises. iniciarHistograma converts that copy to gray
 * again, calcularHistograma sums its columns into one row, and dibujarHistograma feeds each
 * column's sum into ChartMP and marks peaks. The chart's top margin comes from the photo's aspect
 * ratio, so the chart starts just below the full-width image. Zoom events stretch the photo
 * horizontally through a running zoomFactor, and the back button and popup menu both end the
 * activity.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class PhotoFinalActivity extends AppCompatActivity implements ZoomListener, PanListener {

    ImageView photoImageView;
    RelativeLayout layout;
    ChartMP dataChart;
    FloatingActionButton fabBack;

    private int rectX;
    private int rectY;
    private int rectWidth;
    private int rectHeight;
    /**
     * Height in pixels the photo takes when drawn across the full screen width; it becomes the
     * chart's top offset.
     */
    private int margenImageTop;
    /**
     * Running horizontal scale of the photo, multiplied by each zoom rate. It starts at 1, so
     * after the first event it equals that event's rate.
     */
    float zoomFactor = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_final);


        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int heightPixels = displaymetrics.heightPixels;
        int anchoPantalla = displaymetrics.widthPixels;

        // Encoded image bytes sent under the "image" extra; BitmapFactory decodes them to the
        // colour bitmap shown in the ImageView.
        byte[] byteArray = getIntent().getExtras().getByteArray("image");

        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        rectX = getIntent().getIntExtra("rectX", 0);
        rectY =  getIntent().getIntExtra("rectY", 0);
        rectWidth =  getIntent().getIntExtra("rectWidth", 0);
        rectHeight =  getIntent().getIntExtra("rectHeight", 0);

        // The grayscale bitmap feeds only the chart; the ImageView below shows the original colour
        // bitmap.
        Bitmap bmpGris = setEscalaGrises(bmp);

        photoImageView = (ImageView) findViewById(R.id.imagePhoto);
        photoImageView.setImageBitmap(bmp);
        photoImageView.setVisibility(View.VISIBLE);

        LineChart chart = (LineChart) findViewById(R.id.chart);

        dataChart = new ChartMP(chart, 0, this);
        layout = (RelativeLayout) findViewById(R.id.relativeLayout);



        // Casting to double keeps the ratio fractional. Example: a 640x480 photo on a
        // 1080-pixel-wide screen gives 480/640 = 0.75, so the image fills 810 pixels of height and
        // the chart starts at 815, 5 pixels below it.
        double proporcion = (bmp.getHeight() / (double) bmp.getWidth());
        margenImageTop = (int) (anchoPantalla * proporcion);
        RelativeLayout.LayoutParams lpGestadistica;

        lpGestadistica = (RelativeLayout.LayoutParams) chart.getLayoutParams();
        lpGestadistica.setMargins(0, margenImageTop +5, 0, 0);
        lpGestadistica.setMargins(0, margenImageTop +5, 0, 0);
        chart.setLayoutParams(lpGestadistica);
        chart.bringToFront();

        iniciarHistograma(bmpGris);

        fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setVisibility(View.VISIBLE);
        fabBack.setOnClickListener(new View.OnClickListener() {// Para realizar la acción de regreso.
            @Override
            public void onClick(View v) {
                System.out.println("##### btn return one step");
                // The popup is anchored to the button and its items come from
                // menu_back_photofinalactivity. The items are told apart below only by their title
                // text, so a title changed in the menu resource no longer matches.
                PopupMenu popup = new PopupMenu(PhotoFinalActivity.this, fabBack);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_back_photofinalactivity, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        Toast.makeText(PhotoFinalActivity.this,"Loading...",Toast.LENGTH_SHORT).show();

                        // Home starts MainActivity and finishes this one. Spectrometer Live
                        // Capture only finishes, returning to the activity below in the back
                        // stack. Any other title just shows the toast. Returning true marks the
                        // click as handled.
                        if (item.getTitle().equals("Home")){

                            startActivity(new Intent(PhotoFinalActivity.this, MainActivity.class));
                            finish();
                        }else if(item.getTitle().equals("Spectrometer Live Capture")){
                            System.out.println("##### btn return one step");
                            PhotoFinalActivity.this.finish();
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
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
     * Copies the bitmap to mutable ARGB_8888, a config Utils.bitmapToMat accepts. bitmapToMat
     * fills the Mat as 4-channel RGBA, replacing the CV_8UC1 type given at construction. The gray
     * result is written into a new RGB_565 bitmap of the same size.
     */
    public Bitmap setEscalaGrises(Bitmap data){

        Bitmap bmp = data;
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(height,width, CvType.CV_8UC1);

        Utils.bitmapToMat(bmp32, matNuevo);

        Mat escalaGrises = new Mat();
        Imgproc.cvtColor(matNuevo, escalaGrises, Imgproc.COLOR_RGB2GRAY);

        Bitmap bitmapImagen;
        bitmapImagen = Bitmap.createBitmap(escalaGrises.width(), escalaGrises.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(escalaGrises, bitmapImagen);

        return bitmapImagen;
    }

    /**
     * Repeats the gray conversion on its input, so colour bitmaps work too, then hands the
     * single-channel Mat to calcularHistograma and draws the result.
     */
    public void iniciarHistograma (Bitmap data) {
        Bitmap bmp = data;
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matNuevo = new Mat(height,width, CvType.CV_8UC1);

        Utils.bitmapToMat(bmp32, matNuevo);

        Mat nuevo = new Mat();
        Imgproc.cvtColor(matNuevo, nuevo, Imgproc.COLOR_RGB2GRAY);

        Mat histograma = calcularHistograma(nuevo);
        dibujarHistograma(histograma);
    }

    /**
     * Clears the chart, then adds one point per column, with x the column index and y the column
     * sum. util.getMaxAndMinValuesBothDirection receives the y values and 1000, and only the first
     * row of its result goes to setPeaks. An empty Mat leaves the chart cleared.
     * setPrincipalDataLoaded runs only when principalDataSetIsNull reports true.
     */
    private void dibujarHistograma(Mat histograma){

        dataChart.clear();
        double max = 0;
        if(histograma.cols()!=0) {
            double[] yHist = new double[histograma.cols()];
            double[] xHist = new double[histograma.cols()];
            double[] pixel;
            for (int i = 0; i < histograma.cols(); i++) {
                pixel = histograma.get(0, i);
                xHist[i] = i;
                yHist[i] = pixel[0];

                if ((int) pixel[0] > max) {
                    max = pixel[0];
                }
                dataChart.setIndividualDataPrincipalLine(xHist[i], yHist[i]);
            }

            int indexMaxAndMinValuesY[][] = util.getMaxAndMinValuesBothDirection(yHist, 1000);
            dataChart.setPeaks(indexMaxAndMinValuesY[0]);

            if(dataChart.principalDataSetIsNull()) {
                dataChart.setPrincipalDataLoaded();
            }
        }
    }

    /**
     * Core.reduce with dim 0 and REDUCE_SUM collapses all rows into one row holding each column's
     * sum. The result is therefore a column intensity profile, not a count per gray level: the
     * image [[10,20,30],[1,2,3]] gives [11,22,33]. CV_32FC1 lets sums exceed the 8-bit range of
     * the input.
     */
    private Mat calcularHistograma(Mat nuevo) {
        Mat histogram = new Mat();
        Core.reduce(nuevo,histogram,0,Core.REDUCE_SUM, CvType.CV_32FC1);

        return histogram;
    }

    @Override
    public void zoomReset() {
    }

    @Override
    public void zoomApplied(ZoomEvent e) {
        // Rates compound: rates 2 then 1.5 give zoomFactor 3. Only the X scale changes, so the
        // photo stretches horizontally. zoomReset leaves zoomFactor unchanged.
        Log.d("Zoom aplicado", "zoom rate: " + String.valueOf(e.getZoomRate()+", isZoomIn: "+e.isZoomIn()));

        zoomFactor*=e.getZoomRate();

        photoImageView.setScaleX(zoomFactor);
    }

    @Override
    public void panApplied() {
    }

    /**
     * Ends the activity directly after the toast instead of calling super.onBackPressed.
     */
    public void onBackPressed() {
        System.out.println("#$#$ Funciona back main");
        Toast.makeText(PhotoFinalActivity.this,"Loading...",Toast.LENGTH_SHORT).show();
        finish();
    }
}
