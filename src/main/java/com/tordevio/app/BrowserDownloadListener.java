/*
 * Handles WebView download requests for a fixed set of MIME types. onDownloadStart takes the first
 * DownloadType whose MIME type equals the reported one, ignoring case. It checks the URL and
 * external storage, derives a file name, and has DownloadManager fetch the file with the given
 * headers into the app's external Downloads directory. A progress dialog follows the Handler
 * messages DownloadManager sends, and on success the file is opened in another app through
 * FileProvider. A MIME type that matches no entry is ignored without any message.
 */
package com.tordevio.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.DownloadListener;

import androidx.core.content.FileProvider;

import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.SimpleAlert;
import com.tordevio.sdk.util.inject.InjectingApplication;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class BrowserDownloadListener implements DownloadListener {

  /**
   * Filled in by the constructor's inject call, before any download can start.
   */
  @Inject protected IConfig mConfig;

  protected DownloadType[] downloadTypes;
  protected Context context;
  /**
   * One downloader per listener, shared by every download that listener starts.
   */
  protected DownloadManager downloader = new DownloadManager();
  protected Map<String, String> headers;

  public BrowserDownloadListener(
      DownloadType[] downloadTypes, Context context, Map<String, String> headers) {
    this.downloadTypes = downloadTypes;
    this.context = context;
    this.headers = headers;
    ((InjectingApplication) context.getApplicationContext()).inject(this);
  }

  /**
   * True only for MEDIA_MOUNTED; a read-only mount or missing media counts as not writable.
   */
  public boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

  @Override
  public void onDownloadStart(
      String url, String userAgentString, String contentDisposition, String mimetype, long l) {
    Log.d(mConfig.getTag(), "onDownloadStart: " + url);
    Log.d(mConfig.getTag(), "mime type: " + mimetype);

    for (final DownloadType type : downloadTypes) {
      if (mimetype.equalsIgnoreCase(type.getMimeType())) {

        final URL downloadUrl;
        try {
          downloadUrl = new URL(url);
        } catch (MalformedURLException e) {
          SimpleAlert.showAlert(
              context, "Oops!", context.getString(R.string.help_malformedUrl));
          return;
        }

        // Both checks show an alert and return before any dialog or download exists.
        if (!isExternalStorageWritable()) {
          SimpleAlert.showAlert(
              context, "Oops!", context.getString(R.string.help_noExternalStorage));
          return;
        }

        String disp = contentDisposition == null ? "" : contentDisposition;
        // A quoted value is taken whole up to the closing quote; otherwise captures up to the next
        // whitespace or semicolon, e.g. "attachment; filename=report.pdf; size=10" gives "report.pdf".
        Pattern pat = Pattern.compile("filename=(?:\"([^\"]*)\"|([^\\s;]+))");
        final Matcher mat = pat.matcher(disp);

        Log.d(mConfig.getTag(), "Content-Disposition: " + disp);

        // The name is chosen in order: the Content-Disposition filename, then the URL's last path
        // segment, then a fixed name with the type's extension. With no header and a URL ending in
        // /files/a.pdf, the name is a.pdf. A URL ending in / gives an empty name, which baseName
        // replaces with the fallback.
        final String fileName;
        if (mat.find()) {
          fileName = mat.group(1) != null ? mat.group(1) : mat.group(2);
          Log.d(mConfig.getTag(), "Found and matched filename: \"" + fileName + "\"");
        } else if (url.length() > 1) {
          fileName = url.substring(url.lastIndexOf('/') + 1);
          Log.d(mConfig.getTag(), "Used URL filename of: \"" + fileName + "\"");
        } else {
          fileName = "primaldownload." + type.getExtension();
          Log.d(mConfig.getTag(), "Unable to find filename, using: \"" + fileName + "\"");
        }

        // baseName keeps only the last path element, so a header name such as ../x.pdf is written
        // as x.pdf inside the Downloads directory.
        final File downloadedFile =
            new File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                baseName(fileName, "primaldownload." + type.getExtension()));
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle("Downloading");
        progress.setMessage("Fetching " + type.getName());
        progress.setIndeterminate(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
        downloader.download(
            downloadUrl,
            downloadedFile,
            this.headers,
            new Handler() {
              @Override
              public void handleMessage(Message msg) {
                // Message codes from DownloadManager: MSG_PROGRESS carries progress in arg1.
                switch (msg.what) {
                  case DownloadManager.MSG_DONE:
                    progress.dismiss();

                    // Open the downloaded file in a matching app
                    Uri uri =
                        FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            downloadedFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the chosen viewer open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, mimetype);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                      context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                      SimpleAlert.showAlert(
                          context,
                          "Oops!",
                          String.format(context.getString(R.string.help_noAppz), type.getName()));
                    }
                    break;
                  case DownloadManager.MSG_FAILED:
                    progress.dismiss();
                    SimpleAlert.showAlert(
                        context, "Oops!", context.getString(R.string.help_errorDownloading));
                    break;
                  case DownloadManager.MSG_PROGRESS:
                    progress.setProgress(msg.arg1);
                    break;
                }
              }
            });
        // Stops at the first matching type, so later entries with the same MIME type are never
        // used.
        break;
      }
    }
  }

  /**
   * Returns the last path element of fileName, or the fallback when that element is empty, "." or
   * "..". For example, "docs/r.pdf" gives "r.pdf" and "" gives the fallback.
   */
  private static String baseName(String fileName, String fallback) {
    String name = new File(fileName).getName();
    if (name.isEmpty() || name.equals(".") || name.equals("..")) {
      return fallback;
    }
    return name;
  }

  /**
   * One downloadable kind: mimeType selects it, name appears in the dialog and alerts, and
   * extension builds the fallback file name.
   */
  public static class DownloadType {
    protected String name, mimeType, extension;

    public String getMimeType() {
      return mimeType;
    }

    public String getExtension() {
      return extension;
    }

    public String getName() {
      return name;
    }

    public DownloadType(String name, String mimeType, String extension) {
      this.name = name;
      this.mimeType = mimeType;
      this.extension = extension;
    }
  }
}
