// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// turn-by-turn guidance along a Route. simulate() drives the position along the route at the given
// speed (one step a second, on the main looper) and feeds it to PositioningManager; startNavigation()
// follows the device's fixes instead, asks for a reroute when they leave the route by more than
// 100 m, and arrives within 30 m of the end. Passing a waypoint fires the instruction and maneuver
// events (a stop waypoint also onStopoverReached); the end of the route, or stop(), ends guidance
// with onEnded. In ROADVIEW mode the map follows the position. Listener types are classes, so the
// app's overrides may call super; they are held weakly, as the SDK does. The stand-in has no lane,
// speed-limit or traffic data, so those listeners are never called.
package com.here.android.mpa.guidance;

import com.here.android.mpa.common.Engine;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks guidance as meters travelled along the route plus the index of the next maneuver,
 * advanced by timed simulation steps or by device fixes. Unlike the SDK, where these settings
 * shape guidance, the distance unit, natural guidance, traffic avoidance, speed-warning options
 * and route request interval are accepted and ignored here, and the two setters that return an
 * Error always give NONE.
 */
public class NavigationManager {

    public enum Error { NONE, INVALID_PARAMETERS }

    public enum NavigationState { IDLE, RUNNING }

    public enum NavigationMode { NONE, NAVIGATION, SIMULATION }

    public enum MapUpdateMode { NONE, ROADVIEW }

    public enum UnitSystem { METRIC, IMPERIAL_US }

    public enum NaturalGuidanceMode { TRAFFIC_LIGHT, STOP_SIGN, JUNCTION }

    public enum TrafficAvoidanceMode { DISABLE, MANUAL }

    public static class NewInstructionEventListener {
        public void onNewInstructionEvent() {
        }
    }

    public static class ManeuverEventListener {
        public void onManeuverEvent() {
        }
    }

    public static class RerouteListener {
        public void onRerouteBegin() {
        }

        public void onRerouteEnd(RouteResult result) {
        }

        public void onRerouteFailed() {
        }
    }

    public static class TrafficRerouteListener {
        public void onTrafficRerouted(RouteResult result) {
        }

        public void onTrafficRerouteFailed(TrafficNotification notification) {
        }

        public void onTrafficRerouteBegin(TrafficNotification notification) {
        }
    }

    public static class LaneInformationListener {
        public void onLaneInformation(List<LaneInformation> lanes, RoadElement roadElement) {
        }
    }

    public static class SpeedWarningListener {
        public void onSpeedExceeded(String roadName, float speedLimit) {
        }

        public void onSpeedExceededEnd(String roadName, float speedLimit) {
        }
    }

    public static class AudioFeedbackListener {
        public void onAudioStart() {
        }

        public void onAudioEnd() {
        }
    }

    public static class GpsSignalListener {
        public void onGpsLost() {
        }

        public void onGpsRestored() {
        }
    }

    public static class PositionListener {
        public void onPositionUpdated(GeoPosition position) {
        }
    }

    public static class NavigationManagerEventListener {
        public void onRunningStateChanged() {
        }

        public void onNavigationModeChanged() {
        }

        public void onEnded(NavigationMode mode) {
        }

        public void onMapUpdateModeChanged(MapUpdateMode mode) {
        }

        public void onRouteUpdated(Route route) {
        }

        public void onCountryInfo(String country, String region) {
        }

        public void onStopoverReached(int index) {
        }
    }

    /** Weakly held listeners of one type. */
    private static class Listeners<T> {
        private final List<WeakReference<T>> mRefs = new CopyOnWriteArrayList<>();

        void add(WeakReference<T> ref) {
            mRefs.add(ref);
        }

        void remove(T listener) {
            for (WeakReference<T> ref : mRefs) {
                if (ref.get() == null || ref.get() == listener) {
                    mRefs.remove(ref);
                }
            }
        }

        List<T> live() {
            List<T> list = new ArrayList<>();
            for (WeakReference<T> ref : mRefs) {
                T listener = ref.get();
                if (listener != null) {
                    list.add(listener);
                }
            }
            return list;
        }
    }

    private static final long STEP_MILLIS = 1000;
    private static final double OFF_ROUTE_METERS = 100;
    private static final double ARRIVAL_METERS = 30;
    private static NavigationManager sInstance;

    private final int mGeneration = Engine.generation();

