/*
 * Supplies Dagger's member injection for LoadManager, filling its five @Inject fields. The linker
 * first calls attach, which looks up one binding per field type by its class-name key.
 * getDependencies then reports those same bindings so the graph can link them, and injectMembers
 * copies each binding's current value into the matching field. attach must run before
 * injectMembers, because until then every binding field is null.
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

public final class LoadManager$$InjectAdapter extends Binding<LoadManager> implements MembersInjector<LoadManager> {
  private Binding<SessionManager> mSessionManager;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<EventBus> mEventBus;
  private Binding<IConfig> mConfig;
  private Binding<ResourceManager> mResourceManager;

  public LoadManager$$InjectAdapter() {
    // The "members/" key and null provider key register this binding for filling fields of an
    // existing LoadManager rather than constructing one; NOT_SINGLETON means no instance is
    // cached.
    super(null, "members/com.tordevio.sdk.loads.LoadManager", NOT_SINGLETON, LoadManager.class);
  }

  @Override public void attach(Linker linker) {
    mSessionManager = (Binding<SessionManager>) linker.requestBinding("com.tordevio.sdk.auth.SessionManager", LoadManager.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", LoadManager.class, getClass().getClassLoader());
    mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", LoadManager.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", LoadManager.class, getClass().getClassLoader());
    mResourceManager = (Binding<ResourceManager>) linker.requestBinding("com.tordevio.sdk.util.res.ResourceManager", LoadManager.class, getClass().getClassLoader());
  }

  /**
   * All five go into injectMembersBindings and none into getBindings, since only fields are
   * injected and no constructor arguments are needed.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSessionManager);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(mResourceManager);
  }

  @Override public void injectMembers(LoadManager object) {
    object.mSessionManager = mSessionManager.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mEventBus = mEventBus.get();
    object.mConfig = mConfig.get();
    object.mResourceManager = mResourceManager.get();
  }
}
