/*
 * Plugs VideoActivity into Dagger's binding graph so the activity can be built and injected on
 * request. attach must run first: it resolves bindings for the config, the conversation manager
 * and the superclass's members, and until then the three fields are null. getDependencies reports
 * those bindings to the graph. get builds a new activity and passes it to injectMembers, which
 * fills the two fields and then delegates to the superclass binding.
 */
package com.tordevio.app;

import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingFragmentActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter.
 */
public final class VideoActivity$$InjectAdapter extends Binding<VideoActivity> implements Provider<VideoActivity>,
                                                                                      MembersInjector<VideoActivity> {
  private Binding<IConfig> mConfig;
  private Binding<ConversationManager> mConversationManager;
  private Binding<InjectingFragmentActivity> supertype;

  public VideoActivity$$InjectAdapter() {
    // Passes the provider key, the members-injection key, false for a non-singleton binding, and
    // the class that requires it.
    super("com.tordevio.app.VideoActivity", "members/com.tordevio.app.VideoActivity", false, VideoActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mConfig = (Binding<IConfig>)linker.requestBinding("com.tordevio.sdk.util.IConfig", VideoActivity.class, getClass().getClassLoader());
    mConversationManager = (Binding<ConversationManager>)linker.requestBinding("com.tordevio.sdk.messaging.ConversationManager", VideoActivity.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field injector rather than a provider, so
    // injectMembers can chain up to it.
    supertype = (Binding<InjectingFragmentActivity>)linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingFragmentActivity", VideoActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set and none into getBindings, because get uses the
    // no-argument constructor and needs nothing to construct.
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(mConversationManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public VideoActivity get() {
    VideoActivity result = new VideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(VideoActivity object) {
    object.mConfig = mConfig.get();
    object.mConversationManager = mConversationManager.get();
    // The superclass's injection runs after this class's own fields are assigned.
    supertype.injectMembers(object);
  }

}
