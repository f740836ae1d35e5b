/*
 * Loads the active video library for a slug from the messaging database on a background thread and
 * hands it to the loader's client, caching the last delivered value. Construction injects the
 * session and config, then takes the DAO from the session; loadInBackground queries, deliverResult
 * filters by whether a sync has ever happened, and onStartLoading replays the cache or forces a
 * reload.
 */
package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.VideoLibrary;
import com.tordevio.sdk.messaging.forms.VideoLibraryDao;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.dao.query.QueryBuilder;

import javax.inject.Inject;
import javax.inject.Named;

public class VideoLibraryLoader extends AsyncTaskLoader<VideoLibrary> {
    /**
     * Last value passed through deliverResult; null means nothing usable yet, which makes every
     * start reload.
     */
    protected VideoLibrary mVideoLibrary;
    protected String mSlug;
    protected VideoLibraryDao mDao;

    @Inject @Named("messaging-session")
    protected DaoSession mSession;

    @Inject protected IConfig mConfig;

    public VideoLibraryLoader(InjectingApplication context, String slug) {
        super(context);
        // Injection must come before the next line, since mSession is null until the graph fills
        // it.
        context.getObjectGraph().inject(this);
        mDao = mSession.getVideoLibraryDao();
        mSlug = slug;
    }

    @Override
    public VideoLibrary loadInBackground() {
        Log.d("eleos-mob-sdk.messaging", "Reading saved video library from the database for: " + mSlug);

        // A null slug skips the query and yields null, so deliverResult caches null and each
        // onStartLoading forces another load.
        if (mSlug != null) {
            QueryBuilder<VideoLibrary> qb = mDao.queryBuilder();
            return qb
                    .where(
                            qb.and(
                                      VideoLibraryDao.Properties.Slug.eq(mSlug)
                                    , VideoLibraryDao.Properties.Active.eq(true)
                            ))
                    .orderDesc(VideoLibraryDao.Properties.CreatedAt)
                    .unique()
            ;
        } else {
            return null;
        }
    }

    @Override
    public void deliverResult(VideoLibrary videoLibrary) {
        Log.d("eleos-mob-sdk.messaging", "Read video library.");
        // Until a sync has ever happened the result is discarded as null, even when a row was
        // found.
        if (ConversationService.hasEverSynced(getContext(), mConfig)) {
            mVideoLibrary = videoLibrary;
        } else {
            mVideoLibrary = null;
        }

        if (isStarted()) {
            super.deliverResult(mVideoLibrary);
        }
    }

    @Override
    protected void onStartLoading() {
        // deliver any previously loaded data immediately
        if (mVideoLibrary != null) {
            deliverResult(mVideoLibrary);
        }

        if (takeContentChanged() || mVideoLibrary == null) {
            // when the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true.  If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }
}
