/*
 * Uploads route analysis results to the server and keeps a disk copy of a failed upload for a
 * later retry. sendLogSync builds a JSON summary, adds the serialized route on a background
 * thread, gzips it and hands it to sendToServer. sendToServer PUTs the bytes to the base URL plus
 * /routes/<routeId> and blocks up to ten seconds for the answer. Failed sends, except an HTTP 422
 * rejection, are written to a route_analysis folder in the app cache, and checkForAndResendFiles
 * later resends each file there through the same path.
 */
package com.tordevio.app.navigation;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.tordevio.app.routing.RouteAnalysisResult;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.GzipUtil;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteLogManager {

  private static final String LOG_TAG = RouteLogManager.class.getName();

  /**
   * Pattern for the generatedAt and requestedAt timestamps, ending in the zone offset.
   */
  public static final String RFC3339_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

  protected Application mApplication;

  @Inject protected SessionManager mSessionManager;

  @Inject protected IConfig mConfig;
  @Inject protected RequestQueue mRequestQueue;

  protected Map<String, String> headers;
  protected Map<String, String> params;

  /**
   * The application must be an InjectingApplication, whose object graph fills the injected fields
   * before the constructor returns.
   */
  public RouteLogManager(Application app) {
    mApplication = app;
    ((InjectingApplication) app).getObjectGraph().inject(this);
  }

  public void sendLogSync(final RouteAnalysisResult result) {
    final SimpleDateFormat format = new SimpleDateFormat(RFC3339_PATTERN);

    mSessionManager.getAuthentication().getToken();

    // Summary fields are filled on the calling thread. A null load makes org.json drop the loadId
    // key, and error is added only when present.
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("generatedAt", format.format(result.generatedAt));
      jsonObject.put("requestedAt", format.format(result.requestedAt));
      jsonObject.put("loadId", result.load == null ? null : result.load.getId());
      jsonObject.put("stopNumber", result.stopNumber);
      jsonObject.put("isReroute", result.isReroute);
      jsonObject.put("trafficRerouteIgnored", result.isTrafficRerouteIgnored);
      if (result.routingError != null) {
        jsonObject.put("error", result.routingError);
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Error adding to json: " + e.getMessage(), e);
    }

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        String routeId = result.routeId;

        // The serialized route is parsed into a nested object on the background thread. If parsing
        // fails, the summary is sent without it.
        if (result.serializedRoute != null) {
          try {
            JSONObject rjson = new JSONObject(result.serializedRoute);
            jsonObject.put("route", rjson);
          } catch (Exception e) {
            Log.e(LOG_TAG, "Error adding route: " + e.getMessage());
          }
        }

        byte[] compressed = GzipUtil.zip(jsonObject.toString());

        // Runs synchronously on this worker thread with no existing file to delete. Afterwards the
        // route string is cleared whether or not the send succeeded, because a failed send already
        // has its compressed copy on disk.
        sendToServer(compressed, routeId, mApplication.getCacheDir(), null);

        // Reset the route string now that we're done with it
        result.serializedRoute = null;

        return null;
      }
    }.execute();
  }

  /**
   * Blocks the calling thread and is called here only from background tasks. On success it deletes
   * existingFile. A 422 also deletes it without saving. An interruption leaves the disk untouched.
   * Any other error, or a timeout, writes the bytes to the cache path for routeId and replaces an
   * earlier copy of the same route.
   */
  private void sendToServer(final byte[] compressed, final String routeId, final File cacheDir, final File existingFile) {
    final String url = mConfig.getBaseUrl() + "/routes/" + routeId;

    String token = mSessionManager.getAuthentication().getToken();

    final Map<String, String> h = UserAgent.createHeaders(mConfig);

    h.put("Authorization", "Token token=" + token);
    h.put("Content-Encoding", "gzip");
    h.put("Content-Type", "application/json");

    // The future serves as both the success and the error listener, which lets this thread wait on
    // the result.
    RequestFuture<String> futureResponse = RequestFuture.newFuture();

    StringRequest gzipRequest = new StringRequest(Request.Method.PUT, url, futureResponse, futureResponse) {
      @Override
      public byte[] getBody() {
        return compressed;
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        // Volley's default header map is an empty immutable map, so it is replaced before putAll.
        if (headers == null || headers.equals(Collections.emptyMap())) {
          headers = new HashMap<String, String>();
        }
        headers.putAll(h);
        return headers;
      }
    };

    // Set the retry policy very low, actually we want no retries
    // We write the file to the file system and check later.
    gzipRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));

    // The retry policy above allows a single attempt with a 20 s timeout, while the wait below
    // gives up after 10 s.
    mRequestQueue.add(gzipRequest);

    // See If we sent successfully
    try {
      futureResponse.get(10, TimeUnit.SECONDS);

      Log.d(LOG_TAG, "Successfully sent route log for: " + routeId);

      // Remove the old file if it exists
      if (existingFile != null) {
        Log.d(LOG_TAG, "Deleting file: " + existingFile.getAbsolutePath());
        existingFile.delete();
      }

    } catch (InterruptedException e) {
      // On interruption nothing is saved or deleted, so a file being resent stays for the next
      // check.
      Log.i(LOG_TAG, "Error interrupted");
    } catch (ExecutionException e) {
      // Volley delivers its error as the cause of this exception. Only a ServerError carrying
      // status 422 drops the data. Other statuses, connection errors and Volley timeouts keep the
      // data for a resend.
      Log.d(LOG_TAG, "Error executing: " + e.getMessage());

      // If we have a server error
      if (e.getCause() instanceof ServerError) {
        NetworkResponse r = ((ServerError) e.getCause()).networkResponse;

        // If the server says this is bad, delete the file
        if (r != null && r.statusCode == 422) {
          Log.w(LOG_TAG, "Bad response from server");

          // Remove the old file if it exists
          if (existingFile != null) {
            existingFile.delete();
          }
        } else {
          // If we don't have a bad response, write to file
          writeToFile(compressed, routeId, cacheDir);
        }
      } else {
        writeToFile(compressed, routeId, cacheDir);
      }
    } catch (TimeoutException e) {
      // The 10 s wait ran out, so the bytes are saved for a later check to resend.
      Log.w(LOG_TAG, "TimeoutException: " + e.getMessage());

      // write to file and we're done
      writeToFile(compressed, routeId, cacheDir);
    }
  }

  private void writeToFile(byte[] bytes, String routeId, File cacheDir) {
    // The same routeId always maps to the same file, so a later write replaces the earlier one.
    String fullPath = getFilePath(routeId, cacheDir);
    Log.d(LOG_TAG, "Writing file to: " + fullPath);

    try (FileOutputStream fos = new FileOutputStream(fullPath)) {
      fos.write(bytes);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private byte[] readFromFile(File file) {
    byte[] buffer = null;

    try (FileInputStream fis = new FileInputStream(file)) {
      // The buffer is sized from the file length. If opening fails, null is returned.
      buffer = new byte[(int) file.length()];
      fis.read(buffer, 0, buffer.length);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error reading file: " + e.getMessage(), e);
    }

    return buffer;
  }

  private static final String FOLDER = "route_analysis";

  /**
   * Generate the full file path. Creates directory tree if non-existent.
   */
  private String getFilePath(String routeId, File cacheDir) {
    File folder = new File(cacheDir, FOLDER);
    if (!folder.exists()) {
      if (!folder.mkdirs()) {
        Log.e(LOG_TAG, "failed to create directory");
        return null;
      }
    }

    // For routeId abc this gives <cacheDir>/route_analysis/abc.json.gz, which
    // checkForAndResendFiles strips back to abc.
    File file = new File(folder.getPath() + File.separator + routeId + ".json.gz");

    return file.getAbsolutePath();
  }

  /**
   * Look for files in the cache dir to check and resend
   */
  public void checkForAndResendFiles() {
    // The cache dir is read on the calling thread. The listing and each send then run one after
    // another on a background task.
    final File cacheDir = mApplication.getCacheDir();

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        Log.d(LOG_TAG, "Checking for route logs...");

        File folder = new File(cacheDir, FOLDER);
        try {
          File[] listing = folder.listFiles();

          if (listing == null || listing.length == 0) {
            Log.v(LOG_TAG, "No route files to resend..");
          } else {
            // synchronously resend each log file
            for (File f : listing) {
              // Every file in the folder is taken as a log, and removing the .json.gz suffix
              // recovers the route id used in the URL.
              String routeId = f.getName().replace(".json.gz", "");
              byte[] bytes = readFromFile(f);

              // Passing the file lets sendToServer delete it on success or on a 422.
              sendToServer(bytes, routeId, cacheDir, f);
            }
          }
        } catch (Exception e) {
          Log.e(LOG_TAG, "Error getting file listing: " + e.getMessage(), e);
        }
        return null;
      }
    }.execute();
  }
}
