/*
 * Starts ViewerActivity from a spectrometer screen with the strip rectangle passed as extras,
 * shows its camera surface, and feeds it one frame containing LINES. The test then checks that a
 * cut strip image is shown and that the chart holds one two-point marker per expected peak,
 * followed by the spectrum.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static edu.dalremex.researchelisapro.SpectraUPB.OldScreensFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.SurfaceView;
import android.widget.ImageView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    /** Job: with the strip's rect extras, the live cut strip and its spectrum with the peaks marked. */
    @Test
    public void showsTheLiveStripAndItsPeaks() {
        // The true argument asks for the strip's rect extras, which the viewer needs to cut the
        // strip out of the frame.
        ViewerActivity viewer = startWithStrip(spectrometer(), ViewerActivity.class, true);
        showSurface((SurfaceView) viewer.findViewById(R.id.surfaceCameraView));
        deliverFrame(viewer, spectrumFrame(1, LINES));

        assertNotNull(((ImageView) viewer.findViewById(R.id.cutView)).getDrawable());
        LineChart chart = viewer.findViewById(R.id.chart);
        int sets = chart.getData().getDataSets().size();
        // The spectrum is the last data set; the markers come before it, so the total count is the
        // number of peaks plus one.
        assertEquals(1080, chart.getData().getDataSetByIndex(sets - 1).getEntryCount());
        int[] columns = {337, 742};
        assertEquals(columns.length + 1, sets);
        for (int p = 0; p < columns.length; p++) {
            ILineDataSet marker = chart.getData().getDataSetByIndex(p);
            assertEquals(2, marker.getEntryCount());
            // A delta of 4 lets the detected peak column sit a few columns away from the expected
            // one.
            assertEquals(columns[p], marker.getEntryForIndex(0).getX(), 4);
        }
    }
}
