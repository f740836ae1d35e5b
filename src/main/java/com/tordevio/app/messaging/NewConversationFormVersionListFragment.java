/*
 * Lists the form versions a new conversation can start with, read by a child loader fragment that
 * is told whether form codes were given. onFormVersionsLoaded filters the result by those codes
 * and pulls out the first chat form for the host. It fills the list with the rest, then tells the
 * host loading is done. A tapped row hands its FormVersion to the host.
 */
package com.tordevio.app.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tordevio.app.R;
import com.tordevio.app.messaging.task.NewConversationFormVersionsTaskFragment;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.util.inject.InjectingListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The forms a new conversation can start with. With ARG_FORM_CODES only the forms of those codes
 * are offered (from all forms), otherwise the forms of the send-message list. The first chat form
 * goes to the host's chat box instead of the list.
 */
public class NewConversationFormVersionListFragment extends InjectingListFragment
    implements NewConversationFormVersionsTaskFragment.Callbacks {
  protected static final String TAG_TASK_FRAGMENT = "TAG_FORM_VERSIONS_TASK";

  public interface Callbacks {
    void onFragmentInteraction(FormVersion formVersion);

    /** The chat form, or null when none may be used. */
    void setChatForm(FormVersion chatForm);

    void onLoadComplete();
  }

  protected Callbacks mCallbacks;
  protected String[] mFormCodes;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments or without the extra, the codes stay null, which means no filtering.
    mFormCodes = getArguments() == null ? null : getArguments().getStringArray(NewConversationActivity.ARG_FORM_CODES);
    if (getChildFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT) == null) {
      // commitNow adds the task fragment at once so refresh can find it; after recreation the
      // restored one is reused.
      getChildFragmentManager().beginTransaction()
          .add(NewConversationFormVersionsTaskFragment.newInstance(mFormCodes != null), TAG_TASK_FRAGMENT)
          .commitNow();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setEmptyText(getString(R.string.form_list_empty));
  }

  public void refresh() {
    ((NewConversationFormVersionsTaskFragment) getChildFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT)).refresh();
  }

  @Override
  public void onFormVersionsLoaded(List<FormVersion> formVersions) {
    List<FormVersion> forms = new ArrayList<>();
    FormVersion chatForm = null;
    List<String> codes = mFormCodes == null ? null : Arrays.asList(mFormCodes);
    if (formVersions != null) {
      for (FormVersion formVersion : formVersions) {
        // When codes are given, a version whose form is null or not listed is skipped. For
        // example, codes [A, B] and versions [A chat, B chat, C, B plain] give chat form A chat
        // and the list [B chat, B plain]. Only the first chat form is taken out of the list.
        if (codes != null && (formVersion.getForm() == null || !codes.contains(formVersion.getForm().getCode()))) {
          continue;
        }
        if (chatForm == null && formVersion.isChatForm()) {
          chatForm = formVersion;
        } else {
          forms.add(formVersion);
        }
      }
    }
    setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, forms));
    // Called with null when no chat form passed the filter. It runs before onLoadComplete, so the
    // host has both the adapter and the chat form when it hears that loading finished.
    mCallbacks.setChatForm(chatForm);
    mCallbacks.onLoadComplete();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The adapter holds the FormVersion objects themselves, so the row's item is the version.
    mCallbacks.onFragmentInteraction((FormVersion) l.getItemAtPosition(position));
  }
}
