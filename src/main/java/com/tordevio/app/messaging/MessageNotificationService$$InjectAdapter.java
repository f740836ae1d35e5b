package com.tordevio.app.messaging;

import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code MessageNotificationService}.
 *
 * This is a generated class and should not be modified.
 */
public final class MessageNotificationService$$InjectAdapter extends Binding<MessageNotificationService> implements Provider<MessageNotificationService>, MembersInjector<MessageNotificationService> {
  /**
   * These four bindings are resolved in attach() and read only in injectMembers().
   */
  private Binding<EventBus> mEventBus;
  private Binding<IConfig> mConfig;
  private Binding<ConversationManager> mConversationManager;
  private Binding<InjectingService> supertype;

  public MessageNotificationService$$InjectAdapter() {
    // The second key is the members-injection key. false marks the binding as non-singleton, so
    // each get() builds a new service.
    super("com.tordevio.app.messaging.MessageNotificationService", "members/com.tordevio.app.messaging.MessageNotificationService", false, MessageNotificationService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", MessageNotificationService.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", MessageNotificationService.class, getClass().getClassLoader());
    mConversationManager = (Binding<ConversationManager>) linker.requestBinding("com.tordevio.sdk.messaging.ConversationManager", MessageNotificationService.class, getClass().getClassLoader());
    // With mustHaveInjections false, the superclass may declare no @Inject fields. library true
    // allows it to come from another module without an error.
    supertype = (Binding<InjectingService>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingService", MessageNotificationService.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are member injections. None are constructor arguments, because the service
    // is built with its no-arg constructor.
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(mConversationManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public MessageNotificationService get() {
    MessageNotificationService result = new MessageNotificationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessageNotificationService object) {
    object.mEventBus = mEventBus.get();
    object.mConfig = mConfig.get();
    object.mConversationManager = mConversationManager.get();
    // Superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
