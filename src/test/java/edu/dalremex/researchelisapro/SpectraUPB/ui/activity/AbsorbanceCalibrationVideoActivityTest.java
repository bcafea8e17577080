/*
 * Shared steps and a test for the absorbance calibration video screen. calibratedSpectrometer
 * drives the app from the menu through the part selection to a spectrometer calibrated on a
 * compact fluorescent lamp frame. videoScreen and showing open the video screen with its camera
 * surface shown, and capture feeds it one frame and pauses to reach the photo screen; the photo
 * screen's test reuses all of these. The test itself checks the cut strip, the nm axis, the
 * light/dark switch with its icon, the camera value lock and the tap readout. Chart index i maps
 * to preview column 240 + i / 6.75, since the strip's 160 columns fill 1080 points.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.ChartHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class AbsorbanceCalibrationVideoActivityTest {
    /** Pictures of the lamp (its two mercury lines at preview columns 280 and 360), of the dark and of a sample. */
    static final byte[] LIGHT = spectrumFrame(1.0, 280, 360), DARK = spectrumFrame(0.1), SAMPLE = spectrumFrame(0.5, 280, 360);
    /** Chart index of the lamp's blue line (preview column 280 inside the strip's 240..400, on 1080 pixels). */
    static final int BLUE_LINE = 270;

    /** From the app's start to SpectrometerActivity, calibrated as the user does it on the lamp's two lines. */
    static SpectrometerActivity calibratedSpectrometer() {
        // The camera and its permission are set up before the menu starts, so SelectPartActivity
        // opens the preview instead of asking for the permission.
        registerBackCamera();
        grant(Manifest.permission.CAMERA);
        MenuActivity menu = startMenu();
        menu.findViewById(R.id.btnSpectrometer).performClick();
        SelectPartActivity select = next(menu, SelectPartActivity.class);
        showSurface(select.findViewById(R.id.TransparentView));
        select.findViewById(R.id.fab).performClick();
        SpectrometerActivity spectrometer = next(select, SpectrometerActivity.class);
        showSurface(spectrometer.findViewById(R.id.surfaceView1));
        // The first press shows the lamp popup that choose reads from.
        spectrometer.findViewById(R.id.fabChangeState).performClick();
        choose("Compact Fluorescent Light");
        deliverFrame(spectrometer, LIGHT);
        LineChart chart = spectrometer.findViewById(R.id.chart);
        // The loop runs over a copy, so it is not disturbed if a tap changes the chart's list of
        // data sets. Each peak proposal set is tapped at its middle entry.
        for (ILineDataSet set : new ArrayList<>(chart.getData().getDataSets())) {
            if (set.getLabel().equals(ChartHelper.peakProposalData)) {
                tap(chart, set.getEntryForIndex(set.getEntryCount() / 2));
            }
        }
        spectrometer.findViewById(R.id.fabChangeState).performClick();
        return spectrometer;
    }

    /** What SpectrometerActivity's next button does behind the demo check. */
    static AbsorbanceCalibrationVideoActivity videoScreen(SpectrometerActivity spectrometer) {
        spectrometer.startNextActivity();
        return showing(next(spectrometer, AbsorbanceCalibrationVideoActivity.class));
    }

    static AbsorbanceCalibrationVideoActivity showing(AbsorbanceCalibrationVideoActivity video) {
        showSurface(video.findViewById(R.id.surfaceView1));
        return video;
    }

    static AbsorbanceCalibrationPhotoActivity capture(AbsorbanceCalibrationVideoActivity video, byte[] frame) {
        // The frame goes in first, so that the pause press captures it for the photo screen.
        deliverFrame(video, frame);
        video.findViewById(R.id.fabPause).performClick();
        return next(video, AbsorbanceCalibrationPhotoActivity.class);
    }

    static ILineDataSet line(Activity activity, int index) {
        return ((LineChart) activity.findViewById(R.id.chart)).getData().getDataSetByIndex(index);
    }

    static float y(Activity activity, int i) {
        return line(activity, 0).getEntryForIndex(i).getY();
    }

    static void choose(String title) {
        // Works only on the most recent popup, so the previous click must be the one that opened
        // it. The listener is called directly, and idle lets the work it posts run before choose
        // returns.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        // Reached when no item has that title, so a renamed entry fails here instead of passing
        // silently.
        throw new AssertionError("no menu item " + title);
    }

    static int icon(View fab) {
        // Compares icons by the drawable resource they were made from, which tells the light icon
        // from the moon icon.
        return shadowOf(((ImageView) fab).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheLiveStripAndSpectrumInNmWithItsSwitchesAndTap() {
        AbsorbanceCalibrationVideoActivity video = videoScreen(calibratedSpectrometer());
        deliverFrame(video, LIGHT);
        assertNotNull(((BitmapDrawable) ((ImageView) video.findViewById(R.id.ViewRecorte)).getDrawable()).getBitmap());
        // The compact lamp's lines: 434.9 nm at the blue one, 0.68875 nm per pixel towards 545.1 nm.
        assertEquals(434.9f, line(video, 0).getEntryForIndex(BLUE_LINE).getX(), 1e-3);
        // BLUE_LINE + 540 = 810 is preview column 240 + 810 / 6.75 = 360, the lamp's second line.
        assertEquals(545.1f, line(video, 0).getEntryForIndex(BLUE_LINE + 540).getX(), 1e-3);

        TextView mode = video.findViewById(R.id.txtLightDark);
        assertEquals("Light Mode", mode.getText().toString());
        assertEquals(R.drawable.light_icon, icon(video.findViewById(R.id.fabPause)));
        // Switching to dark changes the label, the pause button's icon and the controller's mode
        // together.
        video.findViewById(R.id.switchLightDark).performClick();
        assertEquals("Dark Mode", mode.getText().toString());
        assertEquals(R.drawable.moon_icon, icon(video.findViewById(R.id.fabPause)));
        assertFalse(video.controller.isLightModeActive());

        Camera camera = ((GlobalData) video.getApplication()).getApplicationData().getCamera();
        Camera.Parameters device = camera.getParameters();
        // Camera.Parameters reports each lock as supported only through these keys, so they are
        // set before the lock switch is pressed.
        device.set("auto-exposure-lock-supported", "true");
        device.set("auto-whitebalance-lock-supported", "true");
        camera.setParameters(device);
        // One press sets both locks and the next press clears both; the text follows each state.
        video.findViewById(R.id.switchCameraValues).performClick();
        assertTrue(camera.getParameters().getAutoExposureLock() && camera.getParameters().getAutoWhiteBalanceLock());
        assertEquals("Locked camera values", video.txtLockerCamera.getText().toString());
        video.findViewById(R.id.switchCameraValues).performClick();
        assertFalse(camera.getParameters().getAutoExposureLock() || camera.getParameters().getAutoWhiteBalanceLock());
        assertEquals("Unlocked camera values", video.txtLockerCamera.getText().toString());

        // Tapping the blue line's entry writes its wavelength in nm and its raw y value into the
        // readout.
        tap(video.findViewById(R.id.chart), line(video, 0).getEntryForIndex(BLUE_LINE));
        assertEquals("(gray) x = 434.9 nm (λ); y = " + y(video, BLUE_LINE),
                ((TextView) video.findViewById(R.id.txtValuesXY)).getText().toString());
    }
}
