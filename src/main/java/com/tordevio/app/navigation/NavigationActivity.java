/*
 * Runs truck turn-by-turn guidance on a HERE map. It asks for fine location permission, starts the
 * map engine, and then routes to a destination taken from the launching bundle, a text search or a
 * long press. Each calculated route is wrapped in a RouteAnalysisResult and passed to a fresh
 * RouteEvaluator. The evaluator's NavigationRouteAnalysisFinishedEvent comes back over the event
 * bus, and the mIsRerouting and isTrafficReroute flags pick the initial-route, reroute or
 * traffic-reroute handler. Starting guidance swaps the gesture listeners, attaches the
 * NavigationManager listeners, starts the foreground service and sets the application's navigating
 * flag, which the lifecycle, back-key and lock handling read; guidanceStopped undoes these steps.
 * Avoid and ignore decisions come from a loader restarted on every resume, and they feed the
 * banned areas of each route request.
 */
package com.tordevio.app.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import ch.qos.logback.classic.Level;

import com.androidadvance.topsnackbar.TSnackbar;
import com.tordevio.app.Application;
import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.databinding.ActivityNavBinding;
import com.tordevio.app.feedback.FeedbackUtil;
import com.tordevio.app.feedback.GPXTask;
import com.tordevio.app.inmotion.InMotionEvent;
import com.tordevio.app.inmotion.InMotionState;
import com.tordevio.app.navigation.event.NavigationRouteAnalysisFinishedEvent;
import com.tordevio.app.navigation.event.StopNavigationEvent;
import com.tordevio.app.navigation.event.StopServiceEvent;
import com.tordevio.app.routing.BannedPolygon;
import com.tordevio.app.routing.DifficultManeuver;
import com.tordevio.app.routing.RouteAnalysisResult;
import com.tordevio.app.routing.RouteEvaluator;
import com.tordevio.app.routing.RouteUtil;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.forms.RoutePreference;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.SimpleAlert;
import com.tordevio.sdk.util.Strings;
import com.tordevio.sdk.util.view.ColoredProgressDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.IconCategory;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapSettings;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.guidance.LaneInformation;
import com.here.android.mpa.guidance.NavigationManager;
import com.here.android.mpa.guidance.TrafficNotification;
import com.here.android.mpa.guidance.TrafficNotificationInfo;
import com.here.android.mpa.guidance.TrafficWarner;
import com.here.android.mpa.guidance.VoiceCatalog;
import com.here.android.mpa.guidance.VoicePackage;
import com.here.android.mpa.guidance.VoiceSkin;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapProxyObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.OnMapRenderListener;
import com.here.android.mpa.mapping.SupportMapFragment;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.mapping.TrafficEventObject;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.DynamicPenalty;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.search.Location;
import com.here.android.mpa.search.PlaceLink;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.LoggerFactory;

/**
 * Also acts as the permission-result callback that defers init() until location access is granted,
 * and as the loader callback that supplies the route preference lists used for banned areas.
 */
public class NavigationActivity extends InjectingActionBarMotionActivity implements ActivityCompat.OnRequestPermissionsResultCallback, LoaderManager.LoaderCallbacks {

    /**
     * Key of the nested bundle in the launching intent; the load id, destination, origin and stop
     * list are all read from that bundle rather than from top-level extras.
     */
    public static final String ARG_BUNDLE = "ARG_BUNDLE";
    public static final String ARG_DESTINATION = "ARG_DESTINATION";
    /**
     * Read from a new intent only, in onNewIntent, where its presence just shows the app-locked
     * toast.
     */
    public static final String ARG_APP_LOCKED = "ARG_APP_LOCKED";
    public static final String ARG_ORIGIN = "ARG_ORIGIN";
    public static final String ARG_STOP_LIST = "ARG_STOP_LIST";
    /**
     * Result extra set on arrival, carrying the destination stop number back to the caller
     * together with RESULT_OK.
     */
    public static final String STOP_NUMBER_ARRIVED = "STOP_NUMBER_ARRIVED";

    /**
     * Preference key recording that the driver accepted the legal dialog; once true, the start
     * button skips the dialog.
     */
    private static final String ARGREEMENT_KEY = "AGREEMENT_KEY";
    /**
     * Prefix on each message logRemote sends to the remote logger, so navigation lines can be told
     * apart from other app logging.
     */
    private static final String REMOTE_LOG_KEY = "NAVIGATION - ";
    protected static final String PREFERENCES_KEY = "eleos";

    private static final boolean USE_REROUTE_HACK = true;
    private static final boolean SHOW_SPEED_LIMIT = false;
    /**
     * Used in onEnded: guidance that ends closer than this many meters to the end marker counts as
     * an arrival, for example 250 m ends the activity with a result, while 1200 m only returns to
     * the overview.
     */
    private static final double ARRIVAL_THRESHOLD = 300;    // Submit arrival within + / - meters

    private static final String LOG_TAG = NavigationActivity.class.getName();

    /**
     * Camera zoom and tilt that startGuidance applies; guidanceStopped later resets the tilt to 0
     * but leaves the zoom to zoomToRoute.
     */
    private static final int NAVIGATION_ZOOM = 18;
    private static final int NAVIGATGION_TILT = 55;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * decide whether init() may run.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 101;

    @Inject protected IConfig mConfig;
    @Inject protected EventBus mEventBus;
    @Inject protected PDEManager mPDEManager;
    @Inject protected LoadManager mLoadManager;
    @Inject protected ConversationManager mConversationManager;
    @Inject protected SearchManager mSearchManager;
    @Inject protected RouteLogManager mRouteLogManager;

    /**
     * Minimum gap in ms before speakAdvisement repeats the same message text.
     */
    private static final int ADVISEMENT_INTERVAL = 60000; //ms, 1 minute

    /**
     * LOG carries remote-logging lines when enabled; GPXLOG receives GPX position lines only while
     * isGPXLogging is true, plus an end marker in stopGpxLogging when it is non-null.
     */
    private org.slf4j.Logger LOG;
    private ch.qos.logback.classic.Logger GPXLOG;
    /**
     * Built with special floating-point serialization so NaN or infinite values in truck or route
     * options do not make the JSON logging throw; also used to read and write a stop's route id
     * list.
     */
    private Gson mGson;
    private ActivityNavBinding mBinding;
    /**
     * mNextManeuver is seeded from the route's first maneuver in startGuidance and shifted into
     * mCurrentManeuver on each new instruction; both are cleared when guidance stops.
     */
    private Maneuver mCurrentManeuver;
    private Maneuver mNextManeuver;
    private NavigationAudioHandler mAudioHandler;

    private Image mNavImage;
    private Image mManeuverWarning;
    private Image mWeighStation;
    private Image mPoiImage;
    private Image mGPSImage;
    private MapLoader.Listener mapLoaderListener;
    private TextToSpeech mTTS;
    private String mUsername;
    private MapMarker mStartMarker;
    private MapMarker mEndMarker;
    private MapMarker mSimMarker;
    /**
     * Set once a route calculation has been retried after INSUFFICIENT_MAP_DATA; while true,
     * further results with that error go straight to analysis instead of being retried.
     */
    private boolean isInsufficient = false;
    /**
     * Holds the transform center captured before guidance shifts it, so guidanceStopped can put
     * the untilted map back on its original pivot.
     */
    private PointF mTransformCenter;
    /**
     * Screen density from the display metrics, passed to NavigationUtil.showRoadIcon to size road
     * shields.
     */
    private float mDensity;

    private TSnackbar mSnackbar;
    public static final String ARG_LOAD_ID = "ARG_LOAD_ID";

    /**
     * Voice skin id looked up locally by initializeAudio and downloaded by downloadCatalogAndSkin
     * when missing.
     */
    private final int EN_US_ID = 206;
    private Map map = null;
    private SupportMapFragment mapFragment = null;
    private MapRoute currentRoute;
    private GeoCoordinate mDefaultLocation;
    /**
     * Current truck and route settings. They are filled from the destination stop or load in
     * init(), replaced wholesale when the options dialog finishes, and read by applyOptions and
     * every route calculation.
     */
    private NavigationOptions mNavigationOptions = new NavigationOptions();
    /**
     * Becomes true at the first usable position: from the engine's last known fix, the first
     * position callback, or a long-press fake location. It gates showing route options, the
     * GPS-search snackbar, and whether a long press routes or places a start marker.
     */
    private boolean firstPositionSet = false;
    /**
     * Remembers when an advisement was last spoken; speakAdvisement clears it before each insert,
     * so it never holds more than one message.
     */
    private HashMap<String, Date> mLastAdvisement = new HashMap<>();
    /**
     * Its mState decides DAY or NIGHT when the map mode is AUTO; checkMapMode recomputes it on
     * each position fix.
     */
    private TwilightCalculator mTwilightCalculator = new TwilightCalculator();
    /**
     * Weigh stations along the route from corridorSearch; checkForPoisToAlert walks this list on
     * each running-guidance fix and updates each entry's alert status.
     */
    private List<PoiAlert> mPoisToAlert = new ArrayList<>();

    /**
     * Maneuvers shown as warning markers; findDangerousManeuver maps a tapped marker back to one
     * of these by the hash stored in the marker description.
     */
    private List<DifficultManeuver> mDangerousManeuvers;
    private MapContainer mDangerousManeuverContainer;
    private Stop mOrigin;
    private Stop mDestination;
    private Handler mHandler;
    private NavigationManager mNavigationManager;
    private MapContainer mMapContainer;
    private MapContainer mPoiContainer;
    /**
     * Copied from the signed-in identity in init(); stays false when there is no identity or no
     * remote logging settings.
     */
    private boolean mRemoteLoggingEnabled = false;
    private boolean mHasViolations = false;
    /**
     * True from the start of an SDK reroute until a rerouted result is applied. While set, onEnded
     * ignores guidance ending, analysis results go to handleRerouteUpdates, and delayed retries
     * keep firing.
     */
    private boolean mIsRerouting = false;
    /**
     * Set only when startGuidance itself started the HOS service, so guidanceStopped stops only a
     * service it started.
     */
    private boolean mStartedHOS = false;
    private RouteEvaluator mRouteEvaluator;
    /**
     * Built by onLoadFinished from route preferences. Avoid entries become banned areas in
     * calculateRoute and reroute; both lists also travel with each analysis result.
     */
    private ArrayList<DifficultManeuver> mAvoidManeuvers;
    private List<DifficultManeuver> mIgnoreManeuvers;
    private String mLoadId;
    private Load mLoad;
    /**
     * True while a traffic reroute is being analysed or offered. It makes mTrafficRerouteListener
     * drop further traffic reroutes, and it is cleared when handleTrafficRerouteUpdates rejects
     * the route or the snackbar is dismissed.
     */
    private boolean isTrafficReroute = false;
    private SharedPreferences mPreferences;
    private Bundle mBundle;
    private boolean isGPXLogging = false;
    private AudioManager mAudioManager;

    /**
     * Registered with PositioningManager through a WeakReference, so this field is what keeps the
     * listener reachable for the activity's lifetime.
     */
    private PositioningManager.OnPositionChangedListener mapPositionHandler = new PositioningManager.OnPositionChangedListener() {
        @Override
        public void onPositionUpdated(PositioningManager.LocationMethod locationMethod, GeoPosition geoPosition, boolean isMapMatched) {
            // Invalid fixes are dropped before any state changes, so they neither count as a first
            // position nor move the camera.
            if (!geoPosition.isValid()) {
                return;
            }

            // A destination was supplied but routing waited for a fix (init showed the GPS-search
            // snackbar), so the first valid fix hides that snackbar and opens the route options
            // dialog, whose completion calculates the route.
            if (mDestination != null) {
                if( ! firstPositionSet ) {
                    hideSnackbar();
                    showRouteOptions();
                }
                firstPositionSet = true;
            }

            // Without a destination, the first fix centers the map at zoom 15 and becomes
            // mDefaultLocation, the fallback start coordinate calculateRoute uses when no valid
            // last-known position exists.
            if( ! firstPositionSet ) {
                mDefaultLocation = geoPosition.getCoordinate();
                map.setCenter(mDefaultLocation, Map.Animation.BOW);
                map.setZoomLevel(15.0);
                firstPositionSet = true;
            }

            GeoCoordinate location = geoPosition.getCoordinate();

            // Each valid fix may switch between day and night schemes when the map mode is AUTO.
            if (location != null && location.isValid()) {
                checkMapMode(location);
            }

            // ETA, weigh station alerts and GPX logging only happen while the NavigationManager
            // reports RUNNING, so they pause during reroute calculation.
            if (mNavigationManager.getRunningState() == NavigationManager.NavigationState.RUNNING) {
                updateEta(mNavigationManager.getEta(true, Route.TrafficPenaltyMode.OPTIMAL));
                checkForPoisToAlert(location);
                logLocation(geoPosition);
            }

            // onRerouteBegin stops the NavigationManager, so the map no longer follows the truck;
            // during that gap the camera is centered, rotated to the heading, and the compass kept
            // in step by hand.
            if (mIsRerouting) {
                map.setCenter(location, Map.Animation.NONE);
                map.setOrientation((float) geoPosition.getHeading());
                mBinding.compass.setHeading(map.getOrientation());
            }
        }


        @Override
        public void onPositionFixChanged(PositioningManager.LocationMethod locationMethod, PositioningManager.LocationStatus locationStatus) {
            logRemote("Position fix changed : " + locationStatus.name() + " / " + locationMethod.name());
        }
    };

    /**
     * Snackbar duration 0 becomes indefinite, so the GPS-search message stays until onGpsRestored
     * or another hideSnackbar dismisses it; an already visible snackbar is left alone.
     */
    private NavigationManager.GpsSignalListener m_gpsSignalListener = new NavigationManager.GpsSignalListener() {
        @Override
        public void onGpsLost() {
            logRemote("onGpsLost()");
            if (mSnackbar == null || ! mSnackbar.isShownOrQueued()) {
                showSnackbar(getString(R.string.gps_search), 0);
            }
        }

        @Override
        public void onGpsRestored() {
            logRemote("onGpsRestored()");
            if (mSnackbar != null && mSnackbar.isShownOrQueued()) {
                hideSnackbar();
            }
        }
    };

    private NavigationManager.PositionListener m_navigationPositionListener = new NavigationManager.PositionListener() {
        @Override
        public void onPositionUpdated(GeoPosition geoPosition) {
        }
    };

