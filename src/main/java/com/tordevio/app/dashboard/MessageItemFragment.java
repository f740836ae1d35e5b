/*
 * Renders a dashboard card that shows up to three recent conversations. It has progress,
 * empty-inbox and error states, and a footer that opens the full conversation list. On resume, and
 * on each sync or conversation-change event, refresh restarts the activity's conversations loader
 * with this fragment as its callbacks. onLoadFinished stores the list and hands it to
 * onLoadComplete, which picks the view to show. mSyncState is set by the sync result handlers and
 * decides whether a null list means still loading or failed. The show methods dereference view
 * fields set in onCreateView, so loader results and sync calls rely on those views being bound.
 */
package com.tordevio.app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.messaging.ConversationDetailActivity;
import com.tordevio.app.messaging.ConversationListActivity;
import com.tordevio.app.messaging.ConversationViewHelper;
import com.tordevio.app.messaging.NewConversationActivity;
import com.tordevio.sdk.auth.event.VerifySucceededEvent;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.SyncState;
import com.tordevio.sdk.messaging.event.ConversationsChangedEvent;
import com.tordevio.sdk.messaging.event.MessageArrivedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.event.UnreadCountLoadedEvent;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.util.DashboardItem;

import java.util.List;

import javax.inject.Inject;

public class MessageItemFragment
  extends DashboardFragment
  implements LoaderManager.LoaderCallbacks
{
  private static final String LOG_TAG = MessageItemFragment.class.getName();
  /**
   * Starts at NONE, so a null load result shows progress until a sync result handler moves it to
   * SUCCESS or FAILURE.
   */
  protected SyncState mSyncState = SyncState.NONE;
  /**
   * Null until an UnreadCountLoadedEvent is handled.
   */
  protected Integer mUnreadCount;
  protected List<Conversation> mConversations;
  protected boolean mIsTablet;

  @Inject
  protected ConversationManager mConversationManager;

  /**
   * Three fixed slots, one per card row. The array length caps how many conversations
   * onLoadComplete binds.
   */
  protected ConversationViewHelper.ViewHolder[] mConversationViews;
  protected View mMessageDivider1;
  protected View mMessageDivider2;
  protected ProgressBar mProgress;
  protected View mErrorMessage;
  protected View mEmptyInboxMessage;
  protected View mConvoList;
  protected TextView mSendMessage;
  protected View mDivider;
  protected View mFooter;

  /**
   * Stores the dashboard item under ARG_DASHBOARD_ITEM in the arguments bundle, so the framework
   * can hand it back when it recreates the fragment.
   */
  public static MessageItemFragment newInstance(DashboardItem dashboardItem)
  {
    MessageItemFragment fragment = new MessageItemFragment();
    Bundle args = new Bundle();
    args.putParcelable("ARG_DASHBOARD_ITEM", dashboardItem);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A retained instance keeps the sync state, loaded list and unread count across configuration
    // changes, while the views are still rebuilt in onCreateView.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dashboard_card_messages, container, false);

    setRootView(rootView);
    updateHeader(rootView);

    // Read by viewMessageDetails to choose between the list screen and a separate detail screen
    // for a tapped conversation.
    mIsTablet = getResources().getBoolean(R.bool.is_tablet);

    // Slot order matches the rows. Divider 1 is shown with slot 1 and divider 2 with slot 2, which
    // onLoadComplete relies on when toggling dividers.
    mConversationViews = new ConversationViewHelper.ViewHolder[3];
    mConversationViews[0] = new ConversationViewHelper.ViewHolder(
        rootView.findViewById(R.id.layout_message_1), rootView.findViewById(
            R.id.layout_message_1_frame));
    mConversationViews[1] = new ConversationViewHelper.ViewHolder(
        rootView.findViewById(R.id.layout_message_2), rootView.findViewById(
            R.id.layout_message_2_frame));
    mConversationViews[2] = new ConversationViewHelper.ViewHolder(
        rootView.findViewById(R.id.layout_message_3), rootView.findViewById(
            R.id.layout_message_3_frame));
    mMessageDivider1 = rootView.findViewById(R.id.layout_message_divider_1);
    mMessageDivider2 = rootView.findViewById(R.id.layout_message_divider_2);

    mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
    mConvoList = rootView.findViewById(R.id.layout_conversation_list);
    mEmptyInboxMessage = rootView.findViewById(R.id.layout_empty_inbox);
    mErrorMessage = rootView.findViewById(R.id.layout_error);
    // The send-message label sits inside the empty-inbox layout, so it is only visible while
    // showEmptyInboxMessage is in effect.
    mSendMessage = (TextView)mEmptyInboxMessage.findViewById(R.id.label_send_message);
    mDivider = rootView.findViewById(R.id.divider);
    mFooter = rootView.findViewById(R.id.layout_dashboard_footer_action);

    mFooter.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Passing null opens the list with no conversation id extra.
        viewMessages(null);
      }
    });

    mSendMessage.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(getActivity(), NewConversationActivity.class);
        Analytics.logEvent(Analytics.DashboardEvent.DASHBOARD_MESSAGE_NEW);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
      }
    });

    return rootView;
  }

  /**
   * Each resume reloads through the loader, so data changed while the fragment was paused is
   * picked up.
   */
  public void onResume()
  {
    super.onResume();
    refresh();
  }

  protected void showProgress()
  {
    this.mProgress.setVisibility(View.VISIBLE);
    this.mConvoList.setVisibility(View.GONE);
    this.mEmptyInboxMessage.setVisibility(View.GONE);
    this.mErrorMessage.setVisibility(View.GONE);
    this.toggleFooter(false);
  }

  /**
   * Leaves the footer alone; onLoadComplete sets it with toggleFooter before calling this.
   */
  protected void showConversations()
  {
    this.mProgress.setVisibility(View.GONE);
    this.mConvoList.setVisibility(View.VISIBLE);
    this.mEmptyInboxMessage.setVisibility(View.GONE);
    this.mErrorMessage.setVisibility(View.GONE);
  }

  protected void showEmptyInboxMessage()
  {
    this.mProgress.setVisibility(View.GONE);
    this.mConvoList.setVisibility(View.GONE);
    this.mEmptyInboxMessage.setVisibility(View.VISIBLE);
    this.mErrorMessage.setVisibility(View.GONE);
    this.toggleFooter(false);
  }

  protected void showErrorMessage()
  {
    this.mProgress.setVisibility(View.GONE);
    this.mConvoList.setVisibility(View.GONE);
    this.mEmptyInboxMessage.setVisibility(View.GONE);
    this.mErrorMessage.setVisibility(View.VISIBLE);
    this.toggleFooter(false);
  }


  protected void toggleFooter(boolean toggle)
  {
    if (toggle) {
    	mDivider.setVisibility(View.VISIBLE);
    	mFooter.setVisibility(View.VISIBLE);
    } else {
    	mDivider.setVisibility(View.GONE);
    	mFooter.setVisibility(View.GONE);
    }
  }


  /**
   * Shows the spinner straight away. mSyncState changes and the list is reloaded only in the
   * SynchronizeSucceededEvent and SynchronizeFailedEvent handlers.
   */
  protected void sync()
  {
    Log.d(LOG_TAG, "Starting conversation manager sync");
    mConversationManager.sync(false);
    showProgress();
  }

  /**
   * restartLoader drops any existing loader with this id and starts a fresh one, so repeated event
   * calls do not deliver an older result. The call is skipped when detached, because the loader
   * manager belongs to the activity.
   */
  protected void refresh() {
	if (getActivity() != null) {
		getActivity().getSupportLoaderManager().restartLoader(Application.DASHBOARD_CONVERSATIONS_LOADER_ID, null, this);
	}
  }

  /**
   * A null list means nothing has loaded yet: it shows progress while no sync has finished, the
   * error view after a failed sync, and no change after a successful one. A non-empty list fills
   * slots in order, skipping null and user-action entries. An empty list resets the unread label
   * and shows the empty inbox.
   */
  protected void onLoadComplete(final List<Conversation> messages)
  {
    if (messages == null) {
      if (mSyncState == SyncState.NONE) {
        showProgress();
      } else if (mSyncState == SyncState.FAILURE) {
        showErrorMessage();
      }
    } else if (messages.size() > 0) {
      Log.d(LOG_TAG, "onLoadComplete(): " + messages.size());
      // Requests a fresh unread count; the footer label changes only when the
      // UnreadCountLoadedEvent handler runs.
      mConversationManager.loadUnreadCount();
      int convoNum = 0;
      int conversationsFound = 0;
      boolean showFooter = false;
      // Stops at the end of the list or once all three slots are filled. Example: with
      // [userAction, B, C, D, E], B, C and D go into slots 0, 1 and 2, and E is never read.
      for(int i = 0; i < messages.size() && convoNum < mConversationViews.length; i++)
      {
        final Conversation conversation = messages.get(i);
        // User-action entries take no slot. A non-empty list made only of them binds nothing and
        // ends in the empty-inbox view.
        if (conversation != null && !conversation.isUserAction()) {
          showFooter = true;
          conversationsFound++;
          ConversationViewHelper.bindConversation(getActivity(), conversation, mConversationViews[convoNum]);
          if (mConversationViews[convoNum].messageCard != null)
        	  mConversationViews[convoNum].messageCard.setVisibility(View.VISIBLE);

          // A divider becomes visible only when a conversation lands in its slot; slot 0 has none.
          if (convoNum == 1)
        	  mMessageDivider1.setVisibility(View.VISIBLE);
          else if (convoNum == 2)
        	  mMessageDivider2.setVisibility(View.VISIBLE);

          // The listener is reset on every bind, so it points at the conversation now in that
          // slot. The final local lets the anonymous class capture it.
          mConversationViews[convoNum].container.setOnClickListener( new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              viewMessageDetails(conversation);
            }
          });
          convoNum++;
        }
      }
      // Hide views for conversations not found.
      if (conversationsFound < 3) {
        // Example: with two conversations bound, conversationsFound is 2, so only slot 2 and
        // divider 2 are hidden; with one, this block and the next both run. A hidden row stays
        // hidden until a later load binds it and sets its card visible.
        mConversationViews[2].messageCard.setVisibility(View.GONE);
        mMessageDivider2.setVisibility(View.GONE);
      }

      if (conversationsFound < 2) {
        mConversationViews[1].messageCard.setVisibility(View.GONE);
        mMessageDivider1.setVisibility(View.GONE);
      }

      // showFooter is true exactly when at least one conversation was bound.
      toggleFooter(showFooter);
      if (showFooter) {
        showConversations();
      } else {
        showEmptyInboxMessage();
      }

    } else {
      // Clear any unread message counts since there are no messages to view.
      updateUnreadCount(0);
      showEmptyInboxMessage();

    }

  }

