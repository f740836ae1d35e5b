package com.tordevio.app.loads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.event.LoadListChangedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.scanning.RescanRequest;
import com.tordevio.sdk.util.inject.InjectingFragment;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

/**
 * Headless, retained fragment that reads the stored loads through LoadManager's loader and hands
 * them to its host, which must implement Callbacks. refresh() re-reads the database; refetch()
 * synchronizes with the server, and the loads are read again when the sync has stored them.
 */
public class LoadTaskFragment extends InjectingFragment
    implements LoaderManager.LoaderCallbacks<LoadManager.LoaderResult> {
  private static final String LOG_TAG = LoadTaskFragment.class.getName();

  protected static final String ARG_ACTIVE_LOADS = "ARG_ACTIVE_LOADS";

  public interface Callbacks {
    /**
     * loads is null until the first sync; hidingNonActiveLoads is true when the active list
     * leaves stored inactive loads out, so the list shows a link to the history.
     */
    void onLoadComplete(List<Load> loads, List<RescanRequest> rescanRequests, boolean hidingNonActiveLoads);
  }

  @Inject protected LoadManager mLoadManager;
  @Inject protected RescanManager mRescanManager;
  @Inject protected EventBus mEventBus;

  protected Callbacks mCallbacks;
  protected Boolean mActiveLoads;
  protected List<Load> mLoads;
  protected List<RescanRequest> mRescanRequests;
  protected boolean mHidingNonActiveLoads;
  protected boolean mFetchedFirst;

  /**
   * Every load, active or not.
   */
  public static LoadTaskFragment newInstance() {
    return new LoadTaskFragment();
  }

  /**
   * Only the active loads (true) or only the others (false).
   */
  public static LoadTaskFragment newInstance(boolean activeLoads) {
    LoadTaskFragment fragment = new LoadTaskFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_ACTIVE_LOADS, activeLoads);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (!(activity instanceof Callbacks)) {
      throw new IllegalStateException("Activity must implement LoadTaskFragment.Callbacks.");
    }
    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    if (getArguments() != null && getArguments().containsKey(ARG_ACTIVE_LOADS)) {
      mActiveLoads = getArguments().getBoolean(ARG_ACTIVE_LOADS);
    }
    mEventBus.register(this);
    refresh();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mEventBus.unregister(this);
  }

  /**
   * A finished sync stored new loads, so they are read again.
   */
  public void onEventMainThread(LoadListChangedEvent event) {
    refresh();
  }

  /**
   * The first sync failed, so the host learns that no loads are known.
   */
  public void onEventMainThread(SynchronizeFailedEvent event) {
    if (mFetchedFirst && mLoads == null && mCallbacks != null) {
      mCallbacks.onLoadComplete(null, mRescanManager.getRescanRequests(), false);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallbacks = null;
  }

  public List<Load> getLoads() {
    return mLoads;
  }

  public List<RescanRequest> getRescanRequests() {
    return mRescanRequests;
  }

  /**
   * Reads the stored loads again.
   */
  public void refresh() {
    Log.d(LOG_TAG, "refresh()");
    LoaderManager.getInstance(this).restartLoader(Application.LOAD_LOADER_ID, null, this);
  }

  /**
   * Fetches the loads from the server; the sync events tell the host when it is done.
   */
  public void refetch() {
    Log.d(LOG_TAG, "refetch()");
    mLoadManager.synchronize();
  }

  @Override
  public Loader<LoadManager.LoaderResult> onCreateLoader(int id, Bundle args) {
    if (mActiveLoads == null) {
      return mLoadManager.createLoader(getActivity());
    }
    return mLoadManager.createLoader(getActivity(), mActiveLoads);
  }

  @Override
  public void onLoadFinished(Loader<LoadManager.LoaderResult> loader, LoadManager.LoaderResult result) {
    mLoads = result.getLoads();
    mHidingNonActiveLoads = result.isHidingNonActiveLoads();
    // Never synced yet: the loads are fetched first, and the host hears of them once stored
    // (or of nothing, when the sync fails).
    if (mLoads == null && !mFetchedFirst) {
      mFetchedFirst = true;
      refetch();
      return;
    }
    mRescanRequests = mRescanManager.getRescanRequests();
    Log.d(LOG_TAG, "onLoadFinished(): " + (mLoads == null ? "null" : mLoads.size()));

    // The manager's in-memory copy is what every screen's getLoad(id) reads. A filtered list
    // (active or history) replaces it only when the manager lacks one of its loads.
    if (mLoads != null && (mActiveLoads == null || !mLoadManager.isLoaded() || hasMissingLoad())) {
      mLoadManager.setLoads(mLoads);
    }
    if (mCallbacks != null) {
      mCallbacks.onLoadComplete(mLoads, mRescanRequests, mHidingNonActiveLoads);
    }
  }

  private boolean hasMissingLoad() {
    for (Load load : mLoads) {
      if (mLoadManager.getLoad(load.getId()) == null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onLoaderReset(Loader<LoadManager.LoaderResult> loader) {
  }
}