    /**
     * Sets US English once the engine is ready. A missing or unsupported language and a failed
     * initialization are both reported by toast and remote log, and speak() still calls into the
     * engine afterwards.
     */
    private TextToSpeech.OnInitListener mTTSListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                int result = mTTS.setLanguage(Locale.US);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getApplicationContext(), "Language not supported",
                            Toast.LENGTH_LONG).show();
                    logRemote("TTS - Language is not supported");
                }
            } else {
                Toast.makeText(NavigationActivity.this, "TTS Initialization Failed",
                        Toast.LENGTH_LONG).show();
                logRemote("TTS Initialization Failed: " + status);
            }
        }
    };

    /**
     * Requests transient ducking focus on the SDK audio player's stream for each voice prompt and
     * gives it back when the prompt ends, with mAudioHandler as the focus listener.
     */
    private NavigationManager.AudioFeedbackListener mAudioListener = new NavigationManager.AudioFeedbackListener() {
        @Override
        public void onAudioStart() {
            super.onAudioStart();
            mAudioManager.requestAudioFocus(mAudioHandler,
                    NavigationManager.getInstance().getAudioPlayer().getStreamId(),
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }

        @Override
        public void onAudioEnd() {
            super.onAudioEnd();
            mAudioManager.abandonAudioFocus(mAudioHandler);
        }
    };

    /**
     * Installed instead of mMapGestureListener while guidance runs, when all map gestures are also
     * disabled.
     */
    private NavigationGestureListener mNavGestureListener = new NavigationGestureListener();

    /**
     * Browse-mode gestures. Tapped user markers are matched against dangerous maneuvers; tapped
     * traffic proxy objects show their event text. The method returns true even when nothing
     * matched, so the selection is always consumed.
     */
    private MapGesture.OnGestureListener mMapGestureListener = new MapGesture.OnGestureListener.OnGestureListenerAdapter() {
        @Override
        public boolean onMapObjectsSelected(List<ViewObject> viewObjects) {
            Log.d(LOG_TAG, "onMapObjectsSelected()");

            DifficultManeuver dm;
            MapMarker marker;
            for (ViewObject object : viewObjects) {
                if (object.getBaseType() == ViewObject.Type.USER_OBJECT) {
                    if (((MapObject) object).getType() == MapObject.Type.MARKER) {
                        marker = (MapMarker) object;
                        dm = findDangerousManeuver(marker);
                        if (dm != null) {
                            Log.d(LOG_TAG, "Found DM: " + dm.getCode());
                            showDangerousManeuverInfo(dm);
                            // Centers on the maneuver at zoom 15 while keeping the current
                            // orientation and tilt, so the tap does not reset the view angle.
                            map.setCenter(RouteUtil.Companion.converCoordinate(dm.getPosition()), Map.Animation.BOW, 15.0, map.getOrientation(), map.getTilt());
                            return true;
                        }
                    }
                } else if (object.getBaseType() == ViewObject.Type.PROXY_OBJECT) {
                    MapProxyObject mpo = (MapProxyObject) object;
                    if (mpo.getType() == MapProxyObject.Type.TRAFFIC_EVENT) {
                        TrafficEventObject teo = (TrafficEventObject) mpo;
                        final TrafficEvent trafficEvent = teo.getTrafficEvent();
                        Toast.makeText(getApplicationContext(), trafficEvent.getEventText(), Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        }

        // With a load id the gesture is not consumed and nothing happens. Once a position exists,
        // the pressed point becomes the destination. Before that, it becomes a fake start location
        // with a marker, and calculateRoute later uses it as the start coordinate.
        @Override
        public boolean onLongPressEvent(PointF pointF) {
            if (mLoadId != null) {
                return false;
            }
            Log.d(LOG_TAG, "onLongPressEvent(): ");
            final GeoCoordinate coordinate = map.pixelToGeo(pointF);
            Location location = new Location(coordinate);
            if (firstPositionSet) {
                Stop stop = NavigationUtil.createStopFromLocation(location);
                calculateRoute(stop);
            } else {
                mDefaultLocation = coordinate;
                mSimMarker = new MapMarker(180.0f);
                mSimMarker.setCoordinate(coordinate);
                mSimMarker.setTitle("Fake Location");
                // Anchors the marker at its bottom center, so the pin tip sits on the pressed
                // coordinate.
                mSimMarker.setAnchorPoint(new PointF(mSimMarker.getIcon().getWidth() / 2, mSimMarker.getIcon().getHeight()));
                map.addMapObject(mSimMarker);
                map.setCenter(coordinate, Map.Animation.NONE);
                firstPositionSet = true;
            }
            return true;
        }
    };

    /**
     * Keeps a two-step window of maneuvers: the previous next-maneuver becomes current and the
     * SDK's new next one is stored and pushed to the ongoing notification. A null next maneuver
     * leaves both untouched.
     */
    private NavigationManager.NewInstructionEventListener mInstructionListener = new NavigationManager.NewInstructionEventListener() {
        @Override
        public void onNewInstructionEvent() {
            Maneuver nextManeuver = mNavigationManager.getNextManeuver();
            if (nextManeuver == null) {
                return;
            }
            mCurrentManeuver = mNextManeuver;
            mNextManeuver = nextManeuver;
            NavigationNotification.showNotification(NavigationActivity.this, mNextManeuver);
            super.onNewInstructionEvent();
        }
    };

    private NavigationManager.ManeuverEventListener mManeuverEventListener = new NavigationManager.ManeuverEventListener() {
        @Override
        public void onManeuverEvent() {
            if (mNavigationManager.getNextManeuver() != null) {
                updateNextManeuverSection(mNavigationManager.getNextManeuver());
            }
        }
    };

    /**
     * The SDK's own reroute is not used. Guidance is stopped and reroute() computes a route that
     * goes through route analysis, and mIsRerouting is set first so the onEnded callback caused by
     * stop() is ignored.
     */
    private NavigationManager.RerouteListener mRerouteListener = new NavigationManager.RerouteListener() {
        @Override
        public void onRerouteBegin() {
            GeoPosition geoPosition = PositioningManager.getInstance().getPosition();
            logRemote("onRerouteBegin() at " + NavigationUtil.dumpCoordinate(geoPosition.getCoordinate()));
            mIsRerouting = true;
            mNavigationManager.stop();
            reroute();
        }

        @Override
        public void onRerouteEnd(RouteResult routeResult) {
        }

        @Override
        public void onRerouteFailed() {
        }
    };

    /**
     * Traffic reroutes offered by the SDK are analysed before being shown to the driver. The SDK
     * route is wrapped as result 0 of a new evaluator marked as a reroute, and isTrafficReroute
     * both sends the finished analysis to handleTrafficRerouteUpdates and drops overlapping
     * offers.
     */
    private NavigationManager.TrafficRerouteListener mTrafficRerouteListener = new NavigationManager.TrafficRerouteListener() {
        @Override
        public void onTrafficRerouted(RouteResult result) {
            super.onTrafficRerouted(result);
            logRemote("onTrafficRerouted(): " + isTrafficReroute);
            if (isTrafficReroute) {
                return;
            }

            if (result != null) {
                Route route = result.getRoute();

                String version = Prefs.getMapVersion(NavigationActivity.this);
                mRouteEvaluator = new RouteEvaluator(NavigationActivity.this, version);
                mRouteEvaluator.setIsNavigation(true);

                // The evaluator's start location comes from the last known fix; when none exists
                // it is left unset.
                final GeoPosition current = PositioningManager.getInstance().getLastKnownPosition();
                if (current != null) {
                    mRouteEvaluator.setStartLocation(current.getCoordinate());
                }

                final RouteAnalysisResult rar = new RouteAnalysisResult();
                final RoutePlan routePlan = route.getRoutePlan();
                rar.setResults(RoutingError.NONE, result);
                rar.load = mLoad;
                rar.stopNumber = mDestination.getStopNumber();
                rar.isReroute = true;
                rar.isTrafficRerouteIgnored = false;
                rar.routePlan = routePlan;
                rar.avoidedManeuvers = mAvoidManeuvers;
                rar.ignoredManeuvers = mIgnoreManeuvers;
                mRouteEvaluator.addResults(0, rar);

                // The route analysis script is fetched from the load's URL only when a load is
                // present; otherwise analysis begins with a null script.
                String script = mLoad == null ? null : mLoadManager.getRouteAnalysisJS(mLoad.getRouteAnalysisJavascriptUrl());
                mRouteEvaluator.beginAnalysis(script);
                isTrafficReroute = true;
            }
        }

        @Override
        public void onTrafficRerouteFailed(TrafficNotification notification) {
            super.onTrafficRerouteFailed(notification);
            Log.d(LOG_TAG, "onTrafficRerouteFailed()");
            logRemote("Traffic reroute failed");
        }

        @Override
        public void onTrafficRerouteBegin(TrafficNotification notification) {
            super.onTrafficRerouteBegin(notification);
            Log.d(LOG_TAG, "onTrafficRerouteBegin()");
            logRemote("Traffic reroute begin");
        }
    };

    private NavigationManager.LaneInformationListener mLaneInfoListener = new NavigationManager.LaneInformationListener() {
        @Override
        public void onLaneInformation(List<LaneInformation> lanes, RoadElement currentRoadElement) {
            mBinding.laneInfo.update(lanes, currentRoadElement);
        }
    };

    private NavigationManager.SpeedWarningListener mSpeedWarningListener =  new NavigationManager.SpeedWarningListener() {
        @Override
        public void onSpeedExceeded(String roadName, float speedLimit) {
            super.onSpeedExceeded(roadName, speedLimit);
            Log.d(LOG_TAG, "onSpeedExceeded(): " + roadName + ", " + NavigationUtil.formatSpeed(speedLimit));
        }

        @Override
        public void onSpeedExceededEnd(String roadName, float speedLimit) {
            super.onSpeedExceededEnd(roadName, speedLimit);
            Log.d(LOG_TAG, "onSpeedExceededEnded(): " + roadName + ", " + NavigationUtil.formatSpeed(speedLimit));
        }
    };

    /**
     * Only notifications that are both ahead of the vehicle and on the current route are
     * considered; for each, the delay is travel time with traffic minus travel time without, and
     * it is only logged.
     */
    private final TrafficWarner.Listener mTrafficWarnerListener = new TrafficWarner.Listener() {
        @Override
        public void onTraffic(final TrafficNotification trafficNotification) {
            boolean isAhead = mNavigationManager.getTrafficWarner().isAhead(trafficNotification);
            boolean isOnRoute = mNavigationManager.getTrafficWarner().isOnRoute(currentRoute.getRoute(), trafficNotification);
            Log.d(LOG_TAG, "onTraffic(): " + trafficNotification.getInfoList().size() + " - " + isAhead + ", " + isOnRoute);
            if (!isAhead || !isOnRoute) { // ignore behind and offroad Traffic notifications
                return;
            }
            for (TrafficNotificationInfo info : trafficNotification.getInfoList()) {
                long delay = info.getTravelTimeWithTraffic() - info.getTravelTime();
                Log.d(LOG_TAG, "TrafficNotification: " + info.getType() + ", " + info.getSeverity() + " | " + delay);
            }
        }
    };

    /**
     * onEnded handles every end of guidance, whether arrival, the driver stopping, or a failure;
     * it is skipped while rerouting because reroute begins by stopping the manager.
     */
    private final NavigationManager.NavigationManagerEventListener mNavEventListener = new NavigationManager.NavigationManagerEventListener() {
        @Override
        public void onRunningStateChanged() {
        }

        @Override
        public void onNavigationModeChanged() {
            Log.d(LOG_TAG, "onNavigationModeChanged(): " + mNavigationManager.getNavigationMode());
        }

        @Override
        public void onEnded(NavigationManager.NavigationMode navigationMode) {
            Log.d(LOG_TAG, "onEnded(): " + navigationMode);
            if (mIsRerouting) {
                return; // Ignore triggers while we are rerouting
            }

            ((Application) getApplication()).setIsNavigating(false);
            // Arrival is judged against the end marker: within ARRIVAL_THRESHOLD meters, or always
            // in simulation, the arrival is saved, the stop number returned and the activity
            // finished; otherwise the screen goes back to the route overview.
            final GeoPosition currentLocation = PositioningManager.getInstance().getLastKnownPosition();
            if (currentLocation.isValid() && mEndMarker != null && mEndMarker.getCoordinate().isValid()) {
                double distance = mEndMarker.getCoordinate().distanceTo(currentLocation.getCoordinate());
                logRemote("Guidance ended with distance from destination: " + NavigationUtil.formatDistance((long) distance));

                // When we stop guidance, we always get called here, so only submit arrival if simulated, or
                // less than the accepted threshold
                if (distance < ARRIVAL_THRESHOLD || navigationMode == NavigationManager.NavigationMode.SIMULATION) {
                    mConversationManager.saveRouteActivity("arrive_destination", mNavigationOptions.toString());
                    Analytics.logEvent(Analytics.NavigationEvent.DESTINATION_ARRIVED);
                    Intent intent = new Intent();
                    if (mDestination != null) {
                        intent.putExtra(STOP_NUMBER_ARRIVED, mDestination.getStopNumber());
                    }
                    // guidanceStopped runs before setResult and finish, so listeners, screen
                    // flags, the HOS service and GPX logging are torn down even on the path that
                    // closes the activity.
                    guidanceStopped();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    guidanceStopped();
                }
            } else {
                guidanceStopped();
            }
        }

        @Override
        public void onMapUpdateModeChanged(NavigationManager.MapUpdateMode mapUpdateMode) {
        }

        @Override
        public void onRouteUpdated(Route route) {
            logRemote("onRouteUpdated()");
        }

        @Override
        public void onCountryInfo(String s, String s1) {
            Log.d(LOG_TAG, "onCountryInfo(): " + s + ", " + s1);
        }

        @Override
        public void onStopoverReached(int i) {
            Log.d(LOG_TAG, "onStopoverReached(): " + i);
        }
    };

    /**
     * Prepares everything that does not need the map engine. The engine-dependent setup in init()
     * runs only after location permission is confirmed, either right here or from
     * onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate() - " + (savedInstanceState == null));
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_nav);

        LOG = LoggerFactory.getLogger(NavigationActivity.class);
        // Same logger name as LOG, so forcing the logback level to INFO lets the LOG.info calls in
        // logRemote through.
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(NavigationActivity.class);
        logger.setLevel(Level.INFO);

        mGson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
        mPreferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mDensity = displaymetrics.density;

        getSupportActionBar().hide();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        firstPositionSet = false;

        // The load is looked up here from the bundle's load id; init() fetches it again when it
        // reads the destination.
        mBundle = getIntent().getBundleExtra(ARG_BUNDLE);
        if (mBundle != null) {
            mLoadId = mBundle.getString(ARG_LOAD_ID);
            mLoad = mLoadManager.getLoad(mLoadId);
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapfragment);

        // The isolated disk cache for map data is set up under the app's external files directory
        // before init() hands the map fragment its ApplicationContext.
        String cachePath =
                getApplicationContext().getPackageName() + ".MapService.v3";
        String dir = getApplicationContext().getExternalFilesDir(null)
                + File.separator + ".here-maps";
        Log.d(LOG_TAG, "setIsolatedDiskCacheRootPath: " + dir + ", " + cachePath);
        if (!MapSettings.setIsolatedDiskCacheRootPath(dir, cachePath)) {
            Log.e(LOG_TAG, "Failed setting map disk cache.");
        }

        // The channel is created on every launch so NavigationNotification can post to it on
        // Android O and later.
        createNotificationChannel();

        if (checkAndRequestPermissions()) {
            init();
        }
    }

    /**
     * Reads identity settings, configures the engine context and starts the asynchronous engine
     * initialization. It then wires the view listeners and the message handler, which are in place
     * before the engine callback usually fires.
     */
    private void init() {
        Authentication identity = Prefs.getIdentity(this);
        if (identity != null) {
            mUsername = identity.getUsername();
            // Remote logging counts as off when the identity has no remote logging settings.
            mRemoteLoggingEnabled = identity.getRemoteLogging() == null ? false : identity.getRemoteLogging().isNavigationEnabled();
        }

        ApplicationContext context = new ApplicationContext(this);
        if (identity != null && identity.getHereCredentials() != null)
        {
            context.setAppIdCode(identity.getHereCredentials().appId, identity.getHereCredentials().appCode);
            context.setLicenseKey(identity.getHereCredentials().licenseKey);
        }

        // The engine starts on this fixed coordinate; the success callback recenters on it at zoom
        // 5 when no default location exists yet.
        context.setMapCenter(39.8282213, -98.5817062);
        context.setSdkVersionInCrashStack(false);

        context.setDiskCacheSize(getDiskCacheSize());

        // Everything map-related happens in this callback. map stays null until it reports
        // success, and onResume, onDestroy and the compass check or use map accordingly.
        mapFragment.init(context, new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(Error error) {
                Log.d(LOG_TAG, "onEngineIntializationCompleted(): " + error);
                if (error == Error.NONE) {

                    map = mapFragment.getMap();
                    // A long press made before the engine finished would have set
                    // mDefaultLocation; that point is preferred over the fixed coordinate.
                    if (mDefaultLocation != null) {
                        map.setCenter(mDefaultLocation, Map.Animation.BOW);
                        map.setZoomLevel(15.0);
                    } else {
                        map.setCenter(new GeoCoordinate(39.8282213, -98.5817062), Map.Animation.NONE);
                        map.setZoomLevel(5.0);
                    }

                    map.setProjectionMode(Map.Projection.GLOBE);
                    map.setExtrudedBuildingsVisible(true);
                    map.setLandmarksVisible(true);
                    map.setCartoMarkersVisible(IconCategory.ALL, false);
                    map.setSafetySpotsVisible(false);
                    map.setFleetFeaturesVisible(EnumSet.of(Map.FleetFeature.TRUCK_RESTRICTIONS));
                    map.setTrafficInfoVisible(true);
                    // The position handler is added here, after the map exists, because its
                    // callbacks move the map.
                    PositioningManager.getInstance().addListener(new WeakReference<>(mapPositionHandler));
                    mapFragment.getPositionIndicator().setVisible(true);
                    mapFragment.getPositionIndicator().setAccuracyIndicatorVisible(true);

                    // Device models named in remote config get fading animations off and a 10 fps
                    // cap.
                    if (shouldUseLowFrameRate()) {
                        Log.i(LOG_TAG, "Setting reduced frame rate...");
                        map.setFadingAnimations(false);
                        Map.setMaximumFps(10);
                        Map.enableMaximumFpsLimit(true);
                    }

                    // Marker bitmaps are wrapped in SDK Images once: the white circle marks
                    // position during guidance, the dot in browse mode, and the others mark POIs,
                    // weigh stations and dangerous maneuvers.
                    mNavImage = new Image();
                    mGPSImage = new Image();
                    mWeighStation = new Image();
                    mPoiImage = new Image();
                    mManeuverWarning = new Image();

                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_indicator_icon_white_circle);
                    mNavImage.setBitmap(bitmap);

                    Bitmap poiImg = BitmapFactory.decodeResource(getResources(), R.drawable.poi_marker);
                    mPoiImage.setBitmap(poiImg);

                    Bitmap gpsImage = BitmapFactory.decodeResource(getResources(), R.drawable.position_dot);
                    mGPSImage.setBitmap(gpsImage);

                    Bitmap weighStationImage = BitmapFactory.decodeResource(getResources(), R.drawable.weigh_station_icon);
                    mWeighStation.setBitmap(weighStationImage);

                    Bitmap warningImage = BitmapFactory.decodeResource(getResources(), R.drawable.maneuver_warning_generic);
                    mManeuverWarning.setBitmap(warningImage);

                    mapFragment.getPositionIndicator().setMarker(mGPSImage);
                    PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);

                    // Check to see if there is a last known position, and start if not null, otherwise we wait
                    // until the callback is triggered
                    GeoPosition lastKnown = PositioningManager.getInstance().getLastKnownPosition();
                    // With a valid cached fix the map centers immediately and counts as
                    // positioned; otherwise the first callback to mapPositionHandler does this.
                    if (lastKnown != null && lastKnown.isValid()) {
                        map.setCenter(lastKnown.getCoordinate(), Map.Animation.BOW);
                        firstPositionSet = true;
                    } else {
                        Log.d(LOG_TAG, "Last known position is not available...");
                    }

                    // The NavigationManager singleton is bound to this map before applyOptions and
                    // the guidance settings, which act on both.
                    mNavigationManager = NavigationManager.getInstance();
                    mNavigationManager.setMap(map);

                    applyOptions();
                    mNavigationManager.setDistanceUnit(NavigationManager.UnitSystem.IMPERIAL_US);

                    EnumSet<NavigationManager.NaturalGuidanceMode> naturalGuidanceModes;
                    naturalGuidanceModes = EnumSet.allOf(NavigationManager.NaturalGuidanceMode.class);
                    mNavigationManager.setNaturalGuidanceMode(naturalGuidanceModes);

                    mNavigationManager.setSpeedWarningOptions(100.0f, 100.0f, 100.0f);

                    mapFragment.getMapGesture().addOnGestureListener(mMapGestureListener, 1, false);
                    // While navigating, a size change recomputes the transform center and moves
                    // the pivot down by a quarter of the half height; for example a 1080x1920 map
                    // gives center (540,960) and pivot (540,1200).
                    mapFragment.addOnMapRenderListener(new OnMapRenderListener.OnMapRenderListenerAdapter() {
                        @Override
                        public void onSizeChanged(int width, int height) {
                            super.onSizeChanged(width, height);
                            Log.d(LOG_TAG, "onSizeChanged(): " + width + ", " + height);
                            if (((Application) getApplication()).isNavigating() == true && map != null) {
                                Log.d(LOG_TAG, "Map Width, height: " + map.getWidth() + ", " + map.getHeight());
                                mTransformCenter = new PointF(width / 2, height / 2);
                                Log.d(LOG_TAG, "Map transform center: " + mTransformCenter.x + "," + mTransformCenter.y);
                                map.setTransformCenter(new PointF(mTransformCenter.x, mTransformCenter.y + mTransformCenter.y / 4));
                            }
                        }
                    });
                    // Keeps the on-screen compass in step with the map orientation after each pan,
                    // rotate or animation.
                    map.addTransformListener(new Map.OnTransformListener() {
                        @Override
                        public void onMapTransformStart() {
                        }

                        @Override
                        public void onMapTransformEnd(final MapState mapState) {
                            mBinding.compass.setHeading(mapState.getOrientation());
                        }
                    });

                    initializeAudio();
                    checkForMapUpdates();
                    Log.d(LOG_TAG, "isNavRunning: " + ((Application) getApplication()).isNavigating());

                    // With a destination in the bundle, truck properties and route options come
                    // from the stop when it has them and otherwise from the load; routing then
                    // starts from the route options dialog once a position is known.
                    if (mBundle != null) {
                        mDestination = mBundle.getParcelable(ARG_DESTINATION);
                        if (mDestination != null) {
                            Log.d(LOG_TAG, "Found destination in intent, pass to calculate route.");
                            if (mDestination.getTruck() != null) {
                                logRemote("Truck properties set from stop: " + mGson.toJson(mDestination.getTruck()));
                                mNavigationOptions.truck = mDestination.getTruck();
                            } else if (mLoadId != null) {
                                Load load = mLoadManager.getLoad(mLoadId);
                                if (load != null && load.getTruck() != null) {
                                    logRemote("Truck properties set from load: " + mGson.toJson(load.getTruck()));
                                    mNavigationOptions.truck = load.getTruck();
                                }
                            }
                            if(mLoadId != null) {
                                mLoad = mLoadManager.getLoad(mLoadId);
                            }

                            if (mDestination.getRouteOptions() != null) {
                                logRemote("Route options set from stop: " + mGson.toJson(mDestination.getRouteOptions()));
                                mNavigationOptions.routeOptions = mDestination.getRouteOptions();
                            } else if (mLoad != null) {
                                Load load = mLoadManager.getLoad(mLoadId);
                                if (load.getRouteOptions() != null) {
                                    logRemote("Route options set from load: " + mGson.toJson(load.getRouteOptions()));
                                    mNavigationOptions.routeOptions = load.getRouteOptions();
                                }
                            }

                            // Without a fix yet, routing is deferred: the snackbar stays until
                            // mapPositionHandler's first valid position hides it and opens the
                            // route options dialog.
                            if (firstPositionSet) {
                                showRouteOptions();
                            } else {
                                Log.d(LOG_TAG, "First position not set, show snackbar...");
                                showSnackbar(getString(R.string.gps_search), 0);
                            }

                            // The stop's truck decides when the stop has one; otherwise the load's
                            // truck does. A null trafficRerouting flag counts as false, so a stop
                            // truck with a null flag disables rerouting even if the load's truck
                            // enables it.
                            boolean useTruckRerouting = mDestination != null && mDestination.getTruck() != null
                                    ? mDestination.getTruck().trafficRerouting != null && mDestination.getTruck().trafficRerouting
                                    : mLoad != null && mLoad.getTruck() != null && mLoad.getTruck().trafficRerouting != null && mLoad.getTruck().trafficRerouting;
                            if (useTruckRerouting) {
                                Log.d(LOG_TAG, "Use traffic rerouting!!!");
                                // Manual traffic avoidance makes the SDK offer reroutes through
                                // mTrafficRerouteListener instead of switching routes itself,
                                // checking every 12000 ms; the interval call's result is logged at
                                // error level whether or not it succeeded.
                                mNavigationManager.setTrafficAvoidanceMode(NavigationManager.TrafficAvoidanceMode.MANUAL);
                                NavigationManager.Error intervalError = mNavigationManager.setRouteRequestInterval(12000);
                                Log.e(LOG_TAG, intervalError.toString());
                            } else {
                                Log.d(LOG_TAG, "Disable traffic rerouting!!!");
                                mNavigationManager.setTrafficAvoidanceMode(NavigationManager.TrafficAvoidanceMode.DISABLE);
                            }
                        } else {
                            // Without a destination there is nothing to route, so guidance is
                            // stopped, the navigating flag cleared and the dashboard opened; this
                            // activity stays on the back stack.
                            Log.d(LOG_TAG, "No destination found, so show search...");
                            ((Application) getApplication()).setIsNavigating(false);
                            stopGuidance();
                            Intent i = new Intent(NavigationActivity.this, DashboardActivity.class);
                            startActivity(i);
                        }
                    } else {
                        Log.d(LOG_TAG, "No destination found, so show search...");
                        ((Application) getApplication()).setIsNavigating(false);
                        stopGuidance();
                        Intent i = new Intent(NavigationActivity.this, DashboardActivity.class);
                        startActivity(i);
                    }
                } else {
                    logRemote("ERROR: Cannot initialize Map Fragment " + error.name());
                    // Engine failure leaves no usable map, so the non-cancelable dialog's only
                    // button closes the activity.
                    AlertDialog.Builder builder = SimpleAlert.getBuilder(NavigationActivity.this, "Oops", "Unable to start maps due to the following error: " + error.name());
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).setCancelable(false);
                    builder.create().show();
                }
            }
        });

        // The first start requires the legal dialog. Consent is stored in preferences, sent to the
        // conversation manager and then starts guidance, while cancelling the dialog closes the
        // activity.
        mBinding.startNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAgreed = mPreferences.getBoolean(ARGREEMENT_KEY, false);
                if (!isAgreed) {
                    LegalDialog dialog = new LegalDialog(NavigationActivity.this);
                    dialog.setCallback(new LegalDialog.Callback() {

                        @Override
                        public void agreementConsent(String agreement) {
                            Log.d(LOG_TAG, "Got agreement: " + agreement);
                            SharedPreferences.Editor editor = mPreferences.edit();
                            editor.putBoolean(ARGREEMENT_KEY, true);
                            // commit() writes synchronously, so the consent flag is on disk before
                            // guidance starts.
                            editor.commit();
                            mConversationManager.saveNavigationAgreement(agreement, "navigation", null);
                            Analytics.logEvent(Analytics.NavigationEvent.START_NAVIGATION);
                            startGuidance();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
                    dialog.show();
                } else {
                    Analytics.logEvent(Analytics.NavigationEvent.START_NAVIGATION);
                    startGuidance();
                }
            }
        });

        // The keyboard's Done action reuses the submit button's click handling.
        mBinding.destinationInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mBinding.destinationSubmit.performClick();
                    return true;
                }
                return false;
            }
        });

        // A non-empty query shows the progress bar and starts a place search; the search callbacks
        // hide it again through message 3 on mHandler.
        mBinding.destinationSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String search = mBinding.destinationInput.getText().toString();
                if (search != null && search.length() > 0) {
                    mBinding.routeProgress.setVisibility(View.VISIBLE);
                    search(search);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mBinding.destinationInput.getWindowToken(), 0);
                } else {
                    Toast.makeText(NavigationActivity.this, "Enter destination", Toast.LENGTH_LONG).show();
                }
            }
        });

        setSavedSearches();

        // The compass only acts outside guidance: it resets to north and recenters on the last
        // known fix if there is one.
        mBinding.compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Application) getApplication()).isNavigating() == false) {
                    map.setOrientation(0);
                    final GeoPosition current = PositioningManager.getInstance().getLastKnownPosition();
                    if (current != null) {
                        map.setCenter(current.getCoordinate(), Map.Animation.LINEAR);
                    }
                    Analytics.logEvent(Analytics.NavigationEvent.COMPASS_CENTER);
                }
            }
        });

        mBinding.optionsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouteOptions();
                Analytics.logEvent(Analytics.NavigationEvent.OPEN_ROUTE_OPTIONS);
            }
        });

        // Toggles mute on the audio handler and swaps the icon; unmuting repeats the last voice
        // command so the driver hears the current instruction.
        mBinding.speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView button = (ImageView) v;
                if (mAudioHandler.isMuted()) {
                    mAudioHandler.unmute();
                    button.setImageResource(R.drawable.ic_volume_up);
                    mNavigationManager.repeatVoiceCommand();
                    Analytics.logEvent(Analytics.NavigationEvent.NAVIGATION_UNMUTE);
                } else {
                    mAudioHandler.mute();
                    button.setImageResource(R.drawable.ic_volume_off);
                    Analytics.logEvent(Analytics.NavigationEvent.NAVIGATION_MUTE);
                }
            }
        });

        mBinding.poiInfoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBinding.poiInfo.setVisibility(View.GONE);
            }
        });

        // Created on the thread running init(), so search and geocode callbacks post here to touch
        // views on that thread. Message 0 means no results, 1 a geocode failure, 2 shows the route
        // progress bar and 3 hides it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Toast.makeText(NavigationActivity.this, "No results found.", Toast.LENGTH_LONG).show();
                } else if (msg.what == 1) {
                    Toast.makeText(NavigationActivity.this, "Geocode failure.", Toast.LENGTH_LONG).show();
                } else if (msg.what == 2) {
                    mBinding.routeProgress.setVisibility(View.VISIBLE);
                } else if (msg.what == 3) {
                    mBinding.routeProgress.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * A later launch only shows the app-locked toast; the new intent's bundle is not read, so the
     * current destination is kept.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent()");
        if (intent.hasExtra(ARG_APP_LOCKED)) {
            Toast.makeText(this, getString(R.string.app_locked_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * While guidance runs in the background the activity stays on the event bus for stop and
     * analysis events; without guidance, positioning is stopped to save power, and any exception
     * from that is logged.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause(): " + ((Application) getApplication()).isNavigating());
        if (!mEventBus.isRegistered(this)) {
            if (mNavigationManager != null && ((Application) getApplication()).isNavigating()) {
                mEventBus.register(this);
            }
        }

        try {
            if (((Application) getApplication()).isNavigating() == false) {
                PositioningManager.getInstance().stop();
            }
        } catch (Exception ex) {
            Log.i(LOG_TAG, "Exception: " + ex.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()");
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }

        // Restarts positioning that onPause stopped, but only once the map engine is up, since the
        // position handler moves the map.
        if(((Application) getApplication()).isNavigating() == false) {
            if (map != null) {
                PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);
            }
        }

        // The loader id must match onCreateLoader() and onLoadFinished(). Restarting on every
        // resume reloads the avoid and ignore decisions the driver may have changed elsewhere.
        getSupportLoaderManager().restartLoader(Application.ROUTE_PREFERENCE_LOADER_ID, null, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(LOG_TAG, "onConfigurationChanged()");
    }

    /**
     * Before the engine is ready the default back action applies. During guidance it asks for
     * confirmation. Outside guidance, with a route shown and no load, back clears the route and
     * stays; otherwise it resets the first-position flag and leaves.
     */
    @Override
    public void onBackPressed() {
        if (mNavigationManager == null) {
            super.onBackPressed();
        } else if (((Application) getApplication()).isNavigating()) {
            showExitDialog();
        } else {
            if (mBinding.navigationContainer.getVisibility() == View.VISIBLE && mLoadId == null) {
                clearRoute();
            } else {
                firstPositionSet = false;
                super.onBackPressed();
            }
        }
    }

    /**
     * Map-related cleanup runs only if the engine finished; traffic display, the map loader
     * listener and positioning are released, and the navigation notification is always cancelled.
     */
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
        if (mEventBus.isRegistered(this)) {
            mEventBus.unregister(this);
        }
        if (map != null) {
            Log.d(LOG_TAG, "Setting traffic to off...");
            map.setTrafficInfoVisible(false);
            MapLoader.getInstance().removeListener(mapLoaderListener);
            PositioningManager.getInstance().stop();
            PositioningManager.getInstance().removeListener(mapPositionHandler);
        }
        NavigationNotification.cancel(this);
        super.onDestroy();
    }

    /**
     * Posted from elsewhere in the app (for example the foreground service) to stop guidance; the
     * onEnded callback then performs the teardown.
     */
    public void onEvent(StopNavigationEvent event) {
        Log.d(LOG_TAG, "StopNavigationEvent received.");
        stopGuidance();
    }

    /**
     * The motion state is stored for showExitDialog. The lock dialog is only shown while not
     * navigating so it never covers turn-by-turn guidance, and failures showing it are logged and
     * swallowed.
     */
    @Override
    public void onEvent(InMotionEvent event) {
        mInMotionState = event.getState();
        if (!((Application) getApplication()).isNavigating()) {
            try {
                handleLockDialog(event);
            } catch (Exception ex) {
                Log.d(LOG_TAG, "Error in handleLockDialog(): " + ex.getMessage());
            }
        }
    }

    /**
     * Single entry point for finished route analysis; the two flags pick which route the result
     * belongs to.
     */
    public void onEvent(NavigationRouteAnalysisFinishedEvent event) {
        Log.d(LOG_TAG, "NavigationRouteAnalysisFinishedEvent()");
        if (mIsRerouting) {
            handleRerouteUpdates();
        } else if (isTrafficReroute) {
            handleTrafficRerouteUpdates();
        } else {
            handlePostRouteUpdates();
        }

        // Once the evaluator will not retry, each analysed result's route id is appended to the
        // destination stop, the load is saved, and the analysis is sent to the route log.
        if (!mRouteEvaluator.shouldRetry()) {
            for (Integer index : mRouteEvaluator.getAnalysisResults().keySet()) {
                RouteAnalysisResult result = mRouteEvaluator.getAnalysisResults().get(index);
                if (result != null) {
                    addRouteToStop(result.routeId);
                }
                saveLoad();
                mRouteLogManager.sendLogSync(mRouteEvaluator.getAnalysisResults().get(index));
            }
        }
    }

    /**
     * Uses the locally installed skin and checks the catalog for a newer version, or downloads
     * catalog and skin when none is installed. The audio handler wrapping the SDK player is
     * created in both cases.
     */
    private void initializeAudio() {
        VoiceSkin voiceSkin = VoiceCatalog.getInstance().getLocalVoiceSkin(EN_US_ID);
        if (voiceSkin == null) {
            downloadCatalogAndSkin();
        } else {
            Log.d(LOG_TAG, "Found voice skin, using...");
            mNavigationManager.getVoiceGuidanceOptions().setVoiceSkin(VoiceCatalog.getInstance().getLocalVoiceSkin(EN_US_ID));
            updateInstalledVoices();
        }
        mAudioHandler = new NavigationAudioHandler(mNavigationManager.getAudioPlayer());
    }

    /**
     * Checks for newer map data on every engine start. The listener is kept in a field so
     * onDestroy can remove it if the activity dies mid-update.
     */
    private void checkForMapUpdates() {
        final ColoredProgressDialog dialog = new ColoredProgressDialog(NavigationActivity.this);
        final Handler dialogHandler = new Handler();
        mapLoaderListener = new MapLoader.Listener() {
            @Override
            public void onProgress(int i) {

            }

            @Override
            public void onInstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

            }

            @Override
            public void onGetMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {

            }

            @Override
            public void onCheckForUpdateComplete(boolean b, String installed, String newVersion, MapLoader.ResultCode resultCode) {
                Log.d(LOG_TAG, "Map update available: " + b + ", current version: " + installed);
                String currentVersion = Prefs.getMapVersion(NavigationActivity.this);
                // The installed version is stored whenever it differs, because RouteEvaluator
                // instances are built with this stored version.
                if (currentVersion == null || !currentVersion.equals(installed)) {
                    Prefs.setMapVersion(NavigationActivity.this, installed);
                }
                if (b) {
                    // The blocking dialog appears after 500 ms; an update that completes sooner
                    // cancels the pending show, so a fast update never flashes the dialog.
                    dialogHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.setCancelable(false);
                                dialog.setMessage("Map data updating, please wait ...");
                                dialog.show();
                            } catch (Exception ex) {
                                Log.i(LOG_TAG, "Error showing map loading dialog: " + ex.getMessage());
                            }
                        }
                    }, 500l);
                    MapLoader.getInstance().performMapDataUpdate();
                    // The new version is recorded as soon as the update starts, before completion
                    // is reported.
                    Prefs.setMapVersion(NavigationActivity.this, newVersion);
                } else {
                    MapLoader.getInstance().removeListener(mapLoaderListener);
                }
            }

            @Override
            public void onPerformMapDataUpdateComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
                Log.d(LOG_TAG, "onPerformMapUpdateComplete(): " + resultCode);
                // Removes the delayed dialog show if it has not run yet, then cancels a dialog
                // that is already visible.
                dialogHandler.removeCallbacksAndMessages(null);
                if (dialog != null) {
                    dialog.cancel();
                }
                MapLoader.getInstance().removeListener(mapLoaderListener);
            }

            @Override
            public void onUninstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
            }

            @Override
            public void onInstallationSize(long size, long size1) {
                Log.i(LOG_TAG, "Map Uploader installation size: " + size + ", " + size1);
            }
        };

        MapLoader mapLoader = MapLoader.getInstance();
        mapLoader.addListener(mapLoaderListener);
        mapLoader.checkForMapDataUpdate();
    }

    /**
     * The remote value is split on commas and each entry is compared exactly with Build.MODEL,
     * with no trimming; for example "A,B" matches model B but "A, B" does not.
     */
    private boolean shouldUseLowFrameRate() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String remoteModels = config.getString("low_frame_rate_models");
        Log.d(LOG_TAG, "Low Frame rate models: " + remoteModels);

        List<String> models;
        if (remoteModels != null) {
            models = Arrays.asList(remoteModels.split(","));
        } else {
            models = new ArrayList<>();
        }
        Log.d(LOG_TAG, "Current model: " + Build.MODEL);
        if (models.contains(Build.MODEL)) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to 256 when the remote value does not parse as an integer; for example "512"
     * gives 512 and "large" gives 256.
     */
    private int getDiskCacheSize() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String size = config.getString("map_disk_cache_size");
        Log.d(LOG_TAG, "Disk cache size: " + size);
        int diskCache = 256;
        try {
            diskCache = Integer.parseInt(size);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Failed parsing disk cache: " + ex.getMessage());
        }
        return diskCache;
    }

    /**
     * Syncs the map with mNavigationOptions. Traffic visibility is changed only when it differs,
     * truck restrictions are shown or hidden, and the scheme depends on whether guidance runs and
     * on the map mode, with AUTO resolved from the twilight state.
     */
    private void applyOptions() {
        if (mNavigationOptions.showTraffic) {
            if (!map.isTrafficInfoVisible()) {
                map.setTrafficInfoVisible(true);
            }
        } else {
            if (map.isTrafficInfoVisible()) {
                map.setTrafficInfoVisible(false);
            }
        }
        if (mNavigationOptions.showTruckRestrictions) {
            map.setFleetFeaturesVisible(EnumSet.of(Map.FleetFeature.TRUCK_RESTRICTIONS));
        } else {
            map.setFleetFeaturesVisible(EnumSet.noneOf(Map.FleetFeature.class));
        }

        boolean isNavigating = ((Application) getApplication()).isNavigating();
        NavigationOptions.MapMode mapMode = mNavigationOptions.mapMode;
        if (mapMode == NavigationOptions.MapMode.AUTO) {
            mapMode = mTwilightCalculator.mState == TwilightCalculator.DAY ? NavigationOptions.MapMode.DAY : NavigationOptions.MapMode.NIGHT;
        }
        String scheme = mNavigationOptions.getMapScheme(isNavigating, mapMode);
        map.setMapScheme(scheme);
    }

    /**
     * Switches to the pre-guidance overview panel and resets guidance leftovers (lane views, speed
     * box color, speaker icon) before filling in the route summary.
     */
    private void showRouteOverview() {
        mBinding.navigationContainer.setVisibility(View.VISIBLE);
        mBinding.destinationContainer.setVisibility(View.GONE);
        mBinding.maneuverContainer.setVisibility(View.GONE);
        mBinding.navigationBottomContainer.setVisibility(View.GONE);
        mBinding.startNavigationContainer.setVisibility(View.VISIBLE);
        mBinding.speedInfoContainer.setBackgroundResource(R.color.nav_green);
        mBinding.laneInfo.removeAllViews();
        mBinding.speaker.setImageResource(R.drawable.ic_volume_up);

        setSavedSearches();

        if (currentRoute != null) {
            showRouteSummary(currentRoute.getRoute());
        }

        // The restrictions line has a priority: a route accepted despite violations warns first,
        // then configured restrictions, then the no-restrictions text.
        if (mHasViolations) {
            mBinding.restrictionsText.setText(getString(R.string.options_violated));
            mBinding.iconRestrictions.setImageResource(R.drawable.ic_warning);
        } else if (mNavigationOptions.hasRestrictions()) {
            mBinding.restrictionsText.setText(getString(R.string.restrictions_text));
            mBinding.iconRestrictions.setImageResource(R.drawable.ic_restrictions);
        } else {
            mBinding.restrictionsText.setText(getString(R.string.no_restrictions_text));
            mBinding.iconRestrictions.setImageResource(R.drawable.ic_restrictions);
        }
    }

    /**
     * Guidance layout: maneuver and bottom bars visible, overview, search and start panels hidden.
     */
    private void showNavigation() {
        mBinding.navigationContainer.setVisibility(View.GONE);
        mBinding.destinationContainer.setVisibility(View.GONE);
        mBinding.maneuverContainer.setVisibility(View.VISIBLE);
        mBinding.navigationBottomContainer.setVisibility(View.VISIBLE);
        mBinding.startNavigationContainer.setVisibility(View.GONE);
    }

    /**
     * The autocomplete adapter is only replaced when saved searches exist; with none, any previous
     * adapter stays.
     */
    private void setSavedSearches() {
        Set<String> searches = mSearchManager.getSavedSearches();
        if (searches != null && searches.size() > 0) {
            String[] searchList = new String[searches.size()];
            searches.toArray(searchList);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, searchList);
            mBinding.destinationInput.setAdapter(adapter);
        }
    }

    /**
     * Compares each installed skin with the catalog entry of the same id and downloads any whose
     * version string differs; the activity's own skin is not reapplied here.
     */
    private void updateInstalledVoices() {
        Log.d(LOG_TAG, "checkForVoice updates");
        VoiceCatalog.getInstance().downloadCatalog(new VoiceCatalog.OnDownloadDoneListener() {
            @Override
            public void onDownloadDone(VoiceCatalog.Error error) {
                if (error != VoiceCatalog.Error.NONE) {
                    Log.d(LOG_TAG, "Failed to download catalog");
                } else {
                    boolean updated = false;
                    List<VoicePackage> pkgs = VoiceCatalog.getInstance().getCatalogList();
                    List<VoiceSkin> voiceSkins = VoiceCatalog.getInstance().getLocalVoiceSkins();
                    for (VoiceSkin localVoiceSkin : voiceSkins) {
                        for (VoicePackage voicePackage : pkgs) {
                            if (localVoiceSkin.getId() == voicePackage.getId()) {
                                if (!localVoiceSkin.getVersion().equals(voicePackage.getVersion())) {
                                    Log.d(LOG_TAG, "New version of voice skin detected....downloading");
                                    downloadVoice(localVoiceSkin.getId());
                                    updated = true;
                                }
                            }
                        }
                    }

                    if (!updated) {
                        Log.d(LOG_TAG, "No updates for voice skin found");
                    }
                }
            }
        });
    }

    /**
     * Used when no local skin exists: after the catalog downloads, the EN_US_ID skin is fetched; a
     * catalog failure is reported by toast and remote log.
     */
    private void downloadCatalogAndSkin() {
        VoiceCatalog.getInstance().downloadCatalog(new VoiceCatalog.OnDownloadDoneListener() {
            @Override
            public void onDownloadDone(VoiceCatalog.Error error) {
                if (error == VoiceCatalog.Error.NONE) {
                    List<VoicePackage> pkgs = VoiceCatalog.getInstance().getCatalogList();
                    long pkgId = EN_US_ID;
                    if (pkgs != null) {
                        Log.d(LOG_TAG, "Voice packages: " + pkgs.size());
                    } else {
                        logRemote("Voice packages is null.");
                    }
                    for (VoicePackage vp : pkgs) {
                        if (vp.getMarcCode().compareToIgnoreCase("eng") == 0 && vp.isTts()) {
                            pkgId = vp.getId();
                            Log.d(LOG_TAG, "Found voice package with id: " + pkgId);
                            break;
                        }
                    }
                    downloadVoice(EN_US_ID);
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to download voice catalog", Toast.LENGTH_LONG).show();
                    logRemote("Failed to download voice catalog: " + error.name());
                }
            }
        });
    }

    /**
     * The progress listener is set on the shared catalog, so each download replaces the previous
     * one. On success the downloaded skin is applied to the NavigationManager singleton; the
     * boolean from downloadVoice is only logged.
     */
    private void downloadVoice(final long skinId) {
        Log.d(LOG_TAG, "downloadVoice(): " + skinId);
        VoiceCatalog.getInstance().setOnProgressEventListener(new VoiceCatalog.OnProgressListener() {
            @Override
            public void onProgress(int progress) {
                Log.d(LOG_TAG, "Voice download progress: " + progress);
            }
        });

        boolean success = VoiceCatalog.getInstance().downloadVoice(skinId, new VoiceCatalog.OnDownloadDoneListener() {
            @Override
            public void onDownloadDone(VoiceCatalog.Error error) {
                if (error != VoiceCatalog.Error.NONE) {
                    logRemote("Failed downloading voice skin: " + error.name());
                } else {
                    Log.d(LOG_TAG, "Voice skin downloaded and activated.");
                    VoiceSkin voiceSkin = VoiceCatalog.getInstance().getLocalVoiceSkin(skinId);
                    NavigationManager.getInstance().getVoiceGuidanceOptions().setVoiceSkin(voiceSkin);
                }
            }
        });
        Log.d(LOG_TAG, "Download status: " + success);
    }

    /**
     * Removes the route overlay and every marker container and forgets the start location.
     * mDestination is kept, so once firstPositionSet is false again the next valid fix reopens the
     * route options dialog for the same destination.
     */
    private void clearRoute() {
        firstPositionSet = false;
        mDefaultLocation = null;
        mHasViolations = false;
        if (currentRoute != null) {
            map.removeMapObject(currentRoute);
            currentRoute = null;
        }
        mStartMarker = null;
        mEndMarker = null;
        if (mPoiContainer != null) {
            mPoiContainer.removeAllMapObjects();
            map.removeMapObject(mPoiContainer);
            mPoiContainer = null;
        }
        if (mMapContainer != null) {
            map.removeMapObject(mMapContainer);
            mMapContainer = null;
        }
        if (mDangerousManeuverContainer != null) {
            mDangerousManeuverContainer.removeAllMapObjects();
            map.removeMapObject(mDangerousManeuverContainer);
            mDangerousManeuverContainer = null;
        }
        mPoisToAlert.clear();
        Analytics.logEvent(Analytics.NavigationEvent.ROUTE_CLEARED);
    }

    private void clearSimMarker() {
        if (mSimMarker != null) {
            map.removeMapObject(mSimMarker);
            mSimMarker = null;
        }
    }

    /**
     * Each calculation gets a new RouteEvaluator and clears the dangerous maneuver list. The start
     * button stays disabled until handlePostRouteUpdates enables it, so guidance cannot start on a
     * half-analysed route.
     */
    private void calculateRoute(final Stop destination) {
        if (mNavigationManager.getRunningState() == NavigationManager.NavigationState.RUNNING) {
            Log.d(LOG_TAG, "Stop running guidance...");
            mNavigationManager.stop();
            mAudioHandler.stop();
        }
        String version = Prefs.getMapVersion(this);
        mRouteEvaluator = new RouteEvaluator(this, version);
        mRouteEvaluator.setIsNavigation(true);
        mDangerousManeuvers = new ArrayList<>();
        mBinding.startNavigation.setEnabled(false);
        mDestination = destination;

        mHandler.sendEmptyMessage(2);
        clearSimMarker();

        mHasViolations = false;
        CoreRouter coreRouter = new CoreRouter();
        final RoutePlan rp = new RoutePlan();
        RouteOptions options = mNavigationOptions.extractRouteOptions();
        options.setSpeedProfile(RouteOptions.SpeedProfile.FAST);
        options.setTime(new Date(), RouteOptions.TimeType.DEPARTURE);
        // A null flag on the stop counts as false, so difficult turns are allowed unless the stop
        // explicitly asks to avoid them in initial routing.
        if (mDestination.getAvoidDifficultManeuversInInitialRouting() != null && mDestination.getAvoidDifficultManeuversInInitialRouting()) {
            options.setTruckDifficultTurnsAllowed(false);
        } else {
            options.setTruckDifficultTurnsAllowed(true);
        }
        Log.d(LOG_TAG, "Setting difficult turns flag: " + options.isTruckDifficultTurnsAllowed());

        rp.setRouteOptions(options);

        GeoCoordinate startCoordinate;
        // Simulation with a bundle starts from the bundle's origin when present. Otherwise the
        // start falls back from a valid last-known fix to mDefaultLocation (first fix or long
        // press) and finally to the map center.
        if (mBundle != null && mNavigationOptions.useSimulation) {
            mOrigin = mBundle.getParcelable(ARG_ORIGIN);
            if (mOrigin != null) {
                startCoordinate = new GeoCoordinate(NavigationUtil.getGeoCoordinate(mOrigin));
            } else {
                mOrigin = null;
                GeoPosition lastKnown = PositioningManager.getInstance().getLastKnownPosition();
                GeoCoordinate current = lastKnown == null ? null : lastKnown.getCoordinate();
                if (current != null && current.isValid()) {
                    startCoordinate = new GeoCoordinate(current.getLatitude(), current.getLongitude());
                } else {
                    startCoordinate = mDefaultLocation;
                }
                if (startCoordinate == null) {
                    startCoordinate = map.getCenter();
                }
            }
        } else {
            mOrigin = null;
            GeoPosition lastKnown = PositioningManager.getInstance().getLastKnownPosition();
            GeoCoordinate current = lastKnown == null ? null : lastKnown.getCoordinate();
            if (current != null && current.isValid()) {
                startCoordinate = new GeoCoordinate(current.getLatitude(), current.getLongitude());
            } else {
                startCoordinate = mDefaultLocation;
            }
            if (startCoordinate == null) {
                startCoordinate = map.getCenter();
            }
        }
        // Waypoints are ordered start, each bundle stop as a stop waypoint, then the destination;
        // for example two stops give four waypoints, indexes 0 to 3.
        rp.addWaypoint(new RouteWaypoint(startCoordinate));

        if (mBundle != null) {
            ArrayList<Stop> stops = mBundle.getParcelableArrayList(ARG_STOP_LIST);
            if (stops != null) {
                for (Stop stop : stops) {
                    RouteWaypoint waypoint = new RouteWaypoint(NavigationUtil.getGeoCoordinate(stop));
                    waypoint.setWaypointType(RouteWaypoint.Type.STOP_WAYPOINT);
                    rp.addWaypoint(waypoint);
                }
            }
        }

        rp.addWaypoint(new RouteWaypoint(NavigationUtil.getGeoCoordinate(destination)));

        // Every banned polygon of every avoided maneuver becomes a banned area, so the router
        // keeps away from maneuvers the driver chose to avoid.
        DynamicPenalty dynamicPenalty = new DynamicPenalty();
        dynamicPenalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.OPTIMAL);
        if (mAvoidManeuvers != null) {
            Log.d(LOG_TAG, "Avoids: " + mAvoidManeuvers.size());
            for (DifficultManeuver dm : mAvoidManeuvers) {
                if (dm.getBannedPolygons() != null) {
                    for (BannedPolygon bp : dm.getBannedPolygons()) {
                        Log.d(LOG_TAG, "Adding banned polygon: " + dm.getId());
                        dynamicPenalty.addBannedArea(RouteUtil.Companion.convertPolygon(bp));
                    }
                }
            }
        }
        coreRouter.setDynamicPenalty(dynamicPenalty);
        final RouteAnalysisResult rar = new RouteAnalysisResult();
        final GeoCoordinate location = startCoordinate;

        coreRouter.calculateRoute(rp, new CoreRouter.Listener() {
            @Override
            public void onCalculateRouteFinished(List<RouteResult> list, RoutingError routingError) {
                // On the first INSUFFICIENT_MAP_DATA result the whole calculation is repeated
                // after 2000 ms with the same destination; later results with that error are
                // analysed as they are.
                if (!isInsufficient && routingError == RoutingError.INSUFFICIENT_MAP_DATA) {
                    Log.d(LOG_TAG, "Insufficient map data, retrying...");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isInsufficient = true;
                            calculateRoute(destination);
                        }
                    }, 2000);
                    return;
                }

                // The old overlay is removed before analysis, so the map shows no route until the
                // analysed result is drawn.
                if (currentRoute != null) {
                    map.removeMapObject(currentRoute);
                }
                mRouteEvaluator.setStartLocation(location);

                RouteResult result = null;
                // Only the first route result is used; a null or empty list passes a null result
                // and the routing error into the analysis.
                if (list != null && list.size() > 0) {
                    result = list.get(0);
                } else {
                    logRemote("Route list is null");
                }
                rar.setResults(routingError, result);
                rar.load = mLoad;
                rar.stopNumber = mDestination.getStopNumber();
                rar.isReroute = false;
                rar.isTrafficRerouteIgnored = false;
                rar.routePlan = rp;
                rar.avoidedManeuvers = mAvoidManeuvers;
                rar.ignoredManeuvers = mIgnoreManeuvers;
                mRouteEvaluator.addResults(0, rar);

                String script = null;
                if (mLoad != null) {
                    script = mLoadManager.getRouteAnalysisJS(mLoad.getRouteAnalysisJavascriptUrl());
                }

                mRouteEvaluator.beginAnalysis(script);
            }

            @Override
            public void onProgress(int i) {
            }
        });
    }

    /**
     * Called when a non-reroute analysis finishes. A route the evaluator disallows is reported as
     * GRAPH_DISCONNECTED with no result, a routing error shows the error dialog, and otherwise the
     * route is drawn and the overview activity saved.
     */
    private void handlePostRouteUpdates() {
        mBinding.routeProgress.setVisibility(View.GONE);
        mBinding.startNavigation.setEnabled(true);
        RoutingError routingError = mRouteEvaluator.getRouteErrors().get(0);
        RouteResult result = mRouteEvaluator.getRouteResults().get(0);
        GeoCoordinate location = mRouteEvaluator.getStartLocation();

        if (!mRouteEvaluator.isAllowed()) {
            showRouteErrorDialog(null, RoutingError.GRAPH_DISCONNECTED, location);
            return;
        }

        if (routingError != RoutingError.NONE) {
            showRouteErrorDialog(result, routingError, location);
            return;
        }
        addRouteToMap(result.getRoute(), location);
        mConversationManager.saveRouteActivity("route_overview", mNavigationOptions.toString());
    }

    /**
     * Builds a route from the current position straight to the destination, without the bundle's
     * intermediate stops, and starts it off in the map's current orientation so the new route
     * begins in the direction of travel.
     */
    private void reroute() {
        RouteOptions options;
        final RoutePlan rp = new RoutePlan();
        CoreRouter coreRouter;

        String version = Prefs.getMapVersion(this);
        mRouteEvaluator = new RouteEvaluator(this, version);
        mRouteEvaluator.setIsNavigation(true);
        mDangerousManeuvers = new ArrayList<>();

        options = mNavigationOptions.extractRouteOptions();
        options.setTime(new Date(), RouteOptions.TimeType.DEPARTURE);
        options.setSpeedProfile(RouteOptions.SpeedProfile.FAST);
        options.setStartDirection((int) map.getOrientation());
        rp.setRouteOptions(options);

        GeoCoordinate currPos = PositioningManager.getInstance().getLastKnownPosition().getCoordinate();
        final GeoCoordinate location = new GeoCoordinate(currPos.getLatitude(), currPos.getLongitude());

        // Uses the stop's rerouting flag, which may differ from the initial-routing one; null
        // again means difficult turns are allowed.
        if (mDestination.getAvoidDifficultManeuversInRerouting() != null && mDestination.getAvoidDifficultManeuversInRerouting()) {
            options.setTruckDifficultTurnsAllowed(false);
        } else {
            options.setTruckDifficultTurnsAllowed(true);
        }
        Log.d(LOG_TAG, "Setting difficult turns flag: " + options.isTruckDifficultTurnsAllowed());

        rp.addWaypoint(new RouteWaypoint(location));
        rp.addWaypoint(new RouteWaypoint(NavigationUtil.getGeoCoordinate(mDestination)));

        coreRouter = new CoreRouter();
        DynamicPenalty dynamicPenalty = new DynamicPenalty();
        dynamicPenalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.OPTIMAL);
        if (mAvoidManeuvers != null) {
            for (DifficultManeuver dm : mAvoidManeuvers) {
                if (dm.getBannedPolygons() != null) {
                    for (BannedPolygon bp : dm.getBannedPolygons()) {
                        Log.d(LOG_TAG, "Adding banned polygon: " + dm.getId());
                        dynamicPenalty.addBannedArea(RouteUtil.Companion.convertPolygon(bp));
                    }
                }
            }
        }
        coreRouter.setDynamicPenalty(dynamicPenalty);
        hideSnackbar();
        // Set again here because the delayed retries call reroute() directly, and onEvent relies
        // on the flag to route the finished analysis to handleRerouteUpdates.
        mIsRerouting = true;

        final RouteAnalysisResult rar = new RouteAnalysisResult();
        coreRouter.calculateRoute(rp, new CoreRouter.Listener() {
            @Override
            public void onCalculateRouteFinished(List<RouteResult> list, RoutingError routingError) {
                mRouteEvaluator.setStartLocation(location);
                RouteResult result = null;
                if (list != null && list.size() > 0) {
                    result = list.get(0);
                } else {
                    logRemote("Route list is null");
                }
                rar.setResults(routingError, result);
                rar.load = mLoad;
                rar.stopNumber = mDestination.getStopNumber();
                rar.isReroute = true;
                rar.isTrafficRerouteIgnored = false;
                rar.routePlan = rp;
                rar.avoidedManeuvers = mAvoidManeuvers;
                rar.ignoredManeuvers = mIgnoreManeuvers;
                mRouteEvaluator.addResults(0, rar);

                String script = mLoad == null ? null : mLoadManager.getRouteAnalysisJS(mLoad.getRouteAnalysisJavascriptUrl());
                mRouteEvaluator.beginAnalysis(script);
            }

            @Override
            public void onProgress(int i) {
            }
        });
    }

    /**
     * Dangerous maneuvers on the new route are announced but do not block it. Network-type
     * failures retry after 2 s, disconnected graphs after a spoken warning and 2 s, and other
     * errors after 5 s. A route that violates options is announced and then used.
     */
    private void handleRerouteUpdates() {
        Log.d(LOG_TAG, "handleRerouteUpdates()");
        RouteResult result = mRouteEvaluator.getRouteResults().get(0);
        RoutingError routingError = mRouteEvaluator.getRouteErrors().get(0);
        List<DifficultManeuver> maneuvers = mRouteEvaluator.getDangerousManeuvers();
        if (maneuvers != null && maneuvers.size() > 0) {
            String warning = mRouteEvaluator.getTTSMessage();
            if (warning != null) {
                showSnackbar(warning, 15000);
                // Goes through speakAdvisement, so the same warning on repeated reroutes is spoken
                // at most once per ADVISEMENT_INTERVAL.
                speakAdvisement(warning);
            }
        }

        if (routingError != RoutingError.NONE) {
            switch (routingError) {
                case NETWORK_COMMUNICATION:
                case NO_CONNECTIVITY:
                case INVALID_OPERATION:
                    logRemote("Reroute failed: " + routingError.name());
                    rerouteDelayed(2000);
                    return;
                case GRAPH_DISCONNECTED:
                case GRAPH_DISCONNECTED_CHECK_OPTIONS:
                    String message = getString(R.string.error_reroute_restrictions);
                    showSnackbar(message, 15000);
                    speakAdvisement(message);
                    rerouteDelayed(2000);
                    logRemote("Reroute failed: " + routingError.name());
                    Analytics.logEvent(Analytics.NavigationEvent.REROUTE_FAILED_RESTRICTIONS);
                    return;
                case VIOLATES_OPTIONS:
                    EnumSet<RouteResult.ViolatedOption> violatedOptionEnumSet = result.getViolatedOptions();
                    StringBuilder sb = new StringBuilder();
                    boolean avoidances = mAvoidManeuvers != null && mAvoidManeuvers.size() > 0;
                    for (RouteResult.ViolatedOption option : violatedOptionEnumSet) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(NavigationUtil.translateViolation(this, option, avoidances));
                    }
                    message = getString(R.string.error_reroute_options_violated, sb.toString());
                    showSnackbar(message, 15000);
                    speakAdvisement(message);
                    logRemote("Reroute violated options: " + sb.toString());
                    Analytics.logEvent(Analytics.NavigationEvent.REROUTE_OPTIONS_VIOLATED);
                    break;
                default:
                    showSnackbar("Warning: " + routingError.name(), 15000);
                    rerouteDelayed(5000);
                    logRemote("Reroute failed: " + routingError.name());
                    Analytics.logEvent(Analytics.NavigationEvent.REROUTE_FAILED);
                    return;
            }
        } else {
            Analytics.logEvent(Analytics.NavigationEvent.REROUTE_SUCCESS);
        }

        // mIsRerouting is cleared only when a route exists; with a null result it stays set, so
        // onEnded keeps ignoring ends and no guidance restarts.
        if (result != null) {
            mIsRerouting = false;
            if (currentRoute != null) {
                map.removeMapObject(currentRoute);
            }
            currentRoute = new MapRoute(result.getRoute());
            map.addMapObject(currentRoute);

            logRemote("Reroute succeeded - ");
            // Guidance is restarted on the new route with startNavigation, because onRerouteBegin
            // stopped the manager.
            mNavigationManager.startNavigation(currentRoute.getRoute());
        } else {
            logRemote("Route list is null");
        }
    }

    /**
     * A traffic reroute with dangerous maneuvers is dropped and marked ignored in its analysis
     * result. Otherwise the new ETA is shown and spoken, and a snackbar offers a Go action;
     * letting it time out after 15 s keeps the current route.
     */
    private void handleTrafficRerouteUpdates() {
        Log.i(LOG_TAG, "handleTrafficRerouteUpdates()");
        final RouteResult result = mRouteEvaluator.getRouteResults().get(0);
        RoutingError routingError = mRouteEvaluator.getRouteErrors().get(0);
        List<DifficultManeuver> maneuvers = mRouteEvaluator.getDangerousManeuvers();
        if (maneuvers != null && maneuvers.size() > 0) {
            logRemote("Traffic reroute has dangerous maneuvers, ignoring...");
            RouteAnalysisResult rar = mRouteEvaluator.getAnalysisResults().get(0);
            if (rar != null) {
                rar.isTrafficRerouteIgnored = true;
            }
            isTrafficReroute = false;
            return;
        }

        final Route route = result.getRoute();
        logRemote("Traffic reroute json: " + NavigationUtil.dumpRoute(route));
        long durationWithoutTraffic = route.getTtaExcludingTraffic(Route.WHOLE_ROUTE).getDuration();
        long durationWithTraffic = route.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration();
        mBinding.routeSummaryTime.setText(NavigationUtil.formatDuration(durationWithTraffic));
        Log.d(LOG_TAG, "Traffic reroute: " + durationWithoutTraffic + "(without) - " + durationWithTraffic + "(with)");

        if (result != null) {
            speak(getString(R.string.traffic_reroute_message));
            // Accepting swaps the overlay and hands the route to the running NavigationManager
            // with setRoute, so guidance continues without a stop and restart, then shows the
            // obey-traffic dialog.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnumSet<RouteResult.ViolatedOption> violatedOptionEnumSet = result.getViolatedOptions();
                    if (violatedOptionEnumSet != null && violatedOptionEnumSet.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        boolean avoidances = mAvoidManeuvers != null && mAvoidManeuvers.size() > 0;
                        for (RouteResult.ViolatedOption option : violatedOptionEnumSet) {
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            sb.append(NavigationUtil.translateViolation(NavigationActivity.this, option, avoidances));
                        }
                        String message = getString(R.string.error_reroute_options_violated, sb.toString());
                        showSnackbar(message, 15000);
                        speakAdvisement(message);
                        logRemote("Reroute violated options: " + sb.toString());
                        Analytics.logEvent(Analytics.NavigationEvent.REROUTE_OPTIONS_VIOLATED);
                    }
                    map.removeMapObject(currentRoute);
                    currentRoute = new MapRoute(route);
                    map.addMapObject(NavigationActivity.this.currentRoute);
                    mNavigationManager.setRoute(route);
                    ObeyTrafficDialog.newInstance().show(getFragmentManager(), ObeyTrafficDialog.FRAGMENT_TAG);

                    SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                    RouteOptions options = route.getRoutePlan().getRouteOptions();
                    StringBuilder sb = new StringBuilder();
                    sb.append(NavigationUtil.dumpWaypoints(route.getRoutePlan()));
                    sb.append(" maneuvers: " + (route.getManeuvers() == null ? "0" : route.getManeuvers().size()));
                    sb.append(" length: " + NavigationUtil.formatDistance(route.getLength()));
                    sb.append(" duration: " + route.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration());
                    logRemote("Traffic Reroute succeeded - " + sb.toString());

                    Analytics.logEvent(Analytics.NavigationEvent.TRAFFIC_REROUTE);
                }
            };
            showSnackbar(getString(R.string.traffic_reroute_message), 15000, R.color.nav_traffic_reroute_warning, listener);
        }
    }

    /**
     * The check at run time lets a later successful reroute, or the exit dialog's stop button,
     * cancel pending retries by clearing mIsRerouting.
     */
    private void rerouteDelayed(int time) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsRerouting) {
                    reroute();
                }
            }
        }, time);
    }

    /**
     * Draws the analysed route and its markers and opens the overview, then raises the follow-ups:
     * the dangerous maneuver dialog, warning markers, violation logging and the weigh station
     * search.
     */
    private void addRouteToMap(Route route, GeoCoordinate location) {
        currentRoute = new MapRoute(route);
        map.addMapObject(currentRoute);
        zoomToRoute();

        if (mPoiContainer == null) {
            mPoiContainer = new MapContainer();
        } else {
            mPoiContainer.removeAllMapObjects();
        }

        mStartMarker = new MapMarker();
        mStartMarker.setIcon(mPoiImage);
        if (mOrigin == null) {
            mStartMarker.setCoordinate(location);
            mStartMarker.setTitle(getString(R.string.current_location));
        } else {
            mStartMarker.setCoordinate(NavigationUtil.getGeoCoordinate(mOrigin));
            String title = NavigationUtil.createTitle(mOrigin, (mIsTablet == false));
            if (title == null || title.length() == 0) {
                title = getString(R.string.origin);
            }
            mStartMarker.setTitle(title);
        }
        // Anchors at 88% of the icon height, horizontally centered, so the pin's point rather than
        // its bottom edge sits on the coordinate.
        mStartMarker.setAnchorPoint(new PointF(mStartMarker.getIcon().getWidth() / 2, (float) (mStartMarker.getIcon().getHeight() * .88)));
        mPoiContainer.addMapObject(mStartMarker);

        mEndMarker = new MapMarker();
        mEndMarker.setIcon(mPoiImage);
        mEndMarker.setCoordinate(NavigationUtil.getGeoCoordinate(mDestination));
        String title = NavigationUtil.createTitle(mDestination, (mIsTablet == false));
        if (title == null || title.length() == 0) {
            title = getString(R.string.destination);
        }
        mEndMarker.setTitle(title);
        mEndMarker.setAnchorPoint(new PointF(mEndMarker.getIcon().getWidth() / 2, (float) (mEndMarker.getIcon().getHeight() * .88)));
        mPoiContainer.addMapObject(mEndMarker);

        map.addMapObject(mPoiContainer);

        if (mBundle != null) {
            ArrayList<Stop> stops = mBundle.getParcelableArrayList(ARG_STOP_LIST);
            if (stops != null) {
                // index counts every stop, even ones without coordinates, so it stays aligned with
                // route legs: the stop at index 0 shows leg 0's travel time, from start to that
                // stop.
                int index = 0;
                for (Stop stop : stops) {
                    GeoCoordinate coordinate = NavigationUtil.getGeoCoordinate(stop);
                    if (coordinate != null) {
                        MapMarker marker = new MapMarker();
                        marker.setIcon(mPoiImage);
                        marker.setCoordinate(coordinate);
                        marker.setAnchorPoint(new PointF(marker.getIcon().getWidth() / 2, (float) (marker.getIcon().getHeight() * .88)));
                        marker.setTitle("Arrival: " + route.getTtaIncludingTraffic(index).getDuration());
                        mPoiContainer.addMapObject(marker);
                    }
                    index++;
                }
            }
        }

        showRouteOverview();
        String message = mRouteEvaluator.getWarningMessage();
        RouteAnalysisResult rar = mRouteEvaluator.getAnalysisResults().get(0);
        if (Strings.isValid(message)) {
            showDangerousManeuverDialog(rar.routeId);
        }
        List<DifficultManeuver> maneuvers = mRouteEvaluator.getDangerousManeuvers();
        if (maneuvers.size() > 0) {
            Log.d(LOG_TAG, "Found route issues: " + maneuvers.size());
            addDangerousManeuversToMap(maneuvers);
        }

        boolean avoidances = mAvoidManeuvers != null && mAvoidManeuvers.size() > 0;
        List<String> violations = mRouteEvaluator.getViolations(avoidances);
        if (violations != null && violations.size() > 0) {
            logRemote("Route violations occurred.");
        }

        corridorSearch("weigh station");
    }

    /**
     * Fits the route's bounding box into the map less margins: two borders horizontally and four
     * vertically, so a 1080x1920 map with a 40 px border zooms into 1000x1760.
     */
    private void zoomToRoute() {
        int border = (int) getResources().getDimension(R.dimen.map_border_margin);
        int width = map.getWidth() - (border * 2);
        int height = map.getHeight() - (border * 4);
        if (currentRoute != null && currentRoute.getRoute() != null) {
            map.zoomTo(currentRoute.getRoute().getBoundingBox(), width, height, Map.Animation.BOW, -1);
        }
    }

    /**
     * Stops the manager and audio; the manager's onEnded callback then performs the UI teardown,
     * and the zoom back to the whole route runs 250 ms later.
     */
    private void stopGuidance() {
        logRemote("Stop guidance.");
        mNavigationManager.stop();
        mAudioHandler.stop();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                zoomToRoute();
            }
        }, 250);
    }

    /**
     * Undoes startGuidance: overview panel, listeners detached, browse marker and scheme, north-up
     * untilted map on the saved pivot, browse gestures back, TTS shut down, the service told to
     * stop, and HOS and GPX logging ended.
     */
    private void guidanceStopped() {
        showRouteOverview();

        detachNavigationListeners();
        hideSnackbar();

        PositioningManager.getInstance().setLogType(EnumSet.noneOf(PositioningManager.LogType.class));
        map.getPositionIndicator().setMarker(mGPSImage);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mCurrentManeuver = null;
        mNextManeuver = null;
        applyOptions();
        map.setOrientation(0);
        map.setTilt(0f);
        map.setTransformCenter(mTransformCenter);
        mEventBus.post(new StopServiceEvent());
        if (mapFragment.getMapGesture() != null) {
            mapFragment.getMapGesture().removeOnGestureListener(mNavGestureListener);
            mapFragment.getMapGesture().addOnGestureListener(mMapGestureListener, 1, false);
            mapFragment.getMapGesture().setAllGesturesEnabled(true);
        }
        if (mTTS != null) {
            try {
            mTTS.shutdown();
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Error shutting down TTS: " + ex.getMessage());
            }
        }
        if (mStartedHOS) {
            ((Application) getApplication()).stopHOSService();
        }
        stopGpxLogging();
    }

    /**
     * Starts real or simulated guidance on currentRoute. It returns early when real positioning is
     * out of service, then sets up camera, screen-on flag, audio, gestures and listeners before
     * starting the manager.
     */
    private void startGuidance() {
        Log.d(LOG_TAG, "Start guidance...");
        Route route = currentRoute.getRoute();
        RoutePlan routePlan = route.getRoutePlan();
        NavigationRoute navigationRoute = new NavigationRoute(
                routePlan.getWaypoint(0).getOriginalPosition(),
                routePlan.getWaypoint(1).getOriginalPosition(),
                mNavigationOptions, ""
        );
        logRemote("Start guidance with route: " + mGson.toJson(navigationRoute));
        // The out-of-service check is skipped for simulation, which does not need a real fix.
        if (!mNavigationOptions.useSimulation) {
            PositioningManager.LocationStatus status = PositioningManager.getInstance().getLocationStatus(PositioningManager.LocationMethod.GPS_NETWORK);
            Log.d(LOG_TAG, "LocationStatus: " + status);
            if (status == PositioningManager.LocationStatus.OUT_OF_SERVICE) {
                showOutOfServiceDialog();
                return;
            }
        }

        showNavigation();
        final GeoPosition lastKnown = PositioningManager.getInstance().getLastKnownPosition();
        final GeoCoordinate position = lastKnown != null ? lastKnown.getCoordinate() : routePlan.getWaypoint(0).getOriginalPosition();
        map.setCenter(position, Map.Animation.NONE);
        map.setTilt(NAVIGATGION_TILT);
        map.setZoomLevel(NAVIGATION_ZOOM);
        // Saves the pivot before moving it down by a quarter of its y, for example (540,960)
        // becomes (540,1200), so the position indicator sits lower with more road ahead;
        // guidanceStopped restores the saved value.
        mTransformCenter = map.getTransformCenter();
        Log.d(LOG_TAG, "Map transform center: " + mTransformCenter.x + "," + mTransformCenter.y);
        map.setTransformCenter(new PointF(mTransformCenter.x, mTransformCenter.y + mTransformCenter.y / 4));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setVolumeControlStream(mNavigationManager.getAudioPlayer().getStreamId());
        mNavigationManager.getAudioPlayer().setVolume(1.0f); // max. 1 equals to 100% stream volume

        mapFragment.getMapGesture().removeOnGestureListener(mMapGestureListener);
        mapFragment.getMapGesture().addOnGestureListener(mNavGestureListener, 1, false);
        mapFragment.getMapGesture().setAllGesturesEnabled(false);
        mNavigationManager.setMapUpdateMode(NavigationManager.MapUpdateMode.ROADVIEW);
        mNextManeuver = currentRoute.getRoute().getFirstManeuver();
        map.getPositionIndicator().setMarker(mNavImage);

        // Detaching first keeps a second start from registering each listener twice.
        detachNavigationListeners();
        attachNavigationListeners();

        Intent service = new Intent(this, NavigationService.class);
        ContextCompat.startForegroundService(this, service);

        mTTS = new TextToSpeech(this, mTTSListener);

        NavigationManager.Error error;
        if (mNavigationOptions.useSimulation) {
            Log.d(LOG_TAG, "Starting simulation...");
            // Simulation drives the route at speed 30 instead of following real positions.
            error = mNavigationManager.simulate(currentRoute.getRoute(), 30);
        } else {
            Log.d(LOG_TAG, "Starting navigation...");
            error = mNavigationManager.startNavigation(currentRoute.getRoute());
        }
        Log.d(LOG_TAG, "NavigationManager.Error: " + error);
        Application app = (Application) getApplication();
        app.setIsNavigating(true);
        // The HOS service starts only if it is not already running, the detector's HOS data has
        // something important, and overlay permission is granted; mStartedHOS records that this
        // activity started it.
        if (!app.isHOSServiceRunning() && mInMotionDetector.getHOS() != null && mInMotionDetector.getHOS().hasImportant()) {
            if (checkFloaterPermission()) {
                app.startHOSService();
                mStartedHOS = true;
            }
        }
        applyOptions();

        // A start error still leaves the navigating flag set until the driver confirms the dialog,
        // which runs guidanceStopped and zooms back to the route.
        if (error != NavigationManager.Error.NONE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.nav_sorry));
            String message = getString(R.string.error_navigation_failure, error.name());
            logRemote(message);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.nav_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    guidanceStopped();
                    zoomToRoute();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            mConversationManager.saveRouteActivity("start_navigation", mNavigationOptions.toString());
            // The driven route is kept for the stop's route feedback.
            if (mLoad != null) {
                new GPXTask(mLoad, mDestination, currentRoute.getRoute(), getCacheDir()).execute();
            }
        }
    }

    /**
     * Drawing over other apps needs a runtime grant from Android M on; earlier versions always
     * report true.
     */
    public boolean checkFloaterPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The manager keeps only weak references, so the listener fields on this activity are what
     * keep these callbacks alive.
     */
    private void attachNavigationListeners() {
        if (mNavigationManager != null) {
            mNavigationManager.addNewInstructionEventListener(new WeakReference<NavigationManager.NewInstructionEventListener>(mInstructionListener));
            mNavigationManager.addNavigationManagerEventListener(new WeakReference<NavigationManager.NavigationManagerEventListener>(mNavEventListener));
            mNavigationManager.addManeuverEventListener(new WeakReference<>(mManeuverEventListener));
            mNavigationManager.addLaneInformationListener(new WeakReference<NavigationManager.LaneInformationListener>(mLaneInfoListener));
            mNavigationManager.addRerouteListener(new WeakReference<>(mRerouteListener));
            mNavigationManager.addSpeedWarningListener(new WeakReference<NavigationManager.SpeedWarningListener>(mSpeedWarningListener));
            mNavigationManager.addTrafficRerouteListener(new WeakReference<NavigationManager.TrafficRerouteListener>(mTrafficRerouteListener));
            mNavigationManager.addAudioFeedbackListener(new WeakReference<NavigationManager.AudioFeedbackListener>(mAudioListener));
            mNavigationManager.addGpsSignalListener(new WeakReference<NavigationManager.GpsSignalListener>(m_gpsSignalListener));
        }
    }

    private void detachNavigationListeners() {
        if (mNavigationManager != null) {
            mNavigationManager.removeRerouteListener(mRerouteListener);
            mNavigationManager.removeNavigationManagerEventListener(mNavEventListener);
            mNavigationManager.removeNewInstructionEventListener(mInstructionListener);
            mNavigationManager.removeManeuverEventListener(mManeuverEventListener);
            mNavigationManager.removeLaneInformationListener(mLaneInfoListener);
            mNavigationManager.removeSpeedWarningListener(mSpeedWarningListener);
            mNavigationManager.removeTrafficRerouteListener(mTrafficRerouteListener);
            mNavigationManager.removeAudioFeedbackListener(mAudioListener);
            mNavigationManager.removeGpsSignalListener(m_gpsSignalListener);
        }
    }

    /**
     * Geocodes around the map center; both outcomes hide the progress bar first, errors become
     * toasts through mHandler, and success routes to the returned stop.
     */
    private void geocode(String search) {
        mSearchManager.geocode(search, map.getCenter(), new SearchManager.GeocodeCallback() {
            @Override
            public void onGeocodeError(SearchManager.GeocodeError error) {
                mHandler.sendEmptyMessage(3);
                switch (error) {
                    case NO_RESULTS_FOUND:
                        mHandler.sendEmptyMessage(0);
                        break;
                    case ERROR:
                        mHandler.sendEmptyMessage(1);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onGeocodeSuccess(Stop stop) {
                mHandler.sendEmptyMessage(3);
                calculateRoute(stop);
            }
        });
    }

    /**
     * Searches within the visible map area. Exactly one hit routes directly; any other result,
     * including none, opens the results dialog measured from the current position, and failures
     * showing it are logged.
     */
    private void search(String query) {
        mSearchManager.search(query, map.getBoundingBox(), new SearchManager.SearchCallback() {
            @Override
            public void onResults(List<PlaceLink> list) {
                mHandler.sendEmptyMessage(3);
                if (list != null && list.size() == 1) {
                    final PlaceLink link = list.get(0);
                    Stop stop = NavigationUtil.createStopFromPlaceLink(link);
                    calculateRoute(stop);
                } else {
                    try {
                        GeoPosition current = PositioningManager.getInstance().getPosition();
                        GeoCoordinate coordinate = current.getCoordinate();
                        SearchResultsDialog dialog = new SearchResultsDialog(NavigationActivity.this, list, coordinate);
                        dialog.setCallback(new SearchResultsDialog.Callback() {
                            @Override
                            public void onPlaceSelected(PlaceLink placeLink) {
                                Stop stop = NavigationUtil.createStopFromPlaceLink(placeLink);
                                calculateRoute(stop);
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        Log.w(LOG_TAG, "Failed to show route error dialog: " + ex.getMessage());
                    }
                }
            }

            @Override
            public void onSearchError(SearchManager.SearchError error) {
                mHandler.sendEmptyMessage(3);
                switch (error) {
                    case NO_RESULTS_FOUND:
                        mHandler.sendEmptyMessage(0);
                        break;
                    case ERROR:
                        mHandler.sendEmptyMessage(1);
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Replaces the alert list and weigh station markers with the results for the current route,
     * each marker titled with type and name on two lines.
     */
    private void corridorSearch(String search) {
        mSearchManager.corridorSearchShort(search, currentRoute.getRoute(), new SearchManager.PoiCallback() {
            @Override
            public void onPoiResults(List<PoiAlert> list) {
                mPoisToAlert = list;
                map.removeMapObject(mMapContainer);
                mMapContainer = new MapContainer();
                for (PoiAlert alert : mPoisToAlert) {
                    MapMarker marker = new MapMarker();
                    marker.setIcon(mWeighStation);
                    marker.setTitle(alert.getType() + "\n" + alert.getTitle());
                    marker.setCoordinate(alert.getCoordinate());
                    mMapContainer.addMapObject(marker);
                }
                map.addMapObject(mMapContainer);
            }
        });
    }

    /**
     * Each marker's description is the maneuver's hashCode as text, which findDangerousManeuver
     * later matches. The icon is shifted by NavigationUtil.offsetLongitude with -12, and an
     * existing container is emptied and reused.
     */
    private void addDangerousManeuversToMap(final List<DifficultManeuver> dangerousManeuvers) {
        Log.d(LOG_TAG, "addDangerousManeuversToMap(): " + dangerousManeuvers.size());
        mDangerousManeuvers = dangerousManeuvers;
        if (mDangerousManeuverContainer == null) {
            mDangerousManeuverContainer = new MapContainer();
            map.addMapObject(mDangerousManeuverContainer);
        } else {
            mDangerousManeuverContainer.removeAllMapObjects();
        }
        MapMarker marker;
        for (DifficultManeuver dm : dangerousManeuvers) {
            marker = new MapMarker();
            marker.setDescription(String.valueOf(dm.hashCode()));
            double longitude = NavigationUtil.offsetLongitude(RouteUtil.Companion.converCoordinate(dm.getPosition()), -12);
            marker.setCoordinate(new GeoCoordinate(dm.getPosition().getLat(), longitude));
            marker.setIcon(mManeuverWarning);
            mDangerousManeuverContainer.addMapObject(marker);
        }
    }

    /**
     * The traffic line shows only the delay: with-traffic minus without-traffic duration, for
     * example 3600 s and 3300 s give 300 s. The distance is read from currentRoute rather than
     * from the route argument.
     */
    public void showRouteSummary(Route route) {
        if (mStartMarker != null) {
            mBinding.startText.setText(mStartMarker.getTitle());
        }
        if (mEndMarker != null) {
            mBinding.endText.setText(mEndMarker.getTitle());
        }
        mBinding.routeSummaryDist.setText(NavigationUtil.formatDistance(currentRoute.getRoute().getLength()));
        long durationWithoutTraffic = route.getTtaExcludingTraffic(Route.WHOLE_ROUTE).getDuration();
        long durationWithTraffic = route.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration();
        mBinding.routeSummaryTime.setText(NavigationUtil.formatDuration(durationWithTraffic));
        mBinding.routeSummaryTraffic.setText(getString(R.string.with_traffic, NavigationUtil.formatDuration(durationWithTraffic - durationWithoutTraffic)));
    }

    /**
     * Refreshes the maneuver banner; a missing icon resource is logged and the id 0 still applied.
     * On the final END maneuver the destination marker's title replaces the road name.
     */
    private void updateNextManeuverSection(final Maneuver maneuver) {
        if (maneuver == null) {
            return;
        }
        Context context = getApplicationContext();

        final int icon = NavigationUtil.getManeuverIconResourceId(context, maneuver);
        if (icon == 0) {
            Log.e(LOG_TAG, "Resource not found for maneuver: " + maneuver.getIcon().name().toLowerCase());
        }

        mBinding.speedInfoContainer.setVisibility(View.GONE);

        mBinding.maneuverIcon.setImageResource(icon);

        String nextRoadName = NavigationUtil.getNextRoadName(maneuver);
        if (maneuver.getAction() == Maneuver.Action.END) {
            if (mEndMarker != null) {
                nextRoadName = mEndMarker.getTitle();
            } else {
                Log.i(LOG_TAG, "End marker is null, attempting to set arrival maneuver.");
            }
        }

        mBinding.maneuverText.setText(nextRoadName);
        NavigationUtil.showRoadIcon(maneuver, mBinding.roadIcon, mDensity);

        String currentRoadName = NavigationUtil.getCurrentRoadName(getResources(), maneuver);
        mBinding.currentRoadName.setText(currentRoadName);
    }

    /**
     * Finds the road element the vehicle is on: distance into the maneuver is its length from the
     * previous maneuver minus the remaining distance. For example, 1000 minus 400 gives 600 m;
     * elements of 250, 300 and 500 m add up to 250, 550 and 1050, so the third element's limit is
     * returned. Otherwise it returns 0.
     */
    private float getCurrentSpeedLimit(Maneuver maneuver) {
        float speedLimit = 0;
        if (mCurrentManeuver != null) {
            double distanceTraveled = maneuver.getDistanceFromPreviousManeuver() - mNavigationManager.getNextManeuverDistance();
            double progress = 0;
            for (RoadElement element : mCurrentManeuver.getRoadElements()) {
                progress = progress + element.getGeometryLength();
                if (distanceTraveled < progress) {
                    speedLimit = element.getSpeedLimit();
                    break;
                }
            }
        }
        return speedLimit;
    }

    /**
     * ETAs in the past are not shown and the old text stays. Integer.MAX_VALUE from the manager
     * means the next maneuver distance is not known yet, so the field is blanked.
     */
    private void updateEta(Date eta) {
        if (eta != null) {
            if (eta.after(new Date())) {
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                String formatted = sdf.format(eta);
                mBinding.eta.setText(formatted);
            }
        }

        long distanceToNextManeuver = mNavigationManager.getNextManeuverDistance();
        if (distanceToNextManeuver == Integer.MAX_VALUE) {
            Log.d(LOG_TAG, "Next maneuver distance is not available yet...");
            mBinding.maneuverDistance.setText("");
        } else {
            mBinding.maneuverDistance.setText(NavigationUtil.formatDistance(distanceToNextManeuver));
        }
    }

    private void showRouteOptions() {
        try {
            FragmentManager fm = getFragmentManager();
            logRemote("Navigation options before: " + mNavigationOptions.toString());
            // The dialog edits a copy, so the current options stay unchanged until it finishes,
            // and needsNewRoute can compare old and new.
            RouteOptionsDialogFragment routeOptionsDialog = RouteOptionsDialogFragment.newInstance(new NavigationOptions(mNavigationOptions));
            routeOptionsDialog.setRouteOptionsCallback(new RouteOptionsDialogFragment.RouteOptionsCallback() {
                @Override
                public void onRouteOptionsFinished(NavigationOptions updatedOptions) {
                    Log.d(LOG_TAG, "onRouteOptionsFinished(): " + updatedOptions.toString());
                    boolean recalculate = mNavigationOptions.needsNewRoute(updatedOptions);

                    mNavigationOptions = updatedOptions;

                    applyOptions();

                    // A route is recalculated when the changed options need one, or when no route
                    // exists yet, which is how the first route after a fix is produced.
                    if (recalculate || currentRoute == null) {
                        calculateRoute(mDestination);
                    }
                }
            });
            routeOptionsDialog.show(fm, "fragment_route_options");
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Error showing route options: " + ex.getMessage());
        }
    }

    /**
     * Stopping clears mIsRerouting first so pending reroute retries do nothing and onEnded
     * performs the teardown. Returning to the app leaves guidance running. That button is looked
     * up after show(), and it is disabled unless the motion state is UNLOCKED.
     */
    private void showExitDialog() {
        Log.d(LOG_TAG, "showExitDialog(): " + mInMotionState.name());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.nav_exit_title));
        builder.setMessage(getString(R.string.nav_exit_confirmation));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.nav_exit_stop), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mIsRerouting = false;
                stopGuidance();
            }
        });

        builder.setNegativeButton(getString(R.string.nav_return), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent i = new Intent(NavigationActivity.this, DashboardActivity.class);
                Analytics.logEvent(Analytics.NavigationEvent.NAVIGATION_RETURN_TO_APP);
                startActivity(i);
            }
        });

        builder.setNeutralButton(getString(R.string.nav_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        if (mInMotionState != InMotionState.UNLOCKED) {
            Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            button.setEnabled(false);
        }
    }

    /**
     * Offers the system location settings when positioning is out of service; the result of that
     * screen is not acted on.
     */
    private void showOutOfServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.nav_sorry));
        builder.setMessage(getString(R.string.error_out_of_service));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.nav_go_to_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(settingsIntent, 0);
            }
        });

        builder.setNegativeButton(getString(R.string.nav_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Route anyway draws the rejected result and marks the overview as violating options. Retry
     * recalculates the same destination. Cancel clears the route and also closes the activity when
     * navigating for a load.
     */
    private void showRouteErrorDialog(final RouteResult result, RoutingError routingError, final GeoCoordinate location) {
        try {
            boolean avoidances = mAvoidManeuvers != null && mAvoidManeuvers.size() > 0;
            logRemote("Unable to generate route: " + routingError + " - " + NavigationUtil.generateViolatedOptions(this, result, avoidances));
            RouteErrorDialog dialog = new RouteErrorDialog(this, result, routingError, avoidances);
            dialog.setCallback(new RouteErrorDialog.Callback() {
                @Override
                public void onRouteAnyway() {
                    mHasViolations = true;
                    addRouteToMap(result.getRoute(), location);
                }

                @Override
                public void onRetry() {
                    calculateRoute(mDestination);
                }

                @Override
                public void onCancel() {
                    clearRoute();
                    if (mLoadId != null) {
                        finish();
                    }
                }
            });
            dialog.show();
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Unable to show route error dialog: " + ex.getMessage());
        }
    }

    /**
     * The driver's confirmation is stored together with the route UUID, linking it to the reviewed
     * route.
     */
    private void showDangerousManeuverDialog(final String routeUuid) {
        final String message = getString(R.string.dangerous_maneuver_text);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dangerous_maneuver_title));
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.dangerous_maneuver_confirmation), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mConversationManager.saveNavigationAgreement(message, "reviewed_maneuvers", routeUuid);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Two-stage weigh station alerts: inside the first-pass distance an untouched POI is announced
     * and marked FIRST_PASS, and inside the second-pass distance any POI not yet DONE is announced
     * and marked DONE. Each fix announces at most one POI.
     */
    private void checkForPoisToAlert(GeoCoordinate coordinate) {
        for (PoiAlert alert : mPoisToAlert) {
            double distance = alert.getCoordinate().distanceTo(coordinate);
            if (distance < PoiAlert.FIRST_PASS_METERS && alert.getStatus() == PoiAlert.AlertStatus.NONE) {
                String message = getString(R.string.weigh_station_alert, NavigationUtil.formatDistance((long) distance));
                speak(message);
                Analytics.logEvent(Analytics.NavigationEvent.WEIGH_STATION_ALERT);
                Log.d(LOG_TAG, "Found a poi to alert.");
                alert.updateStatus(PoiAlert.AlertStatus.FIRST_PASS);
                break;
            } else if (distance < PoiAlert.SECOND_PASS_METERS && alert.getStatus() != PoiAlert.AlertStatus.DONE) {
                String message = getString(R.string.weigh_station_alert, NavigationUtil.formatDistance((long) distance));
                speak(message);
                Analytics.logEvent(Analytics.NavigationEvent.WEIGH_STATION_ALERT);
                Log.d(LOG_TAG, "Found a poi to alert.");
                alert.updateStatus(PoiAlert.AlertStatus.DONE);
                break;
            }
        }
    }

    /**
     * The stop keeps its route ids as a JSON string array, for example null becomes ["a"] and
     * ["a"] becomes ["a","b"]; repeated ids are appended again.
     */
    private void addRouteToStop(String routeId) {
        Type type = new TypeToken<List<String>>(){}.getType();
        List<String> routes = null;
        if (mDestination.getRoutes() != null) {
            routes = mGson.fromJson(mDestination.getRoutes(), type);
        } else {
            routes = new ArrayList<>();
        }
        routes.add(routeId);
        mDestination.setRoutes(mGson.toJson(routes));
    }

    /**
     * Re-reads the load from storage, copies the destination's route ids onto the stop with the
     * same number and saves it; a stop not found in the load is skipped.
     */
    private void saveLoad() {
        if (mLoadId != null && mLoadId.length() > 0) {
            Log.d(LOG_TAG, "Saving load to database...");
            final Load load = mLoadManager.getLoad(mLoadId);
            final Stop stop = load.getStop(mDestination.getStopNumber());
            if (stop != null) {
                stop.setRoutes(mDestination.getRoutes());
                mLoadManager.updateLoad(load);
            }
        } else {
            Log.d(LOG_TAG, "Unable to save load...");
        }
    }

    private void showSnackbar(String message, int duration) {
        showSnackbar(message, duration, R.color.nav_yellow, null);
    }

    /**
     * One snackbar instance is reused while it exists, so a new message restyles and retexts the
     * visible one. It is pinned to the top, and an optional Go action gets its own colors.
     */
    private void showSnackbar(final String message, int duration, int resourceId, final View.OnClickListener listener) {
        // 0 means the snackbar stays until dismissed
        if (duration == 0) {
            duration = -2;
        }

        if (mSnackbar == null) {
            Log.d(LOG_TAG, "Creating Snackbar: " + message + ", " + duration);
            mSnackbar = TSnackbar.make(mBinding.coordinatorLayout, message, duration);
        } else {
            Log.d(LOG_TAG, "Snackbar already exists: " + message + ", " + duration);
        }

        final View view = mSnackbar.getView();

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.TOP;
        view.setLayoutParams(params);

        view.setBackgroundColor(getResources().getColor(resourceId));
        TextView text = view.findViewById(R.id.snackbar_text);
        text.setText(message);
        text.setTextColor(Color.BLACK);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.snackbar_text_size));
        mSnackbar.setDuration(duration);
        mSnackbar.setMaxWidth(-1);

        if (listener != null) {
            mSnackbar.setAction("Go", listener);
            mSnackbar.setActionTextColor(getResources().getColor(R.color.white));
            Button actionButton = view.findViewById(R.id.snackbar_action);
            actionButton.setBackgroundColor(getResources().getColor(R.color.nav_traffic_reroute_action));
        }
        // Dismissal resets the compass offset, removes the view and drops the instance, so the
        // next call builds a fresh one. It also clears isTrafficReroute, which is how a timed-out
        // or replaced traffic offer ends.
        mSnackbar.setCallback(new TSnackbar.Callback() {
            @Override
            public void onDismissed(TSnackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                Log.d(LOG_TAG, "Snackbar.onDismissed()");
                mBinding.compass.setTranslationY(0);
                mBinding.coordinatorLayout.removeView(view);
                mSnackbar = null;
                isTrafficReroute = false;
            }

            @Override
            public void onShown(TSnackbar snackbar) {
                super.onShown(snackbar);
                Log.d(LOG_TAG, "Snackbar.onShown()");
            }
        });
        mSnackbar.show();
    }

    /**
     * Dismissing triggers the callback above, which clears mSnackbar and isTrafficReroute.
     */
    private void hideSnackbar() {
        Log.d(LOG_TAG, "hideSnackbar()");
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Repeats are suppressed per message for ADVISEMENT_INTERVAL. Because the map holds one entry,
     * A at 0 s speaks, A at 30 s is silent, B at 40 s speaks, and A at 50 s speaks again.
     */
    private void speakAdvisement(final String message) {
        boolean shouldSpeak = true;
        if (mLastAdvisement.containsKey(message)) {
            Date last = mLastAdvisement.get(message);
            long lastTime = last.getTime();
            long currTime = new Date().getTime();
            if (currTime - lastTime < ADVISEMENT_INTERVAL) {
                shouldSpeak = false;
            }
        }
        if (shouldSpeak) {
            mLastAdvisement.clear();
            mLastAdvisement.put(message, new Date());
            speak(message);
        }
    }

    /**
     * Queues after speech already playing so alerts do not cut each other off; nothing is spoken
     * when muted or before guidance created the TTS engine.
     */
    private void speak(String text) {
        if (!mAudioHandler.isMuted()) {
            if (mTTS != null) {
                mTTS.speak(text, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    /**
     * Every message goes to logcat; with remote logging on it also goes to the remote logger
     * tagged with user name, client key and app version.
     */
    private void logRemote(String message) {
        if (mRemoteLoggingEnabled) {
            LOG.info(REMOTE_LOG_KEY + "[" + mUsername + " - " + mConfig.getClientKey() + "; " + mConfig.getAppVersion() + "] - " + message);
        }
        Log.i(LOG_TAG, message);
    }

    /**
     * Recomputes twilight for the current fix and time and reapplies options only when the state
     * changed and the map mode is AUTO, so the scheme is not reset on every fix.
     */
    private void checkMapMode(GeoCoordinate coordinate) {
        int prevState = mTwilightCalculator.mState;
        int nextState = mTwilightCalculator.calculateTwilight(new Date().getTime(), coordinate.getLatitude(), coordinate.getLongitude());
        if (mNavigationOptions.mapMode == NavigationOptions.MapMode.AUTO && prevState != nextState) {
            applyOptions();
        }
    }

    private void logLocation(GeoPosition pos) {
        // Writes one GPX position line per running-guidance fix, but only while GPX logging is
        // active.
        if (isGPXLogging) {
            GPXLOG.info(FeedbackUtil.formatGPXPosition(pos));
        }
    }

    private void stopGpxLogging() {
        Log.d(LOG_TAG, "stopGpxLogging()");
        // The end marker is written even if logging was never active, as long as the GPX logger
        // exists.
        isGPXLogging = false;
        if (GPXLOG != null) {
            GPXLOG.info(FeedbackUtil.formatGPXEnd());
        }
    }

    /**
     * Requests fine location when not granted, and also when Android says a rationale should be
     * shown. A false return means init() waits for onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int permissionLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        boolean showLocationRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionLocation != PackageManager.PERMISSION_GRANTED || showLocationRequest) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Any denial closes the activity. An empty results array, which Android sends when the request
     * is interrupted, leaves allGranted true and so runs init().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                init();
            } else {
                finish();
            }
        }
    }

    /**
     * Channels exist only from Android O, where NavigationNotification needs this low-importance
     * channel before posting.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.navigation_channel_name);
            String description = getString(R.string.navigation_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(NavigationNotification.CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reuses the POI panel for a tapped maneuver: its description, no address, and the navigate
     * button hidden.
     */
    private void showDangerousManeuverInfo(final DifficultManeuver dm) {
        mBinding.poiInfo.setVisibility(View.VISIBLE);

        mBinding.poiName.setText(dm.getDescription());
        mBinding.poiAddress.setText("");
        mBinding.poiInfoNavigate.setVisibility(View.GONE);
    }

    /**
     * Returns the first maneuver whose hash text equals the marker description, or null when the
     * marker is not a maneuver warning.
     */
    private DifficultManeuver findDangerousManeuver(MapMarker marker) {
        for (DifficultManeuver dm : mDangerousManeuvers) {
            if (String.valueOf(dm.hashCode()).equals(marker.getDescription())) {
                return dm;
            }
        }
        return null;
    }

    /**
     * Only the route preference loader id is handled, created for the current load id; other ids
     * get null.
     */
    @Override
    public AsyncTaskLoader<List<RoutePreference>> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader loader = null;
        switch (id) {
            case Application.ROUTE_PREFERENCE_LOADER_ID:
                Log.d(LOG_TAG, "Initialized NavigationActivity loader");
                loader = mConversationManager.createRoutePreferencesLoader(mLoadId);
                break;
        }
        return loader;
    }

    /**
     * Rebuilds both lists from scratch on every load. Entries whose decision is exactly "avoid"
     * become avoided maneuvers, and every other decision, including null, counts as ignored; each
     * entry's analysis JSON is parsed into a DifficultManeuver.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (Application.ROUTE_PREFERENCE_LOADER_ID == loader.getId()) {
            mAvoidManeuvers = new ArrayList<>();
            mIgnoreManeuvers = new ArrayList<>();
            List<RoutePreference> preferences = (List<RoutePreference>) data;
            Log.d(LOG_TAG, "NavigationActivity loader finished.");
            if (preferences != null) {
                Log.d(LOG_TAG, "Found preferences: " + preferences.size());
                DifficultManeuver maneuver;
                for (RoutePreference pref : preferences) {
                    if ("avoid".equals(pref.getRouteDecision())) {
                        Log.d(LOG_TAG, "Adding avoid maneuver");
                        maneuver = mGson.fromJson(pref.getAnalysisResult(), DifficultManeuver.class);
                        mAvoidManeuvers.add(maneuver);
                    } else {
                        Log.d(LOG_TAG, "Adding ignore maneuver");
                        maneuver = mGson.fromJson(pref.getAnalysisResult(), DifficultManeuver.class);
                        mIgnoreManeuvers.add(maneuver);
                    }
                }
            } else {
                Log.d(LOG_TAG, "No preferences found.");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

}
