/*
 * Registers the bindings of LoadsTestModule with Dagger 1. getBindings turns each module field or
 * method into a ProvidesBinding, keyed by the name of the type it supplies. INJECTS names the
 * classes whose members the graph may inject. Every binding goes through provide, which wraps a
 * Callable so that any checked exception leaves get as an unchecked one.
 */
package com.tordevio.sdk.loads;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.concurrent.Callable;

/**
 * Hand-written Dagger 1 adapter for LoadsTestModule, in the style of AppModule$$ModuleAdapter.
 */
public final class LoadsTestModule$$ModuleAdapter extends ModuleAdapter<LoadsTestModule> {
    /**
     * An entry with the members/ prefix names a type whose fields the graph injects, not a value
     * the module provides.
     */
    private static final String[] INJECTS = {
            "members/com.tordevio.sdk.loads.LoadManager",
            "members/com.tordevio.sdk.loads.TruckManager",
            "members/com.tordevio.sdk.loads.PayrollManager",
            "members/com.tordevio.sdk.loads.TodoManager",
            "members/com.tordevio.sdk.loads.WeatherManager",
            "members/com.tordevio.sdk.util.res.ResourceManager",
    };

    public LoadsTestModule$$ModuleAdapter() {
        // The module has no static injections, does not override other bindings and includes no
        // other modules; it is marked complete and is not a library.
        super(LoadsTestModule.class, INJECTS, new Class<?>[0], false, new Class<?>[0], true, false);
    }

    @Override
    public void getBindings(BindingsGroup map, final LoadsTestModule module) {
        provide(map, "android.app.Application", module::provideApplication);
        provide(map, "de.greenrobot.event.EventBus", () -> module.eventBus);
        provide(map, "com.tordevio.sdk.auth.SessionManager", () -> module.sessionManager);
        provide(map, "com.tordevio.sdk.util.IConfig", () -> module.config);
        provide(map, "com.android.volley.RequestQueue", () -> module.requestQueue);
        provide(map, "com.tordevio.sdk.util.res.ResourceManager", module::provideResourceManager);
    }

    private static void provide(BindingsGroup map, String key, final Callable<Object> provider) {
        // Each binding is marked singleton and reports its own key as the method name, so one
        // provide helper serves all six keys.
        map.contributeProvidesBinding(key, new ProvidesBinding<Object>(key, true, LoadsTestModule.class.getName(), key) {
            @Override
            public Object get() {
                try {
                    return provider.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
