/*
 * Reads a label, a type label and a position from the intent, shows the label text above a map
 * fragment, then starts the map engine and, once it reports success, centers the map on the
 * position with a marker. onCreate parses the coordinate and finds or adds the map fragment before
 * calling initMap, so mCoordinate is already set, or left null, when the engine callback reads it.
 * When SHOW_CURRENT_LOCATION is set, the callback shows the position indicator and starts
 * positioning if it is not already active; mStartedPositioning records that so onDestroy stops
 * only what this screen started.
 */
package com.tordevio.app.loads;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.SupportMapFragment;
import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.sdk.auth.Authentication;

/**
 * Shows one position on the map: a stop (from its card) or the truck (from the dashboard), with a
 * marker and a label of the form "type label: name". The extras LATITUDE and LONGITUDE are
 * strings; SHOW_CURRENT_LOCATION also shows the device's own position.
 */
public class StopMapActivity extends InjectingActionBarMotionActivity {
  private static final String LOG_TAG = StopMapActivity.class.getName();

  public static final String LABEL = "LABEL";
  public static final String STOP_TYPE_LABEL = "STOP_TYPE_LABEL";
  public static final String LATITUDE = "LATITUDE";
  public static final String LONGITUDE = "LONGITUDE";
  public static final String SHOW_CURRENT_LOCATION = "SHOW_CURRENT_LOCATION";

  protected static final String TAG_MAP_FRAGMENT = "TAG_STOP_MAP_FRAGMENT";
  /**
   * Zoom level set only when a coordinate was parsed; without one the map keeps its initial zoom.
   */
  protected static final double ZOOM_LEVEL = 15;

  /**
   * How a marker is drawn at the map's zoom level: fully, or not at all.
   */
  public enum MarkerZoomState {
    FULL,
    HIDDEN
  }

  protected SupportMapFragment mMapFragment;
  protected Map mMap;
  protected MapMarker mMarker;
  protected GeoCoordinate mCoordinate;
  protected boolean mShowCurrentLocation;
  /**
   * True only after this screen itself started positioning in the engine callback.
   */
  protected boolean mStartedPositioning;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_stop_map);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    String label = getIntent().getStringExtra(LABEL);
    String typeLabel = getIntent().getStringExtra(STOP_TYPE_LABEL);
    mShowCurrentLocation = getIntent().getBooleanExtra(SHOW_CURRENT_LOCATION, false);
    // Without a type label the title stays the activity's default.
    if (typeLabel != null) {
      setTitle(typeLabel);
    }
    TextView labelView = (TextView) findViewById(R.id.stop_map_label);
    // Joins both labels as "type: label" when both exist; otherwise shows whichever one is set, or
    // null (empty text) when neither is. Example: typeLabel "Pickup" and label "Dock 4" give
    // "Pickup: Dock 4".
    labelView.setText(typeLabel != null && label != null ? typeLabel + ": " + label
        : (label != null ? label : typeLabel));

    // A missing extra makes parseDouble throw NullPointerException and a malformed one
    // NumberFormatException; both are RuntimeExceptions, so either case leaves mCoordinate null
    // and the map opens with no center and no marker.
    try {
      mCoordinate = new GeoCoordinate(Double.parseDouble(getIntent().getStringExtra(LATITUDE)),
          Double.parseDouble(getIntent().getStringExtra(LONGITUDE)));
    } catch (RuntimeException e) {
      Log.w(LOG_TAG, "No valid position: " + e.getMessage());
    }

    // Looks up the fragment by tag first so that after recreation the restored fragment is reused
    // instead of a second one being added; commitNow attaches it before initMap calls init on it.
    mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(TAG_MAP_FRAGMENT);
    if (mMapFragment == null) {
      mMapFragment = new SupportMapFragment();
      getSupportFragmentManager().beginTransaction()
          .add(R.id.stop_map_container, mMapFragment, TAG_MAP_FRAGMENT).commitNow();
    }
    initMap(label, typeLabel);
  }

  protected void initMap(final String label, final String typeLabel) {
    ApplicationContext appContext = new ApplicationContext(this);
    Authentication identity = Prefs.getIdentity(this);
    // Without stored credentials the context goes to init with no app id, app code or license key.
    if (identity != null && identity.getHereCredentials() != null) {
      appContext.setAppIdCode(identity.getHereCredentials().appId, identity.getHereCredentials().appCode);
      appContext.setLicenseKey(identity.getHereCredentials().licenseKey);
    }
    if (mCoordinate != null) {
      appContext.setMapCenter(mCoordinate.getLatitude(), mCoordinate.getLongitude());
    }
    mMapFragment.init(appContext, new OnEngineInitListener() {
      @Override
      public void onEngineInitializationCompleted(Error error) {
        // Also stops when the activity is already finishing, as the engine reports back
        // asynchronously; mMap then stays null.
        if (error != Error.NONE || isFinishing()) {
          Log.w(LOG_TAG, "Map engine failed: " + error);
          return;
        }
        mMap = mMapFragment.getMap();
        mMap.setMapScheme(Map.Scheme.TRUCK_DAY);
        if (mCoordinate != null) {
          mMap.setCenter(mCoordinate, Map.Animation.NONE);
          mMap.setZoomLevel(ZOOM_LEVEL);
          mMarker = new MapMarker();
          mMarker.setCoordinate(mCoordinate);
          mMarker.setTitle(label);
          mMarker.setDescription(typeLabel);
          // A failure while loading the icon is only logged; the marker is still added, without
          // the custom icon.
          try {
            Image icon = new Image();
            icon.setImageResource(R.drawable.poi_marker);
            mMarker.setIcon(icon);
          } catch (Exception e) {
            Log.w(LOG_TAG, "No marker icon: " + e.getMessage());
          }
          mMap.addMapObject(mMarker);
        }
        // The indicator is set explicitly, so it is switched off when the extra is false.
        if (mMapFragment.getPositionIndicator() != null) {
          mMapFragment.getPositionIndicator().setVisible(mShowCurrentLocation);
        }
        // Starts positioning only if it is not already running, and flags it so onDestroy stops
        // just what this screen started.
        if (mShowCurrentLocation && !PositioningManager.getInstance().isActive()) {
          mStartedPositioning = true;
          PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Positioning that another screen started keeps running.
    if (mStartedPositioning) {
      PositioningManager.getInstance().stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up closes the screen with the slide-right animation instead of navigating to a parent.
    if (item.getItemId() == android.R.id.home) {
      finish();
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
