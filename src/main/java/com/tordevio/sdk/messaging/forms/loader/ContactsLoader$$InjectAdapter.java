/*
 * Fills a ContactsLoader's fields with the forms database session and the config, looked up by
 * key. The linker calls attach to resolve the three bindings, and getDependencies reports them so
 * the graph can check they exist. injectMembers then copies each value into the loader. attach has
 * to run before injectMembers, or the bindings are still null.
 */
package com.tordevio.sdk.messaging.forms.loader;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Sets ContactsLoader's injected fields by key, then lets the AsyncTaskLoader binding inject its
 * members.
 */
public final class ContactsLoader$$InjectAdapter
        extends Binding<ContactsLoader>
        implements MembersInjector<ContactsLoader> {
    /**
     * Resolved in attach to the singleton session that MessagingModule provides under the
     * messaging-session name.
     */
    private Binding<DaoSession> mSession;
    private Binding<IConfig> mConfig;
    private Binding<AsyncTaskLoader> supertype;

    public ContactsLoader$$InjectAdapter() {
        // The provider key is null, so this binding is found only under its members/ key: it fills
        // in loaders, it does not create them.
        super(null, "members/com.tordevio.sdk.messaging.forms.loader.ContactsLoader", false, ContactsLoader.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key's qualifier must match the @Named on ContactsLoader.mSession.
        mSession = (Binding<DaoSession>) linker.requestBinding("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", ContactsLoader.class, getClass().getClassLoader());
        mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", ContactsLoader.class, getClass().getClassLoader());
        supertype = (Binding<AsyncTaskLoader>) linker.requestBinding("members/androidx.loader.content.AsyncTaskLoader", ContactsLoader.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members-injection set and none into the get set, because a
        // ContactsLoader is only injected, never provided.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mConfig);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ContactsLoader object) {
        // The loader's own fields are set first, and the AsyncTaskLoader members are injected last
        // through the supertype binding.
        object.mSession = mSession.get();
        object.mConfig = mConfig.get();
        supertype.injectMembers(object);
    }

}
