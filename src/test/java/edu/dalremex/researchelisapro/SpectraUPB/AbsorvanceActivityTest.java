/*
 * Drives AbsorvanceActivity in Robolectric as its user would: synthetic camera frames from
 * spectrumFrame go in through deliverFrame, and results are read back from the chart's "pixels
 * value" set at LINE, from toasts and dialogs, and from the intents of the screens started next.
 * Each test first delivers a frame so the chart has data. After every button, switch or tap it
 * delivers another frame before reading, so the change shows in a freshly drawn chart. Frames at
 * brightness 1 read as no absorbance, so dimmer frames such as 0.7 or 0.55 give the positive
 * values the tests need.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static edu.dalremex.researchelisapro.SpectraUPB.OldScreensFlow.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SpectrometerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AbsorvanceActivityTest {
    /** Strip column of the first lamp line. */
    private static final int LINE = 337;

    private static LineChart chart(AbsorvanceActivity screen) {
        return screen.findViewById(R.id.chart);
    }

    /** The chart's data set with the label, e.g. the gray line or the first peak marker. */
    private static ILineDataSet set(AbsorvanceActivity screen, String label) {
        // Scans the sets in chart order and returns the first whose label matches; a missing label
        // fails the test with that label rather than with a NullPointerException.
        for (ILineDataSet set : chart(screen).getData().getDataSets())
            if (set.getLabel().equals(label))
                return set;
        throw new AssertionError("no data set " + label);
    }

    /**
     * Reads the entry by its index, which the tests use as the strip column, so they pass LINE or
     * columns next to it.
     */
    private static float gray(AbsorvanceActivity screen, int column) {
        return set(screen, "pixels value").getEntryForIndex(column).getY();
    }

    /** Holds a step button down for a moment, as the user does. */
    private static void hold(View button) throws InterruptedException {
        // The press spans real time: the thread sleeps 300 ms between down and up.
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        Thread.sleep(300);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    /** Job: the live absorbance of six lines; correction, lock max, transmittance mode, smoothing. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn, to see them apart
    public void liveAbsorbanceFollowsCorrectionLockModeAndSmoothing() throws InterruptedException {
        AbsorvanceActivity screen = absorbance(true);
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        assertEquals(6, chart(screen).getData().getDataSets().size());
        // A 0.7 frame is darker than the light reference, so the lamp line must absorb; 0.1 is the
        // floor taken as clearly positive.
        float absorbance = gray(screen, LINE);
        assertTrue("absorbed at the line: " + absorbance, absorbance > 0.1);
        // Checked on the first drawn frame, before any button changes either text.
        assertApart(screen.findViewById(R.id.txtLockMax), screen.findViewById(R.id.txtValueWheel));

        // The correction acts on frames that arrive after the press, so the same 0.7 frame is sent
        // again and must read more than 5% above the first value.
        hold(screen.findViewById(R.id.fabPlusCorrection));
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        assertTrue("correction factor raises it", gray(screen, LINE) > absorbance * 1.05);

        ((Switch) screen.findViewById(R.id.switchLockMax)).setChecked(true);
        // The locked axis maximum is recorded before fabPlus, which must raise it by the next
        // frame.
        float locked = chart(screen).getAxisLeft().getAxisMaximum();
        hold(screen.findViewById(R.id.fabPlus));
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        assertTrue("lock raised", chart(screen).getAxisLeft().getAxisMaximum() > locked);
        assertTrue(((TextView) screen.findViewById(R.id.txtLockMax)).getText().toString().startsWith("Max value = "));

        // One click switches the chart from absorbance to transmittance in percent, so the 0.7
        // frame, with its raised correction, must read between 5 and 95.
        screen.findViewById(R.id.fabChangeMode).performClick();
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        float transmittance = gray(screen, LINE);
        assertTrue("percent: " + transmittance, transmittance > 5 && transmittance < 95);

        // The expected smoothed value is the plain mean of the nine unsmoothed values from LINE −
        // 4 to LINE + 4, taken from the last frame before smoothing; the identical frame sent
        // afterwards must read that mean at LINE within 1e-3.
        double window = 0;
        for (int i = LINE - 4; i <= LINE + 4; i++)
            window += gray(screen, i) / 9;
        ((Switch) screen.findViewById(R.id.switchSmooth)).setChecked(true);
        // Turning smoothing on shows the wheel view at once, before any frame.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hWheelView).getVisibility());
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        assertEquals("mean over the mask of 10", window, gray(screen, LINE), 1e-3);
    }

    /** Job: the gray line shows on the chart's black background. */
    @Test
    public void grayLineShowsOnTheBlackChart() {
        AbsorvanceActivity screen = absorbance(true);
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        // The chart background must be a plain ColorDrawable, or the cast throws; its color is
        // compared with the gray set's own line color.
        int background = ((ColorDrawable) chart(screen).getBackground()).getColor();
        assertNotEquals(background, ((LineDataSet) set(screen, "pixels value")).getColor());
    }

    /** Job: two references picked on the chart open LinearRegressionActivity with them. */
    @Test
    public void referencesPickedOnTheChartGenerateTheRegression() {
        AbsorvanceActivity screen = absorbance(true);
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        View regression = screen.findViewById(R.id.fabLinearRegression);

        // The tap selects the point at LINE; the next frame adds the P0 marker, and first keeps
        // the gray value read with that selection.
        tap(chart(screen), set(screen, "pixels value").getEntryForIndex(LINE));
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        ILineDataSet marker = set(screen, "P0");
        assertEquals("the selected peak is marked", 2, marker.getEntryCount());
        assertEquals(LINE, marker.getEntryForIndex(0).getX(), 0);
        float first = gray(screen, LINE);
        regression.performClick();
        // The first reference's dialog asks for the units, and its x value becomes 0 without being
        // typed, as the x extras below show.
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Save new reference");
        ((EditText) latestAlert().findViewById(R.id.editTextDialogUserInput)).setText("mg/dl");
        ok(latestAlert());

        deliverFrame(screen, spectrumFrame(0.55, LINES));
        // The second reference is taken after a 0.55 frame and two taps at LINE, so second reads a
        // larger absorbance than first.
        tap(chart(screen), set(screen, "pixels value").getEntryForIndex(LINE));
        tap(chart(screen), set(screen, "pixels value").getEntryForIndex(LINE));
        float second = gray(screen, LINE);
        regression.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Save new reference");
        ((EditText) latestAlert().findViewById(R.id.etxtXValue)).setText("10");
        ok(latestAlert());

        regression.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Generate Regression (2 references)");
        LinearRegressionActivity next = next(screen, LinearRegressionActivity.class);
        Intent extras = next.getIntent();
        // The x and y references arrive as float arrays in save order; the wavelength extra is the
        // calibrated nm at LINE, cut to an int.
        assertArrayEquals(new float[]{0, 10}, extras.getFloatArrayExtra("xReferences"), 0);
        assertArrayEquals(new float[]{first, second}, extras.getFloatArrayExtra("yReferences"), 0);
        assertEquals("mg/dl", extras.getStringExtra("units"));
        assertEquals((int) app(screen).getCalibratedData()[LINE], extras.getIntExtra("wavelength", -1));
    }

    /** Job: a saved equation is loaded and the concentration at its wavelength shown and marked. */
    @Test
    public void loadedEquationShowsTheConcentrationAtItsWavelength() {
        AbsorvanceActivity screen = absorbance(true);
        double[] nm = app(screen).getCalibratedData();
        // Stores an equation directly in the database: name, units, the whole nm at LINE, then
        // slope 0.2 and intercept 0.1 as the concentration check below uses them, R2 0.99 and the
        // two reference arrays.
        new DBHelper(screen).insertDataEquation(new DataEquation("glucose", "mg/dl", (int) nm[LINE],
                0.2, 0.1, 0.99, new double[]{0, 10}, new double[]{0.1, 2.1}));
        deliverFrame(screen, spectrumFrame(0.7, LINES));

        screen.findViewById(R.id.fabLinearRegression).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), util.POPUP_STRING_LOAD_EQUATION);
        Dialog equations = ShadowDialog.getLatestDialog();
        ListView list = equations.findViewById(R.id.dialoglistEquation);
        // Robolectric's ListView makes no item views until populateItems runs, and
        // performItemClick needs them; item 0 is the only equation saved.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        deliverFrame(screen, spectrumFrame(0.7, LINES));

        ILineDataSet marker = set(screen, "P0");
        int column = (int) marker.getEntryForIndex(0).getX();
        // The equation keeps whole nm, some 4 strip columns here.
        assertEquals("the equation's wavelength is marked", LINE, column, 4);
        assertEquals(2, marker.getEntryCount());
        // The expected concentration inverts y = 0.2·c + 0.1 with y the square root of the gray
        // value: a gray of 0.49 gives y 0.7 and c = (0.7 − 0.1) / 0.2 = 3.00.
        double c = (Math.sqrt(gray(screen, column)) - 0.1) / 0.2;
        // Both texts use %.2f, so the check compares the value as shown, to two decimals.
        TextView shown = findText(screen, "C = ");
        assertTrue(shown.getText().toString(), shown.getText().toString().contains(String.format("C = %.2f [mg/dl]", c)));
    }

    /** Job: a sample group takes the selected value as a sample over its evaluations. */
    @Test
    public void sampleGroupTakesTheSelectedValue() {
        AbsorvanceActivity screen = absorbance(true);
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        // The tap selects the value at LINE that the samples will take.
        tap(chart(screen), set(screen, "pixels value").getEntryForIndex(LINE));
        View samples = screen.findViewById(R.id.fabTakeSample);

        samples.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Create a new sample group");
        // The size entered, 3, is the number of sample rows the table shows below; 2 evaluations
        // are asked for each sample.
        AlertDialog create = latestAlert();
        ((EditText) create.findViewById(R.id.etxtXName)).setText("plate");
        ((EditText) create.findViewById(R.id.etxtSizeContainer)).setText("3");
        ((EditText) create.findViewById(R.id.etxtNEvaluations)).setText("2");
        ok(create);
        samples.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Take new sample (N=1)");
        // Two frames are delivered for the two evaluations; they are identical, so the taken value
        // equals the gray value at LINE however they are combined.
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        String taken = String.format("Sample value %.2f taken", gray(screen, LINE));
        assertEquals(taken, ShadowToast.getTextOfLatestToast());

        samples.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Show content (total samples = 1)");
        TableLayout table = latestAlert().findViewById(R.id.tblResult);
        // The table has rows for all three samples, even though only one was taken, plus its
        // header.
        assertEquals("header and three samples", 4, table.getChildCount());
    }

    /** Job: the photo button opens PhotoAbsTransActivity fresh, whose Save keeps the spectrum. */
    @Test
    public void photoOpensPhotoAbsTransWhoseSaveKeepsTheSpectrum() {
        AbsorvanceActivity screen = absorbance(true);
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        // The screen is opened fresh, so every option extra still has its default: absorbance on,
        // smoothing value 10 not applied, correction factor 1.
        screen.findViewById(R.id.fabPhoto).performClick();
        PhotoAbsTransActivity photo = next(screen, PhotoAbsTransActivity.class);
        Intent extras = photo.getIntent();
        assertNotNull(extras.getByteArrayExtra("image"));
        assertEquals(strip(screen).getRectWidth(), extras.getIntExtra("rectWidth", -1));
        assertTrue(extras.getBooleanExtra("isAbsorbance", false));
        assertEquals(10, extras.getIntExtra("smooth", -1));
        assertFalse(extras.getBooleanExtra("isSmoothApplied", true));
        assertEquals(1.0, extras.getDoubleExtra("correctionk", -1), 0);

        photo.findViewById(R.id.fabSavePhoto).performClick();
        // Runs the work queued on the main looper before the database is read.
        idle();
        // Row [0] of the query holds the names; a single name means this save was the only one.
        String[] saved = new DBHelper(photo).getNamePathTypeSpectrometerOnlyAbsTrans()[0];
        assertEquals(1, saved.length);
        // The name is "spectrum", then digits, dashes or underscores, then ".jpg", and the file
        // sits in the app folder on external storage.
        assertTrue(saved[0].matches("spectrum[-_0-9]+\\.jpg"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), util.NAME_FOLDER_SPECTRAUPB + "/" + saved[0]).exists());
        assertEquals(DataSpectrometer.OPTION_TYPE_ABSORBANCE, new DBHelper(photo).getDataSpectrometerAbsTrans(saved[0]).getType());
    }

    /** Job: back returns to SpectrometerActivity with the references dropped; exit asks first. */
    @Test
    public void backReturnsToTheSpectrometerAndExitAsks() {
        AbsorvanceActivity screen = absorbance(true);
        screen.findViewById(R.id.fabExit).performClick();
        // Exit only asks; the negative button leaves the screen open.
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.fabBack).performClick();
        // Back drops both the dark and the light reference before the spectrometer opens.
        assertFalse(app(screen).existDarkData() || app(screen).existLightData());
        SpectrometerActivity spectrometer = next(screen, SpectrometerActivity.class);
        // The spectrometer's surface is created and sized before its first frame, as the display
        // does once the screen is laid out.
        showSurface((SurfaceView) spectrometer.findViewById(R.id.surfaceView1));
        deliverFrame(spectrometer, spectrumFrame(1, LINES));
        assertTrue(((LineChart) spectrometer.findViewById(R.id.chart)).getData().getDataSetByIndex(0).getEntryCount() > 0);
    }

    /** Rule: the light reference itself absorbs nothing and passes all; a darker sample absorbs more. */
    @Test
    public void absorbanceIsRelativeToTheLightReference() {
        AbsorvanceActivity screen = absorbance(true);
        deliverFrame(screen, spectrumFrame(1, LINES));
        // A frame as bright as the light reference reads about 0; darker frames read more, so 0.6
        // must exceed 0.8.
        assertEquals(0, gray(screen, LINE), 0.05);
        deliverFrame(screen, spectrumFrame(0.8, LINES));
        float brighter = gray(screen, LINE);
        deliverFrame(screen, spectrumFrame(0.6, LINES));
        assertTrue(gray(screen, LINE) > brighter);

        screen.findViewById(R.id.fabChangeMode).performClick();
        deliverFrame(screen, spectrumFrame(1, LINES));
        // In transmittance mode the same bright frame passes about 100%, within 5.
        assertEquals(100, gray(screen, LINE), 5);
    }

    /** Rule: with no wavelength calibration the chart runs by strip column and a tap reads the column. */
    @Test
    public void withoutCalibrationTheLinesAndTheTapReadoutGoByColumn() {
        // A dark reference at 0.45 and a light one at 1 are captured from a strip with no
        // wavelength calibration, and the second capture opens this screen.
        AbsorvanceVideoCalibrationActivity video = (AbsorvanceVideoCalibrationActivity) captureAndSave(
                startWithStrip(spectrometer(), AbsorvanceVideoCalibrationActivity.class, true), false, 0.45);
        AbsorvanceActivity screen = (AbsorvanceActivity) captureAndSave(video, true, 1);
        showSurface((SurfaceView) screen.findViewById(R.id.surfaceViewVideoAbsorvance));
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        float absorbance = gray(screen, LINE);
        assertTrue("absorbed at the line: " + absorbance, absorbance > 0.1);

        tap(chart(screen), set(screen, "pixels value").getEntryForIndex(LINE));
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        // The readout shows the column as an integer and the absorbance with %.2f, tagged (A);
        // runs of spaces are collapsed first, so padding in the text does not matter.
        assertEquals(String.format("x = %d y = %.2f (A)", LINE, absorbance), findText(screen, "x = ").getText().toString().replaceAll(" +", " "));
        screen.findViewById(R.id.fabChangeMode).performClick();
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        // In transmittance the readout ends with a percent sign and (T).
        assertEquals(String.format("x = %d y = %.2f%% (T)", LINE, gray(screen, LINE)), findText(screen, "x = ").getText().toString().replaceAll(" +", " "));

        screen.findViewById(R.id.fabLinearRegression).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Save new reference");
        ((EditText) latestAlert().findViewById(R.id.editTextDialogUserInput)).setText("mg/dl");
        ok(latestAlert());
        assertEquals("Units are [mg/dl]. Reference 0 saved", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.fabLinearRegression).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), util.POPUP_STRING_LOAD_EQUATION);
        // Loading an equation is refused by a toast while the wavelengths are uncalibrated.
        assertEquals("Calibrate the wavelengths to load an equation", ShadowToast.getTextOfLatestToast());
    }

    /** Rule: an empty number in the sample group or reference dialog makes neither; a toast says so. */
    @Test
    public void emptyNumbersInTheGroupAndReferenceDialogsAreRefused() {
        AbsorvanceActivity screen = absorbance(true);
        deliverFrame(screen, spectrumFrame(0.7, LINES));
        tap(chart(screen), set(screen, "pixels value").getEntryForIndex(LINE));
        View samples = screen.findViewById(R.id.fabTakeSample);
        samples.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Create a new sample group");
        AlertDialog create = latestAlert();
        ((EditText) create.findViewById(R.id.etxtXName)).setText("plate");
        ((EditText) create.findViewById(R.id.etxtNEvaluations)).setText("2");
        // The group dialog is confirmed with its size box left empty, which the toast refuses.
        ok(create);
        assertEquals("Please, enter valid numbers", ShadowToast.getTextOfLatestToast());
        samples.performClick();
        // Without a group the samples menu offers a single item, so taking a sample is not
        // offered.
        assertEquals("no group to take samples in", 1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

        View regression = screen.findViewById(R.id.fabLinearRegression);
        regression.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Save new reference");
        // The first reference is confirmed with its units box as it opened; nothing is asserted
        // about it.
        ok(latestAlert());
        deliverFrame(screen, spectrumFrame(0.55, LINES));
        tap(chart(screen), set(screen, "pixels value").getEntryForIndex(LINE));
        tap(chart(screen), set(screen, "pixels value").getEntryForIndex(LINE));
        regression.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Save new reference");
        ((EditText) latestAlert().findViewById(R.id.etxtXValue)).setText("");
        ok(latestAlert());
        assertEquals("Please, enter a valid number", ShadowToast.getTextOfLatestToast());
        regression.performClick();
        // Delete all references clears them and confirms with a toast.
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Delete all references");
        assertEquals("The references were deleted", ShadowToast.getTextOfLatestToast());
    }
}
