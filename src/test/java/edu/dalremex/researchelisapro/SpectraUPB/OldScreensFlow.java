/*
 * Static helpers drive the app's older screens under Robolectric the way a user would, through
 * clicks, frames and taps. spectrometer() walks from the menu through SelectPartActivity into
 * SpectrometerActivity, and calibratedSpectrometer() builds on it by calibrating against a frame
 * with lines at LINES. startWithStrip() hands the strip stored in the application's
 * RectangleSelector to a later screen as extras. videoCalibration(), captureAndSave() and
 * absorbance() chain these steps: a dark capture comes first and a light capture second, and that
 * order ends in AbsorvanceActivity. State passes between screens only through the GlobalData
 * application, so the calls must run in this order, and every gesture helper idles the main looper
 * so that posted work finishes before the caller asserts.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.RectangleSelector;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.MenuActivity;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SelectPartActivity;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SpectrometerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The user's way to the older screens: the strip chosen in SelectPartActivity, a wavelength
 * calibration in SpectrometerActivity, and the dark and light references of the older absorbance
 * chain; plus taps, drags and menu choices as the user makes them.
 */
final class OldScreensFlow {
    /** Preview columns of the two bright lamp lines; inside the strip SelectPartActivity proposes. */
    static final int[] LINES = {290, 350};

    /**
     * Holds only static helpers and is never instantiated.
     */
    private OldScreensFlow() {
    }

    /**
     * GlobalData holds what the screens share, such as the calibration and the strip, so the
     * helpers read it from any activity's application.
     */
    static GlobalData app(Activity activity) {
        return (GlobalData) activity.getApplication();
    }

    /**
     * Holds a value only after SelectPartActivity has confirmed a strip in the same application.
     */
    static RectangleSelector strip(Activity activity) {
        return app(activity).getApplicationData().getRectangleSelector();
    }

    /** Menu > Spectrometer > SelectPartActivity (strip as proposed) > next. */
    static SpectrometerActivity spectrometer() {
        // The camera and both permissions are in place before any screen opens.
        registerBackCamera();
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = startMenu();
        menu.findViewById(R.id.btnSpectrometer).performClick();
        SelectPartActivity select = next(menu, SelectPartActivity.class);
        // Both the preview surface and its overlay are shown so their holders report a surface, as
        // on screen, before the fab confirms the proposed strip.
        showSurface((SurfaceView) select.findViewById(R.id.surfaceView1));
        showSurface((SurfaceView) select.findViewById(R.id.TransparentView));
        select.findViewById(R.id.fab).performClick();
        SpectrometerActivity spectrometer = next(select, SpectrometerActivity.class);
        showSurface((SurfaceView) spectrometer.findViewById(R.id.surfaceView1));
        return spectrometer;
    }

    /** The spectrometer calibrated on the two lamp lines (compact lamp), as the user does it. */
    static SpectrometerActivity calibratedSpectrometer() {
        SpectrometerActivity spectrometer = spectrometer();
        View changeState = spectrometer.findViewById(R.id.fabChangeState);
        // The first click opens the lamp popup, and choose() then picks the compact lamp by title
        // prefix.
        changeState.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Compact Fluorescent Light");
        // One frame at brightness 1 with its lines at LINES; the chart then holds the spectrum at
        // index 0 and one proposal per data set after it.
        deliverFrame(spectrometer, spectrumFrame(1, LINES));
        LineChart chart = spectrometer.findViewById(R.id.chart);
        // Walks from the last data set down to index 1, leaving data set 0 (the spectrum) alone,
        // and taps the middle entry of each proposal.
        for (int s = chart.getData().getDataSets().size() - 1; s >= 1; s--) {
            ILineDataSet proposal = chart.getData().getDataSetByIndex(s);
            tap(chart, proposal.getEntryForIndex(proposal.getEntryCount() / 2));
        }
        // The second click leaves the calibration state, after which existData() must report the
        // stored calibration.
        changeState.performClick();
        assertTrue("calibrated", app(spectrometer).existData());
        return spectrometer;
    }

