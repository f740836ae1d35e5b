/*
 * Maps a menu or button Action to an Intent through one switch on its type, reading only the
 * fields that type uses. The caller starts the returned intent, and a null result means there is
 * nothing to start, so every caller has to check for it. The load argument may be null; only the
 * documents, transaction, scan-flow and navigation cases read it, and the rest ignore it. Extras
 * are keyed by constants of the target screens, so renaming a key there changes what this code
 * writes.
 */
package com.tordevio.app.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tordevio.app.WebActivity;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.documents.DocumentListActivity;
import com.tordevio.app.geotab.HOSActivity;
import com.tordevio.app.loads.LoadListActivity;
import com.tordevio.app.messaging.ConversationListActivity;
import com.tordevio.app.messaging.NewConversationActivity;
import com.tordevio.app.navigation.NavigationActivity;
import com.tordevio.app.news.NewsListActivity;
import com.tordevio.app.payroll.PaycheckListActivity;
import com.tordevio.app.scanning.DocumentPropertiesActivity;
import com.tordevio.app.scanning.ScanFlowHelper;
import com.tordevio.app.screens.ScreenActivity;
import com.tordevio.app.settings.SettingsActivity;
import com.tordevio.app.todo.TodoListActivity;
import com.tordevio.app.videos.VideoLibraryActivity;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.scanning.BatchScanControl;
import com.tordevio.sdk.util.Action;

import java.util.HashMap;

/**
 * Builds the intent that performs a menu or button action: the screen for its type, with the
 * extras that screen reads from the action's properties and, for load and stop buttons, the load.
 */
public class ActionHelper {
  private static final String LOG_TAG = ActionHelper.class.getName();

  /**
   * Extra of ScreenActivity: the code of the screen to show.
   */
  public static final String ARG_SCREEN_CODE = "ARG_SCREEN_CODE";
  public static final String ARG_LOAD_ID = "ARG_LOAD_ID";

