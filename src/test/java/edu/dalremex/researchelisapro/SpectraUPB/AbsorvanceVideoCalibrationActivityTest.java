/*
 * Drives AbsorvanceVideoCalibrationActivity, where the dark and then the light reference are
 * captured from live frames before AbsorvanceActivity opens. It also checks the chart readout,
 * both live and on the captured reference in AbsorvancePhotoCalibrationActivity. Frames come from
 * spectrumFrame. captureAndSave with false stores a dark reference and reopens this screen; with
 * true it stores a light one and opens AbsorvanceActivity.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static edu.dalremex.researchelisapro.SpectraUPB.OldScreensFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AbsorvanceVideoCalibrationActivityTest {

    /** Job: live strip and lines, chart options, dark then light reference, on to AbsorvanceActivity. */
    @Test
    public void darkAndLightReferencesAreStoredAndAbsorbanceOpens() {
        // videoCalibration(false) leaves the mode at transmittance, as the isAbsorbance extra
        // checked at the end shows.
        AbsorvanceVideoCalibrationActivity video = videoCalibration(false);
        GlobalData app = app(video);
        deliverFrame(video, spectrumFrame(0.45, LINES));

        BitmapDrawable cut = (BitmapDrawable) ((ImageView) video.findViewById(R.id.ViewRecorteVideoCalibration)).getDrawable();
        LineChart chart = video.findViewById(R.id.chart);
        assertEquals("gray, blue, green, red, corrected, uncorrected", 6, chart.getData().getDataSets().size());
        // The chart draws one point per column of the cut strip image.
        assertEquals("a point per strip column", cut.getBitmap().getWidth(), chart.getData().getDataSetByIndex(0).getEntryCount());

        video.findViewById(R.id.fabConfigChart).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ((Switch) options.findViewById(R.id.switchRed)).setChecked(false);
        options.findViewById(R.id.dialogButtonOK).performClick();
        // The option takes effect on the next frame: the red set, fourth in the order above, is
        // then drawn transparent and the app's red flag is off.
        deliverFrame(video, spectrumFrame(0.45, LINES));
        assertFalse(app.isRed());
        assertEquals(Color.TRANSPARENT, chart.getData().getDataSetByIndex(3).getColor());

        // Captures at 0.45 as the dark reference, then the same screen is reopened.
        AbsorvanceVideoCalibrationActivity again = (AbsorvanceVideoCalibrationActivity) captureAndSave(video, false, 0.45);
        assertTrue("dark stored", app.existDarkData());
        assertFalse(app.existLightData());
        assertEquals("Dark Mode", ((TextView) again.findViewById(R.id.txtLightDark)).getText().toString());

        AbsorvanceActivity absorbance = (AbsorvanceActivity) captureAndSave(again, true, 1);
        assertTrue("light stored", app.existLightData());
        assertEquals(strip(video).getRectX(), absorbance.getIntent().getIntExtra("rectX", -1));
        assertFalse("transmittance as chosen", absorbance.getIntent().getBooleanExtra("isAbsorbance", true));
        // The frames differ by 1 / 0.45 ≈ 2.2 in brightness, so the stored light value at the lamp
        // line must be more than twice the dark one.
        int line = 337; // strip column of the first lamp line
        assertTrue(app.getLightData()[line] > 2 * app.getDarkData()[line]);
    }

    /** Job: on the captured reference, a chart tap writes that point's wavelength and value. */
    @Test
    public void aTapOnTheCapturedReferenceShowsItsPoint() {
        AbsorvanceVideoCalibrationActivity video = videoCalibration(true);
        deliverFrame(video, spectrumFrame(1, LINES));
        // Pausing opens AbsorvancePhotoCalibrationActivity, whose chart holds the captured
        // reference.
        video.findViewById(R.id.fabPause).performClick();
        AbsorvancePhotoCalibrationActivity photo = next(video, AbsorvancePhotoCalibrationActivity.class);
        LineChart chart = photo.findViewById(R.id.chart);
        Entry point = chart.getData().getDataSetByIndex(0).getEntryForIndex(100);

        tap(chart, point);

        // The expected x is the calibrated wavelength at entry 100 to one decimal, and y is the
        // entry's float as Java prints it.
        double nm = app(photo).getApplicationData().getSpectrometerDataCalibration().getXCalibrated()[100];
        assertEquals("x = " + String.format("%.1f", nm) + " nm (\u03BB), y = " + point.getY(),
                ((TextView) photo.findViewById(R.id.txtValuesXY)).getText().toString());
    }

    /** Rule: with no wavelength calibration a chart tap reads the strip column, live and captured. */
    @Test
    public void withoutCalibrationATapReadsTheColumn() {
        AbsorvanceVideoCalibrationActivity video = startWithStrip(spectrometer(), AbsorvanceVideoCalibrationActivity.class, true);
        showSurface((SurfaceView) video.findViewById(R.id.surfaceViewVideoCalibration));
        deliverFrame(video, spectrumFrame(1, LINES));
        LineChart chart = video.findViewById(R.id.chart);
        Entry point = chart.getData().getDataSetByIndex(0).getEntryForIndex(100);
        tap(chart, point);
        // Live, the readout is written on the frame after the tap, so one more frame is delivered
        // before it is read.
        deliverFrame(video, spectrumFrame(1, LINES));
        assertEquals("x = 100, y = " + point.getY(), ((TextView) video.findViewById(R.id.txtValuesXY)).getText().toString());

        video.findViewById(R.id.fabPause).performClick();
        AbsorvancePhotoCalibrationActivity photo = next(video, AbsorvancePhotoCalibrationActivity.class);
        chart = photo.findViewById(R.id.chart);
        // The captured chart is a new view, so point 100 is read from it again before the tap.
        point = chart.getData().getDataSetByIndex(0).getEntryForIndex(100);
        tap(chart, point);
        assertEquals("x = 100, y = " + point.getY(), ((TextView) photo.findViewById(R.id.txtValuesXY)).getText().toString());
    }
}
