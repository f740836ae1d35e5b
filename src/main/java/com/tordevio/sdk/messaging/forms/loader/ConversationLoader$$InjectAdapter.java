/*
 * Injects a ConversationLoader with the named forms session and the IConfig. attach asks the
 * linker for one binding per injected field plus one for the AsyncTaskLoader supertype.
 * getDependencies hands those same bindings to the graph for validation. injectMembers reads each
 * binding's value into the matching field. Calling injectMembers before attach would fail on the
 * unset bindings.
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
 * Sets ConversationLoader's injected fields by key, then lets the AsyncTaskLoader binding inject its
 * members.
 */
public final class ConversationLoader$$InjectAdapter
        extends Binding<ConversationLoader>
        implements MembersInjector<ConversationLoader> {
    /**
     * Holds the binding for the messaging-session DaoSession; every get() returns the one session
     * that provideMessagingSession built.
     */
    private Binding<DaoSession> mSession;
    private Binding<IConfig> mConfig;
    private Binding<AsyncTaskLoader> supertype;

    public ConversationLoader$$InjectAdapter() {
        // Passing null as the first key means the graph never asks this binding for a
        // ConversationLoader instance, only to inject members into one.
        super(null, "members/com.tordevio.sdk.messaging.forms.loader.ConversationLoader", false, ConversationLoader.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key's qualifier must match the @Named on ConversationLoader.mSession.
        mSession = (Binding<DaoSession>) linker.requestBinding("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", ConversationLoader.class, getClass().getClassLoader());
        mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", ConversationLoader.class, getClass().getClassLoader());
        supertype = (Binding<AsyncTaskLoader>) linker.requestBinding("members/androidx.loader.content.AsyncTaskLoader", ConversationLoader.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members set is filled, since nothing here is provided through get; leaving a
        // binding out would hide it from the graph's check.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mConfig);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ConversationLoader object) {
        // The subclass fields come first and the supertype binding runs after them, so the
        // AsyncTaskLoader part is injected last.
        object.mSession = mSession.get();
        object.mConfig = mConfig.get();
        supertype.injectMembers(object);
    }

}
