/*
 * Lets Dagger build and fill a LoadWorkActivity by resolving five injected fields plus its
 * InjectingActionBarDrawerActivity parent. attach looks up each dependency's binding in the Linker
 * by key. getDependencies hands those bindings back so the graph can check that all of them can be
 * met. injectMembers then copies a value from each binding into the activity, and get() pairs a
 * plain no-argument construction with the same injection. Every call depends on attach having run
 * first, because until then each binding field is null and injection would throw a
 * NullPointerException.
 */
package com.tordevio.app.loads;

import com.android.volley.RequestQueue;
import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.navigation.RouteLogManager;
import com.tordevio.app.navigation.SearchManager;
import com.tordevio.sdk.loads.LoadManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link LoadWorkActivity}'s members.
 */
public final class LoadWorkActivity$$InjectAdapter
    extends Binding<LoadWorkActivity> implements Provider<LoadWorkActivity>, MembersInjector<LoadWorkActivity> {

  private Binding<LoadManager> mLoadManager;
  private Binding<SearchManager> mSearchManager;
  private Binding<EventBus> mEventBus;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<RouteLogManager> mRouteLogManager;
  private Binding<InjectingActionBarDrawerActivity> supertype;

  public LoadWorkActivity$$InjectAdapter() {
    // Two keys are used: the plain class name for providing new instances, and the members/ form
    // for injecting an instance that was created elsewhere.
    super("com.tordevio.app.loads.LoadWorkActivity", "members/com.tordevio.app.loads.LoadWorkActivity", false, LoadWorkActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names, and the activity class is passed as the requester so
    // that a missing binding can be traced to it.
    mLoadManager = (Binding<LoadManager>) linker.requestBinding("com.tordevio.sdk.loads.LoadManager", LoadWorkActivity.class, getClass().getClassLoader());
    mSearchManager = (Binding<SearchManager>) linker.requestBinding("com.tordevio.app.navigation.SearchManager", LoadWorkActivity.class, getClass().getClassLoader());
    mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", LoadWorkActivity.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", LoadWorkActivity.class, getClass().getClassLoader());
    mRouteLogManager = (Binding<RouteLogManager>) linker.requestBinding("com.tordevio.app.navigation.RouteLogManager", LoadWorkActivity.class, getClass().getClassLoader());
    // The members/ key means only the parent's field injection is linked, not how to construct it.
    supertype = (Binding<InjectingActionBarDrawerActivity>) linker.requestBinding("members/com.tordevio.app.InjectingActionBarDrawerActivity", LoadWorkActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mLoadManager);
    injectMembersBindings.add(mSearchManager);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mRouteLogManager);
    // getBindings stays empty because construction takes no arguments.
    injectMembersBindings.add(supertype);
  }

  @Override
  public LoadWorkActivity get() {
    LoadWorkActivity result = new LoadWorkActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LoadWorkActivity object) {
    object.mLoadManager = mLoadManager.get();
    object.mSearchManager = mSearchManager.get();
    object.mEventBus = mEventBus.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mRouteLogManager = mRouteLogManager.get();
    // Parent fields are injected last, after the five fields declared for this class.
    supertype.injectMembers(object);
  }

}
