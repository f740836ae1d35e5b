package com.tordevio.app.loads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.android.volley.RequestQueue;
import com.tordevio.app.Application;
import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.databinding.ActivityLoadWorkBinding;
import com.tordevio.app.inmotion.DriverStatusManager;
import com.tordevio.app.inmotion.HOSInfo;
import com.tordevio.app.loads.event.DifficultManeuverSelectedEvent;
import com.tordevio.app.loads.event.RouteAnalysisFinishedEvent;
import com.tordevio.app.loads.event.StopSelectedEvent;
import com.tordevio.app.loads.event.StopStateChangeEvent;
import com.tordevio.app.loads.event.StopUnselectedEvent;
import com.tordevio.app.loads.event.UpdateLoadsEvent;
import com.tordevio.app.loads.event.WeatherStateChangeEvent;
import com.tordevio.app.navigation.NavigationActivity;
import com.tordevio.app.navigation.NavigationOptions;
import com.tordevio.app.navigation.NavigationUtil;
import com.tordevio.app.navigation.RouteLogManager;
import com.tordevio.app.navigation.SearchManager;
import com.tordevio.app.payroll.PaycheckHelper;
import com.tordevio.app.routing.BannedPolygon;
import com.tordevio.app.routing.DifficultManeuver;
import com.tordevio.app.routing.RouteAnalysisResult;
import com.tordevio.app.routing.RouteEvaluator;
import com.tordevio.app.routing.RouteUtil;
import com.tordevio.app.search.Poi;
import com.tordevio.app.search.PoiManager;
import com.tordevio.app.search.SearchConfig;
import com.tordevio.app.search.SearchDialogFragment;
import com.tordevio.app.search.SearchOptions;
import com.tordevio.app.search.event.PoiListReceivedEvent;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.Coordinate;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.loads.event.SynchronizeEndedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.forms.RoutePreference;
import com.tordevio.sdk.messaging.forms.VideoEvent;
import com.tordevio.sdk.util.ImageUtil;
import com.tordevio.sdk.util.Strings;
import com.tordevio.sdk.util.view.ColoredProgressDialog;
import com.tordevio.sdk.util.view.ViewWeightAnimationWrapper;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.CopyrightLogoPosition;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.IconCategory;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapSettings;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapOverlay;
import com.here.android.mpa.mapping.MapOverlayType;
import com.here.android.mpa.mapping.MapPolyline;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.SupportMapFragment;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.DynamicPenalty;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteElement;
import com.here.android.mpa.routing.RouteElements;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Implements DriverStatusManager.Callback to receive HOS updates through updateStatus, and the raw
 * LoaderCallbacks to load the route preferences stored for this load.
 */
