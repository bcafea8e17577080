/*
 * Shows one stored spectrum photo and plots its intensity profile. The image path, name and type
 * come from the launching intent. The two calibration references and the calibration mode are read
 * from the database, and the photo is converted to grayscale and reduced to a histogram with
 * OpenCV. That histogram is drawn on a line chart whose points keep column indices as X, and a
 * separate calibrated array maps each index to nanometres. Tapping the chart shows the wavelength
 * and intensity of the chosen point. A dialog lists the other stored spectra, either to load one
 * in place of the current spectrum or to select several and delete them. loadDataFromDB must fill
 * references and calibrationMode before the histogram is drawn, and onTouch relies on xCalibrate
 * from the last drawn histogram.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Screen activity that also acts as the chart's touch listener, so chart taps pass through
 * onTouch.
 */
public class ContentPhotoActivity extends AppCompatActivity implements View.OnTouchListener{
    ImageView cutView;
    Bitmap bmpImgPart;
    ChartMP dataChart;
    FloatingActionButton fabLoadPhoto;

    TextView txtValuesXY;
    TextView txtNanometers;

    private CoordinatorLayout.LayoutParams fabLayout;

    String name;
    String type;
    String completePath;

    /**
     * Height-to-width ratio of the capture rectangle, used to size the image area above the chart.
     */
    private double proporcion;
    private int altoPantalla;
    private int anchoPantalla;
    private int altoRect;
    private int baseRect;
    /**
     * Pixel height reserved for the photo. It is the screen width times proporcion, so 1080 px
     * wide with a 300 by 1080 rectangle gives 300.
     */
    private int margenImageTop;

    /**
     * Calibration values from the database; the first two are passed to the calibration function.
     */
    private int[] references;
    private String calibrationMode;

    /**
     * Chart X values, which are plain column indices 0..n-1.
     */
    private double[] xHist;
    /**
     * Nanometre value for each column index, or null when calibration gives none.
     */
    private double[] xCalibrate;

