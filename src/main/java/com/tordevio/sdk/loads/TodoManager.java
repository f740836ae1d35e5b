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
import com.tordevio.sdk.loads.dao.Todo;
import com.tordevio.sdk.loads.dao.TodoDao;
import com.tordevio.sdk.loads.event.SynchronizeEndedEvent;
import com.tordevio.sdk.loads.event.SynchronizeStartedEvent;
import com.tordevio.sdk.loads.event.TodoSynchronizeFailedEvent;
import com.tordevio.sdk.loads.event.TodosChangedEvent;
import com.tordevio.sdk.util.FormRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Fetches the driver's todos over HTTP, replaces the local TODO table with them, and reports
 * progress through EventBus events: SynchronizeStartedEvent, then SynchronizeEndedEvent and
 * TodosChangedEvent, or TodoSynchronizeFailedEvent.
 */
public class TodoManager {
  private static final String LOG_TAG = TodoManager.class.getName();

  /**
   * Reads all stored todos in server order. Before the first sync an empty table yields null.
   */
  public static class Loader extends AsyncTaskLoader<List<Todo>> {
    protected IConfig mConfig;
    protected TodoDao mDao;
    /**
     * Last delivered result, reused when the loader restarts; null before the first delivery or
     * while no sync has ever completed.
     */
    protected List<Todo> mLastLoaderResult = null;

    public Loader(Context context, IConfig config, TodoDao dao) {
      super(context);
      mConfig = config;
      mDao = dao;
    }

    @Override
    public List<Todo> loadInBackground() {
      // Runs on the loader's background thread and orders rows by Id ascending.
      return mDao.queryBuilder().orderAsc(TodoDao.Properties.Id).list();
    }

    @Override
    public void deliverResult(List<Todo> todos) {
      // The preferences flag is checked on each delivery, so an empty table after
      // destroyEverything also reads as null.
      if (!hasEverSynced(getContext(), mConfig) && todos.isEmpty()) {
        mLastLoaderResult = null;
      } else {
        mLastLoaderResult = todos;
      }

      // The result is cached even while the loader is stopped, so onStartLoading can hand it back
      // on restart.
      if (isStarted()) {
        super.deliverResult(mLastLoaderResult);
      }
    }

    @Override
    protected void onStartLoading() {
      // Hands back the cached list at once, then reloads anyway so rows saved since then are
      // picked up.
      if (mLastLoaderResult != null) {
        deliverResult(mLastLoaderResult);
      }

      forceLoad();
    }
  }

  protected class ResponseParser extends AsyncTask<String, Void, List<Todo>> {

    @Override
    protected List<Todo> doInBackground(String... params) {
      List<Todo> todos = null;
      try {
        // params[0] is the response body passed by fetch; parsing and saving both run off the main
        // thread.
        todos = parseResponse(params[0]);
        saveTodos(todos);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error parsing or saving todos.", e);
        todos = null;
      }
      return todos;
    }

    @Override
    protected void onPostExecute(List<Todo> todos) {
      // onPostExecute runs on the main thread; on failure the sync flag, timestamp and label are
      // left unchanged.
      if (todos == null) {
        mEventBus.post(new TodoSynchronizeFailedEvent());
        return;
      }
      Log.d(LOG_TAG, "Parsed " + todos.size() + " todos.");
      mTodos = todos;

      // Both preferences are written before the events are posted, so any listener that reads them
      // sees the new sync.
      setHasEverSynced(mApplication, mConfig, true);
      setLastSynced(mApplication, mConfig, new Date());
      updateLastSynced();

      mEventBus.post(new SynchronizeEndedEvent());
      mEventBus.post(new TodosChangedEvent());
    }
  }

  private class TodoContainer {
    public List<Todo> todos;
  }

  public static final String TODOS_LAST_SYNCED = "TODOS_LAST_SYNCED";

  protected static final String HAS_SYNCED = "HAS_SYNCED_TODOS";

  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSZ";

  @Inject protected IConfig mConfig;
  @Inject protected EventBus mEventBus;
  @Inject protected RequestQueue mRequestQueue;
  @Inject protected SessionManager mSessionManager;

  protected Application mApplication;
  protected TodoDao mDao = null;
  protected List<Todo> mTodos;
  protected String mLastSynced = "Never";

  public TodoManager(Application application) {
    mApplication = application;
    ((InjectingApplication) application).getObjectGraph().inject(this);
    // reset relies on the injection just done, since it calls mSessionManager; the cast above
    // throws ClassCastException unless the application is an InjectingApplication.
    reset();
    updateLastSynced();
  }

