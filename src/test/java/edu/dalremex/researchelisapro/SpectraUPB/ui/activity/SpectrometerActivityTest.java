/*
 * Drives SpectrometerActivity the way a user reaches and uses it: through the menu and part
 * selection with a registered back camera, then by delivering synthetic frames with bright lines
 * at chosen preview columns. Each test reads the result back from the chart's data sets by label,
 * from the status and value texts, from toasts and dialogs, and from the shared GlobalData and
 * ApplicationData. Calibration follows the user's steps: press the change-state button, pick a
 * lamp from the popup, tap two proposed peaks (the "peakp" sets), then press the same button to
 * confirm. Peak markers and calibrated axes only appear in data built from a later frame, so the
 * helpers deliver a frame after each step that changes them.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.design.widget.FloatingActionButton;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport;
import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.ui.chart.PeakFinderHelper;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilComponents;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilGraphics;
import edu.dalremex.researchelisapro.SpectraUPB.util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpectrometerActivityTest {
    /**
     * The strip takes preview columns 240..400 onto the display's 1080 pixels: a line at column c
     * is at chart pixel 6.75 * (c - 240).
     */
    private static final int BLUE_LINE = 280, GREEN_LINE = 360, BLUE_PX = 270, MIDDLE_PX = 540, GREEN_PX = 810;

    private SpectrometerActivity activity;
    private LineChart chart;

    /**
     * The camera is registered and the permission granted before the menu starts, and each surface
     * is shown before the button that needs it is pressed. That way the activity is reached with
     * the state the real path builds, including the ApplicationData that the tests read back.
     */
    @Before
    public void openFromMenu() {
        AppTestSupport.registerBackCamera();
        AppTestSupport.grant(Manifest.permission.CAMERA);
        MenuActivity menu = AppTestSupport.startMenu();
        menu.findViewById(R.id.btnSpectrometer).performClick();
        SelectPartActivity selectPart = AppTestSupport.next(menu, SelectPartActivity.class);
        AppTestSupport.showSurface((SurfaceView) selectPart.findViewById(R.id.TransparentView));
        AppTestSupport.showSurface((SurfaceView) selectPart.findViewById(R.id.surfaceView1));
        selectPart.findViewById(R.id.fab).performClick();
        activity = AppTestSupport.next(selectPart, SpectrometerActivity.class);
        AppTestSupport.showSurface((SurfaceView) activity.findViewById(R.id.surfaceView1));
        chart = activity.findViewById(R.id.chart);
    }

    @Test
    public void frameBecomesTheStripsSpectrumAndTapShowsXY() {
        frame(BLUE_LINE, GREEN_LINE);
        assertEquals("Viewer Mode", text(R.id.txtStatus));
        assertArrayEquals(new String[]{"gray"}, labels());
        ILineDataSet gray = set("gray");
        // There is one point for each of the 1080 display pixels the strip is stretched to, not
        // for each of the 160 preview columns.
        assertEquals(1080, gray.getEntryCount());
        // Each point is its strip column's sum of 0.299 R + 0.587 G + 0.114 B.
        Bitmap strip = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ViewRecorte)).getDrawable()).getBitmap();
        for (int x : new int[]{BLUE_PX, MIDDLE_PX, GREEN_PX}) {
            double sum = 0;
            for (int y = 0; y < strip.getHeight(); y++) {
                int p = strip.getPixel(x, y);
                sum += UtilGraphics.propR * Color.red(p) + UtilGraphics.propG * Color.green(p) + UtilGraphics.propB * Color.blue(p);
            }
            assertEquals(sum, gray.getEntryForIndex(x).getY(), 0.01);
        }
        // The column under the blue line is more than four times the dark middle column, so the
        // drawn line shows up as a peak in the spectrum.
        assertTrue(gray.getEntryForIndex(BLUE_PX).getY() > 4 * gray.getEntryForIndex(MIDDLE_PX).getY());

        AppTestSupport.tap(chart, gray.getEntryForIndex(BLUE_PX));
        // The y value is cast to int, so the text shows the truncated sum, not a rounded one.
        assertEquals("x = " + BLUE_PX + "; y = " + (int) gray.getEntryForIndex(BLUE_PX).getY(), text(R.id.txtValuesXY));
    }

    @Test
    public void twoTappedPeaksCalibrateTheAxisInNm() {
        frame(BLUE_LINE, GREEN_LINE);
        int columns = set("gray").getEntryCount();
        calibrate("Normal Fluorescent Light", BLUE_PX, GREEN_PX);
        assertEquals("Spectrometer Mode", text(R.id.txtStatus));
        // A fresh frame is needed because only data built after the confirmation carries the
        // wavelength axis.
        frame(BLUE_LINE, GREEN_LINE);
        ILineDataSet gray = set("gray");
        assertEquals("every strip column keeps its point", columns, gray.getEntryCount());
        assertEquals(435.81f, gray.getEntryForIndex(BLUE_PX).getX(), 1e-3f);
        assertEquals(546.28f, gray.getEntryForIndex(GREEN_PX).getX(), 1e-3f);
        AppTestSupport.tap(chart, gray.getEntryForIndex(GREEN_PX));
        // Once calibrated, the tap text gives x with three decimals and a unit.
        assertTrue(text(R.id.txtValuesXY).startsWith("x = 546.280 nm"));
    }

    @Test
    public void nmPerPixelFollowsTheLampAndThePeaksInEitherOrder() {
        // The peaks are tapped in reverse order, green first, to show that the lamp's shorter
        // wavelength still goes to the lower pixel.
        calibrate("Compact Fluorescent Light", GREEN_PX, BLUE_PX);
        frame(BLUE_LINE, GREEN_LINE);
        ILineDataSet gray = set("gray");
        // Worked numbers: (545.1 - 434.9) / (810 - 270) = 110.2 / 540, about 0.2041 nm per pixel.
        float perPixel = (545.1f - 434.9f) / (GREEN_PX - BLUE_PX);
        assertEquals(434.9f, gray.getEntryForIndex(BLUE_PX).getX(), 1e-3f);
        assertEquals(545.1f, gray.getEntryForIndex(GREEN_PX).getX(), 1e-3f);
        // Pixel 0 lies 270 pixels left of the blue peak, so its x is 434.9 - 270 * 0.2041, about
        // 379.8 nm.
        assertEquals(434.9f - BLUE_PX * perPixel, gray.getEntryForIndex(0).getX(), 1e-3f);
        GlobalData app = (GlobalData) activity.getApplication();
        // The stored calibration pixels come out ascending even though they were tapped in the
        // order 810, 270.
        assertArrayEquals(new int[]{BLUE_PX, GREEN_PX}, app.getCalibrationValues());
        // One pixel past the blue peak lies one step further: 434.9 + 0.2041, about 435.10 nm.
        assertEquals(434.9 + perPixel, app.getCalibratedData()[BLUE_PX + 1], 1e-3);
    }

    @Test
    public void peakTapsAddUpToTwoAndATapOnADefinedPeakRemovesIt() {
        activity.findViewById(R.id.fabChangeState).performClick();
        chooseLamp("Normal Fluorescent Light");
        // The change-state button doubles as the confirmation. It stays hidden until exactly two
        // reference peaks are chosen.
        View ok = activity.findViewById(R.id.fabChangeState);
        // Three lines give three proposed peaks: at 270, at 540 (from column 320) and at 810.
        frame(BLUE_LINE, 320, GREEN_LINE);
        assertEquals(List.of(BLUE_PX, MIDDLE_PX, GREEN_PX), proposedPeaks());
        tapPeak(BLUE_PX);
        tapPeak(GREEN_PX);
        assertEquals("Reference peak added. Pixel " + GREEN_PX, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ok.getVisibility());
        tapPeak(MIDDLE_PX); // a third is not taken
        // The toast is unchanged, which shows that no third peak was added.
        assertEquals("Reference peak added. Pixel " + GREEN_PX, ShadowToast.getTextOfLatestToast());
        tapPeak(BLUE_PX);
        assertEquals("Reference peak removed. Pixel " + BLUE_PX, ShadowToast.getTextOfLatestToast());
        // Removing a peak leaves one, so the confirmation is hidden again until a second is
        // chosen.
        assertEquals(View.INVISIBLE, ok.getVisibility());
        tapPeak(MIDDLE_PX);
        assertEquals("Reference peak added. Pixel " + MIDDLE_PX, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ok.getVisibility());
    }

    @Test
    public void aLampWithOneLineInViewProposesThatLine() {
        activity.findViewById(R.id.fabChangeState).performClick();
        chooseLamp("Normal Fluorescent Light");
        frame(GREEN_LINE);
        assertEquals(List.of(GREEN_PX), proposedPeaks());
    }

    @Test
    public void aPeakMustStandMoreThanTheThresholdAboveTheValleysAroundIt() {
        // The bump at 2 rises 900 (< 1000); the peaks at 5 and 8 stand 3000 and 2500 above their valleys.
        float[] column = {0, 0, 900, 0, 0, 3000, 0, 0, 2500, 100, 0};
        // Index [0] of the result holds the peak indices. The 900 bump is dropped, while 5 and 8
        // stand 3000 and 2500 above the zeros on either side, both over the 1000 threshold.
        assertArrayEquals(new int[]{5, 8}, PeakFinderHelper.getMaxAndMinValuesBothDirection(column, 1000)[0]);
    }

    @Test
    public void backDuringCalibrationReturnsToTheViewerAndDropsIt() {
        activity.findViewById(R.id.fabChangeState).performClick();
        PopupMenu lamps = ShadowPopupMenu.getLatestPopupMenu();
        chooseLamp("Compact Fluorescent Light");
        frame(BLUE_LINE, GREEN_LINE);
        tapPeak(BLUE_PX);
        activity.onBackPressed();
        assertEquals("Viewer Mode", text(R.id.txtStatus));
        // Back leaves the activity in place, returning to viewer mode rather than to the previous
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A calibration mode of -1 marks that no calibration is under way.
        assertEquals(-1, applicationData().getSpectrometerDataCalibration().getCurrentCalibrationMode());
        frame(BLUE_LINE, GREEN_LINE);
        // Only the gray line remains, so the proposed-peak markers of the dropped calibration are
        // gone.
        assertArrayEquals(new String[]{"gray"}, labels());
        // The viewer offers calibration again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabChangeState).getVisibility());
        activity.findViewById(R.id.fabChangeState).performClick();
        // The click builds a new lamp popup rather than showing the old one again.
        assertNotSame(lamps, ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void aReleasedCameraIsOpenedAgainWhenTheSurfaceComesBack() {
        Camera released = applicationData().getCamera();
        activity.cameraImageHelper.releaseCamera();
        AppTestSupport.showSurface((SurfaceView) activity.findViewById(R.id.surfaceView1));
        // The old camera stays released, and showing the surface again puts a new, open camera
        // into ApplicationData.
        assertTrue(shadowOf(released).isReleased());
        assertFalse(shadowOf(applicationData().getCamera()).isReleased());
        frame(BLUE_LINE, GREEN_LINE);
        assertEquals(1080, set("gray").getEntryCount());
    }

    @Test
    public void inSpectrometerModePhotoNextAndLineOptionsShowTheDemoAlert() {
        calibrate("Normal Fluorescent Light", BLUE_PX, GREEN_PX);
        for (int button : new int[]{R.id.fabPhoto, R.id.fabChangeState, R.id.fabConfigChart}) {
            activity.findViewById(button).performClick();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(util.DIALOG_TEXT_DEMO_VERSION, shadowOf(alert).getMessage());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Pending main-looper work runs after the dismissal, so the next button's alert is the
            // latest one shown.
            AppTestSupport.idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lineOptionsDialogTurnsLinesOnAndOff() {
        // Behind the demo check: the line-options button as a full build sets it up.
        FloatingActionButton options = activity.findViewById(R.id.fabConfigChart);
        // The button is set up directly, with the same arguments as in a full build, because in
        // this build its click would only show the demo alert.
        UtilComponents.setFabConfigChart(options, activity, applicationData().getVisualizationRegister(),
                applicationData().getRectangleSelector().getHeightCutViewScreen(), false, false);
        options.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Switch gray = dialog.findViewById(R.id.switchGray), blue = dialog.findViewById(R.id.switchBlue);
        assertTrue(gray.isChecked());
        assertFalse(blue.isChecked());
        // The collage switch is hidden in this setup.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.switchCollage).getVisibility());
        gray.performClick();
        blue.performClick();
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(dialog.isShowing());
        frame(BLUE_LINE, GREEN_LINE);
        // Gray was switched off and blue on, so the next frame draws the blue line only.
        assertArrayEquals(new String[]{"blue"}, labels());
    }

    // ---- the user's steps

    private void calibrate(String lamp, int firstPeak, int secondPeak) {
        // The first click opens the lamp popup. The last click, after two peaks, confirms the
        // calibration and switches to spectrometer mode.
        activity.findViewById(R.id.fabChangeState).performClick();
        chooseLamp(lamp);
        frame(BLUE_LINE, GREEN_LINE);
        tapPeak(firstPeak);
        // This check stops the helper early if the first tap was not taken as a peak, rather than
        // failing later with a calibration that is off.
        assertEquals("Reference peak added. Pixel " + firstPeak, ShadowToast.getTextOfLatestToast());
        tapPeak(secondPeak);
        activity.findViewById(R.id.fabChangeState).performClick();
    }

    private void chooseLamp(String title) {
        // The listener is called directly with the matching item. If no title matches, nothing
        // happens, and the test fails at a later step.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
    }

    private void frame(int... lineColumns) {
        AppTestSupport.deliverFrame(activity, AppTestSupport.spectrumFrame(1, lineColumns));
    }

    /** Taps the middle of the proposed peak's marker, then lets the next frame redraw the markers. */
    private void tapPeak(int pixel) {
        for (int s = 0; s < chart.getData().getDataSets().size(); s++) {
            ILineDataSet set = chart.getData().getDataSetByIndex(s);
            // A proposed peak is a "peakp" set whose first entry's x is the peak pixel. Before
            // calibration that x is the display pixel.
            if (set.getLabel().equals("peakp") && set.getEntryForIndex(0).getX() == pixel) {
                AppTestSupport.tap(chart, set.getEntryForIndex(set.getEntryCount() / 2));
                // Every tap is followed by the three-line frame, so after any tapPeak the
                // proposals are at 270, 540 and 810, whatever the frame before was.
                frame(BLUE_LINE, 320, GREEN_LINE);
                return;
            }
        }
        throw new AssertionError("no proposed peak at " + pixel);
    }

    private List<Integer> proposedPeaks() {
        List<Integer> peaks = new ArrayList<>();
        for (int s = 0; s < chart.getData().getDataSets().size(); s++) {
            if (chart.getData().getDataSetByIndex(s).getLabel().equals("peakp")) {
                // Peaks are listed in the chart's data-set order, which the tests expect to be
                // ascending.
                peaks.add((int) chart.getData().getDataSetByIndex(s).getEntryForIndex(0).getX());
            }
        }
        return peaks;
    }

    private String[] labels() {
        String[] labels = new String[chart.getData().getDataSets().size()];
        for (int s = 0; s < labels.length; s++) {
            labels[s] = chart.getData().getDataSetByIndex(s).getLabel();
        }
        return labels;
    }

    private ILineDataSet set(String label) {
        // The first set with the label wins. A missing line fails the test rather than returning
        // null.
        for (ILineDataSet set : chart.getData().getDataSets()) {
            if (set.getLabel().equals(label)) {
                return set;
            }
        }
        throw new AssertionError("no line " + label);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ApplicationData applicationData() {
        return ((GlobalData) activity.getApplication()).getApplicationData();
    }
}
