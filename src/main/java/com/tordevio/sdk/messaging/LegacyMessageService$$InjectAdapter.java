package com.tordevio.sdk.messaging;

import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.inject.InjectingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LegacyMessageService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating new GraphAdapters for subclasses.
 * <li>Handling circular dependencies supported through state tracking.
 * </ul>
 * Note: This was generated for use with Dagger. Modifications will be
 * overwritten.
 */
public final class LegacyMessageService$$InjectAdapter extends Binding<LegacyMessageService> implements Provider<LegacyMessageService>, MembersInjector<LegacyMessageService> {
  /**
   * Bindings for the two injected fields plus the superclass, resolved in attach.
   */
  private Binding<EventBus> mEventBus;
  private Binding<SessionManager> mSessionManager;
  private Binding<InjectingService> supertype;

  public LegacyMessageService$$InjectAdapter() {
    // The provide key is the class name, so this binding can also construct the service;
    // NOT_SINGLETON gives a new instance per get().
    super("com.tordevio.sdk.messaging.LegacyMessageService", "members/com.tordevio.sdk.messaging.LegacyMessageService", NOT_SINGLETON, LegacyMessageService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mEventBus = (Binding<EventBus>)linker.requestBinding("de.greenrobot.event.EventBus", LegacyMessageService.class, getClass().getClassLoader());
    mSessionManager = (Binding<SessionManager>)linker.requestBinding("com.tordevio.sdk.auth.SessionManager", LegacyMessageService.class, getClass().getClassLoader());
    // Superclass members binding, so fields declared on InjectingService are filled as well.
    supertype = (Binding<InjectingService>)linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingService", LegacyMessageService.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather a complete list of the injectable
   * values required by this type and its dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies; the constructor takes none, so getBindings
    // stays empty.
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mSessionManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to obtain values for each of the constructor
   * arguments. The order of values in {@code parameters} corresponds
   * to the order of the {@code Binding} instances given via {@link
   * #attach(Linker)}. When invoked, any state necessary to service
   * this method should be available, meaning any bindings that were
   * passed to {@code linker.requestBinding()} during {@link
   * #attach(Linker)} must have values.
   */
  @Override
  public LegacyMessageService get() {
    // Uses the no-argument constructor; fields stay unset until injectMembers returns.
    LegacyMessageService result = new LegacyMessageService();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally initialize fields and methods, which make up the
   * members injections.
   */
  @Override
  public void injectMembers(LegacyMessageService object) {
    // Own fields are assigned before superclass members.
    object.mEventBus = mEventBus.get();
    object.mSessionManager = mSessionManager.get();
    supertype.injectMembers(object);
  }

}
