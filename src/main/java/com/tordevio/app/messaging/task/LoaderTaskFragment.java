package com.tordevio.app.messaging.task;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.util.inject.InjectingFragment;

import javax.inject.Inject;

/**
 * Headless fragment that runs one ConversationManager loader and hands its result to its host:
 * the parent fragment when that implements the subclass's callbacks, otherwise the activity.
 * The host calls refresh() to read the database (again).
 */
public abstract class LoaderTaskFragment<T> extends InjectingFragment implements LoaderManager.LoaderCallbacks<T> {

  @Inject protected ConversationManager mConversationManager;

  protected abstract int getLoaderId();

  protected abstract Loader<T> createLoader(Bundle args);

  /**
   * Hands the result to the host (see getHost).
   */
  protected abstract void deliver(T result);

  public void refresh() {
    if (isAdded()) {
      LoaderManager.getInstance(this).restartLoader(getLoaderId(), getArguments(), this);
    }
  }

  protected Object getHost(Class<?> callbacks) {
    return callbacks.isInstance(getParentFragment()) ? getParentFragment() : getActivity();
  }

  @Override
  public Loader<T> onCreateLoader(int id, Bundle args) {
    return createLoader(args);
  }

  @Override
  public void onLoadFinished(Loader<T> loader, T result) {
    deliver(result);
  }

  @Override
  public void onLoaderReset(Loader<T> loader) {
  }
}
