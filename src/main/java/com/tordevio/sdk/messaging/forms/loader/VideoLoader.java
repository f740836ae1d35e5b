package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.Video;
import com.tordevio.sdk.messaging.forms.VideoDao;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.dao.query.QueryBuilder;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Loads the active saved video with a given uuid, and holds it back as null until the first sync.
 */
public class VideoLoader extends AsyncTaskLoader<Video> {
    protected Video mVideo;
    protected String mHandle;
    protected VideoDao mDao;

    @Inject @Named("messaging-session")
    protected DaoSession mSession;

    @Inject protected IConfig mConfig;

    public VideoLoader(InjectingApplication context, String uuid) {
        super(context);
        // Injection must happen before mSession is read on the next line.
        context.getObjectGraph().inject(this);
        mDao = mSession.getVideoDao();
        // The uuid argument is stored as mHandle and matched against the Uuid column.
        mHandle = uuid;
    }

    @Override
    public Video loadInBackground() {
        Log.d("eleos-mob-sdk.messaging", "Reading saved video from the database for: " + mHandle);

        // A null uuid returns null without a query. The cache then stays null, so each start
        // reloads.
        if (mHandle == null) {
            return null;
        }

        QueryBuilder<Video> qb = mDao.queryBuilder();
        // Matches both uuid and the active flag. unique() expects at most one row and gives null
        // on none.
        return qb
                .where(
                        qb.and(
                                  VideoDao.Properties.Uuid.eq(mHandle)
                                , VideoDao.Properties.Active.eq(true)
                        ))
                .orderDesc(VideoDao.Properties.CreatedAt)
                .unique()
        ;
    }

    @Override
    public void deliverResult(Video video) {
        Log.d("eleos-mob-sdk.messaging", "Read video.");
        // Before the first sync the video is dropped to null, which forces a reload on every
        // start.
        if (ConversationService.hasEverSynced(getContext(), mConfig)) {
            mVideo = video;
        } else {
            mVideo = null;
        }

        // While stopped, the video is only cached for the next start.
        if (isStarted()) {
            super.deliverResult(mVideo);
        }
    }

    @Override
    protected void onStartLoading() {
        // deliver any previously loaded data immediately
        if (mVideo != null) {
            deliverResult(mVideo);
        }

        if (takeContentChanged() || mVideo == null) {
            // when the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true.  If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }
}
