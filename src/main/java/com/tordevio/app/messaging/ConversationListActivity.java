/*
 * Hosts the conversation list fragment and sends a chosen conversation to one of two places: a
 * detail pane when the layout has one, otherwise a separate detail screen. The list reports taps
 * through its Callbacks, and they reach showConversation. A conversation id passed in at creation
 * takes the same path. The menu's new-message item opens the new-conversation screen.
 */
package com.tordevio.app.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.R;
import com.tordevio.sdk.messaging.forms.Conversation;

/**
 * The messages screen: the conversation list, and on tablets the chosen conversation beside it
 * (phones open ConversationDetailActivity). ARG_CONVERSATION_ID opens that conversation at once.
 */
public class ConversationListActivity extends InjectingActionBarDrawerActivity implements ConversationListFragment.Callbacks {
  public static final String ARG_CONVERSATION_ID = "ARG_CONVERSATION_ID";
  protected static final String TAG_LIST_FRAGMENT = "TAG_CONVERSATION_LIST";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_conversation_list);
    setTitle(R.string.conversation_list_title);
    // This runs only on a first creation. After recreation the fragment manager restores the list
    // and any detail fragment itself, so adding them again here would stack duplicates, and the id
    // extra and the sync are not repeated.
    if (savedInstanceState == null) {
      setupNavigationDrawer();
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragment_container, new ConversationListFragment(), TAG_LIST_FRAGMENT)
          .commit();
      // The default 0 is never used, because the extra is read only when it is present.
      if (getIntent().hasExtra(ARG_CONVERSATION_ID)) {
        showConversation(getIntent().getLongExtra(ARG_CONVERSATION_ID, 0));
      }
      mConversationManager.sync(false);
    }
  }

  @Override
  protected DrawerLayout getDrawerLayoutView() {
    return (DrawerLayout) findViewById(R.id.drawer_layout);
  }

  @Override
  public void onConversationSelected(Conversation conversation) {
    showConversation(conversation.getId());
  }

  protected void showConversation(long conversationId) {
    // Only the two-pane layout has this container, and its presence alone chooses the tablet path
    // over starting a new activity.
    if (findViewById(R.id.detail_container) != null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.detail_container, ConversationDetailFragment.newInstance(conversationId, null))
          .commit();
    } else {
      Intent intent = new Intent(this, ConversationDetailActivity.class);
      intent.putExtra(ConversationDetailActivity.ARG_CONVERSATION_ID, conversationId);
      startActivity(intent);
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.conversation_list, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_new_message) {
      startActivity(new Intent(this, NewConversationActivity.class));
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
      // Returning true consumes the item, so the superclass does not handle it as well.
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
