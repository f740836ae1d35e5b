/*
 * Supplies Dagger with LoadDetailFragment instances and fills their six @Inject fields. attach
 * asks the Linker for one binding per field, plus a members binding for InjectingFragment.
 * getDependencies reports those seven bindings to the graph. get builds a fragment with its
 * no-argument constructor and hands it to injectMembers, which reads each binding, assigns the
 * results straight into the fragment's fields, then lets the superclass binding inject the
 * inherited fields. attach has to run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.tordevio.app.loads;

import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.scanning.RescanManager;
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
 * A <a href="http://code.google.com/p/dagger/">dagger</a> adapter to inject {@link LoadDetailFragment}.
 * Constructor: {@code public LoadDetailFragment();}.
 * Injections: {@code IConfig mConfig}, {@code RescanManager mRescanManager}, {@code EventBus mEventBus},
 * {@code ResourceManager mResourceManager}, {@code Authentication mAuth}, {@code LoadManager mLoadManager}.
 */
public final class LoadDetailFragment$$InjectAdapter extends Binding<LoadDetailFragment> implements Provider<LoadDetailFragment>, MembersInjector<LoadDetailFragment> {
  /**
   * Resolved binding for one injected field of the fragment; it stays null until attach runs, and
   * its get() supplies the value copied into the matching fragment field.
   */
  private Binding<IConfig> mConfig;
  private Binding<RescanManager> mRescanManager;
  private Binding<EventBus> mEventBus;
  private Binding<ResourceManager> mResourceManager;
  private Binding<Authentication> mAuth;
  private Binding<LoadManager> mLoadManager;
  private Binding<InjectingFragment> supertype;

  public LoadDetailFragment$$InjectAdapter() {
    // Registers both the provide key and the members key for LoadDetailFragment; the false flag
    // keeps Dagger from caching one shared instance, so every request goes through get().
    super("com.tordevio.app.loads.LoadDetailFragment", "members/com.tordevio.app.loads.LoadDetailFragment", false, LoadDetailFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", LoadDetailFragment.class, getClass().getClassLoader());
    mRescanManager = (Binding<RescanManager>) linker.requestBinding("com.tordevio.sdk.scanning.RescanManager", LoadDetailFragment.class, getClass().getClassLoader());
    mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", LoadDetailFragment.class, getClass().getClassLoader());
    mResourceManager = (Binding<ResourceManager>) linker.requestBinding("com.tordevio.sdk.util.res.ResourceManager", LoadDetailFragment.class, getClass().getClassLoader());
    mAuth = (Binding<Authentication>) linker.requestBinding("com.tordevio.sdk.auth.Authentication", LoadDetailFragment.class, getClass().getClassLoader());
    mLoadManager = (Binding<LoadManager>) linker.requestBinding("com.tordevio.sdk.loads.LoadManager", LoadDetailFragment.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so this binding only injects
    // InjectingFragment's fields into an existing object and never constructs one itself.
    supertype = (Binding<InjectingFragment>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingFragment", LoadDetailFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies of the injected constructors, fields and methods.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so getBindings stays empty and all seven bindings,
    // including the superclass one, are reported as member dependencies.
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(mRescanManager);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mResourceManager);
    injectMembersBindings.add(mAuth);
    injectMembersBindings.add(mLoadManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of LoadDetailFragment.
   */
  @Override
  public LoadDetailFragment get() {
    LoadDetailFragment result = new LoadDetailFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(LoadDetailFragment object) {
    // Own fields are assigned first and inherited ones last through supertype; the fields are
    // non-private, which lets this adapter in the same package write them directly.
    object.mConfig = mConfig.get();
    object.mRescanManager = mRescanManager.get();
    object.mEventBus = mEventBus.get();
    object.mResourceManager = mResourceManager.get();
    object.mAuth = mAuth.get();
    object.mLoadManager = mLoadManager.get();
    supertype.injectMembers(object);
  }
}
