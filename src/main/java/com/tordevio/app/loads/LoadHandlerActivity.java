package com.tordevio.app.loads;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tordevio.app.Application;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.util.inject.InjectingActivity;

import java.util.List;

import javax.inject.Inject;

/**
 * Opens the load that a tordevio://<client key>/loads/<order number> link names, and finishes at
 * once. A known load with trip planning (and HERE credentials) opens the trip planner; any other
 * link opens the load detail, which fetches the loads itself when the load is not known yet. Both
 * screens read the order number from the link they are handed.
 */
public class LoadHandlerActivity extends InjectingActivity {
  private static final String LOG_TAG = LoadHandlerActivity.class.getName();

  @Inject protected LoadManager mLoadManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri data = getIntent().getData();
    List<String> segments = data != null ? data.getPathSegments() : null;

    if (segments != null && segments.size() >= 2 && "loads".equals(segments.get(0))) {
      Load load = mLoadManager.getLoadByOrderNumber(segments.get(1));
      Class<?> screen = LoadDetailActivity.class;
      if (load != null && load.isTripPlannerEnabled()
          && ((Application) getApplication()).hasHereCredentials()) {
        screen = LoadWorkActivity.class;
      }
      Log.d(LOG_TAG, "Opening " + data + " in " + screen.getSimpleName());
      Intent intent = new Intent(this, screen);
      intent.setData(data);
      startActivity(intent);
    } else {
      Log.w(LOG_TAG, "Not a load link: " + data);
    }
    finish();
  }
}
