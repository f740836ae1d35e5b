package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.Screen;
import com.tordevio.sdk.messaging.forms.ScreenDao;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.dao.query.QueryBuilder;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Loads the one active saved screen for a code, and holds it back as null until the conversation
 * service has synced at least once.
 */
public class ScreenLoader extends AsyncTaskLoader<Screen> {
    protected Screen mScreen;
    protected String mCode;
    protected ScreenDao mDao;

    @Inject @Named("messaging-session")
    protected DaoSession mSession;

    @Inject protected IConfig mConfig;

    public ScreenLoader(InjectingApplication context, String code) {
        super(context);
        // Injection has to run first, because mSession is an injected field and is read on the
        // next line.
        context.getObjectGraph().inject(this);
        mDao = mSession.getScreenDao();
        mCode = code;
    }

    @Override
    public Screen loadInBackground() {
        Log.d("eleos-mob-sdk.messaging", "Reading saved screen from the database for: " + mCode);

        QueryBuilder<Screen> qb = mDao.queryBuilder();
        // Matches both code and the active flag. No match gives null, and unique() expects at most
        // one row.
        return qb
                .where(
                        qb.and(
                                  ScreenDao.Properties.Code.eq(mCode)
                                , ScreenDao.Properties.Active.eq(true)
                        ))
                .orderDesc(ScreenDao.Properties.CreatedAt)
                .unique()
        ;
    }

    @Override
    public void deliverResult(Screen screen) {
        Log.d("eleos-mob-sdk.messaging", "Read screen.");
        // Before the first sync any result is dropped to null, so every start forces a fresh load.
        if (ConversationService.hasEverSynced(getContext(), mConfig)) {
            mScreen = screen;
        } else {
            mScreen = null;
        }

        // While stopped, the result is only cached here and is handed over on the next start.
        if (isStarted()) {
            super.deliverResult(mScreen);
        }
    }

    @Override
    protected void onStartLoading() {
        // deliver any previously loaded data immediately
        if (mScreen != null) {
            deliverResult(mScreen);
        }

        if (takeContentChanged() || mScreen == null) {
            // when the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true.  If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }
}
