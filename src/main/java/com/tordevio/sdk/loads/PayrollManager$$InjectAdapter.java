/*
 * Supplies a PayrollManager's five injected fields for Dagger's object graph. The linker first
 * calls attach, which looks up one binding per dependency by its type's full class name, with
 * PayrollManager as the requester and this class's class loader. getDependencies then reports
 * those bindings as members-injection dependencies so the graph can check them. Finally,
 * injectMembers copies the value each binding yields into the matching field. attach must run
 * before the other two methods, because they read the binding fields it fills.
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

public final class PayrollManager$$InjectAdapter extends Binding<PayrollManager> implements MembersInjector<PayrollManager> {
  private Binding<SessionManager> mSessionManager;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<EventBus> mEventBus;
  private Binding<IConfig> mConfig;
  private Binding<ResourceManager> mResourceManager;

  public PayrollManager$$InjectAdapter() {
    // The key starts with "members/" and no provide key is given, so this binding only fills
    // fields of an existing instance and never constructs a PayrollManager.
    super(null, "members/com.tordevio.sdk.loads.PayrollManager", NOT_SINGLETON, PayrollManager.class);
  }

  /*
   * Assign Adapters For Members Injection
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSessionManager = (Binding<SessionManager>) linker.requestBinding("com.tordevio.sdk.auth.SessionManager", PayrollManager.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", PayrollManager.class, getClass().getClassLoader());
    mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", PayrollManager.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", PayrollManager.class, getClass().getClassLoader());
    mResourceManager = (Binding<ResourceManager>) linker.requestBinding("com.tordevio.sdk.util.res.ResourceManager", PayrollManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSessionManager);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(mResourceManager);
  }

  @Override
  public void injectMembers(PayrollManager object) {
    object.mSessionManager = mSessionManager.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mEventBus = mEventBus.get();
    object.mConfig = mConfig.get();
    object.mResourceManager = mResourceManager.get();
  }
}
