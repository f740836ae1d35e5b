package com.tordevio.sdk.auth;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

/**
 * Hand-written Dagger 1 adapter for AuthTestApplication.Module, in the style of
 * AppModule$$ModuleAdapter.
 */
public final class AuthTestApplication$Module$$ModuleAdapter extends ModuleAdapter<AuthTestApplication.Module> {
    private static final String[] INJECTS = {"members/com.tordevio.sdk.auth.AuthManager"};

    public AuthTestApplication$Module$$ModuleAdapter() {
        super(AuthTestApplication.Module.class, INJECTS, new Class<?>[0], false, new Class<?>[0], true, false);
    }

    @Override
    public void getBindings(BindingsGroup map, final AuthTestApplication.Module module) {
        provide(map, "de.greenrobot.event.EventBus", module.eventBus);
        provide(map, "com.tordevio.sdk.util.IConfig", module.config);
        provide(map, "com.android.volley.RequestQueue", module.requestQueue);
    }

    private static void provide(BindingsGroup map, String key, final Object instance) {
        map.contributeProvidesBinding(key, new ProvidesBinding<Object>(key, true,
                AuthTestApplication.Module.class.getName(), key) {
            @Override
            public Object get() {
                return instance;
            }
        });
    }
}
