/*
 * Loads, through the loader steps in LoaderTaskFragment, the form versions a new conversation may
 * start with and hands the list to a host that implements Callbacks. newInstance stores the
 * all-forms flag in the arguments, and createLoader reads it back and inverts it before asking the
 * conversation manager for a loader.
 */
package com.tordevio.app.messaging.task;

import android.os.Bundle;

import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.sdk.messaging.forms.FormVersion;

import java.util.List;

/**
 * Reads the current, supported form versions a new conversation can start with; only those listed
 * in the send-message list unless ARG_ALL_FORMS.
 */
public class NewConversationFormVersionsTaskFragment extends LoaderTaskFragment<List<FormVersion>> {
  public static final String ARG_ALL_FORMS = "ARG_ALL_FORMS";

  public interface Callbacks {
    void onFormVersionsLoaded(List<FormVersion> formVersions);
  }

  public static NewConversationFormVersionsTaskFragment newInstance(boolean allForms) {
    NewConversationFormVersionsTaskFragment fragment = new NewConversationFormVersionsTaskFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_ALL_FORMS, allForms);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected int getLoaderId() {
    return Application.NEW_CONVO_FORM_VERSIONS_LOADER_ID;
  }

  @Override
  protected Loader<List<FormVersion>> createLoader(Bundle args) {
    // The manager's flag is the negation of ARG_ALL_FORMS, so newInstance(false) passes true and
    // newInstance(true) passes false.
    return mConversationManager.createNewConversationFormVersionsLoader(!args.getBoolean(ARG_ALL_FORMS));
  }

  @Override
  protected void deliver(List<FormVersion> formVersions) {
    // When the returned host is null or does not implement Callbacks, the instanceof test drops
    // the loaded list without any call.
    Object callbacks = getHost(Callbacks.class);
    if (callbacks instanceof Callbacks) {
      ((Callbacks) callbacks).onFormVersionsLoaded(formVersions);
    }
  }
}
