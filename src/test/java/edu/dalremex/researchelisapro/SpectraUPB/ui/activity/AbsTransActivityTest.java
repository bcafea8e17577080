/*
 * Drives the absorbance and transmittance screen end to end, and tests its calibration, controller
 * and sample-group classes directly. absTrans walks the calibration flow: a live sample frame, a
 * stored light capture and a stored dark capture. At each step it records the gray value at
 * BLUE_LINE in fields, then opens AbsTransActivity and feeds it the sample again, so the screen
 * tests can check plotted values against those grays. Touch helpers press and release buttons in
 * real time, and menu helpers choose popup entries and return the resulting toasts. The later
 * tests build AbsTransDataCalibration, AbsTransController and SampleManager without any screen.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static edu.dalremex.researchelisapro.SpectraUPB.ui.activity.AbsorbanceCalibrationPhotoActivityTest.save;
import static edu.dalremex.researchelisapro.SpectraUPB.ui.activity.AbsorbanceCalibrationVideoActivityTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.controller.activity.AbsTransController;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.AbsTransDataCalibration;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.AbsTransVisualizationRegister;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.SampleContainer;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.SampleKardex;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.SampleManager;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.MessageList;
import edu.dalremex.researchelisapro.SpectraUPB.ui.helper.UtilComponents;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IAbsTransActivity;
import edu.dalremex.researchelisapro.SpectraUPB.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AbsTransActivityTest {
    /** Gray at the lamp's blue line as the screens showed it: light and dark where they were stored, the sample live. */
    float light, dark, sample;

    /**
     * The order of steps matters. The sample gray is read on the video screen before any reference
     * exists. Saving the light capture returns to the video screen, where the dark is captured,
     * and saving the dark opens AbsTransActivity. The fields are overwritten on each call, so each
     * test gets its own values.
     */
    AbsTransActivity absTrans() {
        AbsorbanceCalibrationVideoActivity video = videoScreen(calibratedSpectrometer());
        deliverFrame(video, SAMPLE);
        sample = y(video, BLUE_LINE);
        AbsorbanceCalibrationPhotoActivity photo = capture(video, LIGHT);
        light = y(photo, BLUE_LINE);
        photo = capture(save(photo, AbsorbanceCalibrationVideoActivity.class), DARK);
        dark = y(photo, BLUE_LINE);
        AbsTransActivity absTrans = save(photo, AbsTransActivity.class);
        showSurface(absTrans.findViewById(R.id.surfaceView1));
        // One sample frame is delivered so the chart already holds data when a test first reads
        // it.
        deliverFrame(absTrans, SAMPLE);
        return absTrans;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Holds a stepping button down until the step shows, then lets go. */
    static void hold(View button, BooleanSupplier stepped) throws InterruptedException {
        // The step arrives some time after the press, while the button is held, rather than on the
        // touch itself. So the test sends DOWN, polls stepped every millisecond for up to about
        // five seconds, then sends UP 100 ms later in event time. The extra sleep and idle let any
        // pending step run before the caller reads the value. If stepped never becomes true, the
        // loop gives up rather than hanging, and the caller's asserts fail instead.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int i = 0; i < 5000 && !stepped.getAsBoolean(); i++) {
            Thread.sleep(1);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        Thread.sleep(100);
        idle();
    }

    /**
     * getTextSize reports pixels, so the expected sp size is converted with the display's metrics
     * before comparing.
     */
    static float sp(View view, float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, view.getResources().getDisplayMetrics());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn, to see them apart
    public void showsLiveAbsorbanceOrTransmittanceWithItsControls() throws Exception {
        AbsTransActivity absTrans = absTrans();
        AbsTransVisualizationRegister register = absTrans.absTransVisualizationRegister;
        LineChart chart = absTrans.findViewById(R.id.chart);
        // Absorbance is expected as ln((light - dark) / (sample - dark)), and transmittance as 100
        // divided by that ratio, in percent. For example, light 200, dark 10 and sample 105 give a
        // ratio of 2, an absorbance of ln 2 ≈ 0.693 and a transmittance of 50%.
        double ratio = (light - dark) / (sample - dark);
        assertEquals("ABSORBANCE MODE", text(absTrans.txtStatus));
        assertApart(absTrans.txtStatus, absTrans.txtWheel);
        assertEquals(Math.log(ratio), y(absTrans, BLUE_LINE), 1e-4);
        // The left axis uses two decimals in absorbance mode and a percent sign in transmittance
        // mode.
        assertEquals("0.50", chart.getAxisLeft().getFormattedLabel(0.5f));

        // A frame is delivered after the switch so the plotted values are recomputed in the new
        // mode.
        absTrans.findViewById(R.id.fabChangeMode).performClick();
        deliverFrame(absTrans, SAMPLE);
        assertEquals("TRANSMITANCE MODE", text(absTrans.txtStatus));
        assertEquals(100 / ratio, y(absTrans, BLUE_LINE), 1e-3);
        assertEquals("50%", chart.getAxisLeft().getFormattedLabel(50f));
        // Switching back leaves the screen in absorbance mode for the steps below.
        absTrans.findViewById(R.id.fabChangeMode).performClick();

        // With no correction the absorbance equals ln(ratio), as asserted above. Holding plus
        // raises the factor above 1, and the new value k then multiplies every absorbance and is
        // shown with one decimal.
        hold(absTrans.fabPlusCorrection, () -> register.getValueCorrection() > 1f);
        float k = register.getValueCorrection();
        deliverFrame(absTrans, SAMPLE);
        assertEquals(k * Math.log(ratio), y(absTrans, BLUE_LINE), 1e-4);
        assertEquals("C.F. = " + new DecimalFormat("0.0").format(k), text(absTrans.txtCorrectionValue));
        assertEquals(sp(absTrans.txtCorrectionValue, 12), absTrans.txtCorrectionValue.getTextSize(), 1e-3);
        assertEquals(sp(absTrans.txtMaxLock, 11), absTrans.txtMaxLock.getTextSize(), 1e-3);

        // Locking fixes the top of the left axis. The current top is read first, then holding plus
        // raises the locked value, and the axis follows it on the next frame.
        absTrans.switchLockMax.performClick();
        float locked = chart.getAxisLeft().getAxisMaximum();
        hold(absTrans.fabMaxPlus, () -> register.getMaxValueLockedAbsorbance() > locked);
        deliverFrame(absTrans, SAMPLE);
        assertTrue(chart.getAxisLeft().getAxisMaximum() > locked);
        assertEquals(register.getMaxValueLockedAbsorbance(), chart.getAxisLeft().getAxisMaximum(), 0);
        assertEquals("Max value = " + new DecimalFormat("0.00").format(register.getMaxValueLockedAbsorbance()), text(absTrans.txtMaxLock));

        // The unsmoothed values up to 21 points past BLUE_LINE are stored before smoothing is
        // turned on, so the smoothed value can be checked against their mean.
        float[] raw = new float[BLUE_LINE + 22];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = y(absTrans, i);
        }
        absTrans.switchSmooth.performClick();
        long now = SystemClock.uptimeMillis();
        View wheel = absTrans.smoothWheelView;
        // Dragging a quarter of the wheel's width from its left edge sets the smoothing window to
        // 43 points.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 1, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, wheel.getWidth() / 4f, 1, 0));
        assertEquals("Smooth = 43", text(absTrans.txtWheel));
        deliverFrame(absTrans, SAMPLE);
        float sum = 0;
        // A 43-point window is centred on the point, with 21 neighbours on each side, so the
        // smoothed value is the plain mean of raw[BLUE_LINE-21..BLUE_LINE+21].
        for (int i = BLUE_LINE - 21; i <= BLUE_LINE + 21; i++) {
            sum += raw[i];
        }
        assertEquals(sum / 43, y(absTrans, BLUE_LINE), 1e-4);

        // Tapping the gray line's entry at BLUE_LINE shows its wavelength and its smoothed
        // absorbance, both with three decimals.
        tap(chart, line(absTrans, 0).getEntryForIndex(BLUE_LINE));
        assertEquals("(gray) x = 434.900 nm (λ)   y = " + String.format("%.3f", y(absTrans, BLUE_LINE)) + " (A)",
                text(absTrans.txtValuesXY));
    }

    /**
     * Each call clicks the take-sample button anew and lists the titles of the popup that opens,
     * in menu order. The entries change with the state of the current sample group.
     */
    static List<String> sampleMenu(AbsTransActivity absTrans) {
        absTrans.findViewById(R.id.fabTakeSample).performClick();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ShadowPopupMenu.getLatestPopupMenu().getMenu().size(); i++) {
            titles.add(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * The assert's message argument is built before the condition is evaluated, so the menu opens
     * twice. choose therefore acts on the popup from the second opening, and the latest toast is
     * returned as the outcome.
     */
    static String pick(AbsTransActivity absTrans, String title) {
        assertTrue(title + " in " + sampleMenu(absTrans), sampleMenu(absTrans).contains(title));
        choose(title);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fills the new group's name, size and readings-per-sample fields and confirms. idle runs what
     * the confirmation posts, and the returned toast says whether the group was made.
     */
    static String create(AbsTransActivity absTrans, String name, String size, String readings) {
        pick(absTrans, "Create a new sample group");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etxtXName)).setText(name);
        ((EditText) dialog.findViewById(R.id.etxtSizeContainer)).setText(size);
        ((EditText) dialog.findViewById(R.id.etxtNEvaluations)).setText(readings);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Rows and columns both count from 0.
     */
    static String cell(TableLayout table, int row, int column) {
        return text(((TableRow) table.getChildAt(row)).getChildAt(column));
    }

    @Test
    public void sampleGroupsTakeSkipRemoveAndShowTheirContent() {
        AbsTransActivity absTrans = absTrans();
        // The point at BLUE_LINE on the gray line is selected, so later takes read that value; the
        // means computed below rely on this.
        tap(absTrans.findViewById(R.id.chart), line(absTrans, 0).getEntryForIndex(BLUE_LINE));
        // Non-numeric input is rejected, and so is a size of 4; only a size above 4, here 6,
        // creates the group.
        assertEquals("Please, enter valid numbers", create(absTrans, "Plate", "six", "2"));
        assertEquals("Size = 4, not allowed. It is necessary greater than 4", create(absTrans, "Plate", "4", "2"));
        assertEquals("Sample group Plate created. Please, select a value.", create(absTrans, "Plate", "6", "2"));

        String[] takes = {"Take new POS. control (view only) sample (N=1)", "Take new NEG. control sample (N=2)",
                "Take new NEG. control sample (N=3)", "Take new NEG. control sample (N=4)", "Take new sample (N=5)"};
        // The takes are a positive control, three close negative controls, then a sample as dim as
        // the positive control. The group was created with 2 readings, so each take needs two
        // frames. The second frame is 0.05 brighter, so the two readings differ and the reported
        // value must be their mean.
        double[] brightness = {0.2, 0.5, 0.45, 0.55, 0.2};
        float[] means = new float[5];
        for (int n = 0; n < 5; n++) {
            pick(absTrans, takes[n]);
            deliverFrame(absTrans, spectrumFrame(brightness[n], 280, 360));
            float first = y(absTrans, BLUE_LINE);
            deliverFrame(absTrans, spectrumFrame(brightness[n] + 0.05, 280, 360));
            means[n] = (first + y(absTrans, BLUE_LINE)) / 2f;
            assertEquals("Sample value " + String.format("%.3f", means[n]) + " taken", ShadowToast.getTextOfLatestToast());
        }
        // Skipping one fills the sixth place, so the group of six is full and the menu offers only
        // removal and display.
        assertEquals("Skipped 1 samples", pick(absTrans, "Skip next 1 samples"));
        assertEquals(List.of("Remove last sample N=6", "Remove sample group", "Show content (total samples = 6)"), sampleMenu(absTrans));

        pick(absTrans, "Show content (total samples = 6)");
        Dialog table = ShadowDialog.getLatestDialog();
        // Only the three negative controls, takes 2 to 4, form the control average. The SD divides
        // by 3, the population form, and the cut-off is the average plus three SDs.
        float average = (means[1] + means[2] + means[3]) / 3f;
        double sd = Math.sqrt((Math.pow(means[1] - average, 2) + Math.pow(means[2] - average, 2) + Math.pow(means[3] - average, 2)) / 3);
        double cutOff = average + 3 * sd;
        assertEquals(String.format("AvgC= %.3f; SD=%.3f; PC=%.3f", average, sd, cutOff), text(table.findViewById(R.id.txtDescription)));
        TableLayout rows = table.findViewById(R.id.tblResult);
        // Row n holds take N=n, so row 0 precedes the samples. Row 7, the skipped sixth place,
        // reads "empty".
        assertEquals("1(Pos.Ctl.)", cell(rows, 1, 0));
        assertEquals(" " + String.format("%.3f", means[4]), cell(rows, 6, 1));
        // The sample's ratio to the cut-off must exceed 1.5 for "Pos." to be expected, following
        // the classification rule tested below.
        assertTrue(means[4] / cutOff > 1.5);
        assertEquals(" " + String.format("%.3f", means[4] / cutOff), cell(rows, 6, 2));
        assertEquals("  Pos. ", cell(rows, 6, 4));
        assertEquals("empty", cell(rows, 7, 1));
        table.dismiss();

        // Removing the last sample reopens the sixth place, which is then skipped again. Removing
        // the group leaves only the create entry in the menu.
        assertEquals("Sample N=6 removed", pick(absTrans, "Remove last sample N=6"));
        assertEquals("Sample N=6 skipped", pick(absTrans, "Skip sample"));
        assertEquals("All kardex Plate deleted", pick(absTrans, "Remove sample group"));
        assertEquals(List.of("Create a new sample group"), sampleMenu(absTrans));
    }

    @Test
    public void backExitAndLineOptions() {
        AbsTransActivity absTrans = absTrans();
        // Exit asks for confirmation first, and the negative button keeps the screen open.
        absTrans.findViewById(R.id.fabExit).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MessageList.sureExit, shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(absTrans.isFinishing());

        View options = absTrans.findViewById(R.id.fabConfigChart);
        options.performClick();
        assertEquals(util.DIALOG_TEXT_DEMO_VERSION, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Behind the demo check: the button as the full build sets it up.
        UtilComponents.setFabConfigChart(absTrans.findViewById(R.id.fabConfigChart), absTrans,
                absTrans.applicationData.getVisualizationRegister(),
                absTrans.applicationData.getRectangleSelector().getHeightCutViewScreen(), true, false);
        options.performClick();
        Dialog lines = ShadowDialog.getLatestDialog();
        // After green, gray and collage are toggled, the next frame's chart holds exactly the
        // green line and the three collage lines, in the order asserted below.
        lines.findViewById(R.id.switchGreen).performClick();
        lines.findViewById(R.id.switchGray).performClick();
        lines.findViewById(R.id.switchCollage).performClick();
        lines.findViewById(R.id.dialogButtonOK).performClick();
        deliverFrame(absTrans, SAMPLE);
        List<String> shown = new ArrayList<>();
        for (ILineDataSet set : ((LineChart) absTrans.findViewById(R.id.chart)).getData().getDataSets()) {
            shown.add(set.getLabel());
        }
        assertEquals(List.of("green", "bluec", "greenc", "redc"), shown);

        // Back opens SpectrometerActivity and marks the absorbance calibration as not calibrated.
        absTrans.onBackPressed();
        next(absTrans, SpectrometerActivity.class);
        assertFalse(((GlobalData) absTrans.getApplication()).getApplicationData().getAbsTransDataCalibration().isCalibrated());
    }

    @Test
    public void absorbanceAndTransmittanceFollowTheirFormulasWithTheCorrectionFactor() {
        AbsTransDataCalibration references = new AbsTransDataCalibration();
        // All four channels share the same references. At index 4 the light (8) lies below the
        // dark (10).
        float[] light = {200, 200, 200, 200, 8}, dark = {10, 10, 10, 10, 10};
        references.setLightValues(light, light, light, light);
        references.setDarkValues(dark, dark, dark, dark);
        // Samples: a tenth and a half of light - dark, brighter than the light, below the dark, any on a light below its dark.
        float[] samples = {29, 105, 250, 5, 100};
        float inf = Float.POSITIVE_INFINITY;
        // Absorbance is the factor times ln((light - dark) / (sample - dark)). Sample 29 gives
        // 190/19 = 10, so 2·ln 10, and sample 105 gives 2, so 2·ln 2. Sample 250, above the light,
        // would be negative but comes out 0. A sample below the dark, or a light below the dark,
        // gives infinity.
        assertArrayEquals(new float[]{(float) (2 * Math.log(10)), (float) (2 * Math.log(2)), 0, inf, inf},
                references.getAbsorbanceGray(samples, 2f), 1e-5f);
        // Transmittance is 100·(sample - dark)/(light - dark) at factor 1. That gives 19/190 =
        // 10%, 95/190 = 50%, and 240/190 ≈ 126%, which is kept above 100. A sample below the dark
        // gives 0, and a light below the dark gives infinity.
        assertArrayEquals(new float[]{10, 50, 100 * 240 / 190f, 0, inf}, references.getTransmitanceGray(samples, 1f), 1e-4f);
        // With factor 2, the green transmittance equals 100 times the plain ratio raised to 1.5:
        // 100·0.1^1.5 ≈ 3.162 and 100·0.5^1.5 ≈ 35.36. Only the first two entries are compared.
        assertArrayEquals(new float[]{(float) (100 * Math.pow(0.1, 1.5)), (float) (100 * Math.pow(0.5, 1.5))},
                java.util.Arrays.copyOf(references.getTransmitanceGreen(samples, 2f), 2), 1e-4f);
    }

    @Test
    public void infiniteValuesTakeTheLargestFiniteValueOfAllLines() {
        final float[][] shown = new float[4][];
        // An anonymous screen records the four float arrays the controller hands to
        // dataResultImgFloatAbsTrans; its other callbacks do nothing.
        IAbsTransActivity screen = new IAbsTransActivity() {
            public void dataResultImgFloatAbsTrans(float[] red, float[] green, float[] blue, float[] gray) {
                shown[0] = red;
                shown[1] = green;
                shown[2] = blue;
                shown[3] = gray;
            }
            public void enableModeTransmitance() {
            }
            public void enableModeAbsorbance() {
            }
            public void dataResultImg(double[] red, double[] green, double[] blue, double[] gray) {
            }
        };
        AbsTransDataCalibration references = new AbsTransDataCalibration();
        float[] light = {200, 200}, dark = {10, 10};
        references.setLightValues(light, light, light, light);
        references.setDarkValues(dark, dark, dark, dark);
        AbsTransController controller = new AbsTransController(screen, null, references);
        // Red's 5 lies below the dark and would give infinity. Gray's 10 equals the dark, which
        // makes a zero denominator. Both are replaced by the largest finite value across all four
        // lines, ln(190/19) = ln 10, which comes from green's 29.
        controller.communicateResultAnalysisImg(new double[]{5, 105}, new double[]{29, 105}, new double[]{105, 105}, new double[]{105, 10});
        float max = (float) Math.log(10);
        assertArrayEquals(new float[]{max, (float) Math.log(2)}, shown[0], 1e-5f);
        assertArrayEquals(new float[]{(float) Math.log(2), max}, shown[3], 1e-5f);
    }

    @Test
    public void protocolOneClassifiesSamplesAgainstTheControlsCutOff() {
        SampleManager group = new SampleManager();
        // Protocol 1 with five places and one reading each: the first value is the positive
        // control, the next three are the negative controls, and the fifth is a sample.
        group.createNewKardex(SampleKardex.protocol1_comparison, "Plate", SampleKardex.typeAbsorbance, 5, 1);
        for (float value : new float[]{0.9f, 0.10f, 0.12f, 0.14f, 0.18f}) {
            group.setSampleToKardex(value);
        }
        SampleContainer plate = group.getCurrentSampleContainerInKardex();
        // Mean + 3 population SDs of the three negative controls: 0.12 + 3 * 0.01633.
        assertEquals(0.12f, plate.getControlAverage(), 1e-6f);
        assertEquals(0.016330f, plate.getControlStandardDeviation(), 1e-6f);
        assertEquals(0.168990f, plate.getControlParameter(), 1e-6f);
        int none = SampleContainer.valueNone;
        // Controls are never classified. The sample 0.18 against the cut-off 0.16899 gives a ratio
        // of about 1.065, between 1 and 1.5, so it is undetermined.
        assertArrayEquals(new int[]{none, none, none, none, SampleContainer.valueUndeterminated}, plate.getAllResultsOfSamplesValues());

        // With equal controls the cut-off is their value: a ratio below 1 is negative, 1 to 1.5 undetermined, above positive.
        group.createNewKardex(SampleKardex.protocol1_comparison, "Equal", SampleKardex.typeAbsorbance, 9, 1);
        // From the fifth place on, 0.2499/0.25 = 0.9996 is negative, and exactly 1 and exactly 1.5
        // are undetermined. 1.5004 is positive. The value -0.5 yields a ratio of 2, not -2, and is
        // also positive.
        for (float value : new float[]{0.9f, 0.25f, 0.25f, 0.25f, 0.2499f, 0.25f, 0.375f, 0.3751f, -0.5f}) {
            group.setSampleToKardex(value);
        }
        plate = group.getCurrentSampleContainerInKardex();
        assertEquals(0.25f, plate.getControlParameter(), 0);
        int neg = SampleContainer.valueNegative, undet = SampleContainer.valueUndeterminated, pos = SampleContainer.valuePositive;
        assertArrayEquals(new int[]{none, none, none, none, neg, undet, undet, pos, pos}, plate.getAllResultsOfSamplesValues());
        assertArrayEquals(new float[]{inf(), inf(), inf(), inf(), 0.9996f, 1f, 1.5f, 1.5004f, 2f}, plate.getAllControlOfSamplesValues(), 1e-6f);
    }

    static float inf() {
        return Float.POSITIVE_INFINITY;
    }

    @Test
    public void skipAndRemoveAtTheGroupsEnds() {
        SampleManager group = new SampleManager();
        // Protocol 2 with two places and two readings per place; each place stores the mean of its
        // two readings.
        group.createNewKardex(SampleKardex.protocol2_simple, "Row", SampleKardex.typeAbsorbance, 2, 2);
        // Removing from an empty group removes nothing and returns 0.
        assertEquals(0, group.removeLastSampleInCurrentContainer());
        // The first reading returns false. The second completes the place and returns true,
        // storing (0.3 + 0.5) / 2 = 0.4.
        assertFalse(group.setSampleToKardex(0.3f));
        assertTrue(group.setSampleToKardex(0.5f));
        // Skipping the rest marks the one remaining place as negative infinity and fills the
        // group. A second skip finds nothing left.
        assertEquals(1, group.skipAllRemainSamplesCurrentKardex());
        assertTrue(group.isCurrentContainerFull());
        assertEquals(0, group.skipAllRemainSamplesCurrentKardex());
        assertArrayEquals(new float[]{0.4f, Float.NEGATIVE_INFINITY}, group.getAllValuesContainerSampleKardex(), 1e-6f);

        // Removal reverts the last place to positive infinity, the value of an unfilled place.
        // Skipped and unfilled places therefore differ only in the sign of infinity.
        assertEquals(1, group.removeLastSampleInCurrentContainer());
        assertArrayEquals(new float[]{0.4f, inf()}, group.getAllValuesContainerSampleKardex(), 1e-6f);
        // skipSampleInCardex skips just the next place, which fills the group again.
        group.skipSampleInCardex();
        assertTrue(group.isCurrentContainerFull());
        assertEquals(1, group.removeLastSampleInCurrentContainer());
        // The second removal clears the 0.4 place. Removing from the then-empty group returns 0
        // and leaves both places unfilled.
        assertEquals(0, group.removeLastSampleInCurrentContainer());
        assertEquals(0, group.removeLastSampleInCurrentContainer());
        assertArrayEquals(new float[]{inf(), inf()}, group.getAllValuesContainerSampleKardex(), 0);
    }
}
