/*
 * Fills the text views from the Message passed in the intent, then binds the legacy message
 * service. When the service connects, an unread message gets a read time, is written to the local
 * message database, and a sync of the change is requested. The binding lasts from onCreate to
 * onDestroy.
 */
package com.tordevio.app.messaging;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;
import com.tordevio.sdk.messaging.LegacyMessageServiceConnection;
import com.tordevio.sdk.messaging.Message;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows one message of the legacy inbox (extra ARG_MESSAGE): subject, sender, date and body. It
 * binds LegacyMessageService, which marks the message read in the inbox and uploads that.
 */
public class MessageDisplayActivity extends InjectingActionBarMotionActivity {
  public static final String ARG_MESSAGE = "ARG_MESSAGE";

  protected Message mMessage;
  protected LegacyMessageServiceConnection mConnection;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_message_display);
    mMessage = getIntent().getParcelableExtra(ARG_MESSAGE);
    // Without a message the screen closes before binding, which leaves mConnection null; onDestroy
    // checks for that.
    if (mMessage == null) {
      finish();
      return;
    }
    ((TextView) findViewById(R.id.message_subject)).setText(mMessage.getSubject());
    ((TextView) findViewById(R.id.message_sender)).setText(getString(R.string.message_from, mMessage.getSender()));
    ((TextView) findViewById(R.id.message_date)).setText(mMessage.getSentAt() == null ? ""
        : DateFormat.getDateTimeInstance().format(mMessage.getSentAt()));
    ((TextView) findViewById(R.id.message_body)).setText(mMessage.getBody());

    mConnection = new LegacyMessageServiceConnection(getApplicationContext()) {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // Only an unread message is stamped, so a message that is already read keeps its earlier
        // time and no sync is requested for it.
        if (!mMessage.isRead()) {
          mMessage.setReadAt(new Date());
          getBinder().getMessageDatabase().updateLocalMessage(mMessage);
          getBinder().syncChange();
        }
      }
    };
    mConnection.bindToMessageService(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mConnection != null) {
      mConnection.unbindFromMessageService();
    }
  }
}
