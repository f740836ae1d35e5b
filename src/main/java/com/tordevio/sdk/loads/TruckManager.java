package com.tordevio.sdk.loads;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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
import com.tordevio.sdk.loads.dao.Truck;
import com.tordevio.sdk.loads.dao.TruckDao;
import com.tordevio.sdk.loads.event.SynchronizeEndedEvent;
import com.tordevio.sdk.loads.event.SynchronizeStartedEvent;
import com.tordevio.sdk.loads.event.TruckChangedEvent;
import com.tordevio.sdk.loads.event.TruckSynchronizeFailedEvent;
import com.tordevio.sdk.util.FormRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.sdk.util.res.ResourceManager;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * This is the class that manages synchronizing truck info
 *
 */
public class TruckManager {
    /**
     * Log tag: the fully qualified class name.
     */
    private static final String LOG_TAG = TruckManager.class.getName();  // Our log tag

    public static final String TRUCK_LAST_SYNCED = "TRUCK_LAST_SYNCED";  // The last synced time for truck in Shared Prefs
    private static final String SERVICE_PATH = "/truck";  // The path of the truck service

    protected static final String HAS_SYNCED = "HAS_SYNCED_MYTRUCK"; 

    private static int SERVICE_TIMEOUT = 15000;  // The timeout period for the truck service

    @Inject protected RequestQueue mRequestQueue;  // Our request queue via Volley
    @Inject protected ResourceManager mResourceManager;  // For accessing resources within our SDK
    @Inject protected EventBus mEventBus;  // Our event bus for publishing events
    @Inject protected IConfig mConfig;  // Our configuration for API calls
    @Inject protected SessionManager mSessionManager;  // Our session manager for logging out
    
    protected Application mApplication;  // The application that we're starting truck manager for
    protected TruckDao mDao = null;  // Our truck Data Access Object
    protected Truck mTruck;  // The truck that we have saved in local storage
    protected String mLastSynced = "Never";  // The last synced date

    /**
     * Create our truck manager and reset the database
     * 
     * @param context Our application/context
     */
    public TruckManager(Application context) {
        mApplication = context;
        ((InjectingApplication) context).getObjectGraph().inject(this);
        // Opens the database before anything touches mDao. Loaders created later share the DAO
        // built here.
        reset();
        
        // Loads the stored sync time so getLastSynced() shows the saved value right after
        // construction.
        updateLastSynced();
    }
        
    /**
     * Closes the database behind the current DAO before opening a new one. If opening fails, the
     * error is only logged and mDao keeps its previous value.
     */
    public void reset() {
        if (mDao != null) {
            mDao.getSession().getDatabase().close();
        }
        try {
            // getDatabaseHelper() first logs out an unauthenticated session, so that happens
            // before the database opens.
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            mDao = new DaoMaster(db).newSession().getTruckDao();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error in reset() for TruckManager: " + e.getMessage());
        }
    }

    
    /**
     * Call the remote truck service to fetch truck updates
     */
    public void synchronize() {
        fetch();
    }

    /**
     * The AsyncTask for retrieving our truck data from the database
     *
     */
    public static class Loader extends AsyncTaskLoader<Truck> {
        protected IConfig mConfig = null;  // our configuration
        protected TruckDao mDao = null;  //  our data access object
        protected Truck mLastLoaderResult = null;  //  our last truck
        protected long mId;  //  the id of the truck that we're manipulating

        protected Truck mTruck;  // our local truck data cache

        /**
         * Set everything that we need in our truck loader
         * 
         * @param context our application context
         * @param config our configuration for naming
         * @param dao our truck data access object
         * @param id the truck id
         */
        public Loader(Context context, IConfig config, TruckDao dao, long id) {
            super(context);
            mConfig = config;
            mDao = dao;
            mId = id;
        }        
        
        /**
         * Load the database in the background
         */
        @Override 
        public Truck loadInBackground() {
            Log.d(LOG_TAG, "Reading saved Truck from the database...");
            List<Truck> trucks;
            // A positive id selects that truck. Zero or a negative id takes the first row of the
            // unfiltered table.
            if (mId > 0) {
                trucks = mDao.queryBuilder().where(TruckDao.Properties.Id.eq(mId)).list();
            } else {
                 trucks = mDao.queryBuilder().list();
            }

            if (trucks != null && trucks.size() > 0) {
                return trucks.get(0);                
            }
            return null;
        }

        /**
         * After we've loaded our truck from the database, use shared preferences and see if we've ever
         * synced a truck before. If we haven't, deliver null instead of the loaded truck.
         * 
         * @param truck
         */
        @Override
        public void deliverResult(Truck truck) {            
            // Rows present before the first sync are treated as absent. A null truck also ends up
            // as null through the else branch.
            if (!hasEverSynced(getContext(), mConfig) && truck != null) {
                Log.d(LOG_TAG, "Have not synced Truck yet, returning null.");
                mTruck = null;
                mLastLoaderResult = mTruck;
            } else {
                mTruck = truck;
                mLastLoaderResult = truck;
            }

            // The result is kept in mLastLoaderResult even when not started, so onStartLoading can
            // deliver it later.
            if (isStarted()) {
                super.deliverResult(mLastLoaderResult);
            }
        }
        /**
         * Start loading our truck data from the database
         */
        @Override
        protected void onStartLoading() {
            // Hands back the cached truck at once, then reloads anyway so database changes still
            // reach the caller.
            if (mTruck != null && mLastLoaderResult != null)
                deliverResult(mLastLoaderResult);
            forceLoad();
        }
    }
    
