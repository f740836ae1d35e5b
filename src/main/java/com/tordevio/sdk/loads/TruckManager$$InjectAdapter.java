/*
 * Lets the Dagger object graph fill the injected fields of a TruckManager it does not build
 * itself. attach looks up one binding for each of the five dependencies. getDependencies reports
 * them as members-injection dependencies, and injectMembers copies each binding's current value
 * onto the target. attach must run before injectMembers, or the binding fields are still null.
 */
package com.tordevio.sdk.loads;

import com.android.volley.RequestQueue;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.res.ResourceManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

/**
 * Dagger members injector for {@link TruckManager}.
 */
public final class TruckManager$$InjectAdapter extends Binding<TruckManager> implements MembersInjector<TruckManager> {
    private Binding<IConfig> mConfig;
    private Binding<EventBus> mEventBus;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<ResourceManager> mResourceManager;
    private Binding<SessionManager> mSessionManager;

    /**
     * The null provide key means this adapter only injects members and never constructs a
     * TruckManager; false marks it as not a singleton.
     */
    public TruckManager$$InjectAdapter() {
        super(null, "members/com.tordevio.sdk.loads.TruckManager", false, TruckManager.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each binding is requested by its type's key string, with TruckManager recorded as the
        // class that needs it.
        mSessionManager = (Binding<SessionManager>) linker.requestBinding("com.tordevio.sdk.auth.SessionManager", TruckManager.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", TruckManager.class, getClass().getClassLoader());
        mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", TruckManager.class, getClass().getClassLoader());
        mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", TruckManager.class, getClass().getClassLoader());
        mResourceManager = (Binding<ResourceManager>) linker.requestBinding("com.tordevio.sdk.util.res.ResourceManager", TruckManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings stays empty because there is no constructor injection.
        injectMembersBindings.add(mSessionManager);
        injectMembersBindings.add(mRequestQueue);
        injectMembersBindings.add(mEventBus);
        injectMembersBindings.add(mConfig);
        injectMembersBindings.add(mResourceManager);
    }

    @Override
    public void injectMembers(TruckManager object) {
        // The fields are protected, so direct assignment works from the same package.
        object.mSessionManager = mSessionManager.get();
        object.mRequestQueue = mRequestQueue.get();
        object.mEventBus = mEventBus.get();
        object.mConfig = mConfig.get();
        object.mResourceManager = mResourceManager.get();
    }
}