    /**
     * True while the dialog list is toggling selections for deletion instead of loading on a tap.
     */
    private boolean modeMultipleSelect = false;
    private ListView dialog_ListView;
    /**
     * Only id handled by onCreateDialog and onPrepareDialog.
     */
    static final int CUSTOM_DIALOG_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_content_photo);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        anchoPantalla = displaymetrics.widthPixels;
        altoPantalla = displaymetrics.heightPixels;
        altoRect = ((GlobalData) this.getApplication()).getAltoRect();
        baseRect = ((GlobalData) this.getApplication()).getBaseRect();
        // Cast to double before dividing so a rectangle shorter than its base does not truncate to
        // 0.
        proporcion = ((double) altoRect) / ((double) baseRect);
        margenImageTop = (int) (anchoPantalla * proporcion);

        type = getIntent().getStringExtra("type");
        name = getIntent().getStringExtra("name");
        completePath = getIntent().getStringExtra("path");
        // Any type other than the three known options falls back to the spectrometer type.
        if(!(type.equals(DataSpectrometer.OPTION_TYPE_SPECTROMETER)||type.equals(DataSpectrometer.OPTION_TYPE_ABSORBANCE)||type.equals(DataSpectrometer.OPTION_TYPE_TRANSMITANCE))){
            type=DataSpectrometer.OPTION_TYPE_SPECTROMETER;
        }

        fabLoadPhoto = (FloatingActionButton) findViewById(R.id.fabLoadPhoto);
        fabLoadPhoto.setVisibility(View.VISIBLE);
        fabLoadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(CUSTOM_DIALOG_ID);
            }
        });
        // Kept so the chart's bottom offset and the unit label can both be placed relative to the
        // button height.
        fabLayout = (CoordinatorLayout.LayoutParams) fabLoadPhoto.getLayoutParams();

        LineChart chart = (LineChart) findViewById(R.id.chart);
        dataChart =new ChartMP(chart, 0, this);
        dataChart.setModeProportionStaticZero();
        dataChart.lineChart.setOnTouchListener(this);
        // Bottom offset leaves room for the buttons. For example, a height of 168 and a margin
        // proportion of 4 give 168 + 42 = 210.
        dataChart.lineChart.setViewPortOffsets(0f, 0f, 0f,
                fabLayout.height + fabLayout.height/dataChart.getMarginProportionFab());
        chart.setVisibility(View.VISIBLE);

        cutView = (ImageView) findViewById(R.id.cutView);
        txtValuesXY = (TextView) findViewById(R.id.txtValuesXY);
        txtValuesXY.setTextColor(Color.GREEN);

        FloatingActionButton fabExit;
        fabExit = (FloatingActionButton) findViewById(R.id.fabExit);
        fabExit.setVisibility(View.VISIBLE);
        fabExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // finish closes this screen, and System.exit then ends the whole
                                // process.
                                finish();
                                System.exit(0);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ContentPhotoActivity.this);
                builder.setMessage("Are you sure you want to exit?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener)
                        .show();

            }
        });

        FloatingActionButton fabBack;
        fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setVisibility(View.VISIBLE);
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("##### btn return");
                Toast.makeText(ContentPhotoActivity.this,"Loading...",Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // Runs after cutView, dataChart and txtValuesXY exist, because loading writes to the image
        // view and chart.
        loadDataFromDB();
        // Called after the chart is built, since the label's size is taken from the chart's X axis
        // text size.
        createOrChangeTextNanometers("[nm]");
    }

    /**
     * Reloads everything for the current name and completePath. It is also called again when
     * another spectrum is picked from the dialog.
     */
    private void loadDataFromDB(){
        String photoPath = completePath;
        File imgFile = new File(photoPath);
        // With no file, only a placeholder icon is shown; the chart, references and xCalibrate
        // keep their previous values.
        if(imgFile.exists()){
            //obtener referencias
            DBHelper myDB;
            myDB = new DBHelper(this);
            // The record is looked up by name, while the image is read from the path.
            DataSpectrometer dataSpectrometer=myDB.getDataSpectrometer(name);
            references=dataSpectrometer.getCalibration();
            calibrationMode=dataSpectrometer.getCmode();

            for(int i=0; i<references.length; i++){
                Log.d("***references",i+" "+references[i]);
            }
            bmpImgPart = BitmapFactory.decodeFile(photoPath);
            cutView.setImageBitmap(bmpImgPart);
            // The grayscale copy feeds the histogram, while the original colour bitmap stays on
            // screen.
            Bitmap bmpGris = util.setEscalaGrises(bmpImgPart);
            iniciarHistograma(bmpGris);
            LineChart chart = (LineChart) findViewById(R.id.chart);
            RelativeLayout.LayoutParams lpGestadistica = (RelativeLayout.LayoutParams) chart.getLayoutParams();
            // Pushes the chart down by the image height so the plot sits below the photo.
            lpGestadistica.setMargins(0, margenImageTop, 0, 0);
        }else{
            cutView.setImageResource(R.drawable.autofocus_icon);
        }
    }

    /**
     * Turns a bitmap into a one-channel gray Mat, reduces it to a histogram and hands that to the
     * drawing step.
     */
    public void iniciarHistograma(Bitmap data) {
        // bitmapToMat accepts ARGB_8888 bitmaps, so a mutable copy in that format is made whatever
        // the source config is.
        Bitmap bmp32 = data.copy(Bitmap.Config.ARGB_8888, true);

        //se define el contenedor
        Mat matNuevo = new Mat(data.getHeight(), data.getWidth(), CvType.CV_8UC1);
        // bitmapToMat fills the Mat as four-channel RGBA, so the single-channel type given above
        // is replaced here.
        Utils.bitmapToMat(bmp32, matNuevo);
        Mat nuevo = new Mat();
        // Reduces the colour channels to one gray channel, which the histogram helper takes as
        // input.
        Imgproc.cvtColor(matNuevo, nuevo, Imgproc.COLOR_RGB2GRAY);
        //se calcula el histograma
        Mat histograma = util.calcularHistograma(nuevo);
        dibujarHistograma(histograma);
    }
    /* Funcion que muestra el histograma como una lista de puntos unidos*/
    private void dibujarHistograma(Mat histograma) {
        // Cleared first, so an empty histogram leaves an empty chart rather than the previous
        // spectrum.
        dataChart.clear();
        if (histograma.cols() != 0) {
            // Row 0 holds one value per column; each column becomes one chart point.
            double[] yHist = new double[histograma.cols()];
            xHist = new double[histograma.cols()];
            for (int i = 0; i < histograma.cols(); i++) {
                double[] pixel = histograma.get(0, i);
                // X values are column indices into xCalibrate, as the tap readout uses them.
                xHist[i]=i;
                yHist[i]= pixel[0];
            }
            // Any calibration mode other than the compact one keeps the normal setting.
            boolean isNormal=true;

            if(calibrationMode.equals(util.OPTION_CALIBRATION_MERCURY_NORMAL)) {
                isNormal = true;
            }else if(calibrationMode.equals(util.OPTION_CALIBRATION_MERCURY_COMPACT)){
                isNormal = false;
            }
            GlobalData g = (GlobalData) this.getApplication();
            // Needs at least two references. The result is indexed by column, as onTouch does with
            // xCalibrate[indexVal].
            xCalibrate = GlobalData.evaluateReferencesStatic(xHist, references[0],references[1], isNormal);

            if(xCalibrate!=null) {
                dataChart.setAllDataPrincipalLineSpectrometer(xHist, yHist, xCalibrate);

            }else{
                // Without calibration, the raw indices are passed in place of wavelengths.
                dataChart.setAllDataPrincipalLineSpectrometer(xHist, yHist, xHist);
            }
            dataChart.setPrincipalDataLoaded();
            // The chart is told its data changed and redrawn so the new line appears at once.
            dataChart.lineChart.notifyDataSetChanged();
            dataChart.lineChart.invalidate();
        }
    }

    /**
     * Removes one image file given its full path.
     */
    public void deletePhotoSpectrum(String path){
        File file = new File(path);
        file.delete();
    }

    /**
     * Deletes each path in array order.
     */
    public void deletePhotosSpectra(String[] paths){
        for(int i=0; i<paths.length;i++){
            deletePhotoSpectrum(paths[i]);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        Dialog dialog = null;
        if(id==CUSTOM_DIALOG_ID){
            dialog = new Dialog(ContentPhotoActivity.this);
            dialog.setContentView(R.layout.dialoglayout);
            dialog.setTitle("Select a spectrum");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            //---- primera parte del dilogo que contiene el ListView
            dialog_ListView= (ListView) dialog.findViewById(R.id.dialoglist);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each showing starts in single-select mode, whatever state the last one ended in.
        modeMultipleSelect=false;
        if(id==CUSTOM_DIALOG_ID){
            final Dialog dialogMain=dialog;
            try {
                final DBHelper mydb = new DBHelper(this);
                String namesPathType[][] = mydb.getNamePathTypeSpectrometer();
                // Drops the spectrum on screen, so the list offers only other spectra.
                namesPathType=deleteSelfNamePathTypeFromData(name,completePath,type,namesPathType);
                TextView txtEmpty=(TextView)dialog.findViewById(R.id.txtEmpty);
                // The empty notice depends on the database rows left after that removal.
                if(namesPathType[0].length==0){
                    txtEmpty.setVisibility(View.VISIBLE);
                }else{
                    txtEmpty.setVisibility(View.INVISIBLE);
                }

                // Rows whose image file is gone are dropped before reaching the adapter.
                String[][] arrayOfNamesPathTypeVerified = createVerifiedArrayOfNamesAndPaths(namesPathType[0],namesPathType[1],namesPathType[2]);
                final PhotoFileList adapter = new PhotoFileList(ContentPhotoActivity.this, arrayOfNamesPathTypeVerified[0], arrayOfNamesPathTypeVerified[1], arrayOfNamesPathTypeVerified[2]);
                dialog_ListView.setAdapter(adapter);

                final Button btnDelete=(Button)dialog.findViewById(R.id.btnDelete);
                // Hidden until a long press starts a selection.
                btnDelete.setVisibility(View.INVISIBLE);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Database rows are removed by name, then the files by
                                        // path. Both come from the same adapter selection.
                                        mydb.deleteDataSpectrometerNames(adapter.getSelectedNames());
                                        deletePhotosSpectra(adapter.getSelectedPaths());
                                        // Closing the list means the next showing rebuilds it
                                        // without the deleted rows.
                                        dialogMain.dismiss();
                                        Toast.makeText(ContentPhotoActivity.this,adapter.sizeSelected()+" item(s) deleted",Toast.LENGTH_SHORT).show();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(ContentPhotoActivity.this);
                        builder.setMessage("Do you want to delete "+adapter.sizeSelected()+" item(s)")
                                .setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener)
                                .show();
                    }
                });

                // A long press enters multi-select mode and toggles the pressed row. Returning
                // true keeps the press from also counting as a normal click.
                dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long itemId) {
                        modeMultipleSelect=true;
                        btnDelete.setVisibility(View.VISIBLE);
                        if(adapter.isSelectedPosition(position)){
                            adapter.unsetSelected(position);
                            adapter.notifyDataSetChanged();
                            // Unselecting the last row leaves multi-select mode and hides the
                            // delete button again.
                            if(adapter.getSizeOfSelected()==0){
                                modeMultipleSelect=false;
                                btnDelete.setVisibility(View.INVISIBLE);
                            }

                        }else{
                            adapter.setSelected(position);
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                });

                dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long itemId) {
                        // In multi-select mode a tap toggles a row the same way a long press does.
                        if(modeMultipleSelect){
                            if(adapter.isSelectedPosition(position)){
                                adapter.unsetSelected(position);
                                adapter.notifyDataSetChanged();
                                if(adapter.getSizeOfSelected()==0){
                                    modeMultipleSelect=false;
                                    btnDelete.setVisibility(View.INVISIBLE);
                                }

                            }else{
                                adapter.setSelected(position);
                                adapter.notifyDataSetChanged();
                            }

                        }else{
                            // Otherwise the tapped row becomes the current spectrum. Name, path
                            // and type are updated before loadDataFromDB, which reads them.
                            completePath=adapter.getCompletePathIndex(position);
                            name=adapter.getNamePhotoIndex(position);
                            type=adapter.getTypeIndex(position);
                            // The old readout belongs to the previous spectrum, so it is cleared.
                            txtValuesXY.setText("");
                            Toast.makeText(ContentPhotoActivity.this,name+" loaded",Toast.LENGTH_SHORT).show();
                            loadDataFromDB();
                            dialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure while building the list is reported as a storage problem and the
                // dialog stays open.
                showErrorMessageAndContinue("Storage error","Please ensure that the app has the required permission to read/write external storage");
            }
        }
    }

    /**
     * Returns the three parallel columns (name, folder, type) without the row whose folder plus
     * name equals completePath. For example, "/sdcard/spectra/" + "a.jpg" is compared with the
     * current full path. The output has one row fewer than the input, so exactly one row must
     * match.
     */
    private String[][] deleteSelfNamePathTypeFromData(String name,String completePath, String type, String[][] namesPathType){
        int cont=0;
        String[][] newNamesPathType=new String[3][namesPathType[0].length-1];
        for(int i=0; i<namesPathType[0].length; i++){
            String completePathDB=namesPathType[1][i]+namesPathType[0][i];
            if(!completePath.equals(completePathDB)){
                newNamesPathType[0][cont]=namesPathType[0][i];
                newNamesPathType[1][cont]=namesPathType[1][i];
                newNamesPathType[2][cont]=namesPathType[2][i];
                cont++;
            }
        }
        return newNamesPathType;
    }

    //Muestra un mensaje de error que se cierra con "Ok"
    public void showErrorMessageAndContinue(String title, String errorMessage) {
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)   {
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
     * Keeps only the rows whose folder plus name points to an existing file. The three output
     * arrays stay aligned, so index i refers to the same spectrum in each.
     */
    private String[][] createVerifiedArrayOfNamesAndPaths(String arrayNames[], String[] arrayPaths, String[] arrayTypes){
        List<String> listVerifiedNames=new ArrayList<>();
        List<String> listVerifiedPaths=new ArrayList<>();
        List<String> listVerifiedTypes=new ArrayList<>();

        for(int i=0; i<arrayNames.length; i++){
            String completePath=arrayPaths[i]+arrayNames[i];
            File imgFile = new File(completePath);
            if(imgFile.exists()){
                listVerifiedNames.add(arrayNames[i]);
                listVerifiedPaths.add(arrayPaths[i]);
                listVerifiedTypes.add(arrayTypes[i]);
            }
        }
        String[] namePhotos=new String[listVerifiedNames.size()];
        namePhotos = listVerifiedNames.toArray (namePhotos);
        String[] dataPaths=new String[listVerifiedPaths.size()];
        dataPaths = listVerifiedPaths.toArray (dataPaths);
        String[] dataTypes=new String[listVerifiedTypes.size()];
        dataTypes = listVerifiedTypes.toArray (dataTypes);
        // The inner arrays allocated here are replaced by the filtered arrays on the next lines.
        String[][] allData = new String[3][namePhotos.length];
        allData[0]=namePhotos;
        allData[1]=dataPaths;
        allData[2]=dataTypes;

        return allData;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The chart handles the touch first, so a tap's own selection is read below.
        boolean handled = v.onTouchEvent(event);
        // Only an index above 0 produces a readout, and it is used to pick the point from the
        // principal line.
        if(dataChart.xSelected>0){
            double valueCurrentYselected = dataChart.dataPrincipalLine.get(dataChart.xSelected).getY();
            // The point's X is its column index, which is mapped through xCalibrate to a
            // wavelength.
            int indexVal=(int)dataChart.dataPrincipalLine.get(dataChart.xSelected).getX();
            float valueXSelectednm=(float)xCalibrate[indexVal];

            // For example, an index whose calibrated value is 545.27 shows "x = 545.3 nm (λ)"
            // beside that point's intensity. The format follows the default locale.
            txtValuesXY.setText("x = "+String.format("%.1f",valueXSelectednm)+ " nm" +" (\u03BB)   y = "+valueCurrentYselected);
        }
        // The view's own answer is returned, so the touch is not handled a second time.
        return handled;
    }

    /**
     * Creates the unit label on the first call and only changes its text on later calls.
     */
    public void createOrChangeTextNanometers(String stringText){
        if(txtNanometers==null){
            float textChartSize=dataChart.lineChart.getXAxis().getTextSize();
                                                                System.out.println("### txtCreado ");
            txtNanometers=new TextView(ContentPhotoActivity.this);
            txtNanometers.setMinimumWidth(altoPantalla);
            txtNanometers.setGravity(Gravity.RIGHT);
            txtNanometers.setTextColor(Color.BLACK);
            txtNanometers.setText(stringText);
            // Label text is 1.5 times the chart's axis text size, converted from pixels to dp.
            txtNanometers.setTextSize(com.github.mikephil.charting.utils.Utils.convertPixelsToDp(1.5f*textChartSize));
            FrameLayout screen = (FrameLayout) findViewById(R.id.generalLayout);
            screen.addView(txtNanometers);
            // The Y position is the screen height minus the chart's bottom offset minus 3.5 axis
            // text heights. For example, 1920 − 210 − 105 = 1605 for a 30 px axis text size.
            txtNanometers.setY(altoPantalla-(fabLayout.height+fabLayout.height/dataChart.getMarginProportionFab()+3.5f*textChartSize));
            txtNanometers.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            // Raised above the chart that shares the frame layout so it stays visible.
            txtNanometers.bringToFront();
        }else{
                System.out.println("### txt cambiado ");
            txtNanometers.setText(stringText);
        }

    }
}
