/*
 * Declares the Dagger 1 module that wires the app. Its annotation includes MessagingModule and
 * lists every class the graph may members-inject, and its provider methods build the managers and
 * values those classes receive. Each provider works from the single Application passed to the
 * constructor, so the module is created with that Application before any graph uses it. Methods
 * marked @Singleton run at most once per graph. The six unscoped ones, for Authentication, the
 * current document, the batch, and the two Class and one String values, run on every injection and
 * reflect the Application's state at that moment.
 */
package com.tordevio.app;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.tordevio.app.action.DrawerItem;
import com.tordevio.app.action.DrawerItemAdapter;
import com.tordevio.app.action.DrawerListFragment;
import com.tordevio.app.dashboard.CarouselCardFragment;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.dashboard.HOSFragment;
import com.tordevio.app.dashboard.InfoCardFragment;
import com.tordevio.app.dashboard.LoadItemFragment;
import com.tordevio.app.dashboard.MessageItemFragment;
import com.tordevio.app.dashboard.MyTruckFragment;
import com.tordevio.app.dashboard.NewsItemFragment;
import com.tordevio.app.dashboard.PayrollFragment;
import com.tordevio.app.dashboard.TodoItemFragment;
import com.tordevio.app.documents.DocumentDetailActivity;
import com.tordevio.app.documents.DocumentDetailAdapter;
import com.tordevio.app.documents.DocumentDetailFragment;
import com.tordevio.app.documents.DocumentDetailPageActivity;
import com.tordevio.app.documents.DocumentListActivity;
import com.tordevio.app.documents.DocumentListAdapter;
import com.tordevio.app.geotab.ClockService;
import com.tordevio.app.geotab.HOSActivity;
import com.tordevio.app.geotab.HOSService;
import com.tordevio.app.inmotion.DriverStatusManager;
import com.tordevio.app.inmotion.InMotionDetector;
import com.tordevio.app.inmotion.InMotionDetectorReferenceImpl;
import com.tordevio.app.loads.AttachmentListActivity;
import com.tordevio.app.loads.AttachmentRecyclerFragment;
import com.tordevio.app.loads.LoadDetailActivity;
import com.tordevio.app.loads.LoadDetailFragment;
import com.tordevio.app.loads.LoadHandlerActivity;
import com.tordevio.app.loads.LoadListActivity;
import com.tordevio.app.loads.LoadListFragment;
import com.tordevio.app.loads.LoadMessageService;
import com.tordevio.app.loads.LoadTaskFragment;
import com.tordevio.app.loads.LoadWorkActivity;
import com.tordevio.app.loads.StopFragment;
import com.tordevio.app.loads.StopListFragment;
import com.tordevio.app.loads.StopMapActivity;
import com.tordevio.app.messaging.ChatFormReplyFragment;
import com.tordevio.app.messaging.ConversationDetailActivity;
import com.tordevio.app.messaging.ConversationDetailAdapter;
import com.tordevio.app.messaging.ConversationDetailFragment;
import com.tordevio.app.messaging.ConversationListActivity;
import com.tordevio.app.messaging.ConversationListFragment;
import com.tordevio.app.messaging.MessageDisplayActivity;
import com.tordevio.app.messaging.MessageNotificationService;
import com.tordevio.app.messaging.NewConversationActivity;
import com.tordevio.app.messaging.NewConversationFormActivity;
import com.tordevio.app.messaging.NewConversationFormVersionListFragment;
import com.tordevio.app.messaging.ReplyActivity;
import com.tordevio.app.messaging.task.AllConversationsTaskFragment;
import com.tordevio.app.messaging.task.LoadContactsTaskFragment;
import com.tordevio.app.messaging.task.LoadFormVersionTaskFragment;
import com.tordevio.app.messaging.task.NewConversationFormVersionsTaskFragment;
import com.tordevio.app.messaging.task.OneConversationTaskFragment;
import com.tordevio.app.navigation.MapDownloadActivity;
import com.tordevio.app.navigation.NavigationActivity;
import com.tordevio.app.navigation.NavigationService;
import com.tordevio.app.navigation.PDEManager;
import com.tordevio.app.navigation.RouteLogManager;
import com.tordevio.app.navigation.SearchManager;
import com.tordevio.app.news.NewsDetailActivity;
import com.tordevio.app.news.NewsDetailFragment;
import com.tordevio.app.news.NewsListActivity;
import com.tordevio.app.payroll.PaycheckDetailActivity;
import com.tordevio.app.payroll.PaycheckDetailFragment;
import com.tordevio.app.payroll.PaycheckListActivity;
import com.tordevio.app.payroll.PaycheckListFragment;
import com.tordevio.app.push.PushJobIntentService;
import com.tordevio.app.rescanning.RescanRequestDetailActivity;
import com.tordevio.app.rescanning.RescanRequestDetailAdapter;
import com.tordevio.app.rescanning.RescanRequestDetailFragment;
import com.tordevio.app.rescanning.RescanRequestListActivity;
import com.tordevio.app.rescanning.RescanRequestListAdapter;
import com.tordevio.app.rescanning.RescanTaskFragment;
import com.tordevio.app.scanning.DocumentProgressFragment;
import com.tordevio.app.scanning.DocumentPropertiesActivity;
import com.tordevio.app.scanning.DocumentPropertiesFragment;
import com.tordevio.app.scanning.ImageCaptureActivity;
import com.tordevio.app.scanning.ImageCropActivity;
import com.tordevio.app.scanning.ImageCropFragment;
import com.tordevio.app.scanning.ImagePreviewActivity;
import com.tordevio.app.scanning.PageImageFragment;
import com.tordevio.app.scanning.PageListActivity;
import com.tordevio.app.scanning.PageListFragment;
import com.tordevio.app.scanning.PagePreviewActivity;
import com.tordevio.app.scanning.ResendDocumentActivity;
import com.tordevio.app.screens.ScreenActivity;
import com.tordevio.app.screens.ScreenCardAdapter;
import com.tordevio.app.screens.ScreenFragment;
import com.tordevio.app.screens.ScreenTaskFragment;
import com.tordevio.app.search.PoiManager;
import com.tordevio.app.settings.SettingsActivity;
import com.tordevio.app.settings.SoftwareNoticesActivity;
import com.tordevio.app.todo.LoadTodosTaskFragment;
import com.tordevio.app.todo.TodoListActivity;
import com.tordevio.app.todo.TodoListFragment;
import com.tordevio.app.videos.VideoLibraryActivity;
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
import com.tordevio.sdk.messaging.forms.loader.ScreenLoader;
import com.tordevio.sdk.messaging.forms.type.LoadListType;
import com.tordevio.sdk.scanning.CropManager;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.scanning.ImageManager;
import com.tordevio.sdk.scanning.PushMessageService;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.scanning.UploadService;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.MemoryImageCache;
import com.tordevio.sdk.util.res.ResourceManager;

