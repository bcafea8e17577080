/*
 * Tests the absorbance/transmittance photo screen against one saved photo whose expected values
 * are known in advance. Setup fills GlobalData with equal dark and light references for every
 * channel, chosen so the strip's columns read 0 and ln 2 in turn. It also sets a mercury
 * calibration with the blue line at pixel 10 and the green line at pixel 50, and builds a fresh
 * screen from a 64 x 8 gray JPEG. Pressing that screen's Save leaves exactly one file. Each test
 * reopens that file through openSaved() and checks one control: the mode button, the plus and
 * minus steps, the smooth wheel, the tap readout, or load and delete.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A saved absorbance/transmittance photo, opened behind the menu's demo check as the menu's Load
 * hands it on (path, name, isContentMode). The row and image are saved by the screen's own Save,
 * opened fresh as AbsorvanceActivity opens it after its light and dark references.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAbsTransActivityTest {
    /** A gray strip 64 x 8 of level 132: each column sums to 1056. */
    private static final int WIDTH = 64, HEIGHT = 8;
    /**
     * The absorbance expected at every odd column, such as entry 21.
     */
    private static final double LN2 = Math.log(2);

    /**
     * The file the setup's Save wrote, which is the only file in the folder.
     */
    private File saved;
    /**
     * The intent of a fresh capture: JPEG bytes plus the display settings; the uncalibrated test
     * reuses it.
     */
    private Intent fresh;

    @Before
    public void saveAPhotoAsTheAbsorbanceScreenHandsItOn() {
        // The menu is started and storage granted first, so the setup's Save writes its file
        // without asking.
        AppTestSupport.startMenu();
        AppTestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Dark 56 in every column; light minus dark 1000 and 2000 in turn, so the strip's
        // absorbance is ln(1000/1000) = 0 and ln(2000/1000) = ln 2 in turn.
        double[] dark = new double[WIDTH], light = new double[WIDTH];
        // Even columns get light 1056 and odd columns 2056; for example column 20 gets 56 + 1000
        // and column 21 gets 56 + 2000.
        for (int i = 0; i < WIDTH; i++) {
            dark[i] = 56;
            light[i] = 56 + 1000 * (1 + i % 2);
        }
        GlobalData app = (GlobalData) RuntimeEnvironment.getApplication();
        // The same arrays serve as the overall references and as each of the green, red and blue
        // references, so every channel gives the same absorbance.
        app.setDarkData(dark);
        app.setLightData(light);
        app.setDarkDataGreen(dark);
        app.setLightDataGreen(light);
        app.setDarkDataRed(dark);
        app.setLightDataRed(light);
        app.setDarkDataBlue(dark);
        app.setLightDataBlue(light);
        // Runs only after all eight references are set.
        app.processDataAbsorvance();
        // The strip height and width match the bitmap below.
        app.setAltoRect(HEIGHT);
        app.setBaseRect(WIDTH);
        // With blue at pixel 10 and green at 50, the tap test expects wavelengths from this
        // calibration.
        app.setCalibrationMode(util.OPTION_CALIBRATION_MERCURY_NORMAL);
        app.setnBlueData(10);
        app.setnGreenData(50);
        // The array has length WIDTH - 1, which matches the 63 entries the chart shows.
        app.evaluateReferences(new double[WIDTH - 1]);

        Bitmap strip = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // A column of 8 rows at 132 sums to 1056, so the sample minus dark is 1000 in every
        // column, the denominator of the ratios above.
        strip.eraseColor(Color.rgb(132, 132, 132));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        strip.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        fresh = new Intent(app, PhotoAbsTransActivity.class);
        fresh.putExtra("image", jpeg.toByteArray());
        fresh.putExtra("isAbsorbance", true);
        // yMaxValue 1.0 shows as "Max value = 1.00", smooth 3 is the wheel's starting value, and a
        // correction of 1.0 leaves the values unscaled.
        fresh.putExtra("yMaxValue", 1.0);
        fresh.putExtra("smooth", 3);
        fresh.putExtra("isSmoothApplied", false);
        fresh.putExtra("correctionk", 1.0);
        PhotoAbsTransActivity photo = Robolectric.buildActivity(PhotoAbsTransActivity.class, fresh).setup().get();
        // Save writes one file into the app folder and its row; the assertion fails if the folder
        // holds any other count.
        photo.findViewById(R.id.fabSavePhoto).performClick();
        File[] files = new File(Environment.getExternalStorageDirectory(), util.NAME_FOLDER_SPECTRAUPB).listFiles();
        assertEquals(1, files.length);
        saved = files[0];
    }

    /**
     * Opens the saved file with the extras the menu's Load hands on, rather than the image bytes
     * of a fresh capture.
     */
    private PhotoAbsTransActivity openSaved() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAbsTransActivity.class);
        intent.putExtra("path", saved.getAbsolutePath());
        intent.putExtra("name", saved.getName());
        intent.putExtra("isContentMode", true);
        return Robolectric.buildActivity(PhotoAbsTransActivity.class, intent).setup().get();
    }

    private static ILineDataSet gray(PhotoAbsTransActivity screen) {
        // Data set 0 is the gray spectrum whose values the tests read.
        return ((LineChart) screen.findViewById(R.id.chart)).getData().getDataSetByIndex(0);
    }

    private static String text(PhotoAbsTransActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> screenTexts(PhotoAbsTransActivity screen) {
        // Only direct TextView children of generalLayout are collected, which is where the mode
        // label and the tap readout are checked.
        List<String> texts = new ArrayList<>();
        ViewGroup layout = screen.findViewById(R.id.generalLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) layout.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    private static void touch(View view, int action, float x, float y) {
        // Unlike the shared helper, this neither recycles the event nor idles; press() idles
        // itself.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * A finger on the middle of the button, as the screen shows it, held down as a short press is
     * until what the button steps has moved once.
     */
    private static void press(View button, BooleanSupplier moved) throws InterruptedException {
        // Events go to the root view at window coordinates, so the hierarchy routes the touch to
        // the button as a real finger would.
        View window = button.getRootView();
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        // Holds the finger down for at most 400 rounds of 5 ms (about 2 s), idling the looper each
        // round, until the supplied check sees the first step.
        for (int i = 0; i < 400 && !moved.getAsBoolean(); i++) {
            Thread.sleep(5);
            AppTestSupport.idle();
        }
        touch(window, MotionEvent.ACTION_UP, x, y);
        // After the release, a short wait and an idle let any step already posted run before the
        // caller asserts.
        Thread.sleep(50);
        AppTestSupport.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn, to see them apart
    public void savedPhotoShowsItsStripAndAbsorbanceAndTheModeButtonTurnsItToTransmittance() {
        PhotoAbsTransActivity screen = openSaved();
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ViewRecorte)).getDrawable()).getBitmap();
        assertEquals(WIDTH, shown.getWidth());
        assertEquals(HEIGHT, shown.getHeight());
        // The mode label appears as a plain text in the layout, so screenTexts() finds it.
        assertTrue(screenTexts(screen).contains("ABSORBANCE"));
        assertEquals("Max value = 1.00", text(screen, R.id.txtLockMax));
        AppTestSupport.assertApart(screen.findViewById(R.id.txtLockMax), AppTestSupport.findText(screen, "ABSORBANCE"));
        ILineDataSet gray = gray(screen);
        // One entry per column but one, matching the WIDTH - 1 references.
        assertEquals(WIDTH - 1, gray.getEntryCount());
        assertEquals(0, gray.getEntryForIndex(20).getY(), 1e-6);
        assertEquals(LN2, gray.getEntryForIndex(21).getY(), 1e-6);

        // Transmittance is 100 e^-A, so absorbance 0 becomes 100 and ln 2 becomes 50.
        screen.findViewById(R.id.fabChangeMode).performClick();
        assertTrue(screenTexts(screen).contains("TRANSMITANCE"));
        gray = gray(screen);
        assertEquals(100, gray.getEntryForIndex(20).getY(), 1e-4);
        assertEquals(50, gray.getEntryForIndex(21).getY(), 1e-4);
    }

    @Test
    public void plusAndMinusStepTheLockedMaxAndTheCorrectionFactor() throws Exception {
        final PhotoAbsTransActivity screen = openSaved();
        final LineChart chart = screen.findViewById(R.id.chart);
        // One step adds 0.05 to the locked maximum, and the minimum follows at minus one sixth of
        // it: 1.05 / 6 = 0.175 below zero.
        press(screen.findViewById(R.id.fabPlus), () -> chart.getAxisLeft().getAxisMaximum() != 1f);
        assertEquals("Max value = 1.05", text(screen, R.id.txtLockMax));
        assertEquals(1.05f, chart.getAxisLeft().getAxisMaximum(), 1e-6);
        assertEquals(-1.05f / 6, chart.getAxisLeft().getAxisMinimum(), 1e-6);
        // Held until the maximum drops below 1.04, which is one step back to 1.00.
        press(screen.findViewById(R.id.fabMinus), () -> chart.getAxisLeft().getAxisMaximum() < 1.04f);
        assertEquals("Max value = 1.00", text(screen, R.id.txtLockMax));
        AppTestSupport.assertApart(screen.findViewById(R.id.txtLockMax), AppTestSupport.findText(screen, "ABSORBANCE"));

        // The correction factor steps by 0.1 and scales each value: 1.1 x ln 2 is about 0.762,
        // above the check's ln 2 + 0.01.
        press(screen.findViewById(R.id.fabPlusCorrection), () -> gray(screen).getEntryForIndex(21).getY() > LN2 + 0.01);
        assertEquals("C.F. = 1.1", text(screen, R.id.txtCorrectionValue));
        assertEquals(1.1 * LN2, gray(screen).getEntryForIndex(21).getY(), 1e-5);
        press(screen.findViewById(R.id.fabMinusCorrection), () -> gray(screen).getEntryForIndex(21).getY() < LN2 + 0.01);
        assertEquals("C.F. = 1.0", text(screen, R.id.txtCorrectionValue));
        assertEquals(LN2, gray(screen).getEntryForIndex(21).getY(), 1e-5);
    }

    @Test
    public void smoothSwitchAndWheelAverageTheSpectrum() {
        PhotoAbsTransActivity screen = openSaved();
        View wheel = screen.findViewById(R.id.hWheelView);
        // The wheel stays hidden until smoothing is switched on.
        assertEquals(View.INVISIBLE, wheel.getVisibility());

        screen.findViewById(R.id.switchSmooth).performClick();
        assertEquals(View.VISIBLE, wheel.getVisibility());
        assertEquals("Smooth = 3", text(screen, R.id.txtValueWheel));
        // With a window of 3 over values alternating 0 and ln 2, entry 21 averages 0, ln 2 and 0,
        // giving ln 2 / 3; entry 20 averages ln 2, 0 and ln 2, giving 2 ln 2 / 3.
        assertEquals(LN2 / 3, gray(screen).getEntryForIndex(21).getY(), 1e-6);
        assertEquals(2 * LN2 / 3, gray(screen).getEntryForIndex(20).getY(), 1e-6);

        // The wheel turns a full circle per its width: 8 px of 130 add 22 degrees, smooth 3 -> 5.
        touch(wheel, MotionEvent.ACTION_DOWN, 50, 15);
        touch(wheel, MotionEvent.ACTION_MOVE, 58, 15);
        assertEquals("Smooth = 5", text(screen, R.id.txtValueWheel));
        // With a window of 5, entry 21 spans 19 to 23 and holds three odd columns, giving 3 ln 2 /
        // 5; entry 20 spans 18 to 22 and holds two, giving 2 ln 2 / 5.
        assertEquals(3 * LN2 / 5, gray(screen).getEntryForIndex(21).getY(), 1e-6);
        assertEquals(2 * LN2 / 5, gray(screen).getEntryForIndex(20).getY(), 1e-6);
    }

    @Test
    public void aTapOnTheChartWritesItsWavelengthAndValue() {
        PhotoAbsTransActivity screen = openSaved();
        LineChart chart = screen.findViewById(R.id.chart);
        // Entry 21 lies 11 pixels past blue, so 435.81 + 11 x 2.76175 = 466.19, shown as 466.2,
        // and its value ln 2 = 0.693 shows as 0.69; a down and an up at its pixel make the tap.
        MPPointF at = chart.getPosition(gray(screen).getEntryForIndex(21), YAxis.AxisDependency.LEFT);
        touch(chart, MotionEvent.ACTION_DOWN, at.x, at.y);
        touch(chart, MotionEvent.ACTION_UP, at.x, at.y);
        // Blue at pixel 10 (435.81 nm) and green at 50 (546.28 nm): 2.76175 nm a pixel.
        assertTrue(screenTexts(screen).contains("x = 466.2 nm (\u03BB)   y = 0.69 (A)"));
    }

    @Test
    public void withoutCalibrationATapOnAFreshCaptureWritesItsColumn() {
        ((GlobalData) RuntimeEnvironment.getApplication()).clearDataCalibrate();
        PhotoAbsTransActivity screen = Robolectric.buildActivity(PhotoAbsTransActivity.class, fresh).setup().get();
        AppTestSupport.tap(screen.findViewById(R.id.chart), gray(screen).getEntryForIndex(21));
        assertTrue(screenTexts(screen).contains("x = 21   y = 0.69 (A)"));
    }

    @Test
    public void ownLoadOpensASavedPhotoAndDeleteRemovesRowAndFile() {
        PhotoAbsTransActivity screen = openSaved();
        screen.findViewById(R.id.fabLoadPhoto).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
        assertEquals(1, rows.getAdapter().getCount());
        // Choosing the row finishes this screen and starts a new one on the same file, whose
        // values must match.
        rows.performItemClick(null, 0, 0);
        assertTrue(screen.isFinishing());
        PhotoAbsTransActivity reopened = AppTestSupport.next(screen, PhotoAbsTransActivity.class);
        assertEquals(LN2, gray(reopened).getEntryForIndex(21).getY(), 1e-6);

        reopened.findViewById(R.id.fabLoadPhoto).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        rows = list.findViewById(R.id.dialoglist);
        // A long click puts the row into the deletion choice; Delete and then the positive button
        // of the confirmation remove both the file and its database row.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        list.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
        // Column 0 holds the names of absorbance/transmittance rows, so no rows must remain.
        assertEquals(0, new DBHelper(reopened).getNamePathTypeSpectrometerOnlyAbsTrans()[0].length);
    }
}
