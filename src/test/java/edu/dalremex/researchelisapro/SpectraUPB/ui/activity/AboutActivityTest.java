/*
 * Opens the About screen from the menu's info button and checks the start of its credit text. It
 * then clicks every clickable span in the three credit texts and records which link text opens
 * which address. Each click must start an ACTION_VIEW intent, whose data string is stored against
 * the linked text and compared with the expected pairs. Finally, back must finish the screen.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.next;
import static edu.dalremex.researchelisapro.SpectraUPB.AppTestSupport.startMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import edu.dalremex.researchelisapro.SpectraUPB.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void infoOpensCreditsWhoseLinksOpenTheBrowserAndBackReturns() {
        MenuActivity menu = startMenu();
        menu.findViewById(R.id.fabInfo).performClick();
        AboutActivity about = next(menu, AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.txtDeveloped)).getText().toString().startsWith("This App was developed at"));
        Map<String, String> links = new LinkedHashMap<>();
        for (int id : new int[]{R.id.txtDeveloped, R.id.txtKit, R.id.txtResources}) {
            TextView txt = (TextView) about.findViewById(id);
            Spanned text = (Spanned) txt.getText();
            // Each span is clicked directly instead of through a touch on the view.
            // getNextStartedActivity removes the intent it returns, so every click's intent is
            // read on its own.
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                span.onClick(txt);
                Intent browse = shadowOf(about).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browse.getAction());
                // The key is the exact text covered by the span. A repeated link text would
                // overwrite the earlier entry, and the map would then hold fewer pairs than
                // expected.
                links.put(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString(), browse.getDataString());
            }
        }
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("EXU", "http://www.university.example/");
        expected.put("EORC", "http://www.university.example/en/optics");
        expected.put("ECRC", "http://www.university.example/en/computing/");
        expected.put("here", "http://www.university.example/app-demo-privacy-policy");
        expected.put("site", "http://www.university.example/en/contenido/smartphone-spectrometer");
        expected.put("OpenCV", "http://opencv.org/");
        expected.put("MPChartAndroid", "https://github.com/PhilJay/MPAndroidChart");
        // Map equality compares entries regardless of insertion order, so this checks the exact
        // set of text-to-address pairs but not the order in which they appear.
        assertEquals(expected, links);

        about.findViewById(R.id.fabBack).performClick();
        // Back simply finishes the About screen.
        assertTrue(about.isFinishing());
    }
}
