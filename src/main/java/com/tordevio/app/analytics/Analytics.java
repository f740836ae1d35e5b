/*
 * Writes one line per event to logcat and, once init has set the file, appends it to a file in the
 * app's files directory. Events are plain enum constants grouped by screen area, and the group
 * name in each line comes from the enum's declaring class, so any enum can be logged. init and the
 * two-argument logEvent both synchronize on the class, so lines from different threads do not
 * interleave in the file and the file cannot be swapped during a write.
 */
package com.tordevio.app.analytics;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Records the events the screens log. No analytics service is contacted: each event is written to
 * logcat and appended, one line each, to the local file files/analytics.log as
 * "<UTC time> <GROUP>.<EVENT> {params}".
 */
public class Analytics {
  private static final String LOG_TAG = Analytics.class.getName();
  public static final String LOG_FILE_NAME = "analytics.log";

  public enum DashboardEvent {
    DASHBOARD_INFO_ACTION, DASHBOARD_LOAD_DETAILS, DASHBOARD_LOAD_LIST, DASHBOARD_MESSAGE_DETAILS,
    DASHBOARD_MESSAGE_LIST, DASHBOARD_MESSAGE_NEW, DASHBOARD_NEWS_DETAILS, DASHBOARD_NEWS_VIDEO,
    DASHBOARD_TRUCK_MAP
  }

  public enum LoadsEvent {
    ATTACHMENT_LIST, ATTACHMENT_LIST_PLAY_VIDEO, ATTACHMENT_LIST_VIEW_IMAGE,
    ATTACHMENT_LIST_VIEW_PDF, LOAD_DETAIL_ACTION, LOAD_DETAIL_ATTACHMENT_PLAY_VIDEO,
    LOAD_DETAIL_ATTACHMENT_VIEW_IMAGE, LOAD_DETAIL_ATTACHMENT_VIEW_PDF, LOAD_DETAIL_DOCUMENT_LIST,
    LOAD_DETAIL_NOT_FOUND, LOAD_DETAIL_RESCAN, LOAD_LIST_DETAIL, LOAD_LIST_HISTORY,
    LOAD_LIST_RESCAN, LOAD_LIST_WORK, STOP_ACTION, STOP_LAUNCH_FEEDBACK, STOP_LAUNCH_MAP,
    STOP_LAUNCH_NAVIGATION, WORKFLOW_ACTION_RETRY, WORKFLOW_ACTION_SPINNER,
    WORKFLOW_ACTION_UPDATE_PUSH_MESSAGE, WORKFLOW_ACTION_UPDATE_TIMEOUT
  }

  public enum NavigationEvent {
    COMPASS_CENTER, DESTINATION_ARRIVED, NAVIGATION_MUTE, NAVIGATION_RETURN_TO_APP,
    NAVIGATION_UNMUTE, OPEN_ROUTE_OPTIONS, REROUTE_FAILED, REROUTE_FAILED_RESTRICTIONS,
    REROUTE_OPTIONS_VIOLATED, REROUTE_SUCCESS, ROUTE_CLEARED, ROUTE_ERROR, START_NAVIGATION,
    TRAFFIC_REROUTE, WEIGH_STATION_ALERT
  }

  public enum NewsEvent {
    NEWS_DETAIL_VIDEO, NEWS_LIST_DETAIL, NEWS_LIST_IMAGE, NEWS_LIST_VIDEO
  }

  public enum ScanFlowEvent {
    SCAN_FLOW_IMPORT, SCAN_FLOW_PAGE_LIST_ADD, SCAN_FLOW_PAGE_PREVIEW_DELETE,
    SCAN_FLOW_PAGE_PREVIEW_RESCAN
  }

  public enum MessageEvent {
    MESSAGE_NEW_CHAT, MESSAGE_NEW_FORM
  }

  public enum DocumentEvent {
    DOCUMENT_DETAIL_COPY_CONFIRMATION, DOCUMENT_DETAIL_PAGE
  }

  public enum RescanEvent {
    RESCAN_DETAIL_DECLINE, RESCAN_DETAIL_RESCAN, RESCAN_LIST_DETAIL
  }

  public enum SettingsEvent {
    SETTINGS_LOGOUT
  }

  public enum VideoLibraryEvent {
    PLAY_VIDEO, VIEW_PDF
  }

  public enum TodoEvent {
    TODO_COMPLETED, TODO_LIST_ACTION
  }

  /**
   * Null until init runs; read and written only under the class lock.
   */
  private static File sLogFile;

  public static synchronized void init(Application application) {
    sLogFile = new File(application.getFilesDir(), LOG_FILE_NAME);
  }

  public static void logEvent(Enum<?> event) {
    logEvent(event, null);
  }

  /**
   * Before init() the event only goes to logcat.
   */
  public static synchronized void logEvent(Enum<?> event, Map<String, String> params) {
    // A fresh formatter is built on each call, set to UTC with the US locale, so the timestamp
    // does not depend on the device's time zone or language.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // For DashboardEvent.DASHBOARD_TRUCK_MAP the line reads "<time>
    // DashboardEvent.DASHBOARD_TRUCK_MAP". getDeclaringClass is used because a constant with its
    // own body would report an anonymous subclass from getClass.
    StringBuilder line = new StringBuilder(format.format(new Date()))
        .append(' ')
        .append(event.getDeclaringClass().getSimpleName())
        .append('.')
        .append(event.name());
    if (params != null && !params.isEmpty()) {
      // The map is written with its toString, for example {id=42}; a null or empty map adds
      // nothing.
      line.append(' ').append(params);
    }
    Log.d(LOG_TAG, line.toString());
    if (sLogFile == null) {
      return;
    }
    try {
      // true opens the file in append mode, so lines pile up across calls and app restarts.
      FileWriter writer = new FileWriter(sLogFile, true);
      try {
        writer.write(line.append('\n').toString());
      } finally {
        writer.close();
      }
    } catch (IOException e) {
      // A write failure is only logged: the event is missing from the file but still in logcat,
      // and the caller is not told.
      Log.w(LOG_TAG, "Cannot record event: " + e.getMessage());
    }
  }
}
