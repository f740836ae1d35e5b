/*
 * Each call to download starts its own thread, which runs fetch and then reports to the handler.
 * fetch throws IOException for a non-2xx status or any read or write error. The download's catch
 * block then deletes whatever part of the file was written and sends MSG_FAILED instead of
 * MSG_DONE. Progress messages are sent from inside fetch's copy loop. The handler receives them on
 * its own thread, in the order they were sent.
 */
package com.tordevio.app;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Fetches one URL into a file on a background thread (not android.app.DownloadManager). The
 * handler gets what=1 with the percentage in arg1 while the body arrives (only when the length is
 * known), then what=2 when the file is complete or what=3 when the download failed.
 */
public class DownloadManager {
  private static final String LOG_TAG = DownloadManager.class.getName();

  public static final int MSG_PROGRESS = 1;
  public static final int MSG_DONE = 2;
  public static final int MSG_FAILED = 3;

  public void download(final URL url, final File file, final Map<String, String> headers,
      final Handler handler) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          fetch(url, file, headers, handler);
          handler.sendEmptyMessage(MSG_DONE);
        } catch (IOException e) {
          Log.w(LOG_TAG, "Download of " + url + " failed: " + e.getMessage());
          file.delete();
          handler.sendEmptyMessage(MSG_FAILED);
        }
      }
    }, "DownloadManager").start();
  }

  private void fetch(URL url, File file, Map<String, String> headers, Handler handler)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
      }
      int status = connection.getResponseCode();
      // Any status outside 200–299, such as 304 or 404, is turned into an IOException. Because of
      // that, the caller handles it the same way as a network error.
      if (status < 200 || status >= 300) {
        throw new IOException("HTTP " + status);
      }
      if (file.getParentFile() != null) {
        file.getParentFile().mkdirs();
      }
      // When the server gives no length, this is -1. In that case the check below never passes, so
      // no progress messages are sent.
      long length = connection.getContentLength();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        long total = 0;
        int lastPercent = -1;
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
          total += read;
          if (length > 0) {
            // The multiply is done in long arithmetic, so large files do not overflow. For
            // example, 3000 of 12000 bytes gives 25.
            int percent = (int) (total * 100 / length);
            // A message is sent only when the whole-number percentage changes. That keeps progress
            // messages to at most 101 per download, however small the reads are.
            if (percent != lastPercent) {
              lastPercent = percent;
              handler.sendMessage(Message.obtain(handler, MSG_PROGRESS, percent, 0));
            }
          }
        }
      } finally {
        // Both streams are closed before the connection is released, even when a write fails
        // partway through.
        out.close();
        in.close();
      }
    } finally {
      connection.disconnect();
    }
  }
}
