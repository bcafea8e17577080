/*
 * Checks that ContentPhotoAbsTransActivity opens with one root view in its content frame.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.startMenu;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentPhotoAbsTransActivityTest {

    /** Job: the screen opens with its layout. */
    @Test
    public void opensItsLayout() {
        // startMenu runs first so the app's ApplicationData exists before the screen is built.
        startMenu();
        ContentPhotoAbsTransActivity screen = Robolectric.buildActivity(ContentPhotoAbsTransActivity.class).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }
}
