/*
 * Dagger 1 members-injection binding for BrowserDownloadListener. attach asks the linker for the
 * IConfig binding, getDependencies reports it, and injectMembers copies its value into the
 * listener's mConfig. attach must run before injectMembers, because mConfig is null until then.
 */
package com.tordevio.app;

import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of BrowserDownloadListener.java
 */
public final class BrowserDownloadListener$$InjectAdapter extends Binding<BrowserDownloadListener>
    implements MembersInjector<BrowserDownloadListener> {
  private Binding<IConfig> mConfig;

  public BrowserDownloadListener$$InjectAdapter() {
    // A null provide key with a members key means this binding only injects members; false marks
    // it as not a singleton.
    super(null, "members/com.tordevio.app.BrowserDownloadListener", false,
        BrowserDownloadListener.class);
  }

  @Override
  public void attach(Linker linker) {
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig",
        BrowserDownloadListener.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mConfig);
  }

  @Override
  public void injectMembers(BrowserDownloadListener object) {
    object.mConfig = mConfig.get();
  }
}
