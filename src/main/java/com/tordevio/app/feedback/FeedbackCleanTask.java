/*
 * Background task that deletes files in the Navigation folder of the given cache directory once
 * they are more than ten days old, logging each file deleted or kept. Any error is logged and ends
 * the task without being rethrown.
 */
package com.tordevio.app.feedback;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/*
 *   AsyncTask which removes old files from the cached Navigation directory
 */
public class FeedbackCleanTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = FeedbackCleanTask.class.getName();
    /**
     * Ten days is 864,000,000 ms, which still fits in int arithmetic before being widened to long.
     */
    private static long OLDNESS = 24 * 60 * 60 * 1000 * 10; // 10 Days, milliseconds

    protected File cacheDir;

    public FeedbackCleanTask(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Override
    protected Void doInBackground(final Void... junk) {
        Log.d(LOG_TAG, "Attempting to clean..." + OLDNESS);

        try {
            File outDir = new File(this.cacheDir, "Navigation");
            File[] files = outDir.listFiles();
            // listFiles returns null when the folder does not exist or cannot be read.
            if (files == null || files.length == 0) {
                Log.d(LOG_TAG, "No files to clean...");
            } else {
                for (File file : files) {
                    long lastModified = file.lastModified();
                    if (System.currentTimeMillis() - lastModified > OLDNESS) {
                        Log.d(LOG_TAG, "Deleting file: " + file.getAbsolutePath());
                        file.delete();
                    } else {
                        Log.d(LOG_TAG, "Keeping file: " + file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error deleting file: " + e.getMessage(), e);
        }
        return null;
    }

    protected void onPostExecute(Void junk) {
        Log.d(LOG_TAG, "Finished clean.");
    }
}
