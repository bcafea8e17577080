/*
 * Shows the back camera's preview on a SurfaceView and, for each preview frame, crops the area
 * chosen with the RectangleSelector held in ApplicationData, scales it to the screen width and
 * hands it to the listener and to an ImageView. The camera is shared through ApplicationData:
 * surfaceCreated and onResume reuse the one stored there or open one and store it, and
 * releaseCamera clears both. Frames are handled only after surfaceChanged has recorded the surface
 * size; stopPreviewCamera and releaseCamera zero that size, so later frames are skipped. It also
 * sets a camera focus area from the selected rectangle, and locks or unlocks auto exposure and
 * white balance while recording the values in CameraRegister.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.CameraRegister;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.RectangleSelector;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class CameraImageHelper  implements SurfaceHolder.Callback,  Camera.PreviewCallback, Camera.AutoFocusCallback {
    /**
     * Gates the focus-mode and rotation settings in getCameraInstance; while false, a newly opened
     * camera keeps its default parameters.
     */
    private static boolean focusActivate = false;
    /**
     * Index of the back-facing camera that getCameraInstance last tried to open; -1 until a
     * back-facing camera is found.
     */
    static int idCamera = -1;
    private static String TAG = "CameraImageHelper";
    /**
     * Set when locking or unlocking auto values throws; surfaceCreated clears it when the surface
     * comes up again.
     */
    private boolean pendingChanges = false;

    SurfaceHolder cameraSurfaceHolder;
    SurfaceView cameraView;
    Camera camera;
    ApplicationData applicationData;
    IListenerCamera listenerCamera;
    Context context;

    /**
     * Surface size in pixels, written by surfaceChanged; zero means frames are ignored, and these
     * are the divisors getRealValue uses to map screen coordinates to preview coordinates.
     */
    int hSurface = 0;
    int wSurface = 0;
    /**
     * Shows the scaled crop of each preview frame.
     */
    ImageView cutView;


    /**
     * The camera taken from ApplicationData may be null here; surfaceCreated opens one then.
     * Registering this as the holder callback routes the surface lifecycle calls to this class.
     */
    public CameraImageHelper(Context context, ApplicationData applicationData, IListenerCamera listener, SurfaceView cameraView, ImageView cutImage) {
        this.context = context;
        this.cameraView = cameraView;
        this.cutView = cutImage;
        this.camera = applicationData.getCamera();
        this.cameraSurfaceHolder = this.cameraView.getHolder();
        this.cameraSurfaceHolder.addCallback(this);
        this.applicationData = applicationData;
        listenerCamera = listener;
    }


    /**
     * Reuses the camera stored in ApplicationData or opens the back camera and stores it, so every
     * holder of ApplicationData sees one instance. Only the display is attached here; the preview
     * is started in surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera == null) {
                if(applicationData.getCamera() == null) {
                    camera = getCameraInstance();
                    applicationData.setCamera(camera);
                }
                else
                {
                    camera = applicationData.getCamera();
                }
            }
            if (camera != null) {
                Camera.Parameters camParam = camera.getParameters();
                // The lock states and values are read only to print them.
                boolean autoexpLock = camParam.getAutoExposureLock();
                boolean autowhiteLock = camParam.getAutoWhiteBalanceLock();
                int valueExposure = camParam.getExposureCompensation();
                String valueWhite = camParam.getWhiteBalance();
                System.out.println("****  exp = " + autoexpLock + " [" + valueExposure + "]  ; white = " + autowhiteLock  + " [" + valueWhite + "]");

                camera.setPreviewDisplay(holder);
                if (pendingChanges) {
                    camParam.isAutoExposureLockSupported();
                    camParam.isAutoWhiteBalanceLockSupported();
                    pendingChanges = false;
                }

                // Lets the surface follow the view's layout size, which then arrives through
                // surfaceChanged.
                holder.setSizeFromLayout();
            }
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Restarts the preview on each size change: stop, record the size, attach the display and this
     * as frame callback, start. With a null camera both try blocks throw and are caught, so no
     * preview starts.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (cameraSurfaceHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception e){
            // tried to stop a non-existent preview
        }
        try {
            // The size is stored before startPreview, so the first frame already passes the
            // nonzero check in onPreviewFrame.
            hSurface = height;
            wSurface = width;
            camera.setPreviewDisplay(cameraSurfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        // Opens the first back-facing camera that opens. Every failure is logged, never thrown.
        Camera c = null;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
                Camera.getCameraInfo( camIdx, info );
                if ( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                    try {
                        // Set before Camera.open, so it holds the index tried whether or not the
                        // open succeeds.
                        idCamera = camIdx;
                        c = Camera.open( camIdx );
                        break;
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                    }
                }
            }
            Camera.Parameters params = c.getParameters();
            List<String> FocusModes = params.getSupportedFocusModes();
            // Continuous-picture focus is set only when the device lists it; setRotation applies
            // to captured pictures, not to preview frames.
            if ( focusActivate ) {
                if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    Log.d(TAG, "SET FOCUS");
                    params.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                }
                params.setRotation(90);
                c.setParameters(params);
            }
        } catch (Exception e){
            Log.w( "***format" , e);
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Stops frames but keeps the size, the callback and the open camera; surfaceChanged starts the
     * preview again.
     */
    public void onlyRelesePreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Order matters: stop the preview, zero the size so stray frames are skipped, detach the
     * callback, then release. Afterwards camera is null, here and in ApplicationData, and the
     * methods here do nothing until the next surfaceCreated opens a camera again.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            wSurface = 0;
            hSurface = 0;
            camera.setPreviewCallback(null);
            camera.release();        // release the camera for other applications
            camera = null;
            applicationData.setCamera(null);
        }
    }

    /**
     * Keeps the camera open; the zeroed size makes onPreviewFrame skip any frame still delivered
     * until surfaceChanged records a size again.
     */
    public void stopPreviewCamera() {
        if (camera != null) {
            camera.stopPreview();
            wSurface = 0;
            hSurface = 0;
        }
    }

    public void cancelAutofocusCamera() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    /**
     * Called for every preview frame once surfaceChanged has set this as preview callback.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (wSurface!=0 && hSurface!=0) {
            setImageFromCamera(data);
        }
    }
    /**
     * Pipeline per frame: crop the selected area, rotate it by 270 degrees when the selector is
     * not horizontal, scale it to the screen width, then give it to the listener and show it in
     * cutView.
     */
    private void setImageFromCamera(byte [] data){
        Bitmap bitmapCortado = getPartVideoImage(data);
        if(!applicationData.getRectangleSelector().isHorizontal()) {
            bitmapCortado = UtilGraphics.getRotateBitmap(bitmapCortado);
        }
        Bitmap bitmapAgrandado = getCutVideoImage(bitmapCortado);
        listenerCamera.imageFromCamera(bitmapAgrandado);
        setCutImageToCutView(bitmapAgrandado);
    }
    /**
     * Width is the screen width and height is width times the selector proportion, truncated; for
     * example 1080 and 0.25 give 1080 x 270. Filtering is off, so scaling picks nearest pixels.
     */
    private Bitmap getCutVideoImage(Bitmap imagenRecortada) {
        int nuevoWidth = applicationData.getScreenWidth();
        double widthDouble = nuevoWidth;
        double proportion = RectangleSelector.getProportion();
        int nuevoHeigth =  (int)(widthDouble * proportion);
        return Bitmap.createScaledBitmap(imagenRecortada, nuevoWidth, nuevoHeigth, false);
    }
    public void setCutImageToCutView(Bitmap image ){
        cutView.setImageBitmap(image);
        cutView.setVisibility(View.VISIBLE);
        cutView.bringToFront();
    }
    /**
     * Wraps the raw frame as NV21 at the preview size, JPEG-encodes at quality 100 only the
     * selected rectangle, and decodes the JPEG into a Bitmap. The rectangle corners are screen
     * coordinates mapped to preview coordinates; with a 1080-wide surface and 1920-wide preview,
     * rectX 540 becomes 960.
     */
    private Bitmap getPartVideoImage(byte[] data){
        Camera.Size s = camera.getParameters().getPreviewSize();
        YuvImage yuvimage=new YuvImage(
                data,
                ImageFormat.NV21,
                s.width,
                s.height,
                null);
        RectangleSelector rectSelector = applicationData.getRectangleSelector();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new android.graphics.Rect(
                getRealValue("x",rectSelector.getRectX(),s.width),
                getRealValue("y",rectSelector.getRectY(),s.height),
                getRealValue("x",(rectSelector.getRectX() + rectSelector.getRectWidth()),s.width),
                getRealValue("y",(rectSelector.getRectY() + rectSelector.getRectHeight()),s.height)
                ), 100, outStream);
        return BitmapFactory.decodeByteArray(outStream.toByteArray(), 0, outStream.size());
    }
    /**
     * Scales valor by propDestination over the surface size on the given axis and truncates; for
     * "y" with hSurface 1920, preview height 1080 and valor 100, 56.25 gives 56. Any axis other
     * than "x" or "y" returns 0.
     */
    private int getRealValue(String axis, int valor, int propDestination){
        int resultado = 0;
        if ( axis.equals("x") ){
            double valorDouble = valor;
            double destinationDouble = propDestination;
            double surfaceDouble = wSurface;
            double resParcial = ( valorDouble * destinationDouble ) / surfaceDouble;
            resultado = (int)resParcial;
        } else if ( axis.equals("y") ) {
            double valorDouble = valor;
            double destinationDouble = propDestination;
            double surfaceDouble = hSurface;
            double resParcial = ( valorDouble * destinationDouble ) / surfaceDouble;
            resultado = (int)resParcial;
        }
        return resultado;
    }

    /**
     * Acts only when a camera is already held. The loader callback is passed to initAsync only
     * when the bundled OpenCV is not found; when initDebug succeeds it never runs and the camera
     * stays as is.
     */
    public void onResume() {
        if (camera != null) {
            BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(context) {
                @Override
                public void onManagerConnected(int status) {
                    switch (status) {
                        case LoaderCallbackInterface.SUCCESS: {
                            // On a successful load the camera is taken from ApplicationData, or
                            // opened and stored there if none is held.
                            if (applicationData.getCamera() == null) {
                                camera = getCameraInstance();
                                applicationData.setCamera(camera);
                            } else {
                                camera = applicationData.getCamera();
                            }
                            break;
                        }
                        default: {
                            // Other status codes go to BaseLoaderCallback's own handling.
                            super.onManagerConnected(status);
                        }
                        break;
                    }
                }
            };
            if (!OpenCVLoader.initDebug()) {
                Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
                OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_1_0, context, mLoaderCallback);
            } else {
                Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            }
        }
    }

    /**
     * Cancels any running focus, switches to auto focus, and, where the device supports focus
     * areas, sets one area built by convertSelectRectFocus from the selected rectangle with weight
     * 1000, the top of the Camera.Area range. autoFocus then reports to onAutoFocus; errors are
     * logged.
     */
    public void autofocus( float xPos, float yPos ){
        if (camera != null) {
            camera.cancelAutoFocus();
            float xPosCenter = xPos;
            float yPosCenter = yPos;
            Rect touchRect = new Rect(-200, -200, 200, 200);
            Rect rectSelect = convertSelectRectFocus();

            final Rect targetFocusRect = calculateTapArea(xPosCenter, yPosCenter, 1.5f);

            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> mylist = new ArrayList<Camera.Area>();
                mylist.add(new Camera.Area(rectSelect, 1000));
                parameters.setFocusAreas(mylist);
            }

            try {
                camera.setParameters(parameters);
                camera.autoFocus( this );
            } catch (Exception e) {
                Log.w( "***Autofocus" , "Error set parameters - " + e);
            }
        }
    }

    // Maps the center of the selected rectangle to the camera focus coordinate space (-1000..1000)
    private Rect convertSelectRectFocus(){
        RectangleSelector rectSel = applicationData.getRectangleSelector();
        int side = 100;
        int xPosCenter = rectSel.getRectX() + ( rectSel.getRectWidth() / 2 );
        int yPosCenter = rectSel.getRectY() + ( rectSel.getRectHeight() / 2 );
        // Integer math maps 0..screen width to -1000..1000; on a 1080-wide screen a center at 540
        // gives 0 and a center at 1080 gives 1000.
        int varX  = ( 2000 * xPosCenter ) / applicationData.getScreenWidth() - 1000;
        int varY  = ( 2000 * yPosCenter ) / applicationData.getScreenHeight() - 1000;
        // Shifts the center so the 200-wide square stays inside -1000..1000; a center of 1000
        // becomes 900, giving edges 800 and 1000.
        if ( (varX - side) < -1000 ){
            varX = side - 1000;
        } else if ( (varX + side) > 1000 ) {
            varX = 1000 - side;
        }
        if ( (varY - side) < -1000 ){
            varY = side - 1000;
        } else if ( (varY + side) > 1000 ) {
            varY = 1000 - side;
        }
        Rect result = new Rect(
                (varX - side),
                (varY - side),
                (varX + side),
                (varY + side) );
        Log.w( "***Rect = ", result.toShortString() );
        return result;
    }

    /**
     * Builds a square of side 100 times coefficient, 150 for 1.5, centered on the tap and clamped
     * inside the screen; on a 1080 x 1920 screen a tap at (10, 500) gives left 0, top 425, so
     * Rect(0, 425, 150, 575). The new Matrix has no transform, so mapRect keeps screen pixels.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        Matrix matrix = new Matrix();
        float focusAreaSize = 100;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int left = clamp((int) x - areaSize / 2, 0, applicationData.getScreenWidth() - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, applicationData.getScreenHeight() - areaSize);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        matrix.mapRect(rectF);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Max is tested first, so if max is below min, values above max return max.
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

    /**
     * The focus result is not acted on.
     */
    @Override
    public void onAutoFocus( boolean success, Camera camera ) {

    }

    /**
     * Marks the register locked, then for each lock the device supports turns it on and records
     * the current exposure compensation or white balance in the register before applying the
     * parameters. The register is marked before setParameters, so it stays locked if that call
     * throws; any exception sets pendingChanges.
     */
    public void lockAutoImageValues() {
        if (camera != null) {
            try {
                int valueExposure = 0;
                String valueWhite = "";
                Camera.Parameters camParam = camera.getParameters();
                CameraRegister cameraRegister = applicationData.getCameraRegister();
                cameraRegister.lockValues();
                if (camParam.isAutoExposureLockSupported()) {
                    camParam.setAutoExposureLock(true);
                    valueExposure = camParam.getExposureCompensation();
                    cameraRegister.setValueExposure(camParam.getExposureCompensation());
                }
                if (camParam.isAutoWhiteBalanceLockSupported()) {
                    camParam.setAutoWhiteBalanceLock(true);
                    valueWhite = camParam.getWhiteBalance();
                    cameraRegister.setValueWhite(valueWhite);
                }
                boolean autoexpLock = camParam.getAutoExposureLock();
                boolean autowhiteLock = camParam.getAutoWhiteBalanceLock();
                camera.setParameters(camParam);
                System.out.println("**** START exp = " + autoexpLock + " [" + valueExposure + "]  ; white = " + autowhiteLock  + " [" + valueWhite + "]");
                pendingChanges = false;
            } catch (Exception e){
                pendingChanges = true;
            }
        }
    }

    /**
     * Marks the register unlocked, turns off each supported lock and applies the parameters; any
     * exception sets pendingChanges.
     */
    public void unlockAutoImageValues() {
        if (camera != null) {
            try {
                CameraRegister cameraRegister = applicationData.getCameraRegister();
                cameraRegister.unlockValues();
                Camera.Parameters camParam = camera.getParameters();
                if (camParam.isAutoExposureLockSupported()) {
                    camParam.setAutoExposureLock(false);
                }
                if (camParam.isAutoWhiteBalanceLockSupported()) {
                    camParam.setAutoWhiteBalanceLock(false);
                }
                camera.setParameters(camParam);
                pendingChanges = false;
            } catch (Exception e){
                pendingChanges = true;
            }
        }
    }
}
