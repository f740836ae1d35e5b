/*
 * Background task that writes the route, as the text from NavigationUtil.dumpRoute, into a file in
 * the Navigation folder of the cache directory, named from the load and stop. doInBackground calls
 * saveRouteFile, which gets the path from getOutputFile, removes any existing file and writes the
 * text. Failures are logged, not rethrown.
 */
package com.tordevio.app.feedback;

import android.os.AsyncTask;
import android.util.Log;

import com.tordevio.app.navigation.NavigationUtil;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.Stop;
import com.here.android.mpa.routing.Route;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/* Save the navigated route as a Gpx file */
public class GPXTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = GPXTask.class.getName();

    protected Load load;
    protected Stop stop;
    protected Route route;

    protected File cacheDir;

    public GPXTask(Load load, Stop stop, Route route, File cacheDir) {
        this.load = load;
        this.stop = stop;
        this.route = route;

        this.cacheDir = cacheDir;
    }

    @Override
    protected Void doInBackground(final Void... junk) {
        try {
            saveRouteFile(route);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error saving route file: " + e.getMessage(), e);
        }
        return null;
    }

    private void saveRouteFile(Route route) {
        // The same load and stop give the same file name, so a later save replaces the earlier
        // file.
        File outputFile = getOutputFile(load, stop, route, cacheDir);
        try {
            if (outputFile.exists()) {
                Log.d(LOG_TAG, "File already exists, deleting... " + outputFile.getAbsolutePath());
                outputFile.delete();
            }
            Log.d(LOG_TAG, "Saving file: " + outputFile.getAbsolutePath());

            String currentRoute = NavigationUtil.dumpRoute(route);
            // Closing in finally releases the file even when the write throws; an IOException is
            // printed and the task ends normally.
            FileWriter writer = new FileWriter(outputFile);
            try {
                writer.write(currentRoute);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getOutputFile(Load load, Stop stop, Route route, File cacheDir) {
        // Create a directory in which to store the Navigated route
        File folder = new File(cacheDir, "Navigation");
        // Creates the folder on first use, and returns null if it cannot be created.
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.d(LOG_TAG, "failed to create directory");
                return null;
            }
        }
        String fileName = FeedbackUtil.getRouteFileName(load, stop);
        return new File(folder.getPath() + File.separator + fileName);
    }
}
