/*
 * Keeps the screen code in its arguments, so a restored instance loads the same screen. It asks
 * ConversationManager for a loader of that code and passes each result to its host through
 * Callbacks. refresh() restarts that loader and drops the previous one, so each call reads the
 * screen again.
 */
package com.tordevio.app.screens;

import android.app.Activity;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.app.action.ActionHelper;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.forms.Screen;
import com.tordevio.sdk.util.inject.InjectingFragment;

import javax.inject.Inject;

/**
 * Headless fragment that reads the active screen of a code (ActionHelper.ARG_SCREEN_CODE) and
 * hands it to its activity (null before the first sync or for an unknown code).
 */
public class ScreenTaskFragment extends InjectingFragment implements LoaderManager.LoaderCallbacks<Screen> {

  public interface Callbacks {
    void onScreenLoaded(Screen screen);
  }

  @Inject protected ConversationManager mConversationManager;
  protected Callbacks mCallbacks;

  public static ScreenTaskFragment newInstance(String screenCode) {
    ScreenTaskFragment fragment = new ScreenTaskFragment();
    Bundle args = new Bundle();
    args.putString(ActionHelper.ARG_SCREEN_CODE, screenCode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host must implement Callbacks, or this cast throws ClassCastException.
    mCallbacks = (Callbacks) activity;
  }

  public void refresh() {
    LoaderManager.getInstance(this).restartLoader(Application.SCREEN_LOADER_ID, null, this);
  }

  @Override
  public Loader<Screen> onCreateLoader(int id, Bundle args) {
    // Needs the arguments set by newInstance. Without them getArguments() is null and this throws.
    return mConversationManager.createScreenLoader(getArguments().getString(ActionHelper.ARG_SCREEN_CODE));
  }

  @Override
  public void onLoadFinished(Loader<Screen> loader, Screen screen) {
    if (mCallbacks != null) {
      mCallbacks.onScreenLoaded(screen);
    }
  }

  /**
   * No data from the loader is kept here, so there is nothing to release.
   */
  @Override
  public void onLoaderReset(Loader<Screen> loader) {
  }
}