  public void reset() {
    // Closes the previous database before opening a new helper, so repeated resets do not pile up
    // open connections.
    if (mDao != null) {
      mDao.getSession().getDatabase().close();
    }

    mSessionManager.logoutIfUnauthenticated();
    // The same database file as the other managers of this package.
    DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mApplication,
        TodoManager.class.getPackage().getName(), null);
    mDao = new DaoMaster(helper.getWritableDatabase()).newSession().getTodoDao();
  }

  public void synchronize() {
    fetch();
  }

  public Loader createLoader(Context context) {
    // The loader gets the DAO current at this moment; after a reset, a new loader is needed to
    // read the reopened database.
    return new Loader(context, mConfig, mDao);
  }

  public void destroyEverything() {
    DaoMaster.dropAllTables(mDao.getDatabase(), true);
    DaoMaster.createAllTables(mDao.getDatabase(), true);
    deleteHasEverSynced(mApplication, mConfig);
    deleteLastSynced(mApplication, mConfig);
  }

  public void setTodos(List<Todo> todos) {
    mTodos = todos;
  }

  public String getLastSynced() {
    return mLastSynced;
  }

  protected void updateLastSynced() {
    Date lastSynced = getLastSynced(mApplication, mConfig);
    mLastSynced = "Never";
    if (lastSynced != null) {
      mLastSynced = DateUtils.formatDateTime(mApplication, lastSynced.getTime(),
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }
  }

  /**
   * Without authentication nothing is sent and no event is posted.
   */
  protected void fetch() {
    if (mSessionManager.getAuthentication() == null) {
      Log.d(LOG_TAG, "Not authenticated.");
      return;
    }
    Map<String, String> headers = UserAgent.createHeaders(mConfig);
    headers.put("Authorization", "Token token=" + mSessionManager.getAuthentication().getToken());
    headers.put("Accept", "application/json");

    // A GET with an empty parameter map; the body arrives as a String and is handed to a new
    // ResponseParser.
    FormRequest request = new FormRequest(Request.Method.GET, mConfig.getBaseUrl() + "/todos",
        new HashMap<String, String>(), headers, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        new ResponseParser().execute(response);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // Network or HTTP errors post only the failure event; no SynchronizeEndedEvent follows.
        Log.d(LOG_TAG, "Failed fetching todos: " + error.getMessage());
        mEventBus.post(new TodoSynchronizeFailedEvent());
      }
    });
    // A 15000 ms timeout with one retry; with a backoff multiplier of 1.0, Volley adds the timeout
    // to itself, so the retry waits 30000 ms.
    request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));

    // The start event is posted before the request is queued, so it comes before the end or
    // failure event.
    mEventBus.post(new SynchronizeStartedEvent());
    mRequestQueue.add(request);
  }

  /**
   * Expects {"todos": [...]}; a missing key throws.
   */
  protected List<Todo> parseResponse(String body) {
    Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    TodoContainer container = gson.fromJson(body, TodoContainer.class);
    if (container == null || container.todos == null) {
      throw new IllegalStateException("No todos in response");
    }
    return container.todos;
  }

  /**
   * Replaces every stored todo with the server's list, keeping its order.
   */
  protected void saveTodos(List<Todo> todos) {
    Gson gson = new Gson();
    List<Todo> rows = new ArrayList<Todo>(todos.size());
    for (Todo todo : todos) {
      // The raw properties JSON is copied into the stored string column; a JSON null or absent
      // value leaves propertiesStr as parsed.
      if (todo.getReceivedProperties() != null && !todo.getReceivedProperties().isJsonNull()) {
        todo.setPropertiesStr(gson.toJson(todo.getReceivedProperties()));
      }
      rows.add(todo);
    }
    mDao.getDatabase().beginTransaction();
    try {
      mDao.deleteAll();
      mDao.insertInTx(rows);
      mDao.getDatabase().setTransactionSuccessful();
    } finally {
      mDao.getDatabase().endTransaction();
    }
  }

  protected static boolean hasEverSynced(Context context, IConfig config) {
    // Every sync preference lives in the SharedPreferences file named by the client key, and each
    // write uses commit, which stores the value before returning.
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    return preferences.getBoolean(HAS_SYNCED, false);
  }

  protected static void setHasEverSynced(Context context, IConfig config, boolean hasSynced) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    preferences.edit().putBoolean(HAS_SYNCED, hasSynced).commit();
  }

  protected static void deleteHasEverSynced(Context context, IConfig config) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    preferences.edit().remove(HAS_SYNCED).commit();
  }

  private static void setLastSynced(Context context, IConfig config, Date lastSynced) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    preferences.edit().putLong(TODOS_LAST_SYNCED, lastSynced.getTime()).commit();
  }

  public static void deleteLastSynced(Context context, IConfig config) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    preferences.edit().remove(TODOS_LAST_SYNCED).commit();
  }

  public static Date getLastSynced(Context context, IConfig config) {
    SharedPreferences preferences = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    long lastSynced = preferences.getLong(TODOS_LAST_SYNCED, 0);
    // Non-positive stored values, including the default 0, mean never synced and give null.
    if (lastSynced > 0) {
      return new Date(lastSynced);
    }
    return null;
  }
}
