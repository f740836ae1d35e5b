package com.tordevio.app.scanning;

import android.os.Bundle;

import com.tordevio.app.R;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

/**
 * Hosts ImageCropFragment for the current document's captured page. The fragment finishes it with
 * RESULT_OK once the page has its new crop corners; Back keeps the old ones.
 */
public class ImageCropActivity extends InjectingActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_list);
        setTitle(R.string.scan_crop);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ImageCropFragment()).commit();
        }
    }
}
