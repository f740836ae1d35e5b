/*
 * Lets Dagger build and fill a LoadMessageService. attach asks the Linker for the bindings of its
 * three injected fields and of its InjectingService parent, getDependencies reports them for graph
 * checking, and get or injectMembers then reads each binding into the service's fields. attach
 * must run before the other methods, because the binding fields stay null until then.
 */
package com.tordevio.app.loads;

import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link LoadMessageService}'s members.
 */
public final class LoadMessageService$$InjectAdapter
    extends Binding<LoadMessageService> implements Provider<LoadMessageService>, MembersInjector<LoadMessageService> {

  private Binding<LoadManager> mLoadManager;
  private Binding<IConfig> mConfig;
  private Binding<EventBus> mEventBus;
  private Binding<InjectingService> supertype;

  public LoadMessageService$$InjectAdapter() {
    // The first key provides the service itself, and the members/ key injects an instance that
    // already exists; each get() builds a new one.
    super("com.tordevio.app.loads.LoadMessageService", "members/com.tordevio.app.loads.LoadMessageService", false, LoadMessageService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mLoadManager = (Binding<LoadManager>) linker.requestBinding("com.tordevio.sdk.loads.LoadManager", LoadMessageService.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", LoadMessageService.class, getClass().getClassLoader());
    mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", LoadMessageService.class, getClass().getClassLoader());
    // Requested by its members/ key, so the parent adds only its field injection and never its
    // construction.
    supertype = (Binding<InjectingService>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingService", LoadMessageService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set because the no-argument constructor needs none.
    injectMembersBindings.add(mLoadManager);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LoadMessageService get() {
    LoadMessageService result = new LoadMessageService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LoadMessageService object) {
    object.mLoadManager = mLoadManager.get();
    object.mConfig = mConfig.get();
    object.mEventBus = mEventBus.get();
    // The parent's injection runs only after this class's own three fields are set.
    supertype.injectMembers(object);
  }

}
