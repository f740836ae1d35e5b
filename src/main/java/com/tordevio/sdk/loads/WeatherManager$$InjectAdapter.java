/*
 * Fills the four injected fields of a WeatherManager for Dagger. attach resolves the bindings by
 * key, getDependencies declares them, and injectMembers assigns their values. Linking must happen
 * first, because injectMembers reads the bindings that attach sets.
 */
package com.tordevio.sdk.loads;

import com.android.volley.RequestQueue;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

/**
 * Dagger members injector for {@link WeatherManager}.
 */
public final class WeatherManager$$InjectAdapter extends Binding<WeatherManager> implements MembersInjector<WeatherManager> {
    private Binding<IConfig> mConfig;
    private Binding<EventBus> mEventBus;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<SessionManager> mSessionManager;

    /**
     * The adapter has no provide key, so it injects an existing WeatherManager and cannot create
     * one.
     */
    public WeatherManager$$InjectAdapter() {
        super(null, "members/com.tordevio.sdk.loads.WeatherManager", false, WeatherManager.class);
    }

    @Override
    public void attach(Linker linker) {
        // WeatherManager is passed as the requiring class for every lookup.
        mSessionManager = (Binding<SessionManager>) linker.requestBinding("com.tordevio.sdk.auth.SessionManager", WeatherManager.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", WeatherManager.class, getClass().getClassLoader());
        mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", WeatherManager.class, getClass().getClassLoader());
        mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", WeatherManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members-injection dependencies exist, so getBindings is untouched.
        injectMembersBindings.add(mSessionManager);
        injectMembersBindings.add(mRequestQueue);
        injectMembersBindings.add(mConfig);
        injectMembersBindings.add(mEventBus);
    }

    @Override
    public void injectMembers(WeatherManager object) {
        // Each get() call asks its binding for the current instance.
        object.mSessionManager = mSessionManager.get();
        object.mRequestQueue = mRequestQueue.get();
        object.mConfig = mConfig.get();
        object.mEventBus = mEventBus.get();
    }
}