// Path to launch a conversation detail view.
  private void viewMessageDetails(Conversation conversation)
  {
    if (mIsTablet) {
      // For tablets, let the conversation list fragment handle the
      // detail view.
      viewMessages(conversation);
    } else {
      // On phones the detail screen opens directly, with the conversation id as an extra and
      // request code 0.
      Intent intent = new Intent(getActivity(), ConversationDetailActivity.class);
      intent.putExtra("ARG_CONVERSATION_ID", conversation.getId());
      Log.d(mConfig.getTag(), "Starting ConversationDetailActivity for conversation #"+conversation.getId());
      Analytics.logEvent(Analytics.DashboardEvent.DASHBOARD_MESSAGE_DETAILS);
      startActivityForResult(intent, 0);
      getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
  }

  /**
   * Adds the id extra only for a non-null conversation: tablet taps pass one, the footer passes
   * null.
   */
  public void viewMessages(Conversation conversation)
  {
    Intent i = new Intent(getActivity(), ConversationListActivity.class);
    if (conversation != null) {
      i.putExtra("ARG_CONVERSATION_ID", conversation.getId());
    }
    Analytics.logEvent(Analytics.DashboardEvent.DASHBOARD_MESSAGE_LIST);
    startActivity(i);
    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  /**
   * A null or zero count falls back to the plain label; a count of 4 formats the count label with
   * 4.
   */
  protected void updateUnreadCount(Integer count)
  {
    TextView textView = (TextView)mFooter.findViewById(R.id.label_view_all);
    if (count != null && count > 0)
      textView.setText(getString(R.string.label_view_all_messages_count, count));
    else
      textView.setText(getString(R.string.label_view_all_messages));
  }

  /**
   * Syncs and reloads at once, so whatever the loader already has can replace the spinner before
   * the sync ends.
   */
  public void onEvent(VerifySucceededEvent event)
  {
    sync();
    refresh();
  }

  public void onEventMainThread(SynchronizeFailedEvent event)
  {
    // Set before refresh, so onLoadComplete picks the error view rather than progress when the
    // list is null.
    mSyncState = SyncState.FAILURE;
    this.refresh();
  }

  public void onEventMainThread(SynchronizeSucceededEvent event)
  {
    // With SUCCESS, a null list leaves the current view unchanged.
    mSyncState = SyncState.SUCCESS;
    this.refresh();
  }

  public void onEvent(MessageArrivedEvent event)
  {
    if (getActivity() != null) {
      // sync changes views through showProgress, so it is posted to the UI thread. A detached
      // fragment ignores the event.
      getActivity().runOnUiThread( new Runnable()
      {
        @Override
        public void run()
        {
          sync();
        }
      });
    }
  }

  public void onEventMainThread(ConversationsChangedEvent event)
  {
    this.refresh();
  }

  public void onEvent(UnreadCountLoadedEvent event)
  {
    // A null count leaves the footer on the plain label.
    mUnreadCount = event.getCount();
    updateUnreadCount(mUnreadCount);
  }

  @Override
  public AsyncTaskLoader<List<Conversation>> onCreateLoader(int id, Bundle args) {
    // Only DASHBOARD_CONVERSATIONS_LOADER_ID is served here. Any other id gets null.
    if (id != Application.DASHBOARD_CONVERSATIONS_LOADER_ID) {
      return null;
    }
    return mConversationManager.createAllConversationsLoader();
  }

  @Override
  public void onLoadFinished(Loader loader, Object objects) {
    // Results from any other loader id are ignored.
    if (Application.DASHBOARD_CONVERSATIONS_LOADER_ID == loader.getId()) {
      mConversations = (List<Conversation>)objects;
      onLoadComplete(mConversations);
    }
  }

  /**
   * Nothing is released on reset; mConversations keeps its last list.
   */
  @Override
  public void onLoaderReset(Loader loader) {}
}
