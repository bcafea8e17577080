/*
 * Drives LinearRegressionActivity through the intent extras it reads: float x and y references,
 * units, wavelength, and contentMode for a saved equation. The tests then check what the screen
 * produces: the text lines under generalLayout, the two chart data sets, toasts and dialogs, the
 * equations kept by DBHelper, and the workbook and screenshot written to tempSpectrometer.
 * openFresh, texts, tap and exportedWorkbook are shared by the tests, and every test starts after
 * the menu. Export tests must settle the storage permission before any file appears. One test
 * checks LinearRegression's slope, intercept and R2 directly.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.FormulaCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The calibration line screen, opened behind the menu's demo check: fresh with the references the
 * older absorbance screen collects, or with a saved equation as the menu's Load hands it on.
 */
@RunWith(RobolectricTestRunner.class)
public class LinearRegressionActivityTest {
    /**
     * For these points the means are 2.5 and 0.2575, Sxy = 0.475 and Sxx = 5, so the slope is
     * 0.095 and the intercept is 0.2575 − 0.2375 = 0.02. With Syy = 0.045475, r = 0.475 / √(5 ×
     * 0.045475) ≈ 0.9961, which is the R the screen prints.
     */
    private static final float[] X = {1, 2, 3, 4};
    private static final float[] Y = {0.12f, 0.21f, 0.29f, 0.41f};

    @Before
    public void startApp() {
        AppTestSupport.startMenu();
    }

    /** As AbsorvanceActivity's "linear regression" item starts it. */
    private static LinearRegressionActivity openFresh(float[] x, float[] y) {
        // No contentMode extra is set, so the screen opens as a new fit with saving available.
        // setup() runs create, start and resume, so the chart and text lines exist on return.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinearRegressionActivity.class);
        intent.putExtra("xReferences", x);
        intent.putExtra("yReferences", y);
        intent.putExtra("units", "mg/L");
        intent.putExtra("wavelength", 540);
        return Robolectric.buildActivity(LinearRegressionActivity.class, intent).setup().get();
    }

