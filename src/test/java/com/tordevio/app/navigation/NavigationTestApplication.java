package com.tordevio.app.navigation;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.tordevio.app.Config;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Test application whose graph holds what RouteLogManager and PoiManager inject, bound as
 * AppModule binds them, with the stand-in server's driver signed in (the app's own Application
 * needs the whole app layer).
 */
public class NavigationTestApplication extends InjectingApplication {

    public static class Module {
        public final EventBus eventBus = new EventBus();
        final IConfig config = new Config();
        final SessionManager sessionManager = new SessionManager();
        RequestQueue requestQueue;
    }

    public final Module mModule = new Module();

    @Override
    protected List<Object> getModules() {
        mModule.requestQueue = Volley.newRequestQueue(this);
        mModule.sessionManager.setAuthentication(
                new Gson().fromJson("{\"token\":\"standin-token-driver\"}", Authentication.class));
        List<Object> modules = new ArrayList<Object>();
        modules.add(mModule);
        return modules;
    }
}
