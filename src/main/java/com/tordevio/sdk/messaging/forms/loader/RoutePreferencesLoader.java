/*
 * Loads, in the background, the route preferences stored for one load reference and not marked
 * deleted. A query failure is logged and yields an empty list. deliverResult keeps the list only
 * if a conversation sync has already happened or the list is non-empty. Otherwise it caches null,
 * and onStartLoading keeps forcing loads until a usable result is cached.
 */
package com.tordevio.sdk.messaging.forms.loader;

import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.messaging.forms.RoutePreference;
import com.tordevio.sdk.messaging.forms.RoutePreferenceDao;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class RoutePreferencesLoader extends AsyncTaskLoader<List<RoutePreference>> {
  @Inject
  @Named("messaging-session")
  protected DaoSession mSession;

  @Inject
  protected IConfig mConfig;

  protected List<RoutePreference> mPreferences;
  protected RoutePreferenceDao mDao;
  protected String mLoadId;

  private static final String LOG_TAG = RoutePreferencesLoader.class.getName();

  public RoutePreferencesLoader(InjectingApplication app, String loadId) {
    super(app);
    // Injection must precede the next line, because the DAO comes from the injected session.
    app.getObjectGraph().inject(this);
    mDao = mSession.getRoutePreferenceDao();
    mLoadId = loadId;
  }

  @Override
  public List<RoutePreference> loadInBackground() {
    Log.d(LOG_TAG, "Reading route preferences from the database...");

    List<RoutePreference> preferences;
    try {
      QueryBuilder<RoutePreference> builder = mDao.queryBuilder();

      preferences = builder.where(
          builder.and(
            RoutePreferenceDao.Properties.LoadReference.eq(mLoadId),
            new WhereCondition.StringCondition(
              RoutePreferenceDao.Properties.DeletedAt.columnName + " IS NULL"
            )
          )
        )
        .list();
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error loading route preferences: " + e.getMessage());
      // Swallowing the failure means the loader still delivers a list, and the caller sees it as
      // empty.
      preferences = new ArrayList<>();
    }

    return preferences;
  }

  @Override
  public void deliverResult(List<RoutePreference> preferences) {
    Log.d(LOG_TAG, "Read " + preferences.size() + " route preferences.");
    // For example, an empty list before any sync becomes null, which makes each later start call
    // forceLoad again.
    if (ConversationService.hasEverSynced(getContext(), mConfig) || !preferences.isEmpty()) {
      mPreferences = preferences;
    } else {
      mPreferences = null;
    }

    if (isStarted()) {
      super.deliverResult(mPreferences);
    }
  }

  @Override
  protected void onStartLoading() {
    if (mPreferences != null) {
      deliverResult(mPreferences);
    }

    // takeContentChanged clears the changed flag, so each content change forces a single reload.
    if (takeContentChanged() || mPreferences == null) {
      forceLoad();
    }
  }
}
