package com.tordevio.sdk.messaging;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tordevio.app.Config;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Test application whose graph is MessagingModule plus the AppModule keys it needs, signed in as
 * the stand-in's seeded driver.
 */
public class MessagingTestApplication extends InjectingApplication {
    final EventBus eventBus = new EventBus();
    final SessionManager sessionManager = new SessionManager();
    final IConfig config = new Config();
    RequestQueue requestQueue;
    ConversationManager conversationManager;

    @Override
    protected List<Object> getModules() {
        requestQueue = Volley.newRequestQueue(this);
        sessionManager.setAuthentication(authentication());
        List<Object> modules = new ArrayList<Object>();
        modules.add(this);
        return modules;
    }

    static Authentication authentication() {
        return new Gson().fromJson("{\"token\": \"standin-token-driver\", \"username\": \"driver\"}", Authentication.class);
    }

    synchronized ConversationManager provideConversationManager() {
        if (conversationManager == null) {
            conversationManager = new ConversationManager(this);
        }
        return conversationManager;
    }
}
