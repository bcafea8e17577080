/*
 * Static helpers that stand in for the phone in Robolectric tests. They register a back camera,
 * grant permissions, start activities from the launcher and from the app's own intents, create
 * surfaces, feed synthetic NV21 preview frames to the camera kept in ApplicationData, tap chart
 * entries and check that views do not overlap. Most helpers end with idle(), so the main-looper
 * work they cause has run before the test asserts. deliverFrame reads the camera from the
 * ApplicationData that startMenu makes, so startMenu comes first.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.MPPointF;

import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.MenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import shadows.ShadowDisplaySurfaceView;

/**
 * The host's part in the tests: the phone's back camera, the user's permission answers, the
 * display's surfaces and the preview frames, with the app started from its launcher.
 */
public final class AppTestSupport {
    /** Robolectric's camera previews at this size. */
    public static final int PREVIEW_WIDTH = 640, PREVIEW_HEIGHT = 480;

    private AppTestSupport() {
    }

    /**
     * Camera id 0 is added to ShadowCamera facing back, so the app's camera lookups find one back
     * camera.
     */
    public static void registerBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The launcher activity, started as the app starts; it makes the app's ApplicationData. */
    public static MenuActivity startMenu() {
        // setup() runs create, start, post-create, resume and visible, in that order.
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** Starts the activity that {@code from} asked for last, which must be of the class expected. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be taken only once; the new activity is built from that same intent, extras included.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The display creates the view's surface at the view's size, as it does once laid out. */
    public static ShadowDisplaySurfaceView.DisplayHolder showSurface(SurfaceView view) {
        // Every registered callback gets surfaceCreated before the single surfaceChanged, as
        // Android orders them, sized to the view's current width and height.
        ShadowDisplaySurfaceView.DisplayHolder holder = ((ShadowDisplaySurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        idle();
        return holder;
    }

    /**
     * An NV21 preview frame of a spectrum across the whole picture: hue from blue at the left to
     * red at the right, a dim continuum, and bright lines at the given preview columns. Brightness
     * scales it all (a dark reference is near 0, a light one near 1).
     */
    public static byte[] spectrumFrame(double brightness, int... lineColumns) {
        int w = PREVIEW_WIDTH, h = PREVIEW_HEIGHT;
        // NV21 holds a full-size Y plane followed by interleaved V and U at half size each way:
        // 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int x = 0; x < w; x++) {
            double level = 40;
            for (int line : lineColumns) {
                // Each line adds a Gaussian of height 180 to the continuum of 40. With one line
                // alone, the level is 220 at its column and 40 + 180·e^−0.5 ≈ 149 three columns
                // off; that level is then scaled by brightness and capped at 255.
                level += 180 * Math.exp(-(x - line) * (x - line) / 18.0);
            }
            byte luma = (byte) Math.min(255, Math.round(level * brightness));
            for (int y = 0; y < h; y++) {
                frame[y * w + x] = luma;
            }
            double hue = (double) x / w;
            // Hue runs from 0 to almost 1 across the width: at x 0 U is 228 and V 28, and at the
            // right edge U nears 28 and V 228; the byte cast keeps the low 8 bits.
            byte u = (byte) Math.round(128 + 100 * (1 - 2 * hue)), v = (byte) Math.round(128 + 100 * (2 * hue - 1));
            for (int y = 0; y < h / 2; y++) {
                // Columns pair up on the even index, so the odd column of each pair writes last
                // and its chroma becomes the pair's; h / 2 rows fill the whole chroma plane.
                frame[w * h + y * w + (x & ~1)] = v;
                frame[w * h + y * w + (x & ~1) + 1] = u;
            }
        }
        return frame;
    }

    /** The camera that the app keeps in ApplicationData delivers a preview frame. */
    public static void deliverFrame(Activity activity, byte[] frame) {
        Camera camera = ((GlobalData) activity.getApplication()).getApplicationData().getCamera();
        // The frame goes to the preview callback set on that camera, and idle() lets the screen's
        // posted updates run.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    /** A finger down and up at the pixel where the chart draws the entry. */
    public static void tap(LineChart chart, Entry entry) {
        MPPointF at = chart.getPosition(entry, YAxis.AxisDependency.LEFT);
        long now = SystemClock.uptimeMillis();
        // Down and up share the same point and are 50 ms apart in event time, so the chart sees a
        // tap rather than a drag.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        idle();
    }

    /** The text that the screen's generalLayout shows and that contains part. */
    public static TextView findText(Activity screen, String part) {
        // Looks only at direct children of generalLayout and returns the first match, so part
        // should be unique there.
        ViewGroup general = screen.findViewById(R.id.generalLayout);
        for (int i = 0; i < general.getChildCount(); i++) {
            View child = general.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().contains(part))
                return (TextView) child;
        }
        throw new AssertionError("no text " + part);
    }

    /** No two of the views draw over each other: of a text, its lines count; of any other view, its bounds. */
    public static void assertApart(View... views) {
        // Every pair is compared once; views that only touch on an edge do not count as
        // overlapping for Rect.intersects.
        for (int i = 0; i < views.length; i++)
            for (int j = i + 1; j < views.length; j++)
                assertFalse(drawn(views[i]) + " overlaps " + drawn(views[j]), Rect.intersects(drawn(views[i]), drawn(views[j])));
    }

    private static Rect drawn(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (!(view instanceof TextView))
            return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        Layout lines = ((TextView) view).getLayout();
        int x = at[0] + ((TextView) view).getTotalPaddingLeft(), y = at[1] + ((TextView) view).getTotalPaddingTop();
        // For text, the box spans from the leftmost to the rightmost drawn line over the layout's
        // full height, with right edges rounded up, so empty space beside short lines is ignored.
        Rect box = new Rect(x + (int) lines.getLineLeft(0), y, x + (int) Math.ceil(lines.getLineRight(0)), y + lines.getHeight());
        for (int line = 1; line < lines.getLineCount(); line++)
            box.union(x + (int) lines.getLineLeft(line), y, x + (int) Math.ceil(lines.getLineRight(line)), box.bottom);
        return box;
    }

    public static void idle() {
        // Runs every task already due on the main looper, including those posted while it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