public class LoadWorkActivity extends InjectingActionBarDrawerActivity
        implements DriverStatusManager.Callback, LoaderManager.LoaderCallbacks {

    private static final String LOG_TAG = LoadWorkActivity.class.getCanonicalName();
    /**
     * Intent extra holding the id passed to LoadManager.getLoad; onCreate reads it only when the
     * intent carries no data URI.
     */
    public static final String ARG_LOAD_ID = "ARG_LOAD_ID";
    /**
     * Boolean extra. When true, the detail fragment scrolls to the current stop, and after the
     * first route analysis that stop is selected and zoomed once.
     */
    public static final String ARG_SCROLL_TO_CURRENT = "ARG_SCROLL_TO_CURRENT";
    /**
     * Route decision strings stored with each RoutePreference. onLoadFinished treats AVOID as
     * avoid and any other decision as ignore.
     */
    public static final String AVOID = "avoid";
    public static final String IGNORE = "ignore";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both sides must use
     * the same key for each value.
     */
    protected static final String SEARCH_OPTIONS_KEY = "SEARCH_OPTIONS_KEY";
    protected static final String HOS_OPTIONS_KEY = "HOS_OPTIONS_KEY";
    protected static final String STOP_SELECTED_KEY = "STOP_SELECTED_KEY";
    protected static final String MAP_MODE_KEY = "MAP_MODE_KEY";
    protected static final String INCLUDE_LOCATION_KEY = "INCLUDE_LOCATION_KEY";
    protected static final String MAP_STATE_KEY = "MAP_STATE_KEY";
    protected static final String SNACKBAR_DISMISSED_KEY = "SNACKBAR_DISMISSED_KEY";
    /**
     * Fragment tags. getFragment finds the detail fragment by TAG_DETAIL_FRAGMENT, so the tag used
     * in initFragments must match.
     */
    protected static final String TAG_MAP_FRAGMENT = "TAG_MAP_FRAGMENT";
    protected static final String TAG_DETAIL_FRAGMENT = "TAG_DETAIL_FRAGMENT";
    /**
     * Description given to the HOS expiry marker. The tap handler compares marker descriptions
     * against it before it checks stops, maneuvers and POIs.
     */
    private static final String HOS_CIRCLE_DESC = "HOS_CIRCLE_DESC";
    /**
     * Milliseconds between refreshValues runs, so the HOS countdown text is updated every 10
     * seconds while the activity is resumed.
     */
    private static final int REFRESH_INTERVAL = 10000;
    /**
     * Request code that onRequestPermissionsResult matches before it chooses between init and
     * finish.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 101;
    /**
     * Shared 12-hour clock format for HOS expiry times; a Date at 17:05 formats as 5:05 PM.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");

    /**
     * Fallback corridor search radius. It is used for the initial SearchOptions and whenever the
     * current options hold a radius of zero or less.
     */
    private static final int DEFAULT_SEARCH_RADIUS = 1;

    /**
     * Position listener with empty bodies. It is static, so the WeakReference registered with
     * PositioningManager in init keeps pointing at a live object.
     */
    private static PositioningManager.OnPositionChangedListener mapPositionHandler =
            new PositioningManager.OnPositionChangedListener() {
                @Override
                public void onPositionFixChanged(PositioningManager.LocationMethod method,
                                                 PositioningManager.LocationStatus status) {
                }

                @Override
                public void onPositionUpdated(PositioningManager.LocationMethod method,
                                              GeoPosition position, boolean isMapMatched) {
                }
            };

    /**
     * mLoadManager supplies loads, synchronization and the analysis script; mEventBus delivers the
     * onEvent callbacks further down.
     */
    @Inject protected LoadManager mLoadManager;
    @Inject protected SearchManager mSearchManager;
    @Inject protected RouteLogManager mRouteLogManager;
    @Inject protected RequestQueue mRequestQueue;
    @Inject protected EventBus mEventBus;

    /**
     * Data-binding object for activity_load_work; every view reference in this class goes through
     * it.
     */
    private ActivityLoadWorkBinding mBinding;

    /**
     * mLoad and this handler's load are kept in step. onCreate and SynchronizeEndedEvent push the
     * load in, and onActivityResult takes it back after a result the handler has handled.
     */
    protected WorkflowResultHandler mResultHandler;
    /**
     * Stop whose marker is highlighted and whose navigate button is shown; null when nothing is
     * selected. It survives rotation as a stop number in the saved state.
     */
    protected Stop mSelectedStop;
    protected String mLoadId;
    protected Load mLoad;
    /**
     * Created in onResume and cleared in onPause. refreshValues and calculateHOS reschedule only
     * through a non-null handler, so the periodic refresh stops while paused.
     */
    protected Handler mHandler;
    protected Runnable mRefreshValues;
    /**
     * Client and session filled in by mCustomTabsServiceConnection; launchStreetView builds its
     * intent from the session.
     */
    protected CustomTabsClient mClient;
    protected CustomTabsServiceConnection mCustomTabsServiceConnection;
    protected CustomTabsSession mCustomTabsSession;

    /**
     * Blocking progress dialog shown while a map data update runs and cancelled when the update
     * completes.
     */
    private ColoredProgressDialog mDialog;
    private MapLoader.Listener mapLoaderListener;

    /**
     * Map layers: stop markers at z 30, POI markers at z 10, maneuver markers at z 40, and the HOS
     * container for the greyed route past the limit. Each container is reused and emptied rather
     * than re-created.
     */
    private MapContainer mStopContainer, mPoiContainer, mDMContainer, mHosContainer;
    /**
     * Maps each POI marker to its Poi so taps and icon updates can find the data; fetchPois
     * rebuilds it empty each time.
     */
    private HashMap<MapMarker, Poi> mPois;

    /**
     * Screen density, used to turn dp offsets for the info window into pixels and to pick
     * density-specific POI icon URLs.
     */
    private float density = 1;
    private Map map = null;
    private SupportMapFragment mapFragment = null;
    /**
     * Set once the map engine reports success. enableMyLocation, disableMyLocation and zoomToFit
     * touch positioning only after that.
     */
    private boolean initialized = false;
    /**
     * True from an UpdateLoadsEvent request until the next SynchronizeEnded or SynchronizeFailed
     * event, so only a synchronization started here refreshes the fragment.
     */
    private boolean isRefreshing = false;
    private boolean mScrollToCurrent;
    /**
     * Set in onRestoreInstanceState. It makes init call calculateRouteWithDMs directly, and the
     * next route analysis skips saving routes and logs and then clears the flag.
     */
    private boolean isRotation = false;
    /**
     * Marks that the one retry for insufficient map data has been scheduled. calculateRoute()
     * clears it; calculateRouteWithDMs keeps it.
     */
    private boolean isInsufficient = false;
    /**
     * True between onResume and onPause. The bus stays registered until onDestroy, so handlers
     * that touch the map or the selection check this flag first.
     */
    private boolean mIsActive;

    /**
     * Pixel size of the last POI icon downloaded; showPoiInfo scales the tapped marker from it.
     */
    protected Point mPoiSize;

    /**
     * Marker images built once by initImages after the map engine starts. The Start and End
     * variants mark the first and last sorted stops.
     */
    private Image mHOSImage;
    private Image mGPSImage;
    private Image mPoiImage, mPoiImageUnselected;
    private Image mPoiImageStart, mPoiImageStartUnselected;
    private Image mPoiImageEnd, mPoiImageEndUnselected;
    private Image mManeuverWarning, mManeuverIgnored;

    /**
     * Whether the current location is included in the map framing. The menu toggles it, and
     * selecting a stop clears it.
     */
    private boolean mIncludeMyLocation = false;

    /**
     * Layout split shown on phones. getNewState cycles EVEN_SPLIT to MOSTLY_DETAILS to MOSTLY_MAP
     * and back.
     */
    private TripPlannerState mTripState = TripPlannerState.EVEN_SPLIT;
    private MapMode mMapMode = MapMode.MAP;

    /**
     * Last visibility state applied to the POI markers. handlePoiState skips work while it is
     * unchanged, and hidePoiInfo nulls it to force a pass.
     */
    private StopMapActivity.MarkerZoomState mPoiState = StopMapActivity.MarkerZoomState.FULL;

    private MapMarker hosCircle;
    /**
     * Maneuver info window currently shown over the map, or null. A tap that hits nothing else
     * closes it.
     */
    private MapOverlay mInfoWindowOverlay;

    /**
     * Set while the 750 ms layout animation runs; the click handlers ignore taps until it ends.
     */
    private boolean mIsAnimating = false;
    /**
     * Set when the user presses OK on a route error. showRouteError then shows nothing more until
     * Retry, Avoid, Ignore of an avoided maneuver, or new HOS options clears it.
     */
    private boolean mSnackbarDismissed = false;

    /**
     * Created afresh for each full route calculation. It collects the per-leg results, runs the
     * analysis and answers questions about the combined route.
     */
    private RouteEvaluator mRouteEvaluator;
    /**
     * Maneuvers the user chose to avoid. Their banned polygons are added to the routing penalty of
     * every leg; the list is loaded from stored preferences and updated from the info window.
     */
    private ArrayList<DifficultManeuver> mAvoidManeuvers;
    private ArrayList<DifficultManeuver> mIgnoreManeuvers;
    /**
     * Maneuvers flagged by the latest analysis, minus those already avoided once dedupeManeuvers
     * has run.
     */
    private List<DifficultManeuver> mDangerousManeuvers;
    /**
     * Drawn routes keyed by leg index. The TreeMap iterates in ascending leg order, which
     * calculateHOS relies on when it walks the legs.
     */
    private TreeMap<Integer, MapRoute> mRoutes = new TreeMap<>();
    private Snackbar mySnackbar;
    private CoreRouter mRouter;
    private HOSOptions mHOSOptions;
    /**
     * Sum, in seconds, of the travel times of the legs computed so far; it sets each next leg's
     * departure time.
     */
    private long mDuration;
    /**
     * Number of legs, one less than the stop count. routeFinished stops chaining when the next
     * index reaches it.
     */
    private int mRouteCount;
    /**
     * Current POI search settings. An empty layer list means no POI search and the disabled layers
     * icon.
     */
    private SearchOptions mSearchOptions = new SearchOptions(DEFAULT_SEARCH_RADIUS, new ArrayList<>());
    /**
     * Gson set to write NaN and infinite doubles instead of throwing; it reads and writes stored
     * maneuvers and each stop's list of route ids.
     */
    private Gson mGson;

    /**
     * Receives driver status updates. Without a custom duration (durationModified below zero), the
     * HOS end time is shifted by the planned start. With the limit at 15:00, now at 12:00 and a
     * start at 14:00, the time left is 3 h and the end becomes 17:00. Without a start time, the
     * end equals the limit itself.
     */
    @Override
    public void updateStatus(Boolean driving, HOSInfo hosInfo) {
        if (hosInfo != null && hosInfo.getLimitsDrivingRange() != null) {
            if (mHOSOptions.durationModified < 0) {
                Date startTime = new Date();
                if (mHOSOptions.startTime != null) {
                    startTime = mHOSOptions.startTime;
                }

                long millis = hosInfo.getLimitsDrivingRange().getTime() - new Date().getTime();
                mHOSOptions.duration = new Date(startTime.getTime() + millis);
            }

            // The HOS overlay is redrawn only once the map engine has produced a map.
            if (map != null) {
                calculateHOS();
            }
        }

    }

    /**
     * Resolves the load and wires the static UI. The map and fragments are attached later, from
     * onLoadFinished, once the route preferences are known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate()");
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_load_work);
        density = getResources().getDisplayMetrics().density;
        mDialog = new ColoredProgressDialog(this);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Created before the load is known; each branch below hands it the resolved load.
        mResultHandler = new WorkflowResultHandler(this, mLoadManager);

        mGson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

        // Determine which load to show.
        if (getIntent().getData() != null) {
            // A deep link carries the order number as its second path segment, so path segments
            // [x, 1234] yield 1234.
            String orderNumber = getIntent().getData().getPathSegments().get(1);
            mLoad = mLoadManager.getLoadByOrderNumber(orderNumber);
            // An unknown order number leaves both mLoad and mLoadId null.
            mLoadId = mLoad != null ? mLoad.getId() : null;
            mResultHandler.setLoad(mLoad);
        } else if (getIntent().hasExtra(ARG_LOAD_ID)) {
            mLoadId = getIntent().getStringExtra(ARG_LOAD_ID);

            mLoad = mLoadManager.getLoad(mLoadId);
            mResultHandler.setLoad(mLoad);

        } else {
            Log.e(LOG_TAG, "No ARG_LOAD_ID specified.");
        }

        // The title is the load's own title prefix plus its identifier when it has a prefix;
        // otherwise it is the generic label followed by the identifier.
        if (mLoad != null && mLoad.getDisplayIdentifierTitle() != null) {
            setTitle(mLoad.getDisplayIdentifierTitle() + mLoad.getDisplayIdentifier());
        } else if(mLoad == null) {
          setTitle(getString(R.string.label_load_number));
        } else {
          setTitle(getString(R.string.label_load_number)+ mLoad.getDisplayIdentifier());
        }

        // The drawer is set up only on tablets and only on the first creation, not after
        // recreation.
        if (savedInstanceState == null && mIsTablet) {
            setupNavigationDrawer();
        }

        if (mLoad == null) {
            Log.d(LOG_TAG, "Load is null, finishing...");
            finish();
        }

        // On phones, tapping the overview bar moves the split one step through getNewState's
        // cycle.
        if (!mIsTablet) {
            mBinding.mapSection.workOverviewBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "Overview bar clicked.");
                    if (!mIsAnimating) {
                        changeState(null, true);
                    }
                }
            });
        }

        // Binding fields for views that exist only in some layout variants can be null, hence the
        // null checks on the animation button and both spacers.
        if (mBinding.animationButton != null) {
            mBinding.animationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(LOG_TAG, "Animate button clicked.");
                    if (!mIsAnimating) {
                        changeState(null, true);
                    }
                }
            });
        }

        // The spacers are tap targets over the shrunken part of the screen. They start
        // unclickable, and changeStatePortrait or changeStateLandscape enables whichever one
        // applies.
        if (mBinding.mapSpacer != null) {
            mBinding.mapSpacer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "Map spacer clicked.");
                    if (!mIsAnimating) {
                        changeState(TripPlannerState.EVEN_SPLIT, true);
                    }
                }
            });
            mBinding.mapSpacer.setClickable(false);
        }

        if (mBinding.detailsSpacer != null) {
            mBinding.detailsSpacer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "Details spacer clicked.");
                    if (!mIsAnimating) {
                        changeState(TripPlannerState.EVEN_SPLIT, true);
                    }
                }
            });
            mBinding.detailsSpacer.setClickable(false);
        }

        // This always runs, because restored HOS options arrive later in onRestoreInstanceState
        // and replace these defaults. showOnMap defaults on only when a driving limit is known. A
        // null startTime means leaving now, and startStopIndex 0 routes from the first stop.
        if (mHOSOptions == null) {
            HOSInfo hos = mInMotionDetector.getHOS();
            mHOSOptions = new HOSOptions();
            if (hos != null && hos.getLimitsDrivingRange() != null) {
                mHOSOptions.duration = hos.getLimitsDrivingRange();
                mHOSOptions.showOnMap = true;
            } else {
                mHOSOptions.showOnMap = false;
            }
            mHOSOptions.startTime = null;
            mHOSOptions.startStopIndex = 0;
        }

        mBinding.mapSection.workHosBar.showHosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHOSOptions();
            }
        });

        // When the custom tabs service connects, the client is stored, warmed up and given a
        // session for street view launches; a disconnect drops the client.
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
                //Called when the service is connected
                mClient = client;
                mClient.warmup(0L);
                mCustomTabsSession = mClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                //Called when the service is disconnected
                mClient = null;
            }
        };

        // Wraps refreshValues so the same Runnable instance can be posted to mHandler and later
        // removed from it.
        mRefreshValues = new Runnable() {
            @Override
            public void run() {
                refreshValues();
            }
        };
    }

    /**
     * Lets the base drawer activity find this layout's drawer.
     */
    @Override
    protected DrawerLayout getDrawerLayoutView() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    // ------------------------------------------------------------------------------------- //
    // Lifecycle
    // ------------------------------------------------------------------------------------- //

    protected void initFragments() {
        // Runs once, from onLoadFinished while mapFragment is null. It attaches the detail
        // fragment and a new map fragment and gives the map SDK a disk cache folder under the
        // app's external files directory. It then starts the engine through init if location
        // permission is already held, or leaves that to onRequestPermissionsResult.
        mScrollToCurrent = getIntent().getBooleanExtra(ARG_SCROLL_TO_CURRENT, false);
        Log.d(LOG_TAG, "Scroll to current: " + mScrollToCurrent);

        // Attach the load detail fragment onto the activity.
        LoadDetailFragment fragment = LoadDetailFragment.newInstance(mLoad, mScrollToCurrent);
        getSupportFragmentManager().beginTransaction()
                .replace(
                        R.id.load_detail_container,
                        fragment,
                        TAG_DETAIL_FRAGMENT)
                .commit();

        mapFragment = new SupportMapFragment();
        getSupportFragmentManager().beginTransaction()
                .add(mBinding.mapSection.mapContainer.getId(), mapFragment, TAG_MAP_FRAGMENT).commit();

        // The isolated cache pairs a folder with a service name built from the package name. A
        // failure is only logged, and startup continues.
        String id = getApplicationContext().getPackageName() + ".MapService.v3";
        String diskCacheRoot = getApplicationContext().getExternalFilesDir(null) + File.separator + ".here-maps";

        Log.d(LOG_TAG, "setIsolatedDiskCacheRootPath: " + diskCacheRoot + ", " + id);
        if (!MapSettings.setIsolatedDiskCacheRootPath(diskCacheRoot, id)) {
            Log.e(LOG_TAG, "Failed setting map disk cache.");
        }

        if (checkAndRequestPermissions()) {
            init();
        }
    }

    /**
     * Applies the map credentials from the stored identity when present and starts the map engine.
     * Everything in the callback runs only on success; on failure the progress indicator stays and
     * no map is drawn.
     */
    private void init() {
        Authentication identity = Prefs.getIdentity(this);
        ApplicationContext appContext = new ApplicationContext(LoadWorkActivity.this);
        if (identity != null && identity.getHereCredentials() != null) {
            appContext.setAppIdCode(
                    identity.getHereCredentials().appId,
                    identity.getHereCredentials().appCode);
            appContext.setLicenseKey(identity.getHereCredentials().licenseKey);
        }

        appContext.setSdkVersionInCrashStack(false);
        // Cache size comes from remote config through getDiskCacheSize.
        appContext.setDiskCacheSize(getDiskCacheSize());
        mapFragment.init(appContext, new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(Error error) {
                Log.d(LOG_TAG, "onEngineIntializationCompleted(): " + error);
                if (error == Error.NONE) {

                    // retrieve a reference of the map from the map fragment
                    initialized = true;
                    mBinding.mapSection.loadWorkProgress.setVisibility(View.GONE);
                    map = mapFragment.getMap();
                    mapFragment.setCopyrightLogoPosition(CopyrightLogoPosition.BOTTOM_RIGHT);

                    checkForMapUpdates();

                    // Starts in road mode at a fixed wide view at zoom 5; the delayed zoomToStops
                    // below replaces that view.
                    map.setMapScheme(Map.Scheme.TRUCK_DAY);
                    map.setCenter(new GeoCoordinate(39.8282213, -98.5817062), Map.Animation.NONE);
                    map.setZoomLevel(5);
                    map.setProjectionMode(Map.Projection.GLOBE);
                    map.setExtrudedBuildingsVisible(true);
                    map.setLandmarksVisible(true);
                    // Hides the SDK's own POI icons and safety spots so only this screen's markers
                    // show, while keeping truck restriction features and traffic.
                    map.setCartoMarkersVisible(IconCategory.ALL, false);
                    map.setSafetySpotsVisible(false);
                    map.setFleetFeaturesVisible(EnumSet.of(Map.FleetFeature.TRUCK_RESTRICTIONS));
                    map.setTrafficInfoVisible(true);
                    Log.d(LOG_TAG, "Original frame rate: " + Map.getMaximumFps());

                    // Removing the listener before adding it stops a second init from registering
                    // the static listener twice.
                    PositioningManager.getInstance().removeListener(mapPositionHandler);
                    PositioningManager.getInstance().addListener(new WeakReference<>(mapPositionHandler));
                    if (mapFragment.getPositionIndicator() != null) {
                        mapFragment.getPositionIndicator().setVisible(true);
                        mapFragment.getPositionIndicator().setAccuracyIndicatorVisible(true);
                        // Draws the location dot above the stop layer (30) and the maneuver
                        // markers (40 and 45).
                        mapFragment.getPositionIndicator().setZIndex(50);
                    }

                    PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);

                    // The images must exist before any marker is built, so this runs before
                    // addStopsToMap and routing.
                    initImages();
                    mapFragment.getPositionIndicator().setMarker(mGPSImage);

                    if (mapFragment.getMapGesture() != null) {
                        mapFragment.getMapGesture().addOnGestureListener(mMapGestureListener, 1, false);
                    }

                    // After each pan or zoom, POI visibility is re-evaluated unless the POI panel
                    // is open, which keeps the enlarged selected marker as it is.
                    map.addTransformListener(new Map.OnTransformListener() {
                        @Override
                        public void onMapTransformStart() {

                        }

                        @Override
                        public void onMapTransformEnd(MapState mapState) {
                            Log.d(LOG_TAG, "Zoom level: " + mapState.getZoomLevel());
                            if (!isPoiInfoOpen()) {
                                handlePoiState(mapState.getZoomLevel());
                            }
                        }
                    });

                    // Rebuilds the options menu whenever the scheme changes, so the map type item
                    // is drawn again.
                    map.addSchemeChangedListener(new Map.OnSchemeChangedListener() {
                        @Override
                        public void onMapSchemeChanged(String schemeId) {
                            supportInvalidateOptionsMenu();
                        }
                    });

                    mBinding.mapSection.poiInfoCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hidePoiInfo();
                        }
                    });

                    mConversationManager.saveRouteActivity("trip_planner", null);

                    // One router instance is reused for every leg; onDestroy cancels it if it is
                    // still busy.
                    mRouter = new CoreRouter();
                    mRouter.setConnectivity(CoreRouter.Connectivity.ONLINE);

                    addStopsToMap();

                    // Zoom to the stops after a short delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            zoomToStops();
                        }
                    }, 100);

                    // Both paths route every leg; calculateRoute additionally clears the
                    // insufficient-data retry flag.
                    if (isRotation) {
                        calculateRouteWithDMs();
                    } else {
                        calculateRoute();
                    }

                    // Reapplies mMapMode, which after recreation holds the restored mode and may
                    // be satellite.
                    changeMapMode(mMapMode);

                    supportInvalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Handles taps on the map. Markers are told apart by description: first the HOS marker, then
     * stops by stop number, then maneuvers by hash code string, then POIs by marker identity. A
     * tap that hits none of them closes the POI panel, or else the maneuver window. It returns
     * false only when nothing was open, leaving the tap to the map.
     */
    private MapGesture.OnGestureListener mMapGestureListener = new MapGesture.OnGestureListener.OnGestureListenerAdapter() {
        @Override
        public boolean onTapEvent(PointF p) {
            List<ViewObject> viewObjects = map.getSelectedObjects(p);

            Log.d(LOG_TAG, "onTapEvent(): " + viewObjects.size() + " | " + p.x + p.y);
            for (ViewObject viewObj : viewObjects) {
                // Only objects this screen added count; other hits are logged and skipped.
                if (viewObj.getBaseType() == ViewObject.Type.USER_OBJECT) {
                    if (((MapObject) viewObj).getType() == MapObject.Type.MARKER) {

                        MapMarker m = ((MapMarker) viewObj);
                        Log.d(LOG_TAG, "Marker clicked: " + m.getDescription());
                        if (HOS_CIRCLE_DESC.equals(m.getDescription())) {
                            showHOSInfo();
                            return true;
                        } else {
                            Stop s = findStop(((MapMarker) viewObj));
                            if (s != null) {
                                // Tapping the selected stop again unselects it. A new selection
                                // asks for zoom only when the layout is in the even split.
                                if (mSelectedStop != null && mSelectedStop.getStopNumber().equals(s.getStopNumber())) {
                                    onEvent(new StopUnselectedEvent(s.getStopNumber()));
                                } else {
                                    boolean zoom = false;
                                    if (mTripState == TripPlannerState.EVEN_SPLIT) {
                                        zoom = true;
                                    }
                                    onEvent(new StopSelectedEvent(s.getStopNumber(), zoom));
                                }
                                return true;
                            } else {
                                DifficultManeuver dm = findDangerousManeuver((MapMarker) viewObj);
                                if (dm != null) {
                                    Log.d(LOG_TAG, "Found DM: " + dm.getCode());
                                    // Opens the info window for the maneuver, passing the id of
                                    // the route it lies on, then centers on it at zoom 15.
                                    showDangerousManeuverInfo(dm, mRouteEvaluator.findRouteUuid(dm));

                                    map.setCenter(RouteUtil.Companion.converCoordinate(dm.getPosition()), Map.Animation.BOW, 15, map.getOrientation(), map.getTilt());
                                    return true;
                                } else {
                                    Poi poi = findPoi((MapMarker)viewObj);
                                    if (poi != null) {
                                        showPoiInfo(poi);
                                        Log.d(LOG_TAG, "Poi selected: " + poi.getName());
                                        return true;
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(LOG_TAG, "Object: " + viewObj.getClass().getCanonicalName());
                    }
                }
            }

            if (isPoiInfoOpen()) {
                hidePoiInfo();
                return true;
            }

            if (mInfoWindowOverlay != null) {
                hideInfoWindow();
                return true;
            }

            return false;
        }

        @Override
        public boolean onMapObjectsSelected(List<ViewObject> list) {
            return false;
        }

        @Override
        public boolean onLongPressEvent(PointF pointF){
            return false;
        }
    };

    /**
     * Builds the menu from the current fields. The map type title and icon follow mMapMode, and
     * the location icon follows mIncludeMyLocation; both items are hidden while the details take
     * most of the screen. The layers item shows only when the load offers search layers, with the
     * disabled icon while no layer is chosen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.load_work, menu);

        final MenuItem mapTypeItem = menu.findItem(R.id.menu_action_map_type);
        if (mMapMode == MapMode.SATELLITE) {
            mapTypeItem.setTitle("Show Roads");
            mapTypeItem.setIcon(getResources().getDrawable(R.drawable.ic_map));
        } else {
            mapTypeItem.setTitle("Show Satellite");
            mapTypeItem.setIcon(getResources().getDrawable(R.drawable.ic_satellite));
        }

        final MenuItem myLocationItem = menu.findItem(R.id.menu_my_location);
        if (mIncludeMyLocation) {
            myLocationItem.setIcon(getResources().getDrawable(R.drawable.ic_my_location));
        } else {
            myLocationItem.setIcon(getResources().getDrawable(R.drawable.ic_my_location_disabled));
        }

        if (mTripState == TripPlannerState.MOSTLY_DETAILS) {
            mapTypeItem.setVisible(false);
            myLocationItem.setVisible(false);
        } else {
            mapTypeItem.setVisible(true);
            myLocationItem.setVisible(true);
        }

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (mLoad == null || mLoad.getSearchLayers() == null) {
            searchItem.setVisible((false));
        } else {
            searchItem.setVisible(true);

            if (mSearchOptions.getLayers().size() > 0) {
                searchItem.setIcon(getResources().getDrawable(R.drawable.ic_layers));
            } else {
                searchItem.setIcon(getResources().getDrawable(R.drawable.ic_layers_disabled));
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home opens the load list with CLEAR_TOP and a fade. When the screen was opened with the
     * active-loads flag, the flag is forwarded and navigateUpTo is used instead of a plain start.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, LoadListActivity.class);

            // Navigate up to the loads list when it was opened from there.
            if (getIntent().hasExtra("active-loads")) {
                intent.putExtra("active-loads", getIntent().getBooleanExtra("active-loads", true));

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                NavUtils.navigateUpTo(this, intent);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            // The current scheme, not mMapMode, decides the toggle: hybrid truck flips to road,
            // and any other scheme flips to satellite.
            case R.id.menu_action_map_type:
                if (map != null) {
                    if (map.getMapScheme().equals(Map.Scheme.HYBRID_TRUCK_DAY)) {
                        item.setTitle("Show Satellite");
                        item.setIcon(getResources().getDrawable(R.drawable.ic_satellite));
                        changeMapMode(MapMode.MAP);
                    } else {
                        item.setTitle("Show Roads");
                        item.setIcon(getResources().getDrawable(R.drawable.ic_map));
                        changeMapMode(MapMode.SATELLITE);
                    }
                }

                return true;
            // Turning the location off reframes on the selected stop at zoom 15, or else on the
            // route box. Turning it on leaves it on only if zoomToFit found a position.
            case R.id.menu_my_location:
                if (mIncludeMyLocation) {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_my_location_disabled));
                    if (mSelectedStop != null) {
                        zoomToStop(mSelectedStop.getStopNumber(), true);
                    } else {
                        zoomToRoute(mRouteEvaluator.getRouteBox());
                    }
                    mIncludeMyLocation = false;
                } else {
                    mIncludeMyLocation = zoomToFit();
                    if (mIncludeMyLocation) {
                        item.setIcon(getResources().getDrawable(R.drawable.ic_my_location));
                    }
                }
                return true;
            // Breaks rather than returns, so the superclass also sees the search item.
            case R.id.menu_search:
                showSearchDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes up to the list when the active-loads flag is present and is a normal back
     * otherwise; both use a slide-right transition.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(LoadWorkActivity.this, LoadListActivity.class);

        // Navigate up to the loads list when it was opened from there.
        if (getIntent().hasExtra("active-loads")) {
            intent.putExtra("active-loads", getIntent().getBooleanExtra("active-loads", true));
            NavUtils.navigateUpTo(this, intent);
        } else {
            super.onBackPressed();
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Registers for bus events once and re-enables the navigate button that was disabled when
     * navigation started. It also restarts positioning, subscribes to driver status, creates a
     * fresh handler for the periodic refresh and restarts the preference loader.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()");

        mIsActive = true;
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        mBinding.mapSection.routeToStop.setEnabled(true);
        enableMyLocation();

        // Subscribes this activity to updateStatus; onPause removes the subscription.
        mInMotionDetector.getDriverStatusManager().addCallback(this, "LoadWorkActivity()");
        if (!mInMotionDetector.getDriverStatusManager().isActive()) {
            mInMotionDetector.getDriverStatusManager().begin();
        }

        mHandler = new Handler();
        refresh();
    }

    /**
     * Hands the load to LoadManager.updateLoad, carrying the per-stop flags changed through bus
     * events. It then stops the refresh loop, driver status updates and positioning.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsActive = false;

        if (mLoad != null) {
            Log.d(LOG_TAG, "Update load: " + mLoad.isWeatherShown());
            mLoadManager.updateLoad(mLoad);
        }

        // Removing the pending refresh and dropping the handler ends the refreshValues loop,
        // because the loop reposts only through a non-null handler.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRefreshValues);
            mHandler = null;
        }

        mInMotionDetector.getDriverStatusManager().removeCallback(this);

        disableMyLocation();
    }

    /**
     * Releases the workflow handler and cancels any routing call or analysis still running. Only
     * here does the activity leave the event bus.
     */
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        if (mResultHandler != null) {
            mResultHandler.destroy();
            mResultHandler = null;
        }

        if (mRouter != null && mRouter.isBusy()) {
            Log.d(LOG_TAG, "Route in progress, canceling...");
            mRouter.cancel();
        }

        if (mRouteEvaluator != null) {
            mRouteEvaluator.cancel();
        }

        if (mEventBus.isRegistered(this)) {
            mEventBus.unregister(this);
        }

        super.onDestroy();
    }

    /**
     * The drawer exists only on tablets; phones skip the base setup.
     */
    @Override
    protected void setupNavigationDrawer() {
        if (mIsTablet) {
            super.setupNavigationDrawer();
        }
    }

    // ------------------------------------------------------------------------------------- //
    // Saved state for rotation
    // ------------------------------------------------------------------------------------- //

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the selection as a stop number, -1 when nothing is selected, along with the
        // split, snackbar flag, location flag, map mode, HOS options and search options. The HOS
        // and search options go in as parcelables, so those types must stay parcelable.
        Long stopNum = -1L;
        if (mSelectedStop != null) {
            Log.d(LOG_TAG, "Save selected stop: " + mSelectedStop.getStopNumber());
            stopNum = mSelectedStop.getStopNumber();
        }

        savedInstanceState.putLong(STOP_SELECTED_KEY, stopNum);
        savedInstanceState.putString(MAP_STATE_KEY, mTripState.name());
        savedInstanceState.putBoolean(SNACKBAR_DISMISSED_KEY, mSnackbarDismissed);
        savedInstanceState.putBoolean(INCLUDE_LOCATION_KEY, mIncludeMyLocation);
        savedInstanceState.putString(MAP_MODE_KEY, mMapMode.name());
        savedInstanceState.putParcelable(HOS_OPTIONS_KEY, mHOSOptions);
        savedInstanceState.putParcelable(SEARCH_OPTIONS_KEY, mSearchOptions);
        Log.d(LOG_TAG, "On saved: " + mHOSOptions.durationModified);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the fields written by onSaveInstanceState. It runs after onCreate, so the
        // restored HOS options replace the defaults set there. Setting isRotation makes the
        // reroute in init skip saving routes again.
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(LOG_TAG, "onRestoreInstanceState()");

        Long stopNumber = savedInstanceState.getLong(STOP_SELECTED_KEY);
        if (stopNumber != null && mLoad != null) {
            mSelectedStop = mLoad.getStop(stopNumber);
        }

        String tripState = savedInstanceState.getString(MAP_STATE_KEY);
        // Phones reapply the saved split without animation; tablets skip this.
        if (!mIsTablet) {
            changeState(TripPlannerState.create(tripState), false);
        }

        String mapMode = savedInstanceState.getString(MAP_MODE_KEY);
        if (mapMode != null) {
            // Parsed through MapMode.create, which throws on an unknown name.
            mMapMode = MapMode.create(mapMode);
        }

        mSnackbarDismissed = savedInstanceState.getBoolean(SNACKBAR_DISMISSED_KEY, false);
        mIncludeMyLocation = savedInstanceState.getBoolean(INCLUDE_LOCATION_KEY, false);

        mHOSOptions = savedInstanceState.getParcelable(HOS_OPTIONS_KEY);

        mSearchOptions = savedInstanceState.getParcelable(SEARCH_OPTIONS_KEY);

        Log.d(LOG_TAG, "On restore: " + mHOSOptions.durationModified);
        isRotation = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three kinds of result. A video attachment records COMPLETE only when the extra
        // says so, and PARTIAL otherwise. A navigation result opens the stop arrived at and
        // refreshes the stop list. Anything else goes to the workflow handler, and the load is
        // taken back from it when it handled the code.
        Log.d(LOG_TAG, "onActivityResult(): " + requestCode + ", " + resultCode);

        if (requestCode == AttachmentListActivity.VIDEO_ATTACHMENT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String completion = data.getStringExtra("COMPLETION_EXTRA");
                long videoId = data.getLongExtra("VIDEO_ID", 0);
                Log.d(LOG_TAG, "Received result, completion: " + completion + ", " + videoId);

                VideoEvent.Type type = VideoEvent.Type.PARTIAL;
                if ("COMPLETE".equals(completion)) {
                    type = VideoEvent.Type.COMPLETE;
                }

                mConversationManager.saveVideoEvent(videoId, type);
            }
        } else if (requestCode == LoadDetailActivity.NAVIGATION_RESULT_ID) {
            Log.d(LOG_TAG, "Got Navigtaion result:  " + resultCode);
            if (resultCode == RESULT_OK) {
                // A missing extra gives 0, which is then looked up like any other stop number.
                Long stopNumber = data.getLongExtra("STOP_NUMBER_ARRIVED", 0);
                Stop stop = mLoad.getStop(stopNumber);
                if (stop != null) {
                    Log.d(LOG_TAG, "Arrived at stop: " + stopNumber);
                    // With the trip planner on and the map ready, the map switches to hybrid and
                    // the stop is selected with zoom; otherwise the list just scrolls to the stop.
                    if (mLoad.isTripPlannerEnabled() && map != null) {
                        map.setMapScheme(Map.Scheme.HYBRID_DAY);
                        stop.setExpanded(true);
                        onEvent(new StopSelectedEvent(stopNumber, true));
                    } else {
                        stop.setExpanded(true);
                        getFragment().scrollToStop(stopNumber);
                    }
                }
            }

            // A failure to refresh the stop list is logged and ignored, for example when the
            // fragment is not attached.
            try {
                getFragment().getStopListFragment().updateStops(mLoad);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error updating stop: " + e.getMessage());
            }
        } else {
            if (mResultHandler.handle(requestCode, resultCode, data)) {
                mLoad = mResultHandler.getLoad();
                getFragment().updateLoad(mLoad);
            }
        }
    }

    // ------------------------------------------------------------------------------------- //
    // Maps
    // ------------------------------------------------------------------------------------- //

    private int getDiskCacheSize() {
        // Reads the map_disk_cache_size remote config string and parses it as an int. A value that
        // fails to parse leaves 256, which init passes to setDiskCacheSize.
        String sizeString = FirebaseRemoteConfig.getInstance().getString("map_disk_cache_size");
        Log.d(LOG_TAG, "Disk cache size: " + sizeString);
        int cacheSize = 256;

        try {
            cacheSize = Integer.parseInt(sizeString);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Failed parsing disk cache: " + e.getMessage());
        }

        return cacheSize;
    }

    protected void refresh() {
        // Start the route preference loader.
        Log.d(LOG_TAG, "Starting route preferences loader " + Application.ROUTE_PREFERENCE_LOADER_ID);
        // The loader id must match the checks in `onCreateLoader` and `onLoadFinished`.
        getSupportLoaderManager().restartLoader(Application.ROUTE_PREFERENCE_LOADER_ID, null, this);
    }

    /**
     * Stores the mode, so it survives rotation and the menu can show it, then applies the matching
     * truck scheme. The map must already exist.
     */
    private void changeMapMode(MapMode mapMode) {
        mMapMode = mapMode;

        switch (mapMode) {
            case MAP:
                map.setMapScheme(Map.Scheme.TRUCK_DAY);
                break;
            case SATELLITE:
                map.setMapScheme(Map.Scheme.HYBRID_TRUCK_DAY);
                break;
        }
    }

    /**
     * Decodes each marker bitmap from resources once. The HOS marker is the hos_overlay layout
     * rendered into a bitmap, so that layout's look becomes the marker.
     */
    private void initImages(){
        mGPSImage = new Image();
        mPoiImage = new Image();
        mPoiImageUnselected = new Image();
        mPoiImageStart = new Image();
        mPoiImageStartUnselected = new Image();
        mPoiImageEnd = new Image();
        mPoiImageEndUnselected = new Image();
        mManeuverWarning = new Image();
        mManeuverIgnored = new Image();
        mHOSImage = new Image();

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.poi_marker);
        mPoiImage.setBitmap(bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.poi_marker_unselected);
        mPoiImageUnselected.setBitmap(bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.poi_marker_start);
        mPoiImageStart.setBitmap(bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.poi_marker_start_unselected);
        mPoiImageStartUnselected.setBitmap(bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.poi_marker_end);
        mPoiImageEnd.setBitmap(bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.poi_marker_end_unselected);
        mPoiImageEndUnselected.setBitmap(bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_dot);
        mGPSImage.setBitmap(bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.maneuver_warning_map);
        mManeuverWarning.setBitmap(bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.maneuver_warning_ignore);
        mManeuverIgnored.setBitmap(bitmap);

        View hosOverlay = LayoutInflater.from(this).inflate(R.layout.hos_overlay, null, false);
        Bitmap hosBitmap = ImageUtil.getBitmapFromView(hosOverlay);
        mHOSImage.setBitmap(hosBitmap);
    }

    /**
     * Rebuilds every stop marker from the sorted stop list. The icon encodes position and
     * selection: start icon for the first stop, end icon for the last, plain for the rest, each in
     * a selected or unselected form. Stops without a valid coordinate get no marker. The
     * description is the stop number, which findStop matches on tap.
     */
    private void addStopsToMap() {
        if (mStopContainer == null) {
            mStopContainer = new MapContainer();
        } else {
            mStopContainer.removeAllMapObjects();
        }

        // With no load, the container is emptied and not added to the map.
        if (mLoad == null) {
            return;
        }

        List<Stop> stops = mLoad.getSortedStopList();
        if (stops != null) {
            int stopCount = stops.size();
            for (int i = 0; i < stopCount; i++) {
                Stop stop = stops.get(i);

                MapMarker m = new MapMarker();
                m.setDescription(String.valueOf(stop.getStopNumber()));
                if (mSelectedStop != null && mSelectedStop.getStopNumber().equals(stop.getStopNumber())) {
                    // With a single stop, index 0 is checked first, so that stop gets the start
                    // icon.
                    if (i == 0) {
                        m.setIcon(mPoiImageStart);
                    } else if (i == (stopCount - 1)) {
                        m.setIcon(mPoiImageEnd);
                    } else {
                        m.setIcon(mPoiImage);
                    }
                } else {
                    if (i == 0) {
                        m.setIcon(mPoiImageStartUnselected);
                    } else if (i == (stopCount - 1)) {
                        m.setIcon(mPoiImageEndUnselected);
                    } else {
                        m.setIcon(mPoiImageUnselected);
                    }
                }

                GeoCoordinate coord = NavigationUtil.getGeoCoordinate(stop);
                if (coord != null && coord.isValid()) {
                    m.setCoordinate(coord);
                    // Anchors the icon centered horizontally and 88% of the way down, so its lower
                    // point sits on the coordinate; a 40 by 50 icon anchors at (20, 44).
                    m.setAnchorPoint(new PointF(m.getIcon().getWidth() / 2,
                            (float) (m.getIcon().getHeight() * 0.88)));

                    mStopContainer.addMapObject(m);
                } else {
                    Log.i(LOG_TAG, "Stop coordinates are invalid.");
                }

            }
        }
        mStopContainer.setZIndex(30);
        map.addMapObject(mStopContainer);
    }

    /**
     * Draws one MapRoute for each leg that has a result and records it under its leg index; legs
     * without a result leave a gap in the keys.
     */
    private void addRoutesToMap() {
        java.util.Map<Integer, RouteResult> results = mRouteEvaluator.getRouteResults();

        for (Integer index : results.keySet()) {
            RouteResult result = results.get(index);
            if (result != null) {
                Route route = result.getRoute();

                MapRoute mapRoute = new MapRoute(route);
                map.addMapObject(mapRoute);
                mRoutes.put(index, mapRoute);
            }
        }
    }

    /**
     * Starts positioning and shows the location dot, but only once the engine is up and
     * positioning is idle.
     */
    private void enableMyLocation() {
        if (initialized && !PositioningManager.getInstance().isActive()) {
            PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);
            map.getPositionIndicator().setVisible(true);
        }
    }

    /**
     * Stops positioning and hides the dot while paused; it does nothing before the engine is
     * ready.
     */
    private void disableMyLocation() {
        if (initialized) {
            PositioningManager.getInstance().stop();
            map.getPositionIndicator().setVisible(false);
        }
    }

    private void calculateRoute() {
        // Entry point for a fresh calculation. It clears the insufficient-data flag, so one retry
        // is allowed again, then runs the full calculation.
        Log.d(LOG_TAG, "calculateRoute()");
        isInsufficient = false;
        calculateRouteWithDMs();
    }

    private void calculateRouteWithDMs() {
        // Resets everything left from the previous calculation: HOS overlay, POI panel,
        // accumulated duration, error snackbar, evaluator, maneuvers and drawn routes. It
        // refreshes the HOS bar's start time and start stop labels, then starts the leg chain at
        // the HOS start stop.
        Log.d(LOG_TAG, "calculateRouteWithDMs()");
        clearHOS();
        hidePoiInfo();
        mDuration = 0;

        if (mySnackbar != null) {
            mySnackbar.dismiss();
        }

        // The evaluator receives the stored map data version, which checkForMapUpdates keeps
        // current.
        mRouteEvaluator = new RouteEvaluator(this, Prefs.getMapVersion(this));
        mDangerousManeuvers = new ArrayList<>();

        if (mRoutes != null) {
            for (MapRoute r : mRoutes.values()) {
                map.removeMapObject(r);
            }

            mRoutes.clear();
        }

        if (mLoad == null) {
            return;
        }

        List<Stop> stops = mLoad.getSortedStopList();
        // Legs join consecutive sorted stops, so 4 stops give 3 legs.
        mRouteCount =  stops.size() - 1;

        Log.d(LOG_TAG, "Route count: " + mRouteCount + ", starting at: " + mHOSOptions.startStopIndex);

        // A null start time shows the "now" label at the narrower width; a set time shows the
        // formatted time at the wider width.
        if (mHOSOptions.startTime == null) {
            mBinding.mapSection.workHosBar.summaryStartTime.setText(getString(R.string.now));
            mBinding.mapSection.workHosBar.containerStartTime.getLayoutParams().width = (int) getResources().getDimension(R.dimen.start_time_now_width);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mHOSOptions.startTime);

            String time = HOSOptionsDialogFragment.formatter.format(cal.getTime());
            mBinding.mapSection.workHosBar.summaryStartTime.setText(time);
            mBinding.mapSection.workHosBar.containerStartTime.getLayoutParams().width = (int) getResources().getDimension(R.dimen.start_time_width);
        }

        // startStopIndex must be a valid index into the sorted stops.
        mBinding.mapSection.workHosBar.summaryStartFrom.setText(stops.get(mHOSOptions.startStopIndex).getName());

        // Routing needs at least two stops. A single stop only gets framed together with the
        // location, and only when location framing is on.
        if (stops != null && stops.size() > 1) {
            mBinding.mapSection.routeProgress.setVisibility(View.VISIBLE);
            mBinding.mapSection.workOverviewText.setText(getString(R.string.finding_route));
            calculateRoute(mHOSOptions.startStopIndex);
        } else if (stops != null && stops.size() == 1 && mIncludeMyLocation) {
            zoomToFit();
        }
    }

    private void routeFinished(int routeIndex) {
        // Advances the chain after each leg, whether it was routed, failed or skipped. With 4
        // stops (3 legs) and a start index of 1, legs 1 and 2 run; after leg 2 the index becomes
        // 3, which is not below 3, so the analysis begins. The evaluator runs the analysis script
        // supplied by the load manager and finishes with a RouteAnalysisFinishedEvent.
        Log.d(LOG_TAG, "Finished route: " + routeIndex);
        routeIndex++;
        if (routeIndex < mRouteCount) {
            calculateRoute(routeIndex);
        } else {
            // Last route finished, start the analysis.
            Log.d(LOG_TAG, "Finished all routes");
            String javaScript = mLoadManager.getRouteAnalysisJS(mLoad.getRouteAnalysisJavascriptUrl());
            Log.d(LOG_TAG, "JS url: " + mLoad.getRouteAnalysisJavascriptUrl());
            mRouteEvaluator.beginAnalysis(javaScript);
        }
    }

    private void calculateRoute(final int index) {
        // Routes leg index, from sorted stop index to stop index + 1, and reports back through
        // routeFinished. The penalty, options and departure time are rebuilt for every leg.
        Log.d(LOG_TAG, "calculateRoute():" + index);
        List<Stop> stops = mLoad.getSortedStopList();
        final Stop stop = stops.get(index);
        // A fresh penalty for each leg uses optimal traffic handling and bans the areas of every
        // avoided maneuver's polygons.
        DynamicPenalty dp = new DynamicPenalty();

        dp.setTrafficPenaltyMode(Route.TrafficPenaltyMode.OPTIMAL);
        if (mAvoidManeuvers != null) {
            Log.d(LOG_TAG, "Avoids used in route calc: " + mAvoidManeuvers.size());
            for (DifficultManeuver dm : mAvoidManeuvers) {
                if (dm.getBannedPolygons() != null) {
                    for (BannedPolygon bannedPolygon : dm.getBannedPolygons()) {
                        Log.d(LOG_TAG, "Adding banned polygon: " + dm.getId());
                        dp.addBannedArea(RouteUtil.Companion.convertPolygon(bannedPolygon));
                    }
                }
            }
        }
        mRouter.setDynamicPenalty(dp);

        RoutePlan routePlan = new RoutePlan();
        // Truck and route options come from the departure stop, falling back to the load; see
        // getRouteOptions.
        RouteOptions routeOptions = getRouteOptions(stop);

        Date date = new Date();
        Date startTime = (mHOSOptions.startTime != null) ? mHOSOptions.startTime : date;
        // Each leg departs after the earlier legs' travel times. Starting at 08:00 with a first
        // leg of 3600 s, the second leg departs at 09:00.
        Date routeDate = new Date(startTime.getTime() + (mDuration * 1000));
        routeOptions.setTime(routeDate, RouteOptions.TimeType.DEPARTURE);

        Log.d(LOG_TAG, "Route date: " + routeDate.toString() + " - " + mDuration);

        routeOptions.setSpeedProfile(RouteOptions.SpeedProfile.FAST);
        // The departure waypoint is added only when the stop has coordinates.
        if (stop.hasLatLng()) {
            routePlan.addWaypoint(new RouteWaypoint(NavigationUtil.getGeoCoordinate(stop)));
        }


        // Difficult truck turns are disallowed only when the destination stop explicitly asks for
        // it; a null flag allows them.
        final Stop nextStop = stops.get(index + 1);
        if (nextStop.getAvoidDifficultManeuversInInitialRouting() != null &&
                nextStop.getAvoidDifficultManeuversInInitialRouting()) {
            routeOptions.setTruckDifficultTurnsAllowed(false);
        } else {
            routeOptions.setTruckDifficultTurnsAllowed(true);
        }

        Log.d(LOG_TAG, "Setting difficult turns flag: " + routeOptions.isTruckDifficultTurnsAllowed());
        routePlan.setRouteOptions(routeOptions);

        // Both ends need coordinates to route. Otherwise the leg is skipped, and the evaluator
        // records that stops are missing.
        if (nextStop.hasLatLng() && stop.hasLatLng()) {
            routePlan.addWaypoint(new RouteWaypoint(NavigationUtil.getGeoCoordinate(nextStop)));

            // Add Route
            final RouteAnalysisResult analysisResults = new RouteAnalysisResult();
            final RoutePlan thisPlan = routePlan;
            mRouter.calculateRoute(routePlan,
                    new CoreRouter.Listener() {

                        @Override
                        public void onProgress(int i) {
                        }

                        @Override
                        public void onCalculateRouteFinished(List<RouteResult> routeResults, RoutingError routingError) {
                            // A cancelled calculation returns without calling routeFinished, so
                            // the chain ends there.
                            if (routingError == RoutingError.ROUTING_CANCELLED) {
                                Log.d(LOG_TAG, "Route was canceled...");
                                return;
                            }

                            // Only the first insufficient-data error schedules a retry. Once
                            // isInsufficient is set, a repeated error falls through and is stored
                            // like any other result.
                            if (!isInsufficient && routingError == RoutingError.INSUFFICIENT_MAP_DATA) {
                                // Retry the whole calculation once after a delay.
                                Log.d(LOG_TAG, "Insufficient map data, retrying...");

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isInsufficient = true;
                                        calculateRouteWithDMs();
                                    }
                                }, 2000);
                                return;
                            }

                            // Only the first alternative is used. An error without a route still
                            // stores a result with a null route, so the evaluator sees the error.
                            RouteResult result = null;
                            if (routeResults != null && routeResults.size() > 0) {
                                result = routeResults.get(0);

                                // Update the total duration (268435455 selects the whole route).
                                Route route = result.getRoute();
                                mDuration += route.getTtaIncludingTraffic(268435455).getDuration();
                                Log.d(LOG_TAG, "Duration: " + mDuration);

                                try {
                                    // Refresh the next stop's fragment.
                                    getFragment().getStopListFragment().getStopFragment(nextStop.getStopNumber()).updateStop();
                                } catch (Exception e) {
                                    Log.w(LOG_TAG, "Error updating stop: " + e.getMessage());
                                }
                            } else {
                                Log.i(LOG_TAG, "Route list is null: " + routingError);
                            }

                            // Records what the leg was computed with, including the avoid and
                            // ignore lists in effect, for the analysis and the route log.
                            analysisResults.setResults(routingError, result);
                            analysisResults.load = mLoad;
                            analysisResults.stopNumber = nextStop.getStopNumber();
                            analysisResults.isReroute = false;
                            analysisResults.isTrafficRerouteIgnored = false;
                            analysisResults.routePlan = thisPlan;
                            analysisResults.avoidedManeuvers = mAvoidManeuvers;
                            analysisResults.ignoredManeuvers = mIgnoreManeuvers;

                            // Save the results.
                            mRouteEvaluator.addResults(index, analysisResults);

                            routeFinished(index);
                        }
                    });
        } else {
            Log.i(LOG_TAG, "Skipping route segment, no lat/lng");
            mRouteEvaluator.setHasMissingStops(true);
            routeFinished(index);
        }
    }

    private void handlePostRouteUpdates() {
        // Turns the finished analysis into UI in a fixed order. It writes the summary text, then
        // either shows a disconnected-graph error and stops, or draws the routes, maneuvers and
        // POIs. A result that asks for a retry then shows a retry snackbar and stops. Otherwise
        // any fatal message is shown, followed by the HOS bar, the HOS overlay, the framing and
        // the violation message.
        mBinding.mapSection.routeProgress.setVisibility(View.GONE);

        int distance = mRouteEvaluator.getDistance();
        long duration = mRouteEvaluator.getDuration();
        long durationWithTraffic = mRouteEvaluator.getDurationWithTraffic();
        final GeoBoundingBox routeBox = mRouteEvaluator.getRouteBox();

        updateRouteSummary(distance, duration, durationWithTraffic);

        // A route the server rules reject is never drawn.
        if (!mRouteEvaluator.isAllowed()) {
            Log.d(LOG_TAG, "Route is not allowed according to server rules.");
            showRouteError(getString(R.string.error_route_graph_diconnected), false, false);
            return;
        } else {
            addRoutesToMap();
            mDangerousManeuvers = mRouteEvaluator.getDangerousManeuvers();
            addDangerousManeuversToMap();
            getFragment().handleDifficultManeuvers(mDangerousManeuvers, mAvoidManeuvers, mIgnoreManeuvers);
            fetchPois();
        }

        if (mRouteEvaluator.shouldRetry()) {
            showRouteError(getString(R.string.error_route_no_connectivity), true, false);
            return;
        } else {
            String msg = mRouteEvaluator.getFatalErrorMessage();
            if (msg != null) {
                showRouteError(msg, false, false);
            }
        }

        // The HOS bar appears only for a route with positive distance.
        if (distance > 0) {
            mBinding.mapSection.workHosBar.workHosContainer.setVisibility(View.VISIBLE);
        }

        // HOS is drawn when a limit time or a custom duration exists; otherwise the overlay and
        // summary are cleared.
        if (mHOSOptions.duration != null || mHOSOptions.durationModified >= 0) {
            calculateHOS();
        } else {
            clearHOS();
            mBinding.mapSection.workHosBar.hosSummary.setVisibility(View.GONE);
        }

        // Framing priority: the current stop once when requested, then the current location, then
        // the selected stop, then the route box after 500 ms, and last the stops alone after 300
        // ms.
        if (mScrollToCurrent) {
            Log.d(LOG_TAG, "Zoom to current after route calculation...");

            final Stop stop = mLoad.getCurrentStop();
            if (stop != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onEvent(new StopSelectedEvent(stop.getStopNumber(), true));
                    }
                }, 300);
            }
            mScrollToCurrent = false;
        } else if (mIncludeMyLocation) {
            zoomToFit();
        } else if (mSelectedStop != null) {
            Log.d(LOG_TAG, "Triggering selected stop event");
            onEvent(new StopSelectedEvent(mSelectedStop.getStopNumber(), true));
        } else if (distance > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    zoomToRoute(routeBox);
                }
            }, 500);
        } else {
            // Zoom to the stops after a short delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    zoomToStops();
                }
            }, 300);
        }

        boolean hasAvoids = (mAvoidManeuvers != null && mAvoidManeuvers.size() > 0);
        List<String> violations = mRouteEvaluator.getViolations(hasAvoids);
        String warningMessage = mRouteEvaluator.getWarningMessage();
        // There is nothing to report when there are no violations, no dangerous maneuvers and no
        // usable warning text.
        if ((violations == null || violations.size() <= 0) &&
                (mDangerousManeuvers == null || mDangerousManeuvers.size() <= 0) &&
                (!Strings.isValid(warningMessage))) {
            return;
        }

        Log.i(LOG_TAG, "Route violations occurred.");

        boolean fatalManeuvers = (mDangerousManeuvers != null && mDangerousManeuvers.size() > 0);
        String msg = null;
        // Violations are joined with commas. When a warning exists, the short template is used and
        // the warning comes first, followed by a blank line. For violations a and b with warning
        // W, the message is W, a blank line, then the short template filled with "a, b".
        if (violations != null && violations.size() > 0) {
            StringBuilder errorMessage = new StringBuilder();
            for (String violation : violations) {
                if (errorMessage.length() > 0) {
                    errorMessage.append(", ");
                }

                errorMessage.append(violation);
            }

            if (Strings.isValid(warningMessage)) {
                msg = getString(R.string.error_route_violations_short, errorMessage.toString());
            } else {
                msg = getString(R.string.error_route_violations, errorMessage.toString());
            }
        }

        if (Strings.isValid(warningMessage)) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(warningMessage);
            if (msg != null && msg.length() > 0) {
                errorMessage.append("\n\n");
                errorMessage.append(msg);
            }

            msg = errorMessage.toString();
        }

        // The warning icon appears only when dangerous maneuvers exist.
        showRouteError(msg, false, fatalManeuvers);
    }

    private RouteOptions getRouteOptions(Stop stop) {
        // Picks each of truck and route options separately: the stop's value if set, else the
        // load's, else the NavigationOptions default. extractRouteOptions then produces the router
        // options.
        NavigationOptions navigatonOptions = new NavigationOptions();
        if (stop.getTruck() != null) {
            navigatonOptions.truck = stop.getTruck();
        } else if (mLoad.getTruck() != null) {
            navigatonOptions.truck = mLoad.getTruck();
        }

        if (stop.getRouteOptions() != null) {
            navigatonOptions.routeOptions = stop.getRouteOptions();
        } else if (mLoad.getRouteOptions() != null) {
            navigatonOptions.routeOptions = mLoad.getRouteOptions();
        }

        return navigatonOptions.extractRouteOptions();
    }

    private void addPoiToMap(Poi poi) {
        // Adds one POI marker with a blank icon; handleMarker then sets its visibility and may
        // replace the icon once the server icon loads. The description is the POI's hash code, and
        // mPois maps the marker back to the POI.
        MapMarker m = new MapMarker();

        m.setDescription(String.valueOf(poi.hashCode()));
        m.setCoordinate(new GeoCoordinate(poi.getLat(), poi.getLng()));

        // Default to a blank image..
        try {
            Image image = new Image();
            image.setImageResource(R.drawable.blank);
            m.setIcon(image);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to load icon");
        }

        mPoiContainer.addMapObject(m);
        handleMarker(m, poi, mPoiState);

        mPois.put(m, poi);
    }

    private void addDangerousManeuversToMap() {
        // Redraws every maneuver marker: flagged ones with the warning icon at z 40, avoided and
        // ignored ones with the ignored icon at z 45. Deduping first keeps an avoided maneuver
        // from also getting a warning marker.
        Log.d(LOG_TAG, "addDangerousManeuversToMap(): " + mDangerousManeuvers.size());

        if (mDMContainer == null) {
            mDMContainer = new MapContainer();
            mDMContainer.setZIndex(40);
            map.addMapObject(mDMContainer);
        } else {
            mDMContainer.removeAllMapObjects();
        }

        dedupeManeuvers();

        if (mDangerousManeuvers != null) {
            for (DifficultManeuver dm : mDangerousManeuvers) {
                addManeuver(dm, DifficultManeuver.Type.VIEW);
            }
        }

        if (mAvoidManeuvers != null) {
            for (DifficultManeuver dm : mAvoidManeuvers) {
                addManeuver(dm, DifficultManeuver.Type.AVOID);
            }
        }

        if (mIgnoreManeuvers != null) {
            for (DifficultManeuver dm : mIgnoreManeuvers) {
                addManeuver(dm, DifficultManeuver.Type.IGNORE);
            }
        }
    }

    private void addManeuver(DifficultManeuver dm, DifficultManeuver.Type type) {
        // The description is the maneuver's hash code as a string, which findDangerousManeuver and
        // ignoreDifficultManeuver match against.
        Log.d(LOG_TAG, "addManeuver(): " + type + " - " + dm.getId());
        MapMarker m = new MapMarker();

        m.setDescription(String.valueOf(dm.hashCode()));
        if (dm.getPosition() != null) {
            m.setCoordinate(new GeoCoordinate(dm.getPosition().getLat(), dm.getPosition().getLong()));
        } else {
            Log.d(LOG_TAG, "DM position is null.");
        }

        switch (type) {
            case VIEW:
                m.setIcon(mManeuverWarning);
                m.setZIndex(40);
                break;
            default:
                m.setIcon(mManeuverIgnored);
                m.setZIndex(45);
        }

        // Anchors at 94% of width and height, near the icon's lower right corner; a 50 by 50 icon
        // anchors at (47, 47).
        m.setAnchorPoint(new PointF((int) (m.getIcon().getWidth() * .94),
                (int) (m.getIcon().getHeight() * .94)));

        mDMContainer.addMapObject(m);
    }

    private void zoomToStop(Long stopNumber, boolean didSelect) {
        // Centers on the stop with a bow animation, keeping the current orientation and tilt;
        // nothing happens before the map exists.
        Stop stop = mLoad.getStop(stopNumber);
        if (map != null) {
            GeoCoordinate coord = NavigationUtil.getGeoCoordinate(stop);
            // Keep the current zoom level unless the stop was selected.
            double zoomLevel = didSelect ? 15 : map.getZoomLevel();
            Log.d(LOG_TAG, "zoomToStop(): " + zoomLevel);
            map.setCenter(coord, Map.Animation.BOW, zoomLevel, map.getOrientation(), map.getTilt());
        }
    }

    private void zoomToStops() {
        // Frames all stops that have valid coordinates. Two or more points zoom to their bounding
        // box inside the map minus a border margin on each side; a 1080 px wide map with a 40 px
        // margin fits the box into 1000 px. A box with no extent centers at zoom 15 instead. While
        // the map has no usable size, the box is fitted without a viewport. A single point centers
        // at zoom 15, and none leaves the view as is.
        Log.d(LOG_TAG, "zoomToStops()");

        if (mLoad == null) {
            return;
        }

        List<Stop> stops = mLoad.getSortedStopList();
        List<GeoCoordinate> geoCoordinates = new ArrayList<>();
        if (stops != null) {
            for (Stop stop : stops) {
                GeoCoordinate coord = NavigationUtil.getGeoCoordinate(stop);
                if (coord != null && coord.isValid()) {
                    geoCoordinates.add(coord);
                } else {
                    Log.i(LOG_TAG, "Stop coordinates are invalid.");
                }
            }
        }

        if (geoCoordinates.size() > 1) {
            int borderMargin = (int) getResources().getDimension(R.dimen.map_border_margin);
            int mapWidth = map.getWidth() - (borderMargin * 2);
            int mapHeight = map.getHeight() - (borderMargin * 2);
            Log.d(LOG_TAG, "Map width, height: " + mapWidth + ", " + mapHeight + " - margin: " + borderMargin);

            GeoBoundingBox bounds = GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(geoCoordinates);
            if (bounds.isEmpty()) {
                map.setCenter(bounds.getCenter(), Map.Animation.NONE, 15, map.getOrientation(), map.getTilt());
            } else if (mapWidth > 0 && mapHeight > 0) {
                map.zoomTo(GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(geoCoordinates),
                        mapWidth, mapHeight, Map.Animation.NONE, -1);
            } else {
                map.zoomTo(GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(geoCoordinates),
                        Map.Animation.NONE, -1);
            }
        } else if (geoCoordinates.size() == 1) {
            map.setCenter(geoCoordinates.get(0), Map.Animation.BOW, 15, map.getOrientation(), map.getTilt());
        }
    }


    private void zoomToRoute(GeoBoundingBox box) {
        // Fits the route box into the map minus its margins, with animation. A null box falls back
        // to the stops, and a map with no usable size leaves the view unchanged.
        Log.d(LOG_TAG, "zoomToRoute(): " + box);
        if (box == null) {
            zoomToStops();
        } else {
            int borderMargin = (int) getResources().getDimension(R.dimen.map_border_margin);
            int mapWidth = map.getWidth() - (borderMargin * 2);
            int mapHeight = map.getHeight() - (borderMargin * 2);

            if (box != null && mapWidth > 0 && mapHeight > 0) {
                map.zoomTo(box, mapWidth, mapHeight, Map.Animation.BOW, -1);
            }
        }
    }

    private boolean zoomToFit() {
        // Frames the current position with either the selected stop or all stops, and returns
        // whether a position was available; the menu stores that result as mIncludeMyLocation.
        // Without a position, an out-of-service location status offers the system location
        // settings, and any other status shows a toast.
        GeoPosition currentPosition = null;
        if (initialized && PositioningManager.getInstance().isActive()) {
            currentPosition = PositioningManager.getInstance().getLastKnownPosition();
        }

        if (currentPosition != null && currentPosition.isValid()) {
            GeoCoordinate userCoord = currentPosition.getCoordinate();
            Log.d(LOG_TAG, "Found position: " + userCoord.getLatitude() + ", " + userCoord.getLongitude());

            List<GeoCoordinate> geoCoordinates = new ArrayList<>();
            geoCoordinates.add(userCoord);

            if (mSelectedStop != null) {
                GeoCoordinate stopCoord = NavigationUtil.getGeoCoordinate(mSelectedStop);
                if (stopCoord != null && stopCoord.isValid()) {
                    geoCoordinates.add(stopCoord);
                } else {
                    Log.i(LOG_TAG, "Stop coordinates are invalid.");
                }
            } else {
                // Returns true without zooming when the load is missing, so the location toggle
                // still turns on.
                if (mLoad == null) {
                    Log.w(LOG_TAG, "Load is null, skip zoomToFit...");
                    return true;
                }

                List<Stop> stops = mLoad.getSortedStopList();
                if (stops != null) {
                    for (Stop stop : stops) {
                        GeoCoordinate coord = NavigationUtil.getGeoCoordinate(stop);
                        if (coord != null && coord.isValid()) {
                            geoCoordinates.add(coord);
                        } else {
                            Log.i(LOG_TAG, "Stop coordinates are invalid.");
                        }
                    }
                }
            }

            int borderMargin = (int) getResources().getDimension(R.dimen.map_border_margin);
            int mapWidth = map.getWidth() - (borderMargin * 2);
            int mapHeight = map.getHeight() - (borderMargin * 2);
            Log.d(LOG_TAG, "Map size: " + map.getWidth() + ", " + map.getHeight());

            if (mapWidth > 0 && mapHeight > 0) {
                map.zoomTo(GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(geoCoordinates),
                        mapWidth, mapHeight, Map.Animation.LINEAR, -1);
            } else {
                map.zoomTo(GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(geoCoordinates),
                        Map.Animation.LINEAR, -1);
            }

            return true;
        } else {
            PositioningManager.LocationStatus status = null;
            if (initialized) {
                status = PositioningManager.getInstance().getLocationStatus(PositioningManager.LocationMethod.GPS_NETWORK);
            }
            if (status == PositioningManager.LocationStatus.OUT_OF_SERVICE) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.location_disabled_dialog_title))
                        .setMessage(getString(R.string.location_disabled_dialog_message))
                        .setPositiveButton(R.string.nav_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                startActivity(myIntent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                Toast.makeText(this, getString(R.string.unable_to_determine_location), Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }


    private void fetchPois() {
        // Starts a corridor POI search along all drawn legs with the current layers. The results
        // arrive later as a PoiListReceivedEvent, which hides the progress shown here. With no
        // layers, the old POI markers are removed and no search runs; with no routes, nothing is
        // searched.
        mPois = new HashMap<>();
        hidePoiInfo();

        if (mSearchOptions.getLayers().size() == 0) {
            if (mPoiContainer != null) {
                mPoiContainer.removeAllMapObjects();
            }
            return;
        }

        PoiManager mgr = new PoiManager(getApplication());

        if (mRoutes != null && mRoutes.size() > 0) {
            mBinding.mapSection.loadWorkProgress.setVisibility(View.VISIBLE);
            List<Route> routes = new ArrayList<>();
            for (java.util.Map.Entry<Integer, MapRoute> entry : mRoutes.entrySet()) {
                routes.add(entry.getValue().getRoute());
            }

            mgr.corridorSearch(routes, mRouteEvaluator.getRouteIds(), mSearchOptions, mLoadId);
        } else {
            Log.d(LOG_TAG, "Skip poi search");
        }
    }

    private void handlePoiState(double zoomLevel) {

        // The target state here is FULL. The method returns early while mPoiState already equals
        // it, so a full pass runs only after hidePoiInfo nulls the field.
        StopMapActivity.MarkerZoomState zoomState = StopMapActivity.MarkerZoomState.FULL;

        if (mPoiState == zoomState) {
            return;
        }

        mPoiState = zoomState;
        if (mPois == null) {
            return;
        }

        Log.d(LOG_TAG, "Pois to handle: " + mPois.size() + ", " + zoomLevel);

        Log.d(LOG_TAG, "Changing Marker Zoom State: " + zoomState);

        for (MapMarker m : mPois.keySet()) {
            handleMarker(m, mPois.get(m), mPoiState);
        }
    }

    private void handleMarker(MapMarker m, Poi p, StopMapActivity.MarkerZoomState zoomState) {
        // FULL shows the marker and requests its icon when the URL starts with http, which also
        // matches https; HIDDEN hides it. Each FULL pass requests the icon again.
        Log.d(LOG_TAG, "handleMarker: " + zoomState + ", " + p.hashCode());
        switch (zoomState) {
            case FULL:
                m.setVisible(true);

                // Only http icons are fetched from the server.
                if (p.getIcon_url().startsWith("http")) {
                    requestIconFromServer(m, p.getIcon_url());
                }
                break;
            case HIDDEN:
                m.setVisible(false);
                break;
        }
    }

    private Poi findPoi(MapMarker marker) {
        // Looks the marker up by identity in mPois; the result is null when POIs were never
        // fetched or the marker is not a POI.
        Poi poi = null;
        if (mPois != null) {
            poi = mPois.get(marker);
        }

        if (poi == null) {
            Log.d(LOG_TAG, "Unable to find poi: " + marker.getDescription());
        }
        return poi;
    }

    private Stop findStop(MapMarker marker) {
        // Matches the marker description against each stop number in decimal form; the first match
        // wins.
        Stop stop = null;
        List<Stop> stops = mLoad.getSortedStopList();
        for (Stop s : stops) {
            String desc = marker.getDescription();
            if (desc != null && (desc.equals(String.valueOf(s.getStopNumber())))) {
                stop = s;
                break;
            }
        }
        return stop;
    }

    private DifficultManeuver findDangerousManeuver(MapMarker marker) {
        // Searches the flagged, then the ignored, then the avoided maneuvers for a hash code
        // string equal to the marker description, returning the first hit.
        DifficultManeuver dm = null;
        for (DifficultManeuver m: mDangerousManeuvers) {
            if (String.valueOf(m.hashCode()).equals(marker.getDescription())) {
                dm = m;
                break;
            }
        }

        if (dm == null && mIgnoreManeuvers != null) {
            for (DifficultManeuver m: mIgnoreManeuvers) {
                if (String.valueOf(m.hashCode()).equals(marker.getDescription())) {
                    dm = m;
                    break;
                }
            }
        }

        if (dm == null && mAvoidManeuvers != null) {
            for (DifficultManeuver m: mAvoidManeuvers) {
                if (String.valueOf(m.hashCode()).equals(marker.getDescription())) {
                    dm = m;
                    break;
                }
            }
        }

        return dm;
    }

    private void ignoreDifficultManeuver(DifficultManeuver manuever) {
        // Marks a maneuver as ignored. It swaps the marker to the ignored icon, moves the maneuver
        // from the avoid list to the ignore list without duplicates, drops it from the flagged
        // list and pushes the new lists to the detail fragment. It does not reroute; the caller
        // decides whether to.
        List<MapObject> mapObjects = mDMContainer.getAllMapObjects();
        for (MapObject obj: mapObjects) {
            if (obj instanceof MapMarker) {
                MapMarker marker = ((MapMarker)obj);
                if (marker.getDescription().equals(String.valueOf(manuever.hashCode()))) {
                    marker.setIcon(mManeuverIgnored);
                    break;
                }
            }
        }

        if (mIgnoreManeuvers == null) {
            mIgnoreManeuvers = new ArrayList<>();
        }

        if (mAvoidManeuvers != null) {
            mAvoidManeuvers.remove(manuever);
        }

        if (!mIgnoreManeuvers.contains(manuever)) {
            mIgnoreManeuvers.add(manuever);
        }

        mDangerousManeuvers.remove(manuever);
        getFragment().handleDifficultManeuvers(mDangerousManeuvers, mAvoidManeuvers, mIgnoreManeuvers);
    }

    private void showPoiInfo(final Poi poi) {
        // Fills the shared info panel with the POI's name and description and shows Navigate
        // unless the load prevents navigation. Navigate builds a temporary Stop from the POI,
        // using the POI id as the stop number, and disables the route button until onResume.
        mBinding.mapSection.poiInfo.getLayoutParams().width = (int) getResources().getDimension(R.dimen.poi_info_width);
        mBinding.mapSection.poiInfo.setVisibility(View.VISIBLE);
        mBinding.mapSection.poiName.setText(poi.getName());
        mBinding.mapSection.poiAddress.setText(poi.getDescription());

        if (mLoad.isPreventNavigation()) {
            mBinding.mapSection.poiInfoNavigate.setVisibility(View.GONE);
        } else {
            mBinding.mapSection.poiInfoNavigate.setVisibility(View.VISIBLE);
        }

        mBinding.mapSection.poiInfoNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBinding.mapSection.routeToStop.setEnabled(false);
                Stop stop = new Stop();
                stop.setStopNumber(poi.getId());
                stop.setName(poi.getName());
                stop.setAddress(poi.getAddress());
                stop.setCity(poi.getCity());
                stop.setState(poi.getState());
                stop.setPostalCode(poi.getZip());
                stop.setLocation(new Coordinate(String.valueOf(poi.getLat()), String.valueOf(poi.getLng())));

                navigateToStop(stop);
            }
        });

        // The tapped marker gets its icon scaled to 1.3 times the last downloaded icon size, so 40
        // by 40 becomes 52 by 52, centered on the point. Every other marker goes back through FULL
        // handling, which requests its icon again.
        for (MapMarker m : mPois.keySet()) {
            Poi poiInfo = mPois.get(m);
            if (poiInfo.equals(poi)) {
                Bitmap bitmap = m.getIcon().getBitmap();
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (mPoiSize.x * 1.3), (int) (mPoiSize.y * 1.3), true);
                Image image = new Image();
                image.setBitmap(bitmap);
                m.setIcon(image);
                m.setAnchorPoint(new PointF(m.getIcon().getWidth() / 2, m.getIcon().getHeight() / 2));
            } else {
                Log.d(LOG_TAG, "Marker size: " + m.getIcon().getWidth() + "," + m.getIcon().getHeight());
                handleMarker(m, poiInfo, StopMapActivity.MarkerZoomState.FULL);
            }
        }
    }

    private void showDangerousManeuverInfo(DifficultManeuver maneuver, String routeUuid) {
        // Shared by the map tap handler and the DifficultManeuverSelectedEvent handler.
        showInfoWindow(maneuver, routeUuid);
    }

    private void showHOSInfo() {
        // Reuses the POI panel at the HOS width with the HOS title; refreshValues recognizes this
        // mode by that title. The text is the expiry clock time: the start plus the custom
        // duration when one is set, otherwise the limit time. A start of 14:00 with a custom
        // duration of 2 hours shows 4:00 PM.
        mBinding.mapSection.poiInfo.getLayoutParams().width = (int) getResources().getDimension(R.dimen.hos_info_width);
        mBinding.mapSection.poiInfo.setVisibility(View.VISIBLE);
        mBinding.mapSection.poiName.setText(getString(R.string.hos_info_title));
        mBinding.mapSection.poiInfoNavigate.setVisibility(View.GONE);

        handlePoiState(map.getZoomLevel());

        if (mHOSOptions.durationModified >= 0) {
            Date startTime = new Date();
            if (mHOSOptions.startTime != null) {
                startTime = mHOSOptions.startTime;
            }

            Date date = new Date(startTime.getTime() + mHOSOptions.durationModified);
            mBinding.mapSection.poiAddress.setText(formatter.format(date));
        } else if (mHOSOptions.duration != null) {
            mBinding.mapSection.poiAddress.setText(formatter.format(mHOSOptions.duration));
        }
    }

    private boolean isPoiInfoOpen() {
        // The POI panel doubles as the HOS panel, so this is true for either use.
        return mBinding.mapSection.poiInfo.getVisibility() == View.VISIBLE;
    }

    private void hidePoiInfo() {
        // Nulling mPoiState forces handlePoiState to run a full pass, which restores the marker
        // enlarged by showPoiInfo.
        mBinding.mapSection.poiInfo.setVisibility(View.GONE);
        mPoiState = null;
        handlePoiState(map.getZoomLevel());
    }


    private void requestIconFromServer(final MapMarker m, String url) {
        // Downloads the density-specific icon with Picasso. On success it installs the icon
        // centered on the POI and records its size in mPoiSize; a failure keeps the current icon.
        url = ImageUtil.convertImageUrl(density, url);
        final String iconUrl = url;

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Image image = new Image();
                image.setBitmap(bitmap);
                mPoiSize = new Point(bitmap.getWidth(), bitmap.getHeight());
                m.setIcon(image);
                m.setAnchorPoint(new PointF(m.getIcon().getWidth() / 2, m.getIcon().getHeight() / 2));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.d(LOG_TAG, "Failed to load bitmap for icon: " + iconUrl);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        Picasso.with(this).load(iconUrl).into(target);
    }

    // ------------------------------------------------------------------------------------- //
    // Helper methods
    // ------------------------------------------------------------------------------------- //

    public void updateRouteSummary(int distance, long duration, long durationWithTraffic) {

        // Writes the overview text. It is empty for a rejected route or zero distance, a
        // can't-compute message when a stop lacks coordinates, and otherwise the distance and the
        // traffic-aware duration. When traffic adds more than 30 to the free duration, the extra
        // is appended in yellow at three-quarters size; with 3600 and 3700, an extra of 100 is
        // shown.
        if (!mRouteEvaluator.isAllowed()) {
            mBinding.mapSection.workOverviewText.setText("");
        } else if (mRouteEvaluator.hasMissingStops()) {
            mBinding.mapSection.workOverviewText.setText(getString(R.string.unable_to_compute_distance));
        } else if (distance > 0) {
            // Construct the summary comprising the distance, the estimated travel time,
            // and the extra time caused by traffic.
            final StringBuilder builder = new StringBuilder();
            builder.append(NavigationUtil.formatDistance(distance))
                    .append(" ")
                    .append(NavigationUtil.formatDuration(durationWithTraffic));

            final long extra = durationWithTraffic - duration;
            if (extra > 30) {
                builder.append(" ");

                // The spans cover only the appended traffic text, from its start offset to its
                // end.
                final int spanStart = builder.length();
                final String trafficString = getString(R.string.with_traffic, NavigationUtil.formatDuration(extra));

                builder.append(trafficString);

                final SpannableString spanString = new SpannableString(builder.toString());
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.nav_yellow)),
                        spanStart, spanStart + trafficString.length(), 0);

                spanString.setSpan(new RelativeSizeSpan(0.75F),
                        spanStart, spanStart + trafficString.length(), 0);
                mBinding.mapSection.workOverviewText.setText(spanString);
            } else {
                mBinding.mapSection.workOverviewText.setText(builder.toString());
            }
        } else {
            mBinding.mapSection.workOverviewText.setText("");
        }
    }

    public void showRouteError(String msg, boolean showRetry, boolean showWarningIcon) {

        // Shows at most one indefinite snackbar at a time, and none after the user pressed OK
        // until mSnackbarDismissed is cleared. Retry clears the flag and recomputes the route; OK
        // sets the flag.
        if (mySnackbar != null && mySnackbar.isShownOrQueued()) {
            Log.d(LOG_TAG, "Snackbar already shown, skipping");
            return;
        }

        if (mSnackbarDismissed) {
            Log.d(LOG_TAG, "Snackbar dismissed, skipping");
            return;
        }

        mySnackbar =
                Snackbar.make(findViewById(R.id.coordinator_layout), msg, Snackbar.LENGTH_INDEFINITE);

        if (showRetry) {
            mySnackbar.setAction(R.string.nav_retry, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mySnackbar != null) {
                        mySnackbar.dismiss();
                        mySnackbar = null;
                    }
                    mSnackbarDismissed = false;
                    calculateRouteWithDMs();
                }
            });
        } else {
            mySnackbar.setAction(R.string.nav_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSnackbarDismissed = true;
                    if (mySnackbar != null) {
                        mySnackbar.dismiss();
                    }
                }
            });
        }

        // The snackbar's own text view is looked up so the message can use up to 8 lines.
        TextView tv = (TextView) mySnackbar.getView().findViewById(R.id.snackbar_text);
        tv.setMaxLines(8);

        if (showWarningIcon) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maneuver_warning_generic, 0, 0, 0);
            tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dangerous_maneuver_icon_padding));
        } else {
            tv.setCompoundDrawables(null, null, null, null);
        }

        mySnackbar.show();
    }

    private void showRouteToStop(final Stop stop, boolean didSelect) {

        // Centers on the stop and shows the navigate button when the stop has coordinates and
        // allows navigation; otherwise the button is hidden. The button disables itself on click,
        // and onResume enables it again.
        if (stop != null && stop.hasLatLng()) {
            // Update the stop on the map.
            zoomToStop(stop.getStopNumber(), didSelect);

            // Update its button.
            if (!stop.getPreventNavigation()) {
                if (!mIsTablet) {
                    mBinding.mapSection.routeToStop.setText("");
                }
                mBinding.mapSection.routeToStop.setVisibility(View.VISIBLE);
                mBinding.mapSection.routeToStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigateToStop(stop);
                        mBinding.mapSection.routeToStop.setEnabled(false);
                    }
                });
            } else {
                mBinding.mapSection.routeToStop.setVisibility(View.GONE);
            }
        } else {
            mBinding.mapSection.routeToStop.setVisibility(View.GONE);
        }
    }

    public void navigateToStop(Stop stop) {
        // Starts navigation expecting a result. The destination stop and load id travel in a
        // nested bundle under ARG_BUNDLE, and the stop arrived at comes back to the navigation
        // branch of onActivityResult.
        Intent navigation = new Intent(this, NavigationActivity.class);

        Bundle args = new Bundle();
        args.putParcelable("ARG_DESTINATION", stop);

        // Attach the load if there is one.
        if (mLoad != null) {
            args.putString("ARG_LOAD_ID", mLoad.getId());
        }

        navigation.putExtra("ARG_BUNDLE", args);
        Analytics.logEvent(Analytics.LoadsEvent.STOP_LAUNCH_NAVIGATION);

        startActivityForResult(navigation, LoadDetailActivity.NAVIGATION_RESULT_ID);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    // ------------------------------------------------------------------------------------- //
    // Events
    // ------------------------------------------------------------------------------------- //

    public void onEvent(RouteAnalysisFinishedEvent event) {
        // Final step of the routing chain, skipped while paused. Unless the result asks for a
        // retry or the calculation followed a recreation, each analyzed leg's route id is appended
        // to its destination stop and its log is sent. After a recreation the flag is cleared
        // instead, so the next calculation records again.
        if (!mIsActive) {
            return;
        }
        Log.d(LOG_TAG, "RouteAnalysisFinishedEvent()");
        handlePostRouteUpdates();

        if (!mRouteEvaluator.shouldRetry() && !isRotation) {
            for (Integer index : mRouteEvaluator.getAnalysisResults().keySet()) {
                RouteAnalysisResult result = mRouteEvaluator.getAnalysisResults().get(index);
                if (result != null) {
                    addRouteToStop(result.routeId, mLoad.getStop(result.stopNumber));
                }
                mRouteLogManager.sendLogSync(result);
            }
        } else {
            Log.d(LOG_TAG, "Skip saving route, isRotation: " + isRotation);
            isRotation = false;
        }
    }

    public void onEvent(StopStateChangeEvent event) {

        // Copies the fragment's expand or collapse onto the stop; onPause later passes the load to
        // updateLoad.
        Stop stop = mLoad.getStop(event.stopNumber());
        stop.setExpanded(event.isExpanded());
    }

    public void onEvent(WeatherStateChangeEvent event) {
        // Copies the fragment's weather toggle onto the stop, handled the same way as expansion.
        Stop stop = mLoad.getStop(event.stopNumber());
        Log.d(LOG_TAG, "WeatherStateChangeEvent: " + event.stopNumber() + ", " + event.isShown());
        stop.setShowWeather(event.isShown());
    }

    public void onEvent(UpdateLoadsEvent event) {
        // Clears the workflow timer, starts a synchronization and marks it as started here, so the
        // end or failure event updates the screen.
        Log.d(LOG_TAG, "UpdateLoadsEvent.");

        mResultHandler.clearWorkflowTimer();
        mLoadManager.synchronize();
        isRefreshing = true;
    }

    public void onEvent(StopSelectedEvent event) {

        // Selects a stop from the map, the list or an internal call. It clears location framing,
        // syncs the list selection, redraws the stop markers with the selected icon, shows the
        // navigate button and returns the layout to the even split.
        if (!mIsActive) {
            return;
        }

        Log.d(LOG_TAG, "StopSelectedEvent(): " + event.stopNumber() + ", " + event.shouldZoom());
        mSelectedStop = mLoad.getStop(event.stopNumber());
        mIncludeMyLocation = false;

        if (getFragment() != null) {
            getFragment().unselectAllStops();
            getFragment().scrollToStop(event.stopNumber());
            getFragment().selectStop(event.stopNumber());
        }

        addStopsToMap();
        showRouteToStop(mSelectedStop, event.shouldZoom());

        if (mTripState != TripPlannerState.EVEN_SPLIT) {
            changeState(TripPlannerState.EVEN_SPLIT, true);
        }

        supportInvalidateOptionsMenu();
    }

    public void onEvent(StopUnselectedEvent event) {

        // Clears the selection, restores the unselected icons, hides the navigate button and
        // frames the route after 200 ms.
        if (!mIsActive) {
            return;
        }

        Log.d(LOG_TAG, "StopUnselectedEvent(): " + event.stopNumber());
        mSelectedStop = null;

        getFragment().unselectAllStops();
        showRouteToStop(null, true);
        addStopsToMap();

        final GeoBoundingBox routeBox = mRouteEvaluator.getRouteBox();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                zoomToRoute(routeBox);
            }
        }, 200);
    }

    public void onEvent(SynchronizeEndedEvent event) {
        // After a synchronization started here, reloads the load by id and passes it to the
        // handler and the fragment.
        if (isRefreshing) {
            isRefreshing = false;
            Log.d(LOG_TAG, "SynchronizeEndedEvent()");
            mLoad = mLoadManager.getLoad(mLoadId);
            mResultHandler.setLoad(mLoad);
            getFragment().updateLoad(mLoad);
        }
    }

    public void onEvent(SynchronizeFailedEvent event) {
        if (isRefreshing) {
            isRefreshing = false;
            Log.d(LOG_TAG, "SynchronizeFailedEvent()");

            // Still update the load.
            mResultHandler.setLoad(mLoad);
            getFragment().updateLoad(mLoad);
        }
    }

    public void onEvent(PoiListReceivedEvent event) {
        // A null list means the search failed and an empty one means no results; only a non-empty
        // list is drawn, at z 10 below the stops.
        mBinding.mapSection.loadWorkProgress.setVisibility(View.GONE);
        if (mPoiContainer == null) {
            mPoiContainer = new MapContainer();
        } else {
            mPoiContainer.removeAllMapObjects();
        }

        mPoiContainer.setZIndex(10);

        List<Poi> pois = event.getPoiList();
        if (pois == null) {
            Toast.makeText(this, "The selected layers couldn't be loaded at this time.", Toast.LENGTH_LONG).show();
        } else if (pois.size() == 0) {
            Toast.makeText(this, "No search results found.", Toast.LENGTH_LONG).show();
        } else {
            for (Poi poi : pois) {
                addPoiToMap(poi);
            }
            map.addMapObject(mPoiContainer);
        }
    }

    public void onEvent(DifficultManeuverSelectedEvent event) {
        // Opens the maneuver window and centers on the maneuver when it is chosen outside the map,
        // as the tap handler does.
        DifficultManeuver dm = event.getManeuver();
        Log.d(LOG_TAG, "Event DM: " + dm.getCode());
        showDangerousManeuverInfo(dm, mRouteEvaluator.findRouteUuid(dm));
        map.setCenter(RouteUtil.Companion.converCoordinate(dm.getPosition()),
                Map.Animation.BOW, 15, map.getOrientation(), map.getTilt());
    }

    protected LoadDetailFragment getFragment() {
        // Finds the detail fragment by tag; the result is null until the transaction from
        // initFragments has run.
        LoadDetailFragment fragment = (LoadDetailFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_DETAIL_FRAGMENT);

        return fragment;
    }

    private boolean checkAndRequestPermissions() {
        // Returns true only when fine location is granted and no rationale is due. Otherwise it
        // requests the permission and returns false, so init waits for onRequestPermissionsResult.
        int locationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        boolean locationPermissionShowRational = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION");

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (locationPermission != PackageManager.PERMISSION_GRANTED || locationPermissionShowRational) {
            listPermissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION");
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
                    (new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // granted starts true and turns false at the first entry that is not granted, so init
            // runs when no entry is denied; a denial finishes the activity.
            boolean granted = true;
            for (int g : grantResults) {
                if (g != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                init();
            } else {
                Log.d(LOG_TAG, "No permission, finishing...");
                finish();
            }
        }
    }

    // ------------------------------------------------------------------------------------- //
    // State changes (animation, portrait vs landscape)
    // ------------------------------------------------------------------------------------- //

    public void changeState(TripPlannerState newState, boolean animate) {
        // Dispatches on orientation because the two layouts use different weights. A null state
        // means advance to the next state in getNewState's cycle.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            changeStateLandscape(newState, animate);
        } else {
            changeStatePortrait(newState, animate);
        }
    }

    public void changeStatePortrait(TripPlannerState newState, boolean animate) {
        // Sets the weights of the two pairs, map section with map spacer and details spacer with
        // details, each pair summing to 10. The map section gets 9 in MOSTLY_MAP, 3 in
        // MOSTLY_DETAILS and 6 in EVEN_SPLIT. The clickable spacer (the map spacer in MOSTLY_MAP,
        // the details spacer in MOSTLY_DETAILS) returns to the even split through its onCreate
        // listener, and the dominant layer is brought to the front.
        Log.d(LOG_TAG, "Current state: " + mTripState.name());

        View mapSpacer = mBinding.mapSpacer;
        View detailsSpacer = mBinding.detailsSpacer;

        int mapSectionWeight = 0;
        int mapSpacerWeight = 0;
        int detailsSpacerWeight = 0;
        int loadDetailsWeight = 0;

        if (newState == null) {
            newState = getNewState();
        }

        switch (newState) {
            case MOSTLY_MAP:
                mTripState = TripPlannerState.MOSTLY_MAP;
                mapSectionWeight = 9;
                mapSpacerWeight = 1;
                detailsSpacerWeight = 9;
                loadDetailsWeight = 1;
                mapSpacer.setBackgroundColor(getResources().getColor(R.color.trip_planner_overlay));
                detailsSpacer.setBackgroundColor(getResources().getColor(R.color.trip_planner_overlay));
                mapSpacer.setClickable(true);
                detailsSpacer.setClickable(false);
                mBinding.mapLayer.bringToFront();
                break;
            case MOSTLY_DETAILS:
                mTripState = TripPlannerState.MOSTLY_DETAILS;
                mapSectionWeight = 3;
                mapSpacerWeight = 7;
                detailsSpacerWeight = 3;
                loadDetailsWeight = 7;
                mBinding.detailsLayer.bringToFront();
                mapSpacer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                detailsSpacer.setBackgroundColor(getResources().getColor(R.color.trip_planner_overlay));
                mapSpacer.setClickable(false);
                detailsSpacer.setClickable(true);
                break;
            case EVEN_SPLIT:
                mTripState = TripPlannerState.EVEN_SPLIT;
                mapSectionWeight = 6;
                mapSpacerWeight = 4;
                detailsSpacerWeight = 6;
                loadDetailsWeight = 4;
                mapSpacer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                detailsSpacer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mapSpacer.setClickable(false);
                detailsSpacer.setClickable(false);
                break;
        }

        // Menu items depend on the state, so the menu is rebuilt.
        supportInvalidateOptionsMenu();

        Log.d(LOG_TAG, "New state: " + mTripState.name());

        if (animate) {
            animateLayers(mapSectionWeight, mapSpacerWeight, loadDetailsWeight, detailsSpacerWeight);
        } else {
            moveLayers(mapSectionWeight, mapSpacerWeight, loadDetailsWeight, detailsSpacerWeight);
        }
    }

    public void changeStateLandscape(TripPlannerState newState, boolean animate) {
        // Same as portrait but with landscape weights. MOSTLY_MAP gives the map 9 of 10 and the
        // details 5 of 10, MOSTLY_DETAILS gives the map 1 and the details 9, and EVEN_SPLIT sets
        // every weight to 1.
        Log.d(LOG_TAG, "Current state: " + mTripState.name());

        View mapSpacer = mBinding.mapSpacer;
        View detailsSpacer = mBinding.detailsSpacer;

        int mapSectionWeight = 0;
        int mapSpacerWeight = 0;
        int detailsSpacerWeight = 0;
        int loadDetailsWeight = 0;

        if (newState == null) {
            newState = getNewState();
        }

        switch (newState) {
            case MOSTLY_MAP:
                mTripState = TripPlannerState.MOSTLY_MAP;
                mapSectionWeight = 9;
                mapSpacerWeight = 1;
                detailsSpacerWeight = 5;
                loadDetailsWeight = 5;
                mapSpacer.setBackgroundColor(getResources().getColor(R.color.trip_planner_overlay));
                detailsSpacer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mapSpacer.setClickable(true);
                detailsSpacer.setClickable(false);
                mBinding.mapLayer.bringToFront();
                break;
            case MOSTLY_DETAILS:

                mTripState = TripPlannerState.MOSTLY_DETAILS;
                mapSectionWeight = 1;
                mapSpacerWeight = 9;
                detailsSpacerWeight = 1;
                loadDetailsWeight = 9;
                mBinding.detailsLayer.bringToFront();
                mapSpacer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                detailsSpacer.setBackgroundColor(getResources().getColor(R.color.trip_planner_overlay));
                // The overview bar is frozen at its current pixel height while the map section
                // shrinks; EVEN_SPLIT restores wrap content.
                ViewGroup.LayoutParams params = mBinding.mapSection.workOverviewBar.getLayoutParams();
                params.height = mBinding.mapSection.workOverviewBar.getHeight();
                mBinding.mapSection.workOverviewBar.setLayoutParams(params);
                mapSpacer.setClickable(false);
                detailsSpacer.setClickable(true);
                break;
            case EVEN_SPLIT:

                mTripState = TripPlannerState.EVEN_SPLIT;
                mapSectionWeight = 1;
                mapSpacerWeight = 1;
                detailsSpacerWeight = 1;
                loadDetailsWeight = 1;
                mapSpacer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                detailsSpacer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                params = mBinding.mapSection.workOverviewBar.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mBinding.mapSection.workOverviewBar.setLayoutParams(params);
                mapSpacer.setClickable(false);
                detailsSpacer.setClickable(false);
                break;
        }

        supportInvalidateOptionsMenu();

        Log.d(LOG_TAG, "New state: " + mTripState.name() + " - " + mapSectionWeight + ", " + loadDetailsWeight);

        if (animate) {
            animateLayers(mapSectionWeight, mapSpacerWeight, loadDetailsWeight, detailsSpacerWeight);
        } else {
            moveLayers(mapSectionWeight, mapSpacerWeight, loadDetailsWeight, detailsSpacerWeight);
        }
    }

    private void moveLayers(int mapSectionWeight, int mapSpacerWeight, int loadDetailsWeight,
                            int detailsSpacerWeight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBinding.mapSpacer.getLayoutParams();
        params.weight = mapSpacerWeight;
        mBinding.mapSpacer.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) mBinding.detailsSpacer.getLayoutParams();
        params.weight = detailsSpacerWeight;
        mBinding.detailsSpacer.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) mBinding.loadDetailContainer.getLayoutParams();
        params.weight = loadDetailsWeight;
        mBinding.loadDetailContainer.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) mBinding.mapSection.getRoot().getLayoutParams();
        params.weight = mapSectionWeight;
        mBinding.mapSection.getRoot().setLayoutParams(params);
    }

    private void animateLayers(int mapSectionWeight, int mapSpacerWeight, int loadDetailsWeight,
                               int detailsSpacerWeight) {
        // Animates all four weights together from their current values over 750 ms. At the end the
        // same state is applied again without animation, so the final weights are set exactly and
        // taps are accepted again.
        mIsAnimating = true;
        AnimatorSet animatorSet = new AnimatorSet();

        ViewWeightAnimationWrapper weightAnimationWrapper = new ViewWeightAnimationWrapper(mBinding.mapSection.getRoot());
        ObjectAnimator slide = ObjectAnimator.ofFloat(weightAnimationWrapper, "weight", weightAnimationWrapper.getWeight(), mapSectionWeight);

        ViewWeightAnimationWrapper mapSpacerAnimation = new ViewWeightAnimationWrapper(mBinding.mapSpacer);
        ObjectAnimator mapSpacerSlide = ObjectAnimator.ofFloat(mapSpacerAnimation, "weight", mapSpacerAnimation.getWeight(), mapSpacerWeight);

        ViewWeightAnimationWrapper loadDetailsAnimation = new ViewWeightAnimationWrapper(mBinding.loadDetailContainer);
        ObjectAnimator loadDetailsSlide = ObjectAnimator.ofFloat(loadDetailsAnimation, "weight", loadDetailsAnimation.getWeight(), loadDetailsWeight);

        ViewWeightAnimationWrapper detailsSpacerAnimation = new ViewWeightAnimationWrapper(mBinding.detailsSpacer);
        ObjectAnimator detailsSpacerSlide = ObjectAnimator.ofFloat(detailsSpacerAnimation, "weight", detailsSpacerAnimation.getWeight(), detailsSpacerWeight);

        animatorSet.play(slide).with(mapSpacerSlide).with(loadDetailsSlide).with(detailsSpacerSlide);

        animatorSet.setDuration(750);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mIsAnimating = false;
                changeState(mTripState, false);
            }
        });
        animatorSet.start();
    }

    private TripPlannerState getNewState() {
        // Cycle order: EVEN_SPLIT to MOSTLY_DETAILS, MOSTLY_DETAILS to MOSTLY_MAP, MOSTLY_MAP to
        // EVEN_SPLIT.
        TripPlannerState newState = null;
        switch (mTripState) {
            case MOSTLY_DETAILS:
                newState = TripPlannerState.MOSTLY_MAP;
                break;
            case EVEN_SPLIT:
                newState = TripPlannerState.MOSTLY_DETAILS;
                break;
            case MOSTLY_MAP:
                newState = TripPlannerState.EVEN_SPLIT;
                break;
        }

        return newState;
    }

    private void checkForMapUpdates() {
        // Checks for newer map data. The check stores the installed version, which the route
        // evaluator reads. If an update exists, a non-cancelable progress dialog appears after 500
        // ms, the update runs and the new version is stored. The listener removes itself when the
        // update completes or when no update is available.
        Log.d(LOG_TAG, "checkForMapUpdates()");
        mapLoaderListener = new MapLoader.Listener() {
            @Override
            public void onProgress(int i) {

            }

            @Override
            public void onInstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

            }

            @Override
            public void onPerformMapDataUpdateComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
                Log.d(LOG_TAG, "onPerformMapUpdateComplete(): " + resultCode);
                try {
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Error canceling dialog: " + e.getMessage());
                }
                MapLoader.getInstance().removeListener(mapLoaderListener);
            }

            @Override
            public void onGetMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

            }

            @Override
            public void onCheckForUpdateComplete(boolean available, String currMapVersion, String newMapVersion, MapLoader.ResultCode resultCode) {
                Log.d(LOG_TAG, "Map update available: " + available + ", current version: " + currMapVersion);

                String versionStored = Prefs.getMapVersion(LoadWorkActivity.this);
                // Stores the installed version whenever it differs from the saved one, including
                // when none is saved yet.
                if (versionStored == null || !versionStored.equals(currMapVersion)) {
                    Prefs.setMapVersion(LoadWorkActivity.this, currMapVersion);
                }

                if (available) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mDialog.setCancelable(false);
                                mDialog.setMessage("Map data updating, please wait ...");
                                mDialog.show();
                            } catch (Exception e) {
                                Log.w(LOG_TAG, "Error showing update dialog: " + e.getMessage());
                            }
                        }
                    }, 500);

                    MapLoader.getInstance().performMapDataUpdate();
                    // The new version is stored as soon as the update starts, not when it
                    // completes.
                    Prefs.setMapVersion(LoadWorkActivity.this, newMapVersion);
                } else {
                    MapLoader.getInstance().removeListener(mapLoaderListener);
                }
            }

            @Override
            public void onUninstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

            }

            @Override
            public void onInstallationSize(long diskSize, long networkSize) {
                Log.i(LOG_TAG, "Map Uploader installation size: " + diskSize + ", " + networkSize);
            }
        };

        // Register the listener, then check for updates.
        MapLoader mapLoader = MapLoader.getInstance();
        mapLoader.addListener(mapLoaderListener);
        mapLoader.checkForMapDataUpdate();
    }

    private void addRouteToStop(String uuid, Stop stop) {
        // Appends a route id to the stop's JSON string array of route ids, starting a new list
        // when the stop has none: ["a"] plus "b" becomes ["a","b"].
        Type routeListType = new TypeToken<List<String>>(){}.getType();
        List<String> uuids;

        if (stop.getRoutes() != null) {
            uuids = mGson.fromJson(stop.getRoutes(), routeListType);
        } else {
            uuids = new ArrayList<>();
        }

        uuids.add(uuid);
        stop.setRoutes(mGson.toJson(uuids));
    }

    // ------------------------------------------------------------------------------------- //
    // HOS
    // ------------------------------------------------------------------------------------- //

    private void calculateHOS() {
        // Draws how far the route can be driven before the HOS limit. Legs are walked in order,
        // subtracting each leg's traffic-aware duration until the leg where the time runs out.
        // There, a marker goes at the expiry point and the rest of that leg is drawn grey; every
        // later leg is drawn fully grey. With 5000 s left and legs of 3000 s and 4000 s, the first
        // leg leaves 2000 s and the marker lands 2000 s into the second leg.
        Date startTime = new Date();
        if (mHOSOptions.startTime != null) {
            startTime = mHOSOptions.startTime;
        }

        long hosDuration = 0;
        // The custom duration is stored in milliseconds; dividing by 1000 gives seconds comparable
        // with leg durations. Without it, the time left is the limit minus the start.
        if (mHOSOptions.durationModified >= 0) {
            hosDuration = mHOSOptions.durationModified / 1000;
        } else if (mHOSOptions.duration != null) {
            hosDuration = (mHOSOptions.duration.getTime() - startTime.getTime()) / 1000;
        }

        Log.d(LOG_TAG, "calculateHOS(): " + hosDuration);
        // Returns before touching the bar when no leg has been drawn yet.
        if (mRoutes != null && mRoutes.size() == 0) {
            return;
        }

        if (hosDuration <= 0) {
            mBinding.mapSection.workHosBar.hosSummary.setVisibility(View.GONE);
        } else {
            mBinding.mapSection.workHosBar.hosSummary.setVisibility(View.VISIBLE);
        }

        // A custom duration is formatted from milliseconds; otherwise the time from the start, or
        // now, to the limit is formatted as a period.
        if (mHOSOptions.durationModified >= 0) {
            mBinding.mapSection.workHosBar.summaryHos.setText(HOSUtil.formatHOS(mHOSOptions.durationModified));
        } else {
            Date endTime = mHOSOptions.duration;

            DateTime now = new DateTime();
            DateTime start = now;

            if (mHOSOptions.startTime != null) {
                start = new DateTime(mHOSOptions.startTime);
            }

            DateTime end = new DateTime(endTime);
            Period period = new Period(start, end);

            mBinding.mapSection.workHosBar.summaryHos.setText(PaycheckHelper.formatPeriod(period));
        }

        // A limit already reached or passed clears the overlay.
        if (hosDuration <= 0) {
            clearHOS();
            return;
        }

        if (mHOSOptions.showOnMap) {
            if (mHosContainer == null) {
                mHosContainer = new MapContainer();
            }

            // The old overlay is removed and emptied before it is added back, so redraws do not
            // stack polylines.
            clearHOS();
            mHosContainer.removeAllMapObjects();
            map.addMapObject(mHosContainer);

            for (Integer index : mRoutes.keySet()) {
                Route route = mRoutes.get(index).getRoute();

                // 268435455 selects the whole route.
                long legDuration = route.getTtaIncludingTraffic(268435455).getDuration();
                Log.d(LOG_TAG, "calculateHOS(): " + legDuration + ", " + hosDuration);
                if (hosDuration > 0 && hosDuration < legDuration) {
                    // The elements up to hosDuration seconds end at the expiry point, which is the
                    // last coordinate of their last element; the elements after that one form the
                    // grey remainder.
                    RouteElements hosElements = route.getRouteElementsFromDuration(hosDuration);
                    int indexOfLastElement = hosElements.getElements().size() - 1;
                    RouteElement hosElem = hosElements.getElements().get(indexOfLastElement);
                    int hosIndex = hosElements.getElements().indexOf(hosElem);
                    int numberOfPoints = hosElem.getGeometry().size();

                    GeoCoordinate expiryCoord = hosElem.getGeometry().get(numberOfPoints - 1);
                    expiryCoord = new GeoCoordinate(expiryCoord.getLatitude(), expiryCoord.getLongitude());

                    Log.d(LOG_TAG, "HOS expires at: " + expiryCoord.toString() + " on leg: " + index);

                    RouteElements elements = route.getRouteElements();
                    List<GeoCoordinate> coordinates = new ArrayList<>();
                    for (int i = 0; i < elements.getElements().size(); i++) {
                        if (i > hosIndex) {
                            List<GeoCoordinate> geoCoordinates = elements.getElements().get(i).getGeometry();
                            for (GeoCoordinate g : geoCoordinates) {
                                coordinates.add(new GeoCoordinate(g.getLatitude(), g.getLongitude()));
                            }
                        }
                    }

                    if (coordinates.size() > 0) {
                        GeoPolyline polyline = new GeoPolyline(coordinates);
                        MapPolyline routePolyline = new MapPolyline(polyline);
                        routePolyline.setLineColor(Color.LTGRAY);
                        routePolyline.setLineWidth((int) getResources().getDimension(R.dimen.route_width));

                        mHosContainer.setOverlayType(MapOverlayType.ROAD_OVERLAY);
                        mHosContainer.addMapObject(routePolyline);
                    }

                    hosCircle = new MapMarker();
                    hosCircle.setDescription(HOS_CIRCLE_DESC);
                    hosCircle.setCoordinate(expiryCoord);
                    hosCircle.setIcon(mHOSImage);
                    map.addMapObject(hosCircle);
                    // Setting hosDuration to zero sends every later leg through the fully grey
                    // branch.
                    hosDuration = 0;
                } else if (hosDuration > 0) {
                    // Nothing to show...
                    Log.d(LOG_TAG, "No need to show HOS");
                    hosDuration -= legDuration;
                } else {
                    List<GeoCoordinate> coordinates = new ArrayList<>();
                    for (GeoCoordinate g : route.getRouteGeometry()) {
                        coordinates.add(new GeoCoordinate(g.getLatitude(), g.getLongitude()));
                    }

                    GeoPolyline polyline = new GeoPolyline(coordinates);
                    MapPolyline routePolyline = new MapPolyline(polyline);
                    routePolyline.setLineColor(Color.LTGRAY);
                    routePolyline.setLineWidth((int) getResources().getDimension(R.dimen.route_width));

                    mHosContainer.addMapObject(routePolyline);
                }
            }
        } else {
            clearHOS();
        }

        // Schedules the periodic refresh while the activity is resumed.
        if (mHandler != null) {
            mHandler.postDelayed(mRefreshValues, REFRESH_INTERVAL);
        }

        Log.d(LOG_TAG, "Finished calculateHOS()");
    }

    private void clearHOS() {
        // Removes the grey overlay and the expiry marker from the map but keeps the objects, so
        // calculateHOS can reuse the container.
        if (map != null) {
            map.removeMapObject(mHosContainer);

            if (hosCircle != null) {
                map.removeMapObject(hosCircle);
            }
        }
    }

    private void showHOSOptions() {
        // Opens the HOS options dialog with the current options, the driver's limit and the load.
        // On finish the snackbar may show again. A change that needsNewRoute reports as affecting
        // routing triggers a full reroute; any other change only redraws HOS. A failure to show
        // the dialog is logged.
        try {
            FragmentManager fragManager = getFragmentManager();
            hidePoiInfo();

            HOSInfo hos = mInMotionDetector.getHOS();
            Date hosLimit = hos == null ? null : hos.getLimitsDrivingRange();

            // Show the dialog.
            HOSOptionsDialogFragment fragment = HOSOptionsDialogFragment.newInstance(mHOSOptions, hosLimit, mLoad);
            fragment.setHOSOptionsCallback(new HOSOptionsDialogFragment.HOSOptionsCallback() {
                @Override
                public void onHOSOptionsFinished(HOSOptions options) {
                    Log.d(LOG_TAG, "onHOSOptionsFinished(): " + options.startStopIndex);
                    mSnackbarDismissed = false;

                    if (mHOSOptions.needsNewRoute(options)) {
                        mHOSOptions = options;
                        calculateRouteWithDMs();
                    } else {
                        mHOSOptions = options;
                        calculateHOS();
                    }
                }
            });
            fragment.show(fragManager, "fragment_settings");
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error showing route options: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------------------- //
    // Custom Map Overlay
    // ------------------------------------------------------------------------------------- //

    public enum InfoPosition {
        /**
         * Side of the maneuver on which the info window's pointer appears; each side has its own
         * anchor offset in showInfoWindow.
         */
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    private void showInfoWindow(final DifficultManeuver dm, final String routeUuid) {
        // Shows a map-anchored window for a maneuver, with Avoid, Ignore and street view buttons,
        // replacing any open window. Both decisions are saved as route preferences holding the
        // maneuver as JSON and the route id. Avoid moves the maneuver to the avoid list, clears
        // the selection and reroutes around its polygons. Ignore reroutes only when the maneuver
        // had been avoided; otherwise it reframes the route.
        View infoWindow = LayoutInflater.from(this).inflate(R.layout.poi_info_dm, null, false);
        // Consumes touches on the window so they do not reach the map underneath and trigger the
        // tap handler.
        infoWindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        if (mInfoWindowOverlay != null) {
            hideInfoWindow();
        }

        mInfoWindowOverlay = new MapOverlay(infoWindow, RouteUtil.Companion.converCoordinate(dm.getPosition()));

        View infoTop = infoWindow.findViewById(R.id.info_top);
        View infoBottom = infoWindow.findViewById(R.id.info_bottom);
        View infoLeft = infoWindow.findViewById(R.id.info_left);
        View infoRight = infoWindow.findViewById(R.id.info_right);
        TextView label = (TextView) infoWindow.findViewById(R.id.info_label);
        final Button avoid = (Button) infoWindow.findViewById(R.id.info_button_1);
        final Button ignore = (Button) infoWindow.findViewById(R.id.info_button_2);
        final Button view = (Button) infoWindow.findViewById(R.id.info_button_3);
        final String dmJSON = new Gson().toJson(dm);

        label.setText(dm.getDescription());
        avoid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConversationManager.saveRoutePreference(mLoadId, dm.getId(), dmJSON, AVOID,
                        dm.getDescription(), routeUuid);

                if (mAvoidManeuvers == null) {
                    mAvoidManeuvers = new ArrayList<>();
                }

                if (mIgnoreManeuvers != null) {
                    mIgnoreManeuvers.remove(dm);
                }

                // The contains check keeps repeated taps from adding the same maneuver twice.
                if (!mAvoidManeuvers.contains(dm)) {
                    mAvoidManeuvers.add(dm);
                }

                getFragment().handleDifficultManeuvers(mDangerousManeuvers, mAvoidManeuvers, mIgnoreManeuvers);
                mSnackbarDismissed = false;

                if (mSelectedStop != null) {
                    mSelectedStop = null;
                    getFragment().unselectAllStops();
                    showRouteToStop(null, true);
                    addStopsToMap();
                }

                calculateRouteWithDMs();
                hideInfoWindow();
            }
        });

        ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConversationManager.saveRoutePreference(mLoadId, dm.getId(), dmJSON, IGNORE,
                        dm.getDescription(), routeUuid);

                // Whether the maneuver was avoided must be read before ignoreDifficultManeuver
                // removes it from the avoid list.
                boolean wasAvoided = mAvoidManeuvers != null && mAvoidManeuvers.contains(dm);
                ignoreDifficultManeuver(dm);
                hideInfoWindow();

                if (wasAvoided) {
                    mSnackbarDismissed = false;
                    if (mSelectedStop != null) {
                        mSelectedStop = null;
                        getFragment().unselectAllStops();
                        showRouteToStop(null, true);
                        addStopsToMap();
                    }

                    calculateRouteWithDMs();
                } else {
                    zoomToRoute(mRouteEvaluator.getRouteBox());
                }
            }
        });

        Log.d(LOG_TAG, "Streetview: " + dm.getStreetViewUrl());
        boolean chromeInstalled = isChromeInstalled();
        boolean googleMapsInstalled = isGoogleMapsInstalled();
        // Street view is offered only when there is a URL and at least one app that can open it.
        // When the app checked by isGoogleMapsInstalled is present, an explanation dialog comes
        // first; otherwise the URL opens directly in a custom tab.
        if (dm.getStreetViewUrl() == null || (!chromeInstalled && !googleMapsInstalled)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isGoogleMapsInstalled()) {
                        showStreetviewAlert(dm.getStreetViewUrl());
                    } else {
                        launchStreetView(dm.getStreetViewUrl());
                    }
                }
            });
        }

        InfoPosition position = InfoPosition.RIGHT;
        // The window is measured so it has a size before anchoring; the anchor offsets are dp
        // values multiplied by density.
        infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        switch (position) {
            case TOP:
                infoTop.setVisibility(View.VISIBLE);
                mInfoWindowOverlay.setAnchorPoint(new PointF(density * 68, density * 146));
                break;
            case BOTTOM:
                infoBottom.setVisibility(View.VISIBLE);
                mInfoWindowOverlay.setAnchorPoint(new PointF(density * 68, density * -28));
                break;
            case LEFT:
                infoLeft.setVisibility(View.VISIBLE);
                mInfoWindowOverlay.setAnchorPoint(new PointF(density * 170, density * 61));
                break;
            case RIGHT:
                infoRight.setVisibility(View.VISIBLE);
                mInfoWindowOverlay.setAnchorPoint(new PointF(density * -8, density * 77));
                break;
        }

        map.addMapOverlay(mInfoWindowOverlay);
        Log.d(LOG_TAG, "View size: " + infoWindow.getWidth() + ", " + infoWindow.getHeight());
    }

    private void hideInfoWindow() {
        // Removes the overlay and clears the field that the tap handler and showInfoWindow test.
        if (mInfoWindowOverlay != null) {
            map.removeMapOverlay(mInfoWindowOverlay);
            mInfoWindowOverlay = null;
        }
    }

    private void refreshValues() {
        // Refreshes the HOS text periodically. It removes any pending copy of itself and updates
        // the open HOS panel's time. For a limit-based HOS it also updates the remaining period in
        // the bar; a custom duration's bar text stays as calculateHOS wrote it. It reposts itself
        // after 10 s while the handler exists.
        Log.d(LOG_TAG, "refreshValues()");
        if (mHandler != null) {
            mHandler.removeCallbacks(mRefreshValues);
        }

        if (mHOSOptions.durationModified >= 0) {
            Date startTime = mHOSOptions.startTime != null ? mHOSOptions.startTime : new Date();
            Date date = new Date(startTime.getTime() + mHOSOptions.durationModified);
            // The panel is updated only when it shows HOS, which is recognized by its title text.
            if (mBinding.mapSection.poiInfo.getVisibility() == View.VISIBLE
                    && mBinding.mapSection.poiName.getText().equals(getString(R.string.hos_info_title))) {
                mBinding.mapSection.poiAddress.setText(formatter.format(date));
            }
        } else {
            Date endTime = mHOSOptions.duration;

            Date startTime = mHOSOptions.startTime != null ? mHOSOptions.startTime : new Date();
            DateTime start = new DateTime(startTime);

            DateTime end = new DateTime(endTime);
            Period period = new Period(start, end);

            if (mBinding.mapSection.poiInfo.getVisibility() == View.VISIBLE
                    && mBinding.mapSection.poiName.getText().equals(getString(R.string.hos_info_title))) {
                mBinding.mapSection.poiAddress.setText(formatter.format(endTime));
            }

            mBinding.mapSection.workHosBar.summaryHos.setText(PaycheckHelper.formatPeriod(period));
        }

        if (mHandler != null) {
            mHandler.postDelayed(mRefreshValues, REFRESH_INTERVAL);
        }
    }

    // ------------------------------------------------------------------------------------- //
    // Search options
    // ------------------------------------------------------------------------------------- //

    private void showSearchDialog() {
        // Opens the layer search dialog with the load's layers and the current options; the radius
        // falls back to 1 when it is not positive. On finish, the menu is refreshed for the layers
        // icon and the POIs are fetched again.
        try {
            FragmentManager fragManager = getFragmentManager();
            int radius = mSearchOptions.getRadius() > 0 ? mSearchOptions.getRadius() : DEFAULT_SEARCH_RADIUS;

            // Show the dialog.
            SearchDialogFragment fragment = SearchDialogFragment
                    .newInstance(new SearchConfig(radius, mLoad.getSearchLayers()), mSearchOptions);
            fragment.setSearchCallback(new SearchDialogFragment.SearchCallback() {
                @Override
                public void onSearchFinished() {
                    Log.d(LOG_TAG, "onSearchFinished(): " + mSearchOptions.getLayers().size());
                    if (mRoutes != null) {
                        invalidateOptionsMenu();
                        fetchPois();
                    }
                }
            });
            fragment.show(fragManager, "fragment_settings");
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error showing search options: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------------------- //
    // Handling preferences (avoids + ignores)
    // ------------------------------------------------------------------------------------- //

    @Override
    public AsyncTaskLoader<List<RoutePreference>> onCreateLoader(int loaderId, Bundle args) {
        // Only the route preference loader id is handled; that loader reads the preferences stored
        // for this load id.
        if (loaderId != Application.ROUTE_PREFERENCE_LOADER_ID) {
            return null;
        }

        return mConversationManager.createRoutePreferencesLoader(mLoadId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Replaces both maneuver lists with the stored preferences, decoding each from its JSON
        // analysis result. Avoid decisions go to the avoid list and every other decision to the
        // ignore list; a null list keeps the current lists. The first result also attaches the
        // fragments and starts the map, so the first route already uses the stored avoids. Later
        // results only update the lists.
        if (loader.getId() == Application.ROUTE_PREFERENCE_LOADER_ID) {
            List<RoutePreference> prefs = (List<RoutePreference>) data;
            if (prefs != null) {
                Log.d(LOG_TAG, "Found preferences: " + prefs.size());
                if (mAvoidManeuvers != null) {
                    mAvoidManeuvers.clear();
                }
                if (mIgnoreManeuvers != null) {
                    mIgnoreManeuvers.clear();
                }
                for (RoutePreference pref : prefs) {
                    if (AVOID.equals(pref.getRouteDecision())) {
                        Log.d(LOG_TAG, "Adding avoid maneuver");

                        if (mAvoidManeuvers == null) {
                            mAvoidManeuvers = new ArrayList<>();
                        }

                        DifficultManeuver dm = mGson.fromJson(pref.getAnalysisResult(), DifficultManeuver.class);
                        mAvoidManeuvers.add(dm);
                    } else {
                        Log.d(LOG_TAG, "Adding ignore maneuver");

                        if (mIgnoreManeuvers == null) {
                            mIgnoreManeuvers = new ArrayList<>();
                        }

                        DifficultManeuver dm = mGson.fromJson(pref.getAnalysisResult(), DifficultManeuver.class);
                        mIgnoreManeuvers.add(dm);
                    }
                }
            } else {
                Log.d(LOG_TAG, "No preferences found.");
            }

            if (mapFragment == null) {
                initFragments();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    // ------------------------------------------------------------------------------------- //
    // Streetview
    // ------------------------------------------------------------------------------------- //

    private void showStreetviewAlert(final String streetviewUrl) {
        // Asks before leaving for street view, with the app name filled into the message twice;
        // Continue opens the URL in a custom tab.
        final String appName = getString(R.string.app_name);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.streetview_title))
                .setMessage(getString(R.string.streetview_message, appName, appName))
                .setPositiveButton(R.string.streetview_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchStreetView(streetviewUrl);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public boolean isGoogleMapsInstalled()
    {
        try
        {
            // Checks by package name; a missing package throws NameNotFoundException, which
            // becomes false.
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private boolean isChromeInstalled() {
        try {
            // Same package check for the browser that can host the custom tab.
            getPackageManager().getApplicationInfo("com.android.chrome", 0 );
            return true;
        }
        catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void launchStreetView(String streetviewUrl) {
        // Opens the URL in a custom tab tied to the warmed-up session, with a back-arrow close
        // icon and slide animations matching the activity's own transitions.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                .setShowTitle(true)
                .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_black_24dp))
                .setExitAnimations(this, R.anim.slide_in_right, R.anim.slide_out_right)
                .setStartAnimations(this, R.anim.slide_in_left, R.anim.slide_out_left)
                .build();
        customTabsIntent.launchUrl(this, Uri.parse(streetviewUrl));
    }

    private void dedupeManeuvers() {
        // Removes from the flagged list every maneuver whose id matches an avoided one. Matches
        // are collected first and removed afterwards, because removing inside the loop would break
        // the iteration; errors are logged.
        if (mDangerousManeuvers != null && mAvoidManeuvers != null) {
            try {
                List<DifficultManeuver> dedupeList = new ArrayList<>();
                for (DifficultManeuver dm : mDangerousManeuvers) {
                    for (DifficultManeuver dangerousDM : mAvoidManeuvers) {
                        if (dangerousDM.getId().equals(dm.getId())) {
                            dedupeList.add(dm);
                        }
                    }
                }

                for (DifficultManeuver dm : dedupeList) {
                    Log.d(LOG_TAG, "Deduping dm: " + dm.getId());
                    mDangerousManeuvers.remove(dm);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error deduping...", e);
            }
        }
    }

    // ------------------------------------------------------------------------------------- //
    // Utilities
    // ------------------------------------------------------------------------------------- //

    public enum MapMode {
        /**
         * Road or satellite display. changeMapMode maps MAP to the truck day scheme and SATELLITE
         * to the hybrid truck day scheme.
         */
        MAP, SATELLITE;
        /**
         * Converts a saved name back to the enum; any other string, including null, throws
         * IllegalArgumentException.
         */
        public static MapMode create(String mapMode) {
            if (MAP.name().equals(mapMode)) {
                return MAP;
            } else if (SATELLITE.name().equals(mapMode)) {
                return SATELLITE;
            } else {
                throw new IllegalArgumentException("No Enum specified for this string");
            }
        }
    }

    public enum TripPlannerState {
        /**
         * Phone layout splits; their names are saved in the instance state bundle.
         */
        MOSTLY_MAP, MOSTLY_DETAILS, EVEN_SPLIT;
        /**
         * Same strict name lookup as MapMode.create.
         */
        public static TripPlannerState create(String state) {
            if (MOSTLY_MAP.name().equals(state)) {
                return MOSTLY_MAP;
            } else if (MOSTLY_DETAILS.name().equals(state)) {
                return MOSTLY_DETAILS;
            } else if (EVEN_SPLIT.name().equals(state)) {
                return EVEN_SPLIT;
            } else {
                throw new IllegalArgumentException("No Enum specified for this string");
            }
        }
    }
}
