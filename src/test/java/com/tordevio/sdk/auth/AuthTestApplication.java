package com.tordevio.sdk.auth;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tordevio.app.Config;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Test application whose graph holds what AuthManager injects, bound as AppModule binds them
 * (the app's own Application needs the whole app layer).
 */
public class AuthTestApplication extends InjectingApplication {

    public static class Module {
        final EventBus eventBus = new EventBus();
        final IConfig config = new Config();
        RequestQueue requestQueue;
    }

    final Module mModule = new Module();

    @Override
    protected List<Object> getModules() {
        mModule.requestQueue = Volley.newRequestQueue(this);
        List<Object> modules = new ArrayList<Object>();
        modules.add(mModule);
        return modules;
    }
}
