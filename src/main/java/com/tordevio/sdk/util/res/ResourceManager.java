package com.tordevio.sdk.util.res;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import dagger.ObjectGraph;

/**
 * Keeps server images (action and menu icons) in a cache directory so that screens can show them
 * at once without a network call. load() fetches in the background; loadCachedBitmapDrawable()
 * reads only what is already stored.
 */
public class ResourceManager {
    private static final String LOG_TAG = ResourceManager.class.getName();
    private static final String CACHE_DIR = "resources";

    @Inject protected android.app.Application mApplication;

    public ResourceManager(ObjectGraph objectGraph) {
        objectGraph.inject(this);
    }

    /**
     * Downloads every URL that is not cached yet, one after another on a background thread.
     * Null entries are skipped.
     */
    public void load(List<String> urls) {
        final List<String> missing = new ArrayList<String>();
        for (String url : urls) {
            if (url != null && !getFile(url).exists()) {
                missing.add(url);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : missing) {
                    download(url);
                }
            }
        });
    }

    /**
     * The cached image of the URL, or null when it has not been fetched (or is not an image).
     */
    public BitmapDrawable loadCachedBitmapDrawable(String url) {
        if (url == null) {
            return null;
        }
        File file = getFile(url);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(mApplication.getResources(), bitmap);
    }

    protected File getFile(String url) {
        File dir = new File(mApplication.getCacheDir(), CACHE_DIR);
        return new File(dir, Integer.toHexString(url.hashCode()) + "-" + url.length());
    }

    protected void download(String url) {
        File file = getFile(url);
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(LOG_TAG, "Could not fetch " + url + ": " + conn.getResponseCode());
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            tmp.renameTo(file);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not fetch " + url + ": " + e.getMessage());
            tmp.delete();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
