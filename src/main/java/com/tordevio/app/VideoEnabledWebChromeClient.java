package com.tordevio.app;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

/**
 * A WebChromeClient that lets a page's HTML5 video go full screen: the video view the WebView
 * hands over replaces the page inside the activity until the video leaves full screen or Back is
 * pressed. It also shows the page's loading progress.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
  protected View mPageView;
  protected ViewGroup mVideoContainer;
  protected ProgressBar mProgress;

  protected View mVideoView;
  protected CustomViewCallback mVideoCallback;

  /**
   * @param pageView the view that shows the page, hidden while a video is full screen
   * @param videoContainer where the full-screen video goes, hidden otherwise
   * @param progress the loading indicator, may be null
   */
  public VideoEnabledWebChromeClient(View pageView, ViewGroup videoContainer, ProgressBar progress) {
    mPageView = pageView;
    mVideoContainer = videoContainer;
    mProgress = progress;
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    if (mVideoView != null) {
      callback.onCustomViewHidden();
      return;
    }
    mVideoView = view;
    mVideoCallback = callback;
    mVideoContainer.addView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mVideoContainer.setVisibility(View.VISIBLE);
    mPageView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onHideCustomView() {
    if (mVideoView == null) {
      return;
    }
    mVideoContainer.removeView(mVideoView);
    mVideoContainer.setVisibility(View.GONE);
    mPageView.setVisibility(View.VISIBLE);
    mVideoView = null;
    if (mVideoCallback != null) {
      mVideoCallback.onCustomViewHidden();
      mVideoCallback = null;
    }
  }

  @Override
  public void onProgressChanged(android.webkit.WebView view, int newProgress) {
    if (mProgress != null) {
      mProgress.setProgress(newProgress);
      mProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Leaves full-screen video; false when no video was full screen.
   */
  public boolean onBackPressed() {
    if (mVideoView == null) {
      return false;
    }
    onHideCustomView();
    return true;
  }
}