import dagger.Module;
import dagger.Provides;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

@Module(
        includes = {MessagingModule.class},
        injects = {
                AuthManager.class,
                AppConfigManager.class,
                LoadManager.class,
                CropManager.class,
                ImageManager.class,
                DocumentManager.class,
                Document.class,
                DocumentPage.class,
                UploadService.class,
                PushJobIntentService.class,
                UpdateReceiver.class,
                RescanManager.class,
                PushMessageService.class,
                PoiManager.class,
                MessagingModule.class,
                ResourceManager.class,
                TodoManager.class,
                PayrollManager.class,
                WeatherManager.class,
                TruckManager.class,
                LoginActivity.class,
                DashboardActivity.class,
                LoadItemFragment.class,
                MessageItemFragment.class,
                NewsItemFragment.class,
                LoadListActivity.class,
                LoadListFragment.class,
                LoadDetailActivity.class,
                LoadDetailFragment.class,
                LoadWorkActivity.class,
                LoadHandlerActivity.class,
                LoadMessageService.class,
                AttachmentListActivity.class,
                AttachmentRecyclerFragment.class,
                StopFragment.class,
                DocumentPropertiesActivity.class,
                DocumentPropertiesFragment.class,
                ImageCaptureActivity.class,
                ImageCropActivity.class,
                ImageCropFragment.class,
                ImagePreviewActivity.class,
                NewsListActivity.class,
                NewsDetailActivity.class,
                NewsDetailFragment.class,
                VideoLibraryActivity.class,
                PageListActivity.class,
                PageListFragment.class,
                PageImageFragment.class,
                PagePreviewActivity.class,
                DocumentProgressFragment.class,
                StopListFragment.class,
                DocumentProgressFragment.class,
                DocumentListActivity.class,
                DocumentDetailFragment.class,
                DocumentListAdapter.class,
                DocumentDetailActivity.class,
                DocumentDetailAdapter.class,
                DocumentDetailPageActivity.class,
                ResendDocumentActivity.class,
                LoadTaskFragment.class,
                SessionEventListener.class,
                ConversationListActivity.class,
                RescanRequestListActivity.class,
                RescanRequestListAdapter.class,
                RescanRequestDetailAdapter.class,
                RescanRequestDetailFragment.class,
                RescanRequestDetailActivity.class,
                RescanTaskFragment.class,
                ConversationListFragment.class,
                ConversationDetailFragment.class,
                ChatFormReplyFragment.class,
                ConversationDetailActivity.class,
                ReplyActivity.class,
                NewConversationActivity.class,
                NewConversationFormActivity.class,
                AllConversationsTaskFragment.class,
                OneConversationTaskFragment.class,
                NewConversationFormVersionListFragment.class,
                MessageNotificationService.class,
                StopMapActivity.class,
                ConversationDetailAdapter.class,
                NewConversationFormVersionsTaskFragment.class,
                WebActivity.class,
                WebDetailActivity.class,
                VideoEnabledWebChromeClient.class,
                BrowserDownloadListener.class,
                LoadListType.class,
                InMotionDetectorReferenceImpl.class,
                LoadFormVersionTaskFragment.class,
                LoadListType.class,
                DriverStatusManager.class,
                DrawerItem.class,
                DrawerListFragment.class,
                DrawerItemAdapter.class,
                LoadContactsTaskFragment.class,
                ScreenActivity.class,
                SettingsActivity.class,
                ScreenCardAdapter.class,
                ScreenLoader.class,
                ScreenFragment.class,
                ScreenTaskFragment.class,
                TodoListActivity.class,
                TodoListFragment.class,
                TodoItemFragment.class,
                LoadTodosTaskFragment.class,
                VideoActivity.class,
                MessageDisplayActivity.class,
                PaycheckListActivity.class,
                PaycheckListFragment.class,
                PaycheckDetailActivity.class,
                PaycheckDetailFragment.class,
                PayrollFragment.class,
                HOSFragment.class,
                HOSActivity.class,
                HOSService.class,
                ClockService.class,
                MyTruckFragment.class,
                InfoCardFragment.class,
                CarouselCardFragment.class,
                NavigationActivity.class,
                NavigationService.class,
                RouteLogManager.class,
                SearchManager.class,
                PDEManager.class,
                SoftwareNoticesActivity.class,
                MapDownloadActivity.class,
                Presenter.class

        })
