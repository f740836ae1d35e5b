package com.tordevio.app;

/**
 * Shows one attachment, news item, weather report or video library document. MEDIA_TYPE tells
 * what the URL holds ("pdf"/"PDF", "IMAGE", ...): a PDF, which a WebView cannot show, is
 * downloaded and opened in a PDF app through BrowserDownloadListener; anything else is shown as a
 * page.
 */
public class WebDetailActivity extends WebActivity {
  public static final String MEDIA_TYPE = "MEDIA_TYPE";

  @Override
  protected void load(String url) {
    if ("pdf".equalsIgnoreCase(getIntent().getStringExtra(MEDIA_TYPE))) {
      mDownloadListener.onDownloadStart(url, mHeaders.get("User-Agent"), null,
          DOWNLOAD_TYPES[0].getMimeType(), 0);
    } else {
      super.load(url);
    }
  }
}
