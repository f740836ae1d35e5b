/*
 * Dagger binding that builds ConversationService instances and fills their injected fields. attach
 * must run first: it looks up the bindings for the session manager, the config, the event bus and
 * the InjectingService members. getDependencies then reports all four as member-injection
 * dependencies so the graph can check them. get calls the no-arg constructor and then
 * injectMembers, which sets the three fields before the supertype binding injects the inherited
 * members.
 */
package com.tordevio.sdk.messaging;

import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import javax.inject.Provider;

public final class ConversationService$$InjectAdapter extends Binding<ConversationService> implements Provider<ConversationService>, MembersInjector<ConversationService> {
  private Binding<SessionManager> mSessionManager;
  private Binding<IConfig> mConfig;
  private Binding<EventBus> mEventBus;
  private Binding<InjectingService> supertype;

  public ConversationService$$InjectAdapter() {
    // false marks the binding as not a singleton, so each get builds a new service.
    super("com.tordevio.sdk.messaging.ConversationService", "members/com.tordevio.sdk.messaging.ConversationService", false, ConversationService.class);
  }

  @Override
  public void attach(Linker linker) {
    mSessionManager = (Binding<SessionManager>)linker.requestBinding("com.tordevio.sdk.auth.SessionManager", ConversationService.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>)linker.requestBinding("com.tordevio.sdk.util.IConfig", ConversationService.class, getClass().getClassLoader());
    mEventBus = (Binding<EventBus>)linker.requestBinding("de.greenrobot.event.EventBus", ConversationService.class, getClass().getClassLoader());
    // The members/ key asks for field injection of InjectingService rather than a way to construct
    // it.
    supertype = (Binding<InjectingService>)linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingService", ConversationService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSessionManager);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConversationService get() {
    ConversationService result = new ConversationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConversationService object) {
    // Direct field writes work because the fields are protected and this adapter is in the same
    // package.
    object.mSessionManager = mSessionManager.get();
    object.mConfig = mConfig.get();
    object.mEventBus = mEventBus.get();
    supertype.injectMembers(object);
  }

}