public class AppModule {
    // The app's own Application subclass, referenced for the module's lifetime and protected so a
    // module subclass can reach it. Every provider returns it, reads state from it, or passes it
    // to a constructor.
    protected Application mApplication;

    // Stores the reference only. Provider methods run later, when the graph first needs their
    // types.
    public AppModule(Application mApplication) {
        this.mApplication = mApplication;
    }

    @Provides
    @Singleton
    public android.app.Application provideApplication() {
        // Returns the subclass under the framework type, which compiles because this Application
        // extends android.app.Application.
        return mApplication;
    }

    @Singleton
    @Provides
    public SessionEventListener provideSessionEventListener() {
        // One listener per graph, built with the Application.
        return new SessionEventListener(mApplication);
    }

    @Provides
    @Singleton
    public RequestQueue provideRequestQueue() {
        // Passing the application context means the long-lived singleton queue refers to no
        // activity.
        return Volley.newRequestQueue(mApplication.getApplicationContext());
    }

    @Provides
    @Singleton
    public AuthManager provideAuthManager() {
        // Like the other managers below, AuthManager receives the shared Application and is
        // created once per graph.
        return new AuthManager(mApplication);
    }

    @Provides
    @Singleton
    public WeatherManager provideWeatherManager() {
        return new WeatherManager(mApplication);
    }

    @Provides
    @Singleton
    public ImageLoader provideImageLoader(RequestQueue queue) {
        // The queue comes from the graph, so image requests go through the same singleton queue as
        // all other requests. Since this method is a singleton, one MemoryImageCache is made per
        // graph.
        return new ImageLoader(queue, new MemoryImageCache());
    }

    @Provides
    @Singleton
    public EventBus provideEventBus() {
        // Returns the Application's bus; @Singleton caches whichever instance getEventBus returns
        // on first request.
        return mApplication.getEventBus();
    }

    @Provides
    @Singleton
    public SessionManager provideSessionManager() {
        SessionManager manager = new SessionManager();
        // Authentication is captured once here. Because the method is a singleton, the manager
        // keeps that object even if the Application later returns a different one, whereas
        // provideAuthentication re-reads it on every injection.
        manager.setAuthentication(mApplication.getAuthentication());
        return manager;
    }