    private final Listeners<NewInstructionEventListener> mInstructionListeners = new Listeners<>();
    private final Listeners<NavigationManagerEventListener> mEventListeners = new Listeners<>();
    private final Listeners<ManeuverEventListener> mManeuverListeners = new Listeners<>();
    private final Listeners<LaneInformationListener> mLaneListeners = new Listeners<>();
    private final Listeners<RerouteListener> mRerouteListeners = new Listeners<>();
    private final Listeners<SpeedWarningListener> mSpeedListeners = new Listeners<>();
    private final Listeners<TrafficRerouteListener> mTrafficRerouteListeners = new Listeners<>();
    private final Listeners<AudioFeedbackListener> mAudioListeners = new Listeners<>();
    private final Listeners<GpsSignalListener> mGpsListeners = new Listeners<>();
    private final AudioPlayer mAudioPlayer = new AudioPlayer();
    private final VoiceGuidanceOptions mVoiceGuidanceOptions = new VoiceGuidanceOptions();
    private final TrafficWarner mTrafficWarner = new TrafficWarner();

    private NavigationState mState = NavigationState.IDLE;
    private NavigationMode mMode = NavigationMode.NONE;
    private MapUpdateMode mMapUpdateMode = MapUpdateMode.NONE;
    private Map mMap;
    private Route mRoute;
    private double mTravelled;
    private int mNext;
    private double mSpeed;
    private boolean mRerouteAsked;
    private boolean mGpsLost;
    private final Runnable mStep = this::step;
    private final PositioningManager.OnPositionChangedListener mFixes = new PositioningManager.OnPositionChangedListener() {
        @Override
        public void onPositionUpdated(PositioningManager.LocationMethod method, GeoPosition position, boolean matched) {
            if (mMode == NavigationMode.NAVIGATION && position.isValid()) {
                follow(position);
            }
        }

        @Override
        public void onPositionFixChanged(PositioningManager.LocationMethod method, PositioningManager.LocationStatus status) {
            if (mMode == NavigationMode.NAVIGATION && mGpsLost != (status != PositioningManager.LocationStatus.AVAILABLE)) {
                mGpsLost = !mGpsLost;
                for (GpsSignalListener listener : mGpsListeners.live()) {
                    if (mGpsLost) {
                        listener.onGpsLost();
                    } else {
                        listener.onGpsRestored();
                    }
                }
            }
        }
    };

    private NavigationManager() {
        PositioningManager.getInstance().addListener(new WeakReference<>(mFixes));
    }

    public static synchronized NavigationManager getInstance() {
        if (sInstance == null || sInstance.mGeneration != Engine.generation()) {
            sInstance = new NavigationManager();
        }
        return sInstance;
    }

    /** Moves a position along the route at speed m/s, starting at its beginning. */
    public Error simulate(Route route, long speed) {
        if (route == null || speed <= 0) {
            return Error.INVALID_PARAMETERS;
        }
        mSpeed = speed;
        begin(route, NavigationMode.SIMULATION);
        PositioningManager.getInstance().setSimulating(true);
        moveTo(0);
        Engine.handler().postDelayed(mStep, STEP_MILLIS);
        return Error.NONE;
    }

    public Error startNavigation(Route route) {
        if (route == null) {
            return Error.INVALID_PARAMETERS;
        }
        begin(route, NavigationMode.NAVIGATION);
        GeoPosition last = PositioningManager.getInstance().getLastKnownPosition();
        if (last.isValid()) {
            follow(last);
        }
        return Error.NONE;
    }

    /** Ends running guidance with onEnded. */
    public void stop() {
        if (mState != NavigationState.RUNNING) {
            return;
        }
        NavigationMode mode = mMode;
        Engine.handler().removeCallbacks(mStep);
        PositioningManager.getInstance().setSimulating(false);
        mState = NavigationState.IDLE;
        mMode = NavigationMode.NONE;
        for (NavigationManagerEventListener listener : mEventListeners.live()) {
            listener.onRunningStateChanged();
            listener.onEnded(mode);
        }
    }

    /** Replaces the route of running guidance, keeping the progress made. */
    public void setRoute(Route route) {
        if (route == null) {
            return;
        }
        mRoute = route;
        mRerouteAsked = false;
        GeoPosition position = PositioningManager.getInstance().getLastKnownPosition();
        mTravelled = position.isValid() ? route.project(position.getCoordinate())[0] : 0;
        mNext = 1;
        passManeuvers(false);
        for (NavigationManagerEventListener listener : mEventListeners.live()) {
            listener.onRouteUpdated(route);
        }
    }

