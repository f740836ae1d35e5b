/*
 * Loads news items in the background in one of three modes, chosen by the constructor. An id looks
 * up that item, a slug lists the active items of that active feed, and otherwise it lists active
 * items that belong to no feed, newest first, capped at the limit. Any exception while querying is
 * logged and turned into an empty list. deliverResult caches the list only once a sync has
 * happened or the list is non-empty, and onStartLoading re-delivers the cache or forces a load
 * when it is null.
 */
package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.NewsItem;
import com.tordevio.sdk.messaging.forms.NewsItemDao;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class NewsItemLoader extends AsyncTaskLoader<List<NewsItem>> {
  @Inject
  @Named("messaging-session")
  protected DaoSession mSession;

  @Inject
  protected IConfig mConfig;

  protected List<NewsItem> mNewsItems;
  protected NewsItemDao mDao;
  protected String mSlug;
  protected int mLimit;
  /**
   * mId stays 0 unless the id constructor is used, so the other modes never hit the id branch.
   */
  protected long mId;

  private static final String LOG_TAG = NewsItemLoader.class.getName();

  public NewsItemLoader(InjectingApplication app, int limit) {
    super(app);
    app.getObjectGraph().inject(this);
    mDao = mSession.getNewsItemDao();

    mLimit = limit;
  }

  public NewsItemLoader(InjectingApplication app, int limit, String slug) {
    super(app);
    app.getObjectGraph().inject(this);
    mDao = mSession.getNewsItemDao();

    mLimit = limit;
    mSlug = slug;
  }

  public NewsItemLoader(InjectingApplication app, int limit, long id) {
    super(app);
    app.getObjectGraph().inject(this);
    mDao = mSession.getNewsItemDao();

    mLimit = limit;
    mId = id;
  }

  @Override
  public List<NewsItem> loadInBackground() {
    Log.d(LOG_TAG, "Reading saved newsItems from the database for feed: " + mSlug);

    List<NewsItem> items;
    try{
      QueryBuilder<NewsItem> builder = mDao.queryBuilder();

      // Checked first, so an id of 1 or more wins over any slug. Zero or a negative id falls
      // through to the slug or feedless branch.
      if(mId > 0) {
        items = builder.where(
                NewsItemDao.Properties.Id.eq(mId)
            )
            .limit(mLimit)
            .list();

      } else if(mSlug != null) {
        // This branch applies no limit and returns every matching item, newest first.
        String query = " INNER JOIN NEWS_FEED NF ON NF._ID = T.NEWS_FEED_ID " +
            "WHERE NF.SLUG = ? AND NF.ACTIVE = 1 AND T.ACTIVE = 1 " +
            "ORDER BY T.CREATED_AT DESC";
        // The slug is bound to the ? placeholder rather than pasted into the SQL text.
        items = mDao.queryRawCreate(query, mSlug).list();
      } else {
        items = builder.where(
                builder.and(
                    NewsItemDao.Properties.Active.eq(true),
                    NewsItemDao.Properties.NewsFeedId.isNull()
                )
            )
            .orderDesc(NewsItemDao.Properties.CreatedAt)
            .limit(mLimit)
            .list();
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error fetching news items: " + e.getMessage());
      items = new ArrayList<>();
    }
    return items;
  }

  @Override
  public void deliverResult(List<NewsItem> newsItems) {
    Log.d("eleos-mob-sdk.messaging", "Read " + newsItems.size() + " newsItems.");

    // Before the first sync an empty list becomes null, so the next onStartLoading forces another
    // load. A non-empty list is kept even without a sync.
    if (ConversationService.hasEverSynced(getContext(), mConfig) || !newsItems.isEmpty()) {
      mNewsItems = newsItems;
    } else {
      mNewsItems = null;
    }

    if (isStarted()) {
      super.deliverResult(mNewsItems);
    }
  }

  @Override
  protected void onStartLoading() {
    if (mNewsItems != null) {
      deliverResult(mNewsItems);
    }

    if (takeContentChanged() || mNewsItems == null) {
      forceLoad();
    }
  }
}
