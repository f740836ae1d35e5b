/*
 * Loads the conversation list off the main thread with a raw clause on the conversation DAO.
 * deliverResult caches the list, except that an empty list before the first sync is held back as
 * null. onStartLoading redelivers a cached list at once and queries again when content changed or
 * nothing is cached.
 */
package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.messaging.forms.ConversationDao;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Loads the active conversations that still have a transaction the driver has not deleted, the
 * most recent first.
 */
public class ConversationsLoader extends AsyncTaskLoader<List<Conversation>> {
    protected List<Conversation> mConversations;
    protected ConversationDao mDao;

    @Inject @Named("messaging-session")
    protected DaoSession mSession;

    @Inject protected IConfig mConfig;

    public ConversationsLoader(InjectingApplication context) {
        super(context);
        context.getObjectGraph().inject(this);
        // mSession is only set by the injection on the line before, so the two lines must stay in
        // this order.
        mDao = mSession.getConversationDao();
    }

    @Override
    public List<Conversation> loadInBackground() {
        // The clause is appended to the DAO's own SELECT, where T is the conversation table.
        // EXISTS keeps a conversation only while at least one of its TX rows has DELETED_AT unset.
        return mDao.queryRawCreate(" WHERE T.ACTIVE = 1 AND EXISTS (SELECT 1 FROM TX X"
                + " WHERE X.CONVERSATION_ID = T._id AND X.DELETED_AT IS NULL)"
                + " ORDER BY T.LAST_TRANSACTION_AT DESC").list();
    }

    @Override
    public void deliverResult(List<Conversation> conversations) {
        Log.d("eleos-mob-sdk.messaging", "Read " + conversations.size() + " conversations.");
        // An empty list before the first sync is held back as null, which forces a reload on the
        // next start.
        if (ConversationService.hasEverSynced(getContext(), mConfig) || !conversations.isEmpty()) {
            mConversations = conversations;
        } else {
            mConversations = null;
        }

        // A result that arrives while stopped stays cached for the next start without reaching the
        // listener.
        if (isStarted()) {
            super.deliverResult(mConversations);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mConversations != null) {
            deliverResult(mConversations);
        }

        // For example, an empty first result before any sync caches null, so the next start
        // queries again instead of showing an empty list.
        if (takeContentChanged() || mConversations == null) {
            forceLoad();
        }
    }
}
