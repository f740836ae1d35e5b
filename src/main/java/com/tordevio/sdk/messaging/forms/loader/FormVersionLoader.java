/*
 * Loads one form version off the main thread, either directly by id or through the current version
 * of the active form that has a given code. The constructor used decides the path: the id
 * constructor leaves mFormCode null, and the code constructor leaves mId at 0. deliverResult
 * caches a result only after the first sync. onStartLoading redelivers the cache and reloads when
 * it is empty or the content changed.
 */
package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.Form;
import com.tordevio.sdk.messaging.forms.FormDao;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Loads one form version, by its id or as the current version of the active form with a code,
 * and holds it back as null until the first sync.
 */
public class FormVersionLoader extends AsyncTaskLoader<FormVersion> {
    protected FormVersion mFormVersion;
    protected long mId;
    protected String mFormCode;

    @Inject @Named("messaging-session")
    protected DaoSession mSession;

    @Inject protected IConfig mConfig;

    public FormVersionLoader(InjectingApplication context, long id) {
        super(context);
        // Both constructors inject first, because both lookups read mSession and deliverResult
        // reads mConfig.
        context.getObjectGraph().inject(this);
        mId = id;
    }

    public FormVersionLoader(InjectingApplication context, String formCode) {
        super(context);
        context.getObjectGraph().inject(this);
        mFormCode = formCode;
    }

    @Override
    public FormVersion loadInBackground() {
        Log.d("eleos-mob-sdk.messaging", "Reading saved form version from the database.");
        // A null code means the id constructor was used, so mId is the key.
        if (mFormCode == null) {
            return mSession.getFormVersionDao().load(mId);
        }
        // The form must match the code and also be active. limit(1) means unique() sees at most
        // one row.
        Form form = mSession.getFormDao().queryBuilder()
                .where(FormDao.Properties.Code.eq(mFormCode), FormDao.Properties.Active.eq(true))
                .limit(1).unique();
        // A missing form, or one with no current version id, gives null. Otherwise the version is
        // loaded by that id.
        return form == null || form.getCurrentFormVersionId() == null
                ? null : mSession.getFormVersionDao().load(form.getCurrentFormVersionId());
    }

    @Override
    public void deliverResult(FormVersion formVersion) {
        // Before the first sync, every result, found or not, is held back as null.
        if (ConversationService.hasEverSynced(getContext(), mConfig)) {
            mFormVersion = formVersion;
        } else {
            mFormVersion = null;
        }

        if (isStarted()) {
            super.deliverResult(mFormVersion);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mFormVersion != null) {
            deliverResult(mFormVersion);
        }

        // A null cache, whether from a missing version or from the sync rule, makes every start
        // query again.
        if (takeContentChanged() || mFormVersion == null) {
            forceLoad();
        }
    }
}
