package com.tordevio.sdk.messaging;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.concurrent.Callable;

/**
 * Hand-written Dagger 1 adapter for the test application as a module that includes
 * MessagingModule, in the style of AppModule$$ModuleAdapter.
 */
public final class MessagingTestApplication$$ModuleAdapter extends ModuleAdapter<MessagingTestApplication> {
    public MessagingTestApplication$$ModuleAdapter() {
        super(MessagingTestApplication.class, new String[0], new Class<?>[0], false, new Class<?>[] {MessagingModule.class}, true, false);
    }

    @Override
    public void getBindings(BindingsGroup map, final MessagingTestApplication module) {
        provide(map, "android.app.Application", () -> module);
        provide(map, "de.greenrobot.event.EventBus", () -> module.eventBus);
        provide(map, "com.tordevio.sdk.auth.SessionManager", () -> module.sessionManager);
        provide(map, "com.tordevio.sdk.util.IConfig", () -> module.config);
        provide(map, "com.android.volley.RequestQueue", () -> module.requestQueue);
        provide(map, "com.tordevio.sdk.messaging.ConversationManager", module::provideConversationManager);
    }

    private static void provide(BindingsGroup map, String key, final Callable<Object> provider) {
        map.contributeProvidesBinding(key, new ProvidesBinding<Object>(key, true, MessagingTestApplication.class.getName(), key) {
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