    /** Starts a screen with the strip's rect extras, as the older screens hand them on. */
    static <T extends Activity> T startWithStrip(Activity from, Class<T> screen, boolean isAbsorbance) {
        RectangleSelector strip = strip(from);
        // The extra keys and types are what the older screens read back, so the strip arrives as
        // four separate values plus the mode flag.
        Intent intent = new Intent(from, screen);
        intent.putExtra("rectX", strip.getRectX());
        intent.putExtra("rectY", strip.getRectY());
        intent.putExtra("rectWidth", strip.getRectWidth());
        intent.putExtra("rectHeight", strip.getRectHeight());
        intent.putExtra("isAbsorbance", isAbsorbance);
        // setup() runs create, start and resume before the screen is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** AbsorvanceVideoCalibrationActivity after a calibration, its preview running. */
    static AbsorvanceVideoCalibrationActivity videoCalibration(boolean isAbsorbance) {
        AbsorvanceVideoCalibrationActivity video = startWithStrip(calibratedSpectrometer(),
                AbsorvanceVideoCalibrationActivity.class, isAbsorbance);
        showSurface((SurfaceView) video.findViewById(R.id.surfaceViewVideoCalibration));
        return video;
    }

    /**
     * Captures a reference in the video calibration and saves it in the photo calibration; returns
     * the screen the save opens.
     */
    static Activity captureAndSave(AbsorvanceVideoCalibrationActivity video, boolean light, double brightness) {
        // Shown again because the screen may have been started fresh by an earlier save, as
        // absorbance() does for the light capture.
        showSurface((SurfaceView) video.findViewById(R.id.surfaceViewVideoCalibration));
        ((Switch) video.findViewById(R.id.switchLightDark)).setChecked(light);
        deliverFrame(video, spectrumFrame(brightness, LINES));
        // Pause freezes the delivered frame and opens the photo calibration that will save it.
        video.findViewById(R.id.fabPause).performClick();
        AbsorvancePhotoCalibrationActivity photo = next(video, AbsorvancePhotoCalibrationActivity.class);
        photo.findViewById(R.id.fabSave).performClick();
        // The save only requests the next screen, so its intent is taken from the shadow and the
        // activity is built by hand.
        Intent intent = shadowOf(photo).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    /** AbsorvanceActivity after dark and light references, its preview running. */
    static AbsorvanceActivity absorbance(boolean isAbsorbance) {
        // Dark reference first, with the switch off and a dimmer frame (0.45); its save leads back
        // to a video calibration screen.
        AbsorvanceVideoCalibrationActivity video = (AbsorvanceVideoCalibrationActivity)
                captureAndSave(videoCalibration(isAbsorbance), false, 0.45);
        // Light reference second, at full brightness; this save opens AbsorvanceActivity.
        AbsorvanceActivity absorbance = (AbsorvanceActivity) captureAndSave(video, true, 1);
        showSurface((SurfaceView) absorbance.findViewById(R.id.surfaceViewVideoAbsorvance));
        return absorbance;
    }

    /**
     * Turns the intent's component name into its Activity class; a class that cannot be found
     * fails the test as an AssertionError.
     */
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single event at (x, y) in the view's own coordinates with no meta state; it is
        // recycled once dispatched, and idle() then runs the work the touch posted.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** The user picks the item of the popup menu that the last click opened. */
    static void choose(PopupMenu popup, String titleStart) {
        // Items are matched by the start of their title, the first match wins, and its listener is
        // called directly; if no title matches, the test fails.
        assertNotNull("no popup menu shown", popup);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().startsWith(titleStart)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + titleStart);
    }

    static AlertDialog latestAlert() {
        // The cast assumes the last dialog shown was an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // idle() lets the button's dismissal and callbacks run before the caller checks the
        // result.
        dialog.getButton(button).performClick();
        idle();
    }

    static void ok(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
