/*
 * Tests the main menu: its buttons, the exit question, and the load popup that lists saved
 * spectra, absorbance photos and regression equations in dialogs. Spectra and equations are
 * written straight through DBHelper, and spectra also as JPEGs under spectraUPB/ in external
 * storage, the way the saving screens leave them. popup presses the load button and picks an item.
 * load and showBehindDemo then fetch the dialog's ListView by dialog id; showBehindDemo sets the
 * option flag and calls showDialog itself, because the absorbance and regression items only show
 * the demo alert. tap and longPress act on rows, and assertOpened checks the intent that a tapped
 * row starts.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.grant;
import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.idle;
import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.startMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import edu.dalremex.researchelisapro.SpectraUPB.ContentPhotoActivity;
import edu.dalremex.researchelisapro.SpectraUPB.DBHelper;
import edu.dalremex.researchelisapro.SpectraUPB.DataEquation;
import edu.dalremex.researchelisapro.SpectraUPB.DataSpectrometer;
import edu.dalremex.researchelisapro.SpectraUPB.LinearRegressionActivity;
import edu.dalremex.researchelisapro.SpectraUPB.PhotoAbsTransActivity;
import edu.dalremex.researchelisapro.SpectraUPB.R;
import edu.dalremex.researchelisapro.SpectraUPB.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** The folder where the photo screens save, in this test's external storage. */
    private static String folder() {
        // Ends with a separator, so folder() + name is exactly the path the menu is expected to
        // put into its intents.
        return Environment.getExternalStorageDirectory() + File.separator + "spectraUPB" + File.separator;
    }

    // ---- jobs ----

    @Test
    public void menuShowsItsButtonsAndSpectrometerOpensSelectPart() {
        MenuActivity menu = startMenu();
        assertEquals("1er Taller Andino de Instrumentación de bajo costo", ((TextView) menu.findViewById(R.id.txtSubtitle)).getText().toString());
        for (int id : new int[]{R.id.imageViewSpectraUPB, R.id.btnSpectrometer, R.id.btnLoad, R.id.fabInfo, R.id.ibtnExit})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());

        menu.findViewById(R.id.btnSpectrometer).performClick();
        // Only the recorded intent is read; Robolectric does not start the next screen, and the
        // menu finishes itself on leaving.
        assertEquals(SelectPartActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void exitAndBackAskFirstAndNoKeepsTheMenu() {
        MenuActivity menu = startMenu();
        menu.findViewById(R.id.ibtnExit).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(ask).getMessage().toString());
        // No closes the question and leaves the menu running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(menu.isFinishing());

        menu.onBackPressed();
        // The back key builds a new alert instead of showing the first one again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals("Are you sure you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loadSpectrumListsSavedSpectraAndTapOpensIt() throws Exception {
        // Granted before the menu starts, so the load item opens the list at once instead of
        // asking.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveSpectrum("spectrumA.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, true);
        MenuActivity menu = startMenu();

        ListView list = load(menu, R.id.item_spectrometer_start, R.id.dialoglist);
        assertEquals(1, list.getCount());
        // The adapter builds the row directly, so its texts can be read without laying out the
        // list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Name: spectrumA.jpg", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Type: spectrometer", ((TextView) row.findViewById(R.id.txtType)).getText().toString());

        tap(list, 0);
        assertOpened(menu, ContentPhotoActivity.class, "spectrumA.jpg");
    }

    @Test
    public void loadSpectrumAsksPermissionThenOpensTheSameDialog() throws Exception {
        saveSpectrum("spectrumA.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, true);
        MenuActivity menu = startMenu();
        popup(menu, R.id.item_spectrometer_start);
        // Without the permission the menu only asks for it, and no list dialog exists yet.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(menu).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(menu).getNextStartedActivity();  // the system's permission screen

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with request code 1; after a grant it opens the same
        // list dialog as the granted path.
        menu.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
        assertEquals(1, list.getCount());
        tap(list, 0);
        assertOpened(menu, ContentPhotoActivity.class, "spectrumA.jpg");
    }

    @Test
    public void loadAbsTransShowsTheDemoAlertAndBehindItListsAndOpensPhotos() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveSpectrum("spectrumA.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, true);
        saveSpectrum("abs1.jpg", DataSpectrometer.OPTION_TYPE_ABSORBANCE, true);
        MenuActivity menu = startMenu();
        popup(menu, R.id.item_abs_trans_start);
        // Only the demo alert appears; the test reaches the list below by opening the dialog
        // directly.
        assertDemoAlertOnly();

        // With the option flag set, the shared CUSTOM_DIALOG_ID dialog lists absorbance photos
        // instead of spectra: of the two saved rows, only abs1.jpg shows.
        ListView list = showBehindDemo(menu, "optionAbsTransSelected", MenuActivity.CUSTOM_DIALOG_ID, R.id.dialoglist);
        assertEquals(1, list.getCount());
        assertEquals("Type: absorbance", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtType)).getText().toString());
        tap(list, 0);
        Intent intent = assertOpened(menu, PhotoAbsTransActivity.class, "abs1.jpg");
        // A photo opened from the list arrives with isContentMode set to true.
        assertTrue(intent.getBooleanExtra("isContentMode", false));
    }

    @Test
    public void loadLinearRegressionShowsTheDemoAlertAndBehindItListsAndOpensEquations() {
        saveEquation("calcium");
        MenuActivity menu = startMenu();
        popup(menu, R.id.item_linear_regression_start);
        assertDemoAlertOnly();

        ListView list = showBehindDemo(menu, null, MenuActivity.CUSTOM_DIALOG_ID_LINEAR_REGRESSION, R.id.dialoglistEquation);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Name: calcium", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // Each value is printed with two decimals: 1.234 as 1.23, -0.5 as -0.50 after a plus sign,
        // and 0.987 as 0.99.
        assertEquals("  y=1.23x+-0.50 | r=0.99", ((TextView) row.findViewById(R.id.txtEquation)).getText().toString());
        assertEquals("  Units: [mg/L], wl=540[nm]", ((TextView) row.findViewById(R.id.txtDetails)).getText().toString());

        tap(list, 0);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(LinearRegressionActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("contentMode", false));
        // The stored double references arrive as float arrays.
        assertArrayEquals(new float[]{1, 2, 3}, intent.getFloatArrayExtra("xReferences"), 0);
        assertArrayEquals(new float[]{0.5f, 1.5f, 2.5f}, intent.getFloatArrayExtra("yReferences"), 0);
        assertEquals("mg/L", intent.getStringExtra("units"));
        assertEquals(540, intent.getIntExtra("wavelength", 0));
        // Opening an equation also closes the list dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- rules ----

    @Test
    public void spectrumListDropsRowsWithoutFileAndShowsEmptyTextWhenNoneSaved() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = startMenu();
        ListView list = load(menu, R.id.item_spectrometer_start, R.id.dialoglist);
        // With nothing saved, the list is empty and the empty text is shown.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.txtEmpty).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // gone.jpg gets a database row but no file, so the list leaves it out.
        saveSpectrum("gone.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, false);
        saveSpectrum("kept.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, true);
        list = load(menu, R.id.item_spectrometer_start, R.id.dialoglist);
        assertEquals(1, list.getCount());
        // The adapter's items are the bare file names, not the row texts.
        assertEquals("kept.jpg", list.getAdapter().getItem(0));
    }

    @Test
    public void multiSelectTogglesRowsAndDeleteRemovesRowsAndFiles() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveSpectrum("a.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, true);
        saveSpectrum("b.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, true);
        saveSpectrum("c.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, true);
        MenuActivity menu = startMenu();
        ListView list = load(menu, R.id.item_spectrometer_start, R.id.dialoglist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View delete = dialog.findViewById(R.id.btnDelete);
        // The delete button stays hidden until multi-select starts.
        assertEquals(View.INVISIBLE, delete.getVisibility());

        // A long press on row 0 starts multi-select with that row selected.
        longPress(list, 0);
        assertEquals(View.VISIBLE, delete.getVisibility());
        longPress(list, 0);                       // the last one unselected leaves multi-select
        assertEquals(View.INVISIBLE, delete.getVisibility());
        longPress(list, 0);
        tap(list, 2);                             // in multi-select a tap selects
        // No screen was started, so the tap only selected row 2.
        assertNull(shadowOf(menu).getNextStartedActivity());

        delete.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Rows 0 and 2 are a.jpg and c.jpg, hence the count of 2.
        assertEquals("Do you want to delete 2 item(s)", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets any work posted by the confirm button run before the database and the files
        // are checked.
        idle();
        assertFalse(dialog.isShowing());
        // Both the database rows and the JPEG files of the selected items are gone; b.jpg, which
        // was not selected, keeps both.
        assertEquals(Arrays.asList("b.jpg"), new DBHelper(menu).getAllNameDataSpectrometer());
        assertFalse(new File(folder() + "a.jpg").exists());
        assertFalse(new File(folder() + "c.jpg").exists());
        assertTrue(new File(folder() + "b.jpg").exists());
        list = load(menu, R.id.item_spectrometer_start, R.id.dialoglist);
        assertEquals(1, list.getCount());
        assertEquals("b.jpg", list.getAdapter().getItem(0));
    }

    @Test
    public void dialogClosedDuringMultiSelectOpensAgainWithTapOpening() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveSpectrum("spectrumA.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, true);
        MenuActivity menu = startMenu();
        longPress(load(menu, R.id.item_spectrometer_start, R.id.dialoglist), 0);
        // Cancelling the dialog while in multi-select must not carry that mode into the next
        // opening.
        ShadowDialog.getLatestDialog().cancel();

        // A plain tap on the reopened list opens the spectrum, which shows that multi-select was
        // reset.
        tap(load(menu, R.id.item_spectrometer_start, R.id.dialoglist), 0);
        assertOpened(menu, ContentPhotoActivity.class, "spectrumA.jpg");
    }

    @Test
    public void eachDialogKeepsItsOwnListAfterBothWereOpened() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveEquation("calcium");
        MenuActivity menu = startMenu();
        load(menu, R.id.item_spectrometer_start, R.id.dialoglist);
        ShadowDialog.getLatestDialog().dismiss();
        // The equation dialog is opened in between, and its rows must not turn up in the spectra
        // dialog.
        showBehindDemo(menu, null, MenuActivity.CUSTOM_DIALOG_ID_LINEAR_REGRESSION, R.id.dialoglistEquation);
        ShadowDialog.getLatestDialog().dismiss();

        saveSpectrum("spectrumA.jpg", DataSpectrometer.OPTION_TYPE_SPECTROMETER, true);
        // Only the spectrum saved after both dialogs were first opened shows up, so the spectra
        // dialog reads the database again instead of keeping an older list.
        ListView spectra = load(menu, R.id.item_spectrometer_start, R.id.dialoglist);
        assertEquals(1, spectra.getCount());
        assertEquals("spectrumA.jpg", spectra.getAdapter().getItem(0));
    }

    @Test
    public void deniedPermissionSaysCanNotContinue() {
        MenuActivity menu = startMenu();
        popup(menu, R.id.item_spectrometer_start);
        // A denial ends with an alert saying that the app cannot continue.
        menu.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("The app can not continue without write external storage permission",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void equationDeleteKeepsTheImmortalEquationAndSaysHowMany() {
        saveEquation("calcium");
        // An equation under util.NAME_EQUATION_INMORTAL is one that the delete keeps.
        saveEquation(util.NAME_EQUATION_INMORTAL);
        MenuActivity menu = startMenu();
        ListView list = showBehindDemo(menu, null, MenuActivity.CUSTOM_DIALOG_ID_LINEAR_REGRESSION, R.id.dialoglistEquation);
        longPress(list, 0);
        // Both rows are selected, so the toast counts 2 even though one of the rows stays in the
        // database.
        tap(list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(util.NAME_EQUATION_INMORTAL), new DBHelper(menu).getAllNameDataEquation());
    }

    // ---- the user's hand and the saving screens ----

    /** Saves a spectrum as the photo screens do: a JPEG in spectraUPB/ and a row with its folder and name. */
    private static void saveSpectrum(String name, String type, boolean withFile) throws Exception {
        // Creates spectraUPB/ when it is missing, before any file or row points into it.
        new File(folder()).mkdirs();
        // With withFile false there is a database row but no JPEG, the case the list filters out.
        if (withFile) {
            try (FileOutputStream out = new FileOutputStream(folder() + name)) {
                // A blank 40 x 8 JPEG is enough here, since the tests check only names, types and
                // whether the files exist.
                Bitmap.createBitmap(40, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The row stores the folder and the name separately; the menu joins them into the path it
        // sends.
        new DBHelper(RuntimeEnvironment.getApplication()).insertDataSpectrometer(new DataSpectrometer(name, folder(), type, "2026-01-01",
                new int[]{120, 340}, "Compact Fluorescent Light", 900, false, 0.0, false, 1.0, new double[]{1, 2}, new double[]{3, 4}));
    }

    /** Saves an equation as LinearRegressionActivity does. */
    private static void saveEquation(String name) {
        // 1.234, -0.5 and 0.987 are the values the list shows rounded, and the two arrays are the
        // x and y references sent when the equation is opened.
        new DBHelper(RuntimeEnvironment.getApplication()).insertDataEquation(new DataEquation(name, "mg/L", 540, 1.234, -0.5, 0.987,
                new double[]{1, 2, 3}, new double[]{0.5, 1.5, 2.5}));
    }

    private static void popup(MenuActivity menu, int item) {
        // The load button shows a popup, the item is then chosen by its id, and idle runs what the
        // choice posts.
        menu.findViewById(R.id.btnLoad).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static ListView load(final MenuActivity menu, final int item, int listId) {
        // Every load reads the CUSTOM_DIALOG_ID dialog, which the spectra and absorbance lists
        // share.
        return open(menu, MenuActivity.CUSTOM_DIALOG_ID, listId, new Runnable() {
            public void run() {
                popup(menu, item);
            }
        });
    }

    private static ListView open(MenuActivity menu, int dialogId, int listId, Runnable user) {
        user.run();
        idle();
        // Reads the dialog the activity manages under that id; idle runs first so the dialog
        // exists.
        return (ListView) shadowOf(menu).getDialogById(dialogId).findViewById(listId);
    }

    /** Opens a dialog the demo check blocks, with the option flag the popup would set. */
    private static ListView showBehindDemo(final MenuActivity menu, String option, final int dialogId, int listId) {
        // A null option sets no flag, as for the regression dialog.
        if (option != null) try {
            // The field is not public, so it is made accessible and set to true; a misspelt name
            // fails the test as an AssertionError.
            java.lang.reflect.Field flag = MenuActivity.class.getDeclaredField(option);
            flag.setAccessible(true);
            flag.setBoolean(menu, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return open(menu, dialogId, listId, new Runnable() {
            public void run() {
                // showDialog is called directly, skipping the demo alert that the popup item
                // shows.
                menu.showDialog(dialogId);
            }
        });
    }

    private static void assertDemoAlertOnly() {
        assertEquals(util.DIALOG_TEXT_DEMO_VERSION, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The alert must also be the latest dialog, so no list dialog was opened after it.
        assertEquals(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
    }

    private static void tap(ListView list, int position) {
        // performItemClick calls the list's click listener with a newly built row view, the
        // position and the adapter's id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** What a ListView does on a long press of a row. */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private static Intent assertOpened(MenuActivity menu, Class<?> screen, String name) {
        // Takes the recorded intent off the queue, so each screen change can be checked only once.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(folder() + name, intent.getStringExtra("path"));
        assertEquals(name, intent.getStringExtra("name"));
        // Only the spectrum screen is checked for the type extra.
        if (screen == ContentPhotoActivity.class)
            assertEquals(DataSpectrometer.OPTION_TYPE_SPECTROMETER, intent.getStringExtra("type"));
        return intent;
    }
}
