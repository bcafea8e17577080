/*
 * Shows the back camera's live preview under a transparent overlay on which a capture rectangle is
 * drawn, and on every preview frame crops the region under that rectangle and shows it stretched
 * to screen width in an ImageView. Touch drags the rectangle, pinch rescales it and buttons rotate
 * it, focus the camera on it, or hand the camera and rectangle to SpectrometerActivity through
 * ApplicationData and intent extras. The rectangle is kept in overlay pixels, and
 * wTransparent/hTransparent (overlay) and wCamera/hCamera (preview surface) convert it to camera
 * coordinates. The order is: onCreate requests permission and opens the camera, surfaceCreated
 * binds it, both surfaceChanged callbacks size the views and place the rectangle, and then
 * onPreviewFrame draws the crop.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.RectangleSelector;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.MenuActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SpectrometerActivity;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Implements the autofocus, preview-frame, surface and touch callbacks, so this one instance
 * receives all of them.
 */
public class MainActivity extends AppCompatActivity implements
        android.hardware.Camera.AutoFocusCallback, android.hardware.Camera.PreviewCallback, SurfaceHolder.Callback,
        OnTouchListener {
    private static final String TAG = "**";
    /**
     * Null when no camera could be opened or after releaseCamera; getCameraInstance fills it again
     * in surfaceCreated or in the OpenCV loader callback.
     */
    private Camera mCamera;
    private SurfaceView surfaceView, transparentView;
    private SurfaceHolder mHolder, holderTransparent;
    /**
     * Capture rectangle in overlay pixels. Drag and pinch change its fields in place, while
     * rotation and the overlay's surfaceChanged replace it.
     */
    private Rect rectCaptura;
    /**
     * Origin for drag deltas; it advances only when a move is accepted.
     */
    private Point puntero; // puntero final

    /**
     * Sized in surfaceCreated from the preview size and again in surfaceChanged from the surface
     * size. dibujarImagenRecortadaRGB reads it with wCamera as the row stride.
     */
    private int[] pixels;
    private ImageView recorteView;
    /**
     * Both pairs stay zero until their surfaceChanged runs; onPreviewFrame waits for the camera
     * pair, and getRealValue divides by the overlay pair.
     */
    private int wCamera, hCamera, wTransparent,
            hTransparent;
    /**
     * ratio is wCamera/hCamera and is matched exactly in setPictureSize. proporcion comes from
     * GlobalData and sets the enlarged crop's height as a fraction of screen width, which is also
     * the top band the rectangle may not enter.
     */
    private double ratio, proporcion;
    private Paint paint;
    private Canvas canvas;
    private ScaleGestureDetector SGD;
    /**
     * Cumulative pinch factor, clamped by ScaleListener to 0.3..1.5 and always applied to
     * baseRect/altoRect rather than to the current size.
     */
    private float escala = 1.0f;

    /**
     * Display size. The width sets the enlarged crop's width, and the height is the bottom anchor
     * used by the rotate fallback.
     */
    private int altoPantalla;
    private int anchoPantalla;
    private boolean surfaceTransparentCreated;

    private Size previewSize;
    private byte[] buffer;
    boolean rectTocado = false;
    /**
     * Long and short sides of the unscaled rectangle. They keep these defaults until
     * setProportionalWHRect derives them from the preview surface.
     */
    private int baseRect = 800;
    private int altoRect = 60;
    private boolean rectIsHorizontal = true;
    /**
     * Index of the last back-facing camera getCameraInstance tried to open; -1 before any attempt.
     */
    static int idCamera = -1;

    //permisos
    boolean permissionCamera = false;
    boolean permissionStorage = false;
    boolean isRequestActive = false;
    /**
     * Set true once onRequestPermissionsResult has run, whichever answer was given.
     */
    boolean userAnswered = false;
    FloatingActionButton fab;
    FloatingActionButton fabGoMenu;

    boolean isRotate = false;

    /**
     * Puts only the rectangle's four values into the intent, and releases the camera before
     * SpectrometerActivity is started.
     */
    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            System.out.println("##### FOTO TOMADA");
            camera.startPreview();
            Intent intentAnalysis = new Intent(getApplicationContext(),
                    SpectrometerActivity.class);
            intentAnalysis.putExtra("rectX", rectCaptura.x);
            intentAnalysis.putExtra("rectY", rectCaptura.y);
            intentAnalysis.putExtra("rectWidth", rectCaptura.width);
            intentAnalysis.putExtra("rectHeight", rectCaptura.height);
            releaseCamera();
            startActivity(intentAnalysis);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        requestPermissions();

        //Obtencion de camara
        proporcion = ((GlobalData) this.getApplication()).getProporcion();


        // Returns null when no back camera opens, for example before permission is granted;
        // surfaceCreated tries again later.
        mCamera = getCameraInstance();
        // Create our Preview view and set it as the content of our activity.
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        recorteView = (ImageView) findViewById(R.id.ViewRecorte);

        mHolder = surfaceView.getHolder();
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.

        mHolder.addCallback(this);
        // surfaceChanged registers this callback again after rebinding, so frames arrive even when
        // the camera opens later.
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
        }
        // deprecated setting, but required on Android versions prior to 3.0
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        transparentView = (SurfaceView) findViewById(R.id.TransparentView);
        surfaceTransparentCreated = false;
        holderTransparent = transparentView.getHolder();
        // The overlay is transparent and placed above the preview, so DrawFocusRect's outline sits
        // over the live image.
        holderTransparent.setFormat(PixelFormat.TRANSPARENT);

        transparentView.setZOrderOnTop(true);
        // Drags on the preview surface are sent to onTouch; the overlay draws the rectangle but
        // does not receive these touches.
        surfaceView.setOnTouchListener(MainActivity.this);

        holderTransparent.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceTransparentCreated = false;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceTransparentCreated = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                wTransparent = width;
                hTransparent = height;
                Log.d(TAG, "transparent: " + wTransparent + "x" + hTransparent);
                RectangleSelector rectangleSelector = ((GlobalData) getApplication())
                        .getApplicationData().getRectangleSelector();
                if (rectangleSelector != null) {
                    // A rectangle saved in ApplicationData takes precedence, along with its
                    // orientation.
                    rectCaptura = new Rect(rectangleSelector.getRectX(), rectangleSelector.getRectY(),
                            rectangleSelector.getRectWidth(), rectangleSelector.getRectHeight());
                    rectIsHorizontal = rectangleSelector.isHorizontal();
                } else {

                    // With no rectangle saved in ApplicationData, a default one is centred on the
                    // overlay. For example, width 1080 and baseRect 800 give x = 140.
                    rectCaptura = new Rect((width / 2) - baseRect / 2,
                            (height / 2) - altoRect / 2, baseRect,
                            altoRect);
                }
                //puntero inicial... son los mismos valores
                puntero = new Point((width / 2), (height / 2));

                // The first drawing of the rectangle happens here, once the overlay size is known.
                DrawFocusRect(rectCaptura.x, rectCaptura.y, rectCaptura.x
                                + rectCaptura.width, rectCaptura.y + rectCaptura.height,
                        Color.BLUE);
            }
        });
        // deprecated setting, but required on Android versions prior to 3.0
        holderTransparent.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Pinch events reach this detector from both onTouch and onTouchEvent.
        SGD = new ScaleGestureDetector(this, new ScaleListener());
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        altoPantalla = displaymetrics.heightPixels;
        anchoPantalla = displaymetrics.widthPixels;
        Log.d(TAG, "Pantalla: " + anchoPantalla + "x" + altoPantalla);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview is stopped and the camera stored in ApplicationData instead of
                // being released, together with the rectangle and its orientation.
                try {
                    mCamera.cancelAutoFocus();
                    mCamera.stopPreview();
                    ApplicationData applicationData = ((GlobalData) getApplication())
                            .getApplicationData();
                    applicationData.setCamera(mCamera);
                    Toast.makeText(MainActivity.this, "Loading...", Toast.LENGTH_SHORT).show();
                    // The selector is created once with the overlay size, and on later presses
                    // only its rectangle and orientation are updated.
                    if (applicationData.getRectangleSelector() == null) {
                        applicationData.setRectangleSelector(
                                new RectangleSelector(wTransparent, hTransparent));
                    }
                    applicationData.getRectangleSelector().setRectXYWH(rectCaptura.x, rectCaptura.y,
                            rectCaptura.width, rectCaptura.height);
                    applicationData.getRectangleSelector().setIsHorizontal(rectIsHorizontal);
                    Intent intentAnalysis = new Intent(getApplicationContext(),
                            SpectrometerActivity.class);
                    intentAnalysis.putExtra("rectX", rectCaptura.x);
                    intentAnalysis.putExtra("rectY", rectCaptura.y);
                    intentAnalysis.putExtra("rectWidth", rectCaptura.width);
                    intentAnalysis.putExtra("rectHeight", rectCaptura.height);
                    intentAnalysis.putExtra("rectIsHorizontal", rectIsHorizontal);

                    // The focus distances are only logged.
                    float f[] = new float[3];
                    mCamera.getParameters().getFocusDistances(f);
                    Log.w("***Autofocus Main", "F = " + f[0] + "," + f[1] + "," + f[2]);
                    startActivity(intentAnalysis);

                    finish();
                } catch (Exception e) {
                    Log.d(TAG, "error start AnalysisActivity");
                }
            }
        });

        FloatingActionButton fabFocus = (FloatingActionButton) findViewById(R.id.fabFocus);
        fabFocus.setVisibility(View.VISIBLE);
        fabFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The focus area comes from rectCaptura, so the (0,0) arguments do not move it.
                MainActivity.this.autofocus(0,0);
            }
        });


        FloatingActionButton fabRotateRect = (FloatingActionButton) findViewById(R.id.fabRotateRect);
        fabRotateRect.setVisibility(View.VISIBLE);
        fabRotateRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Horizontal to vertical: width and height are swapped. The same top-left corner
                // is tried first, then a position raised by the old width so that the new bottom
                // sits at the old top, and otherwise the rectangle is pinned to the screen bottom
                // without a check. Example: a 1920-tall overlay, y = 1700 and width 800 fail at
                // 1700+800, so y = 900 is tried next.
                if (rectIsHorizontal) {
                    if (evaluarPuntosRectangulo(rectCaptura.x,
                            rectCaptura.y, rectCaptura.height,
                            rectCaptura.width)) {
                        rectCaptura = new Rect(rectCaptura.x,
                                rectCaptura.y, rectCaptura.height,
                                rectCaptura.width);
                    } else if (evaluarPuntosRectangulo(rectCaptura.x,
                            rectCaptura.y - rectCaptura.width,
                            rectCaptura.height, rectCaptura.width)) {
                        rectCaptura = new Rect(rectCaptura.x,
                                rectCaptura.y - rectCaptura.width,
                                rectCaptura.height, rectCaptura.width);

                    } else {
                        rectCaptura = new Rect(rectCaptura.x, altoPantalla - 1
                                - rectCaptura.width, rectCaptura.height,
                                rectCaptura.width);
                    }
                    rectIsHorizontal = false;
                } else {
                    // Vertical to horizontal: the same corner is tried first.
                    if (evaluarPuntosRectangulo(rectCaptura.x,
                            rectCaptura.y, rectCaptura.height,
                            rectCaptura.width)) {
                        rectCaptura = new Rect(rectCaptura.x,
                                rectCaptura.y, rectCaptura.height,
                                rectCaptura.width);
                    } else {
                        // Otherwise the turned rectangle is moved left by its new width, but not
                        // past the overlay's left edge.
                        rectCaptura = new Rect(Math.max(0, rectCaptura.x
                                - rectCaptura.height), rectCaptura.y,
                                rectCaptura.height, rectCaptura.width);
                    }
                    rectIsHorizontal = true;
                }
                
                // Every rotation is redrawn immediately, because the overlay is only painted on
                // demand.
                DrawFocusRect(rectCaptura.x, rectCaptura.y, rectCaptura.x
                                + rectCaptura.width, rectCaptura.y + rectCaptura.height,
                        Color.BLUE);
            }
        });


        FloatingActionButton fabExit = (FloatingActionButton) findViewById(R.id.fabExit);
        fabExit.setVisibility(View.VISIBLE);
        fabExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Yes releases the camera, finishes the activity and then ends the
                            // whole process with System.exit.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                releaseCamera();
                                MainActivity.this.finish();
                                System.exit(0);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Are you sure you want to exit?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });

        fabGoMenu = (FloatingActionButton) findViewById(R.id.fabMenu);
        fabGoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentMenu = new Intent(getApplicationContext(), MenuActivity.class);
                // The camera is released before MenuActivity starts, unlike the next button, which
                // keeps it for SpectrometerActivity.
                releaseCamera();
                startActivity(intentMenu);
                finish();
            }
        });

    }

    /**
     * Cancels any focus run, switches to FOCUS_MODE_AUTO, sets one focus area of weight 1000
     * around the rectangle's centre when the device supports focus areas, and starts a focus run
     * whose result goes to onAutoFocus.
     */
    public void autofocus(float x, float y) {
        if (mCamera != null) {
            mCamera.cancelAutoFocus();

            float xPosCenter = x;
            float yPosCenter = y;

            // Focus area centred on the capture rectangle
            android.graphics.Rect rectSelect = convertSelectRectFocus();

            android.graphics.Rect meteringRectSelect = this.calculateTapArea(
                    xPosCenter, yPosCenter, 1.5f);

            Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> mylist = new ArrayList<Camera.Area>();
                mylist.add(new Camera.Area(rectSelect, 1000));
                parameters.setFocusAreas(mylist);
            }

            try {
                // setParameters throws a RuntimeException for values the device refuses; it is
                // caught here, and no focus run starts then.
                mCamera.setParameters(parameters);

                mCamera.autoFocus(this);

            } catch (Exception e) {
                Log.w("***Autofocus", "Error set parameters - " + e);
            }
        }

    }

    // Maps the centre of the capture rectangle to camera area coordinates (-1000..1000)
    private android.graphics.Rect convertSelectRectFocus() {
        int halfSide = 100;
        int xPosCenter = rectCaptura.x + rectCaptura.width / 2;
        int yPosCenter = rectCaptura.y + rectCaptura.height / 2;

        // Multiplying before dividing keeps integer precision. Example: wCamera 1080 with centre x
        // 540 gives 2000*540/1080 - 1000 = 0. wCamera and hCamera must already be set by
        // surfaceChanged, since an int division by zero throws.
        int varX = (2000 * xPosCenter / wCamera) - 1000;
        int varY = (2000 * yPosCenter / hCamera) - 1000;

        // The clamps keep the whole 200-unit square inside -1000..1000. For example varX 950
        // becomes 900, giving 800..1000.
        if (varX - halfSide < -1000) {
            varX = (halfSide - 1000);
        } else if (varX + halfSide > 1000) {
            varX = (1000 - halfSide);
        }

        if (varY - halfSide < -1000) {
            varY = (halfSide - 1000);
        } else if (varY + halfSide > 1000) {
            varY = (1000 - halfSide);
        }
        android.graphics.Rect result = new android.graphics.Rect(varX-halfSide,varY-halfSide,varX+halfSide,varY+halfSide);
        Log.w("***Rect = ", result.toShortString());
        return result;
    }

    /**
     * Builds a square of side 100*coefficient (150 for 1.5) whose top-left is clamped into the
     * preview surface. The new Matrix is the identity, so mapRect leaves the square unchanged.
     * Example: x = y = 0 gives left = clamp(-75, 0, w-150) = 0, so the result is 0,0,150,150.
     */
    private android.graphics.Rect calculateTapArea(float x, float y,
                                                   float coefficient) {
        Matrix matrix = new Matrix();
        int areaSize = Float.valueOf(100 * coefficient).intValue();

        int left = clamp((int) x - areaSize / 2, 0, wCamera - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, hCamera - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        matrix.mapRect(rectF);

        return new android.graphics.Rect(Math.round(rectF.left),
                Math.round(rectF.top), Math.round(rectF.right),
                Math.round(rectF.bottom));
    }

    /**
     * max is checked first, so when max < min any x above max returns max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }


    @Override
    public void onResume() {
        super.onResume();

        // OpenCV is only set up when a camera was opened. initDebug looks for the library bundled
        // in the app; otherwise initAsync goes through OpenCV Manager, whose success callback
        // reopens the camera if it is null by then. getCutPhoto needs the library loaded.
        if (mCamera != null) {
            //OpenCV

            BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
                @Override
                public void onManagerConnected(int status) {
                    switch (status) {
                        case LoaderCallbackInterface.SUCCESS:
                            if (mCamera == null) {
                                mCamera = getCameraInstance();
                            }

                            break;
                        default:
                            super.onManagerConnected(status);
                            break;
                    }
                }
            };

            if (!OpenCVLoader.initDebug()) {
                Log.d("OpenCV",
                        "Internal OpenCV library not found. Using OpenCV Manager for initialization");
                OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_1_0,
                        this, mLoaderCallback);
            } else {
                Log.d("OpenCV", "OpenCV library found inside package. Using it!");

            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen frees the camera; on return surfaceCreated opens it again. The next
        // button hands it on to SpectrometerActivity and finishes, so it is kept then.
        if (!isFinishing()) {
            releaseCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The order is stop preview, detach the frame callback, release, then null, so a second call
     * does nothing and the getters know to reopen.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first, so a pinch both rescales the rectangle and passes
        // through the drag logic below.
        SGD.onTouchEvent(event);
        Point punteroActual;
        int xOffset = 0;
        int yOffset = 0;
        // Get the location of the finger
        double relX = event.getX() - xOffset;
        double relY = event.getY() - yOffset;
        // Process only the first finger
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: // click
                // The down point becomes the drag origin. The rectangle does not have to be under
                // the finger for it to move.
                Point punteroAux = new Point(relX, relY);

                rectTocado = true;
                puntero = punteroAux;

                break;
            case MotionEvent.ACTION_UP: // click
                if (rectTocado) {
                    rectTocado = false;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                int pointerCount = event.getPointerCount();
                // Running the pointers
                for (int i = 0; i < pointerCount; ++i) {
                    pointerIndex = i;
                    // Get the pointer ID
                    pointerId = event.getPointerId(pointerIndex);

                    // Only pointer id 0 moves the rectangle. The shift is the finger's move since
                    // the last accepted point. Example: puntero (500,900) and finger (520,880)
                    // move the rectangle by +20,-20. A rejected move leaves puntero behind, so the
                    // delta keeps growing until a position fits.
                    if (pointerId == 0) {
                        punteroActual = new Point(relX, relY);
                        int difX = (int) (punteroActual.x - puntero.x);
                        int difY = (int) (punteroActual.y - puntero.y);

                        int nuevaPosX = rectCaptura.x + difX;
                        int nuevaPosY = rectCaptura.y + difY;

                        if (evaluarPuntosRectangulo(nuevaPosX, nuevaPosY,
                                rectCaptura.width, rectCaptura.height)) {
                                rectCaptura.x = rectCaptura.x + difX;
                                rectCaptura.y = rectCaptura.y + difY;
                                puntero = punteroActual;
                        }
                    }
                }
                break;
        }
        // Redrawn after every event; returning true keeps the rest of the gesture coming to this
        // listener.
        DrawFocusRect(rectCaptura.x, rectCaptura.y, rectCaptura.x
                        + rectCaptura.width, rectCaptura.y + rectCaptura.height,
                Color.BLUE);

        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.w("***Format preview", mCamera.getParameters().getPreviewFormat() + "");//Debe ser 17
        // Frames are ignored until surfaceChanged has sized the surface. buffer holds the latest
        // frame for dibujarImagenRecortada.
        if (wCamera != 0 && hCamera != 0) {
            buffer = data;
            Size s = camera.getParameters().getPreviewSize();

            dibujarImagenRecortada();
        }
    }

    /**
     * Copies the rectangle row by row from pixels, treated as a row-major ARGB image wCamera wide.
     * Example: wCamera 1080 with the rectangle at (140,930) starts row 0 at index 1080*930+140.
     * The rectangle must lie inside the w*h array.
     */
    public void dibujarImagenRecortadaRGB() {
        int i = 0;
        int[] selection = new int[rectCaptura.width * rectCaptura.height];
        int yIni = rectCaptura.y;

        for (int j = 0; j < rectCaptura.height; j++) {
            int pointerY = wCamera * yIni;
            int xIni = rectCaptura.x;

            for (int k = 0; k < rectCaptura.width; k++) {
                selection[i] = pixels[pointerY + xIni + k];
                i += 1;
            }
            yIni++;
        }
        Bitmap bitmapCut = Bitmap.createBitmap(selection, rectCaptura.width, rectCaptura.height, Bitmap.Config.ARGB_8888);
        Bitmap bitmapBig = getCutVideoImage(bitmapCut);
        recorteView.setImageBitmap(bitmapBig);
        recorteView.setVisibility(View.VISIBLE);
        recorteView.bringToFront();
    }

    /**
     * The pipeline is: crop the frame, pass it through util.getRotateBitmap when vertical, stretch
     * to screen width, then show it on top of the other views.
     */
    public void dibujarImagenRecortada() {
        Bitmap bitmapCortado = getPartVideoImage(buffer);

        if (!rectIsHorizontal) {
            bitmapCortado = util.getRotateBitmap(bitmapCortado);
        }

        Bitmap bitmapAgrandado = getCutVideoImage(bitmapCortado);
        recorteView.setImageBitmap(bitmapAgrandado);
        recorteView.setVisibility(View.VISIBLE);
        recorteView.bringToFront();

    }

    /**
     * Output size is screen width by width*proporcion truncated; for example 1080 and 0.25 give
     * 1080x270. The false argument turns off filtering when scaling.
     */
    public Bitmap getCutVideoImage(Bitmap imagenRecortada) {
        int nuevoWidth = anchoPantalla;
        int nuevoHeigth = (int) ((double) nuevoWidth * proporcion);
        return Bitmap.createScaledBitmap(imagenRecortada, nuevoWidth, nuevoHeigth, false);

    }

    /**
     * The frame is read as NV21 at the current preview size, and only the rectangle is compressed
     * to a JPEG at quality 100, which is then decoded back into a Bitmap. Overlay coordinates
     * become preview pixels through getRealValue; for example x 140 on a 1080-wide overlay with a
     * 1920-wide preview becomes 140*1920/1080 = 248.
     */
    private Bitmap getPartVideoImage(byte[] data) {
        // Initialization
        Camera.Size s;
        s = mCamera.getParameters().getPreviewSize();
        YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, s.width, s.height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new android.graphics.Rect(getRealValue("x", rectCaptura.x, s.width), getRealValue("y", rectCaptura.y, s.height),
                        getRealValue("x", rectCaptura.x + rectCaptura.width, s.width), getRealValue("y", rectCaptura.y + rectCaptura.height, s.height)),
                100, baos);

        // Getting a part of full photo
        return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());

    }

    /**
     * Accepts a position only when all four corners lie inside the overlay and the top edge is at
     * or below yEstatico, the enlarged crop's height. OpenCV's Rect.contains excludes the right
     * and bottom edge, so a rectangle ending exactly at wTransparent is refused.
     */
    private boolean evaluarPuntosRectangulo(int nuevaPosX, int nuevaPosY,
                                            int width, int height) {
        boolean estaDentro = true;
        Rect rectMatriz = new Rect(0, 0, wTransparent, hTransparent);
        Point[] puntos = {new Point(nuevaPosX, nuevaPosY),
                new Point(nuevaPosX, nuevaPosY + height),
                new Point(nuevaPosX + width, nuevaPosY + height),
                new Point(nuevaPosX + width, nuevaPosY)};

        int xEstatico = anchoPantalla;
        int yEstatico = (int) (xEstatico * proporcion);


        for (int k = 0; k < puntos.length; k++) {
            if (!rectMatriz.contains(puntos[k])) {
                estaDentro = false;
                break;
            }
            if (nuevaPosY < yEstatico) {
                estaDentro = false;
                break;
            }
        }

        return estaDentro;

    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touches outside the preview view still reach the pinch detector.
        SGD.onTouchEvent(motionEvent);
        return true;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            Log.w("***FOCUS", "SUCCESS!");
        } else {
            Log.w("***FOCUS", "No...");
        }
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: escala 1.2 on a horizontal 800x60 base gives 960x72; with centre (540,960)
            // the new corner is (60,924). The size is rebuilt from the base sides and the centre
            // is kept. When the position is refused the rectangle stays as it was, but escala
            // keeps the new value.
            escala *= detector.getScaleFactor();
            escala = Math.max(0.3f, Math.min(escala, 1.5f));
            int nuevaWidth, nuevaHeight;
            int puntoMedioX = rectCaptura.x + rectCaptura.width / 2;
            int puntoMedioY = rectCaptura.y + rectCaptura.height / 2;
            if (rectIsHorizontal) {
                nuevaWidth = (int) (baseRect * escala);
                nuevaHeight = (int) (altoRect * escala);
            } else {
                nuevaWidth = (int) (altoRect * escala);
                nuevaHeight = (int) (baseRect * escala);
            }

            int nuevaRectX = puntoMedioX - nuevaWidth / 2;
            int nuevaRectY = puntoMedioY - nuevaHeight / 2;

            if (evaluarPuntosRectangulo(nuevaRectX, nuevaRectY, nuevaWidth,
                    nuevaHeight)) {

                rectCaptura.width = nuevaWidth;
                rectCaptura.height = nuevaHeight;
                rectCaptura.x = nuevaRectX;
                rectCaptura.y = nuevaRectY;
            }
            return true;
        }
    }

    private void DrawFocusRect(float RectLeft, float RectTop, float RectRight,
                               float RectBottom, int color) {

        // The whole overlay is cleared before each stroke, so only one rectangle is ever visible.
        // This needs the overlay surface to exist, which surfaceTransparentCreated tracks.
        canvas = holderTransparent.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(3);
        canvas.drawRect(RectLeft, RectTop, RectRight, RectBottom, paint);
        holderTransparent.unlockCanvasAndPost(canvas);
    }

    /**
     * Crops with getPartPhoto, copies the result to a mutable ARGB_8888 bitmap, converts it to a
     * Mat, resizes it to screen width by width*proporcion and converts it back. sectionEstatico
     * only supplies the target Size. The OpenCV library must already be loaded.
     */
    private Bitmap getCutPhoto(byte[] bytes) {
        Bitmap bmp = getPartPhoto(bytes);

        Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Mat matCorte = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);

        Utils.bitmapToMat(bmp32, matCorte);

        // Redimensionando
        int xEstatico = anchoPantalla;
        int yEstatico = (int) (xEstatico * proporcion);
        Mat sectionEstatico = new Mat(yEstatico, xEstatico, matCorte.type());
        Imgproc.resize(matCorte, matCorte, sectionEstatico.size());
        Bitmap bitmapImagen = Bitmap.createBitmap(matCorte.width(),
                matCorte.height(), Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(matCorte, bitmapImagen);

        return bitmapImagen;
    }

    private Bitmap getPartPhoto(byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // All four values are scaled from overlay pixels to the decoded image. Example: a width of
        // 800 on a 1080 overlay with a 4000-wide photo gives 800*4000/1080 = 2962.
        int realWidth = getRealValue("x", rectCaptura.width, bitmap.getWidth());
        int realHeight = getRealValue("y", rectCaptura.height, bitmap.getHeight());

        int realxRect = getRealValue("x", rectCaptura.x, bitmap.getWidth());
        int realyRect = getRealValue("y", rectCaptura.y, bitmap.getHeight());
        int[] pixels = new int[realWidth * realHeight];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        System.out.println("##### bitmap: Width = " + bitmap.getWidth()
                + "  Height = " + bitmap.getHeight());
        System.out.println("##### OLD: W = " + rectCaptura.width + "  H = "
                + rectCaptura.height + "X = " + rectCaptura.x + "Y = "
                + rectCaptura.y);
        System.out.println("##### nWidth = " + realWidth + "  nHeight = "
                + realHeight + "nX = " + realxRect + "nY = "
                + realyRect);

        // The local pixels array hides the field. Its row stride is realWidth, so the rows are
        // packed tightly into the new bitmap.
        bitmap.getPixels(pixels, 0, realWidth, realxRect, realyRect,
                realWidth, realHeight);

        return Bitmap.createBitmap(pixels, 0, realWidth, realWidth, realHeight,
                Bitmap.Config.ARGB_8888);
    }

    private int getRealValue(String eje, int valor, int propDestino) {
        int resultado = 0;
        if (eje.equals("x")) {
            // valor*propDestino/overlay size, truncated toward zero. An axis other than "x" or "y"
            // returns 0.
            resultado = (int) (((double) valor * propDestino) / ((double) wTransparent));
        } else if (eje.equals("y")) {
            resultado = (int) (((double) valor * propDestino) / ((double) hTransparent));
        }
        return resultado;
    }


    /**
     * A safe way to get an instance of the Camera object.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            CameraInfo cameraInfo = new CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            // The first back-facing camera that opens is kept, and idCamera holds its index.
            for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
                Camera.getCameraInfo( camIdx, cameraInfo );
                if ( c == null && cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK ) {
                    try {
                        idCamera = camIdx;
                        c = Camera.open( camIdx );
                    } catch ( RuntimeException e ) {
                        Log.e( TAG, "Camera failed to open: " + e.getLocalizedMessage() );
                    }
                }
            }
            // When no back camera opened, c is null and this call throws a NullPointerException;
            // the outer catch logs it and null is returned. Continuous-picture focus, when
            // supported, and a JPEG rotation of 90 are applied only when util.focusActivate is
            // set.
            Parameters params = c.getParameters();
            List<String> FocusModes = params.getSupportedFocusModes();
            if (util.focusActivate) {
                if ( FocusModes != null ) {
                    if ( FocusModes.contains( android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) ) {
                        Log.d( TAG, "SET FOCUS" );
                        params.setFocusMode( android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                    }
                }
                params.setRotation( 90 );
                c.setParameters( params );
            }

        } catch ( Exception e ) {
            Log.w( "***format", e );
        }
        return c; // returns null if camera is unavailable
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // This reopens the camera after onStop released it or after permission arrived.
            if ( mCamera == null ) {
                mCamera = getCameraInstance();
            }
            if ( mCamera != null ) {
                mCamera.setPreviewDisplay( holder );
                Parameters params = mCamera.getParameters();
                previewSize = params.getPreviewSize();
                System.out.println( "ROTATE previewSize. Height = " + previewSize.height + ", width = " + previewSize.width );
                // create the pixel palette
                pixels = new int[previewSize.width * previewSize.height];
                holder.setSizeFromLayout();

            }

        } catch ( IOException e ) {
            Log.d( TAG, "Error setting camera preview: " + e.getMessage() );
            showErrorDialogAndExit();
        }
    }

    /**
     * Its only button dismisses the dialog and calls System.exit, so the activity's lifecycle
     * callbacks do not run.
     */
    void showErrorDialogAndExit(){
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit( 0 );
            }
        };
        AlertDialog.Builder dlg = new AlertDialog.Builder( MainActivity.this );
        dlg.setTitle( "Camera error" );
        dlg.setMessage( "Please ensure that the app has the required permission to use camera" );
        dlg.setCancelable( false );
        dlg.setPositiveButton( "Ok", buttonClickListener );
        dlg.create();
        dlg.show();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int w, int h ) {

        // No surface means nothing to bind, so the preview is left stopped.
        if ( mHolder.getSurface() == null )

        {
        return;
    }


    // stopPreview is wrapped because the preview may not be running yet, and any error from it is
    // ignored.
    try {
        mCamera.stopPreview();
    } catch ( Exception e ) {

}

    try {
        // Surface size, not preview resolution, drives the rectangle size, ratio and the pixels
        // array. Example: 1080x1920 gives ratio 0.5625.
        wCamera = w;
        hCamera = h;

        //DETERMINA LAS PROPORCIONES DEL RECT INICIAL SEGUN EL TAMAÑO DE LA VISTA
        setProportionalWHRect( wCamera, hCamera );
        ratio = (double) wCamera / hCamera;

        pixels = new int[w * h];

        if ( !isRotate ) {
            isRotate = true;
        }
        Log.d( TAG,"Camera: " + wCamera + "x" + hCamera + " Ratio = " + ratio );
        // Important: Call startPreview() to start updating the preview
        mCamera.setPreviewDisplay( mHolder );
        mCamera.setPreviewCallback( this );

        Parameters params = mCamera.getParameters();
        mCamera.setParameters( params );

        List<String> FocusModes = params.getSupportedFocusModes();
        if ( util.focusActivate ) {
            if ( FocusModes != null ) {
                if ( FocusModes.contains( android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) ) {
                    Log.d( TAG, "SET FOCUS" );
                    params.setFocusMode( android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                }
            }
            mCamera.setParameters( params );
        }

        // Must follow ratio being set, since the picture size is matched against it.
        setPictureSize();

        mCamera.startPreview();

        // Initial position pointer
        puntero = new Point( w / 2, h / 2 );


    } catch (Exception e) {
        Log.d(TAG, "Error starting camera preview: " + e.getMessage());
    }

}


    /**
     * Divides the surface size by util.partOfWSurface and util.partOfHSurface and stores the
     * results in GlobalData. ScaleListener and the overlay's default rectangle read these fields.
     */
    private void setProportionalWHRect(int wCamera, int hCamera){
        baseRect = wCamera / util.partOfWSurface;
        altoRect = hCamera / util.partOfHSurface;


        ((GlobalData) this.getApplication()).setBaseRect(baseRect);
        ((GlobalData) this.getApplication()).setAltoRect(altoRect);

    }


    /**
     * Chooses from the supported preview sizes with the rule in determineBestSize.
     */
    public static Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        return determineBestSize( sizes );
    }

    /**
     * The same selection rule, applied to the supported picture sizes.
     */
    public static Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        return determineBestSize( sizes );
    }

    /**
     * The 16:9 test uses integer division, so it allows small errors. 1920x1080 gives 120 == 120
     * and passes, while 640x480 gives 40 vs 53 and fails. The widest match wins, and for equal
     * widths the first one is kept. With no match the first listed size is returned, and an empty
     * list throws IndexOutOfBoundsException.
     */
    protected static Camera.Size determineBestSize(List<Camera.Size> sizes) {
        Camera.Size bestSize = null;
        for ( Camera.Size currentSize : sizes ) {
            boolean isDesiredRatio = (currentSize.width / 16) == (currentSize.height / 9);
            boolean isBetterSize = (bestSize == null || currentSize.width > bestSize.width);

            if ( isDesiredRatio && isBetterSize ) {
                bestSize = currentSize;
            }
        }
        if ( bestSize == null ) {
            return sizes.get( 0 );
        }
        return bestSize;
    }

    /**
     * Sets the first supported picture size whose width/height equals ratio exactly as a double;
     * with no exact match the picture size is left unchanged. An empty list makes get(0) throw,
     * and surfaceChanged's catch handles that.
     */
    private void setPictureSize() {

        List<Camera.Size> resList = mCamera.getParameters()
                .getSupportedPictureSizes();
        int listNum = 0;
        int width = resList.get( listNum ).width;
        int height = resList.get( listNum ).height;

        Camera.Parameters params = mCamera.getParameters();

        for ( Camera.Size currentSize : resList ) {
            boolean isDesiredRatio = (currentSize.width / (double) currentSize.height == ratio);
            if ( isDesiredRatio ) {
                params.setPictureSize( currentSize.width, currentSize.height );
                mCamera.setParameters( params );
                Log.d( TAG, "Set picture size " + currentSize.width + "x" + currentSize.height );
                break;
            }
        }
    }

    /**
     * Reads an NV21 frame: a full Y plane of width*height bytes followed by interleaved V,U pairs,
     * one pair per 2x2 block, and writes opaque ARGB ints into rgb row by row.
     */
    void decodeYUV420SP( int[] rgb, byte[] yuv420sp, int width, int height ) {

        final int frameSize = width * height;

        for ( int j = 0, yp = 0; j < height; j++ ) {
            // Rows j and j+1 share a chroma row, which starts at frameSize + (j/2)*width.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for ( int i = 0; i < width; i++, yp++ ) {
                int y = (0xff & ( (int) yuv420sp[yp] )) - 16;
                if ( y < 0 )
                    y = 0;
                // A new V,U pair is read on even columns only, so two neighbouring pixels share
                // it.
                if ( (i & 1) == 0 ) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Each sum is clamped to 18 bits, and the packing keeps its top 8 bits. Example: a
                // Y byte of 235 with neutral chroma gives y = 219, 1192*219 = 261048, and
                // 261048>>10 = 254 for every channel.
                if ( r < 0 ) r = 0;
                else if ( r > 262143 ) r = 262143;
                if ( g < 0 ) g = 0;
                else if ( g > 262143 ) g = 262143;
                if ( b < 0 ) b = 0;
                else if ( b > 262143 ) b = 262143;

                rgb[yp] = 0xff000000 | ( (r << 6) & 0xff0000 ) | ( (g >> 2) & 0xff00 ) | ( (b >> 10) & 0xff );
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back releases the camera and finishes, without going through the exit dialog.
        releaseCamera();
        finish();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        Log.d( "Permission", "Request" );

        String r = "request Code = " + requestCode + ";  ";
        for ( int i = 0; i < permissions.length; i++ ) {
            r += "p" + i + " = " + permissions[ i ] + ", ";
        }
        r += ";  ";
        for ( int i = 0; i < grantResults.length; i++ ) {
            r += " granResult" + i + " = " + grantResults[ i ] + ",";
        }

        // Only CAMERA is requested, so index 0 is the camera result; an interrupted request
        // returns none and counts as a refusal. On grant the activity restarts so the camera
        // opens with permission.
        if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
            permissionCamera = true;
            Intent intent = getIntent();
            finish();
            startActivity( intent );
        } else {
            permissionCamera = false;

            DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent( getApplicationContext(), MenuActivity.class );
                    startActivity( intent );
                    finish();

                }
            };
            AlertDialog.Builder dlg = new AlertDialog.Builder( MainActivity.this );
            dlg.setTitle( "Can not start" );
            dlg.setMessage( "The app can not continue without camera permission" );
            dlg.setCancelable( false );
            dlg.setPositiveButton( "Ok", buttonClickListener );
            dlg.create();
            dlg.show();

        }
        userAnswered = true;
    }

    /**
     * Only CAMERA is requested, with code 1. The request is asynchronous, so onCreate goes on and
     * may open no camera until the restart that follows a grant.
     */
    private void requestPermissions() {
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {Manifest.permission.CAMERA};
        if ( !hasPermissions( this, PERMISSIONS ) ) {
            ActivityCompat.requestPermissions( this, PERMISSIONS, PERMISSION_ALL );

        } else {
            permissionCamera = true;
        }
    }

    /**
     * Returns true below Android M, or when context or permissions is null, without checking
     * anything; otherwise it returns false at the first permission not granted.
     */
    public static boolean hasPermissions( Context context, String... permissions ) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null ) {
            for ( String permission : permissions ) {
                if ( ActivityCompat.checkSelfPermission( context, permission ) != PackageManager.PERMISSION_GRANTED ) {
                    return false;
                }
            }
        }
        return true;
    }
}
