/*
 * Tests PhotoActivity, which charts a photo of the spectrum strip against the wavelength
 * calibration. calibrated() walks the user path into a calibrated SpectrometerActivity, and
 * openPhoto() calls its private goToPhotoActivity by reflection, skipping the demo check. Each
 * test then delivers the same frame as the photo and checks one feature: the lines at the lamp's
 * wavelengths, the tap readout, saving with its storage permission flow, loading and deleting
 * through dialogs, the back dialog, calibration surviving a visit to the absorbance screens, and a
 * turned strip. Saved rows are read back through DBHelper, where column 0 holds the names and
 * column 1 the folder paths.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.AbsorbanceCalibrationVideoActivity;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.MenuActivity;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SelectPartActivity;
import edu.dalremex.researchelisapro.SpectraUPB.ui.activity.SpectrometerActivity;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The spectrum photo, reached as SpectrometerActivity's photo button does behind the demo check.
 * Native graphics: the strip is turned and grayed (RGB_565) as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoActivityTest {
    /** Mercury lines at preview columns 280 and 360: chart columns 270 and 810 of the strip. */
    static final byte[] FRAME = spectrumFrame(1, 280, 360);

    /** From the menu to SpectrometerActivity, calibrated (compact lamp) on the frame's two lines. */
    static SpectrometerActivity calibrated(byte[] frame, boolean turnStrip) {
        // Only the camera is granted here; storage stays ungranted unless a test calls
        // grantStorage(), which the permission tests rely on.
        registerBackCamera();
        grant(Manifest.permission.CAMERA);
        MenuActivity menu = startMenu();
        menu.findViewById(R.id.btnSpectrometer).performClick();
        SelectPartActivity select = next(menu, SelectPartActivity.class);
        showSurface((SurfaceView) select.findViewById(R.id.surfaceView1));
        showSurface((SurfaceView) select.findViewById(R.id.TransparentView));
        // Turning the rectangle makes the strip run down the preview, for vertical spectra.
        if (turnStrip) {
            select.findViewById(R.id.fabRotateRect).performClick();
        }
        select.findViewById(R.id.fab).performClick();
        SpectrometerActivity spectrometer = next(select, SpectrometerActivity.class);
        showSurface((SurfaceView) spectrometer.findViewById(R.id.surfaceView1));
        spectrometer.findViewById(R.id.fabChangeState).performClick();
        PopupMenu lamps = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the lamp popup is used, the compact lamp per the method's description.
        shadowOf(lamps).getOnMenuItemClickListener().onMenuItemClick(lamps.getMenu().getItem(0));
        deliverFrame(spectrometer, frame);
        LineChart chart = spectrometer.findViewById(R.id.chart);
        // Only data sets labelled "peakp" are tapped, each at its middle entry; the spectrum and
        // any other sets are skipped.
        for (ILineDataSet peak : chart.getData().getDataSets()) {
            if (peak.getLabel().equals("peakp")) {
                tap(chart, peak.getEntryForIndex(peak.getEntryCount() / 2));
            }
        }
        spectrometer.findViewById(R.id.fabChangeState).performClick();
        // The status text returns to "Spectrometer Mode" only once the calibration state has been
        // left.
        assertEquals("Spectrometer Mode", ((TextView) spectrometer.findViewById(R.id.txtStatus)).getText().toString());
        return spectrometer;
    }

    /** What the photo button does after the demo check, followed into PhotoActivity, whose camera shows. */
    static PhotoActivity openPhoto(SpectrometerActivity spectrometer) throws Exception {
        // The method is private, so reflection reaches it directly and skips the demo check the
        // button runs first.
        Method goToPhoto = SpectrometerActivity.class.getDeclaredMethod("goToPhotoActivity");
        goToPhoto.setAccessible(true);
        goToPhoto.invoke(spectrometer);
        PhotoActivity photo = next(spectrometer, PhotoActivity.class);
        showSurface((SurfaceView) photo.findViewById(R.id.surfaceView1));
        return photo;
    }

    static PhotoActivity photoTaken() throws Exception {
        // The same frame serves both to calibrate and as the photo, so the lines must land where
        // the calibration placed them.
        PhotoActivity photo = openPhoto(calibrated(FRAME, false));
        deliverFrame(photo, FRAME);
        return photo;
    }

    /** The brightest entry of the chart's spectrum between two x values. */
    static Entry peak(LineChart chart, float fromX, float toX) {
        // Searches only data set 0 over the half-open range [fromX, toX); the first entry with the
        // highest value wins, and null is returned if no entry falls in range.
        ILineDataSet line = chart.getData().getDataSetByIndex(0);
        Entry best = null;
        for (int i = 0; i < line.getEntryCount(); i++) {
            Entry e = line.getEntryForIndex(i);
            if (e.getX() >= fromX && e.getX() < toX && (best == null || e.getY() > best.getY())) {
                best = e;
            }
        }
        return best;
    }

    /**
     * The spectrum's two lines sit, as the chart's x axis labels them, at the compact lamp's blue
     * and green wavelengths (within the few columns that resampling the strip may shift them).
     */
    static void assertLinesAtTheLampsWavelengths(LineChart chart) {
        // Half the entry count splits the blue line from the green line, and starting at x 1 skips
        // column 0.
        float middle = chart.getData().getDataSetByIndex(0).getEntryCount() / 2f;
        assertEquals(434.9, Double.parseDouble(chart.getXAxis().getFormattedLabel(peak(chart, 1, middle).getX())), 2.5);
        assertEquals(545.1, Double.parseDouble(chart.getXAxis().getFormattedLabel(peak(chart, middle, Float.MAX_VALUE).getX())), 2.5);
    }

    /** The tap readout: the green line's wavelength (within a few strip columns) and its value. */
    static void assertGreenLineReadout(android.app.Activity screen, Entry green) {
        String shown = ((TextView) screen.findViewById(R.id.txtValuesXY)).getText().toString();
        // The y part must print the entry's value exactly as a double; the x part is parsed
        // between "x = " and " nm" and allowed within 1 nm.
        assertTrue(shown, shown.endsWith(" nm (λ)   y = " + (double) green.getY()));
        assertEquals(545.1, Double.parseDouble(shown.substring("x = ".length(), shown.indexOf(" nm"))), 1);
    }

    /** Save, with storage granted: returns the name of the spectrum saved last. */
    static String save(PhotoActivity photo) {
        photo.findViewById(R.id.fabSavePhoto).performClick();
        // The last name in the names column is taken as the spectrum saved last.
        String[] names = savedSpectra(photo)[0];
        return names[names.length - 1];
    }

    static void grantStorage() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static String[][] savedSpectra(android.content.Context context) {
        // Returns parallel columns: [0] names and [1] folder paths, so a file's full path is path
        // + name.
        return new DBHelper(context).getNamePathTypeSpectrometerWithoutAbsTrans();
    }

    static ListView openLoadList(android.app.Activity screen) {
        screen.findViewById(R.id.fabLoadPhoto).performClick();
        idle();
        // The list lives in the latest dialog that the Load button opened.
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
    }

    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    @Test
    public void photoChartsTheStripsGraySumsAgainstTheCalibration() throws Exception {
        PhotoActivity photo = openPhoto(calibrated(FRAME, false));
        // The wait dialog is open before any frame arrives; the frame below must close it.
        ProgressDialog wait = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
        assertEquals("Taking photo. Please wait...", shadowOf(wait).getMessage().toString());

        deliverFrame(photo, FRAME);

        assertFalse(wait.isShowing());
        assertNotNull(((ImageView) photo.findViewById(R.id.ViewRecorte)).getDrawable());
        assertLinesAtTheLampsWavelengths((LineChart) photo.findViewById(R.id.chart));
    }

    @Test
    public void tapOnTheChartWritesWavelengthAndValue() throws Exception {
        PhotoActivity photo = photoTaken();
        LineChart chart = photo.findViewById(R.id.chart);
        Entry green = peak(chart, 540, Float.MAX_VALUE);

        tap(chart, green);

        assertGreenLineReadout(photo, green);
    }

    @Test
    public void saveAsksForStorageThenWritesTheFileAndItsRow() throws Exception {
        PhotoActivity photo = photoTaken();

        photo.findViewById(R.id.fabSavePhoto).performClick();
        // Without storage, Save asks only for write access and stores no row yet.
        String[] asked = shadowOf(photo).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        assertEquals(0, savedSpectra(photo)[0].length);

        grantStorage();
        // Request code 1 is the one the screen's own result handling takes; the granted result
        // lets the pending save go on.
        photo.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});

        String name = savedSpectra(photo)[0][0];
        // The name is "spectrum", then the date and time with dashes and an underscore, then
        // ".jpg", and the file sits in the spectraUPB folder.
        assertTrue(name.matches("spectrum\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "spectraUPB/" + name).isFile());
        DataSpectrometer row = new DBHelper(photo).getDataSpectrometer(name);
        assertEquals("spectrometer", row.getType());
        // The row stores the calibration as the strip columns of the two lines, 270 and 810, and
        // the lamp mode "compact".
        assertArrayEquals(new int[]{270, 810}, row.getCalibration());
        assertEquals("compact", row.getCmode());
        assertEquals(name + " saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadListsSavedSpectraOpensOneAndDeletesThem() throws Exception {
        grantStorage();
        PhotoActivity photo = photoTaken();
        String name = save(photo);
        File file = new File(savedSpectra(photo)[1][0] + name);

        ListView list = openLoadList(photo);
        assertEquals(1, list.getAdapter().getCount());
        // Choosing the row requests ContentPhotoActivity with the file's path and name; the intent
        // is read from the shadow instead of being started.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(photo).getNextStartedActivity();
        assertEquals(ContentPhotoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(file.getPath(), opened.getStringExtra("path"));
        assertEquals(name, opened.getStringExtra("name"));

        list = openLoadList(photo);
        // A long click, Delete and then the positive button remove the row, the file, and show the
        // count in a toast.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, savedSpectra(photo)[0].length);
        assertFalse(file.exists());
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksToSaveThenSpectrometerGoesOnWithTheCamera() throws Exception {
        PhotoActivity photo = photoTaken();

        photo.findViewById(R.id.fabBack).performClick();
        assertEquals(util.DIALOG_TEXT_BACK_PHOTO_WITHOUT_SAVE,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative answer leaves without saving and returns to SpectrometerActivity, which
        // must reuse the shared camera, still unreleased and previewing, and chart new frames.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        SpectrometerActivity spectrometer = next(photo, SpectrometerActivity.class);
        showSurface((SurfaceView) spectrometer.findViewById(R.id.surfaceView1));
        Camera camera = ((GlobalData) photo.getApplication()).getApplicationData().getCamera();
        assertFalse(shadowOf(camera).isReleased());
        assertTrue(shadowOf(camera).isPreviewing());
        deliverFrame(spectrometer, FRAME);
        assertNotNull(((LineChart) spectrometer.findViewById(R.id.chart)).getData());
        assertEquals("Spectrometer Mode", ((TextView) spectrometer.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void backWithSaveWaitsForStorageThenSavesAndLeaves() throws Exception {
        PhotoActivity photo = photoTaken();

        photo.findViewById(R.id.fabBack).performClick();
        // The positive answer does not leave yet: it first asks for storage, and only after the
        // grant does it save, finish and return to the spectrometer.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(photo.isFinishing());
        String[] asked = shadowOf(photo).getLastRequestedPermission().requestedPermissions;

        grantStorage();
        photo.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, savedSpectra(photo)[0].length);
        assertTrue(photo.isFinishing());
        next(photo, SpectrometerActivity.class);
    }

    @Test
    public void loadListShowsARowWhoseFileIsNoPicture() throws Exception {
        grantStorage();
        PhotoActivity photo = photoTaken();
        String name = save(photo);
        // The saved file is left empty, as a write cut short leaves it.
        new java.io.FileOutputStream(savedSpectra(photo)[1][0] + name).close();

        ListView list = openLoadList(photo);
        // The row's view must still be built when its file holds no picture.
        assertNotNull(list.getAdapter().getView(0, null, list));
    }

    @Test
    public void calibrationLastsAfterAVisitToTheAbsorbanceScreens() throws Exception {
        grantStorage();
        SpectrometerActivity spectrometer = calibrated(FRAME, false);
        // startNextActivity() goes to the absorbance calibration video, and its back button
        // returns to SpectrometerActivity; the photo and the saved row must still carry the first
        // calibration, 270 and 810.
        spectrometer.startNextActivity();
        AbsorbanceCalibrationVideoActivity absorbance = next(spectrometer, AbsorbanceCalibrationVideoActivity.class);
        absorbance.findViewById(R.id.fabBack).performClick();

        PhotoActivity photo = openPhoto(next(absorbance, SpectrometerActivity.class));
        deliverFrame(photo, FRAME);

        assertLinesAtTheLampsWavelengths((LineChart) photo.findViewById(R.id.chart));
        assertArrayEquals(new int[]{270, 810}, new DBHelper(photo).getDataSpectrometer(save(photo)).getCalibration());
    }

    @Test
    public void verticalStripIsTurnedAsInTheLiveSpectrum() throws Exception {
        // Lines at preview rows 250 and 300, with the strip turned in SelectPartActivity to follow
        // them.
        byte[] frame = verticalSpectrumFrame(250, 300);
        PhotoActivity photo = openPhoto(calibrated(frame, true));
        deliverFrame(photo, frame);

        assertLinesAtTheLampsWavelengths((LineChart) photo.findViewById(R.id.chart));
    }

    /** A spectrum running down the preview: gray, with bright lines at the given preview rows. */
    static byte[] verticalSpectrumFrame(int... lineRows) {
        int w = PREVIEW_WIDTH, h = PREVIEW_HEIGHT;
        // The buffer is a luma plane of w * h bytes followed by half as many chroma bytes; the
        // chroma is set to the neutral 128 so the frame stays gray.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            // Each row starts at level 40 and gains a bump of 180 * exp(-d² / 18) per line d rows
            // away: 220 on a line row and about 149 three rows off; Math.min keeps the sum within
            // a byte.
            double level = 40;
            for (int line : lineRows) {
                level += 180 * Math.exp(-(y - line) * (y - line) / 18.0);
            }
            // Every pixel of a row gets the same level, so the spectrum varies only down the rows.
            java.util.Arrays.fill(frame, y * w, (y + 1) * w, (byte) Math.min(255, Math.round(level)));
        }
        return frame;
    }
}