  /**
   * Null when the action has no screen (submenu, logout, an unknown type) or lacks the URL or
   * number it needs.
   */
  public static Intent buildIntentForAction(Activity activity, Action action, Load load) {
    // A switch on a null enum throws NullPointerException, so a typeless action returns null
    // first.
    if (action == null || action.getType() == null) {
      return null;
    }
    Intent intent;
    switch (action.getType()) {
      case HOME:
        intent = new Intent(activity, DashboardActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to a dashboard already in the back stack, closing the
        // screens above it, and hands it this intent instead of creating a second dashboard.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
      case MESSAGES:
        return new Intent(activity, ConversationListActivity.class);
      case EMBEDDED_BROWSER:
        if (action.getUrl() == null) {
          return null;
        }
        intent = new Intent(activity, WebActivity.class);
        intent.putExtra(WebActivity.URL_EXTRA, action.getUrl());
        intent.putExtra(WebActivity.PAGE_TITLE_EXTRA, action.getLabel());
        return intent;
      // Both types go to whatever app handles ACTION_VIEW for the URL, unlike EMBEDDED_BROWSER,
      // which stays in WebActivity.
      case BROWSER:
      case LAUNCH_URL:
        if (action.getUrl() == null) {
          return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
      case TELEPHONE:
        if (action.getUrl() == null) {
          return null;
        }
        // The number comes in the url field. A bare number gets the tel: prefix, so 5551234
        // becomes tel:5551234, while tel:5551234 is kept as it is. ACTION_DIAL only opens the
        // dialer with the number filled in; it does not place the call.
        String number = action.getUrl();
        return new Intent(Intent.ACTION_DIAL,
            Uri.parse(number.startsWith("tel:") ? number : "tel:" + number));
      case LOAD_LIST:
        intent = new Intent(activity, LoadListActivity.class);
        // The list is always opened with the ACTIVE_LOADS flag set to true.
        intent.putExtra(LoadListActivity.ACTIVE_LOADS, true);
        return intent;
      case DOCUMENTS_LIST:
        intent = new Intent(activity, DocumentListActivity.class);
        if (load != null) {
          intent.putExtra(ARG_LOAD_ID, load.getId());
        }
        return intent;
      case SETTINGS:
        return new Intent(activity, SettingsActivity.class);
      case TRANSACTION_EDITOR:
      case SEND_TRANSACTION:
        intent = new Intent(activity, NewConversationActivity.class);
        // The extra takes a String array, so the single form code goes in as an array of one.
        if (action.getFormCode() != null) {
          intent.putExtra(NewConversationActivity.ARG_FORM_CODES, new String[] {action.getFormCode()});
        }
        if (action.getData() != null) {
          // The prefilled data travels as the text its toString() gives, not as a parcel.
          intent.putExtra(NewConversationActivity.ARG_FIELD_JSON, action.getData().toString());
        }
        if (load != null) {
          intent.putExtra(NewConversationActivity.ARG_LOAD_ORDER_NUMBER, load.getOrderNumber());
          intent.putExtra(NewConversationActivity.ARG_LOAD_DISPLAY_ID, load.getDisplayIdentifier());
        }
        return intent;
      case SCAN_FLOW:
        // The document's properties (its type, the metadata form) come first; that screen starts the scan.
        // A batch copies the named fields to each next document; without a prompt text it asks with the default one.
        intent = new Intent(activity, DocumentPropertiesActivity.class);
        // batch stays null when no copy properties are set. A prompt is built only when prompt
        // text exists, so yes and no labels given without text are dropped.
        BatchScanControl batch = action.getBatchCopyProperties() == null ? null : new BatchScanControl(
            action.getBatchCopyProperties(), action.getBatchPromptText() == null ? null : new BatchScanControl.BatchPrompt(
                action.getBatchPromptText(), action.getBatchPromptYes(), action.getBatchPromptNo()));
        ScanFlowHelper.fillDocPropsIntent(intent, load, new HashMap<String, String>(), action.getData(),
            action.getScanType(), action.getMetadataFormCode(), batch, action.getAddPageUsesDocumentType());
        return intent;
      case NEWS:
        intent = new Intent(activity, NewsListActivity.class);
        // The feed slug and label may be null; putExtra then stores null and the screen reads the
        // extra as missing.
        intent.putExtra(NewsListActivity.ARG_NEWS_FEED_SLUG, action.getNewsFeed());
        intent.putExtra(NewsListActivity.ARG_NEWS_TITLE, action.getLabel());
        return intent;
      case VIDEO_LIBRARY:
      case MEDIA_LIBRARY:
        intent = new Intent(activity, VideoLibraryActivity.class);
        intent.putExtra(VideoLibraryActivity.ARG_VIDEO_LIBRARY_SLUG, action.getLibrary());
        intent.putExtra(VideoLibraryActivity.ARG_VIDEO_LIBRARY_LABEL, action.getLabel());
        return intent;
      case SCREEN:
        intent = new Intent(activity, ScreenActivity.class);
        intent.putExtra(ARG_SCREEN_CODE, action.getScreenCode());
        return intent;
      case TODO:
        return new Intent(activity, TodoListActivity.class);
      case PAYROLL:
        return new Intent(activity, PaycheckListActivity.class);
      case NAVIGATION:
        intent = new Intent(activity, NavigationActivity.class);
        if (load != null) {
          intent.putExtra(NavigationActivity.ARG_LOAD_ID, load.getId());
        }
        return intent;
      case HOS:
        intent = new Intent(activity, HOSActivity.class);
        // The dashboard's HOS card writes the same literal key, so both ways in pass the caller's
        // class name.
        intent.putExtra("ARG_CALLING_ACTIVITY", activity.getClass().getName());
        return intent;
      default:
        // Any other type, such as a submenu or logout, only gets a debug log and returns null; no
        // exception is thrown.
        Log.d(LOG_TAG, "No intent for action type " + action.getType());
        return null;
    }
  }
}
