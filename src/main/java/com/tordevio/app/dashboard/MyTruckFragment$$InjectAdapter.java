/*
 * Builds MyTruckFragment instances and fills their injected fields through Dagger's binding API.
 * attach looks up bindings for TruckManager, ImageLoader and DashboardFragment's members by key
 * string. It must run before get or injectMembers, whose bindings are null otherwise.
 * getDependencies reports all three as member-injection dependencies. get calls the no-argument
 * constructor and then injectMembers, which sets both fields and passes the object on for
 * inherited fields.
 */
package com.tordevio.app.dashboard;

import com.android.volley.toolbox.ImageLoader;
import com.tordevio.sdk.loads.TruckManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MyTruckFragment$$InjectAdapter extends Binding<MyTruckFragment> implements Provider<MyTruckFragment>, MembersInjector<MyTruckFragment> {
  private Binding<TruckManager> mTruckManager;
  private Binding<ImageLoader> mImageLoader;
  private Binding<DashboardFragment> supertype;

  public MyTruckFragment$$InjectAdapter() {
    super("com.tordevio.app.dashboard.MyTruckFragment", "members/com.tordevio.app.dashboard.MyTruckFragment", false, MyTruckFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mTruckManager = (Binding<TruckManager>) linker.requestBinding("com.tordevio.sdk.loads.TruckManager", MyTruckFragment.class, getClass().getClassLoader());
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", MyTruckFragment.class, getClass().getClassLoader());
    supertype = (Binding<DashboardFragment>) linker.requestBinding("members/com.tordevio.app.dashboard.DashboardFragment", MyTruckFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTruckManager);
    injectMembersBindings.add(mImageLoader);
    injectMembersBindings.add(supertype);
  }

  @Override
  public MyTruckFragment get() {
    MyTruckFragment result = new MyTruckFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MyTruckFragment object) {
    object.mTruckManager = mTruckManager.get();
    object.mImageLoader = mImageLoader.get();
    // The superclass members binding fills the fields DashboardFragment declares.
    supertype.injectMembers(object);
  }

}
