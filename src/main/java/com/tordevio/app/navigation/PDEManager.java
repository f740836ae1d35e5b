package com.tordevio.app.navigation;

import com.tordevio.app.Application;

/**
 * Access to the map's Platform Data Extension (extra road attributes) for navigation, provided
 * by AppModule. The navigation screen holds one; nothing queries it yet.
 */
public class PDEManager {

    protected Application mApplication;

    public PDEManager(Application application) {
        mApplication = application;
    }
}