    /**
     * Build a Truck Loader that has our config and data access object
     * 
     * @param context our application context
     * @param id our truck id
     * @return a new truck loader
     */
    public Loader createLoader(Context context, Long id) {
        // The loader keeps the DAO current at this moment. A later reset() does not change what an
        // existing loader reads.
        return new Loader(context, mConfig, mDao, id);
    }
    
    /**
     * Drop our truck tables data, repopulate them from our schemas and delete our sync preferences
     */
    public void destroyEverything() {
        // Tables are dropped and recreated, so they exist and are empty afterwards. Clearing both
        // preference keys makes loaders deliver null and shows "Never" until the next sync.
        DaoMaster.dropAllTables(mDao.getDatabase(), true);
        DaoMaster.createAllTables(mDao.getDatabase(), true);
        deleteHasEverSynced(mApplication, mConfig);
        deleteLastSynced(mApplication, mConfig);
    }

    /**
     * Call the truck service to retrieve new data
     * 
     */
    protected void fetch() {
        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        // Dereferences getAuthentication() directly, so fetch needs a current authentication.
        headers.put("Authorization", "Token token=" + mSessionManager.getAuthentication().getToken());
        headers.put("Accept", "application/json");

        // Empty parameters, since the GET sends nothing beyond the headers.
        Map<String, String> params = new HashMap<String, String>();

        String url = mConfig.getBaseUrl() + SERVICE_PATH;

        FormRequest req;
        req = new FormRequest(Request.Method.GET, url, params, headers,
                                              new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(LOG_TAG, "Truck service response: " + response);

                ResponseParser parser = new ResponseParser();
                // Volley calls this on the main thread. Parsing and the database write are handed
                // to a background task.
                parser.execute(response);
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "Error from truck service: " + error.getMessage());
                // Failure posts only this event. No SynchronizeEndedEvent is posted, and the sync
                // flag and time stay unchanged.
                mEventBus.post(new TruckSynchronizeFailedEvent());
            }
        });
        // One retry with multiplier 1.0. Volley adds timeout × multiplier on each retry, so the
        // first attempt waits 15000 ms and the retry waits 30000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(SERVICE_TIMEOUT, 1, 1.0f));

        // Post SynchronizeStartedEvent so we can show the spinner and make the request:
        mEventBus.post(new SynchronizeStartedEvent());
        // The started event goes out before the request is queued, so listeners see it before any
        // ended or failed event.
        mRequestQueue.add(req);

    }

    /**
     * Parser of our truck response
     *
     */
    protected class ResponseParser extends AsyncTask<String, Void, Truck> {
        private boolean mFailed = false;  // Whether parsing or saving threw
        @Override
        protected Truck doInBackground(String... params) {
            Log.d(LOG_TAG, "Parsing Truck response: " + params);
            Truck truck = null;
            try {
                truck = parseResponse(params[0]);
                Log.d(LOG_TAG, "Truck parsed.");
                // If Gson yields null (for example from an empty body), saveTruck deletes every
                // stored row. Errors from either step are logged and the sync is reported as
                // failed.
                saveTruck(truck);
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "Encountered exception when saving Truck", e);
                mFailed = true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error parsing or saving Truck.", e);
                mFailed = true;
            }

            // Set only when parsing and saving succeeded, which ends the loader's
            // null-before-first-sync rule.
            if (!mFailed) {
                setHasEverSynced(mApplication, mConfig, true);
            }

            return truck;
        }

        @Override
        protected void onPostExecute(Truck truck) {
            if (mFailed) {
                mEventBus.post(new TruckSynchronizeFailedEvent());
                return;
            }
            if (truck != null) {
                Log.d(LOG_TAG, "Parsed Truck.");
            } else {
                Log.w(LOG_TAG, "Null Truck!");
            }
            // May set null, which makes isLoaded() false.
            mTruck = truck;
            setHasEverSynced(mApplication, mConfig, true);
            // The timestamp is "now" for every response that was parsed and saved without error.
            setLastSynced(mApplication, mConfig, new Date());
            updateLastSynced();
            // SynchronizeEndedEvent is always posted before TruckChangedEvent.
            mEventBus.post(new SynchronizeEndedEvent());
            mEventBus.post(new TruckChangedEvent());
        }
    }


    /**
     * Parse the truck we retrieved from the JSON response
     * 
     * @param data our truck json data
     * @return the truck that we've loaded
     */
    protected Truck parseResponse(String data) {
        // Same Gson setup that saveTruck uses to serialize the location.
        Gson gson = LineItem.createGson();
        return gson.fromJson(data, Truck.class);
    }

    /**
     * Save our truck to our Data Access Object
     * 
     * @param fetchedTruck our truck object to save
     */
    protected void saveTruck(Truck fetchedTruck) {
        Gson gson = LineItem.createGson();
        List<Truck> savedTrucks = mDao.loadAll();
        if (savedTrucks != null && savedTrucks.size() > 0) {
            for (Truck truck : savedTrucks) {
                if (fetchedTruck != null) {
                    // Update
                    truck.setSummary(fetchedTruck.getSummary());
                    truck.setName(fetchedTruck.getName());
                    
                    // A missing or JSON-null location is stored as a null string, not as "null".
                    if (fetchedTruck.getLocation() != null && !fetchedTruck.getLocation().isJsonNull()) {
                    	truck.setLocationStr(gson.toJson(fetchedTruck.getLocation()));
                    } else 
                    	truck.setLocationStr(null);
                        
                                        
                    mDao.update(truck);
                    // Evicts the row from the DAO's identity cache, so the next query reads the
                    // updated values from the database.
                    mDao.unload(truck.getId());
                } else {
                    // Delete
                    mDao.delete(truck);
                }
            }
        } else {
            // Insert
            if (fetchedTruck.getLocation() != null && !fetchedTruck.getLocation().isJsonNull()) 
               	fetchedTruck.setLocationStr(gson.toJson(fetchedTruck.getLocation()));
            else
                fetchedTruck.setLocationStr(null);
            mDao.insert(fetchedTruck);
        }
    }

    /**
     * Build the database callback
     * 
     * @return the Helper callback for creating and updating the database
     */
    protected DaoMaster.DevOpenHelper getDatabaseHelper() {
        // Runs on every reset(), including the one in the constructor.
        mSessionManager.logoutIfUnauthenticated();
        // The database name is the package name of the runtime class.
        return new DaoMaster.DevOpenHelper(mApplication, getClass().getPackage().getName(), null);
    }

    /**
     * Determine if the truck has been synchronized at least once
     * 
     * @param context our application context
     * @param config our configuration naming
     * @return true if we've synchronized the truck, false otherwise
     */
    protected static boolean hasEverSynced(Context context, IConfig config) {
        // All sync keys live in a preferences file named by the client key, so each client key has
        // its own sync state.
        SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Application.MODE_PRIVATE);
        return prefs.getBoolean(HAS_SYNCED, false);
    }

    /**
     * Record whether the truck has been synchronized
     * 
     * @param context our application context
     * @param config our configuration naming
     * @param hasSynced if we've synced or not
     */
    protected static void setHasEverSynced(Context context, IConfig config, boolean hasSynced) {
        SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Application.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAS_SYNCED, hasSynced);
        // commit() writes synchronously, so the flag is stored before doInBackground returns.
        editor.commit();
    }

    protected static void deleteHasEverSynced(Context context, IConfig config) {
        SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Application.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(HAS_SYNCED);
        editor.commit();        
    }
    
    /**
     * Update the date when we last synced the truck
     * 
     * @param context our application context
     * @param config our configuration naming
     * @param date the date of the truck sync
     */
    private static void setLastSynced(Context context, IConfig config, Date date) {
        SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Application.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(TRUCK_LAST_SYNCED, date.getTime());
        editor.commit();
    }

    /**
     * Delete the date that we've last synced the truck
     * 
     * @param context our application context
     * @param config our configuration naming
     */
    public static void deleteLastSynced(Context context, IConfig config) {
        SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Application.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(TRUCK_LAST_SYNCED);
        editor.commit();
    }
    
    /**
     * Get the date that we've last synced the truck
     * 
     * @param context our application context
     * @param config our configuration naming
     * @return the last date of synchronization for the truck
     */
    public static Date getLastSynced(Context context, IConfig config) {
        SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Application.MODE_PRIVATE);
        // 0 is the default for a missing key and is treated as never synced.
        long time = prefs.getLong(TRUCK_LAST_SYNCED, 0);
        if (time > 0) {
            return new Date(time);
        }

        return null;
    }

    /**
     * Update the formatted last synchronized date for the truck
     */
    protected void updateLastSynced() {
        Date lastSynced = getLastSynced(mApplication, mConfig);
        // Resets to "Never" first, so a deleted timestamp is not left showing an older value.
        mLastSynced = "Never";
        if (lastSynced != null) {
            // Numeric date plus time, formatted for the device locale.
            mLastSynced = DateUtils.formatDateTime(mApplication, lastSynced.getTime(),
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE |
            DateUtils.FORMAT_SHOW_TIME);
        }
    }

    /**
     * Set the Truck
     * 
     * @param truck to set
     */
    public void setTruck(Truck truck) {
        mTruck = truck;
    }

    /**
     * Determine if truck is loaded
     * 
     * @return true if truck is loaded, false otherwise
     */
    public boolean isLoaded() {
        // True only after setTruck or a sync whose parse gave a truck. Construction does not load
        // one.
        return mTruck != null;
    }

    /**
     * Get the last synchronized date for truck
     * 
     * @return string of the date this truck was synchronized 
     */
    public String getLastSynced() {
        return mLastSynced;
    }

}
