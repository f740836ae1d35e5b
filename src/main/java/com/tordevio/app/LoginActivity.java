package com.tordevio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.event.LoginFailedEvent;
import com.tordevio.sdk.auth.event.LoginSucceededEvent;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Sign-in screen: user name and password go to AuthManager. On LoginSucceededEvent (the session
 * itself is stored by SessionEventListener) the dashboard starts as a new task; on
 * LoginFailedEvent the failure is shown. After a logout it is the only activity and shows the
 * logout's ARG_MESSAGE.
 */
public class LoginActivity extends InjectingActionBarActivity {
  public static final String ARG_MESSAGE = "ARG_MESSAGE";

  @Inject protected AuthManager mAuthManager;
  @Inject protected EventBus mEventBus;

  protected EditText mUsername;
  protected EditText mPassword;
  protected Button mSignIn;
  protected View mProgress;
  protected TextView mMessage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    setTitle(R.string.title_activity_login);

    mUsername = (EditText) findViewById(R.id.login_username);
    mPassword = (EditText) findViewById(R.id.login_password);
    mSignIn = (Button) findViewById(R.id.login_sign_in);
    mProgress = findViewById(R.id.login_progress);
    mMessage = (TextView) findViewById(R.id.login_message);

    showMessage(getIntent().getStringExtra(ARG_MESSAGE));

    mSignIn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        attemptLogin();
      }
    });
    mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          attemptLogin();
          return true;
        }
        return false;
      }
    });
    mEventBus.register(this);
  }

  @Override
  protected void onDestroy() {
    mEventBus.unregister(this);
    super.onDestroy();
  }

  /**
   * An empty field is refused with an error on that field and nothing is sent.
   */
  protected void attemptLogin() {
    mUsername.setError(null);
    mPassword.setError(null);
    String username = mUsername.getText().toString().trim();
    String password = mPassword.getText().toString();

    if (username.isEmpty()) {
      mUsername.setError(getString(R.string.login_error_field_required));
      mUsername.requestFocus();
      return;
    }
    if (password.isEmpty()) {
      mPassword.setError(getString(R.string.login_error_field_required));
      mPassword.requestFocus();
      return;
    }

    showMessage(null);
    setBusy(true);
    mAuthManager.login(username, password);
  }

  public void onEventMainThread(LoginSucceededEvent event) {
    setBusy(false);
    Intent intent = new Intent(this, DashboardActivity.class);
    // The dashboard and any screen left under this one were built without a session; they are
    // replaced by a fresh dashboard.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  public void onEventMainThread(LoginFailedEvent event) {
    setBusy(false);
    String message = event.getMessage();
    showMessage(message != null && !message.isEmpty() ? message : getString(R.string.login_failed));
  }

  private void setBusy(boolean busy) {
    mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
    mSignIn.setEnabled(!busy);
    mUsername.setEnabled(!busy);
    mPassword.setEnabled(!busy);
  }

  private void showMessage(String message) {
    mMessage.setText(message);
    mMessage.setVisibility(message != null ? View.VISIBLE : View.GONE);
  }
}
