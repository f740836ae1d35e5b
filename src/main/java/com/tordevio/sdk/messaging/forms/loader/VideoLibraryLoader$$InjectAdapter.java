/*
 * Supplies member injection for VideoLibraryLoader: the named DaoSession, the IConfig and a pass
 * for the AsyncTaskLoader supertype. The loader's constructor starts this through the object graph
 * and uses mSession on the very next line, so the bindings must already be attached and linked by
 * then.
 */
package com.tordevio.sdk.messaging.forms.loader;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoLibraryLoader$$InjectAdapter
        extends Binding<VideoLibraryLoader>
        implements MembersInjector<VideoLibraryLoader> {
    private Binding<DaoSession> mSession;
    private Binding<IConfig> mConfig;
    private Binding<AsyncTaskLoader> supertype;

    public VideoLibraryLoader$$InjectAdapter() {
        super(null, "members/com.tordevio.sdk.messaging.forms.loader.VideoLibraryLoader", false, VideoLibraryLoader.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<DaoSession>) linker.requestBinding("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", VideoLibraryLoader.class, getClass().getClassLoader());
        mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", VideoLibraryLoader.class, getClass().getClassLoader());
        // Requested with the false, true flags so that AsyncTaskLoader, which declares no injected
        // members, can still be linked as a supertype step.
        supertype = (Binding<AsyncTaskLoader>) linker.requestBinding("members/androidx.loader.content.AsyncTaskLoader", VideoLibraryLoader.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mConfig);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(VideoLibraryLoader object) {
        // Each get() returns what the linked binding provides at this moment; a missing attach
        // leaves these bindings null and this call fails.
        object.mSession = mSession.get();
        object.mConfig = mConfig.get();
        supertype.injectMembers(object);
    }

}
