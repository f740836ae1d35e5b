package com.tordevio.sdk.util.inject;

import android.os.Bundle;

/**
 * Injects its @Inject fields from the application's object graph before the platform's onCreate.
 */
public class InjectingActivity extends android.app.Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((InjectingApplication) getApplication()).inject(this);
        super.onCreate(savedInstanceState);
    }
}
