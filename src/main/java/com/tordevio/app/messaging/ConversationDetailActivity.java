/*
 * Hosts a ConversationDetailFragment built from the intent's conversation id (0 when absent) and
 * transaction uuid, and slides out to the right on both back and up.
 */
package com.tordevio.app.messaging;

import android.os.Bundle;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;

/**
 * Shows one conversation (ConversationDetailFragment), named by ARG_CONVERSATION_ID or, from a
 * push, by the uuid of one of its transactions (ARG_TRANSACTION_UUID).
 */
public class ConversationDetailActivity extends InjectingActionBarMotionActivity {
  public static final String ARG_CONVERSATION_ID = "ARG_CONVERSATION_ID";
  public static final String ARG_TRANSACTION_UUID = "ARG_TRANSACTION_UUID";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // Only on first creation; after recreation the fragment manager restores the existing
    // fragment, and replacing it would build a fresh one.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragment_container, ConversationDetailFragment.newInstance(
              getIntent().getLongExtra(ARG_CONVERSATION_ID, 0), getIntent().getStringExtra(ARG_TRANSACTION_UUID)))
          .commit();
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Up goes through onBackPressed so both exits use the same slide-out animation.
    onBackPressed();
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }
}
