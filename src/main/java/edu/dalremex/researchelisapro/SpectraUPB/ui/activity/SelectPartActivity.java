/*
 * Fullscreen camera screen where the user sets up a selection rectangle over the live preview
 * before moving on to the spectrometer screen. onCreate asks for the camera permission, then
 * builds a SelectPartController and a CameraImageHelper that share the application's
 * ApplicationData and the same camera surface, and wires buttons to rotate the rectangle,
 * autofocus, open the menu, continue or exit. When the permission result arrives, a grant restarts
 * this activity through its own intent, while a refusal shows a dialog that leads to the menu. The
 * menu, continue and exit buttons stop the preview or release the camera before leaving.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.controller.activity.SelectPartController;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.CameraImageHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.MessageList;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerCamera;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.ISelectPartActivity;

public class SelectPartActivity extends AppCompatActivity implements ISelectPartActivity, IListenerCamera {
    private static String TAG = "SelectPartActivity";

    SelectPartController selectPartController;
    CameraImageHelper cameraImageHelper;
    SurfaceView transparentView;
    SurfaceView cameraView;
    ImageView cutImage;
    FloatingActionButton fabGoMenu;

    /**
     * Set true when the camera permission is already held at request time or is granted in the
     * result callback, and false when it is refused.
     */
    boolean permissionCamera = false;
    /**
     * Becomes true once a permission result has been handled.
     */
    boolean userAnswered = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_select_part);

        // The permission request is asynchronous, so construction carries on below either way;
        // onRequestPermissionsResult later restarts or leaves the screen.
        requestPermissions();

        // ApplicationData comes from the Application object, so the controller, the camera helper
        // and the next screen all see the same rectangle and calibration state.
        ApplicationData applicationData = ((GlobalData) getApplication()).getApplicationData();

        cameraView =  findViewById(R.id.surfaceView1);
        cutImage = findViewById(R.id.ViewRecorte);
        transparentView =  findViewById(R.id.TransparentView);
        // The controller gets both the overlay surface and the camera surface, while the camera
        // helper below draws on the same camera surface.
        selectPartController = new SelectPartController(this, this, applicationData, transparentView, cameraView);
        cameraImageHelper = new CameraImageHelper(this, applicationData, this, cameraView, cutImage);

        cameraImageHelper.unlockAutoImageValues();

        FloatingActionButton fabRotateRect =  findViewById(R.id.fabRotateRect);
        fabRotateRect.setVisibility(View.VISIBLE);
        fabRotateRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPartController.turnRect();
            }
        });

        FloatingActionButton fabFocus =  findViewById(R.id.fabFocus);
        fabFocus.setVisibility(View.VISIBLE);
        fabFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraImageHelper.autofocus(0f,0f);
            }
        });


        fabGoMenu =  findViewById(R.id.fabMenu);
        fabGoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentMenu = new Intent(getApplicationContext(), MenuActivity.class);
                // The preview is stopped before the menu starts, and finish() removes this screen
                // from the back stack, so Back from the menu does not return here.
                cameraImageHelper.stopPreviewCamera();
                startActivity(intentMenu);
                finish();
            }
        });

        FloatingActionButton fab =  findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from stopping the camera or starting the next activity is only
                // logged, and the user stays on this screen.
                try {
                    cameraImageHelper.cancelAutofocusCamera();
                    cameraImageHelper.stopPreviewCamera();

                    //Aqui el estado loading
                    Toast.makeText(SelectPartActivity.this, MessageList.loading, Toast.LENGTH_SHORT).show();
                    // SpectrometerActivity builds its own CameraImageHelper over the same shared
                    // ApplicationData.
                    Intent intentAnalysis = new Intent(getApplicationContext(), SpectrometerActivity.class);
                    startActivity(intentAnalysis);
                    finish();
                }
                catch (Exception ex){
                    Log.d(TAG,"error start AnalysisActivity");
                }
            }
        });

        FloatingActionButton fabExit =  findViewById(R.id.fabExit);
        fabExit.setVisibility(View.VISIBLE);
        fabExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The camera is fully released, not just its preview stopped,
                                // because System.exit(0) ends the process right after.
                                cameraImageHelper.releaseCamera();
                                SelectPartActivity.this.finish();
                                System.exit(0);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // "No" only closes the dialog.
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(SelectPartActivity.this);
                // Both buttons share one listener, and the which argument tells them apart.
                builder.setMessage(MessageList.sureExit).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void imageFromCamera(Bitmap image) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("Permission","Request");
        String result = "request Code = "+requestCode +";  ";
        for (int i = 0; i < permissions.length; i++) {
            result += "p"+i+" = "+permissions[i]+", ";
        }

        result += ";  ";
        for (int i = 0; i < grantResults.length; i++) {
            result += " granResult"+i+" = "+grantResults[i]+",";
        }
        // Only request code 1 is ever sent, and the default branch handles any code.
        switch (requestCode) {
            default: {
                // Now analyze what the request is and if we were served
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We granted access
                    permissionCamera = true;
                    // Finishing and restarting with the same intent runs onCreate again, this time
                    // with the permission held. Only grantResults[0] is checked, because CAMERA is
                    // the only permission requested.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else {
                    // No access: tell the user and go back to the menu
                    permissionCamera = false;

                    // Dismissing the dialog sends the user to the menu and closes this screen.
                    DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    };

                    /* Create the dialog box to display to the user */
                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    dlg.setTitle("Can not start");
                    dlg.setMessage("The app can not continue without camera permission");
                    // The dialog cannot be cancelled, so "Ok" and its move to the menu is the only
                    // way out.
                    dlg.setCancelable(false);
                    dlg.setPositiveButton("Ok", buttonClickListener);
                    dlg.create();
                    dlg.show();

                }
                // Set that we've come back from a request
                // for permissions to true
                userAnswered = true;
                break;
            }
        }

    }

    private void requestPermissions(){
        // Request code 1 is the code handled by the default branch of onRequestPermissionsResult.
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {
                Manifest.permission.CAMERA
        };

        // The system prompt appears only if a permission is missing. Otherwise the flag is set at
        // once and no result callback follows.
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }
        else {
            permissionCamera = true;
        }
    }

    /**
     * Returns false at the first permission not granted. It returns true below API 23, where
     * runtime checks are skipped, when context or permissions is null, and for an empty list,
     * since the loop never runs.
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

    @Override
    public void onBackPressed() {
        // Back acts like the menu button: it stops the preview, opens MenuActivity and finishes
        // this screen.
        fabGoMenu.performClick();
    }
}
