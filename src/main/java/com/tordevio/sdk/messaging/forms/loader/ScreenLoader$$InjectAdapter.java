/*
 * Fills the two injected fields of a ScreenLoader for Dagger's member injection, which the
 * loader's constructor triggers through the object graph before it reads mSession. attach resolves
 * the bindings by key, getDependencies reports them to the linker, and injectMembers copies their
 * values in; attach must run first or the binding fields are still null.
 */
package com.tordevio.sdk.messaging.forms.loader;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ScreenLoader$$InjectAdapter
        extends Binding<ScreenLoader>
        implements MembersInjector<ScreenLoader> {
    private Binding<DaoSession> mSession;
    private Binding<IConfig> mConfig;
    private Binding<AsyncTaskLoader> supertype;

    public ScreenLoader$$InjectAdapter() {
        // The null provide key and the members/ key register this as members injection only, so
        // the graph never constructs a ScreenLoader itself.
        super(null, "members/com.tordevio.sdk.messaging.forms.loader.ScreenLoader", false, ScreenLoader.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key carries the @Named qualifier, so it matches only a DaoSession provided under
        // messaging-session.
        mSession = (Binding<DaoSession>) linker.requestBinding("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", ScreenLoader.class, getClass().getClassLoader());
        mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", ScreenLoader.class, getClass().getClassLoader());
        supertype = (Binding<AsyncTaskLoader>) linker.requestBinding("members/androidx.loader.content.AsyncTaskLoader", ScreenLoader.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mConfig);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ScreenLoader object) {
        object.mSession = mSession.get();
        object.mConfig = mConfig.get();
        supertype.injectMembers(object);
    }

}
