/*
 * Shows one page of a sent document. The page arrives as a parcelable intent extra, its number
 * becomes the title, and its image is loaded through DocumentDetailAdapter.loadImage with the
 * document manager's request headers.
 */
package com.tordevio.app.documents;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.tordevio.app.R;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.SentDocumentPage;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import javax.inject.Inject;

/**
 * One page of a sent document, full screen with pinch zoom.
 */
public class DocumentDetailPageActivity extends InjectingActionBarActivity {
    public static final String ARG_PAGE = "ARG_PAGE";

    @Inject protected RequestQueue mRequestQueue;
    @Inject protected DocumentManager mDocumentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_page_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry the page under ARG_PAGE; without it, page is null and the next
        // line throws.
        SentDocumentPage page = getIntent().getParcelableExtra(ARG_PAGE);
        setTitle(getString(R.string.label_page_number, page.getPageNumber()));
        // Limits of 0 and 0 tell loadImage not to cap the size, unlike the 256-pixel list
        // thumbnails.
        DocumentDetailAdapter.loadImage(mRequestQueue, mDocumentManager.createHeaders(), page.getImageUrl(),
                (ImageView) findViewById(R.id.image), 0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-slide animation once back has finished the activity.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
