/*
 * Makes ScanningTestApp act as a Dagger 1 module. getBindings hands out the app itself and its
 * EventBus, SessionManager and RequestQueue fields, a Config from newConfig, and a DocumentManager
 * and RescanManager built on the app. INJECTS lists the classes whose members the graph may
 * inject. Every binding comes from the binding helper, which turns a Callable into a
 * ProvidesBinding.
 */
package com.tordevio.sdk.scanning;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.concurrent.Callable;

/**
 * The bindings of ScanningTestApp as a module, written in the style of the app's generated adapters.
 */
public final class ScanningTestApp$$ModuleAdapter extends ModuleAdapter<ScanningTestApp> {
    private static final String[] INJECTS = {
            "members/com.tordevio.sdk.scanning.DocumentManager",
            "members/com.tordevio.sdk.scanning.RescanManager",
            "members/com.tordevio.sdk.scanning.Document",
            "members/com.tordevio.sdk.scanning.DocumentPage",
            "members/com.tordevio.sdk.scanning.UploadService",
    };

    public ScanningTestApp$$ModuleAdapter() {
        // The module has no static injections, overrides or includes; it is marked incomplete and
        // a library, unlike the loads test module.
        super(ScanningTestApp.class, INJECTS, new Class<?>[0], false, new Class<?>[0], false, true);
    }

    @Override
    public void getBindings(BindingsGroup map, final ScanningTestApp app) {
        // The first four bindings are not singletons, but each lambda returns the same object held
        // by the app.
        map.contributeProvidesBinding("android.app.Application", binding("android.app.Application", false, () -> app));
        map.contributeProvidesBinding("com.android.volley.RequestQueue", binding("com.android.volley.RequestQueue", false, () -> app.mRequestQueue));
        map.contributeProvidesBinding("de.greenrobot.event.EventBus", binding("de.greenrobot.event.EventBus", false, () -> app.mEventBus));
        map.contributeProvidesBinding("com.tordevio.sdk.auth.SessionManager", binding("com.tordevio.sdk.auth.SessionManager", false, () -> app.mSessionManager));
        // The Config binding and both manager bindings are singletons, so the graph keeps the
        // first instance it creates for them.
        map.contributeProvidesBinding("com.tordevio.sdk.util.IConfig", binding("com.tordevio.sdk.util.IConfig", true, app::newConfig));
        map.contributeProvidesBinding("com.tordevio.sdk.scanning.DocumentManager", binding("com.tordevio.sdk.scanning.DocumentManager", true, () -> new DocumentManager(app)));
        map.contributeProvidesBinding("com.tordevio.sdk.scanning.RescanManager", binding("com.tordevio.sdk.scanning.RescanManager", true, () -> new RescanManager(app)));
    }

    /**
     * Every binding reports provide as its method name. A checked exception from the Callable
     * comes out of get as an IllegalStateException, because get cannot declare it.
     */
    private static <T> ProvidesBinding<T> binding(String key, boolean singleton, final Callable<T> provider) {
        return new ProvidesBinding<T>(key, singleton, ScanningTestApp.class.getName(), "provide") {
            @Override
            public T get() {
                try {
                    return provider.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
