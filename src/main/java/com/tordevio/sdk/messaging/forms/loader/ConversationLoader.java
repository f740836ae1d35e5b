/*
 * Loads one conversation off the main thread, either by primary key or through the first
 * transaction whose uuid matches. The constructor used decides the lookup: the id constructor
 * leaves mTransactionUuid null, and the uuid constructor leaves mId at 0. deliverResult caches a
 * result only after the first sync. onStartLoading redelivers the cache and reloads when it is
 * empty or the content changed.
 */
package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.Tx;
import com.tordevio.sdk.messaging.forms.TxDao;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Loads one conversation, by its id or by the uuid of one of its transactions (as a push names
 * it), and holds it back as null until the first sync.
 */
public class ConversationLoader extends AsyncTaskLoader<Conversation> {
    protected Conversation mConversation;
    protected long mId;
    protected String mTransactionUuid;

    @Inject @Named("messaging-session")
    protected DaoSession mSession;

    @Inject protected IConfig mConfig;

    public ConversationLoader(InjectingApplication context, long id) {
        super(context);
        // Injection must run before the loader is used, since loadInBackground reads mSession and
        // deliverResult reads mConfig.
        context.getObjectGraph().inject(this);
        mId = id;
    }

    public ConversationLoader(InjectingApplication context, String transactionUuid) {
        super(context);
        context.getObjectGraph().inject(this);
        mTransactionUuid = transactionUuid;
    }

    @Override
    public Conversation loadInBackground() {
        Log.d("eleos-mob-sdk.messaging", "Reading saved conversation from the database.");
        // A null uuid means the id constructor was used.
        if (mTransactionUuid == null) {
            return mSession.getConversationDao().load(mId);
        }
        // limit(1) means unique() sees at most one row, even if several transactions share the
        // uuid.
        Tx tx = mSession.getTxDao().queryBuilder()
                .where(TxDao.Properties.Uuid.eq(mTransactionUuid))
                .limit(1).unique();
        // No matching transaction gives null, the same as an id with no row.
        return tx == null ? null : tx.getConversation();
    }

    @Override
    public void deliverResult(Conversation conversation) {
        // Unlike the list loaders, any result, found or not, becomes null until the first sync has
        // happened.
        if (ConversationService.hasEverSynced(getContext(), mConfig)) {
            mConversation = conversation;
        } else {
            mConversation = null;
        }

        if (isStarted()) {
            super.deliverResult(mConversation);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mConversation != null) {
            deliverResult(mConversation);
        }

        // Because a missing conversation also caches as null, every start retries the query until
        // one is found.
        if (takeContentChanged() || mConversation == null) {
            forceLoad();
        }
    }
}
