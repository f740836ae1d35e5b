/*
 * Reads a raw text resource into a string when created and shows it in a TextView. The action
 * bar's home arrow closes the activity.
 */
package com.tordevio.app.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lists the notices of the open source libraries the app uses (res/raw/software_notices.txt).
 * Opened from the settings screen's tordevio-software://<client key> link.
 */
public class SoftwareNoticesActivity extends InjectingActionBarActivity {
  private static final String LOG_TAG = SoftwareNoticesActivity.class.getName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_software_notices);
    setTitle(R.string.pref_title_notices);
    // Some themes have no action bar, so the up arrow is enabled only when one exists.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    ((TextView) findViewById(R.id.software_notices_text)).setText(readNotices());
  }

  private String readNotices() {
    InputStream in = getResources().openRawResource(R.raw.software_notices);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[4096];
      int read;
      // Bytes are collected first and decoded once as UTF-8, so a multi-byte character split
      // between two 4096-byte reads still decodes correctly.
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      return out.toString("UTF-8");
    } catch (IOException e) {
      // A read error leaves the screen empty rather than failing.
      Log.w(LOG_TAG, "Cannot read notices: " + e.getMessage());
      return "";
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Home finishes this activity, which returns to whichever screen opened it.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
