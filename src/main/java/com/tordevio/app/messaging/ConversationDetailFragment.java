/*
 * Owns two child fragments added once in onCreate: OneConversationTaskFragment, which loads the
 * conversation and reports it through onConversationLoaded, and a ChatFormReplyFragment for chat
 * answers. While resumed the fragment is registered on the EventBus; saved transactions, changed
 * conversations and the end of a sync call refresh(), which asks the task fragment to load again.
 * Each load rebuilds the transaction list, the response buttons and the chat box, and marks an
 * unread conversation read; mDeleting and mMarkingRead let the completion events act only on
 * requests this fragment made.
 */
package com.tordevio.app.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.app.messaging.task.OneConversationTaskFragment;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.event.ConversationsChangedEvent;
import com.tordevio.sdk.messaging.event.MarkedAsDeletedCompletedEvent;
import com.tordevio.sdk.messaging.event.MarkedAsReadCompletedEvent;
import com.tordevio.sdk.messaging.event.NewTransactionSavedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeEndedEvent;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.messaging.forms.Tx;
import com.tordevio.sdk.util.inject.InjectingFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * One conversation: its transactions (not deleted), a button for each form it can be answered
 * with (ReplyActivity) and the chat box when it has a chat form. Showing it marks it read; the
 * menu deletes it.
 */
public class ConversationDetailFragment extends InjectingFragment implements OneConversationTaskFragment.Callbacks {
  protected static final String TAG_TASK_FRAGMENT = "TAG_CONVERSATION_TASK";
  protected static final String TAG_CHAT_FRAGMENT = "TAG_CHAT_REPLY";

  @Inject protected ConversationManager mConversationManager;
  @Inject protected EventBus mEventBus;

  /**
   * Last loaded conversation, null until one is found; the delete menu and the sync-ended handler
   * check it.
   */
  protected Conversation mConversation;
  protected boolean mDeleting;
  protected boolean mMarkingRead;
  protected RecyclerView mList;
  protected View mProgress;
  protected TextView mMessage;
  protected LinearLayout mResponseForms;

