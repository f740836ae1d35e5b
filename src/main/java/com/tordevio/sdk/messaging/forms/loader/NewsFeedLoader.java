/*
 * Loads a single news feed from the database in the background. A null slug produces a synthetic
 * feed holding every active news item that belongs to no feed, newest first. A slug selects the
 * active feed with that slug. deliverResult withholds the result as null until the first
 * conversation sync has happened, and onStartLoading keeps forcing loads while nothing is cached.
 */
package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.NewsFeed;
import com.tordevio.sdk.messaging.forms.NewsFeedDao;
import com.tordevio.sdk.messaging.forms.NewsItem;
import com.tordevio.sdk.messaging.forms.NewsItemDao;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.dao.query.QueryBuilder;

import javax.inject.Inject;
import javax.inject.Named;

public class NewsFeedLoader extends AsyncTaskLoader<NewsFeed> {
  @Inject
  @Named("messaging-session")
  protected DaoSession mSession;

  @Inject
  protected IConfig mConfig;

  protected NewsFeed mNewsFeed;
  protected NewsFeedDao mDao;
  protected String mSlug;

  /**
   * Injection runs first, because mDao is read from the injected session.
   */
  public NewsFeedLoader(InjectingApplication app, String slug) {
    super(app);
    app.getObjectGraph().inject(this);
    mDao = mSession.getNewsFeedDao();

    mSlug = slug;
  }

  @Override
  public NewsFeed loadInBackground() {
    Log.d("eleos-mob-sdk.messaging", "Reading saved newsFeed from the database for feed: " + mSlug);

    NewsFeed feed;
    if(mSlug == null) {
      // This feed is a new, unsaved entity used only to carry the feedless items to the caller.
      feed = new NewsFeed();
      QueryBuilder<NewsItem> builder = mSession.getNewsItemDao().queryBuilder();
      feed.setNewsItems(
          builder.where(
            builder.and(
              NewsItemDao.Properties.Active.eq(true),
              NewsItemDao.Properties.NewsFeedId.isNull()
            )
          )
          .orderDesc(NewsItemDao.Properties.CreatedAt)
          .list()
      );

    } else {
      QueryBuilder<NewsFeed> builder = mDao.queryBuilder();

      feed = builder.where(
        builder.and(
          NewsFeedDao.Properties.Slug.eq(mSlug),
          NewsFeedDao.Properties.Active.eq(true)
        )
      )
      .orderDesc(NewsFeedDao.Properties.CreatedAt)
      .unique();
    }

    return feed;
  }

  @Override
  public void deliverResult(NewsFeed newsFeed) {
    // Before any sync the cache is reset to null. Each later start then forces another load until
    // a sync has occurred.
    if (ConversationService.hasEverSynced(getContext(), mConfig)) {
      mNewsFeed = newsFeed;
    } else {
      mNewsFeed = null;
    }

    if (isStarted()) {
      super.deliverResult(mNewsFeed);
    }
  }

  @Override
  protected void onStartLoading() {
    if (mNewsFeed != null) {
      deliverResult(mNewsFeed);
    }

    // Either a flagged content change or an empty cache triggers a fresh background load.
    if (takeContentChanged() || mNewsFeed == null) {
      forceLoad();
    }
  }
}
