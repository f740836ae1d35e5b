package com.tordevio.app.documents;

import android.os.Bundle;
import android.view.MenuItem;

import com.tordevio.app.R;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

/**
 * Hosts DocumentDetailFragment for one sent document; the intent's extras (the document's uuid
 * and details URL) become the fragment's arguments.
 */
public class DocumentDetailActivity extends InjectingActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            DocumentDetailFragment fragment = new DocumentDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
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
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
