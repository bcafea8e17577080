/*
 * Walks the absorbance calibration from the live video screen to its photo screen and back, and
 * checks when the light and dark references in the shared AbsTransDataCalibration are kept.
 * capture, showing and videoScreen come from the video screen's test. save here presses the photo
 * screen's save button and returns the next screen, showing its surface again when that screen is
 * the video screen. A light photo is stored only when it is saved, and leaving the video screen
 * with its back button drops it. A saved light photo followed by a saved dark one opens
 * AbsTransActivity with the references calibrated.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.next;
import static edu.dalremex.researchelisapro.SpectraUPB.ui.activity.AbsorbanceCalibrationVideoActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.AbsTransDataCalibration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbsorbanceCalibrationPhotoActivityTest {

    /**
     * Reads the light/dark label, which tells which reference the next capture will fill.
     */
    static String mode(AbsorbanceCalibrationVideoActivity video) {
        return ((TextView) video.findViewById(R.id.txtLightDark)).getText().toString();
    }

    @Test
    public void storesTheLightAndDarkReferencesThenOpensAbsTrans() {
        SpectrometerActivity spectrometer = calibratedSpectrometer();
        AbsorbanceCalibrationVideoActivity video = videoScreen(spectrometer);
        // Fetched once and checked after every later screen change, so the asserts see what each
        // screen left in the application data.
        AbsTransDataCalibration references = ((GlobalData) video.getApplication()).getApplicationData().getAbsTransDataCalibration();

        AbsorbanceCalibrationPhotoActivity photo = capture(video, LIGHT);
        BitmapDrawable strip = (BitmapDrawable) ((ImageView) photo.findViewById(R.id.ViewRecorte)).getDrawable();
        assertEquals(photo.applicationData.getScreenWidth(), strip.getBitmap().getWidth());
        assertEquals(434.9f, line(photo, 0).getEntryForIndex(BLUE_LINE).getX(), 1e-3);
        // Index BLUE_LINE + 135 is 20 preview columns further on (135 / 6.75), column 300, which
        // lies between the two lamp lines, so the blue line must stand higher.
        assertTrue(y(photo, BLUE_LINE) > y(photo, BLUE_LINE + 135));
        assertEquals("Light Data", photo.txtStatus.getText().toString());
        // Backing out of the photo screen discards the capture: the light flag stays false and the
        // label still reads Light Mode.
        photo.findViewById(R.id.fabBack).performClick();
        video = showing(next(photo, AbsorbanceCalibrationVideoActivity.class));
        assertFalse(references.isLightDataCalibrate());

        assertEquals("Light Mode", mode(video));

        // Saving the light photo returns to the video screen, which now waits for the dark one.
        video = save(capture(video, LIGHT), AbsorbanceCalibrationVideoActivity.class);
        assertTrue(references.isLightDataCalibrate());
        assertEquals("Dark Mode", mode(video));
        video.findViewById(R.id.fabBack).performClick();
        spectrometer = next(video, SpectrometerActivity.class);
        // Going back to the spectrometer resets the stored light reference, so the next visit
        // starts in light mode again.
        assertFalse(references.isLightDataCalibrate());

        video = videoScreen(spectrometer);
        assertEquals("Light Mode", mode(video));
        video = save(capture(video, LIGHT), AbsorbanceCalibrationVideoActivity.class);
        photo = capture(video, DARK);
        assertEquals("Dark Data", photo.txtStatus.getText().toString());
        save(photo, AbsTransActivity.class);
        assertTrue(references.isCalibrated());
    }

    static <T extends android.app.Activity> T save(AbsorbanceCalibrationPhotoActivity photo, Class<T> then) {
        photo.findViewById(R.id.fabSave).performClick();
        T screen = next(photo, then);
        // Only the video screen gets its surface shown again, ready for the next frame; any other
        // screen is returned as it is.
        if (screen instanceof AbsorbanceCalibrationVideoActivity) {
            showing((AbsorbanceCalibrationVideoActivity) screen);
        }
        return screen;
    }
}
