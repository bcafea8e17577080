/*
 * Installs click handlers on floating action buttons: one opens a dialog whose switches read and
 * write line-visibility flags in a VisualizationRegister, or shows the demo alert instead, and the
 * other asks for confirmation before releasing the camera and ending the process. Both methods
 * only set up listeners; the work happens when the user taps.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;

import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.VisualizationRegister;
import edu.dalremex.researchelisapro.SpectraUPB.util;

public class UtilComponents {
    /**
     * The cast needs the button to sit in a CoordinatorLayout, otherwise it throws
     * ClassCastException. Each click builds a fresh dialog, so the switches always start from the
     * register's current values.
     */
    public static void setFabConfigChart( FloatingActionButton fabConfigChart, final Context context, final VisualizationRegister visualizationRegister, int topMargin, final boolean containCollageLine, final boolean isDemoVersion ) {
        fabConfigChart.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)fabConfigChart.getLayoutParams();
        params.setMargins(0, topMargin,0,0);
        fabConfigChart.setLayoutParams(params);
        fabConfigChart.bringToFront();
        fabConfigChart.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if ( isDemoVersion ) {
                    util.showAlertDemo(context);
                } else {
                    final Dialog dialog = new Dialog(context);
                    dialog.setContentView(R.layout.dialog_config_line_visualizer);
                    dialog.setTitle("Options");
                    Switch switchGreen = (Switch) dialog.findViewById(R.id.switchGreen);
                    Switch switchGray = (Switch) dialog.findViewById(R.id.switchGray);
                    Switch switchRed = (Switch) dialog.findViewById(R.id.switchRed);
                    Switch switchBlue = (Switch) dialog.findViewById(R.id.switchBlue);
                    Switch switchCollage = (Switch) dialog.findViewById(R.id.switchCollage);
                    // INVISIBLE keeps the collage switch's space in the layout; without a collage
                    // line it is neither set nor given a listener.
                    if (!containCollageLine) {
                        switchCollage.setVisibility(View.INVISIBLE);
                    }
                    // The switches are set before their listeners are attached, so loading the
                    // current state does not write back to the register.
                    switchGreen.setChecked(visualizationRegister.isGreenLineEnabled());
                    switchGray.setChecked(visualizationRegister.isGrayLineEnabled());
                    switchRed.setChecked(visualizationRegister.isRedLineEnabled());
                    switchBlue.setChecked(visualizationRegister.isBlueLineEnabled());
                    if (containCollageLine) {
                        switchCollage.setChecked(visualizationRegister.isCollageLineLineEnabled());
                    }
                    // Each toggle writes to the register at once; there is no cancel, and OK only
                    // closes the dialog.
                    switchGreen.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            visualizationRegister.setGreenLineEnable(isChecked);
                        }
                    });
                    switchGray.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            visualizationRegister.setGrayLineEnable(isChecked);
                        }
                    });
                    switchBlue.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            visualizationRegister.setBlueLineEnable(isChecked);
                        }
                    });
                    switchRed.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            visualizationRegister.setRedLineEnable(isChecked);
                        }
                    });
                    if (containCollageLine) {
                        switchCollage.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                visualizationRegister.setCollageLineLineEnable(isChecked);
                            }
                        });
                    }
                    Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * On Yes the camera is released first, when a helper is given, because System.exit ends the
     * process right after finish is requested.
     */
    public static void setExitButton( FloatingActionButton fabExit, final Activity activity, final Context context, final CameraImageHelper cameraImageHelper ) {
        fabExit.setVisibility(View.VISIBLE);
        fabExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                if (cameraImageHelper != null) {
                                    cameraImageHelper.releaseCamera();
                                }
                                activity.finish();
                                System.exit(0);
                                break;

                            // No leaves the dialog to close with nothing else done.
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(MessageList.sureExit).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });
    }
}
