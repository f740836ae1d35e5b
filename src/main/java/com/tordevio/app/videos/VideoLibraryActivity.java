/*
 * Shows one video library, chosen by the slug and label passed in the intent. It loads the library
 * from the local database through a loader and syncs with the server when needed. onResume calls
 * refresh, which shows the fragment's progress indicator and restarts the loader. onLoadFinished
 * stores the result in mVideoLibrary, and onLoadComplete either hands it to a VideoRecyclerAdapter
 * or shows a message picked by mSyncState. Sync results arrive as events: success sets the state
 * and reloads, while failure sets the state and redraws the current result.
 */
package com.tordevio.app.videos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.R;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.event.VideoEventSavedEvent;
import com.tordevio.sdk.messaging.forms.VideoEvent;
import com.tordevio.sdk.messaging.forms.VideoLibrary;
import com.tordevio.sdk.util.IConfig;

import javax.inject.Inject;

public class VideoLibraryActivity
  extends InjectingActionBarDrawerActivity
  implements LoaderManager.LoaderCallbacks {

  public static final String ARG_VIDEO_LIBRARY_SLUG = "ARG_VIDEO_LIBRARY_SLUG";
  public static final String ARG_VIDEO_LIBRARY_LABEL = "ARG_VIDEO_LIBRARY_LABEL";
  public static final String TAG_VIDEO_LIBRARY_FRAGMENT = "TAG_VIDEO_LIBRARY_FRAGMENT";

  static final int VIDEO_ACTIVITY_REQUEST_CODE = 555;
  static final int PDF_VIEWER_REQUEST_CODE = 556;

  protected VideoLibrary mVideoLibrary;
  protected String mVideoLibraryLabel;
  protected String mVideoLibrarySlug;
  /**
   * Outcome of the last sync seen by this activity, NONE until a sync event arrives;
   * onLoadComplete uses it to tell a database that was never synced from one whose sync failed or
   * found nothing.
   */
  protected SyncState mSyncState = SyncState.NONE;

  private static final float COMPLETE_THRESHOLD = 0.9f;

  @Inject protected ConversationManager mConversationManager;
  @Inject protected IConfig mConfig;

  public enum SyncState {
    SUCCESS, FAILURE, NONE
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Grab the values passed into this activity for retrieving the associated video library from the DB
    if (getIntent().hasExtra(ARG_VIDEO_LIBRARY_SLUG)) {
      mVideoLibrarySlug = getIntent().getStringExtra(ARG_VIDEO_LIBRARY_SLUG);
    }
    if (getIntent().hasExtra(ARG_VIDEO_LIBRARY_LABEL)) {
      mVideoLibraryLabel = getIntent().getStringExtra(ARG_VIDEO_LIBRARY_LABEL);
    }

    setContentView(R.layout.activity_video_library);

    // Runs only on a fresh start; after recreation the fragment manager restores the fragment
    // under TAG_VIDEO_LIBRARY_FRAGMENT, so the fragment and the first sync are set up once.
    if (savedInstanceState == null) {
      setupNavigationDrawer();

      VideoRecyclerFragment fragment = VideoRecyclerFragment.newInstance();
      getSupportFragmentManager().beginTransaction().replace(R.id.video_library_container, fragment, TAG_VIDEO_LIBRARY_FRAGMENT).commit();

      mConversationManager.sync(false);
    }

    // The label from the intent is only a first title; onLoadComplete replaces it with the
    // library's own name when that name is non-empty.
    if (mVideoLibraryLabel != null) {
      getSupportActionBar().setTitle(mVideoLibraryLabel);
    }
  }

  /**
   * Refresh the video library.
   * Shows the progress indicator and restarts
   * the video library loader.
   */
  protected void refresh () {

    // Needs the fragment added in onCreate, since getListFragment finds it by tag.
    getListFragment().showProgress();
    Log.d(mConfig.getTag(), "Starting video library database loader 9");

    // restartLoader reloads from the database on every call, so rows written by a sync since the
    // last load are picked up.
    getSupportLoaderManager().restartLoader(Application.VIDEO_LIBRARY_LOADER_ID, null, this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    refresh();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only results from VideoActivity, which VideoRecyclerAdapter launches with this request code,
    // are handled; results with any other request code have no effect here.
    if (requestCode == VIDEO_ACTIVITY_REQUEST_CODE) {
      switch (resultCode) {
        case RESULT_OK:

          // Any completion value other than exactly COMPLETE, including a missing extra, is saved
          // as PARTIAL; a missing VIDEO_ID becomes 0.
          String completionExtra = data.getStringExtra("COMPLETION_EXTRA");
          long videoId = data.getLongExtra("VIDEO_ID", 0);
          VideoEvent.Type videoEventType = ("COMPLETE".equals(completionExtra)) ?
            VideoEvent.Type.COMPLETE : VideoEvent.Type.PARTIAL;

          mConversationManager.saveVideoEvent(videoId, videoEventType);

          break;
        default:
          break;
      }
      return;
    }
  }

  @Override
  protected DrawerLayout getDrawerLayoutView() {
    return (DrawerLayout) findViewById(R.id.drawer_layout);
  }

  protected VideoRecyclerFragment getListFragment() {
    return (VideoRecyclerFragment) getSupportFragmentManager().findFragmentByTag(TAG_VIDEO_LIBRARY_FRAGMENT);
  }

  private void onLoadComplete() {
    // With no library loaded, the message depends on the sync state. For example, a first launch
    // with an empty database goes from NONE to a sync, then SUCCESS triggers refresh. If the
    // reload is still empty, the no-videos message appears.
    if (mVideoLibrary == null) {
      switch(mSyncState) {
        case FAILURE:
          String errorMessage = getString(R.string.vlib_error);
          getListFragment().setMessage(errorMessage);
          break;
        case SUCCESS:
          String noVideos = getString(R.string.vlib_no_videos);
          getListFragment().setMessage(noVideos);
          break;
        case NONE:
          // Returns early, so the menu is not invalidated until a later load or sync result.
          mConversationManager.sync(false);
          return;
        default:
          break;
      }
    } else {
      // An empty library still gets an adapter so its header row with the description appears
      // above the message.
      if (mVideoLibrary.getVideos() == null || mVideoLibrary.getVideos().isEmpty()) {
        // show video library name and 'no media' message
        if (mVideoLibrary.getName() != null && mVideoLibrary.getName().length() > 0) {
          getSupportActionBar().setTitle(mVideoLibrary.getName());
        }
        String noVideos = getString(R.string.vlib_no_videos);
        getListFragment().setAdapter(new VideoRecyclerAdapter(this, mVideoLibrary));
        getListFragment().setMessage(noVideos);
      } else {
        if (mVideoLibrary.getName() != null && mVideoLibrary.getName().length() > 0) {
          getSupportActionBar().setTitle(mVideoLibrary.getName());
        }
        getListFragment().setAdapter(new VideoRecyclerAdapter(this, mVideoLibrary));
      }
    }
    invalidateOptionsMenu();
  }

  /**
   * When a video event is saved, start a sync.
   */
  public void onEvent(VideoEventSavedEvent event) {
    mConversationManager.sync(true);
  }

  public void onEventMainThread(SynchronizeSucceededEvent event) {
    // A successful sync may have stored new data, so the loader is rerun rather than redrawing the
    // old mVideoLibrary.
    mSyncState = SyncState.SUCCESS;
    refresh();
  }

  public void onEventMainThread(SynchronizeFailedEvent event) {
    // Nothing new is stored on failure, so the current mVideoLibrary is redrawn directly; if it is
    // null this shows the error message.
    mSyncState = SyncState.FAILURE;
    onLoadComplete();
  }

    /* Loader logic */
  @Override
  public AsyncTaskLoader<VideoLibrary> onCreateLoader(int loaderId, Bundle args) {
    switch (loaderId) {
      case Application.VIDEO_LIBRARY_LOADER_ID:
        Log.d(mConfig.getTag(), "Initialized VideoLibraryActivity loader: " + mVideoLibrarySlug);
        // The loader is keyed by the slug read in onCreate; a null slug is passed on as is.
        return mConversationManager.createVideoLibraryLoader(mVideoLibrarySlug);
    }
    // Any other id gets no loader.
    return null;
  }

  @Override
  public void onLoadFinished (Loader loader, Object data) {
    // Only VIDEO_LIBRARY_LOADER_ID is created here; results with any other id are ignored.
    if (Application.VIDEO_LIBRARY_LOADER_ID == loader.getId()) {
      Log.d(mConfig.getTag(), "VideoLibraryActivity loader finished; data=" + data);
      // Null when no stored library matches the slug; onLoadComplete handles that case by sync
      // state.
      mVideoLibrary = (VideoLibrary) data;

      if (mVideoLibrary != null && mVideoLibrary.getVideos() != null) {
          Log.d(mConfig.getTag(), "Found video library with videos: " + mVideoLibrary.getVideos().size());
      }

      onLoadComplete();
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }

}