    /**
     * Collects only the direct TextView children of generalLayout, in layout order, so the readout
     * a chart tap adds is the last entry.
     */
    private static List<String> texts(LinearRegressionActivity activity) {
        List<String> texts = new ArrayList<>();
        ViewGroup screen = activity.findViewById(R.id.generalLayout);
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) screen.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Sends a down and an up at one point, 80 ms apart with no move between, which the chart takes
     * as a tap. The idle afterwards lets posted toasts and text updates finish before the test
     * reads them.
     */
    private static void tap(View view, MPPointF at) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, at.x, at.y, 0));
        AppTestSupport.idle();
    }

    private static File temporaryFolder() {
        return new File(Environment.getExternalStorageDirectory(), "tempSpectrometer");
    }

    private static Workbook exportedWorkbook() throws Exception {
        for (File file : temporaryFolder().listFiles()) {
            if (file.getName().endsWith(".xls")) {
                return Workbook.getWorkbook(file);
            }
        }
        throw new AssertionError("no .xls written");
    }

    @Test
    public void chartShowsLineAndReferencesAndATapReadsThem() {
        LinearRegressionActivity screen = openFresh(X, Y);
        assertTrue(texts(screen).contains("y = 0.0950x + 0.0200      R =0.9961"));

        LineChart chart = screen.findViewById(R.id.chart);
        ILineDataSet line = chart.getData().getDataSetByIndex(0);
        ILineDataSet references = chart.getData().getDataSetByIndex(1);
        // The fitted line is drawn as hundreds of sampled points starting at the first reference.
        // Entry 0 therefore sits at x = 1 with y = 0.095 + 0.02 = 0.115, and data set 1 holds the
        // four references in order.
        assertTrue(line.getEntryCount() > 300);
        assertEquals(0.095 * 1 + 0.02, line.getEntryForIndex(0).getY(), 1e-4);
        assertEquals(4, references.getEntryCount());
        assertEquals(0.29f, references.getEntryForIndex(2).getY(), 0);

        // Tapping the third reference, at (3, 0.29), toasts it as reference 2, so the toast counts
        // references from zero.
        tap(chart, chart.getPosition(references.getEntryForIndex(2), YAxis.AxisDependency.LEFT));
        assertEquals("Reference 2: (3.000,0.290)", ShadowToast.getTextOfLatestToast());

        // Tapping a sampled point on the line appends a readout of x in the given units and y in
        // absorbance.
        Entry onLine = line.getEntryForIndex(100);
        tap(chart, chart.getPosition(onLine, YAxis.AxisDependency.LEFT));
        List<String> shown = texts(screen);
        assertTrue(shown.contains("y = 0.0950x + 0.0200      R =0.9961"));
        String readout = shown.get(shown.size() - 1);
        assertTrue(readout, readout.matches("x = [\\d.]+\\[mg/L\\] +y = [\\d.]+\\(A\\)"));
        // Both numbers are cut out of the readout. They must satisfy y = 0.095x + 0.02 to 0.001,
        // match the tapped entry's y, and agree with that point's x-axis label to 0.0005.
        double x = Double.parseDouble(readout.replaceAll("x = ([\\d.]+).*", "$1"));
        double y = Double.parseDouble(readout.replaceAll(".*y = ([\\d.]+).*", "$1"));
        assertEquals(0.095 * x + 0.02, y, 0.001);
        assertEquals(onLine.getY(), y, 0.001);
        assertEquals(x, Double.parseDouble(chart.getXAxis().getFormattedLabel(onLine.getX())), 0.0005);
    }

    @Test
    public void excelAsksForStorageThenMailsSheetAndScreenshotAndBackDeletesThem() {
        // As the menu opens a saved equation.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinearRegressionActivity.class);
        // contentMode marks the screen as showing a saved equation; the references still arrive in
        // the intent.
        intent.putExtra("contentMode", true);
        intent.putExtra("xReferences", X);
        intent.putExtra("yReferences", Y);
        intent.putExtra("units", "mg/L");
        intent.putExtra("wavelength", 540);
        LinearRegressionActivity screen = Robolectric.buildActivity(LinearRegressionActivity.class, intent).setup().get();

        screen.findViewById(R.id.fabExcel).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Robolectric does not answer the request itself, so the grant is recorded first and the
        // result is then delivered by hand.
        AppTestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppTestSupport.idle();

        assertEquals("Excel created", ShadowToast.getTextOfLatestToast());
        File[] written = temporaryFolder().listFiles();
        // Exactly two files are expected: the workbook and a .jpg screenshot. The mail goes out
        // through a chooser wrapping ACTION_SEND_MULTIPLE, whose stream list must name both files.
        assertEquals(2, written.length);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> attachedNames = new ArrayList<>();
        for (Uri uri : attached) {
            attachedNames.add(uri.getLastPathSegment());
        }
        for (File file : written) {
            assertTrue(file.getName().matches("data_[\\d_-]+\\.(xls|jpg)"));
            assertTrue(file.length() > 0);
            assertTrue(attachedNames.contains(file.getName()));
        }

        // Back must empty the export folder before the screen finishes.
        screen.findViewById(R.id.fabBack).performClick();
        assertEquals(0, temporaryFolder().listFiles().length);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savedEquationIsListedOpenedAndDeleted() {
        LinearRegressionActivity screen = openFresh(X, Y);
        // Saving asks for a name in an alert dialog, and that name is the key the equation is
        // stored and looked up under.
        screen.findViewById(R.id.fabSaveEquation).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.editTextDialogUserInput)).setText("glucose");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("Data of linear regression glucose saved", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.fabLoadEquation).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.dialoglistEquation);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Name: glucose", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // The list row rounds slope, intercept and r to two decimals, so 0.9961 shows as 1.00,
        // while the screen line keeps four.
        assertEquals("  y=0.09x+0.02 | r=1.00", ((TextView) row.findViewById(R.id.txtEquation)).getText().toString());
        assertEquals("  Units: [mg/L], wl=540[nm]", ((TextView) row.findViewById(R.id.txtDetails)).getText().toString());
        // Clicking the row starts another LinearRegressionActivity on the saved equation, with the
        // save button hidden and the same fit shown.
        rows.performItemClick(null, 0, 0);

        LinearRegressionActivity loaded = AppTestSupport.next(screen, LinearRegressionActivity.class);
        assertEquals(View.INVISIBLE, loaded.findViewById(R.id.fabSaveEquation).getVisibility());
        assertTrue(texts(loaded).contains("y = 0.0950x + 0.0200      R =0.9961"));

        loaded.findViewById(R.id.fabLoadEquation).performClick();
        list = ShadowDialog.getLatestDialog();
        rows = list.findViewById(R.id.dialoglistEquation);
        View delete = list.findViewById(R.id.btnDelete);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        // The delete button stays hidden until a row is long-pressed. Delete then asks for
        // confirmation, and the toast reports the removed count.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(new DBHelper(loaded).getAllNameDataEquation().isEmpty());
    }

    @Test
    public void leastSquaresLineAndCoefficientOfDetermination() {
        // Worked sums: x has mean 3 and y has mean 4, so Sxy = 6, Sxx = 10 and Syy = 6. That gives
        // slope 6/10 = 0.6, intercept 4 − 0.6 × 3 = 2.2, and R2 = 36 / (10 × 6) = 0.6.
        LinearRegression fit = new LinearRegression(new double[]{1, 2, 3, 4, 5}, new double[]{2, 4, 5, 4, 5});
        assertEquals(0.6, fit.slope(), 1e-12);
        assertEquals(2.2, fit.intercept(), 1e-12);
        assertEquals(0.6, fit.R2(), 1e-12);

        // A falling exact line gives slope −0.5 and still an R2 of 1.
        LinearRegression falling = new LinearRegression(new double[]{0, 1, 2}, new double[]{1, 0.5, 0});
        assertEquals(-0.5, falling.slope(), 1e-12);
        assertEquals(1, falling.intercept(), 1e-12);
        assertEquals(1, falling.R2(), 1e-12);
    }

    @Test
    public void savedEquationHoldsFitUnitsWavelengthAndReferences() {
        LinearRegressionActivity screen = openFresh(new float[]{1, 2, 3, 4, 5}, new float[]{2, 4, 5, 4, 5});
        screen.findViewById(R.id.fabSaveEquation).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.editTextDialogUserInput)).setText("nitrate");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        DataEquation saved = new DBHelper(screen).getDataEquation("nitrate");
        assertEquals("nitrate", saved.getName());
        assertEquals("mg/L", saved.getUnits());
        assertEquals(540, saved.getWavelength());
        assertEquals(0.6, saved.getCoeficient(), 1e-9);
        assertEquals(2.2, saved.getConstant(), 1e-9);
        // The value stored under R2 is the square root of R2(), √0.6 ≈ 0.7746, the same r the
        // screen prints.
        assertEquals(Math.sqrt(0.6), saved.getR2(), 1e-9);
        assertArrayEquals(new double[]{1, 2, 3, 4, 5}, saved.getXReferences(), 0);
        assertArrayEquals(new double[]{2, 4, 5, 4, 5}, saved.getYReferences(), 0);
    }

    @Test
    public void excelSheetsHoldGridWithLineFormulaReferencesAndEquation() throws Exception {
        // With the permission granted beforehand, the Excel button writes the workbook at once,
        // with no request to answer.
        AppTestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A line through the origin: its intercept is tiny and prints with an exponent.
        LinearRegressionActivity screen = openFresh(new float[]{1, 2, 3}, new float[]{0.1f, 0.2f, 0.3f});
        assertTrue(Math.abs(screen.b) < 1e-3);
        screen.findViewById(R.id.fabExcel).performClick();
        Workbook workbook = exportedWorkbook();

        Sheet data = workbook.getSheet("Data");
        // getCell takes column then row. Row 0 holds the headers with units, and the x grid runs
        // from 1 in row 1 to just past the last reference, below 3.02.
        assertEquals("x [mg/L]", data.getCell(0, 0).getContents());
        assertEquals("y [Absorbance]", data.getCell(1, 0).getContents());
        assertEquals(1.0, ((jxl.NumberCell) data.getCell(0, 1)).getValue(), 1e-9);
        double last = ((jxl.NumberCell) data.getCell(0, data.getRows() - 1)).getValue();
        assertTrue(last > 3 && last < 3.02);
        for (int row : new int[]{1, data.getRows() - 1}) {
            // Column B holds m*A{n}+b, where n is the 1-based sheet row, so row index 1 refers to
            // A2. Splitting on that text leaves m and b, which must parse back to the screen's
            // fields, exponent included.
            String formula = ((FormulaCell) data.getCell(1, row)).getFormula();
            String[] mAndB = formula.split("\\*A" + (row + 1) + "\\+");
            assertEquals(formula, 2, mAndB.length);
            assertEquals(screen.m, Double.parseDouble(mAndB[0]), 1e-12);
            assertEquals(screen.b, Double.parseDouble(mAndB[1]), 1e-12);
        }

        Sheet references = workbook.getSheet("References");
        // One header row plus one row per reference; the float 0.3 is read back as a double, hence
        // the 1e-7 tolerance.
        assertEquals(4, references.getRows());
        assertEquals("x [mg/L]", references.getCell(0, 0).getContents());
        assertEquals(3.0, ((jxl.NumberCell) references.getCell(0, 3)).getValue(), 0);
        assertEquals(0.3f, ((jxl.NumberCell) references.getCell(1, 3)).getValue(), 1e-7);

        Sheet equation = workbook.getSheet("Equation");
        assertEquals(screen.ecuation, equation.getCell(0, 0).getContents());
        assertEquals("R =1.0000", equation.getCell(0, 1).getContents());
    }

    /** Rule: references all at one x have no line; the screen opens with them and says so. */
    @Test
    public void referencesAllAtOneXOpenWithoutALine() {
        // Both x values are 0, so Sxx is 0 and slope, intercept and r come out NaN; the two
        // references are still plotted in data set 1.
        LinearRegressionActivity screen = openFresh(new float[]{0, 0}, new float[]{0.1f, 0.2f});
        assertTrue(texts(screen).contains("y = NaNx + NaN      R =NaN"));
        LineChart chart = screen.findViewById(R.id.chart);
        assertEquals(2, chart.getData().getDataSetByIndex(1).getEntryCount());
    }

    /** Rule: a storage request that is interrupted, with no answer, counts as refused. */
    @Test
    public void anInterruptedStorageRequestCountsAsRefused() {
        LinearRegressionActivity screen = openFresh(X, Y);
        screen.findViewById(R.id.fabExcel).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Empty permission and result arrays are what Android delivers when a request is
        // interrupted.
        screen.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        AppTestSupport.idle();
        assertEquals("Can not continue", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(temporaryFolder().exists() && temporaryFolder().listFiles().length > 0);
    }
}