    public NavigationState getRunningState() {
        return mState;
    }

    public NavigationMode getNavigationMode() {
        return mMode;
    }

    /** Now plus the time left at the route's speed, to the end or to the next stop. */
    public Date getEta(boolean wholeRoute, Route.TrafficPenaltyMode mode) {
        // The traffic penalty mode is never read, so every mode gives the same time, unlike the
        // SDK, where it decides whether traffic delays count toward the arrival time.
        if (mRoute == null || mState != NavigationState.RUNNING || mRoute.getLength() == 0) {
            return null;
        }
        double to = mRoute.getLength();
        if (!wholeRoute) {
            for (Maneuver m : mRoute.getManeuvers().subList(Math.min(mNext, mRoute.getManeuvers().size()), mRoute.getManeuvers().size())) {
                if (m.getAction() != Maneuver.Action.JUNCTION) {
                    to = m.getDistanceFromStart();
                    break;
                }
            }
        }
        double secondsPerMeter = (double) mRoute.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration() / mRoute.getLength();
        return new Date(System.currentTimeMillis() + (long) (Math.max(0, to - mTravelled) * secondsPerMeter * 1000));
    }

    public Maneuver getNextManeuver() {
        List<Maneuver> maneuvers = mRoute == null ? null : mRoute.getManeuvers();
        return mState == NavigationState.RUNNING && mNext < maneuvers.size() ? maneuvers.get(mNext) : null;
    }

    /** Meters, or Integer.MAX_VALUE when there is no next maneuver. */
    public long getNextManeuverDistance() {
        Maneuver next = getNextManeuver();
        return next == null ? Integer.MAX_VALUE : Math.max(0, Math.round(next.getDistanceFromStart() - mTravelled));
    }

    public AudioPlayer getAudioPlayer() {
        return mAudioPlayer;
    }

    public VoiceGuidanceOptions getVoiceGuidanceOptions() {
        return mVoiceGuidanceOptions;
    }

    public TrafficWarner getTrafficWarner() {
        return mTrafficWarner;
    }

    public void setMap(Map map) {
        mMap = map;
    }

    public void setMapUpdateMode(MapUpdateMode mode) {
        mMapUpdateMode = mode;
        for (NavigationManagerEventListener listener : mEventListeners.live()) {
            listener.onMapUpdateModeChanged(mode);
        }
    }

    public void setDistanceUnit(UnitSystem unit) {
    }

    public void setNaturalGuidanceMode(EnumSet<NaturalGuidanceMode> modes) {
    }

    public Error setSpeedWarningOptions(float urban, float highway, float tolerance) {
        return Error.NONE;
    }

    public void setTrafficAvoidanceMode(TrafficAvoidanceMode mode) {
    }

    public Error setRouteRequestInterval(int millis) {
        return Error.NONE;
    }

    /** Repeats the last instruction (heard only through AudioFeedbackListener events). */
    public void repeatVoiceCommand() {
        if (mState == NavigationState.RUNNING) {
            speak();
        }
    }

    public void addNewInstructionEventListener(WeakReference<NewInstructionEventListener> listener) {
        mInstructionListeners.add(listener);
    }

    public void removeNewInstructionEventListener(NewInstructionEventListener listener) {
        mInstructionListeners.remove(listener);
    }

    public void addNavigationManagerEventListener(WeakReference<NavigationManagerEventListener> listener) {
        mEventListeners.add(listener);
    }

    public void removeNavigationManagerEventListener(NavigationManagerEventListener listener) {
        mEventListeners.remove(listener);
    }

    public void addManeuverEventListener(WeakReference<ManeuverEventListener> listener) {
        mManeuverListeners.add(listener);
    }

    public void removeManeuverEventListener(ManeuverEventListener listener) {
        mManeuverListeners.remove(listener);
    }

    public void addLaneInformationListener(WeakReference<LaneInformationListener> listener) {
        mLaneListeners.add(listener);
    }

    public void removeLaneInformationListener(LaneInformationListener listener) {
        mLaneListeners.remove(listener);
    }

    public void addRerouteListener(WeakReference<RerouteListener> listener) {
        mRerouteListeners.add(listener);
    }

    public void removeRerouteListener(RerouteListener listener) {
        mRerouteListeners.remove(listener);
    }

    public void addSpeedWarningListener(WeakReference<SpeedWarningListener> listener) {
        mSpeedListeners.add(listener);
    }

