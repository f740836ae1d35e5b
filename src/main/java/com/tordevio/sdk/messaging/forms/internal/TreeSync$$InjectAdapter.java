/*
 * Dagger members-injection binding for TreeSync. attach() resolves one binding per injected field
 * by key, and getDependencies() reports those bindings for linking. injectMembers() then copies
 * one instance from each binding into the matching field. TreeSync's constructor reaches this
 * through graph.inject, so attach must have run before injectMembers is called.
 */
package com.tordevio.sdk.messaging.forms.internal;

import com.android.volley.RequestQueue;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

/**
 * Sets TreeSync's injected fields by key. TreeSync is built by its own constructor, which asks the
 * graph to inject it, so this is a members-only binding.
 */
public final class TreeSync$$InjectAdapter extends Binding<TreeSync> implements MembersInjector<TreeSync> {
    /**
     * One binding per injected field of TreeSync; these stay null until attach runs.
     */
    private Binding<EventBus> mEventBus;
    private Binding<DaoSession> mSession;
    private Binding<IConfig> mConfig;
    private Binding<SessionManager> mSessionManager;
    private Binding<RequestQueue> mRequestQueue;

    public TreeSync$$InjectAdapter() {
        // The false flag means no singleton scope, and the "members/" key is the one graph.inject
        // looks up for TreeSync.
        super(null, "members/com.tordevio.sdk.messaging.forms.internal.TreeSync", false, TreeSync.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified type names, and only the session's key carries a qualifier.
        mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", TreeSync.class, getClass().getClassLoader());
        // The key's qualifier must match the @Named on TreeSync.mSession.
        mSession = (Binding<DaoSession>) linker.requestBinding("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", TreeSync.class, getClass().getClassLoader());
        mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", TreeSync.class, getClass().getClassLoader());
        mSessionManager = (Binding<SessionManager>) linker.requestBinding("com.tordevio.sdk.auth.SessionManager", TreeSync.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", TreeSync.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into the members set and none into getBindings, because this binding
        // provides no instance of its own.
        injectMembersBindings.add(mEventBus);
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mConfig);
        injectMembersBindings.add(mSessionManager);
        injectMembersBindings.add(mRequestQueue);
    }

    @Override
    public void injectMembers(TreeSync object) {
        // Each get() returns the instance its binding yields for that type; the fields are
        // protected, so this adapter in the same package can set them.
        object.mEventBus = mEventBus.get();
        object.mSession = mSession.get();
        object.mConfig = mConfig.get();
        object.mSessionManager = mSessionManager.get();
        object.mRequestQueue = mRequestQueue.get();
    }
}
