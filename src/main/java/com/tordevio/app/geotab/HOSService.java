/*
 * Shows a small floating window over other apps with the hours-of-service clocks. onCreate
 * inflates the window and adds it to the WindowManager. If adding fails, it clears mOverlay and
 * stops at once. Otherwise it registers on the event bus and starts mRefresh on the main thread.
 * mRefresh redraws and then schedules itself again every REFRESH_INTERVAL until onDestroy removes
 * it. Each InMotionEvent also redraws. onDestroy unregisters and removes the window only when
 * mOverlay was added, and it posts HOSServiceEndedEvent in every case.
 */
package com.tordevio.app.geotab;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.app.geotab.event.DriverActionEvent;
import com.tordevio.app.inmotion.HOSInfo;
import com.tordevio.app.inmotion.InMotionDetector;
import com.tordevio.app.inmotion.InMotionEvent;
import com.tordevio.app.loads.HOSUtil;
import com.tordevio.sdk.loads.dao.LineItem;
import com.tordevio.sdk.util.inject.InjectingService;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import javax.inject.Inject;

/**
 * The HOS overlay: a small window over other screens (it needs the draw-over-apps permission)
 * with the important hours-of-service clocks (all of them when none is important), redrawn after
 * each driver-status update and every half minute. A tap opens the HOS screen (DriverActionEvent);
 * its Close button stops the service. Ending posts HOSServiceEndedEvent.
 */
public class HOSService extends InjectingService {

    private static final String LOG_TAG = HOSService.class.getName();

    /**
     * 30 s, so a countdown on screen can lag the real time by up to half a minute.
     */
    protected static final long REFRESH_INTERVAL = 30000L;

    @Inject
    protected EventBus mEventBus;

    @Inject
    protected InMotionDetector mInMotionDetector;

    protected WindowManager mWindowManager;
    protected View mOverlay;
    protected TextView mClocks;
    /**
     * Bound to the main looper, so each redraw touches the views on the UI thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            showClocks();
            // Re-posts itself after each run, which makes a loop that only removeCallbacks in
            // onDestroy ends.
            mHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mOverlay = LayoutInflater.from(this).inflate(R.layout.hos_floater, null);
        mClocks = (TextView) mOverlay.findViewById(R.id.hos_floater_clocks);
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service does not open a screen itself; a listener on the bus reacts to the
                // event.
                mEventBus.post(new DriverActionEvent());
            }
        });
        mOverlay.findViewById(R.id.hos_floater_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the service leads to onDestroy, which removes the window.
                stopSelf();
            }
        });
        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath. The window sizes to its
        // content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            mWindowManager.addView(mOverlay, params);
        } catch (RuntimeException e) {
            // No draw-over-apps permission.
            Log.w(LOG_TAG, "Cannot show the HOS overlay: " + e.getMessage());
            // A null overlay tells onDestroy that the window was never added and the bus was never
            // registered.
            mOverlay = null;
            stopSelf();
            // Returning here skips both the bus registration and the refresh loop.
            return;
        }
        mEventBus.register(this);
        mHandler.post(mRefresh);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    /**
     * greenrobot EventBus calls this on the main thread, so the TextView can be updated directly.
     */
    public void onEventMainThread(InMotionEvent event) {
        showClocks();
    }

    protected void showClocks() {
        HOSInfo hos = mInMotionDetector.getHOS();
        if (hos == null || hos.hosItems == null || hos.hosItems.isEmpty()) {
            mClocks.setText(R.string.label_hos_empty);
            return;
        }
        // If any clock is marked important, only clocks with getImportant() exactly TRUE are
        // shown; a null counts as not important.
        boolean important = hos.hasImportant();
        StringBuilder sb = new StringBuilder();
        for (LineItem item : hos.hosItems) {
            if (!important || Boolean.TRUE.equals(item.getImportant())) {
                String value = item.getValue();
                // A countdown value is its end time in UTC. For example, an end 10 minutes ahead
                // passes 600000 ms to HOSUtil.formatHOS. Other clocks show their value as given.
                if ("countdown".equals(item.getValueType()) && value != null) {
                    value = HOSUtil.formatHOS(new DateTime(value, DateTimeZone.UTC).getMillis() - System.currentTimeMillis());
                }
                // The newline goes only between entries, so the text has no leading blank line.
                sb.append(sb.length() > 0 ? "\n" : "").append(getString(R.string.hos_floater_clock, item.getLabel(), value));
            }
        }
        mClocks.setText(sb);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The loop is stopped first, so no redraw runs after the window is gone.
        mHandler.removeCallbacks(mRefresh);
        if (mOverlay != null) {
            mEventBus.unregister(this);
            mWindowManager.removeView(mOverlay);
        }
        // Posted even when the window never appeared, so listeners learn that the overlay is gone
        // either way.
        mEventBus.post(new HOSServiceEndedEvent());
        super.onDestroy();
    }
}