    public void removeSpeedWarningListener(SpeedWarningListener listener) {
        mSpeedListeners.remove(listener);
    }

    public void addTrafficRerouteListener(WeakReference<TrafficRerouteListener> listener) {
        mTrafficRerouteListeners.add(listener);
    }

    public void removeTrafficRerouteListener(TrafficRerouteListener listener) {
        mTrafficRerouteListeners.remove(listener);
    }

    public void addAudioFeedbackListener(WeakReference<AudioFeedbackListener> listener) {
        mAudioListeners.add(listener);
    }

    public void removeAudioFeedbackListener(AudioFeedbackListener listener) {
        mAudioListeners.remove(listener);
    }

    public void addGpsSignalListener(WeakReference<GpsSignalListener> listener) {
        mGpsListeners.add(listener);
    }

    public void removeGpsSignalListener(GpsSignalListener listener) {
        mGpsListeners.remove(listener);
    }

    private void begin(Route route, NavigationMode mode) {
        stop();
        mRoute = route;
        mMode = mode;
        mState = NavigationState.RUNNING;
        mTravelled = 0;
        mNext = 1;
        mRerouteAsked = false;
        mGpsLost = false;
        for (NavigationManagerEventListener listener : mEventListeners.live()) {
            listener.onRunningStateChanged();
            listener.onNavigationModeChanged();
        }
        announce();
    }

    private void step() {
        double end = mRoute.getLength();
        moveTo(Math.min(end, mTravelled + mSpeed * STEP_MILLIS / 1000.0));
        if (mState == NavigationState.RUNNING) {
            if (mTravelled >= end) {
                stop();
            } else {
                Engine.handler().postDelayed(mStep, STEP_MILLIS);
            }
        }
    }

    /** Simulation: puts the position the given meters along the route. */
    private void moveTo(double meters) {
        mTravelled = meters;
        GeoCoordinate c = mRoute.getCoordinateAt(meters);
        double heading = mRoute.getHeadingAt(meters);
        GeoPosition position = new GeoPosition(c, heading, mSpeed);
        PositioningManager.getInstance().update(position);
        followOnMap(position);
        passManeuvers(true);
    }

    /** Navigation: a device fix. */
    private void follow(GeoPosition position) {
        double[] projection = mRoute.project(position.getCoordinate());
        followOnMap(position);
        if (projection[1] > OFF_ROUTE_METERS) {
            if (!mRerouteAsked) {
                mRerouteAsked = true;
                for (RerouteListener listener : mRerouteListeners.live()) {
                    listener.onRerouteBegin();
                }
            }
            return;
        }
        mTravelled = Math.max(mTravelled, projection[0]);
        passManeuvers(true);
        if (mState == NavigationState.RUNNING && mRoute.getLength() - mTravelled <= ARRIVAL_METERS) {
            stop();
        }
    }

    private void followOnMap(GeoPosition position) {
        if (mMap != null && mMapUpdateMode == MapUpdateMode.ROADVIEW && mState == NavigationState.RUNNING) {
            mMap.setCenter(position.getCoordinate(), Map.Animation.NONE);
            mMap.setOrientation((float) position.getHeading());
        }
    }

    private void passManeuvers(boolean tell) {
        List<Maneuver> maneuvers = mRoute.getManeuvers();
        boolean passed = false;
        while (mNext < maneuvers.size() - 1 && maneuvers.get(mNext).getDistanceFromStart() <= mTravelled) {
            Maneuver m = maneuvers.get(mNext);
            if (tell && m.getAction() == Maneuver.Action.STOPOVER) {
                for (NavigationManagerEventListener listener : mEventListeners.live()) {
                    listener.onStopoverReached(mNext);
                }
            }
            mNext++;
            passed = true;
        }
        if (passed && tell && mState == NavigationState.RUNNING) {
            announce();
        }
    }

    /** A new next maneuver: its instruction and maneuver events. */
    private void announce() {
        for (NewInstructionEventListener listener : mInstructionListeners.live()) {
            listener.onNewInstructionEvent();
        }
        for (ManeuverEventListener listener : mManeuverListeners.live()) {
            listener.onManeuverEvent();
        }
        speak();
    }

    private void speak() {
        if (mVoiceGuidanceOptions.getVoiceSkin() != null) {
            for (AudioFeedbackListener listener : mAudioListeners.live()) {
                listener.onAudioStart();
                listener.onAudioEnd();
            }
        }
    }
}
