/*
 * Builds and field-injects StopFragment instances for the Dagger object graph. attach runs first
 * and asks the Linker for one binding per injected field, plus a members-only binding for
 * InjectingFragment. Until attach has run, every binding field is null. get creates the fragment
 * with its no-argument constructor and hands it to injectMembers, which fills the seven fields
 * from their bindings and then lets the supertype binding inject the inherited fields.
 * getDependencies reports the same eight bindings so the graph can check and link them.
 */
package com.tordevio.app.loads;

import com.android.volley.RequestQueue;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.WeatherManager;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingFragment;
import com.tordevio.sdk.util.res.ResourceManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} of {@link com.tordevio.app.loads.StopFragment}.
 */
public final class StopFragment$$InjectAdapter extends Binding<StopFragment> implements Provider<StopFragment>, MembersInjector<StopFragment> {
    private Binding<LoadManager> mLoadManager;
    private Binding<IConfig> mConfig;
    private Binding<ConversationManager> mConversationManager;
    private Binding<ResourceManager> mResourceManager;
    private Binding<EventBus> mEventBus;
    private Binding<WeatherManager> mWeatherManager;
    private Binding<RequestQueue> mRequestQueue;
    /**
     * Members-only binding for InjectingFragment, used to fill the fields the fragment inherits
     * after its own fields are set.
     */
    private Binding<InjectingFragment> supertype;

    public StopFragment$$InjectAdapter() {
        // The first key is used to provide the fragment and the "members/" key to inject an
        // existing one; false marks it as not a singleton, so every get call returns a new
        // fragment.
        super("com.tordevio.app.loads.StopFragment", "members/com.tordevio.app.loads.StopFragment", false, StopFragment.class);
    }

    /**
     * Returns a new {@link com.tordevio.app.loads.StopFragment}, with its members injected.
     */
    @Override
    public StopFragment get() {
        // Goes through injectMembers, so attach must already have linked the bindings or the first
        // field lookup fails on a null binding.
        StopFragment result = new StopFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects members on {@code members}.
     *
     * @param members a new instance or an instance that we want to inject.
     */
    @Override
    public void injectMembers(StopFragment members) {
        // Each get() asks its binding for an instance; the fragment's own fields are assigned
        // before the supertype binding runs.
        members.mLoadManager = mLoadManager.get();
        members.mConfig = mConfig.get();
        members.mConversationManager = mConversationManager.get();
        members.mResourceManager = mResourceManager.get();
        members.mEventBus = mEventBus.get();
        members.mWeatherManager = mWeatherManager.get();
        members.mRequestQueue = mRequestQueue.get();
        supertype.injectMembers(members);
    }

    @Override
    public void attach(Linker linker) {
        // Each field type is looked up by its fully qualified key, with StopFragment recorded as
        // the class that requires it.
        mLoadManager = (Binding<LoadManager>)linker.requestBinding("com.tordevio.sdk.loads.LoadManager", StopFragment.class, getClass().getClassLoader());
        mConfig = (Binding<IConfig>)linker.requestBinding("com.tordevio.sdk.util.IConfig", StopFragment.class, getClass().getClassLoader());
        mConversationManager = (Binding<ConversationManager>)linker.requestBinding("com.tordevio.sdk.messaging.ConversationManager", StopFragment.class, getClass().getClassLoader());
        mResourceManager = (Binding<ResourceManager>)linker.requestBinding("com.tordevio.sdk.util.res.ResourceManager", StopFragment.class, getClass().getClassLoader());
        mEventBus = (Binding<EventBus>)linker.requestBinding("de.greenrobot.event.EventBus", StopFragment.class, getClass().getClassLoader());
        mWeatherManager = (Binding<WeatherManager>)linker.requestBinding("com.tordevio.sdk.loads.WeatherManager", StopFragment.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>)linker.requestBinding("com.android.volley.RequestQueue", StopFragment.class, getClass().getClassLoader());
        // Requested under its "members/" key so only field injection is resolved for the
        // superclass, not a way to construct it.
        supertype = (Binding<InjectingFragment>)linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingFragment", StopFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The fragment's constructor takes no arguments, so every binding goes into the members
        // set and none goes into getBindings.
        injectMembersBindings.add(mLoadManager);
        injectMembersBindings.add(mConfig);
        injectMembersBindings.add(mConversationManager);
        injectMembersBindings.add(mResourceManager);
        injectMembersBindings.add(mEventBus);
        injectMembersBindings.add(mWeatherManager);
        injectMembersBindings.add(mRequestQueue);
        injectMembersBindings.add(supertype);
    }

}
