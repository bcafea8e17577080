/*
 * Saves one plain spectrum and one absorbance spectrum through DBHelper, then checks that the
 * name-and-path listings split them by type, that the saved fields read back unchanged, and that
 * deleting by name takes the absorbance record out of its listing.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void savedSpectrumIsFoundByTypeAndByName() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertDataSpectrometer(new DataSpectrometer("spectrum1", "/sd/spectrum1.jpg",
                DataSpectrometer.OPTION_TYPE_SPECTROMETER, "2026-12-15", new int[]{120, 340},
                "Compact Fluorescent Light", 900f, true, 0.0, false, 1.0));
        // The absorbance constructor also takes two double arrays; the second, {3, 4}, is what
        // getLightMinusDarkData returns after the read.
        db.insertDataSpectrometer(new DataSpectrometer("abs1", "/sd/abs1.jpg",
                DataSpectrometer.OPTION_TYPE_ABSORBANCE, "2026-12-15", new int[]{120, 340},
                "Compact Fluorescent Light", 2.5, false, 5, true, 1.2,
                new double[]{1, 2}, new double[]{3, 4}));

        // Row 0 of the result holds the names and row 1 the paths, one column per record; the
        // absorbance record appears only in the OnlyAbsTrans listing.
        String[][] spectra = db.getNamePathTypeSpectrometerWithoutAbsTrans();
        assertArrayEquals(new String[]{"spectrum1"}, spectra[0]);
        assertArrayEquals(new String[]{"/sd/spectrum1.jpg"}, spectra[1]);
        assertArrayEquals(new String[]{"abs1"}, db.getNamePathTypeSpectrometerOnlyAbsTrans()[0]);

        DataSpectrometer read = db.getDataSpectrometer("spectrum1");
        assertArrayEquals(new int[]{120, 340}, read.getCalibration());
        assertEquals("Compact Fluorescent Light", read.getCmode());
        assertEquals(900.0, read.getyMaxValue(), 0);
        assertEquals(true, read.getIsMaxYLock());

        DataSpectrometer abs = db.getDataSpectrometerAbsTrans("abs1");
        assertArrayEquals(new double[]{3, 4}, abs.getLightMinusDarkData(), 0);
        // The returned count of removed rows must be one, and the absorbance name row is then
        // empty.
        assertEquals(1, (int) db.deleteDataSpectrometer("abs1"));
        assertEquals(0, db.getNamePathTypeSpectrometerOnlyAbsTrans()[0].length);
    }
}
