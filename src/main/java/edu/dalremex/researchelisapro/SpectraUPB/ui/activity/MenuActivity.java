/*
 * Main menu screen of the app: it goes full screen, stores screen-derived sizes and one shared
 * ApplicationData in the GlobalData application object, and routes the user to the about screen,
 * the capture flow, or a load popup. A popup pick clears and then sets one of three option flags,
 * checks the storage write permission, and shows a managed dialog. onPrepareDialog rebuilds that
 * dialog on every show from DBHelper queries, letting the user either open one saved spectrum or
 * equation in its viewer or long-press into multi-selection to delete several. The option flags,
 * modeMultipleSelect and fabLoadClicked are shared by the popup, the dialog listeners and the
 * permission callback, and the flags must be set before showDialog runs. OpenCV is initialised
 * again on every resume.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import edu.dalremex.researchelisapro.SpectraUPB.ContentPhotoActivity;
import edu.dalremex.researchelisapro.SpectraUPB.DBHelper;
import edu.dalremex.researchelisapro.SpectraUPB.DataEquation;
import edu.dalremex.researchelisapro.SpectraUPB.EquationList;
import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.LinearRegressionActivity;
import edu.dalremex.researchelisapro.SpectraUPB.PhotoAbsTransActivity;
import edu.dalremex.researchelisapro.SpectraUPB.PhotoFileList;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.util;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * Screen that starts each workflow; the application object must be a GlobalData, since several
 * methods cast getApplication() to it.
 */
public class MenuActivity extends AppCompatActivity {

    /**
     * Id passed to showDialog for the list of saved spectra; onCreateDialog and onPrepareDialog
     * switch on it.
     */
    static final int CUSTOM_DIALOG_ID = 0;
    /**
     * Id passed to showDialog for the list of saved linear regression equations.
     */
    static final int CUSTOM_DIALOG_ID_LINEAR_REGRESSION = 1;

    Button btnSpectrometer;
    Button btnLoad;
    FloatingActionButton fabInfo;
    ImageButton ibtnExit;

    /**
     * Read once in onCreate from GlobalData; when true, the absorbance/transmittance and linear
     * regression menu picks show a demo alert instead of a dialog.
     */
    boolean isDemoVersion;

    /**
     * Set true when the storage permission is found held or is granted, and false when the request
     * is refused.
     */
    private boolean permissionStorage;

