/*
 * Exercises MainActivity, a camera preview over which a rectangle, the strip, is placed and cut
 * out. The tests cover the camera permission on entry, dragging, pinching and turning the strip,
 * focusing, releasing the camera, and handing camera and strip to SpectrometerActivity. started
 * registers a back camera, grants the permission and starts the menu before building the screen.
 * shown then gives the preview and overlay surfaces a size. camera and rect read the private
 * mCamera and rectCaptura fields. Frames arrive through the shadow camera's preview callback
 * followed by idle.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static edu.dalremex.researchelisapro.SpectraUPB.OldScreensFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.github.mikephil.charting.charts.LineChart;

import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.RectangleSelector;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.MenuActivity;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SpectrometerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity as PhotoFinalActivity's "Home" starts it, its preview shown. */
    private static MainActivity home() {
        return shown(started().get());
    }

    private static ActivityController<MainActivity> started() {
        // The camera is registered and permitted before setup, so creation finds the grant and
        // needs no request, unlike the entry test.
        registerBackCamera();
        grant(Manifest.permission.CAMERA);
        MenuActivity menu = startMenu();
        return Robolectric.buildActivity(MainActivity.class, new Intent(menu, MainActivity.class)).setup();
    }

    private static MainActivity shown(MainActivity main) {
        // The preview surface goes first and sets the smaller strip size; the turned-strip test
        // reverses the order to keep the 800 px default.
        showSurface((SurfaceView) main.findViewById(R.id.surfaceView1));
        showSurface((SurfaceView) main.findViewById(R.id.TransparentView));
        return main;
    }

    private static Camera camera(MainActivity main) {
        return ReflectionHelpers.getField(main, "mCamera");
    }

    private static org.opencv.core.Rect rect(MainActivity main) {
        return ReflectionHelpers.getField(main, "rectCaptura");
    }

    /** Job: the camera permission is asked on entry; a grant restarts the screen, a refusal leads to the menu. */
    @Test
    public void asksForTheCameraOnEntry() {
        // No grant is given here, so setup asks for the camera.
        registerBackCamera();
        MenuActivity menu = startMenu();
        Intent home = new Intent(menu, MainActivity.class);
        MainActivity refused = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // A refusal shows an alert whose OK leads to the menu.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ok(latestAlert());
        next(refused, MenuActivity.class);

        // The second screen receives the grant with the first request's code. It finishes and
        // starts a fresh MainActivity, which now finds the permission.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        grant(Manifest.permission.CAMERA);
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.isFinishing());
        next(granted, MainActivity.class);
    }

    /** Job: the strip is moved, turned and focused, and next hands camera and strip to a live SpectrometerActivity. */
    @Test
    public void nextHandsCameraAndStripToTheSpectrometer() {
        MainActivity main = home();
        Camera camera = camera(main);
        // A frame through the preview callback, then idle, makes the screen cut out the strip and
        // show it in ViewRecorte.
        shadowOf(camera).invokePreviewCallback(spectrumFrame(1, LINES));
        idle();
        assertNotNull("cut strip shown", ((ImageView) main.findViewById(R.id.ViewRecorte)).getDrawable());

        assertApart(main.findViewById(R.id.fabFocus), main.findViewById(R.id.fab), main.findViewById(R.id.fabRotateRect));
        View preview = main.findViewById(R.id.surfaceView1);
        org.opencv.core.Rect before = rect(main).clone();
        // The strip follows the finger's displacement: moving from (160, 235) to (170, 300) shifts
        // x by 10 and y by 65.
        touch(preview, MotionEvent.ACTION_DOWN, 160, 235);
        touch(preview, MotionEvent.ACTION_MOVE, 170, 300);
        touch(preview, MotionEvent.ACTION_UP, 170, 300);
        assertEquals(before.x + 10, rect(main).x);
        assertEquals(before.y + 65, rect(main).y);

        main.findViewById(R.id.fabRotateRect).performClick();
        // Turning swaps width and height.
        assertEquals("turned", before.width, rect(main).height);
        main.findViewById(R.id.fabFocus).performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        org.opencv.core.Rect chosen = rect(main).clone();
        // Next starts SpectrometerActivity with the same Camera object in the application data and
        // the strip at the chosen position. isHorizontal is false because the strip was turned
        // once.
        main.findViewById(R.id.fab).performClick();
        SpectrometerActivity spectrometer = next(main, SpectrometerActivity.class);
        assertSame(camera, app(spectrometer).getApplicationData().getCamera());
        RectangleSelector strip = strip(spectrometer);
        assertEquals(chosen, new org.opencv.core.Rect(strip.getRectX(), strip.getRectY(), strip.getRectWidth(), strip.getRectHeight()));
        assertFalse(strip.isHorizontal());

        // Once the spectrometer's surface has a size, a single frame fills its chart.
        showSurface((SurfaceView) spectrometer.findViewById(R.id.surfaceView1));
        deliverFrame(spectrometer, spectrumFrame(1, LINES));
        assertTrue(((LineChart) spectrometer.findViewById(R.id.chart)).getData().getDataSetByIndex(0).getEntryCount() > 0);
    }

    /** Job: a pinch scales the strip about its centre. */
    @Test
    public void pinchScalesTheStrip() {
        MainActivity main = home();
        View preview = main.findViewById(R.id.surfaceView1);
        org.opencv.core.Rect before = rect(main).clone();
        long down = SystemClock.uptimeMillis();
        // The first finger stays at x = 68 while the second goes down at 203 and moves out in 68
        // px steps to 950. The spread grows from 135 to 882 px, and integer halving allows the 1
        // px slack on the centre.
        pinch(preview, down, MotionEvent.ACTION_DOWN, 203);
        pinch(preview, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 203);
        for (int x = 270; x <= 1012; x += 68)
            pinch(preview, down, MotionEvent.ACTION_MOVE, x);
        assertTrue("grown: " + rect(main), rect(main).width > before.width);
        assertEquals(before.x + before.width / 2, rect(main).x + rect(main).width / 2, 1);
        assertEquals(before.y + before.height / 2, rect(main).y + rect(main).height / 2, 1);
    }

    /** Job: the menu button releases the camera and opens the menu; exit asks first. */
    @Test
    public void menuButtonReleasesTheCameraAndExitAsks() {
        MainActivity main = home();
        Camera camera = camera(main);
        // Exit asks first, and the negative answer leaves the screen running.
        main.findViewById(R.id.fabExit).performClick();
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.findViewById(R.id.fabMenu).performClick();
        assertTrue(shadowOf(camera).isReleased());
        next(main, MenuActivity.class);
    }

    /** Job: leaving the screen (home) frees the camera; back on it, the preview and the cut strip run again. */
    @Test
    public void leavingFreesTheCameraAndReturningOpensItAgain() {
        ActivityController<MainActivity> controller = started();
        MainActivity main = shown(controller.get());
        Camera camera = camera(main);
        // Pausing and stopping must release the camera. After restart and resume, the camera is
        // read again from the field and must be live and previewing. Its callback must also cut
        // the strip again into the cleared image.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());

        controller.restart().resume();
        shown(main);
        assertFalse(shadowOf(camera(main)).isReleased());
        assertTrue(shadowOf(camera(main)).isPreviewing());
        ((ImageView) main.findViewById(R.id.ViewRecorte)).setImageDrawable(null);
        shadowOf(camera(main)).invokePreviewCallback(spectrumFrame(1, LINES));
        idle();
        assertNotNull("cut strip shown", ((ImageView) main.findViewById(R.id.ViewRecorte)).getDrawable());
    }

    /** Rule: the default 800 px strip, turned upright, moved right and turned back, stays on the overlay and is cut. */
    @Test
    public void stripTurnedBackNearTheRightStaysOnTheOverlay() {
        MainActivity main = started().get();
        // The overlay's surface comes first, before the preview's sets the smaller strip size.
        showSurface((SurfaceView) main.findViewById(R.id.TransparentView));
        showSurface((SurfaceView) main.findViewById(R.id.surfaceView1));
        assertEquals(800, rect(main).width);
        main.findViewById(R.id.fabRotateRect).performClick();
        View preview = main.findViewById(R.id.surfaceView1);
        touch(preview, MotionEvent.ACTION_DOWN, 170, 1000);
        // After the turn, the 400 px drag to the right leaves x at 540. Turning back to 800 px
        // wide must keep the strip's right edge inside the preview.
        touch(preview, MotionEvent.ACTION_MOVE, 570, 1000);
        touch(preview, MotionEvent.ACTION_UP, 570, 1000);
        assertEquals(540, rect(main).x);

        main.findViewById(R.id.fabRotateRect).performClick();
        assertEquals(800, rect(main).width);
        assertTrue("on the overlay: " + rect(main), rect(main).x >= 0 && rect(main).x + 800 < preview.getWidth());
        shadowOf(camera(main)).invokePreviewCallback(spectrumFrame(1, LINES));
        idle();
        assertNotNull("cut strip shown", ((ImageView) main.findViewById(R.id.ViewRecorte)).getDrawable());
    }

    /** Job: started by the video calibration's back key, it shows the strip chosen before. */
    @Test
    public void backKeyOfTheVideoCalibrationOpensItOnTheChosenStrip() {
        AbsorvanceVideoCalibrationActivity video = videoCalibration(true);
        video.onBackPressed();
        MainActivity main = next(video, MainActivity.class);
        showSurface((SurfaceView) main.findViewById(R.id.surfaceView1));
        showSurface((SurfaceView) main.findViewById(R.id.TransparentView));
        RectangleSelector strip = strip(video);
        // Once the reopened screen's surfaces are shown, its rect must equal the strip the video
        // calibration held.
        assertEquals(new org.opencv.core.Rect(strip.getRectX(), strip.getRectY(), strip.getRectWidth(), strip.getRectHeight()), rect(main));
    }

    /** Rule: a drag that would take the strip off the overlay is refused. */
    @Test
    public void stripStaysOnTheOverlay() {
        MainActivity main = home();
        View preview = main.findViewById(R.id.surfaceView1);
        org.opencv.core.Rect before = rect(main).clone();
        // Within one gesture, a move that would push the strip off the top and then one past the
        // right edge are both refused, leaving the rect unchanged.
        touch(preview, MotionEvent.ACTION_DOWN, 540, 950);
        touch(preview, MotionEvent.ACTION_MOVE, 540, 0);
        touch(preview, MotionEvent.ACTION_MOVE, 1350, 950);
        assertEquals(before, rect(main));
    }

    /** Two fingers: the first held at (68, 810), the second at (x, 810). */
    private static void pinch(View view, long downTime, int action, float x) {
        // The DOWN event carries only the first finger, while POINTER_DOWN and MOVE carry both.
        // The action is masked because POINTER_DOWN carries the pointer index in its upper bits.
        int count = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 68 : x;
            coords[i].y = 810;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The remaining arguments give no meta or button state, precision 1, and no device, edge
        // flags, source or flags. The event is recycled after dispatch, and idle lets the screen's
        // posted work run.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
