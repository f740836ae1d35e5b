package com.tordevio.sdk.util.inject;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

/**
 * Injects its @Inject fields from the application's object graph before the platform's onCreate.
 */
public class InjectingActionBarActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((InjectingApplication) getApplication()).inject(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Drops the action bar's start inset, so its custom view (if any) takes the whole bar.
     */
    protected void removeActionBarSpace() {
        ActionBar bar = getSupportActionBar();
        if (bar != null && bar.getCustomView() != null && bar.getCustomView().getParent() instanceof Toolbar) {
            ((Toolbar) bar.getCustomView().getParent()).setContentInsetsAbsolute(0, 0);
        }
    }
}