    /**
     * While true, short taps toggle an item's selection instead of opening it; it is reset to
     * false each time a dialog is prepared and whenever the last selected item is unselected.
     */
    private boolean modeMultipleSelect = false; //indica si se esta en modo de seleccion multiple de los items
    /**
     * Reassigned to whichever dialog's list is being prepared, so it always refers to the list of
     * the dialog shown most recently.
     */
    private ListView dialog_ListView;
    /**
     * Marks a load pick that may be waiting on a permission answer; onRequestPermissionsResult
     * reopens the spectrum dialog only while it is true.
     */
    private boolean fabLoadClicked = false;
    /**
     * Set after a popup pick; removeOptionsSelected clears all three flags first, so at most one
     * is true. The spectrum and abs/trans flags choose the database query and the viewer that a
     * tapped item opens.
     */
    private boolean optionSpectrumSelected = false;
    private boolean optionAbsTransSelected = false;
    private boolean optionLinearRegressionSelected = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen is requested before setContentView so that the layout is first drawn without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_menu);

        // The demo flag also changes the subtitle text, and it gates two of the popup options
        // below.
        isDemoVersion = ((GlobalData) this.getApplication()).isDemoVersion();
        if (isDemoVersion) {
            TextView txtViewSubtitle = (TextView) findViewById(R.id.txtSubtitle);
            txtViewSubtitle.setText("1er Taller Andino de Instrumentación de bajo costo");
        }


        //************** PROPORCION PARA EL TAMAÑO DE LA PANTALLA ****
        //ajuste de las dimensiones(ancho y alto) de la pantalla en el dispositivo android
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The metrics are raw pixels of the default display; they feed the rectangle sizes, the
        // shared ApplicationData and the logo height.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int altoPantalla = displaymetrics.heightPixels;
        int anchoPantalla = displaymetrics.widthPixels;

        // Must run before any screen that reads baseRect or altoRect from GlobalData is started.
        this.setProportionalWHRect(anchoPantalla, altoPantalla);
        // One ApplicationData for the whole app, shared by the screens that follow.
        if (((GlobalData) this.getApplication()).getApplicationData() == null) {
            ((GlobalData) this.getApplication()).setApplicationData(new ApplicationData(altoPantalla, anchoPantalla));
        }
        //***********************************************************

        ImageView imageSpectraUPB = (ImageView) findViewById(R.id.imageViewSpectraUPB);
        // The logo takes a fifth of the screen height: 1920 px high gives 384 px.
        imageSpectraUPB.getLayoutParams().height = altoPantalla / 5;


        // The about screen is started without finishing this one, so back returns to the menu.
        fabInfo = (FloatingActionButton) findViewById(R.id.fabInfo);
        fabInfo.setVisibility(View.VISIBLE);
        fabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentInfo = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intentInfo);
            }
        });

        // Exit asks for confirmation; one listener serves both buttons and acts only on the
        // positive one.
        ibtnExit = (ImageButton) findViewById(R.id.ibtnExit);
        ibtnExit.setVisibility(View.VISIBLE);
        ibtnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // finish() closes the screen and System.exit(0) then ends the whole
                            // process, so no other activity of the app survives a confirmed exit.
                            finish();
                            System.exit(0);
                        }
                    }
                };

                new AlertDialog.Builder(MenuActivity.this).setMessage("Are you sure you want to exit?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
            }
        });

        // Capture starts at SelectPartActivity, and finish() removes the menu from the back stack.
        btnSpectrometer = (Button) findViewById(R.id.btnSpectrometer);
        btnSpectrometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), SelectPartActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // The load button opens the popup of saved-content options instead of a screen.
        btnLoad = (Button) findViewById(R.id.btnLoad);
        btnLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPopupGoToNextActivity();
            }
        });
    }

    /**
     * Builds the popup anchored under btnLoad from menu_start_menu; each pick first resets the
     * option flags, then sets the one matching the item and either shows a dialog or asks for
     * permission.
     */
    private void setPopupGoToNextActivity() {
        PopupMenu popup = new PopupMenu(this, btnLoad);
        popup.getMenuInflater().inflate(R.menu.menu_start_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Clearing first keeps an earlier pick from steering the dialog; fabLoadClicked is
                // raised so that a later grant reopens the dialog.
                removeOptionsSelected();
                fabLoadClicked = true;


                //verificando o solicitando permisos
                boolean permission = false;
                // Runtime permissions exist only from API 23 (M); on older systems the manifest
                // grant applies, so permission is taken as held.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) permission = true;
                } else permission = true;

                switch (item.getItemId()) {
                    // Spectrum pick: with permission it clears fabLoadClicked and shows the dialog
                    // now. Without it, the request's result callback shows the dialog, and
                    // optionSpectrumSelected is still set then, so the right query runs.
                    case R.id.item_spectrometer_start: {

                        optionSpectrumSelected = true;
                        if (permission) {
                            fabLoadClicked = false;

                            showDialog(CUSTOM_DIALOG_ID);
                        } else requestPermissions();
                        return true;
                    }
                    case R.id.item_abs_trans_start: {

                        // The abs/trans option follows the same permission path as spectra, but in
                        // the demo version it only shows the demo alert and sets no flag.
                        if (isDemoVersion) util.showAlertDemo(MenuActivity.this);
                        else {
                            optionAbsTransSelected = true;
                            if (permission) {
                                fabLoadClicked = false;

                                showDialog(CUSTOM_DIALOG_ID);
                            } else requestPermissions();
                        }
                        return true;
                    }

                    // Linear regression equations come only from the database, so this option
                    // opens its dialog without checking the storage permission.
                    case R.id.item_linear_regression_start: {
                        if (isDemoVersion) util.showAlertDemo(MenuActivity.this);
                        else {
                            optionLinearRegressionSelected = true;
                            showDialog(CUSTOM_DIALOG_ID_LINEAR_REGRESSION);
                        }
                    }
                    // Each branch returns true to mark the menu click as handled.
                    return true;
                    default:
                        return true;
                }
            }
        });
        popup.show();
    }

    /**
     * OpenCV is initialised on every resume so that later screens find the native library loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //#### OPENCV #####
        BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
            // A SUCCESS status is only logged; other statuses go to BaseLoaderCallback's default
            // handling.
            @Override
            public void onManagerConnected(int status) {
                switch (status) {

                    case LoaderCallbackInterface.SUCCESS: {
                        Log.i("####OPENCV_ok ", "OpenCV loaded successfully");
                    }
                    break;
                    default: {
                        super.onManagerConnected(status);
                    }
                    break;
                }
            }
        };
        // initDebug tries the native library packed in the app. If that fails, initAsync binds to
        // the OpenCV Manager for version 3.1.0 and reports the outcome through the callback above.
        if (!OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_1_0, this, mLoaderCallback);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
        }
    }

    /**
     * Called by the managed-dialog mechanism only the first time an id is shown; the Dialog is
     * then kept and reused, so content that changes between shows is set in onPrepareDialog. An
     * unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case CUSTOM_DIALOG_ID:
                // Both dialogs close on back or on an outside touch, which leaves the option flags
                // as they were.
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialoglayout);
                dialog.setTitle("Select a spectrum");
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                break;
            case CUSTOM_DIALOG_ID_LINEAR_REGRESSION:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_select_equation);
                dialog.setTitle("Select a equation");
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showDialog display. It queries the database again and replaces the adapter
     * and every listener, so the list reflects deletions and the current option flags.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        modeMultipleSelect = false;
        switch (id) {
            case CUSTOM_DIALOG_ID: {
                try {
                    // Final copy of the dialog so the delete-confirmation listener can dismiss it.
                    final Dialog dialogMain = dialog;
                    dialog_ListView = (ListView) dialog.findViewById(R.id.dialoglist);

                    // Each query returns three parallel arrays: [0] names, [1] directory paths,
                    // [2] types, matched by index. The first call is the default, replaced only
                    // when the abs/trans option is set.
                    final DBHelper mydb = new DBHelper(this);
                    String[][] namesPathType = mydb.getNamePathTypeSpectrometerWithoutAbsTrans();
                    if (optionSpectrumSelected)
                        namesPathType = mydb.getNamePathTypeSpectrometerWithoutAbsTrans();
                    else if (optionAbsTransSelected)
                        namesPathType = mydb.getNamePathTypeSpectrometerOnlyAbsTrans();

                    TextView txtEmpty = (TextView) dialog.findViewById(R.id.txtEmpty);

                    // The empty message depends on the database row count, before the
                    // file-existence filter below.
                    if (namesPathType[0].length == 0)
                        txtEmpty.setVisibility(View.VISIBLE);
                    else
                        txtEmpty.setVisibility(View.INVISIBLE);

                    // Keeps only the rows whose image file still exists on storage, so the list
                    // does not offer entries whose files are gone.
                    String[][] arrayOfNamesPathTypeVerified = createVerifiedArrayOfNamesAndPaths(namesPathType[0], namesPathType[1], namesPathType[2]);

                    // The adapter holds the filtered parallel arrays, so a list position indexes
                    // the same entry in all three.
                    final PhotoFileList adapter = new PhotoFileList(this, arrayOfNamesPathTypeVerified[0], arrayOfNamesPathTypeVerified[1], arrayOfNamesPathTypeVerified[2]);
                    dialog_ListView.setAdapter(adapter);

                    // Delete stays hidden until a long press starts multi-selection.
                    final Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // On Yes, the database rows of the selected names are
                                        // removed first, then the files at the selected paths.
                                        // After that the flags are cleared and the dialog closes,
                                        // so the next show is prepared again.
                                        mydb.deleteDataSpectrometerNames(adapter.getSelectedNames());
                                        deletePhotosSpectra(adapter.getSelectedPaths());

                                        modeMultipleSelect = false;//regresando afalso porque ya no se esta seleccionando mas items
                                        //restablecer la selccion de las opciones
                                        removeOptionsSelected();
                                        dialogMain.dismiss();
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                            // The prompt shows how many items are selected, e.g. 3 selections give
                            // "Do you want to delete 3 item(s)".
                            builder.setMessage("Do you want to delete " + adapter.sizeSelected() + " item(s)").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
                        }
                    });


                    // A long press enters multi-selection, shows delete and toggles the pressed
                    // item. If that leaves zero selected, the mode ends and delete hides again.
                    // Returning true consumes the press, so no click follows it.
                    dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            modeMultipleSelect = true;//putting on true because the mode of multiple selection was enabled
                            btnDelete.setVisibility(View.VISIBLE);

                            if (adapter.isSelectedPosition(position)) {
                                adapter.unsetSelected(position);
                                adapter.notifyDataSetChanged();

                                if (adapter.getSizeOfSelected() == 0) {
                                    modeMultipleSelect = false;//putting on false because the last one item not selected was unselected
                                    btnDelete.setVisibility(View.INVISIBLE);
                                }

                            } else {
                                adapter.setSelected(position);
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    });

                    // Outside multi-selection a tap opens the item; inside it a tap toggles
                    // selection exactly as a long press does.
                    dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            if (modeMultipleSelect) {     //yes is pressing
                                if (adapter.isSelectedPosition(position)) {
                                    adapter.unsetSelected(position);
                                    adapter.notifyDataSetChanged();

                                    if (adapter.getSizeOfSelected() == 0) {
                                        modeMultipleSelect = false;//putting on false because the last one item not selected was unselected
                                        btnDelete.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    adapter.setSelected(position);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                //caputrar información en el item select
                                String completePathOfSelect = adapter.getCompletePathIndex(position);
                                String nameOfSelect = adapter.getNamePhotoIndex(position);
                                String typeOfSelect = adapter.getTypeIndex(position);

                                Toast.makeText(MenuActivity.this, nameOfSelect + " loaded", Toast.LENGTH_SHORT).show();

                                // The still-set option flag picks the viewer, which is why
                                // removeOptionsSelected runs only after this branch. Spectra go to
                                // ContentPhotoActivity with path, name and type extras.
                                if (optionSpectrumSelected) {
                                    Intent intentContent = new Intent(getApplicationContext(), ContentPhotoActivity.class);
                                    intentContent.putExtra("path", completePathOfSelect);
                                    intentContent.putExtra("name", nameOfSelect);
                                    intentContent.putExtra("type", typeOfSelect);
                                    startActivity(intentContent);
                                } else if (optionAbsTransSelected) {
                                    // Abs/trans entries open PhotoAbsTransActivity without a type
                                    // extra; isContentMode true tells it the content is fixed, not
                                    // updated live.
                                    Intent intentContent = new Intent(getApplicationContext(), PhotoAbsTransActivity.class);
                                    intentContent.putExtra("path", completePathOfSelect);
                                    intentContent.putExtra("name", nameOfSelect);
                                    intentContent.putExtra("isContentMode", true);//decirle a la siguiente actividad que el contenido no se actualizarará dinamicamente
                                    startActivity(intentContent);
                                    dialog.dismiss();
                                }

                                //restablecer la selccion de las opciones
                                removeOptionsSelected();

                                // Dismissing here keeps the dialog from showing over the viewer
                                // when the user comes back.
                                dialog.dismiss();
                            }
                        }
                    });


                } catch (Exception e) {
                    // Any exception while reading the database or storage ends in this alert
                    // instead of a crash, and the list may then be left unfilled.
                    showErrorMessageAndContinue("Storage error", "Please ensure that the app has the required permission to read/write external storage");
                }
            }
            break;
            // The equation dialog reads three parallel arrays, [0] names and two detail columns,
            // and shows them without any file check.
            case CUSTOM_DIALOG_ID_LINEAR_REGRESSION: {
                final Dialog dialogMainLR = dialog;
                try {
                    dialog_ListView = (ListView) dialog.findViewById(R.id.dialoglistEquation);

                    final DBHelper mydbLR = new DBHelper(this);
                    String[][] namesEquationDetails = mydbLR.getNameEquationDetail();
                    TextView txtEmptyLR = (TextView) dialog.findViewById(R.id.txtEmpty);
                    // The empty message depends on the number of equation names returned.
                    if (namesEquationDetails[0].length == 0)
                        txtEmptyLR.setVisibility(View.VISIBLE);
                    else
                        txtEmptyLR.setVisibility(View.INVISIBLE);
                    final EquationList adapterLR = new EquationList(this, namesEquationDetails[0], namesEquationDetails[1], namesEquationDetails[2]);
                    dialog_ListView.setAdapter(adapterLR);

                    final Button btnDeleteLR = (Button) dialog.findViewById(R.id.btnDelete);
                    btnDeleteLR.setVisibility(View.INVISIBLE);
                    btnDeleteLR.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // On Yes, only database rows of the selected names are
                                        // removed; the toast reads the selection count after the
                                        // dismiss.
                                        mydbLR.deleteDataEquationsNames(adapterLR.getSelectedNames());
                                        modeMultipleSelect = false;//regresando afalso porque ya no se esta seleccionando mas items
                                        dialogMainLR.dismiss();
                                        Toast.makeText(MenuActivity.this, adapterLR.sizeSelected() + " item(s) deleted", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                            builder.setMessage("Do you want to delete " + adapterLR.sizeSelected() + " item(s)").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
                        }
                    });


                    // Same toggle rules as the spectrum list: the long press enters
                    // multi-selection and shows delete, and emptying the selection ends it.
                    dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            modeMultipleSelect = true;//putting on true because the mode of multiple selection was enabled
                            btnDeleteLR.setVisibility(View.VISIBLE);

                            if (adapterLR.isSelectedPosition(position)) {
                                adapterLR.unsetSelected(position);
                                adapterLR.notifyDataSetChanged();

                                if (adapterLR.getSizeOfSelected() == 0) {
                                    modeMultipleSelect = false;//putting on false because the last one item not selected was unselected
                                    btnDeleteLR.setVisibility(View.INVISIBLE);
                                }

                            } else {
                                adapterLR.setSelected(position);
                                adapterLR.notifyDataSetChanged();
                            }
                            return true;
                        }
                    });

                    // A tap outside multi-selection loads the equation by its name from the
                    // database and opens LinearRegressionActivity with its data.
                    dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            if (modeMultipleSelect) {     //yes is pressing
                                if (adapterLR.isSelectedPosition(position)) {
                                    adapterLR.unsetSelected(position);
                                    adapterLR.notifyDataSetChanged();

                                    if (adapterLR.getSizeOfSelected() == 0) {
                                        modeMultipleSelect = false;//putting on false because the last one item not selected was unselected
                                        btnDeleteLR.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    adapterLR.setSelected(position);
                                    adapterLR.notifyDataSetChanged();
                                }
                            } else {
                                //caputrar información en el item select
                                String name = adapterLR.getNameIndex(position);

                                //read from db
                                DataEquation selectDataEquation = mydbLR.getDataEquation(name);

                                //send information to LinearRegressionActivity
                                Intent intentLinearRegression = new Intent(getApplicationContext(), LinearRegressionActivity.class);
                                // The equation's reference values are stored as doubles and sent
                                // as float arrays through util's converter; contentMode true opens
                                // the regression screen on saved data, with units and wavelength
                                // passed along.
                                intentLinearRegression.putExtra("contentMode", true);
                                intentLinearRegression.putExtra("xReferences", util.convertArrayDoubleToArrayFloat( selectDataEquation.getXReferences()) );
                                intentLinearRegression.putExtra("yReferences", util.convertArrayDoubleToArrayFloat( selectDataEquation.getYReferences()) );
                                intentLinearRegression.putExtra("units", selectDataEquation.getUnits());
                                intentLinearRegression.putExtra("wavelength", selectDataEquation.getWavelength());

                                startActivity(intentLinearRegression);

                                Toast.makeText(MenuActivity.this, "Linear regression " + name + " loaded", Toast.LENGTH_SHORT).show();

                                // The dialog closes after the regression screen starts, so
                                // returning shows the bare menu.
                                dialog.dismiss();
                            }
                        }
                    });


                } catch (Exception e) {
                    showErrorMessageAndContinue("Storage error", "Please ensure that the app has the required permission to read/write external storage");
                }
            }
        }
    }

    /**
     * Walks the three parallel arrays and keeps only the triples whose file exists, in their
     * original order. The full path is the path joined directly to the name, so each path must end
     * with a separator. For example, names {a.jpg, b.jpg} with paths {/d/, /d/} where only
     * /d/a.jpg exists give {{a.jpg}, {/d/}, {type of a}}. Empty input gives three empty arrays,
     * and the path and type arrays must be at least as long as the names.
     */
    private String[][] createVerifiedArrayOfNamesAndPaths(String[] arrayNames, String[] arrayPaths, String[] arrayTypes) {
        List<String> listVerifiedNames = new ArrayList<>();
        List<String> listVerifiedPaths = new ArrayList<>();
        List<String> listVerifiedTypes = new ArrayList<>();
        for (int i = 0; i < arrayNames.length; i++) {
            String completePath = arrayPaths[i] + arrayNames[i];
            File imgFile = new File(completePath);
            if (imgFile.exists()) {
                listVerifiedNames.add(arrayNames[i]);
                listVerifiedPaths.add(arrayPaths[i]);
                listVerifiedTypes.add(arrayTypes[i]);
            }
        }
        // The result keeps the query's layout, with names at [0], paths at [1] and types at [2],
        // so callers index both alike.
        String[][] allData = new String[3][];
        String[] namePhotos = new String[listVerifiedNames.size()];
        namePhotos = listVerifiedNames.toArray(namePhotos);

        String[] dataPaths = new String[listVerifiedPaths.size()];
        dataPaths = listVerifiedPaths.toArray(dataPaths);

        String[] dataTypes = new String[listVerifiedTypes.size()];
        dataTypes = listVerifiedTypes.toArray(dataTypes);

        allData[0] = namePhotos;
        allData[1] = dataPaths;
        allData[2] = dataTypes;

        return allData;
    }

    /**
     * Deletes the file at the given path; File.delete's boolean result is ignored, so a missing
     * file or a refused delete passes silently.
     */
    public void deletePhotoSpectrum(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * Deletes the paths one by one; a failure on one does not stop the rest.
     */
    public void deletePhotosSpectra(String[] paths) {
        for (int i = 0; i < paths.length; i++)
            deletePhotoSpectrum(paths[i]);
    }

    /**
     * Shows a titled alert that only its Ok button closes, since it is not cancelable; Ok just
     * dismisses it.
     */
    public void showErrorMessageAndContinue(String title, String errorMessage) {

        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        AlertDialog.Builder dlg = new AlertDialog.Builder(MenuActivity.this);
        dlg.setTitle(title);
        dlg.setMessage(errorMessage);
        dlg.setCancelable(false);
        dlg.setPositiveButton("Ok", buttonClickListener);
        dlg.create();
        dlg.show();
    }

    /**
     * Resets all three option flags; it runs before each new popup pick, after an item is opened,
     * and after a spectrum delete.
     */
    public void removeOptionsSelected() {
        optionAbsTransSelected = false;
        optionLinearRegressionSelected = false;
        optionSpectrumSelected = false;
    }

    /**
     * Handles the answer to the storage request made by requestPermissions. Only the first grant
     * result is checked, because exactly one permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("Permission", "Request");
        // Builds a text summary of the request code, the permission names and the grant codes.
        String result = "request Code = " + requestCode + ";  ";
        for (int i = 0; i < permissions.length; i++)
            result = result + "p" + i + " = " + permissions[i] + ", ";
        result = result + ";  ";
        for (int i = 0; i < grantResults.length; i++)
            result = result + " granResult" + i + " = " + grantResults[i] + ",";

        // An empty grant array, as from an interrupted request, counts as a refusal. A grant
        // reopens the spectrum dialog only when a load pick is waiting, and that pick's option
        // flag is still set.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionStorage = true;
            if (fabLoadClicked) {
                fabLoadClicked = false;
                showDialog(CUSTOM_DIALOG_ID);
            }
        } else {
            permissionStorage = false;

            // On refusal, the blocking alert's Ok clears the pending load pick, so a later grant
            // alone does not open a dialog.
            DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (fabLoadClicked) fabLoadClicked = false;
                }
            };

            AlertDialog.Builder dlg = new AlertDialog.Builder(MenuActivity.this);
            dlg.setTitle("Can not continue");
            dlg.setMessage("The app can not continue without write external storage permission");
            dlg.setCancelable(false);
            dlg.setPositiveButton("Ok", buttonClickListener);
            dlg.create();
            dlg.show();
        }
    }

    private void requestPermissions() {
        // Storage Permissions
        int PERMISSION_ALL = 1;
        // Only WRITE_EXTERNAL_STORAGE is requested, with request code 1. If it is already held no
        // request is made, so no result callback follows.
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasPermissions(MenuActivity.this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(MenuActivity.this, PERMISSIONS, PERMISSION_ALL);
        } else permissionStorage = true;
    }

    /**
     * Returns false at the first permission not granted. Below API 23, with a null context or
     * array, or with no permissions given, it returns true.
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

    private void setProportionalWHRect(int w, int h) {
        ////ajuste de las dimensiones(ancho y alto) de la pantalla en el dispositivo android
        int baseRect = w / util.partOfWSurface;
        // Integer division truncates, so the stored rectangle sizes are whole fractions of the
        // screen width and height that later screens read from GlobalData.
        int altoRect = h / util.partOfHSurface;

        ((GlobalData) this.getApplication()).setBaseRect(baseRect);
        ((GlobalData) this.getApplication()).setAltoRect(altoRect);
    }

    /**
     * Back goes through the exit button, so it always asks for confirmation and a Yes ends the
     * process.
     */
    @Override
    public void onBackPressed() {
        ibtnExit.performClick();
    }
}