  public static ConversationDetailFragment newInstance(long conversationId, String transactionUuid) {
    ConversationDetailFragment fragment = new ConversationDetailFragment();
    Bundle args = new Bundle();
    args.putLong(ConversationDetailActivity.ARG_CONVERSATION_ID, conversationId);
    args.putString(ConversationDetailActivity.ARG_TRANSACTION_UUID, transactionUuid);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // The task fragment's tag shows whether the children already exist; after recreation both are
    // restored, and adding them again would duplicate them.
    if (getChildFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT) == null) {
      ChatFormReplyFragment chat = new ChatFormReplyFragment();
      // An empty bundle is needed because setConversation writes into getArguments().
      chat.setArguments(new Bundle());
      getChildFragmentManager().beginTransaction()
          .add(OneConversationTaskFragment.newInstance(
              getArguments().getLong(ConversationDetailActivity.ARG_CONVERSATION_ID),
              getArguments().getString(ConversationDetailActivity.ARG_TRANSACTION_UUID)), TAG_TASK_FRAGMENT)
          .add(R.id.chat_reply_container, chat, TAG_CHAT_FRAGMENT)
          .commitNow();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_conversation_detail, container, false);
    mList = (RecyclerView) view.findViewById(R.id.recycler_list);
    mList.setLayoutManager(new LinearLayoutManager(getActivity()));
    mProgress = view.findViewById(R.id.list_progress);
    mMessage = (TextView) view.findViewById(R.id.list_message);
    mResponseForms = (LinearLayout) view.findViewById(R.id.response_forms);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Events are only received while resumed; the refresh() that follows catches up on anything
    // missed while paused.
    mEventBus.register(this);
    refresh();
  }

  @Override
  public void onPause() {
    super.onPause();
    mEventBus.unregister(this);
  }

  /**
   * Relies on the task fragment that onCreate adds.
   */
  public void refresh() {
    ((OneConversationTaskFragment) getChildFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT)).refresh();
  }

  @Override
  public void onConversationLoaded(Conversation conversation) {
    mConversation = conversation;
    mProgress.setVisibility(View.GONE);
    if (conversation == null) {
      // Before the first sync the loader holds the conversation back; the sync's end reloads.
      boolean synced = mConversationManager.hasEverSynced();
      // Once a sync has run, the missing conversation is final and only the not-found message
      // shows; before that only the spinner shows.
      mProgress.setVisibility(synced ? View.GONE : View.VISIBLE);
      mMessage.setVisibility(synced ? View.VISIBLE : View.GONE);
      mMessage.setText(R.string.conversation_not_found);
      if (!synced) {
        mConversationManager.sync(false);
      }
      return;
    }
    mMessage.setVisibility(View.GONE);
    conversation.resetTransactions();
    List<Tx> transactions = new ArrayList<>();
    // Deleted transactions are dropped; the last remaining one supplies the load reference for
    // replies.
    for (Tx tx : conversation.getTransactions()) {
      if (tx.getDeletedAt() == null) {
        transactions.add(tx);
      }
    }
    mList.setAdapter(new ConversationDetailAdapter(getActivity(), transactions));
    // Scrolls to the newest entry; Math.max keeps position 0 for an empty list instead of -1.
    mList.scrollToPosition(Math.max(0, transactions.size() - 1));
    showResponses(conversation, transactions.isEmpty() ? null : transactions.get(transactions.size() - 1));
    // The flag is set before the call so the later MarkedAsReadCompletedEvent finds it set.
    if (ConversationViewHelper.isUnread(conversation)) {
      mMarkingRead = true;
      mConversationManager.markAsRead(conversation);
    }
  }

  protected void showResponses(final Conversation conversation, final Tx last) {
    // Buttons are rebuilt on every load so repeated refreshes don't stack them.
    mResponseForms.removeAllViews();
    final String loadReference = last == null ? null : last.getLoadReference();
    // The chat form is left out here; the chat box below handles it.
    for (final FormVersion form : mConversationManager.getResponseFormsIgnoreChat(conversation)) {
      Button button = new Button(getActivity());
      button.setText(form.getName());
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Passes the ids and the load reference captured when the buttons were built.
          Intent intent = new Intent(getActivity(), ReplyActivity.class);
          intent.putExtra(ReplyActivity.ARG_CONVERSATION_ID, conversation.getId().longValue());
          intent.putExtra(ReplyActivity.ARG_FORM_VERSION_ID, form.getId().longValue());
          intent.putExtra(ReplyActivity.ARG_LOAD_REFERENCE, loadReference);
          startActivity(intent);
          getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
      });
      mResponseForms.addView(button);
    }
    FormVersion chatForm = mConversationManager.getResponseChatForm(conversation);
    ChatFormReplyFragment chat = (ChatFormReplyFragment) getChildFragmentManager().findFragmentByTag(TAG_CHAT_FRAGMENT);
    // Set on every load before show or hide, so a chat reply goes to the conversation now shown,
    // with its latest load reference.
    chat.setConversation(conversation.getId(), loadReference);
    if (chatForm != null) {
      chat.show(chatForm);
    } else {
      chat.hide();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.conversation_detail, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Does nothing until a conversation has loaded.
    if (item.getItemId() == R.id.menu_delete && mConversation != null) {
      mDeleting = true;
      mConversationManager.markAsDeleted(Collections.singletonList(mConversation));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onEventMainThread(MarkedAsDeletedCompletedEvent event) {
    // Deletions requested elsewhere also post this event; only this fragment's own request closes
    // it.
    if (mDeleting) {
      mDeleting = false;
      mConversationManager.sync(true);
      // As a standalone screen the activity closes; when embedded elsewhere only this fragment is
      // removed.
      if (getActivity() instanceof ConversationDetailActivity) {
        getActivity().finish();
      } else {
        getParentFragmentManager().beginTransaction().remove(this).commit();
      }
    }
  }

  public void onEventMainThread(MarkedAsReadCompletedEvent event) {
    if (mMarkingRead) {
      // Uploads the read times.
      mMarkingRead = false;
      mConversationManager.sync(true);
    }
  }

  public void onEventMainThread(NewTransactionSavedEvent event) {
    refresh();
  }

  public void onEventMainThread(ConversationsChangedEvent event) {
    refresh();
  }

  public void onEventMainThread(SynchronizeEndedEvent event) {
    // Only a conversation still missing is reloaded here; a shown one is not.
    if (mConversation == null) {
      refresh();
    }
  }
}
