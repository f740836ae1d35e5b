package com.tordevio.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.util.Iso8601DateAdapter;

import java.util.Date;

/**
 * The values the app keeps in its own preferences file: the signed-in identity (as JSON), the
 * last inbox count pushed by the server and the installed map data version. clear() empties the
 * file on logout.
 */
public class Prefs {
  private static final String PREFS_NAME = "com.tordevio.app.PREFS";
  private static final String KEY_IDENTITY = "IDENTITY";
  private static final String KEY_LAST_INBOX_COUNT = "LAST_INBOX_COUNT";
  private static final String KEY_MAP_VERSION = "MAP_VERSION";

  private static final Gson sGson = new GsonBuilder()
      .registerTypeAdapter(Date.class, new Iso8601DateAdapter())
      .create();

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static boolean hasIdentity(Context context) {
    return prefs(context).contains(KEY_IDENTITY);
  }

  /**
   * Null when no identity is stored.
   */
  public static Authentication getIdentity(Context context) {
    String json = prefs(context).getString(KEY_IDENTITY, null);
    return json == null ? null : sGson.fromJson(json, Authentication.class);
  }

  /**
   * A null identity removes the stored one.
   */
  public static void putIdentity(Context context, Authentication identity) {
    SharedPreferences.Editor editor = prefs(context).edit();
    if (identity == null) {
      editor.remove(KEY_IDENTITY);
    } else {
      editor.putString(KEY_IDENTITY, sGson.toJson(identity));
    }
    editor.commit();
  }

  public static void clear(Context context) {
    prefs(context).edit().clear().commit();
  }

  public static long getLastInboxCount(Context context) {
    return prefs(context).getLong(KEY_LAST_INBOX_COUNT, 0);
  }

  public static void setLastInboxCount(Context context, long count) {
    prefs(context).edit().putLong(KEY_LAST_INBOX_COUNT, count).apply();
  }

  /**
   * Null until a map version has been stored.
   */
  public static String getMapVersion(Context context) {
    return prefs(context).getString(KEY_MAP_VERSION, null);
  }

  public static void setMapVersion(Context context, String version) {
    prefs(context).edit().putString(KEY_MAP_VERSION, version).apply();
  }
}
