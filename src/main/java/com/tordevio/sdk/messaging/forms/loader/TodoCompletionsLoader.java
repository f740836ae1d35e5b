package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.TodoCompletion;
import com.tordevio.sdk.messaging.forms.TodoCompletionDao;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class TodoCompletionsLoader extends AsyncTaskLoader<List<TodoCompletion>> {
    protected List<TodoCompletion> mCompletions;
    protected TodoCompletionDao mDao;

    @Inject @Named("messaging-session")
    protected DaoSession mSession;

    @Inject protected IConfig mConfig;

    public TodoCompletionsLoader(InjectingApplication context) {
        super(context);
        // Injection must come before reading mSession, which is an injected field.
        context.getObjectGraph().inject(this);
        mDao = mSession.getTodoCompletionDao();
    }

    @Override
    public List<TodoCompletion> loadInBackground() {
        return mDao.queryBuilder().list();
    }

    @Override
    public void deliverResult(List<TodoCompletion> completions) {
        Log.d("eleos-mob-sdk.messaging", "Read " + completions.size() + " TodoCompletions.");
        // Unlike the other loaders, a non-empty list is kept even before the first sync. Only an
        // empty list before a sync becomes null, and that forces a reload on each start.
        if (ConversationService.hasEverSynced(getContext(), mConfig) || ! completions.isEmpty()) {
            mCompletions = completions;
        } else {
            mCompletions = null;
        }

        // When the loader is not started, the list is only cached for the next start.
        if (isStarted()) {
            super.deliverResult(mCompletions);
        }
    }

    @Override
    protected void onStartLoading() {
        // deliver any previously loaded data immediately
        if (mCompletions != null) {
            deliverResult(mCompletions);
        }

        if (takeContentChanged() || mCompletions == null) {
            // when the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true.  If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }
}
