package com.tordevio.sdk.messaging;

import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

/**
 * A binding from the fields of a {@code ConversationManager} to its members. 
 * This binding is used to inject values into fields of an instance of {@code ConversationManager}.
 * @generated
 */
@SuppressWarnings("all")
public final class ConversationManager$$InjectAdapter extends Binding<ConversationManager> implements MembersInjector<ConversationManager> {
  /** @generated */
  private Binding<IConfig> mConfig;
  /** @generated */
  private Binding<EventBus> mEventBus;
  /** @generated */
  private Binding<DaoSession> mSession;

  /**
   * {@code ConversationManager$$InjectAdapter} constructor.
   * @generated
   */
  public ConversationManager$$InjectAdapter() {
    super(null, "members/com.tordevio.sdk.messaging.ConversationManager", false, ConversationManager.class);
  }

  /**
   * Attach method called by ObjectGraph to initialize bindings.
   * @param linker a {@link Linker} object.
   * @generated
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mConfig = (Binding<IConfig>)linker.requestBinding("com.tordevio.sdk.util.IConfig", ConversationManager.class, getClass().getClassLoader());
    mEventBus = (Binding<EventBus>)linker.requestBinding("de.greenrobot.event.EventBus", ConversationManager.class, getClass().getClassLoader());
    mSession = (Binding<DaoSession>)linker.requestBinding("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", ConversationManager.class, getClass().getClassLoader());
  }

  /**
   * Retrieve method called by ObjectGraph to return a list of dependencies.
   * @param getBindings unused {@link Set} object.
   * @param injectMembersBindings a {@link Set} object.
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mSession);
  }

  /**
   * Injects the member fields of the given {@code ConversationManager} object.
   * @param object a {@link ConversationManager} object.
   * @generated
   */
  @Override
  public void injectMembers(ConversationManager object) {
    object.mConfig = mConfig.get();
    object.mEventBus = mEventBus.get();
    object.mSession = mSession.get();
  }
}
