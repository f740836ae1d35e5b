/*
 * Holds process-wide setup and state for the app. onCreate registers the object for activity
 * lifecycle callbacks and for EventBus, then initializes Firebase, notification channels and
 * analytics, and copies package, device and resource values into Config's static fields. Login,
 * auth and verify events store the Authentication they carry through Prefs, and logout clears it.
 * Each of these changes also resets the logback levels of the in-motion and document-upload
 * loggers. Activities share the current scanned document, the batch list, the last load id and two
 * flags through this object, and it starts or stops HOSService only after checking the running
 * services.
 */
package com.tordevio.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import ch.qos.logback.classic.Level;

import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.geotab.HOSActivity;
import com.tordevio.app.geotab.HOSService;
import com.tordevio.app.inmotion.InMotionDetectorReferenceImpl;
import com.tordevio.app.scanning.DocumentPropertiesActivity;
import com.tordevio.app.scanning.PageListActivity;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.HereCredentials;
import com.tordevio.sdk.auth.event.DriveAxleAuthSucceededEvent;
import com.tordevio.sdk.auth.event.DriveAxleVerifySucceededEvent;
import com.tordevio.sdk.auth.event.LoginSucceededEvent;
import com.tordevio.sdk.auth.event.LogoutEvent;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.UploadService;
import com.tordevio.sdk.util.RemoteLogging;
import com.tordevio.sdk.util.Strings;
import com.tordevio.sdk.util.inject.InjectingApplication;

