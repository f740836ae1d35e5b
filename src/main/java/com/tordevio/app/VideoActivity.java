package com.tordevio.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.forms.Video;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingFragmentActivity;
import com.tordevio.sdk.util.view.ColoredProgressDialog;

import javax.inject.Inject;

public class VideoActivity extends InjectingFragmentActivity implements LoaderManager.LoaderCallbacks {

  private static final String LOG_TAG = VideoActivity.class.getName();

  /**
   * The watched fraction must be strictly above this: 54000 of 60000 ms gives 0.9, which is
   * PARTIAL, while 57000 gives 0.95, which is COMPLETE.
   */
  private static final float COMPLETE_THRESHOLD = 0.9f;

  public final static String VIDEO_URL_EXTRA = "VIDEO_URL_EXTRA";
  public final static String ADAPTIVE_VIDEO_URL_EXTRA = "ADAPTIVE_VIDEO_URL_EXTRA";
  public final static String VIDEO_ID = "VIDEO_ID";
  public final static String VIDEO_HANDLE = "VIDEO_HANDLE";
  public final static String COMPLETION_EXTRA = "COMPLETION_EXTRA";
  public final static String COMPLETE = "COMPLETE";
  public final static String PARTIAL = "PARTIAL";

  @Inject
  protected IConfig mConfig;

  @Inject
  protected ConversationManager mConversationManager;

  protected ColoredProgressDialog mProgressDialog;
  protected VideoView mVideoView;
  /**
   * Set only in onPrepared, so it stays null if playback never got prepared.
   */
  protected MediaPlayer mPlayer;
  protected MediaController mMediaController;
  /**
   * Set only from the loader result, so it is null when the video was given by URL.
   */
  protected Video mVideo;
  protected String mVideoHandle;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    setContentView(R.layout.activity_video);
    mVideoView = (VideoView) findViewById(R.id.video_view);

    mMediaController = new MediaController(this, true);
    mVideoView.setMediaController(mMediaController);

    mProgressDialog = buildProgressDialog();

