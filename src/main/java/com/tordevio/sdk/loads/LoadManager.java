/*
 * Keeps a device-side copy of the user's loads in step with the server and serves it to screens.
 * synchronize sends an authenticated GET, and ResponseParser parses the JSON off the main thread.
 * It then merges the result into the SQLite table, keeping local per-stop state, and builds an
 * order-number regex. Back on the main thread it fetches route-analysis scripts, records the sync
 * time in SharedPreferences, replaces the in-memory list and posts events. Loader and getFirstLoad
 * read the table, while getLoad and the other lookups see only the list from the last successful
 * sync. reset must have opened the database, as the constructor does, before any query.
 */
package com.tordevio.sdk.loads;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.loads.dao.DaoMaster;
import com.tordevio.sdk.loads.dao.LoadDao;
import com.tordevio.sdk.loads.event.LoadDeletedEvent;
import com.tordevio.sdk.loads.event.LoadListChangedEvent;
import com.tordevio.sdk.loads.event.SynchronizeEndedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.loads.event.SynchronizeStartedEvent;
import com.tordevio.sdk.util.Action;
import com.tordevio.sdk.util.FormRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.Strings;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.sdk.util.res.ResourceManager;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class LoadManager {
	private static final String LOG_TAG = LoadManager.class.getName();

	/**
	 * Reads stored loads for a screen, optionally filtered by active flag, and caches the last
	 * result so a restarted loader redelivers without querying again.
	 */
	public static class Loader extends AsyncTaskLoader<LoaderResult> {
		protected List<Load> mLoads;
		protected LoaderResult mLastLoaderResult = null;
		/**
		 * Null means no filter; true or false keeps only rows with that active flag.
		 */
		protected Boolean mActiveLoads;
		protected IConfig mConfig;
		protected LoadDao mDao;

		public Loader(Context context, IConfig config, LoadDao dao) {
			super(context);
			this.mConfig = config;
			this.mDao = dao;
		}

		public Loader(Context context, IConfig config, LoadDao dao, boolean activeLoads) {
			super(context);
			this.mConfig = config;
			this.mDao = dao;
			this.mActiveLoads = activeLoads;
		}

		/**
		 * Rows come back in ascending SortOrder and each stored JSON is turned into a Load with
		 * the shared date format. Any exception is logged and swallowed, so a failed query yields
		 * an empty list rather than an error.
		 */
		@Override
		public LoaderResult loadInBackground() {
			List<Load> loads = new ArrayList<Load>();
			boolean excludingNonActiveLoads = false;
			try {
				List<com.tordevio.sdk.loads.dao.Load> daoLoads = null;

				if (mActiveLoads != null) {
					// Add/remove the param from query if showActive is set
					daoLoads = mDao.queryBuilder().where(LoadDao.Properties.Active.eq(this.mActiveLoads))
							.orderAsc(LoadDao.Properties.SortOrder)
							.list();
				} else {
					daoLoads = mDao.queryBuilder().orderAsc(LoadDao.Properties.SortOrder).list();
				}
				loads = new ArrayList<Load>(daoLoads.size());
				Gson gson = createGson();
				for (com.tordevio.sdk.loads.dao.Load daoLoad : daoLoads) {
					loads.add(daoLoad.getLoad(gson));
				}
				// The flag is set only when filtering to active loads while at least one inactive
				// row exists; e.g. 3 active and 1 inactive row give 3 loads with the flag true.
				if (mActiveLoads != null && mActiveLoads) {
					long nonActive = mDao.queryBuilder().where(LoadDao.Properties.Active.eq(false)).count();
					excludingNonActiveLoads = nonActive > 0;
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "Error looking up loads from db: " + e.getMessage());
			}

			return new LoaderResult(loads, excludingNonActiveLoads);
		}

		/**
		 * Runs on the main thread and caches the result; it reaches the consumer only while the
		 * loader is started, otherwise it waits in the cache for onStartLoading.
		 */
		@Override
		public void deliverResult(LoaderResult result) {
			Log.d(LOG_TAG, "Read " + result.getLoads().size() + " loads.");

			if (!hasEverSynced(getContext(), mConfig) && result.getLoads().isEmpty()) {
				// Never synced and nothing stored yet: report no loads.
				mLoads = null;
				mLastLoaderResult = new LoaderResult(mLoads, result.isHidingNonActiveLoads());
			} else {
				mLoads = result.getLoads();
				mLastLoaderResult = result;
			}

			if (isStarted()) {
				super.deliverResult(mLastLoaderResult);
			}
		}

		/**
		 * Delivers the cached result at once when there is one, then forces a fresh query if
		 * content changed since the last load or nothing is cached yet.
		 */
		@Override
		protected void onStartLoading() {
			if (mLoads != null && mLastLoaderResult != null) {
				deliverResult(mLastLoaderResult);
			}

			if (takeContentChanged() || mLoads == null) {
				forceLoad();
			}
		}
	}

	/**
	 * Pairs the list shown to the user with whether inactive loads were filtered out; the list is
	 * null when the app has never synced and nothing is stored.
	 */
	public static class LoaderResult {
		protected boolean mHidingNonActiveLoads;
		protected List<Load> mLoads;

		public LoaderResult(List<Load> mLoads, boolean mHidingNonActiveLoads) {
			this.mLoads = mLoads;
			this.mHidingNonActiveLoads = mHidingNonActiveLoads;
		}

		public List<Load> getLoads() {
			return mLoads;
		}

		public boolean isHidingNonActiveLoads() {
			return mHidingNonActiveLoads;
		}
	}

	/**
	 * Gson target for the server response: the body is expected to be a JSON object whose loadList
	 * field holds the array of loads.
	 */
	private class LoadsContainer {
		public List<Load> loadList;
	}

	/**
	 * Handles one sync response: parsing, the database merge and the link pattern run in
	 * doInBackground off the main thread, and the in-memory and preference updates run in
	 * onPostExecute on the main thread.
	 */
	protected class ResponseParser extends AsyncTask<String, Void, List<Load>> {
		@Override
		protected List<Load> doInBackground(String... responses) {
			List<Load> loads = null;
			try {
				String response = responses[0];
				loads = parseResponse(response);
				saveLoads(loads);
				// Set from the background thread, after the database already holds the new loads.
				mLinkPattern = createLoadLinkPattern(loads);
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, "Encountered exception when saving loads", e);
				loads = null;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error parsing or saving loads.", e);
				loads = null;
			}

			// Null on any failure; onPostExecute treats null as a failed sync.
			return loads;
		}

		@Override
		protected void onPostExecute(List<Load> loads) {
			List<Load> activeLoads;
			// A null result records no sync, leaves mLoads as it was and posts
			// SynchronizeFailedEvent.
			if (loads != null) {
				Log.d(LOG_TAG, "Parsed " + loads.size() + " loads.");
				activeLoads = loads;
			} else {
				Log.w(LOG_TAG, "Null loads!");
				mEventBus.post(new SynchronizeFailedEvent());
				return;
			}
			// The script map is rebuilt on each successful sync: every distinct non-empty script
			// URL is seeded with a null value, then requested, and the listener in
			// fetchRouteAnalysisJS fills in the body when it arrives. Scripts used only by dropped
			// loads disappear.
			mRouteAnalysisJS.clear();
			for (Load l : activeLoads) {
				if (Strings.isValid(l.getRouteAnalysisJavascriptUrl())
						&& !mRouteAnalysisJS.containsKey(l.getRouteAnalysisJavascriptUrl())) {
					mRouteAnalysisJS.put(l.getRouteAnalysisJavascriptUrl(), null);
				}
			}
			for (String url : mRouteAnalysisJS.keySet()) {
				fetchRouteAnalysisJS(url);
			}
			// The sync flag and time are stored, and mLastSynced reformatted, before the events
			// are posted, so listeners reacting to SynchronizeEndedEvent already read the new time
			// through getLastSynced().
			setHasEverSynced(mApplication, mConfig, true);
			setLastSynced(mApplication, mConfig, new Date());
			updateLastSynced();

			mLoads = activeLoads;
			mEventBus.post(new SynchronizeEndedEvent());
			mEventBus.post(new LoadListChangedEvent());
		}
	};

	/**
	 * Keys in the SharedPreferences file named by the config's client key.
	 */
	protected static final String HAS_SYNCED = "HAS_SYNCED";
	protected static final String LOADS_LAST_SYNCED = "LOADS_LAST_SYNCED";
	@Inject
	protected EventBus mEventBus;
	@Inject
	protected SessionManager mSessionManager;
	@Inject
	protected RequestQueue mRequestQueue;
	@Inject
	protected IConfig mConfig;
	@Inject
	protected ResourceManager mResourceManager;
	protected Application mApplication;
	protected LoadDao mDao = null;

	/**
	 * Display string for the last sync time, kept as "Never" until a timestamp is stored.
	 */
	protected String mLastSynced = "Never";

	/**
	 * List from the last successful sync in this process; null until then, which isLoaded reports.
	 * Memory-based lookups use only this list and never query the database.
	 */
	protected List<Load> mLoads;
	protected Pattern mLinkPattern;

	/**
	 * Maps script URL to downloaded body; a null value means the download is pending or failed.
	 */
	private Map<String, String> mRouteAnalysisJS = new HashMap<String, String>();

	public LoadManager(Application application) {
		mApplication = application;
		((InjectingApplication) application).getObjectGraph().inject(this);
		reset();
		updateLastSynced();
	}

	/**
	 * Closes the previous database, if any, and opens a fresh writable session; Loaders created
	 * before the call keep the old LoadDao.
	 */
	public void reset() {
		Log.d(LOG_TAG, "LoadManager.reset()");

		if (mDao != null) {
			mDao.getSession().getDatabase().close();
		}

		// getDatabaseHelper logs out unauthenticated sessions before the helper opens the database
		// named after this class's package.
		SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);

		mDao = daoMaster.newSession().getLoadDao();
	}

	public void synchronize() {
		fetch();
	}

	public Loader createLoader(Context context, boolean showActive) {
		return new Loader(context, mConfig, mDao, showActive);
	}

	public Loader createLoader(Context context) {
		return new Loader(context, mConfig, mDao);
	}

	/**
	 * Leaves empty tables and forgets the sync flag and time, so Loaders act as if the app never
	 * synced; the in-memory list and link pattern stay as they were.
	 */
	public void destroyEverything() {
		// Drop tables from SQLite to clear the loads from the database.
		DaoMaster.dropAllTables(mDao.getDatabase(), true);
		DaoMaster.createAllTables(mDao.getDatabase(), true);

		deleteHasEverSynced(mApplication, mConfig);
		deleteLastSynced(mApplication, mConfig);
	}

	/**
	 * Linear scan of the last synced list by id; null when nothing is loaded or no id matches.
	 */
	public Load getLoad(String loadId) {
		if (mLoads != null) {
			for (Load load : mLoads) {
				if (load.getId().equals(loadId)) {
					return load;
				}
			}
		}
		return null;
	}

	public boolean isLoaded() {
		return mLoads != null;
	}

	public Load getLoadByOrderNumber(String orderNumber) {
		if (mLoads != null) {
			List<Load> list = new ArrayList<Load>();
			for (Load load : mLoads) {
				if (load.getOrderNumber().equals(orderNumber)) {
					list.add(load);
				}
			}
			if (!list.isEmpty()) {
				// Orders matches newest dispatch first, with loads lacking a dispatch last; e.g.
				// dispatches d1 < d2 plus one null sort to d2, d1, null, so the d2 load is
				// returned.
				Collections.sort(list, new Comparator<Load>() {
					@Override
					public int compare(Load lhs, Load rhs) {
						if (lhs.getDispatch() == null && rhs.getDispatch() == null) {
							return 0;
						} else if (rhs.getDispatch() == null) {
							return -1;
						} else if (lhs.getDispatch() == null) {
							return 1;
						} else {
							return rhs.getDispatch().compareTo(lhs.getDispatch());
						}
					}
				});
				return list.get(0);
			}
		}
		return null;
	}

	/**
	 * Queries the database, not the in-memory list, for the active load with the lowest sort
	 * order; with no active row, get(0) throws IndexOutOfBoundsException.
	 */
	public Load getFirstLoad() {
		Gson gson = createGson();
		com.tordevio.sdk.loads.dao.Load edl = mDao.queryBuilder().where(LoadDao.Properties.Active.eq(true))
				.orderAsc(LoadDao.Properties.SortOrder)
				.limit(1)
				.list().get(0);
		return edl.getLoad(gson);
	}

	public Load getCurrentLoad() {
		if (mLoads != null) {
			for (Load load : mLoads) {
				if (load.getCurrent()) {
					return load;
				}
			}
		}
		return null;
	}

	public void setLoads(List<Load> loads) {
		this.mLoads = loads;
	}

	public String getLastSynced() {
		return mLastSynced;
	}

	public Pattern getLoadLinkPattern() {
		return mLinkPattern;
	}

	/**
	 * Every parse and every stored JSON uses this one date format, so loads written to the
	 * database read back with the same dates.
	 */
	public static Gson createGson() {
		GsonBuilder gsonBuilder = new GsonBuilder();

		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSZ");

		return gsonBuilder.create();
	}

	/**
	 * Formats the stored timestamp as a numeric date with time in the device's locale, falling
	 * back to "Never" when none is stored.
	 */
	protected void updateLastSynced() {
		Date lastSynced = getLastSynced(mApplication, mConfig);
		mLastSynced = "Never";
		if (lastSynced != null) {
			mLastSynced = DateUtils.formatDateTime(mApplication, lastSynced.getTime(),
					DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_NUMERIC_DATE);
		}
	}

	protected void fetch() {
		// Without a session the sync ends here with neither a started nor a failed event posted.
		if (mSessionManager == null || mSessionManager.getAuthentication() == null) {
			Log.d(LOG_TAG, "Not authenticated.");
			return;
		}

		Map<String, String> headers = UserAgent.createHeaders(mConfig);
		headers.put("Authorization", "Token token=" + mSessionManager.getAuthentication().getToken());
		// With a configured service version the server is asked for the versioned media type;
		// otherwise plain JSON.
		if (mConfig.getLoadServiceVersion() != null) {
			headers.put("Accept", "application/vnd.com.tordevio.loads+json; version=" + mConfig.getLoadServiceVersion());
		} else {
			headers.put("Accept", "application/json");
		}
		HashMap<String,String> params = new HashMap<String,String>();
		String url = mConfig.getBaseUrl() + "/loads";
		Log.d(LOG_TAG, "Requesting loads from: " + url);

		FormRequest req = new FormRequest(Request.Method.GET, url, params, headers,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// Parsing and saving can be slow, so the body is handed to a new
						// ResponseParser instead of being processed in this main-thread listener.
						new ResponseParser().execute(result);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(LOG_TAG, "Failed fetching loads: " + error.getMessage());
						mEventBus.post(new SynchronizeFailedEvent());
					}
				});
		// This request is expected to be a long one, increase timeout and retries
		req.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
		// Started is posted before the request is queued, so it precedes the matching ended or
		// failed event. The policy above allows one retry, and with multiplier 1.0 Volley raises
		// that retry's timeout from 30 to 60 seconds.
		mEventBus.post(new SynchronizeStartedEvent());
		mRequestQueue.add(req);
	}

	/**
	 * Downloads one script body into mRouteAnalysisJS; on error the entry keeps its null value and
	 * no event is posted.
	 */
	private void fetchRouteAnalysisJS(final String url) {
		if (mSessionManager == null || mSessionManager.getAuthentication() == null) {
			Log.d(LOG_TAG, "Not authenticated.");
			return;
		}
		if (url == null) {
			Log.w(LOG_TAG, "Load is null, cannot fetch routeAnalysisJavascript");
			return;
		}
		Log.d(LOG_TAG, "Requesting js from: " + url);
		StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mRouteAnalysisJS.put(url, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(LOG_TAG, "Got error: " + error.toString());
			}
		}) {
			// Volley calls this when sending the request; the session token is added only when the
			// script URL has the base URL's origin, so scripts on other hosts are requested
			// without it.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = UserAgent.createHeaders(mConfig);
				if (sharesOriginWithBaseUrl(url)) {
					headers.put("Authorization", "Token token=" + mSessionManager.getAuthentication().getToken());
				}
				headers.put("Accept", "application/json");
				return headers;
			}
		};

		// This request is expected to be a long one, increase timeout and retries
		req.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
		mRequestQueue.add(req);
	}

	/**
	 * Compares scheme and host ignoring case, and compares ports after replacing a missing port
	 * with the scheme default; e.g. an https URL without a port gets 443 and matches an https base
	 * URL on port 443 of the same host. A URL that fails to parse counts as a different origin.
	 */
	private boolean sharesOriginWithBaseUrl(String url) {
		try {
			URL target = new URL(url);
			URL base = new URL(mConfig.getBaseUrl());
			int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
			int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
			return target.getProtocol().equalsIgnoreCase(base.getProtocol())
					&& target.getHost().equalsIgnoreCase(base.getHost())
					&& targetPort == basePort;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Null for a URL not seen in the last sync or whose download has not completed.
	 */
	public String getRouteAnalysisJS(String url) {
		return mRouteAnalysisJS.get(url);
	}

	protected DaoMaster.DevOpenHelper getDatabaseHelper() {
		mSessionManager.logoutIfUnauthenticated();

		return new DaoMaster.DevOpenHelper(mApplication, this.getClass().getPackage().getName(), null);
	}

	/**
	 * If the body lacks loadList the result is null and saveLoads then throws, which
	 * ResponseParser reports as a failed sync.
	 */
	protected List<Load> parseResponse(String result) {
		Gson gson = createGson();
		LoadsContainer container = gson.fromJson(result, LoadsContainer.class);
		return container.loadList;
	}

	/**
	 * Merges by id: stored rows whose load number is in the response get the new JSON, active flag
	 * and sort order after local state is carried over, rows missing from it are deleted with a
	 * LoadDeletedEvent, and ids left in the map are inserted. E.g. stored A, B with response B, C
	 * updates B, deletes A and inserts C.
	 */
	protected void saveLoads(List<Load> loads) {
		Map<String, Load> loadMap = getLoadMap(loads);

		// Associate each existing load with a new copy
		Gson gson = createGson();
		for (com.tordevio.sdk.loads.dao.Load eLoad : mDao.loadAll()) {
			if (loadMap.containsKey(eLoad.getLoadNumber())) {
				Load updatedLoad = loadMap.get(eLoad.getLoadNumber());
				transferStopState(updatedLoad, eLoad);
				eLoad.setJson(gson.toJson(updatedLoad));

				eLoad.setLastUpdated(new Date());
				eLoad.setActive(updatedLoad.getActive());
				eLoad.setSortOrder(updatedLoad.getSort());
				// Update load in db
				mDao.update(eLoad);
				// At the end, only new loads will be left in the map
				loadMap.remove(eLoad.getLoadNumber());
			} else {
				// Load not in list anymore, delete from db
				mDao.delete(eLoad);
				mEventBus.post(new LoadDeletedEvent(eLoad.getLoadNumber()));
			}
		}

		for (Load load : loadMap.values()) {
			com.tordevio.sdk.loads.dao.Load eLoad = new com.tordevio.sdk.loads.dao.Load();
			eLoad.setLastUpdated(new Date());
			eLoad.setJson(gson.toJson(load));
			eLoad.setLoadNumber(load.getId());
			eLoad.setActive(load.getActive());
			eLoad.setSortOrder(load.getSort());
			mDao.insert(eLoad);
		}

		// Update icons
		final int density = mApplication.getResources().getDisplayMetrics().densityDpi;
		HashSet<String> removeDuplicates = new HashSet<String>();
		for (Load l : loads) {
			if (l.getActions() != null) {
				for (Action action : l.getActions()) {
					if (action.getIcon() != null) {
						removeDuplicates.add(action.getIcon().forDensity(density));
					}
				}
			}
			if (l.getConsignee() != null && l.getConsignee().getActions() != null) {
				for (Action action : l.getConsignee().getActions()) {
					if (action.getIcon() != null) {
						removeDuplicates.add(action.getIcon().forDensity(density));
					}
				}
			}
			if (l.getShipper() != null && l.getShipper().getActions() != null) {
				for (Action action : l.getShipper().getActions()) {
					if (action.getIcon() != null) {
						removeDuplicates.add(action.getIcon().forDensity(density));
					}
				}
			}
			if (l.getStops() != null) {
				for (Stop s : l.getStops()) {
					if (s.getActions() != null) {
						for (Action action : s.getActions()) {
							if (action.getIcon() != null) {
								removeDuplicates.add(action.getIcon().forDensity(density));
							}
						}
					}
				}
			}
		}
		mResourceManager.load(Lists.newArrayList(removeDuplicates));
	}

	/**
	 * Joins order numbers into one alternation between word boundaries, e.g. 1001 and 1002 give
	 * \b(1001|1002)\b, with setLength dropping the trailing "|". Null or empty input yields a null
	 * pattern.
	 */
	private Pattern createLoadLinkPattern(List<Load> loads) {
		if (loads == null || loads.size() == 0) {
			Log.d(LOG_TAG, "Cannot build REGEX, loads are null...");
			return null;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("\\b(");
		for (Load l : loads) {
			builder.append(l.getOrderNumber() + "|");
		}
		builder.setLength(builder.length() - 1);
		builder.append(")\\b");
		return Pattern.compile(builder.toString());
	}

	/**
	 * Rewrites the JSON and update time of the stored row whose load number equals the load's id,
	 * on a background thread; active flag, sort order and the in-memory list are unchanged, and an
	 * unknown id changes nothing.
	 */
	public void updateLoad(final Load load) {
		final Gson gson = createGson();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (com.tordevio.sdk.loads.dao.Load eLoad : mDao.loadAll()) {
					if (eLoad.getLoadNumber().equals(load.getId())) {
						Log.d(LOG_TAG, "Updating Load in database.");
						eLoad.setLastUpdated(new Date());
						eLoad.setJson(gson.toJson(load));
						mDao.update(eLoad);
						break;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Log.d(LOG_TAG, "Finished updating load in database.");
			}
		}.execute();
	}

	/**
	 * With duplicate ids the later load replaces the earlier.
	 */
	protected Map<String, Load> getLoadMap(List<Load> loads) {
		Map<String, Load> loadMap = new HashMap<String, Load>();
		for (Load load : loads) {
			loadMap.put(load.getId(), load);
		}
		return loadMap;
	}

	/**
	 * Copies state kept on the device from the stored copy into the downloaded load so a sync does
	 * not reset it. This covers the load's action-triggered value, and for consignee, shipper and
	 * each stop matched by stop number the expanded and weather flags, weather data, routes,
	 * feedback token and action-triggered value. Parts missing on either side are left as
	 * downloaded.
	 */
	private void transferStopState(Load l, com.tordevio.sdk.loads.dao.Load eLoad) {
		Gson gson = createGson();
		Load oldLoad = eLoad.getLoad(gson);
		if (oldLoad.getActionTriggered() != null) {
			Log.d(LOG_TAG, "Transfer action triggered on load: " + oldLoad.getActionTriggered());
		}
		// Copied even when null, so the stored value always replaces whatever the server sent.
		l.setActionTriggered(oldLoad.getActionTriggered());
		
		if (l.consignee != null && oldLoad.consignee != null) {
			l.consignee.setExpanded(oldLoad.consignee.isExpanded());
			l.consignee.setShowWeather(oldLoad.consignee.isShowWeather());
			l.consignee.setWeatherData(oldLoad.consignee.getWeatherData());
			l.consignee.setRoutes(oldLoad.consignee.getRoutes());
			l.consignee.setFeedbackToken(oldLoad.consignee.getFeedbackToken());
			l.consignee.setActionTriggered(oldLoad.consignee.getActionTriggered());
		}

		if (l.shipper != null && oldLoad.shipper != null) {
			l.shipper.setExpanded(oldLoad.shipper.isExpanded());
			l.shipper.setShowWeather(oldLoad.shipper.isShowWeather());
			l.shipper.setWeatherData(oldLoad.shipper.getWeatherData());
			l.shipper.setRoutes(oldLoad.shipper.getRoutes());
			l.shipper.setFeedbackToken(oldLoad.shipper.getFeedbackToken());
			l.shipper.setActionTriggered(oldLoad.shipper.getActionTriggered());
		}

		if (l.getStops() != null && oldLoad.getStops() != null) {
			for (Stop newStop : l.getStops()) {
				Stop oldStop = oldLoad.getStop(newStop.getStopNumber());
				if (oldStop != null) {
					newStop.setExpanded(oldStop.isExpanded());
					newStop.setShowWeather(oldStop.isShowWeather());
					newStop.setWeatherData(oldStop.getWeatherData());
					newStop.setRoutes(oldStop.getRoutes());
					newStop.setFeedbackToken(oldStop.getFeedbackToken());
					newStop.setActionTriggered(oldStop.getActionTriggered());
				}
			}
		}
	}

	public String serializeLoad(Load load) {
		Gson gson = createGson();
		return gson.toJson(load);
	}

	/**
	 * All sync preferences live in a private SharedPreferences file named by the config's client
	 * key, and writes use commit, which saves before returning.
	 */
	protected static boolean hasEverSynced(Context context, IConfig config) {
		SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
		return prefs.getBoolean(HAS_SYNCED, false);
	}

	protected static void setHasEverSynced(Context context, IConfig config, boolean hasSynced) {
		SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(HAS_SYNCED, hasSynced);
		editor.commit();
	}

	protected static void deleteHasEverSynced(Context context, IConfig config) {
		SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(HAS_SYNCED);
		editor.commit();
	}

	private static void setLastSynced(Context context, IConfig config, Date date) {
		SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LOADS_LAST_SYNCED, date.getTime());
		editor.commit();
	}

	public static void deleteLastSynced(Context context, IConfig config) {
		SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(LOADS_LAST_SYNCED);
		editor.commit();
	}

	/**
	 * A missing key reads as 0, and that or any other non-positive stored value yields null.
	 */
	public static java.util.Date getLastSynced(Context context, IConfig config) {
		SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
		long millis = prefs.getLong(LOADS_LAST_SYNCED, 0);
		if (millis > 0) {
			return new Date(millis);
		}
		return null;
	}
}
