/*
 * Registers each provider method of AppModule with a Dagger 1 object graph without reflection. The
 * constructor hands ModuleAdapter the injectable-type keys and the included MessagingModule.
 * getBindings then adds one ProvidesBinding per provider method under that method's key. Each
 * nested adapter keeps the AppModule instance passed to getBindings and forwards get() to the
 * matching provide method, so that single module object is the source of every value. The second
 * super argument of each adapter decides whether the graph caches its value as a singleton, and
 * only the ImageLoader adapter has a dependency, which it resolves through the Linker in attach
 * before get can run.
 */
package com.tordevio.app;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.tordevio.app.inmotion.InMotionDetector;
import com.tordevio.app.navigation.PDEManager;
import com.tordevio.app.navigation.RouteLogManager;
import com.tordevio.app.navigation.SearchManager;
import com.tordevio.sdk.auth.AppConfigManager;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.PayrollManager;
import com.tordevio.sdk.loads.TodoManager;
import com.tordevio.sdk.loads.TruckManager;
import com.tordevio.sdk.loads.WeatherManager;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.MessagingModule;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.res.ResourceManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for AppModule.
 */
public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
  /**
   * Each key carries the members/ prefix that Dagger 1 uses for members-injection bindings, one
   * per class in AppModule's injects list. The graph treats these as its entry points, and
   * ObjectGraph.inject rejects a type whose members key is absent here. A class added to or
   * removed from the injects list of AppModule has to match an entry in this array.
   */
  private static final String[] INJECTS = {
      "members/com.tordevio.sdk.auth.AuthManager",
      "members/com.tordevio.sdk.auth.AppConfigManager",
      "members/com.tordevio.sdk.loads.LoadManager",
      "members/com.tordevio.sdk.scanning.CropManager",
      "members/com.tordevio.sdk.scanning.ImageManager",
      "members/com.tordevio.sdk.scanning.DocumentManager",
      "members/com.tordevio.sdk.scanning.Document",
      "members/com.tordevio.sdk.scanning.DocumentPage",
      "members/com.tordevio.sdk.scanning.UploadService",
      "members/com.tordevio.app.push.PushJobIntentService",
      "members/com.tordevio.app.UpdateReceiver",
      "members/com.tordevio.sdk.scanning.RescanManager",
      "members/com.tordevio.sdk.scanning.PushMessageService",
      "members/com.tordevio.app.search.PoiManager",
      "members/com.tordevio.sdk.messaging.MessagingModule",
      "members/com.tordevio.sdk.util.res.ResourceManager",
      "members/com.tordevio.sdk.loads.TodoManager",
      "members/com.tordevio.sdk.loads.PayrollManager",
      "members/com.tordevio.sdk.loads.WeatherManager",
      "members/com.tordevio.sdk.loads.TruckManager",
      "members/com.tordevio.app.LoginActivity",
      "members/com.tordevio.app.dashboard.DashboardActivity",
      "members/com.tordevio.app.dashboard.LoadItemFragment",
      "members/com.tordevio.app.dashboard.MessageItemFragment",
      "members/com.tordevio.app.dashboard.NewsItemFragment",
      "members/com.tordevio.app.loads.LoadListActivity",
      "members/com.tordevio.app.loads.LoadListFragment",
      "members/com.tordevio.app.loads.LoadDetailActivity",
      "members/com.tordevio.app.loads.LoadDetailFragment",
      "members/com.tordevio.app.loads.LoadWorkActivity",
      "members/com.tordevio.app.loads.LoadHandlerActivity",
      "members/com.tordevio.app.loads.LoadMessageService",
      "members/com.tordevio.app.loads.AttachmentListActivity",
      "members/com.tordevio.app.loads.AttachmentRecyclerFragment",
      "members/com.tordevio.app.loads.StopFragment",
      "members/com.tordevio.app.scanning.DocumentPropertiesActivity",
      "members/com.tordevio.app.scanning.DocumentPropertiesFragment",
      "members/com.tordevio.app.scanning.ImageCaptureActivity",
      "members/com.tordevio.app.scanning.ImageCropActivity",
      "members/com.tordevio.app.scanning.ImageCropFragment",
      "members/com.tordevio.app.scanning.ImagePreviewActivity",
      "members/com.tordevio.app.news.NewsListActivity",
      "members/com.tordevio.app.news.NewsDetailActivity",
      "members/com.tordevio.app.news.NewsDetailFragment",
      "members/com.tordevio.app.videos.VideoLibraryActivity",
      "members/com.tordevio.app.scanning.PageListActivity",
      "members/com.tordevio.app.scanning.PageListFragment",
      "members/com.tordevio.app.scanning.PageImageFragment",
      "members/com.tordevio.app.scanning.PagePreviewActivity",
      "members/com.tordevio.app.scanning.DocumentProgressFragment",
      "members/com.tordevio.app.loads.StopListFragment",
      "members/com.tordevio.app.scanning.DocumentProgressFragment",
      "members/com.tordevio.app.documents.DocumentListActivity",
      "members/com.tordevio.app.documents.DocumentDetailFragment",
      "members/com.tordevio.app.documents.DocumentListAdapter",
      "members/com.tordevio.app.documents.DocumentDetailActivity",
      "members/com.tordevio.app.documents.DocumentDetailAdapter",
      "members/com.tordevio.app.documents.DocumentDetailPageActivity",
      "members/com.tordevio.app.scanning.ResendDocumentActivity",
      "members/com.tordevio.app.loads.LoadTaskFragment",
      "members/com.tordevio.app.SessionEventListener",
      "members/com.tordevio.app.messaging.ConversationListActivity",
      "members/com.tordevio.app.rescanning.RescanRequestListActivity",
      "members/com.tordevio.app.rescanning.RescanRequestListAdapter",
      "members/com.tordevio.app.rescanning.RescanRequestDetailAdapter",
      "members/com.tordevio.app.rescanning.RescanRequestDetailFragment",
      "members/com.tordevio.app.rescanning.RescanRequestDetailActivity",
      "members/com.tordevio.app.rescanning.RescanTaskFragment",
      "members/com.tordevio.app.messaging.ConversationListFragment",
      "members/com.tordevio.app.messaging.ConversationDetailFragment",
      "members/com.tordevio.app.messaging.ChatFormReplyFragment",
      "members/com.tordevio.app.messaging.ConversationDetailActivity",
      "members/com.tordevio.app.messaging.ReplyActivity",
      "members/com.tordevio.app.messaging.NewConversationActivity",
      "members/com.tordevio.app.messaging.NewConversationFormActivity",
      "members/com.tordevio.app.messaging.task.AllConversationsTaskFragment",
      "members/com.tordevio.app.messaging.task.OneConversationTaskFragment",
      "members/com.tordevio.app.messaging.NewConversationFormVersionListFragment",
      "members/com.tordevio.app.messaging.MessageNotificationService",
      "members/com.tordevio.app.loads.StopMapActivity",
      "members/com.tordevio.app.messaging.ConversationDetailAdapter",
      "members/com.tordevio.app.messaging.task.NewConversationFormVersionsTaskFragment",
      "members/com.tordevio.app.WebActivity",
      "members/com.tordevio.app.WebDetailActivity",
      "members/com.tordevio.app.VideoEnabledWebChromeClient",
      "members/com.tordevio.app.BrowserDownloadListener",
      "members/com.tordevio.sdk.messaging.forms.type.LoadListType",
      "members/com.tordevio.app.inmotion.InMotionDetectorReferenceImpl",
      "members/com.tordevio.app.messaging.task.LoadFormVersionTaskFragment",
      "members/com.tordevio.sdk.messaging.forms.type.LoadListType",
      "members/com.tordevio.app.inmotion.DriverStatusManager",
      "members/com.tordevio.app.action.DrawerItem",
      "members/com.tordevio.app.action.DrawerListFragment",
      "members/com.tordevio.app.action.DrawerItemAdapter",
      "members/com.tordevio.app.messaging.task.LoadContactsTaskFragment",
      "members/com.tordevio.app.screens.ScreenActivity",
      "members/com.tordevio.app.settings.SettingsActivity",
      "members/com.tordevio.app.screens.ScreenCardAdapter",
      "members/com.tordevio.sdk.messaging.forms.loader.ScreenLoader",
      "members/com.tordevio.app.screens.ScreenFragment",
      "members/com.tordevio.app.screens.ScreenTaskFragment",
      "members/com.tordevio.app.todo.TodoListActivity",
      "members/com.tordevio.app.todo.TodoListFragment",
      "members/com.tordevio.app.dashboard.TodoItemFragment",
      "members/com.tordevio.app.todo.LoadTodosTaskFragment",
      "members/com.tordevio.app.VideoActivity",
      "members/com.tordevio.app.messaging.MessageDisplayActivity",
      "members/com.tordevio.app.payroll.PaycheckListActivity",
      "members/com.tordevio.app.payroll.PaycheckListFragment",
      "members/com.tordevio.app.payroll.PaycheckDetailActivity",
      "members/com.tordevio.app.payroll.PaycheckDetailFragment",
      "members/com.tordevio.app.dashboard.PayrollFragment",
      "members/com.tordevio.app.dashboard.HOSFragment",
      "members/com.tordevio.app.geotab.HOSActivity",
      "members/com.tordevio.app.geotab.HOSService",
      "members/com.tordevio.app.geotab.ClockService",
      "members/com.tordevio.app.dashboard.MyTruckFragment",
      "members/com.tordevio.app.dashboard.InfoCardFragment",
      "members/com.tordevio.app.dashboard.CarouselCardFragment",
      "members/com.tordevio.app.navigation.NavigationActivity",
      "members/com.tordevio.app.navigation.NavigationService",
      "members/com.tordevio.app.navigation.RouteLogManager",
      "members/com.tordevio.app.navigation.SearchManager",
      "members/com.tordevio.app.navigation.PDEManager",
      "members/com.tordevio.app.settings.SoftwareNoticesActivity",
      "members/com.tordevio.app.navigation.MapDownloadActivity",
      "members/com.tordevio.app.Presenter",
  };

  /**
   * Empty because the module asks for no static field injection, so injectStatics has nothing to
   * do for this module.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
  };

  /**
   * Whenever AppModule is used, MessagingModule joins the same graph, so its bindings can satisfy
   * dependencies requested by the classes listed above.
   */
  private static final Class<?>[] INCLUDES = {
      MessagingModule.class,
  };

  public AppModule$$ModuleAdapter() {
    // Arguments follow ModuleAdapter's order. They are the module class, the injectable keys, the
    // static injections, and overrides=false, so these bindings may not replace others with the
    // same key. Then come the includes, complete=true, so every dependency must resolve within
    // this module and its includes, and library=false, so unused bindings count in validation.
    super(AppModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override public void getBindings(BindingsGroup map, AppModule module) {
    // The key is the framework type android.app.Application, so only requests for that exact type
    // match this binding, not requests for the app's own Application subclass.
    map.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.app.SessionEventListener", new ProvideSessionEventListenerProvidesAdapter(module));
    map.contributeProvidesBinding("com.android.volley.RequestQueue", new ProvideRequestQueueProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.auth.AuthManager", new ProvideAuthManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.loads.WeatherManager", new ProvideWeatherManagerProvidesAdapter(module));
    // ImageLoader depends on the RequestQueue contributed above. The order of these calls does not
    // matter, because links are resolved later, when the graph calls attach.
    map.contributeProvidesBinding("com.android.volley.toolbox.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    map.contributeProvidesBinding("de.greenrobot.event.EventBus", new ProvideEventBusProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.auth.SessionManager", new ProvideSessionManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.auth.AppConfigManager", new ProvideAppConfigManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.util.IConfig", new ProvideConfigurationProvidesAdapter(module));
    // The key comes from the return type LoadManager, not from the method name provideLoadService;
    // lookups use only the key.
    map.contributeProvidesBinding("com.tordevio.sdk.loads.LoadManager", new ProvideLoadServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.loads.TodoManager", new ProvideTodoManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.loads.PayrollManager", new ProvidePayrollManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.loads.TruckManager", new ProvideTruckManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.scanning.DocumentManager", new ProvideDocumentManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.app.navigation.SearchManager", new ProvideSearchManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.app.navigation.PDEManager", new ProvidePDEManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.app.inmotion.InMotionDetector", new ProvideInMotionDetectorProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.scanning.RescanManager", new ProvideRescanManagerProvidesAdapter(module));
    // This is one of the few unscoped bindings here. The adapter passes false as its singleton
    // flag, so every injection reaches the module again.
    map.contributeProvidesBinding("com.tordevio.sdk.auth.Authentication", new ProvideAuthenticationProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.messaging.ConversationManager", new ProvideConversationManagerProvidesAdapter(module));
    // The value=current qualifier is part of the key, so an unqualified Document request does not
    // match this binding.
    map.contributeProvidesBinding("@javax.inject.Named(value=current)/com.tordevio.sdk.scanning.Document", new ProvideCurrentDocumentProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=batch)/java.util.List<com.tordevio.sdk.scanning.Document>", new ProvideBatchProvidesAdapter(module));
    // This key and the rescan-detail-activity key share the raw type java.lang.Class, and only the
    // Named value tells them apart.
    map.contributeProvidesBinding("@javax.inject.Named(value=progress-activity)/java.lang.Class", new ProvideProgressActivityProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=rescan-detail-arg-name)/java.lang.String", new ProvideRescanDetailArgNameProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=rescan-detail-activity)/java.lang.Class", new ProvideRescanDetailsActivityProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.sdk.util.res.ResourceManager", new ProvideResourceManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.tordevio.app.navigation.RouteLogManager", new ProvideRouteLogManagerProvidesAdapter(module));
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.app.navigation.RouteLogManager provideRouteLogManager() {
   *     return new RouteLogManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideRouteLogManagerProvidesAdapter extends ProvidesBinding<RouteLogManager> implements Provider<RouteLogManager> {
    /**
     * The module captured in getBindings; because the field is final, every get reaches the same
     * AppModule and therefore the same Application.
     */
    private final AppModule module;

    public ProvideRouteLogManagerProvidesAdapter(AppModule module) {
      // The arguments are the binding key, singleton=true, the module class name and the method
      // name. With the singleton flag set, the linker wraps this binding so that get runs at most
      // once per graph. The two names only label the binding in error reports.
      super("com.tordevio.app.navigation.RouteLogManager", true, "com.tordevio.app.AppModule", "provideRouteLogManager");
      this.module = module;
      // Binding-level library flag off, so graph validation may report this binding if nothing in
      // the graph uses it.
      setLibrary(false);
    }

    /**
     * Each call builds a new RouteLogManager from the Application; only the singleton flag in the
     * constructor keeps the graph to one instance.
     */
    @Override public RouteLogManager get() {
      return module.provideRouteLogManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.util.res.ResourceManager provideResourceManager() {
   *     return new ResourceManager(mApplication.getObjectGraph());
   * }
   * }</pre>
   */
  public static final class ProvideResourceManagerProvidesAdapter extends ProvidesBinding<ResourceManager> implements Provider<ResourceManager> {
    /**
     * Same AppModule instance shared by all adapters of this module.
     */
    private final AppModule module;

    public ProvideResourceManagerProvidesAdapter(AppModule module) {
      // Singleton, so provideResourceManager runs once per graph and the manager keeps the object
      // graph reference it received on that first call.
      super("com.tordevio.sdk.util.res.ResourceManager", true, "com.tordevio.app.AppModule", "provideResourceManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Runs on first injection, not during getBindings. This matters because provideResourceManager
     * reads mApplication.getObjectGraph() at that moment, not when the module is built.
     */
    @Override public ResourceManager get() {
      return module.provideResourceManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Named("rescan-detail-activity")
   * public java.lang.Class provideRescanDetailsActivity() {
   *     return RescanRequestDetailActivity.class;
   * }
   * }</pre>
   */
  public static final class ProvideRescanDetailsActivityProvidesAdapter extends ProvidesBinding<Class> implements Provider<Class> {
    /**
     * Reference used to forward the lookup to the module method.
     */
    private final AppModule module;

    public ProvideRescanDetailsActivityProvidesAdapter(AppModule module) {
      // Not a singleton. The module returns the constant RescanRequestDetailActivity class
      // literal, so every call yields the same value even without caching.
      super("@javax.inject.Named(value=rescan-detail-activity)/java.lang.Class", false, "com.tordevio.app.AppModule", "provideRescanDetailsActivity");
      this.module = module;
      setLibrary(false);
    }

    @Override public Class get() {
      return module.provideRescanDetailsActivity();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Named("rescan-detail-arg-name")
   * public java.lang.String provideRescanDetailArgName() {
   *     return "ARG_RESCAN_REQUEST_ID";
   * }
   * }</pre>
   */
  public static final class ProvideRescanDetailArgNameProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
    /**
     * Module reference, unchanged after construction.
     */
    private final AppModule module;

    public ProvideRescanDetailArgNameProvidesAdapter(AppModule module) {
      // Non-singleton String under the rescan-detail-arg-name qualifier; the module returns the
      // same literal on every call.
      super("@javax.inject.Named(value=rescan-detail-arg-name)/java.lang.String", false, "com.tordevio.app.AppModule", "provideRescanDetailArgName");
      this.module = module;
      setLibrary(false);
    }

    /**
     * An unqualified String injection does not reach this value, because the Named qualifier is
     * part of the lookup key.
     */
    @Override public String get() {
      return module.provideRescanDetailArgName();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Named("progress-activity")
   * public java.lang.Class provideProgressActivity() {
   *     return DocumentListActivity.class;
   * }
   * }</pre>
   */
  public static final class ProvideProgressActivityProvidesAdapter extends ProvidesBinding<Class> implements Provider<Class> {
    /**
     * Module reference used for forwarding.
     */
    private final AppModule module;

    public ProvideProgressActivityProvidesAdapter(AppModule module) {
      // Qualified by progress-activity and unscoped. The module maps it to
      // DocumentListActivity.class, so a different class is chosen in provideProgressActivity
      // rather than here.
      super("@javax.inject.Named(value=progress-activity)/java.lang.Class", false, "com.tordevio.app.AppModule", "provideProgressActivity");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The adapter keeps no state, so each call goes straight to the module.
     */
    @Override public Class get() {
      return module.provideProgressActivity();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Named("batch")
   * public java.util.List<com.tordevio.sdk.scanning.Document> provideBatch() {
   *     if (mApplication.getBatch() != null) {
   *         return mApplication.getBatch();
   *     }
   *     mApplication.createBatch();
   *     return mApplication.getBatch();
   * }
   * }</pre>
   */
  public static final class ProvideBatchProvidesAdapter extends ProvidesBinding<List<Document>> implements Provider<List<Document>> {
    /**
     * Module reference; the batch itself lives on the Application, not in this adapter.
     */
    private final AppModule module;

    public ProvideBatchProvidesAdapter(AppModule module) {
      // Not a singleton. Each injection asks the module again, and the module returns the list the
      // Application currently holds, creating one only when there is none. Consumers therefore
      // share one list while the Application keeps it, and they see a different list if the
      // Application later holds one.
      super("@javax.inject.Named(value=batch)/java.util.List<com.tordevio.sdk.scanning.Document>", false, "com.tordevio.app.AppModule", "provideBatch");
      this.module = module;
      setLibrary(false);
    }

    /**
     * On the first injection with no batch, getBatch() is null, so createBatch() runs and the new
     * list is returned. The second injection finds a non-null batch and returns it unchanged.
     */
    @Override public List<Document> get() {
      return module.provideBatch();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Named("current")
   * public com.tordevio.sdk.scanning.Document provideCurrentDocument() {
   *     if (mApplication.getCurrentDocument() != null) {
   *         return mApplication.getCurrentDocument();
   *     }
   *     mApplication.createCurrentDocument();
   *     return mApplication.getCurrentDocument();
   * }
   * }</pre>
   */
  public static final class ProvideCurrentDocumentProvidesAdapter extends ProvidesBinding<Document> implements Provider<Document> {
    /**
     * Module reference; the document is held by the Application.
     */
    private final AppModule module;

    public ProvideCurrentDocumentProvidesAdapter(AppModule module) {
      // Unscoped, like the batch binding. Each injection re-reads the Application's current
      // document, so the graph never pins an old one.
      super("@javax.inject.Named(value=current)/com.tordevio.sdk.scanning.Document", false, "com.tordevio.app.AppModule", "provideCurrentDocument");
      this.module = module;
      setLibrary(false);
    }

    /**
     * On the first call with no current document, the module calls createCurrentDocument and then
     * returns the newly created document. Later calls return that same object while the
     * Application holds it.
     */
    @Override public Document get() {
      return module.provideCurrentDocument();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.messaging.ConversationManager provideConversationManager() {
   *     return new ConversationManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideConversationManagerProvidesAdapter extends ProvidesBinding<ConversationManager> implements Provider<ConversationManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideConversationManagerProvidesAdapter(AppModule module) {
      // Singleton, so one ConversationManager, built with the Application, serves the whole graph.
      super("com.tordevio.sdk.messaging.ConversationManager", true, "com.tordevio.app.AppModule", "provideConversationManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The graph caches the result, so the module's constructor call runs only once per graph.
     */
    @Override public ConversationManager get() {
      return module.provideConversationManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * public com.tordevio.sdk.auth.Authentication provideAuthentication() {
   *     return mApplication.getAuthentication();
   * }
   * }</pre>
   */
  public static final class ProvideAuthenticationProvidesAdapter extends ProvidesBinding<Authentication> implements Provider<Authentication> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideAuthenticationProvidesAdapter(AppModule module) {
      // singleton=false, so each injection re-reads mApplication.getAuthentication() and gets
      // whatever Authentication the Application holds at that moment. The singleton
      // SessionManager, by contrast, captures it once.
      super("com.tordevio.sdk.auth.Authentication", false, "com.tordevio.app.AppModule", "provideAuthentication");
      this.module = module;
      setLibrary(false);
    }

    /**
     * No caching here; the cost is one Application getter call per injection.
     */
    @Override public Authentication get() {
      return module.provideAuthentication();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.scanning.RescanManager provideRescanManager() {
   *     return new RescanManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideRescanManagerProvidesAdapter extends ProvidesBinding<RescanManager> implements Provider<RescanManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideRescanManagerProvidesAdapter(AppModule module) {
      // Singleton key for RescanManager; one instance per graph.
      super("com.tordevio.sdk.scanning.RescanManager", true, "com.tordevio.app.AppModule", "provideRescanManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module passes the Application to RescanManager's constructor.
     */
    @Override public RescanManager get() {
      return module.provideRescanManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.app.inmotion.InMotionDetector provideInMotionDetector() {
   *     return new InMotionDetectorReferenceImpl(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideInMotionDetectorProvidesAdapter extends ProvidesBinding<InMotionDetector> implements Provider<InMotionDetector> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideInMotionDetectorProvidesAdapter(AppModule module) {
      // The key is the InMotionDetector interface while the module constructs
      // InMotionDetectorReferenceImpl. Consumers depend only on the interface, so the
      // implementation changes in provideInMotionDetector alone.
      super("com.tordevio.app.inmotion.InMotionDetector", true, "com.tordevio.app.AppModule", "provideInMotionDetector");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The returned object is typed as the interface; callers cannot reach implementation-only
     * members without a cast.
     */
    @Override public InMotionDetector get() {
      return module.provideInMotionDetector();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.app.navigation.PDEManager providePDEManager() {
   *     return new PDEManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvidePDEManagerProvidesAdapter extends ProvidesBinding<PDEManager> implements Provider<PDEManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvidePDEManagerProvidesAdapter(AppModule module) {
      // Singleton, so the first PDEManager built is shared by every consumer in the graph.
      super("com.tordevio.app.navigation.PDEManager", true, "com.tordevio.app.AppModule", "providePDEManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the manager with the Application.
     */
    @Override public PDEManager get() {
      return module.providePDEManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.app.navigation.SearchManager provideSearchManager() {
   *     return new SearchManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideSearchManagerProvidesAdapter extends ProvidesBinding<SearchManager> implements Provider<SearchManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideSearchManagerProvidesAdapter(AppModule module) {
      // Singleton key for SearchManager; one instance per graph.
      super("com.tordevio.app.navigation.SearchManager", true, "com.tordevio.app.AppModule", "provideSearchManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the manager with the Application.
     */
    @Override public SearchManager get() {
      return module.provideSearchManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.scanning.DocumentManager provideDocumentManager() {
   *     return new DocumentManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideDocumentManagerProvidesAdapter extends ProvidesBinding<DocumentManager> implements Provider<DocumentManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideDocumentManagerProvidesAdapter(AppModule module) {
      // Singleton, so every class that injects DocumentManager shares one instance.
      super("com.tordevio.sdk.scanning.DocumentManager", true, "com.tordevio.app.AppModule", "provideDocumentManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the manager with the Application.
     */
    @Override public DocumentManager get() {
      return module.provideDocumentManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.loads.TruckManager provideTruckManager() {
   *     return new TruckManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideTruckManagerProvidesAdapter extends ProvidesBinding<TruckManager> implements Provider<TruckManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideTruckManagerProvidesAdapter(AppModule module) {
      // Singleton key for TruckManager; one instance per graph.
      super("com.tordevio.sdk.loads.TruckManager", true, "com.tordevio.app.AppModule", "provideTruckManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the manager with the Application.
     */
    @Override public TruckManager get() {
      return module.provideTruckManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.loads.PayrollManager providePayrollManager() {
   *     return new PayrollManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvidePayrollManagerProvidesAdapter extends ProvidesBinding<PayrollManager> implements Provider<PayrollManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvidePayrollManagerProvidesAdapter(AppModule module) {
      // Singleton key for PayrollManager; one instance per graph.
      super("com.tordevio.sdk.loads.PayrollManager", true, "com.tordevio.app.AppModule", "providePayrollManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the manager with the Application.
     */
    @Override public PayrollManager get() {
      return module.providePayrollManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.loads.TodoManager provideTodoManager() {
   *     return new TodoManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideTodoManagerProvidesAdapter extends ProvidesBinding<TodoManager> implements Provider<TodoManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideTodoManagerProvidesAdapter(AppModule module) {
      super("com.tordevio.sdk.loads.TodoManager", true, "com.tordevio.app.AppModule", "provideTodoManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the manager with the Application.
     */
    @Override public TodoManager get() {
      return module.provideTodoManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.loads.LoadManager provideLoadService() {
   *     return new LoadManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideLoadServiceProvidesAdapter extends ProvidesBinding<LoadManager> implements Provider<LoadManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideLoadServiceProvidesAdapter(AppModule module) {
      // The adapter name and method name say LoadService, but the key and return type are
      // LoadManager, and consumers match on the key.
      super("com.tordevio.sdk.loads.LoadManager", true, "com.tordevio.app.AppModule", "provideLoadService");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Forwards to provideLoadService, which builds a LoadManager from the Application.
     */
    @Override public LoadManager get() {
      return module.provideLoadService();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.util.IConfig provideConfiguration() {
   *     return new Config();
   * }
   * }</pre>
   */
  public static final class ProvideConfigurationProvidesAdapter extends ProvidesBinding<IConfig> implements Provider<IConfig> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideConfigurationProvidesAdapter(AppModule module) {
      // The key is the IConfig interface, so consumers receive the module's Config without
      // depending on that class.
      super("com.tordevio.sdk.util.IConfig", true, "com.tordevio.app.AppModule", "provideConfiguration");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Singleton, so a single Config object created without any Application reference is shared by
     * all consumers.
     */
    @Override public IConfig get() {
      return module.provideConfiguration();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.auth.AppConfigManager provideAppConfigManager() {
   *     return new AppConfigManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideAppConfigManagerProvidesAdapter extends ProvidesBinding<AppConfigManager> implements Provider<AppConfigManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideAppConfigManagerProvidesAdapter(AppModule module) {
      // Singleton key for AppConfigManager; one instance per graph.
      super("com.tordevio.sdk.auth.AppConfigManager", true, "com.tordevio.app.AppModule", "provideAppConfigManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the manager with the Application.
     */
    @Override public AppConfigManager get() {
      return module.provideAppConfigManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.auth.SessionManager provideSessionManager() {
   *     SessionManager manager = new SessionManager();
   *     manager.setAuthentication(mApplication.getAuthentication());
   *     return manager;
   * }
   * }</pre>
   */
  public static final class ProvideSessionManagerProvidesAdapter extends ProvidesBinding<SessionManager> implements Provider<SessionManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideSessionManagerProvidesAdapter(AppModule module) {
      // Singleton, so the SessionManager keeps the Authentication the Application returned when
      // the manager was first requested. This differs from the unscoped Authentication binding,
      // which re-reads it on every injection.
      super("com.tordevio.sdk.auth.SessionManager", true, "com.tordevio.app.AppModule", "provideSessionManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module creates the manager and sets its Authentication before returning it, so callers
     * never see it without one assigned.
     */
    @Override public SessionManager get() {
      return module.provideSessionManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public de.greenrobot.event.EventBus provideEventBus() {
   *     return mApplication.getEventBus();
   * }
   * }</pre>
   */
  public static final class ProvideEventBusProvidesAdapter extends ProvidesBinding<EventBus> implements Provider<EventBus> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideEventBusProvidesAdapter(AppModule module) {
      // The singleton flag caches the first result of mApplication.getEventBus(). Injected
      // consumers and code calling that getter share one bus as long as the getter returns the
      // same object.
      super("de.greenrobot.event.EventBus", true, "com.tordevio.app.AppModule", "provideEventBus");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The bus is owned by the Application; this adapter only hands out the reference.
     */
    @Override public EventBus get() {
      return module.provideEventBus();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.android.volley.toolbox.ImageLoader provideImageLoader(
   *     com.android.volley.RequestQueue queue) {
   *     return new ImageLoader(queue, new MemoryImageCache());
   * }
   * }</pre>
   */
  public static final class ProvideImageLoaderProvidesAdapter extends ProvidesBinding<ImageLoader> implements Provider<ImageLoader> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;
    /**
     * Set in attach, and null until the Linker links this binding, so get depends on linking
     * having happened first.
     */
    private Binding<RequestQueue> queue;

    public ProvideImageLoaderProvidesAdapter(AppModule module) {
      super("com.android.volley.toolbox.ImageLoader", true, "com.tordevio.app.AppModule", "provideImageLoader");
      this.module = module;
      setLibrary(false);
    }

    @Override public void attach(Linker linker) {
      // Requests the RequestQueue binding by key and names AppModule as the requester in error
      // messages. The class loader lets the linker locate an adapter for the type. The cast is
      // unchecked because requestBinding returns a wildcard binding.
      queue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", AppModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the queue as a dependency lets graph validation confirm that RequestQueue is
      // bound and include it in cycle checks.
      getBindings.add(queue);
    }

    @Override public ImageLoader get() {
      // queue.get() yields the singleton RequestQueue, so the ImageLoader and every other queue
      // consumer share one Volley queue. Because this binding is also a singleton, only one
      // MemoryImageCache is created.
      return module.provideImageLoader(queue.get());
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.loads.WeatherManager provideWeatherManager() {
   *     return new WeatherManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideWeatherManagerProvidesAdapter extends ProvidesBinding<WeatherManager> implements Provider<WeatherManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideWeatherManagerProvidesAdapter(AppModule module) {
      // Singleton key for WeatherManager; one instance per graph.
      super("com.tordevio.sdk.loads.WeatherManager", true, "com.tordevio.app.AppModule", "provideWeatherManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the manager with the Application.
     */
    @Override public WeatherManager get() {
      return module.provideWeatherManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.sdk.auth.AuthManager provideAuthManager() {
   *     return new AuthManager(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideAuthManagerProvidesAdapter extends ProvidesBinding<AuthManager> implements Provider<AuthManager> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideAuthManagerProvidesAdapter(AppModule module) {
      // Singleton key for AuthManager; one instance per graph.
      super("com.tordevio.sdk.auth.AuthManager", true, "com.tordevio.app.AppModule", "provideAuthManager");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the manager with the Application.
     */
    @Override public AuthManager get() {
      return module.provideAuthManager();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.android.volley.RequestQueue provideRequestQueue() {
   *     return Volley.newRequestQueue(mApplication.getApplicationContext());
   * }
   * }</pre>
   */
  public static final class ProvideRequestQueueProvidesAdapter extends ProvidesBinding<RequestQueue> implements Provider<RequestQueue> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideRequestQueueProvidesAdapter(AppModule module) {
      // Singleton, so one Volley queue serves the whole graph, including the ImageLoader that
      // depends on this binding.
      super("com.android.volley.RequestQueue", true, "com.tordevio.app.AppModule", "provideRequestQueue");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module builds the queue from the application context.
     */
    @Override public RequestQueue get() {
      return module.provideRequestQueue();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public com.tordevio.app.SessionEventListener provideSessionEventListener() {
   *     return new SessionEventListener(mApplication);
   * }
   * }</pre>
   */
  public static final class ProvideSessionEventListenerProvidesAdapter extends ProvidesBinding<SessionEventListener> implements Provider<SessionEventListener> {
    /**
     * Module reference for forwarding.
     */
    private final AppModule module;

    public ProvideSessionEventListenerProvidesAdapter(AppModule module) {
      // Singleton key for SessionEventListener; one listener per graph.
      super("com.tordevio.app.SessionEventListener", true, "com.tordevio.app.AppModule", "provideSessionEventListener");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The module constructs the listener with the Application.
     */
    @Override public SessionEventListener get() {
      return module.provideSessionEventListener();
    }
  }

  /**
   *
   * <pre>{@code
   * @Provides
   * @Singleton
   * public android.app.Application provideApplication() {
   *     return mApplication;
   * }
   * }</pre>
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<android.app.Application> implements Provider<android.app.Application> {
    /**
     * Module reference; its Application field is what this binding returns.
     */
    private final AppModule module;

    public ProvideApplicationProvidesAdapter(AppModule module) {
      // Marked singleton, though the module always returns the same field, so caching only avoids
      // repeat calls.
      super("android.app.Application", true, "com.tordevio.app.AppModule", "provideApplication");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The return type is the framework Application, so callers see the app subclass only through
     * that type.
     */
    @Override public android.app.Application get() {
      return module.provideApplication();
    }
  }
}