import dagger.ObjectGraph;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application extends InjectingApplication implements android.app.Application.ActivityLifecycleCallbacks {
  /**
   * Prefixes for log messages, so in-motion and document-upload lines can be told apart;
   * setCurrentDocument uses the upload prefix.
   */
  public static final String LOG_KEY_INMOTION = "INMOTION - ";
  public static final String LOG_KEY_DOCUMENT_UPLOAD = "DOCUMENT-UPLOAD - ";

  /**
   * Loader ids; a value only has to be unique among the loaders of a single LoaderManager that
   * uses it.
   */
  public static final int ALL_CONVERSATIONS_LOADER_ID = 1;
  public static final int ONE_CONVERSATION_LOADER_ID = 2;
  public static final int NEW_CONVO_FORM_VERSIONS_LOADER_ID = 3;
  public static final int FORM_VERSION_LOADER_ID = 4;
  public static final int CONTACTS_LOADER_ID = 5;
  public static final int DASHBOARD_LOADS_LOADER_ID = 6;
  public static final int DASHBOARD_CONVERSATIONS_LOADER_ID = 7;
  public static final int DASHBOARD_NEWS_LOADER_ID = 8;
  public static final int VIDEO_LIBRARY_LOADER_ID = 9;
  public static final int SCREEN_LOADER_ID = 10;
  public static final int LOAD_LOADER_ID = 11;
  public static final int TODO_LOADER_ID = 12;
  public static final int RESCAN_LOADER_ID = 12;
  public static final int TODO_COMPLETIONS_LOADER_ID = 13;
  public static final int VIDEO_LOADER_ID = 14;
  public static final int DASHBOARD_TODO_LOADER_ID = 15;
  public static final int PAYROLL_LOADER_ID = 16;
  public static final int DASHBOARD_TRUCK_LOADER_ID = 17;
  public static final int DASHBOARD_NEWS_DETAIL_LOADER_ID = 18;
  public static final int ROUTE_PREFERENCE_LOADER_ID = 19;

  /**
   * Request codes passed with permission requests, so the result callback can tell which request
   * it is answering.
   */
  public static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1001;
  public static final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 1002;

  private static final String LOG_TAG = Application.class.getCanonicalName();

  /**
   * Ids of the channels registered in createNotificationChannel; on API 26+ a notification must
   * name one of these registered ids to be shown.
   */
  public static final String CHANNEL_ID = "Notifications Channel";
  public static final String CHANNEL_ID_LOW = "Notifications Channel (Low)";
  public static final String HOCKEY_IDENTIFIER_KEY = "net.hockeyapp.android.appIdentifier";

  /**
   * Null until onCreate assigns it, so setCurrentDocument must not run before onCreate.
   */
  private Logger LOG;

  /**
   * Created in onCreate and held here for the life of the process.
   */
  protected SessionEventListener mSessionEventListener;
  /**
   * The document being scanned; null until createCurrentDocument or setCurrentDocument runs, and
   * null again after clearCurrentDocument.
   */
  protected Document mCurrentDocument;
  /**
   * Null until createBatch and again after clearBatch, so callers must check it before adding
   * documents.
   */
  protected List<Document> mBatch;
  protected String mLastLoadId;
  protected boolean mIsNavigating;
  /**
   * Set by the lifecycle callbacks for HOSActivity and by setHOSActivityRunning; it is a single
   * flag, not a count of instances.
   */
  protected boolean mIsHOSActivityRunning;

  @Override
  public void onCreate() {
    super.onCreate();

    // Registered first, so activities created after this point reach onActivityCreated and
    // onActivityStarted.
    registerActivityLifecycleCallbacks(this);
    // Push (FCM) needs the default FirebaseApp, read from values/firebase_shell.xml; an app that
    // Firebase's own init provider has set up already is kept.
    com.google.firebase.FirebaseApp.initializeApp(this);

    mSessionEventListener = new SessionEventListener(this);
    // greenrobot EventBus finds the onEvent methods below by name and parameter type; without this
    // registration, login and logout would never reach Prefs.
    getEventBus().register(this);
    LOG = LoggerFactory.getLogger(Application.class);

    createNotificationChannel();

    Analytics.init(this);

    // From API 24 the manifest's UpdateReceiver no longer gets connectivity changes; registered
    // here it posts NetworkAquiredEvent for SessionEventListener while the process lives.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      registerReceiver(new UpdateReceiver(),
          new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // The setters run in order inside one try block. A failure, for example getPackageInfo
    // throwing NameNotFoundException, leaves that value and every later one at Config's "?"
    // default, and the error is only printed.
    try {
      Config.setDeviceVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
      Config.setDeviceId(
          Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
      Config.setAppName(getString(R.string.app_name));
      Config.setAppVersion(getString(R.string.version_name));
      Config.setDeviceName(Build.BRAND + " " + Build.MODEL);
      Config.setOsVersion("Android " + Build.VERSION.RELEASE);
      Config.setDensity(String.valueOf(getResources().getDisplayMetrics().density));
      Config.setClientKey(getString(R.string.client_key));
      Config.setGCMSenderId(getString(R.string.gcm_sender_id));
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }

  @Override
  public ObjectGraph getObjectGraph() {
    return super.getObjectGraph();
  }

  @Override
  protected List<Object> getModules() {
    // AppModule goes ahead of the modules from InjectingApplication in the list returned to it.
    List<Object> modules = new ArrayList<>();
    modules.add(new AppModule(this));
    modules.addAll(super.getModules());
    return modules;
  }

  /**
   * Always the default bus, so code that posts events and this receiver share one bus.
   */
  public EventBus getEventBus() {
    return EventBus.getDefault();
  }

  public Document getCurrentDocument() {
    return mCurrentDocument;
  }

  /**
   * Takes a fresh Document from the object graph, gives it a local UUID and makes it current. It
   * replaces any earlier document without the log line that setCurrentDocument writes.
   */
  public Document createCurrentDocument() {
    mCurrentDocument = getObjectGraph().get(Document.class);
    mCurrentDocument.assignLocalUuid();
    return mCurrentDocument;
  }

  public void setCurrentDocument(Document document) {
    // Logs only when a document is being replaced. The message is at INFO, so once
    // configureRemoteLogging has run it appears only if document-upload logging is enabled.
    if (this.mCurrentDocument != null) {
      LOG.info(
          LOG_KEY_DOCUMENT_UPLOAD
              + "Replacing current document: "
              + this.mCurrentDocument.toString()
              + " with new document: "
              + document.toString());
    }
    this.mCurrentDocument = document;
  }

  public void clearCurrentDocument() {
    mCurrentDocument = null;
  }

  public List<Document> getBatch() {
    return mBatch;
  }

  public void createBatch() {
    mBatch = new ArrayList<>();
  }

  public void clearBatch() {
    mBatch = null;
  }

  public String getLastLoadId() {
    return mLastLoadId;
  }

  public void setLastLoadId(String id) {
    mLastLoadId = id;
  }

  /**
   * Reads the identity stored by Prefs; returns null when none is stored, as after logout.
   */
  public Authentication getAuthentication() {
    if (Prefs.hasIdentity(this)) {
      return Prefs.getIdentity(this);
    } else {
      return null;
    }
  }

  /**
   * Stores the identity first, then resets log levels from the same object. Logout passes null
   * here, which drops all five loggers to ERROR.
   */
  public void setAuthentication(Authentication auth) {
    Prefs.putIdentity(this, auth);
    configureRemoteLogging(auth);
  }

  /**
   * Maps the server's flags to logback levels: each enabled flag sets its loggers to INFO, and
   * each disabled one sets them to ERROR. For example, in-motion on and upload off gives
   * InMotionDetectorReferenceImpl INFO, and UploadService, PageListActivity, Application and
   * DocumentPropertiesActivity ERROR. The casts assume SLF4J is bound to logback-classic; any
   * other binding would throw ClassCastException.
   */
  private void configureRemoteLogging(Authentication auth) {
    if (auth != null && auth.getRemoteLogging() != null) {
      RemoteLogging logging = auth.getRemoteLogging();
      Log.d(
          LOG_TAG,
          "RemoteLogging found: "
              + logging.isInmotionEnabled()
              + ", "
              + logging.isDocumentUploadEnabled());
      if (logging.isInmotionEnabled()) {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(InMotionDetectorReferenceImpl.class))
            .setLevel(Level.INFO);
      } else {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(InMotionDetectorReferenceImpl.class))
            .setLevel(Level.ERROR);
      }
      if (logging.isDocumentUploadEnabled()) {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(UploadService.class))
            .setLevel(Level.INFO);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(PageListActivity.class))
            .setLevel(Level.INFO);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Application.class))
            .setLevel(Level.INFO);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(DocumentPropertiesActivity.class))
            .setLevel(Level.INFO);
      } else {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(UploadService.class))
            .setLevel(Level.ERROR);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(PageListActivity.class))
            .setLevel(Level.ERROR);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Application.class))
            .setLevel(Level.ERROR);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(DocumentPropertiesActivity.class))
            .setLevel(Level.ERROR);
      }
    } else {
      Log.d(LOG_TAG, "No RemoteLogging found.");
      ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(InMotionDetectorReferenceImpl.class))
          .setLevel(Level.ERROR);
      ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(UploadService.class))
          .setLevel(Level.ERROR);
      ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(PageListActivity.class))
          .setLevel(Level.ERROR);
      ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Application.class))
          .setLevel(Level.ERROR);
      ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(DocumentPropertiesActivity.class))
          .setLevel(Level.ERROR);
    }
  }

  /**
   * The two handlers below do the same thing, so any of the three success events replaces the
   * stored identity.
   */
  public void onEvent(LoginSucceededEvent e) {
    setAuthentication(e.getAuthentication());
  }

  public void onEvent(DriveAxleAuthSucceededEvent e) {
    setAuthentication(e.getAuthentication());
  }

  public void onEvent(DriveAxleVerifySucceededEvent e) {
    setAuthentication(e.getAuthentication());
  }

  /**
   * Clearing the identity makes getAuthentication return null and hasHereCredentials return false.
   */
  public void onEvent(LogoutEvent e) {
    setAuthentication(null);
  }

  /**
   * On API 26+ registers three channels: one at high importance and two at low importance. The
   * last uses the id of MessageNotificationService's foreground notification and the low channel's
   * name.
   */
  private void createNotificationChannel() {
    // NotificationChannel only exists on API 26+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.messages_channel_name);
      String description = getString(R.string.messages_channel_description);
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
      channel.setDescription(description);
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);

      // Sound-less channel.
      CharSequence nameLow = getString(R.string.messages_channel_name_low);
      int importanceLow = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channelLow = new NotificationChannel(CHANNEL_ID_LOW, nameLow, importanceLow);
      channelLow.setDescription(getString(R.string.messages_channel_description));
      notificationManager.createNotificationChannel(channelLow);
      channelLow.setSound(null, null);

      // The channel of MessageNotificationService's foreground notification.
      notificationManager.createNotificationChannel(new NotificationChannel(
          com.tordevio.app.messaging.MessageNotificationService.CHANNEL_ID, nameLow, importanceLow));
    }
  }

  /**
   * Starts the service only when isHOSServiceRunning finds no running instance; stopHOSService
   * mirrors this and stops only a running one.
   */
  public void startHOSService() {
    if(!isHOSServiceRunning()) {
      startService(new Intent(Application.this, HOSService.class));
    }
  }

  public void stopHOSService() {
    if(isHOSServiceRunning()) {
      stopService(new Intent(Application.this, HOSService.class));
    }
  }

  public boolean isHOSServiceRunning() {
    return isServiceRunning(HOSService.class);
  }

  /**
   * Scans every running service, since Integer.MAX_VALUE puts no cap on the list. It compares each
   * component's class name with the fully qualified class name and returns false when none
   * matches.
   */
  private boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads a manifest meta-data string. Returns null when the key is absent, the value is blank
   * such as "  ", the package lookup fails, or the meta-data bundle is null (that case surfaces as
   * the caught NullPointerException).
   */
  public String getMetaData(String key) {
    String value = null;
    try {
      ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      value = bundle.getString(key);

      // treat blank values as missing
      if (value != null && value.trim().length() == 0) {
        value = null;
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
    } catch (NullPointerException e) {
      Log.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
    }
    return value;
  }

  /**
   * True only when the stored identity has credentials and appId, appCode and licenseKey all pass
   * Strings.isValid; a missing identity or any invalid field gives false.
   */
  public boolean hasHereCredentials() {
    Authentication authentication = getAuthentication();

    if (authentication != null && authentication.getHereCredentials() != null) {
      HereCredentials credentials = authentication.getHereCredentials();
      if (Strings.isValid(credentials.appId) && Strings.isValid(credentials.appCode) && Strings.isValid(credentials.licenseKey)) {
        return true;
      }
    }

    return false;
  }

  public boolean isNavigating() {
    return mIsNavigating;
  }

  public void setIsNavigating(boolean isNavigating) {
    mIsNavigating = isNavigating;
  }

  public boolean isHOSActivityRunning() {
    return mIsHOSActivityRunning;
  }

  public void setHOSActivityRunning(boolean hosActivityRunning) {
    mIsHOSActivityRunning = hosActivityRunning;
  }

  /**
   * Sets the flag when an HOSActivity is created, and onActivityDestroyed clears it; with two
   * instances open, destroying either one clears it.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    if (activity instanceof HOSActivity) {
      Log.d(LOG_TAG, "HOSActivity created...");
      mIsHOSActivityRunning = true;
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
    checkForHockeyAppCrashes(activity);
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (activity instanceof HOSActivity) {
      Log.d(LOG_TAG, "HOSActivity killed...");
      mIsHOSActivityRunning = false;
    }
  }

  /**
   * Runs on every activity start; exceptions from CrashManager are logged and swallowed, so they
   * never reach the activity.
   */
  private void checkForHockeyAppCrashes(Activity activity) {
    try {
      CrashManager.register(activity);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error from CrashManager: " + e.getMessage(), e);
    }
  }
}
