/*
 * Loads one form version by the id stored in its arguments and passes the result, null included,
 * to its host.
 */
package com.tordevio.app.messaging.task;

import android.os.Bundle;

import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.sdk.messaging.forms.FormVersion;

/**
 * Reads one form version by its id.
 */
public class LoadFormVersionTaskFragment extends LoaderTaskFragment<FormVersion> {
  public static final String ARG_FORM_VERSION_ID = "ARG_FORM_VERSION_ID";

  public interface Callbacks {
    void onFormVersionLoaded(FormVersion formVersion);
  }

  public static LoadFormVersionTaskFragment newInstance(long formVersionId) {
    LoadFormVersionTaskFragment fragment = new LoadFormVersionTaskFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_FORM_VERSION_ID, formVersionId);
    // refresh passes these arguments to restartLoader, so createLoader reads the id from them.
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected int getLoaderId() {
    return Application.FORM_VERSION_LOADER_ID;
  }

  @Override
  protected Loader<FormVersion> createLoader(Bundle args) {
    return mConversationManager.createFormVersionLoader(args.getLong(ARG_FORM_VERSION_ID));
  }

  @Override
  protected void deliver(FormVersion formVersion) {
    Object callbacks = getHost(Callbacks.class);
    // Delivery is skipped when neither the parent fragment nor the activity implements Callbacks.
    if (callbacks instanceof Callbacks) {
      ((Callbacks) callbacks).onFormVersionLoaded(formVersion);
    }
  }
}
