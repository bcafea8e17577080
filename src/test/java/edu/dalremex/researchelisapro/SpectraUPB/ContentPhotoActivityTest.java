/*
 * Drives ContentPhotoActivity, reached from PhotoActivity's Load list, using PhotoActivityTest's
 * helpers to grant storage, take and save a photo and open lists. The tests check the reopened
 * strip and chart, the loading and deleting of other spectra from the screen's own Load list, and
 * that the reopened chart matches the one drawn before saving. Saved spectra stay in the app's
 * database and on storage between steps, so the order of saves matters.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static edu.dalremex.researchelisapro.SpectraUPB.PhotoActivityTest.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SpectrometerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A saved spectrum reopened from PhotoActivity's Load list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentPhotoActivityTest {

    /**
     * Clicks the row at position in the Load list and takes the ContentPhotoActivity that the
     * click starts.
     */
    static ContentPhotoActivity open(PhotoActivity photo, int position) {
        openLoadList(photo).performItemClick(null, position, 0);
        return next(photo, ContentPhotoActivity.class);
    }

    static LineChart chart(android.app.Activity screen) {
        return screen.findViewById(R.id.chart);
    }

    @Test
    public void reopensTheSavedStripAndItsSpectrumAgainstItsCalibration() throws Exception {
        grantStorage();
        PhotoActivity photo = photoTaken();
        save(photo);
        ContentPhotoActivity content = open(photo, 0);

        assertNotNull(((ImageView) content.findViewById(R.id.cutView)).getDrawable());
        assertLinesAtTheLampsWavelengths(chart(content));
        Entry green = peak(chart(content), 540, Float.MAX_VALUE);
        tap(chart(content), green);
        assertGreenLineReadout(content, green);

        content.findViewById(R.id.fabBack).performClick();
        assertTrue(content.isFinishing());
    }

    @Test
    public void itsLoadReopensAnotherSpectrumInPlaceOrDeletesIt() throws Exception {
        grantStorage();
        PhotoActivity first = photoTaken();
        String firstName = save(first);
        first.findViewById(R.id.fabBack).performClick();
        SpectrometerActivity spectrometer = next(first, SpectrometerActivity.class);
        showSurface((SurfaceView) spectrometer.findViewById(R.id.surfaceView1));
        PhotoActivity second = openPhoto(spectrometer);
        // File names differ only from one second to the next, and each capture writes one too.
        Thread.sleep(1000);
        // The second spectrum has a single line at preview column 320.
        deliverFrame(second, spectrumFrame(1, 320));
        String secondName = save(second);
        ContentPhotoActivity content = open(second, 0);

        ListView others = openLoadList(content);
        // The list leaves out the spectrum on screen: its one row loads secondName below.
        assertEquals(1, others.getAdapter().getCount());
        // A selection left in a cancelled list does not outlast it: a tap on the list reopened opens.
        others.getOnItemLongClickListener().onItemLongClick(others, null, 0, 0);
        ShadowDialog.getLatestDialog().cancel();
        others = openLoadList(content);
        others.performItemClick(null, 0, 0);
        assertEquals(secondName + " loaded", ShadowToast.getTextOfLatestToast());
        // The reload replaces the chart in place with the single-line spectrum.
        assertEquals(540, peak(chart(content), 0, Float.MAX_VALUE).getX(), 7);

        others = openLoadList(content);
        others.getOnItemLongClickListener().onItemLongClick(others, null, 0, 0);
        // Now that secondName is shown, the list's only row is firstName, which the delete and its
        // confirmation remove.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{secondName}, savedSpectra(content)[0]);
        // The deleted file is looked for under the remaining row's path.
        assertFalse(new File(savedSpectra(content)[1][0] + firstName).exists());
    }

    @Test
    public void reopenedSpectrumIsTheOnePhotoActivityDrewAndSaved() throws Exception {
        grantStorage();
        PhotoActivity photo = photoTaken();
        ILineDataSet line = chart(photo).getData().getDataSetByIndex(0);
        float[] drawn = new float[line.getEntryCount()];
        for (int i = 0; i < drawn.length; i++) {
            drawn[i] = line.getEntryForIndex(i).getY();
        }
        save(photo);
        ILineDataSet reopened = chart(open(photo, 0)).getData().getDataSetByIndex(0);

        assertEquals(drawn.length, reopened.getEntryCount());
        for (int i = 0; i < drawn.length; i++) {
            // Entries keep x equal to their index, one per strip column; a drawn 0 leaves no
            // tolerance in the y check.
            assertEquals(i, reopened.getEntryForIndex(i).getX(), 0);
            // Up to the JPEG's own rounding; red and blue trading weights differ by far more.
            assertEquals(drawn[i], reopened.getEntryForIndex(i).getY(), drawn[i] * 0.01);
        }
    }
}
