/*
 * Builds a full-screen about screen whose three text views hold words that open web pages when
 * tapped. onCreate hides the subtitle outside the demo version, wires the floating back button to
 * finish the activity, and then hands each text view to a builder method. Each builder appends
 * plain text and link words to a SpannableStringBuilder and puts a ClickableSpan over each link
 * word as it is appended; the span calls goToUrl. Each builder ends by enabling LinkMovementMethod
 * so that the spans receive taps.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import edu.dalremex.researchelisapro.SpectraUPB.GlobalData;
import edu.dalremex.researchelisapro.SpectraUPB.R;

public class AboutActivity extends AppCompatActivity {

    FloatingActionButton fabBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_about);

        // Outside the demo version the subtitle is made INVISIBLE rather than GONE, so it keeps
        // its space in the layout and the views below it do not move.
        if (! ((GlobalData) getApplication()).isDemoVersion())
            ((TextView) findViewById(R.id.txtSubtitle)).setVisibility(View.INVISIBLE);

        fabBack = (FloatingActionButton) findViewById(R.id.fabBack);

        fabBack.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        fabBack.setVisibility(View.VISIBLE);

        //------- boton para regresar -------
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever activity started this one, and no result is set.
                finish();
            }
        });

        TextView txtDeveloped = (TextView) findViewById(R.id.txtDeveloped);
        customTextViewDeveloped(txtDeveloped);

        TextView txtKit = (TextView) findViewById(R.id.txtKit);
        customTextViewKit(txtKit);

        TextView txtResources = (TextView) findViewById(R.id.txtResources);
        customTextViewResources(txtResources);

    }

    /**
     * Parses the string as a URI and asks the system to view it. startActivity throws
     * ActivityNotFoundException when no installed app can handle the URI, and nothing here catches
     * it.
     */
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    private void customTextViewDeveloped(TextView txt) {
        // Each link range is computed right after its word is appended, running from length minus
        // the word's length to length. The opening text here is 52 characters, so after "EXU" is
        // appended the clickable span covers 52 to 55.
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                "This App was developed at the \"Example University\" (");

        spanTxt.append("EXU");
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToUrl("http://www.university.example/");
            }
        }, spanTxt.length() - "EXU".length(), spanTxt.length(), 0);

        spanTxt.append(") in the \"Example Optics Research Center\" (");
        // The black color span always starts at the fixed offset 32 and runs to the current end.
        // Each later repeat covers all text after that offset again, plus the newly appended part.
        // The offset is not derived from the text, so changing the leading sentence changes which
        // character it starts at.
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), 32, spanTxt.length(), 0);
        spanTxt.append("EORC");
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToUrl("http://www.university.example/en/optics");
            }
        }, spanTxt.length() - "EORC".length(), spanTxt.length(), 0);

        spanTxt.append(") and \"Example Computing Research Center\" (");
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), 32, spanTxt.length(), 0);
        spanTxt.append("ECRC");
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToUrl("http://www.university.example/en/computing/");
            }
        }, spanTxt.length() - "ECRC".length(), spanTxt.length(), 0);

        spanTxt.append("). Please, see the App Privacy Policy ");
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), 32, spanTxt.length(), 0);
        spanTxt.append("here");
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToUrl("http://www.university.example/app-demo-privacy-policy");
            }
        }, spanTxt.length() - "here".length(), spanTxt.length(), 0);
        spanTxt.append(".");
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), 32, spanTxt.length(), 0);

        // LinkMovementMethod forwards taps on the text to the ClickableSpans, and without it the
        // link words would not react. The text is set as SPANNABLE only after all spans are
        // attached.
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        txt.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    private void customTextViewResources (TextView txt) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                "The software includes ");

        spanTxt.append("OpenCV");
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToUrl("http://opencv.org/");
            }
        }, spanTxt.length() - "OpenCV".length(), spanTxt.length(), 0);

        spanTxt.append(" library and ");
        // The opening text is 22 characters and "OpenCV" takes offsets 22 to 28. After this append
        // the text is 41 characters long, so the color span covers 32 to 41, which lies inside "
        // library and ".
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), 32, spanTxt.length(), 0);

        spanTxt.append("MPChartAndroid");
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToUrl("https://github.com/PhilJay/MPAndroidChart");
            }
        }, spanTxt.length() - "MPChartAndroid".length(), spanTxt.length(), 0);
        spanTxt.append(".");
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), 32, spanTxt.length(), 0);

        txt.setMovementMethod(LinkMovementMethod.getInstance());
        txt.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    private void customTextViewKit (TextView txt) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                "Please visit our ");
        spanTxt.append("site");
        // No color span is set in this builder, so its non-link text keeps the view's own text
        // color.
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToUrl("http://www.university.example/en/contenido/smartphone-spectrometer");
            }
        }, spanTxt.length() - "site".length(), spanTxt.length(), 0);
        spanTxt.append(" to obtain the 3D printable model of the spectrometer.");

        txt.setMovementMethod(LinkMovementMethod.getInstance());
        txt.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }
}
