/*
 * Gives Dagger 1 the bindings of NavigationTestApplication.Module without generated code. The
 * constructor declares which types may be injected and that the module is complete. getBindings
 * contributes one singleton binding per module field, and each binding returns the object the
 * field held when the bindings were collected.
 */
package com.tordevio.app.navigation;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

/**
 * Hand-written Dagger 1 adapter for NavigationTestApplication.Module, in the style of
 * AppModule$$ModuleAdapter.
 */
public final class NavigationTestApplication$Module$$ModuleAdapter extends ModuleAdapter<NavigationTestApplication.Module> {
    /**
     * The "members/" keys name RouteLogManager and PoiManager as the classes whose fields this
     * graph may inject.
     */
    private static final String[] INJECTS = {"members/com.tordevio.app.navigation.RouteLogManager",
            "members/com.tordevio.app.search.PoiManager"};

    public NavigationTestApplication$Module$$ModuleAdapter() {
        // ModuleAdapter arguments in order: module class, injectable types, no static injections,
        // not overriding, no included modules, complete, not a library.
        super(NavigationTestApplication.Module.class, INJECTS, new Class<?>[0], false, new Class<?>[0], true, false);
    }

    @Override
    public void getBindings(BindingsGroup map, final NavigationTestApplication.Module module) {
        // The fields are read at this point, so a later reassignment of a module field does not
        // reach the graph.
        provide(map, "de.greenrobot.event.EventBus", module.eventBus);
        provide(map, "com.tordevio.sdk.util.IConfig", module.config);
        provide(map, "com.tordevio.sdk.auth.SessionManager", module.sessionManager);
        provide(map, "com.android.volley.RequestQueue", module.requestQueue);
    }

    private static void provide(BindingsGroup map, String key, final Object instance) {
        // The type name serves as the key; the binding is a singleton, names the module class as
        // its source and reuses the key as its method name.
        map.contributeProvidesBinding(key, new ProvidesBinding<Object>(key, true,
                NavigationTestApplication.Module.class.getName(), key) {
            @Override
            public Object get() {
                return instance;
            }
        });
    }
}
