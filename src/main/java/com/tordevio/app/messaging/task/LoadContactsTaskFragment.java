package com.tordevio.app.messaging.task;

import android.os.Bundle;

import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.sdk.messaging.forms.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the contacts a message can be sent to.
 */
public class LoadContactsTaskFragment extends LoaderTaskFragment<List<Contact>> {

  public interface Callbacks {
    void onLoadComplete(List<Contact> contacts);
  }

  @Override
  protected int getLoaderId() {
    return Application.CONTACTS_LOADER_ID;
  }

  @Override
  protected Loader<List<Contact>> createLoader(Bundle args) {
    return mConversationManager.createContactsLoader();
  }

  @Override
  protected void deliver(List<Contact> contacts) {
    Object callbacks = getHost(Callbacks.class);
    if (callbacks instanceof Callbacks) {
      // The host reads the size, so no contacts (e.g. before the first sync) is an empty list.
      ((Callbacks) callbacks).onLoadComplete(contacts == null ? new ArrayList<Contact>() : contacts);
    }
  }
}
