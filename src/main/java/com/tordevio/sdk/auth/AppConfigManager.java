package com.tordevio.sdk.auth;

import android.app.Application;

import com.tordevio.sdk.util.inject.InjectingApplication;

/**
 * Per-application configuration holder, built once by the graph. It injects itself like the other
 * managers; nothing in the app reads from it yet.
 */
public class AppConfigManager {
    protected Application mApplication;

    public AppConfigManager(Application application) {
        mApplication = application;
        ((InjectingApplication) application).getObjectGraph().inject(this);
    }
}
