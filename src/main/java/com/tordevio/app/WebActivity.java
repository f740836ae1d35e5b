/*
 * Sets up a WebView that loads one URL with request headers built from the configuration, and
 * routes Back, Up, link taps and downloads. onCreate builds mHeaders first because the user agent
 * setting, the download listener and every load(url) read that same map, so an Authorization entry
 * added for a portal link goes with the first load. The chrome client owns the full-screen video
 * state, which onBackPressed checks before the page history. Subclasses can change how the start
 * URL is shown by overriding load, which runs only on a fresh start.
 */
package com.tordevio.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.gson.JsonElement;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.util.UserAgent;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * The embedded browser: shows the page of URL_EXTRA, or of a tordevio-portal:// link (the same
 * address over https, signed in with the identity's token where the identity's portal pattern
 * accepts it), in a WebView. Links to http(s) pages stay inside; other links (tel:, mailto:, app
 * links) go to the app that handles them. PDF downloads are saved and opened through
 * BrowserDownloadListener.
 */
public class WebActivity extends InjectingActionBarMotionActivity {
  private static final String LOG_TAG = WebActivity.class.getName();

  public static final String URL_EXTRA = "URL_EXTRA";
  public static final String PAGE_TITLE_EXTRA = "PAGE_TITLE_EXTRA";
  public static final String PORTAL_SCHEME = "tordevio-portal";

  protected static final BrowserDownloadListener.DownloadType[] DOWNLOAD_TYPES = {
      new BrowserDownloadListener.DownloadType("PDF", "application/pdf", "pdf")
  };

  protected WebView mWebView;
  protected VideoEnabledWebChromeClient mChromeClient;
  protected BrowserDownloadListener mDownloadListener;
  protected Map<String, String> mHeaders;
  protected String mUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    String title = getIntent().getStringExtra(PAGE_TITLE_EXTRA);
    if (title != null) {
      setTitle(title);
    }

    mHeaders = UserAgent.createHeaders(mConfig);
    mUrl = getIntent().getStringExtra(URL_EXTRA);
    Uri data = getIntent().getData();
    if (mUrl == null && data != null && PORTAL_SCHEME.equals(data.getScheme())) {
      // tordevio-portal://host/path?query is the portal page https://host/path?query
      mUrl = "https:" + data.getEncodedSchemeSpecificPart();
      Authentication identity = Prefs.getIdentity(this);
      // With no identity or no custom data the pattern stays null, and no token is sent.
      JsonElement portalUrlMatcher = identity == null || identity.getCustom() == null ? null
          : identity.getCustom().get("android_internal_url_regex");
      // Only a link that the identity's portal pattern accepts, as Presenter.linkify makes them,
      // takes the token along.
      if (portalUrlMatcher != null && identity.getToken() != null
          && Pattern.compile(portalUrlMatcher.getAsString()).matcher(mUrl).find()) {
        // The listener built below is handed the map with the token already in it.
        mHeaders.put("Authorization", "Token token=" + identity.getToken());
      }
    }

    mWebView = (WebView) findViewById(R.id.web_view);
    WebSettings settings = mWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    // The user agent comes from the same header map as the one sent with load() and downloads.
    settings.setUserAgentString(mHeaders.get("User-Agent"));

    mChromeClient = new VideoEnabledWebChromeClient(mWebView,
        (ViewGroup) findViewById(R.id.web_video_container),
        (ProgressBar) findViewById(R.id.web_progress));
    mWebView.setWebChromeClient(mChromeClient);
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
          return false;
        }
        openExternally(url);
        return true;
      }
    });
    mDownloadListener = new BrowserDownloadListener(DOWNLOAD_TYPES, this, mHeaders);
    mWebView.setDownloadListener(mDownloadListener);

    // After recreation the WebView's history and page come back from the saved bundle and load()
    // is not called, so a subclass's load override runs only on the first start.
    if (savedInstanceState != null) {
      mWebView.restoreState(savedInstanceState);
    } else if (mUrl != null) {
      load(mUrl);
    } else {
      Log.w(LOG_TAG, "No URL to show");
    }
  }

  protected void load(String url) {
    mWebView.loadUrl(url, mHeaders);
  }

  protected void openExternally(String url) {
    try {
      // Without an app for the scheme, startActivity throws ActivityNotFoundException; that is
      // logged and the tap does nothing.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      Log.w(LOG_TAG, "No app for " + url);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Pairs with restoreState in onCreate.
    mWebView.saveState(outState);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Back first leaves full-screen video, then steps back through the page history, and closes
    // the activity only on the first page.
    if (mChromeClient.onBackPressed()) {
      return;
    }
    if (mWebView.canGoBack()) {
      mWebView.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    mWebView.destroy();
    super.onDestroy();
  }
}
