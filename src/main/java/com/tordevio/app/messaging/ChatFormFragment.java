/*
 * Inflates a text box and a send button, hands the trimmed non-empty text to send() and clears the
 * box; send() passes it to the hosting activity when that activity implements
 * OnFragmentInteractionListener, and subclasses may override it. hide(), show() and
 * setSendEnabled() only change fields and then call update(), which applies them to existing
 * views; onCreateView calls update() too, so state set before the view existed takes effect once
 * it does.
 */
package com.tordevio.app.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.tordevio.app.R;
import com.tordevio.sdk.messaging.forms.FormVersion;

/**
 * A text box with a send button for a chat form. The host gets the text through
 * OnFragmentInteractionListener; hide() and setSendEnabled() may be called before the view exists.
 */
public class ChatFormFragment extends Fragment {

  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(String chatText);
  }

  /**
   * Set by show(); this class only stores it for subclasses.
   */
  protected FormVersion mChatForm;
  protected boolean mHidden;
  protected boolean mSendEnabled = true;
  protected EditText mText;
  protected Button mSend;
  protected View mRootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.fragment_chat_form, container, false);
    mText = (EditText) mRootView.findViewById(R.id.chat_text);
    mSend = (Button) mRootView.findViewById(R.id.chat_send);
    mSend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Whitespace-only input is ignored and stays in the box; "  ok " is sent as "ok" and the
        // box is then cleared.
        String text = mText.getText().toString().trim();
        if (text.length() > 0) {
          send(text);
          mText.setText("");
        }
      }
    });
    update();
    return mRootView;
  }

  protected void send(String text) {
    Activity activity = getActivity();
    if (activity instanceof OnFragmentInteractionListener) {
      ((OnFragmentInteractionListener) activity).onFragmentInteraction(text);
    }
  }

  public void hide() {
    mHidden = true;
    update();
  }

  public void show(FormVersion chatForm) {
    mChatForm = chatForm;
    mHidden = false;
    update();
  }

  public void setSendEnabled(boolean enabled) {
    mSendEnabled = enabled;
    update();
  }

  protected void update() {
    // Before onCreateView mRootView is null, so the call only keeps the state for later.
    if (mRootView != null) {
      mRootView.setVisibility(mHidden ? View.GONE : View.VISIBLE);
      mSend.setEnabled(mSendEnabled);
    }
  }
}