    @Provides
    @Singleton
    public AppConfigManager provideAppConfigManager() {
        return new AppConfigManager(mApplication);
    }

    @Provides
    @Singleton
    public IConfig provideConfiguration() {
        // Config receives no Application reference. It is exposed only as IConfig, so consumers
        // see only that interface.
        return new Config();
    }

    @Provides
    @Singleton
    public LoadManager provideLoadService() {
        // Bound as LoadManager despite the method name; the graph matches on the return type.
        return new LoadManager(mApplication);
    }

    @Provides
    @Singleton
    public TodoManager provideTodoManager() {
        return new TodoManager(mApplication);
    }

    @Provides
    @Singleton
    public PayrollManager providePayrollManager() {
        return new PayrollManager(mApplication);
    }

    @Provides
    @Singleton
    public TruckManager provideTruckManager() {
        return new TruckManager(mApplication);
    }

    @Provides
    @Singleton
    public DocumentManager provideDocumentManager() {
        // Shared DocumentManager, built with the Application, for every scanning class in injects.
        return new DocumentManager(mApplication);
    }

    @Provides
    @Singleton
    public SearchManager provideSearchManager() {
        return new SearchManager(mApplication);
    }

    @Provides
    @Singleton
    public PDEManager providePDEManager() {
        return new PDEManager(mApplication);
    }

    @Provides
    @Singleton
    public InMotionDetector provideInMotionDetector() {
        // Consumers ask for the InMotionDetector interface and get the reference implementation,
        // which is also in injects so the graph can members-inject it.
        return new InMotionDetectorReferenceImpl(mApplication);
    }

    @Provides
    @Singleton
    public RescanManager provideRescanManager() {
        return new RescanManager(mApplication);
    }

    @Provides
    public Authentication provideAuthentication() {
        // Not scoped, so each injection calls getAuthentication again and receives the
        // Application's current Authentication.
        return mApplication.getAuthentication();
    }

    @Provides
    @Singleton
    public ConversationManager provideConversationManager() {
        // One ConversationManager per graph, built with the Application.
        return new ConversationManager(mApplication);
    }

    @Provides
    @Named("current")
    public Document provideCurrentDocument() {
        // Creates the current document lazily on the Application and returns the Application's
        // copy. The getter runs again after createCurrentDocument because that call's return value
        // is not used. For example, on the first request getCurrentDocument() is null,
        // createCurrentDocument() runs, and the second getCurrentDocument() returns the new
        // document. Later requests get that same document while the Application holds it.
        if (mApplication.getCurrentDocument() != null) {
            return mApplication.getCurrentDocument();
        }
        mApplication.createCurrentDocument();
        return mApplication.getCurrentDocument();
    }

    @Provides
    @Named("batch")
    public List<Document> provideBatch() {
        // Same lazy pattern as the current document. A null batch triggers createBatch(), and the
        // list is then read back from the Application, so every consumer receives the
        // Application's list, not a private copy.
        if (mApplication.getBatch() != null) {
            return mApplication.getBatch();
        }
        mApplication.createBatch();
        return mApplication.getBatch();
    }


    @Provides
    @Named("progress-activity")
    public Class provideProgressActivity() {
        // Class literal under progress-activity. Because it is a raw Class, only the qualifier
        // separates it from rescan-detail-activity.
        return DocumentListActivity.class;
    }

    @Provides
    @Named("rescan-detail-activity")
    public Class provideRescanDetailsActivity() {
        // Raw Class under rescan-detail-activity; changing the target screen for consumers of this
        // name happens here.
        return RescanRequestDetailActivity.class;
    }

    @Provides
    @Singleton
    public ResourceManager provideResourceManager() {
        // The object graph is read from the Application when ResourceManager is first requested,
        // not when the module is built. That instance is then kept for the graph's lifetime.
        return new ResourceManager(mApplication.getObjectGraph());
    }

    @Provides
    @Singleton
    public RouteLogManager provideRouteLogManager() {
        // One RouteLogManager per graph, built with the Application.
        return new RouteLogManager(mApplication);
    }

    @Provides
    @Named("rescan-detail-arg-name")
    public String provideRescanDetailArgName() {
        // Constant string bound under rescan-detail-arg-name. Every consumer of that name reads
        // the same value, so a change here applies to all of them at once.
        return "ARG_RESCAN_REQUEST_ID";
    }
}
