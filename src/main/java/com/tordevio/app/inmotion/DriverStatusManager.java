/*
 * Polls a driver-status endpoint on a Timer, records whether the driver is driving, builds an
 * HOSInfo from each response and hands both to the registered callbacks. begin() starts the loop
 * and creates the TextToSpeech engine. Each response or error schedules the next poll, but only
 * while mActive is set, so cancel() stops the loop. When the authentication excludes hours of
 * service, clocks are requested over the EventBus with RequestClocksEvent and come back through
 * onEventMainThread(DriverClocksEvent), which merges them into mLocalHOS. Countdown clocks close
 * to expiry produce spoken alerts, and HOS data that arrives before TTS is ready waits in mHOSInfo
 * until onInit.
 */
package com.tordevio.app.inmotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.geotab.HOSAlert;
import com.tordevio.app.geotab.event.DriverClocksEvent;
import com.tordevio.app.geotab.event.RequestClocksEvent;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.loads.dao.LineItem;
import com.tordevio.sdk.util.GsonRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public class DriverStatusManager {

    private final static String LOG_TAG = "eleos.inmotion." + DriverStatusManager.class.getSimpleName();

    /**
     * Set by begin() and cleared by cancel(); the response handlers reschedule the next poll only
     * while this is true.
     */
    private boolean mActive = false;

    private boolean mTestFlag = false;

    @Inject
    protected SessionManager mSessionManager;

    @Inject
    protected IConfig mConfig;

    @Inject
    protected EventBus mEventBus;

    @Inject
    protected RequestQueue mRequestQueue;

    private TimerTask mTimerTask;

    private Timer mTimer;

    private String clientKey;

    private String baseUrl;

    private Set<Callback> mCallbacks;

    protected Application mApplication;

    private String version;

    /**
     * Epoch milliseconds at which the next poll is due; begin() uses it so a restart does not poll
     * earlier than planned, and the initial 0 makes the first begin() poll after 10 ms.
     */
    protected long nextExecute = 0L;

    /**
     * Guards against overlapping requests; cleared in both the success and error listeners.
     */
    protected boolean mInFlight = false;

    /**
     * Null means unknown, either before the first response or after an error; callbacks receive it
     * as is.
     */
    private Boolean mDriving;

    /**
     * Set when RequestClocksEvent is posted and cleared when DriverClocksEvent arrives; if it is
     * still set at the next status response, the HOS activity is treated as no longer running.
     */
    protected boolean mClocksInFlight = false;

    /**
     * Latest HOS snapshot, built from the status response and then updated with clocks from
     * DriverClocksEvent.
     */
    protected HOSInfo mLocalHOS;

    /**
     * HOS snapshot held back until TTS finishes initialising, then checked for alerts in onInit.
     */
    protected HOSInfo mHOSInfo;

    /**
     * Active alerts keyed by clock label, so repeated polls update the same HOSAlert instead of
     * creating new ones.
     */
    protected Map<String, HOSAlert> mHOSAlerts = new HashMap<String, HOSAlert>();

    /**
     * Fallback poll interval in milliseconds, used when the server gives no positive interval and
     * after every error.
     */
    private static final int DEFAULT_INTERVAL = 10 * 1000;

    /**
     * Receives the driving flag, which may be null when unknown, and the HOS snapshot, which is
     * null after errors or when no clocks came back.
     */
    public static interface Callback {
        public void updateStatus(Boolean value, HOSInfo hosInfo);
    }

    private final class DriverStatusTimerTask extends TimerTask {
        @Override
        public void run() {
            execute();
        }
    }

    /**
     * Injection must run before mConfig is read; registering on the EventBus is what lets
     * onEventMainThread receive DriverClocksEvent, and the isRegistered check avoids registering
     * twice.
     */
    public DriverStatusManager(Application application) {
        mApplication = application;
        mApplication.getObjectGraph().inject(this);
        clientKey = mConfig.getClientKey();
        baseUrl = mConfig.getBaseUrl();
        mTimer = new Timer();
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
    }

    /**
     * Callbacks are kept in a HashSet, so adding the same instance twice keeps one entry; source
     * is used only for logging.
     */
    public void addCallback(Callback callback, String source) {
        if (mCallbacks == null) {
            mCallbacks = new HashSet<Callback>();
        }
        mCallbacks.add(callback);
        Log.d(LOG_TAG,"add (" + source +") Callbacks size: " + mCallbacks.size());
    }
    /**
     * Removing the last callback calls cancel(), which also stops polling and shuts down TTS.
     */
    public void removeCallback(Callback callback) {
        if (mCallbacks != null) {
            mCallbacks.remove(callback);
            Log.d(LOG_TAG,"remove Callbacks size: " + mCallbacks.size());
        }
        if (mCallbacks != null && mCallbacks.size() == 0) {
            cancel();
        }
    }

    public Boolean isDriving() {
        return mDriving;
    }

    /**
     * Runs on the Timer thread. When there is no authentication it returns without scheduling
     * another run, so polling stays stopped until begin() is called again.
     */
    private void execute() {

        Authentication a = mSessionManager.getAuthentication();
        if (a == null) {
            return;
        }
        // Returning here schedules nothing; the outstanding request's listener will schedule the
        // next run.
        if (mInFlight) {
            Log.i(LOG_TAG, "Request already in flight... skipping");
            return;
        }
        mInFlight = true;
        String token = a.getToken();
        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        headers.put("Authorization", "Token token=" + token);
        if (null != version) {
            headers.put("Accept", "application/json; version=" + version);
        } else {
            headers.put("Accept", "application/json");
        }

        StringBuilder url = new StringBuilder(baseUrl + "/driver_status");
        // With excluded HOS the server is asked to leave out hours of service, and clocks are
        // fetched locally through the EventBus instead.
        boolean localClocks = a.excludeHOS();
        if (localClocks) {
            url.append("?hours_of_service=false");
        }
        final String STATUS_URL = url.toString();
        Log.d(LOG_TAG,"Driver status url: " + STATUS_URL);
        GsonRequest gsonRequest = new GsonRequest<StatusResponse>(STATUS_URL,
                StatusResponse.class, headers,
                new Response.Listener<StatusResponse>() {

                    @Override
                    public void onResponse(StatusResponse output) {
                        Log.d(LOG_TAG,"DriverStatus: Driving: " + output.driving + ", Interval: " + output.recheckInterval);
                        StatusResponse status = output;
                        mDriving = output.driving;
                        mInFlight = false;
                        if (mActive) {
                            // A TimerTask cannot be scheduled twice, so each run needs a fresh
                            // task; purge() drops cancelled tasks from the timer's queue.
                            mTimerTask = new DriverStatusTimerTask();
                            mTimer.purge();
                            HOSInfo hosInfo = getHOS(status);
                            mLocalHOS = hosInfo;
                            final Date started = new Date();
                            // Example: recheck_interval_ms of 30000 gives 30 s; a missing field
                            // leaves Gson's default of 0, which gives the 10 s default.
                            final long interval = (status.recheckInterval > 0) ? status.recheckInterval : DEFAULT_INTERVAL;
                            nextExecute = started.getTime() + interval;
                            // The next run is the earlier of refreshAt and the interval: refreshAt
                            // 5 s ahead with a 30 s interval runs in 5 s, while refreshAt already
                            // past or 60 s ahead runs in 30 s.
                            long runIn = 0;
                            if (hosInfo.refreshAt != null) {
                                runIn = hosInfo.refreshAt.getTime() - started.getTime();
                            }
                            if (runIn <= 0) {
                                runIn = interval;
                            }
                            if (runIn < interval) {
                                mTimer.schedule(mTimerTask, runIn);
                            } else {
                                mTimer.schedule(mTimerTask, interval);
                            }
                            mLocalHOS = hosInfo;
                            // A clocks request from the previous cycle never got an answer, so the
                            // HOS activity is marked not running and this cycle takes the callback
                            // path below.
                            if (localClocks && mClocksInFlight) {
                                Log.d(LOG_TAG,"Clocks in flight, HOSActivity killed?");
                                mApplication.setHOSActivityRunning(false);
                            }

                            // Only InMotionDetector callbacks get the driving flag now; the full
                            // HOS update to all callbacks waits for DriverClocksEvent.
                            if (localClocks && mApplication.isHOSActivityRunning()) {
                                updateInMotion(mDriving);
                                mClocksInFlight = true;
                                mEventBus.post(new RequestClocksEvent());
                            } else {
                                if (mCallbacks != null) {
                                    for (Callback c : mCallbacks) {
                                        c.updateStatus(mDriving, hosInfo);
                                    }
                                }
                                // Alerts are checked immediately if TTS is ready, otherwise the
                                // snapshot is parked for onInit.
                                if (mIsTTSInitialized) {
                                    checkForAlerts(hosInfo);
                                } else {
                                    mHOSInfo = hosInfo;
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Log.d(LOG_TAG,"Error response from DriverStatus service: " + mActive + " ," ,error);
                        error.printStackTrace();
                        mInFlight = false;
                        // After an error the driving state is unknown and the next poll always
                        // comes after DEFAULT_INTERVAL.
                        mDriving = null;
                        if (mActive) {
                            mTimerTask = new DriverStatusTimerTask();
                            mTimer.purge();
                            Date started = new Date();
                            nextExecute = started.getTime() + DEFAULT_INTERVAL;
                            mTimer.schedule(mTimerTask, DEFAULT_INTERVAL);
                            if (localClocks && mApplication.isHOSActivityRunning()) {
                                updateInMotion(mDriving);
                                mClocksInFlight = true;
                                mEventBus.post(new RequestClocksEvent());
                                // The local snapshot is marked FAILED so its state reflects the
                                // failed status call while the clocks request is pending.
                                if (mLocalHOS == null) {
                                    mLocalHOS = new HOSInfo();
                                }
                                mLocalHOS.setState(HOSInfo.State.FAILED);
                            }
                            else if (mCallbacks != null) {
                                for (Callback c : mCallbacks) {
                                    HOSInfo hins = new HOSInfo();
                                    hins.setState(HOSInfo.State.FAILED);
                                    c.updateStatus(mDriving, null);
                                }
                            }
                        }
                    }
                });

        // Set the retry policy
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0,  DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mRequestQueue.add(gsonRequest);
    }

    /**
     * Reads the test-mode preference, then schedules the first poll for the time still left until
     * nextExecute, at least 10 ms. Example: nextExecute 4 s ahead gives 4000 ms, and a past
     * nextExecute gives 10 ms.
     */
    public void begin() {
        Context context = mApplication.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tt = prefs.getString(context.getString(R.string.pref_key_inmotion_test), "Normal");
        mTestFlag = "Random".equalsIgnoreCase(tt);
        mActive = true;
        Date started = new Date();
        long runIn = nextExecute - started.getTime();
        if (runIn < 10) {
            runIn = 10;
        }
        Log.d(LOG_TAG, "Begin DriverStatus in: " + runIn);
        mTimerTask = new DriverStatusTimerTask();
        mTimer.purge();
        mTimer.schedule(mTimerTask, runIn);
        // TTS is created only once per begin/cancel cycle; its initialisation is asynchronous and
        // finishes in mTTSListener.
        if (mTTS == null) {
            mTTS = new TextToSpeech(mApplication, mTTSListener);
        }
    }

    /**
     * nextExecute is not reset, so a later begin() still waits out the remaining interval; the
     * Timer itself is only purged, not cancelled, so begin() can reuse it.
     */
    public void cancel() {
        Log.d(LOG_TAG, "cancel()");
        mActive = false;
        if (mCallbacks != null) {
            mCallbacks.clear();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.purge();
        }
        if (mTTS != null) {
            try {
                mTTS.shutdown();
                // The flag and reference are reset only if shutdown() does not throw.
                mIsTTSInitialized = false;
                mTTS = null;
            }
            catch (Exception ex) {
                Log.w(LOG_TAG,"Error shutting down TTS: " + ex.getMessage());
            }
        }
    }

    public boolean isActive() {
        return mActive;
    }

    protected TextToSpeech mTTS;

    protected boolean mIsTTSInitialized = false;

    /**
     * On success sets US English and marks TTS ready; a parked snapshot is checked only if the
     * driving state is already known, otherwise it stays in mHOSInfo.
     */
    private TextToSpeech.OnInitListener mTTSListener = new TextToSpeech.OnInitListener() {

        @Override
        public void onInit(int status) {
            //check for successful instantiation
            if (status == TextToSpeech.SUCCESS && mTTS != null) {
                mTTS.setLanguage(Locale.US);
                mIsTTSInitialized = true;
                if (mHOSInfo != null && mDriving != null) {
                    checkForAlerts(mHOSInfo);
                    mHOSInfo = null;
                }
                Log.d(LOG_TAG, "TTS initalized.");
            }
            else {
                Log.d(LOG_TAG, "TTS failed to initialized.");
            }
        }
    };

    /**
     * Gson target for the status JSON; fields without SerializedName are matched by Gson's
     * field-name handling, and missing fields stay null or 0.
     */
    private class StatusResponse {
        Boolean driving;

        @SerializedName("recheck_interval_ms")
        int recheckInterval;

        List<LineItem> hoursOfService;

        @SerializedName("refresh_at")
        Date refreshAt;

        Date expires;

        @SerializedName("hours_of_service_url")
        String hosUrl;

        @SerializedName("hours_of_service_no_credentials_url")
        String hosUrlNoCreds;

        @SerializedName("violation_prompt_text")
        String violationPromptText;

        @SerializedName("app_config")
        AppConfig appConfig;

        public StatusResponse() {}
    }

    /**
     * Optional scripts sent under app_config; when the object is absent getHOS leaves both scripts
     * null.
     */
    private class AppConfig {
        @SerializedName("logout_javascript")
        String logoutJavascript;

        @SerializedName("spinner_javascript")
        String spinnerJavascript;
    }

    /**
     * Copies the response fields into a new snapshot marked CURRENT; it does not touch the
     * manager's state.
     */
    public HOSInfo getHOS(StatusResponse status) {
        HOSInfo hins = new HOSInfo();
        hins.hosItems = status.hoursOfService;
        hins.refreshAt = status.refreshAt;
        hins.expires = status.expires;
        hins.url = status.hosUrl;
        hins.noauth_url = status.hosUrlNoCreds;
        hins.logoutJavascript = status.appConfig == null ? null : status.appConfig.logoutJavascript;
        hins.spinnerJavascript = status.appConfig == null ? null : status.appConfig.spinnerJavascript;
        hins.setState(HOSInfo.State.CURRENT);
        hins.violationPromptText = status.violationPromptText;
        return hins;
    }

    /**
     * Speaks only while the driver is known to be driving. A snapshot without url or prompt text,
     * or a not-driving state, clears all alerts; an unknown state leaves them untouched.
     */
    private void checkForAlerts(HOSInfo hins) {
        Log.d(LOG_TAG,"checkForAlerts()");
        boolean speakIt = false;
        if (hins == null || hins.url == null || hins.violationPromptText == null) {
            Log.d(LOG_TAG, "Not Geotab, so skip alerts");
            mHOSAlerts.clear();
            return;
        }
        if (mDriving != null && !mDriving) {
            mHOSAlerts.clear();
            return;
        }
        if (mDriving == null) {     // wait till we know it one way or the other
            return;
        }

        if (hins.hosItems != null) {
            for (LineItem li: hins.hosItems) {
                if (li.getValueType().equals("countdown")) {
                    // The countdown value is read as a UTC instant, and secs is the time from now
                    // until then, negative once it has passed.
                    Date countdownDate = new org.joda.time.DateTime(li.getValue(), DateTimeZone.UTC).toDate();
                    DateTime now = new DateTime();
                    int secs = (new Period(now, new DateTime(countdownDate))).toStandardSeconds().getSeconds();
                    // Clocks under FIRST_ALERT_TIME are tracked; any other countdown clock is
                    // dropped from the map, so its alert restarts if it drops below again.
                    if (secs < HOSAlert.FIRST_ALERT_TIME) {
                        // need to speak
                        String title = li.getLabel();
                        HOSAlert hosAlert = mHOSAlerts.get(title);
                        if (hosAlert == null) {
                            hosAlert = new HOSAlert(li);
                            mHOSAlerts.put(title, hosAlert);
                        }
                        else {
                            hosAlert.update(li);
                        }
                        Log.d(LOG_TAG,"Clock: " + li.getLabel() + ", seconds: " + secs + " - status: " + hosAlert.getAlertStatus());
                        // One alert that asks to be spoken is enough, and then every tracked alert
                        // is read out, not only the one that triggered.
                        if (mIsTTSInitialized && hosAlert.shouldAlert()) {
                            speakIt = true;
                        }
                    }
                    else {
                        mHOSAlerts.remove(li.getLabel());
                    }
                }
            }
        }
        if (speakIt) {
            StringBuilder sb = new StringBuilder();
            for (HOSAlert ha: mHOSAlerts.values()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(ha.getHOSItem().getViolationAlertText());
            }
            // The phrase is the prompt text, a colon, then each alert text joined with ", ".
            speak(hins.violationPromptText + ":" + sb.toString());
        }
    }

    private void speak(String phrase) {
        if (mTTS != null) {
            Log.d(LOG_TAG,"Speak: " + phrase);
            // QUEUE_ADD appends to speech already queued rather than interrupting it.
            mTTS.speak(phrase, TextToSpeech.QUEUE_ADD, null);
        }
        else {
            Log.d(LOG_TAG,"TTS is null");
        }
    }

    /**
     * Sends the driving flag without HOS data, and only to callbacks that are InMotionDetector
     * instances.
     */
    private void updateInMotion(Boolean value) {
        if (mCallbacks != null) {
            for (Callback c : mCallbacks) {
                if (c instanceof InMotionDetector) {
                    c.updateStatus(value, null);
                }
            }
        }
    }

    /**
     * EventBus delivers this on the main thread. Receiving clocks proves the HOS activity is
     * running, so that flag is set and the pending request cleared.
     */
    public void onEventMainThread(DriverClocksEvent dc) {
        Log.d(LOG_TAG, "DriverClocksEvent(): " + (dc.getHOS() != null));
        mApplication.setHOSActivityRunning(true);
        mClocksInFlight = false;
        if (dc.getHOS() != null) {
            if (mLocalHOS == null) {
                mLocalHOS = new HOSInfo();
            }
            // Only the items and state are replaced; url and prompt text from the last status
            // response are kept, and checkForAlerts needs both.
            mLocalHOS.hosItems = dc.getHOS().hosItems;
            mLocalHOS.setState(dc.getHOS().getState());
            if (mCallbacks != null) {
                for (Callback c : mCallbacks) {
                    c.updateStatus(mDriving, mLocalHOS);
                }
            }
            if (mIsTTSInitialized) {
                checkForAlerts(mLocalHOS);
            } else {
                mHOSInfo = mLocalHOS;
            }
        }
        else {
            Log.d(LOG_TAG,"Clocks are null...");
            // Callbacks still get the driving flag, with no HOS data.
            if (mCallbacks != null) {
                for (Callback c : mCallbacks) {
                    c.updateStatus(mDriving, null);
                }

            }
        }
    }

    private boolean getRandomBoolean() {
        Random r = new Random();
        return r.nextBoolean();
    }
}
