/*
 * Describes MessagingModule to the Dagger 1 object graph: the classes the module may inject
 * members into, and its single provides method. The graph makes the module through newModule, asks
 * getBindings for its provider bindings, and links each binding before asking it for values. The
 * only binding makes the DaoSession qualified as "messaging-session" from the Application, which
 * this module does not provide itself and must get from another module in the graph.
 */
package com.tordevio.sdk.messaging;

import com.tordevio.sdk.messaging.forms.DaoSession;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for MessagingModule.
 */
public final class MessagingModule$$ModuleAdapter extends ModuleAdapter<MessagingModule> {
  /**
   * Members-injection keys for MessagingModule's injects list, in the same order.
   */
  private static final String[] INJECTS = {
      "members/com.tordevio.sdk.messaging.ConversationManager",
      "members/com.tordevio.sdk.messaging.ConversationService",
      "members/com.tordevio.sdk.messaging.LegacyMessageService",
      "members/com.tordevio.sdk.messaging.DbOpenHelper",
      "members/com.tordevio.sdk.messaging.MessagingAPIClient",
      "members/com.tordevio.sdk.messaging.forms.internal.TreeSync",
      "members/com.tordevio.sdk.messaging.forms.FormFragment",
      "members/com.tordevio.sdk.messaging.forms.loader.ContactsLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.ConversationLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.ConversationsLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.FormVersionLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.FormVersionsLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.NewsFeedLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.NewsItemLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.RoutePreferencesLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.ScreenLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.TodoCompletionsLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.VideoLibraryLoader",
      "members/com.tordevio.sdk.messaging.forms.loader.VideoLoader",
  };

  /**
   * The module injects no static fields.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
  };

  /**
   * The module includes no other modules.
   */
  private static final Class<?>[] INCLUDES = {
  };

  public MessagingModule$$ModuleAdapter() {
    // Arguments in order: the module class, the members-injection keys above, no static
    // injections, overrides false, no includes, complete false (the application comes from
    // AppModule), and library false.
    super(MessagingModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  /**
   * AppModule includes this module by class, so the graph builds it through this no-arg factory.
   */
  @Override public MessagingModule newModule() {
    // Needs no arguments, since the Application comes from the graph when the binding is linked,
    // not from the module.
    return new MessagingModule();
  }

  @Override public void getBindings(BindingsGroup map, MessagingModule module) {
    // The key joins the @Named qualifier and the full type name, and only injection points asking
    // for that exact qualified DaoSession get this binding.
    map.contributeProvidesBinding("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", new ProvideMessagingSessionProvidesAdapter(module));
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * @Named("messaging-session")
   * public com.tordevio.sdk.messaging.forms.DaoSession provideMessagingSession(
   *     android.app.Application application) { ... }
   * }</pre>
   */
  public static final class ProvideMessagingSessionProvidesAdapter extends ProvidesBinding<DaoSession> implements Provider<DaoSession> {
    private final MessagingModule module;
    /**
     * Null until attach runs; get uses it, so linking has to happen first.
     */
    private Binding<android.app.Application> application;

    public ProvideMessagingSessionProvidesAdapter(MessagingModule module) {
      // Passes the binding key, true for a singleton as the method's @Singleton asks, then the
      // module class name and method name used to report errors.
      super("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", true, "com.tordevio.sdk.messaging.MessagingModule", "provideMessagingSession");
      this.module = module;
      setLibrary(false);
    }

    @Override public void attach(Linker linker) {
      // Asks the linker for the Application binding on behalf of MessagingModule; it is resolved
      // from the rest of the graph.
      application = (Binding<android.app.Application>) linker.requestBinding("android.app.Application", MessagingModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares Application as the one dependency, so the graph checks and links it before this
      // binding is used.
      getBindings.add(application);
    }

    @Override public DaoSession get() {
      // Calls the module method each time it is asked; the graph, not this class, keeps the single
      // instance that the singleton flag asks for.
      return module.provideMessagingSession(application.get());
    }
  }
}
