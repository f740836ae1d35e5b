package com.tordevio.app.inmotion;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.tordevio.app.Application;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.auth.event.LoginSucceededEvent;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether the truck is moving from two sources: the driver status's `driving` answer
 * (DriverStatusManager, polled while a driver is signed in) and the device's GPS fixes. Either one
 * saying "moving" locks. GPS that is off, denied or mocked locks with that reason; a source that
 * cannot tell locks with LOCKED_GPS_UNKNOWN, LOCKED_STATUS_UNKNOWN or LOCKED_ALL_UNKNOWN, which the
 * driver may consent past. Each driver-status update, and each change of state between them,
 * posts a sticky InMotionEvent. Nothing locks before the first driver-status answer.
 */
public class InMotionDetectorReferenceImpl implements InMotionDetector, LocationListener {

    private static final Logger LOG = LoggerFactory.getLogger(InMotionDetectorReferenceImpl.class);

    /** Speed in m/s from which a fix counts as moving: about 5 mph. */
    static final float MOVING_SPEED = 2.2f;

    /** A fix older than this tells nothing; without a fix this long after listening began, GPS is unknown. */
    static final long FIX_MAX_AGE = 60 * 1000L;

    @Inject
    protected EventBus mEventBus;

    @Inject
    protected SessionManager mSessionManager;

    protected final Application mApplication;

    protected final DriverStatusManager mDriverStatusManager;

    protected boolean mHasStatus;

    protected Boolean mDriving;

    protected HOSInfo mHOS;

    protected Location mLastFix;

    protected Location mPreviousFix;

    protected long mListeningSince;

    protected InMotionState mState = InMotionState.UNLOCKED;

    public InMotionDetectorReferenceImpl(Application application) {
        mApplication = application;
        mApplication.getObjectGraph().inject(this);
        mDriverStatusManager = new DriverStatusManager(application);
        mEventBus.register(this);
        if (mSessionManager.getAuthentication() != null) {
            start();
        }
    }

    /**
     * Polls the driver status and listens to GPS for the signed-in driver.
     */
    protected void start() {
        mDriverStatusManager.addCallback(this, "InMotionDetector");
        if (!mDriverStatusManager.isActive()) {
            mDriverStatusManager.begin();
        }
        listen();
    }

    public void onEvent(LoginSucceededEvent event) {
        start();
    }

    @Override
    public HOSInfo getHOS() {
        return mHOS;
    }

    @Override
    public DriverStatusManager getDriverStatusManager() {
        return mDriverStatusManager;
    }

    @Override
    public void reset() {
        mDriverStatusManager.cancel();
        if (mListeningSince > 0) {
            getLocationManager().removeUpdates(this);
            mListeningSince = 0;
        }
        mHasStatus = false;
        mDriving = null;
        mHOS = null;
        mLastFix = null;
        mPreviousFix = null;
        update(true);
    }

    /**
     * A null hosInfo (failed request, or clocks kept by the HOS screen) keeps the last one.
     */
    @Override
    public void updateStatus(Boolean driving, HOSInfo hosInfo) {
        mHasStatus = true;
        mDriving = driving;
        if (hosInfo != null) {
            mHOS = hosInfo;
        }
        update(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        mPreviousFix = mLastFix;
        mLastFix = location;
        update(false);
    }

    @Override
    public void onProviderEnabled(String provider) {
        update(false);
    }

    @Override
    public void onProviderDisabled(String provider) {
        update(false);
    }

    protected void update(boolean always) {
        listen();
        InMotionState state = decide(System.currentTimeMillis());
        if (state != mState) {
            LOG.info("In motion: {} -> {} (driving {}, fix {})", mState, state, mDriving, mLastFix);
            mState = state;
        } else if (!always) {
            return;
        }
        mEventBus.postSticky(new InMotionEvent(state));
    }

    protected InMotionState decide(long now) {
        if (!mHasStatus || mSessionManager.getAuthentication() == null) {
            return InMotionState.UNLOCKED;
        }
        if (Boolean.TRUE.equals(mDriving)) {
            return InMotionState.LOCKED;
        }
        if (!hasPermission()) {
            return InMotionState.LOCKED_GPS_DENIED;
        }
        if (!getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return InMotionState.LOCKED_GPS_OFF;
        }
        Location fix = mLastFix != null && now - mLastFix.getTime() <= FIX_MAX_AGE ? mLastFix : null;
        if (fix != null && fix.isFromMockProvider()) {
            return InMotionState.LOCKED_MOCK_LOCATIONS;
        }
        Boolean moving = null;
        if (fix != null) {
            moving = getSpeed(fix) >= MOVING_SPEED;
        } else if (mListeningSince > 0 && now - mListeningSince < FIX_MAX_AGE) {
            // GPS is still looking for its first fix.
            moving = false;
        }
        if (Boolean.TRUE.equals(moving)) {
            return InMotionState.LOCKED;
        }
        if (mDriving == null) {
            return moving == null ? InMotionState.LOCKED_ALL_UNKNOWN : InMotionState.LOCKED_STATUS_UNKNOWN;
        }
        return moving == null ? InMotionState.LOCKED_GPS_UNKNOWN : InMotionState.UNLOCKED;
    }

    /**
     * The fix's own speed, or else the distance from the previous fix over the time between them.
     */
    protected float getSpeed(Location fix) {
        if (fix.hasSpeed()) {
            return fix.getSpeed();
        }
        if (mPreviousFix != null && fix.getTime() > mPreviousFix.getTime()) {
            return fix.distanceTo(mPreviousFix) * 1000f / (fix.getTime() - mPreviousFix.getTime());
        }
        return 0f;
    }

    /**
     * Asks for GPS fixes once the driver is signed in and the permission is granted (it may be
     * granted later, so every update tries again).
     */
    protected void listen() {
        if (mListeningSince > 0 || !hasPermission() || mSessionManager.getAuthentication() == null) {
            return;
        }
        try {
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this,
                    Looper.getMainLooper());
            mListeningSince = System.currentTimeMillis();
        } catch (SecurityException | IllegalArgumentException e) {
            LOG.warn("No GPS updates: " + e.getMessage());
        }
    }

    protected boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mApplication, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected LocationManager getLocationManager() {
        return (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
    }
}
