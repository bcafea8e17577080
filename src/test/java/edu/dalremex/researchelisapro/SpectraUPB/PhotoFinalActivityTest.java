/*
 * Builds a synthetic photographed strip, passes it to PhotoFinalActivity as JPEG bytes in the
 * launch intent, and checks what the screen derives from it. withPicture draws the strip and
 * starts the activity through Robolectric. The tests then read the chart's data sets: the peak
 * markers come first, one per detected line and labelled P0, P1 and so on, and the spectrum comes
 * last. The back button opens a popup, which is driven through choose. Each choice is judged by
 * whether the screen finishes and, for Home, by which activity is started next.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static edu.dalremex.researchelisapro.SpectraUPB.OldScreensFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.MenuActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class PhotoFinalActivityTest {

    /** A photographed strip, 320 x 24, dim, with bright lines at the columns (100 and 220 if none given). */
    private static PhotoFinalActivity withPicture(MenuActivity menu, int... lines) {
        // A varargs call with no arguments passes an empty array, so the two default lines are
        // used; a call with one argument keeps only that line.
        if (lines.length == 0)
            lines = new int[]{100, 220};
        Bitmap strip = Bitmap.createBitmap(320, 24, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        Paint paint = new Paint();
        // Each of the 320 columns is one pixel wide and spans the full 24-pixel height, so every
        // row of the strip carries the same brightness profile.
        for (int x = 0; x < 320; x++) {
            double level = 40;
            // Each line adds a Gaussian bump of height 180 with exp(-d²/18), a spread of 3
            // columns. At the line the level is 40 + 180 = 220. Three columns away it is 40 +
            // 180·e^-0.5 ≈ 149, and ten away it is about 40.7.
            for (int line : lines)
                level += 180 * Math.exp(-(x - line) * (x - line) / 18.0);
            // The cast truncates toward zero. The two default lines are 120 columns apart and
            // barely overlap, so the brightest gray is about 220 and stays within 0..255.
            paint.setColor(Color.rgb((int) level, (int) level, (int) level));
            canvas.drawRect(x, 0, x + 1, 24, paint);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Even at quality 100, JPEG is lossy, so the peak asserts below allow a tolerance of two
        // columns rather than exact positions.
        strip.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The picture reaches the activity only through the "image" byte-array extra, with the
        // menu screen as the intent's context.
        Intent intent = new Intent(menu, PhotoFinalActivity.class).putExtra("image", jpeg.toByteArray());
        // setup() runs create, start and resume, so the chart is filled before the test reads it.
        return Robolectric.buildActivity(PhotoFinalActivity.class, intent).setup().get();
    }

    /** Job: the picture and its spectrum with the peaks marked; back offers Home and the live capture. */
    @Test
    public void showsThePictureItsSpectrumAndItsPeaks() {
        MenuActivity menu = startMenu();
        PhotoFinalActivity screen = withPicture(menu);
        assertNotNull(((ImageView) screen.findViewById(R.id.imagePhoto)).getDrawable());

        LineChart chart = screen.findViewById(R.id.chart);
        // The spectrum is the last data set, after all the markers, and it has one entry per
        // column of the 320-pixel-wide strip.
        ILineDataSet spectrum = chart.getData().getDataSetByIndex(chart.getData().getDataSets().size() - 1);
        assertEquals(320, spectrum.getEntryCount());
        int[] columns = {100, 220};
        // Each marker is a two-point vertical line at its peak's column. Its first entry sits at
        // the chart's minimum y and its second at the maximum, so the marker spans the whole
        // plotted range.
        for (int p = 0; p < columns.length; p++) {
            ILineDataSet marker = chart.getData().getDataSetByIndex(p);
            assertEquals("P" + p, marker.getLabel());
            assertEquals(columns[p], marker.getEntryForIndex(0).getX(), 2);
            assertEquals(chart.getData().getYMin(), marker.getEntryForIndex(0).getY(), 0);
            assertEquals(chart.getData().getYMax(), marker.getEntryForIndex(1).getY(), 0);
        }

        // Back opens a popup instead of leaving. Picking the live capture only finishes this
        // screen, so no started activity is checked for it.
        screen.findViewById(R.id.fabBack).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Spectrometer Live Capture");
        assertTrue(screen.isFinishing());

        // A second screen is built because the first is already finishing; the same menu serves as
        // the intent's context.
        PhotoFinalActivity again = withPicture(menu);
        again.findViewById(R.id.fabBack).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Home");
        assertTrue(again.isFinishing());
        // Unlike the live capture, Home both finishes the screen and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job: a picture with one line in it has that line marked. */
    @Test
    public void marksTheOneLineOfAPicture() {
        LineChart chart = withPicture(startMenu(), 220).findViewById(R.id.chart);
        // With one line at column 220, the chart holds exactly one marker plus the spectrum, and
        // the marker lies within two columns of the line.
        assertEquals(2, chart.getData().getDataSets().size());
        assertEquals(220, chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getX(), 2);
    }
}
