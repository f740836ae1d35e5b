package com.tordevio.sdk.loads;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tordevio.app.Config;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.sdk.util.res.ResourceManager;

import de.greenrobot.event.EventBus;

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
        this.requestQueue = Volley.newRequestQueue(application);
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
