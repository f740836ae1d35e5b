package com.tordevio.sdk.messaging.forms.loader;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TodoCompletionsLoader$$InjectAdapter
        extends Binding<TodoCompletionsLoader>
        implements MembersInjector<TodoCompletionsLoader> {
    private Binding<DaoSession> mSession;
    private Binding<IConfig> mConfig;
    private Binding<AsyncTaskLoader> supertype;

    public TodoCompletionsLoader$$InjectAdapter() {
        super(null, "members/com.tordevio.sdk.messaging.forms.loader.TodoCompletionsLoader", false, TodoCompletionsLoader.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<DaoSession>) linker.requestBinding("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", TodoCompletionsLoader.class, getClass().getClassLoader());
        mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", TodoCompletionsLoader.class, getClass().getClassLoader());
        supertype = (Binding<AsyncTaskLoader>) linker.requestBinding("members/androidx.loader.content.AsyncTaskLoader", TodoCompletionsLoader.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are member dependencies; getBindings stays empty because the loader's
        // constructor is not injected.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mConfig);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(TodoCompletionsLoader object) {
        // Direct writes work because the fields are protected and this adapter sits in the
        // loader's package; the supertype pass comes last, after the class's own fields are set.
        object.mSession = mSession.get();
        object.mConfig = mConfig.get();
        supertype.injectMembers(object);
    }

}
