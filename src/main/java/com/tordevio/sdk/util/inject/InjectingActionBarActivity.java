package com.tordevio.sdk.util.inject;

import android.os.Bundle;

/**
 * Injects its @Inject fields from the application's object graph before the platform's onCreate.
 */
public class InjectingActionBarActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((InjectingApplication) getApplication()).inject(this);
        super.onCreate(savedInstanceState);
    }
}
