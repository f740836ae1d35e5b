package com.tordevio.sdk.util.inject;

import android.app.Service;

/**
 * Injects its @Inject fields from the application's object graph in onCreate. Subclasses supply
 * onBind.
 */
public abstract class InjectingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        ((InjectingApplication) getApplication()).inject(this);
    }
}
