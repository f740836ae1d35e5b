package com.tordevio.sdk.loads;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.tordevio.app.Config;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.sdk.util.res.ResourceManager;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * The bindings the loads managers inject, as AppModule provides them (see its $$ModuleAdapter).
 */
public class LoadsTestModule {
    final InjectingApplication application;
    final EventBus eventBus = new EventBus();
    final SessionManager sessionManager = new SessionManager();
    final IConfig config = new Config();
    final RequestQueue requestQueue;
    ResourceManager resourceManager;

    LoadsTestModule(InjectingApplication application) {
        this.application = application;
        // Volley.newRequestQueue as it runs on SDK 9+; the Volley class itself also names the
        // Apache HTTP client, which Robolectric's android-all lacks.
        this.requestQueue = new RequestQueue(new DiskBasedCache(new File(application.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        this.requestQueue.start();
    }

    Application provideApplication() {
        return application;
    }

    ResourceManager provideResourceManager() {
        if (resourceManager == null) {
            resourceManager = new ResourceManager(application.getObjectGraph());
        }
        return resourceManager;
    }
}