    // Stores the prepared player so prepareToFinish can read position and duration, and shows the
    // controls for 1000 ms.
    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer player) {
        mProgressDialog.dismiss();
        mVideoView.start();
        mMediaController.show(1000);
        mPlayer = player;
      }
    });

    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer arg0) {
        mProgressDialog.dismiss();
        // Passing true makes the position equal the duration, so a prepared player always reports
        // a fraction of 1, which is COMPLETE.
        prepareToFinish(true);
        VideoActivity.this.finish();
      }
    });

    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        mProgressDialog.dismiss();
        showDialog(getString(R.string.video_playback_error));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener and no result is set here.
        return true;
      }
    });

    // Prefer loading by handle if we have one
    if (getIntent().hasExtra(VIDEO_HANDLE)) {
      this.mVideoHandle = getIntent().getStringExtra(VIDEO_HANDLE);

      Log.d(LOG_TAG, "Found video handle: " + mVideoHandle);
      // Null args are enough because onCreateLoader reads the handle from mVideoHandle, which must
      // be assigned before this call.
      getSupportLoaderManager().restartLoader(Application.VIDEO_LOADER_ID, null, this);
    } else {
      String videoUrl = getVideoUrl();
      // A missing URL loads nothing and shows no dialog, which leaves an empty view.
      if (videoUrl != null && checkInternet(videoUrl)) {
        mVideoView.setVideoURI(Uri.parse(videoUrl));
        mProgressDialog.show();
      }
    }

    mVideoView.requestFocus();
  }

  private void prepareToFinish(boolean finished) {
    Intent data = new Intent();
    float fraction = 0;

    try {
      // A null player yields 0/1 = 0, which is PARTIAL. The duration of 1 keeps the division
      // defined. A position of 45000 of 60000 gives 0.75.
      int position = mPlayer != null ? (finished ? mPlayer.getDuration() : mPlayer.getCurrentPosition()) : 0;
      int duration = mPlayer != null ? mPlayer.getDuration() : 1;

      fraction = (float) position / duration;

      Log.d(mConfig.getTag(), "Video event: " + position + "," + duration + "," + fraction);
    } catch (Exception e) {
      // MediaPlayer can throw in an invalid state. The fraction then stays 0 and the result is
      // still set, as PARTIAL.
      Log.e(LOG_TAG, "Error getting position from MediaPlayer: " + e.getMessage());
    }

    data.putExtra(VideoActivity.COMPLETION_EXTRA, (fraction > COMPLETE_THRESHOLD ? COMPLETE
        : PARTIAL));
    // Pass back the video ID from the intent, or else from the video loaded by handle
    if (getIntent().hasExtra(VIDEO_ID)) {
      data.putExtra(VIDEO_ID, getIntent().getLongExtra(VIDEO_ID, 0L));
    } else if (mVideo != null) {
      Log.d(LOG_TAG, "Passing back video id: " + mVideo.getId());
      data.putExtra(VIDEO_ID, mVideo.getId());
    }
    
    // Forwarded unchanged so the caller can match the result to its item.
    if (getIntent().hasExtra("ARG_TODO_HANDLE")) { 
    	data.putExtra("ARG_TODO_HANDLE", getIntent().getStringExtra("ARG_TODO_HANDLE")); 
    }
    
    // RESULT_OK is sent for partial views too; the completion extra carries the distinction.
    setResult(RESULT_OK, data);
  }

  @Override
  public void onBackPressed() {
    // Runs before super so the result is in place before the activity finishes.
    prepareToFinish(false);
    super.onBackPressed();
  }

  protected ColoredProgressDialog buildProgressDialog() {
    ColoredProgressDialog dialog = new ColoredProgressDialog(this);
    // Cancelling during loading finishes the activity without prepareToFinish, so no result is set
    // and the caller gets Android's default RESULT_CANCELED.
    dialog.setCancelable(true);
    dialog.setMessage("Loading...");

    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface arg0) {
        VideoActivity.this.finish();
      }
    });

    return dialog;
  }

  protected String getVideoUrl() {
    // Below ICE_CREAM_SANDWICH the plain URL is used, and from then on the adaptive one. There is
    // no fallback, so a missing adaptive extra returns null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      return getIntent().getStringExtra(VideoActivity.VIDEO_URL_EXTRA);
    else
      return getIntent().getStringExtra(VideoActivity.ADAPTIVE_VIDEO_URL_EXTRA);
  }

  public boolean isNetworkAvailable() {
    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    // A null active network means no default network, so this returns false.
    return cm.getActiveNetworkInfo() != null &&
        cm.getActiveNetworkInfo().isConnected();
  }

  private boolean checkInternet(String videoUrl) {
    // On failure it shows an alert and returns false, so callers skip setting the URI.
    if (isNetworkAvailable()) {
      return true;
    } else {
      showDialog(getString(R.string.error_no_internet));
      return false;
    }
  }

  private void showDialog(String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this,
        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    builder.setTitle(getString(R.string.alert));
    builder.setMessage(msg);

    builder.setNegativeButton(getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
          }
        });
    // Only the Cancel button can dismiss this, and that also finishes, so every alert ends the
    // activity.
    builder.setCancelable(false);
    builder.show();

  }

  // LoaderCallbacks

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    // Only VIDEO_LOADER_ID gets a loader, and any other id returns null.
    switch (id) {
    case Application.VIDEO_LOADER_ID:
      Log.d(LOG_TAG, "Initialized VideoActivity loader: " + mVideoHandle);

      return mConversationManager.createVideoLoader(mVideoHandle);
    }

    return null;
  }

  @Override
  public void onLoadFinished(Loader loader, Object result) {
    int id = loader.getId();
    if (Application.VIDEO_LOADER_ID == id) {
      Log.d(mConfig.getTag(), "VideoActivity loader finished; data=" + result);
      // A null result means the handle resolved to no video, which gets the not-found alert.
      mVideo = (Video) result;

      if (mVideo != null) {
        Log.d(LOG_TAG, "Found video : " + mVideoHandle);

        if (checkInternet(mVideo.getVideoUrl())) {
          mVideoView.setVideoURI(Uri.parse(mVideo.getVideoUrl()));
          mProgressDialog.show();
        }
      } else {
        showDialog(getString(R.string.error_video_not_found));
      }
    }

  }

  /**
   * Nothing is released here, so mVideo keeps the last loaded video.
   */
  @Override
  public void onLoaderReset(Loader arg0) {

  }

}
