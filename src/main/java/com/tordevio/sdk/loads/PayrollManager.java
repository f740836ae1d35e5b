/*
 * Keeps a local SQLite copy of payroll line items in step with the server and hands it to screens.
 * The constructor injects dependencies through the application's object graph and opens the
 * database. synchronize sends a GET to the payroll endpoint through Volley. On success,
 * ResponseParser parses the JSON and merges it into the database on a background thread, then
 * records sync state in SharedPreferences and posts events on the EventBus. Loader reads the
 * stored items back, either every item or one by id.
 */
package com.tordevio.sdk.loads;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.loads.dao.DaoMaster;
import com.tordevio.sdk.loads.dao.LineItem;
import com.tordevio.sdk.loads.dao.LineItemDao;
import com.tordevio.sdk.loads.event.PayrollChangedEvent;
import com.tordevio.sdk.loads.event.SynchronizeEndedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.loads.event.SynchronizeStartedEvent;
import com.tordevio.sdk.util.FormRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.sdk.util.res.ResourceManager;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PayrollManager {
  /**
   * The parse and the database merge run in doInBackground; the in-memory list, sync time and
   * events are updated afterwards in onPostExecute.
   */
  protected class ResponseParser extends AsyncTask<String, Void, List<LineItem>> {

    @Override
    protected List<LineItem> doInBackground(final String... params) {
      List<LineItem> items = null;
      Log.d("eleos-mobile-sdk.loads", "Parsing LineItem list response...");
      try {
        items = parseResponse(params[0]);
        // If parsing succeeds but saving throws, the parsed list is still returned; if parsing
        // throws, items stays null.
        savePayroll(items);
      } catch (final IllegalStateException e) {
        Log.e("eleos-mobile-sdk.loads", "Encountered exception when saving LineItems", e);
      } catch (final Exception e) {
        Log.e("eleos-mobile-sdk.loads", "Error parsing or saving LineItems.", e);
      }
      // The flag is set even after an exception, so later loads pass an empty table through as an
      // empty list instead of null.
      setHasEverSynced(mApplication, mConfig, true);

      return items;
    }

    @Override
    protected void onPostExecute(List<LineItem> items) {
      if (items != null) {
        Log.d("eleos-mobile-sdk.loads", "Parsed " + items.size() + " LineItems.");
      } else {
        Log.w("eleos-mobile-sdk.loads", "Null LineItems!");
        // A null result becomes an empty list, so isLoaded reports true and listeners never
        // receive a null list here.
        items = new ArrayList<LineItem>();
      }

      mLineItems = items;

      setHasEverSynced(mApplication, mConfig, true);
      // The time is stored before updateLastSynced reads it back, so the formatted text reflects
      // this sync.
      setLastSynced(mApplication, mConfig, new Date());
      updateLastSynced();

      // SynchronizeEndedEvent is posted on this path even when parsing failed;
      // SynchronizeFailedEvent only comes from a network error in fetch.
      mEventBus.post(new SynchronizeEndedEvent());
      mEventBus.post(new PayrollChangedEvent());
    }

  }

  public static class Loader extends AsyncTaskLoader<List<LineItem>> {
    protected IConfig mConfig;
    protected LineItemDao mDao;
    protected List<LineItem> mItems;
    protected List<LineItem> mLastLoaderResult = null;
    protected long mId;

    public Loader(Context context, IConfig config, LineItemDao dao, long id) {
      super(context);
      mConfig = config;
      mDao = dao;
      mId = id;
    }

    @Override
    public List<LineItem> loadInBackground() {
      Log.d("eleos-mobile-sdk.loads", "Reading saved LineItems from the database...");
      List<LineItem> l;
      // An id above zero selects that one row; zero or a negative id loads every item, ordered by
      // the SortOrder that savePayroll sets from the server's order.
      if (mId > 0) {
        l = mDao.queryBuilder().where(LineItemDao.Properties.Id.eq(mId)).list();
      } else {
        l = mDao.queryBuilder().orderAsc(LineItemDao.Properties.SortOrder).list();
      }
      return l;
    }

    @Override
    public void deliverResult(List<LineItem> items) {
      Log.d("eleos-mobile-sdk.loads", "Read " + items.size() + " LineItems.");
      Log.d("eleos-mobile-sdk.loads", "Synced: " + hasEverSynced(getContext(), mConfig));

      // Before the first sync, an empty table is delivered as null so a caller can tell "not
      // fetched yet" from "fetched and empty".
      if (!hasEverSynced(getContext(), mConfig) && items.isEmpty()) {
        Log.d("eleos-mobile-sdk.loads", "Have not synced yet, returning null.");
        mItems = null;
        mLastLoaderResult = null;

      } else {
        mItems = items;
        mLastLoaderResult = items;
      }

      // The result is cached even while the loader is stopped, so onStartLoading can deliver it
      // later.
      if (isStarted()) {
        super.deliverResult(mLastLoaderResult);
      }
    }

    @Override
    protected void onStartLoading() {
      // A cached result is delivered at once, then forceLoad always rereads the database, so a
      // caller may receive two deliveries.
      if (mItems != null && mLastLoaderResult != null) {
        deliverResult(mLastLoaderResult);
      }

      forceLoad();
    }

  }

  /**
   * Holds the last-sync time in milliseconds; 0 or no value is read as never synced.
   */
  public static final String PAYROLL_LAST_SYNCED = "PAYROLL_LAST_SYNCED";

  protected static final String HAS_SYNCED = "HAS_SYNCED_PAYROLL";

  @Inject
  protected IConfig mConfig;

  @Inject
  protected EventBus mEventBus;

  protected Application mApplication;

  protected LineItemDao mDao = null;

  @Inject
  protected RequestQueue mRequestQueue;

  @Inject
  protected ResourceManager mResourceManager;

  @Inject
  protected SessionManager mSessionManager;

  /**
   * Held only in memory and set from the last parse or from setLineItems; null means nothing is
   * loaded yet.
   */
  protected List<LineItem> mLineItems;

  protected String mLastSynced = "Never";

  private boolean mSynchronizing = false;

  public PayrollManager(Application application) {
    mApplication = application;
    ((InjectingApplication)application).getObjectGraph().inject(this);
    reset();
    updateLastSynced();
  }

  public void reset() {
    if (mDao != null) {
      // The previous connection is closed before a new helper opens the same database file.
      mDao.getSession().getDatabase().close();
    }

    DaoMaster daoMaster = new DaoMaster(getDatabaseHelper().getWritableDatabase());
    mDao = daoMaster.newSession().getLineItemDao();
  }

  public void synchronize() {
    fetch();
  }

  public Loader createLoader(Context context, long id) {
    return new Loader(context, mConfig, mDao, id);
  }

  public void destroyEverything() {
    // Dropping and recreating the tables empties them but keeps the file. The sync flag and time
    // are then removed, so loaders return null for an empty table until the next sync.
    DaoMaster.dropAllTables(mDao.getDatabase(), true);
    DaoMaster.createAllTables(mDao.getDatabase(), true);
    deleteHasEverSynced(mApplication, mConfig);
    deleteLastSynced(mApplication, mConfig);
  }

  public boolean isLoaded() {
    return mLineItems != null;
  }

  public void setLineItems(List<LineItem> items) {
    mLineItems = items;
  }

  public String getLastSynced() {
    return mLastSynced;
  }

  protected void updateLastSynced() {
    Date lastSynced = getLastSynced(mApplication, mConfig);
    mLastSynced = "Never";
    if (lastSynced != null) {
      // Date and time are shown with a numeric date in the device's locale; with no stored time
      // the text stays "Never".
      mLastSynced =
          DateUtils.formatDateTime(mApplication, lastSynced.getTime(),
              DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }
  }

  protected void fetch() {
    Map<String, String> headers = UserAgent.createHeaders(mConfig);
    // The current authentication's token is sent in a Token-scheme Authorization header.
    headers.put("Authorization", "Token token=" + mSessionManager.getAuthentication().getToken());
    headers.put("Accept", "application/json");

    mSynchronizing = true;

    FormRequest request = new FormRequest(Request.Method.GET, mConfig.getBaseUrl() + "/payroll",
        new HashMap<String, String>(), headers, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        mSynchronizing = false;
        // Parsing and saving are handed to ResponseParser's background thread instead of running
        // in this callback.
        new ResponseParser().execute(response);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        mSynchronizing = false;
        // A network or HTTP failure posts only SynchronizeFailedEvent; no sync flag or time
        // changes.
        mEventBus.post(new SynchronizeFailedEvent());
      }
    });
    // Each attempt waits up to 15 seconds, with Volley's default retry count and backoff
    // multiplier.
    request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    // The started event is posted before the request is queued, so listeners see it before any
    // result.
    mEventBus.post(new SynchronizeStartedEvent());

    mRequestQueue.add(request);
  }

  protected DaoMaster.DevOpenHelper getDatabaseHelper() {
    // The session check runs each time a helper is built, which is on every reset.
    mSessionManager.logoutIfUnauthenticated();
    Context context = mApplication;
    // The database file is named after this class's package, for example
    // "com.tordevio.sdk.loads".
    String packagename = this.getClass().getPackage().getName();
    // A null cursor factory makes the helper use SQLite's default cursors.
    return new DaoMaster.DevOpenHelper(context, packagename, null);
  }

  protected List<LineItem> parseResponse(String body) {
    LineItemContainer jsonContainer =
        LineItem.createGson().fromJson(body, LineItemContainer.class);
    // If the body has no "paychecks" key, this list is null; getItemMap then throws, and
    // ResponseParser catches the exception.
    return jsonContainer.itemList;
  }

  protected void savePayroll(List<LineItem> itemList) {
    // Two maps come from the same list: itemMap shrinks as stored rows are matched, while orderMap
    // stays whole to give each item its position.
    Map<String, LineItem> itemMap = getItemMap(itemList);
    Map<String, LineItem> orderMap = getItemMap(itemList);
    Gson gson = LineItem.createGson();

    List<LineItem> savedItems = mDao.loadAll();
    Iterator<LineItem> itemIterator = savedItems.iterator();
    while (itemIterator.hasNext()) {
      LineItem item = itemIterator.next();
      // Stored rows are matched to fetched items by key. A match copies the server's fields onto
      // the stored row and keeps its database id; a stored key absent from the response deletes
      // that row.
      if (itemMap.containsKey(item.getKey())) {
        LineItem saveItem = itemMap.get(item.getKey());
        item.setLabel(saveItem.getLabel());
        item.setLabelType(saveItem.getLabelType());
        item.setLabelStyle(saveItem.getLabelStyle());
        item.setValue(saveItem.getValue());
        item.setValueType(saveItem.getValueType());

        String savedJson = null;
        // Details are stored as a JSON string; a missing or JSON-null value is saved as null.
        if (saveItem.getDetails() != null && !saveItem.getDetails().isJsonNull()) {
          savedJson = gson.toJson(saveItem.getDetails());
        }
        item.setStringDetails(savedJson);

        // For example, fetched keys A, B, C get sort orders 0, 1, 2, whether a row is updated or
        // inserted.
        item.setSortOrder(getPositionInMap(saveItem, orderMap));
        mDao.update(item);
        itemMap.remove(item.getKey()); // Remove, so we have the remaining API
                                       // Item list
      } else {
        // Update no longer exists, delete from local storage
        mDao.delete(item);
      }

    }

    // Insert all remaining fetched items, details only need serialized
    for (LineItem item : itemMap.values()) {
      String insertJson = null;
      if (item.getDetails() != null && !item.getDetails().isJsonNull()) {
        insertJson = gson.toJson(item.getDetails());
      }
      item.setStringDetails(insertJson);
      item.setSortOrder(getPositionInMap(item, orderMap));

      // Whatever remains in itemMap has no stored row, so it is inserted as a new one.
      mDao.insert(item);
    }

  }

  protected Map<String, LineItem> getItemMap(List<LineItem> list) {
    // LinkedHashMap keeps the response order; a duplicate key keeps its first position but holds
    // the later item.
    Map<String, LineItem> map = new LinkedHashMap<String, LineItem>();
    for (LineItem item : list) {
      map.put(item.getKey(), item);
    }
    return map;
  }

  protected int getPositionInMap(LineItem item, Map<String, LineItem> map) {
    int position = 0;
    Iterator<LineItem> mapIterator = map.values().iterator();
    while (mapIterator.hasNext()) {
      LineItem testItem = mapIterator.next();
      // Counts the items before the matching key; a key not in the map gets the map's size, e.g. 3
      // for a three-item map.
      if (!testItem.getKey().equals(item.getKey())) {
        position++;
      } else {
        break;
      }
    }
    return position;
  }

  protected static boolean hasEverSynced(Context context, IConfig config) {
    // All sync state lives in a private preferences file named by the client key, so each client
    // key keeps its own flags.
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    return preferences.getBoolean(HAS_SYNCED, false);
  }

  protected static void setHasEverSynced(Context context, IConfig config, boolean hasSynced) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean(HAS_SYNCED, hasSynced);
    // commit writes synchronously, so the flag is stored before this method returns.
    edit.commit();
  }

  protected static void deleteHasEverSynced(Context context, IConfig config) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.remove(HAS_SYNCED);
    edit.commit();
  }

  private static void setLastSynced(Context context, IConfig config, Date lastSynced) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putLong(PAYROLL_LAST_SYNCED, lastSynced.getTime());
    edit.commit();
  }

  public static void deleteLastSynced(Context context, IConfig config) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.remove(PAYROLL_LAST_SYNCED);
    edit.commit();
  }

  public static Date getLastSynced(Context context, IConfig config) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    long lastSynced = preferences.getLong(PAYROLL_LAST_SYNCED, 0);
    // A stored 0, or no value, means never synced and returns null.
    if (lastSynced > 0) {
      return new Date(lastSynced);
    }
    return null;
  }

  /**
   * Gson target for the payroll response; only the "paychecks" array is read and other keys are
   * ignored.
   */
  private class LineItemContainer {
    @SerializedName("paychecks") public List<LineItem> itemList;

    public LineItemContainer() {
    }
  }

}
