/*
 * Tests the screen where the user places the rectangle that chooses which strip of the camera
 * preview is measured. Each test opens the screen from the menu with a registered back camera,
 * with or without the camera permission. show stores the screen and its camera SurfaceView in the
 * fields the helpers share, then shows the overlay and the camera surface. Touches go to the
 * camera view: drag moves one finger, pinch spreads or closes two fingers on one row, and the
 * result is read from the rectangle kept in the shared application data. The tests cover the
 * permission, the drawn overlay and cut strip, moving, scaling, turning, focusing, the bounds and
 * leaving the screen.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.ImageView;

import edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport;
import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.RectangleSelector;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.MessageList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import shadows.ShadowDisplaySurfaceView;

/** The screen is 1080 x 1920: the rectangle starts at (405, 949), 270 x 20, over preview columns 240..400. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPartActivityTest {
    /**
     * One array serves both for granting the permission and for the result callback.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * Set by show; rectangle, camera and the touch helpers read the screen and its camera view
     * through these fields, so show must run before any of them.
     */
    private SelectPartActivity activity;
    private SurfaceView cameraView;

    @Test
    public void asksForTheCameraAndStartsAgainWithThePreviewOnceGranted() {
        SelectPartActivity asking = openFromMenu();
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        AppTestSupport.grant(CAMERA);
        // A grant restarts the screen: the first instance finishes, and a new one opens with the
        // preview running and without asking again.
        asking.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(asking.isFinishing());
        show(AppTestSupport.next(asking, SelectPartActivity.class));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void deniedCameraLeadsBackToTheMenu() {
        SelectPartActivity asking = openFromMenu();
        asking.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can not start", shadowOf(alert).getTitle());
        // The alert's positive button finishes the screen and starts the menu.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(asking.isFinishing());
        AppTestSupport.next(asking, MenuActivity.class);
    }

    @Test
    public void blueRectangleShowsAndTheStripUnderItIsCutAndEnlarged() {
        ShadowDisplaySurfaceView.DisplayHolder overlay = granted();
        Bitmap drawn = overlay.getScreen();
        // (540, 949) lies on the top edge and (405, 959) on the left edge of the starting
        // rectangle; (540, 300) is outside it and stays transparent.
        assertEquals(Color.BLUE, drawn.getPixel(540, 949));
        assertEquals(Color.BLUE, drawn.getPixel(405, 959));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(540, 300));

        AppTestSupport.deliverFrame(activity, AppTestSupport.spectrumFrame(1, 280, 360));
        ImageView cut = activity.findViewById(R.id.ViewRecorte);
        Bitmap strip = ((BitmapDrawable) cut.getDrawable()).getBitmap();
        // The 160 preview columns under the rectangle are stretched to the full 1080 width.
        assertEquals(1080, strip.getWidth());
        assertEquals(81, strip.getHeight());
        // Preview columns 280 and 360 show at 6.75 * (column - 240).
        int line = Color.green(strip.getPixel(270, 40)), between = Color.green(strip.getPixel(540, 40));
        // Green is above 150 on both lines and below 90 at 540, which is column 320 between them.
        assertTrue(line > 150 && between < 90);
        assertTrue(Color.green(strip.getPixel(810, 40)) > 150);
    }

    @Test
    public void dragMovesPinchScalesRotateTurnsAndFocusAimsAtTheCentre() {
        granted();
        RectangleSelector rect = rectangle();
        // Moving by (+20, -40) shifts the rectangle from (405, 949) to (425, 909).
        drag(500, 955, 520, 915);
        assertEquals(425, rect.getRectX());
        assertEquals(909, rect.getRectY());

        // The fingers are at 135 and 135 + span, with the span growing from 540 to 1012; the width
        // grows while the centre stays at 425 + 135 = 560.
        pinch(135, 540, 1012);
        assertTrue(rect.getRectWidth() > 270);
        assertEquals(560, rect.getRectX() + rect.getRectWidth() / 2, 1);

        int width = rect.getRectWidth(), height = rect.getRectHeight();
        // Turning swaps the width and the height.
        activity.findViewById(R.id.fabRotateRect).performClick();
        assertFalse(rect.isHorizontal());
        assertEquals(height, rect.getRectWidth());
        assertEquals(width, rect.getRectHeight());

        // One focus area is allowed, so the focus press can set the area checked below.
        shadowOf(camera().getParameters()).setMaxNumFocusAreas(1);
        activity.findViewById(R.id.fabFocus).performClick();
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        // Centre (x + w/2, y + h/2) on the -1000..1000 scale, a 200-wide box around it.
        int cx = 2000 * (rect.getRectX() + rect.getRectWidth() / 2) / 1080 - 1000;
        // For the starting rectangle, whose centre is (540, 959), this gives cx = 2000 * 540 /
        // 1080 - 1000 = 0 and cy = 1918000 / 1920 - 1000 = 998 - 1000 = -2 with integer division.
        int cy = 2000 * (rect.getRectY() + rect.getRectHeight() / 2) / 1920 - 1000;
        assertEquals(new android.graphics.Rect(cx - 100, cy - 100, cx + 100, cy + 100),
                camera().getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void dragKeepsTheRectangleInsideTheOverlayAndBelowTheStrip() {
        granted();
        RectangleSelector rect = rectangle();
        // Up to y 81, the cut strip's height; a refused step keeps the last accepted anchor.
        drag(500, 955, 500, 95, 500, 75, 500, 87);
        assertEquals(81, rect.getRectY());
        // One pixel further up would be 80, below the limit, so the top stays at 81.
        drag(500, 955, 500, 954);
        assertEquals(81, rect.getRectY());
        // The right edge stays left of the overlay's width, 1080.
        drag(100, 300, 504, 300, 505, 300);
        assertEquals(809, rect.getRectX());
    }

    @Test
    public void pinchIsRefusedPastTheOverlayAndStopsAtThirtyPercent() {
        granted();
        RectangleSelector rect = rectangle();
        // At x 809 the right edge sits at 1079, so any growth would pass the overlay.
        drag(100, 300, 504, 300);
        // Growing from span 574 to 1012 is refused outright, and the width stays at 270.
        pinch(34, 574, 1012);
        assertEquals(270, rect.getRectWidth());
        // Each pinch closes the span to 574 / 1012 of its start; four of them would go far below
        // 30%, but the rectangle stops at 81 x 6, which is 30% of 270 x 20.
        for (int i = 0; i < 4; i++) {
            pinch(34, 1012, 574);
        }
        assertEquals(81, rect.getRectWidth());
        assertEquals(6, rect.getRectHeight());
        // The left edge is 904, so the centre, 944, is where it was before shrinking (809 + 135).
        assertEquals(944, rect.getRectX() + 40);
    }

    @Test
    public void turnedBackToHorizontalWhereItDoesNotFitTheRectangleStaysInsideAndMoves() {
        granted();
        RectangleSelector rect = rectangle();
        // Two pinches grow the rectangle until its long side, once turned, is more than half of
        // the 1080 width.
        pinch(10, 200, 1060);
        pinch(10, 200, 716);
        activity.findViewById(R.id.fabRotateRect).performClick();
        int length = rect.getRectHeight();
        assertTrue(length > 540);
        // A corner where the long side fits neither to the right nor a whole length to the left.
        int x = 1090 - length;
        // The drag moves the rectangle by the difference from its current x, so it lands exactly
        // at x. With the long side over 540, x = 1090 - length is less than length, and x + length
        // = 1090 is past 1080.
        drag(500, 955, 500 + x - rect.getRectX(), 955);
        assertEquals(x, rect.getRectX());
        activity.findViewById(R.id.fabRotateRect).performClick();
        assertTrue(rect.isHorizontal());
        // Turning back puts the rectangle at the left edge, x 0, where the long side fits.
        assertEquals(0, rect.getRectX());
        drag(500, 955, 510, 955);
        // It still answers a drag afterwards: +10 moves it to x 10.
        assertEquals(10, rect.getRectX());
    }

    @Test
    public void onlyTheFirstBackCameraIsOpened() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A second back camera with id 1 is added, yet the screen opens id 0.
        ShadowCamera.addCameraInfo(1, back);
        granted();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void nextOpensTheSpectrometerMenuAndBackGoToTheMenuExitAsks() {
        granted();
        activity.findViewById(R.id.fabExit).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MessageList.sureExit, shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        // No closes the question and leaves the screen running.
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.fab).performClick();
        // Leaving for the spectrometer stops the preview first.
        assertFalse(shadowOf(camera()).isPreviewing());
        AppTestSupport.next(activity, SpectrometerActivity.class);

        // granted opens a new screen from the menu for each exit path, and activity and cameraView
        // now point at it.
        granted();
        activity.findViewById(R.id.fabMenu).performClick();
        assertTrue(activity.isFinishing());
        AppTestSupport.next(activity, MenuActivity.class);

        granted();
        // The back key also stops the preview and returns to the menu.
        activity.onBackPressed();
        assertFalse(shadowOf(camera()).isPreviewing());
        AppTestSupport.next(activity, MenuActivity.class);
    }

    // ---- the user's steps

    private static SelectPartActivity openFromMenu() {
        // The back camera is registered before the menu starts, so SelectPartActivity finds one to
        // open.
        AppTestSupport.registerBackCamera();
        MenuActivity menu = AppTestSupport.startMenu();
        menu.findViewById(R.id.btnSpectrometer).performClick();
        return AppTestSupport.next(menu, SelectPartActivity.class);
    }

    /** The screen with the camera granted, both surfaces shown; returns the overlay's display. */
    private ShadowDisplaySurfaceView.DisplayHolder granted() {
        // The grant comes before the screen opens, so the screen shows the preview instead of
        // asking.
        AppTestSupport.grant(CAMERA);
        return show(openFromMenu());
    }

    private ShadowDisplaySurfaceView.DisplayHolder show(SelectPartActivity screen) {
        activity = screen;
        cameraView = activity.findViewById(R.id.surfaceView1);
        // The overlay's display holder is returned so the tests can read back what was drawn on
        // it.
        ShadowDisplaySurfaceView.DisplayHolder overlay = AppTestSupport.showSurface((SurfaceView) activity.findViewById(R.id.TransparentView));
        AppTestSupport.showSurface(cameraView);
        return overlay;
    }

    private RectangleSelector rectangle() {
        return ((GlobalData) activity.getApplication()).getApplicationData().getRectangleSelector();
    }

    private Camera camera() {
        return ((GlobalData) activity.getApplication()).getApplicationData().getCamera();
    }

    /** One finger down at the first point, moved through the others, lifted at the last. */
    private void drag(float... xy) {
        // Needs an even count of at least two values; with exactly two, no move is sent and the
        // finger lifts where it went down.
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private void touch(int action, float x, float y) {
        // Every event has time 0 and goes to the camera view, which handles the rectangle
        // gestures.
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The first finger stays at x (y 100); the second, on the same row, goes from span to span. */
    private void pinch(float x, float fromSpan, float toSpan) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger needs its own pointer id, 1, distinct from the first finger's 0.
        ids[1].id = 1;
        long time = 0;
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, 1, ids, fingers(x, fromSpan), 0, 0, 1, 1, 0, 0, 0, 0));
        // POINTER_DOWN with index 1 in its index bits tells the view that the second finger has
        // come down.
        int down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, time, down, 2, ids, fingers(x, fromSpan), 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 10; step++) {
            // The span moves in ten even steps; for pinch(135, 540, 1012), step 5 gives 540 + 472
            // * 5 / 10 = 776.
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            // Each move comes 20 ms after the previous one, so the gesture advances in time.
            cameraView.dispatchTouchEvent(MotionEvent.obtain(0, time += 20, MotionEvent.ACTION_MOVE, 2, ids, fingers(x, span), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The second finger lifts first, then ACTION_UP lifts the first finger and ends the
        // gesture.
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, time, up, 2, ids, fingers(x, toSpan), 0, 0, 1, 1, 0, 0, 0, 0));
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_UP, 1, ids, fingers(x, toSpan), 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static MotionEvent.PointerCoords[] fingers(float x, float span) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x;
        at[1].x = x + span;
        // Both fingers sit on one row, so the span is purely horizontal, from x to x + span.
        at[0].y = at[1].y = 100;
        return at;
    }
}
