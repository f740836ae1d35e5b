package com.tordevio.sdk.messaging;

import com.tordevio.sdk.messaging.forms.DaoMaster;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.FormFragment;
import com.tordevio.sdk.messaging.forms.internal.TreeSync;
import com.tordevio.sdk.messaging.forms.loader.ContactsLoader;
import com.tordevio.sdk.messaging.forms.loader.ConversationLoader;
import com.tordevio.sdk.messaging.forms.loader.ConversationsLoader;
import com.tordevio.sdk.messaging.forms.loader.FormVersionLoader;
import com.tordevio.sdk.messaging.forms.loader.FormVersionsLoader;
import com.tordevio.sdk.messaging.forms.loader.NewsFeedLoader;
import com.tordevio.sdk.messaging.forms.loader.NewsItemLoader;
import com.tordevio.sdk.messaging.forms.loader.RoutePreferencesLoader;
import com.tordevio.sdk.messaging.forms.loader.ScreenLoader;
import com.tordevio.sdk.messaging.forms.loader.TodoCompletionsLoader;
import com.tordevio.sdk.messaging.forms.loader.VideoLibraryLoader;
import com.tordevio.sdk.messaging.forms.loader.VideoLoader;
import com.tordevio.sdk.util.inject.InjectingApplication;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The messaging part of the graph: the forms database session and every class of this package
 * that injects itself. AppModule includes it; it uses AppModule's keys (the application, the
 * config, the bus) and offers none of them again.
 */
@Module(
        complete = false,
        injects = {
                ConversationManager.class,
                ConversationService.class,
                LegacyMessageService.class,
                DbOpenHelper.class,
                MessagingAPIClient.class,
                TreeSync.class,
                FormFragment.class,
                ContactsLoader.class,
                ConversationLoader.class,
                ConversationsLoader.class,
                FormVersionLoader.class,
                FormVersionsLoader.class,
                NewsFeedLoader.class,
                NewsItemLoader.class,
                RoutePreferencesLoader.class,
                ScreenLoader.class,
                TodoCompletionsLoader.class,
                VideoLibraryLoader.class,
                VideoLoader.class
        })
public class MessagingModule {
    /** The forms database file, named after this package like ConversationService's helper. */
    public static final String DATABASE_NAME = MessagingModule.class.getPackage().getName();

    /**
     * One session per graph. The open helper is injected before the database opens, because its
     * onUpgrade reads the injected config.
     */
    @Provides
    @Singleton
    @Named("messaging-session")
    public DaoSession provideMessagingSession(android.app.Application application) {
        DbOpenHelper helper = new DbOpenHelper(application, DATABASE_NAME, null);
        ((InjectingApplication) application).getObjectGraph().inject(helper);
        return new DaoMaster(helper.getWritableDatabase()).newSession();
    }
}
