/*
 * A screen that, when created, only shows the activity_content_photo_abs_trans layout and has no
 * logic of its own.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ContentPhotoAbsTransActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_photo_abs_trans);
    }
}
