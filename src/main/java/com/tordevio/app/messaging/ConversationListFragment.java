/*
 * Shows the conversations read by a child loader fragment, unread ones first, and reloads them on
 * each bus event about syncs, marks and saved transactions. The child fragment delivers its
 * results here because this fragment implements its Callbacks. onLoadComplete then rebuilds
 * mConversations, which the adapter reads directly. Bus registration follows onResume and onPause,
 * and each resume reloads, so changes made while paused still show. Marks started from the
 * long-press dialog set mMarking, and only then does their completion event start an upload.
 */
package com.tordevio.app.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.app.messaging.task.AllConversationsTaskFragment;
import com.tordevio.app.news.DividerItemDecoration;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.SyncState;
import com.tordevio.sdk.messaging.event.ConversationsChangedEvent;
import com.tordevio.sdk.messaging.event.MarkedAsDeletedCompletedEvent;
import com.tordevio.sdk.messaging.event.MarkedAsReadCompletedEvent;
import com.tordevio.sdk.messaging.event.NewTransactionSavedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.util.inject.InjectingFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * The driver's conversations, unread ones first, newest first within each group (user-action
 * conversations left out). A tap opens one through the host's Callbacks; a long press offers mark
 * as read and delete.
 */
public class ConversationListFragment extends InjectingFragment implements AllConversationsTaskFragment.Callbacks {
  protected static final String TAG_TASK_FRAGMENT = "TAG_CONVERSATIONS_TASK";

  public interface Callbacks {
    void onConversationSelected(Conversation conversation);
  }

  @Inject protected ConversationManager mConversationManager;
  @Inject protected EventBus mEventBus;

  protected Callbacks mCallbacks;
  protected SyncState mSyncState = SyncState.NONE;
  protected boolean mMarking;
  protected List<Conversation> mConversations = new ArrayList<>();
  protected RecyclerView mList;
  protected View mProgress;
  protected TextView mMessage;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host must implement Callbacks; otherwise this cast throws on attach.
    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The child fragment survives recreation inside the child fragment manager, so it is added
    // only once. commitNow makes it findable at once, which refresh relies on in onResume.
    if (getChildFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT) == null) {
      getChildFragmentManager().beginTransaction()
          .add(new AllConversationsTaskFragment(), TAG_TASK_FRAGMENT).commitNow();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_recycler_list, container, false);
    mList = (RecyclerView) view.findViewById(R.id.recycler_list);
    mList.setLayoutManager(new LinearLayoutManager(getActivity()));
    mList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    // mAdapter is a field initialiser, so it already exists when the view is built.
    mList.setAdapter(mAdapter);
    mProgress = view.findViewById(R.id.list_progress);
    mMessage = (TextView) view.findViewById(R.id.list_message);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    mEventBus.register(this);
    refresh();
  }

  @Override
  public void onPause() {
    super.onPause();
    mEventBus.unregister(this);
  }

  public void refresh() {
    ((AllConversationsTaskFragment) getChildFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT)).refresh();
  }

  @Override
  public void onLoadComplete(List<Conversation> conversations) {
    // mConversations is the adapter's backing list, so it is rebuilt in place and the adapter is
    // notified afterwards. Unread conversations go straight into it and read ones are appended
    // after them, each group keeping the loader's order. For example, loaded [A read, B unread, C
    // user action, D unread] becomes [B, D, A].
    mConversations.clear();
    if (conversations != null) {
      List<Conversation> read = new ArrayList<>();
      for (Conversation conversation : conversations) {
        if (conversation.isUserAction()) {
          continue;
        }
        conversation.resetTransactions();
        (ConversationViewHelper.isUnread(conversation) ? mConversations : read).add(conversation);
      }
      mConversations.addAll(read);
    }
    mAdapter.notifyDataSetChanged();
    // No list yet: the spinner until the first sync ends, then its error.
    mProgress.setVisibility(conversations == null && mSyncState == SyncState.NONE ? View.VISIBLE : View.GONE);
    // The message shows only when the list is empty and the spinner is hidden. For example, a null
    // result after a failed sync hides the spinner and shows the error text.
    mMessage.setVisibility(mConversations.isEmpty() && mProgress.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    mMessage.setText(conversations == null ? R.string.conversation_list_error : R.string.conversation_list_empty);
    // mSyncState stays NONE until a sync event arrives, so each null result before then calls sync
    // again.
    if (conversations == null && mSyncState == SyncState.NONE) {
      mConversationManager.sync(false);
    }
  }

  @Override
  public void onLoadComplete() {
  }

  protected void showActions(final Conversation conversation) {
    new AlertDialog.Builder(getActivity())
        .setItems(new String[] {getString(R.string.action_mark_read), getString(R.string.action_delete)},
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                mMarking = true;
                // The index follows the items array: 0 is mark as read, and any other index is
                // delete.
                if (which == 0) {
                  mConversationManager.markAsRead(conversation);
                } else {
                  mConversationManager.markAsDeleted(Collections.singletonList(conversation));
                }
              }
            })
        .show();
  }

  /**
   * The marks are stored; they are uploaded and the list is read again.
   */
  protected void onMarked() {
    if (mMarking) {
      // Cleared before syncing, so a later completion event that this fragment did not start only
      // reloads.
      mMarking = false;
      mConversationManager.sync(true);
    }
    refresh();
  }

  public void onEventMainThread(MarkedAsReadCompletedEvent event) {
    onMarked();
  }

  public void onEventMainThread(MarkedAsDeletedCompletedEvent event) {
    onMarked();
  }

  public void onEventMainThread(ConversationsChangedEvent event) {
    refresh();
  }

  public void onEventMainThread(NewTransactionSavedEvent event) {
    refresh();
  }

  public void onEventMainThread(SynchronizeSucceededEvent event) {
    // The state is set before refresh so that the reload's onLoadComplete sees the finished sync
    // when it chooses between the spinner and the message.
    mSyncState = SyncState.SUCCESS;
    refresh();
  }

  public void onEventMainThread(SynchronizeFailedEvent event) {
    mSyncState = SyncState.FAILURE;
    refresh();
  }

  protected final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_conversation, parent, false);
      // Rows carry a ConversationViewHelper.ViewHolder in their tag. This RecyclerView holder
      // stores nothing and is an anonymous subclass only because RecyclerView.ViewHolder is
      // abstract.
      final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
      // The row is passed as both card and frame, and it already contains the title view, so the
      // helper inflates nothing.
      row.setTag(new ConversationViewHelper.ViewHolder(row, row));
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is read at click time rather than bind time, so a list changed since
          // binding still maps to the right conversation. NO_POSITION means an update is pending,
          // and the tap is then ignored.
          int position = holder.getAdapterPosition();
          if (position != RecyclerView.NO_POSITION) {
            mCallbacks.onConversationSelected(mConversations.get(position));
          }
        }
      });
      row.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          int position = holder.getAdapterPosition();
          if (position != RecyclerView.NO_POSITION) {
            showActions(mConversations.get(position));
          }
          // Returning true consumes the long press, so no click follows it.
          return true;
        }
      });
      return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ConversationViewHelper.bindConversation(getActivity(), mConversations.get(position),
          (ConversationViewHelper.ViewHolder) holder.itemView.getTag());
    }

    @Override
    public int getItemCount() {
      return mConversations.size();
    }
  };
}
