package com.tordevio.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.tordevio.app.inmotion.InMotionDetector;
import com.tordevio.app.inmotion.InMotionEvent;
import com.tordevio.app.inmotion.InMotionLockDialog;
import com.tordevio.app.inmotion.InMotionState;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Base of the app's action-bar screens. It injects the members the screens share, registers the
 * screen on the event bus while it is in the foreground (onResume to onPause) and, while the
 * in-motion detector reports a locked state, covers the screen with InMotionLockDialog.
 */
public abstract class InjectingActionBarMotionActivity extends InjectingActionBarActivity
    implements InMotionLockDialog.Callback {
  private static final String LOG_TAG = InjectingActionBarMotionActivity.class.getName();

  /**
   * Written by InMotionLockDialog's consent button: the name of the state the driver consented
   * to. Cleared when the truck is unlocked again.
   */
  public static final String PREF_INMOTION_CONSENT = "PREF_INMOTION_CONSENT";

  @Inject protected IConfig mConfig;
  @Inject protected EventBus mEventBus;
  @Inject protected ConversationManager mConversationManager;
  @Inject protected InMotionDetector mInMotionDetector;

  protected InMotionState mInMotionState = InMotionState.UNLOCKED;
  protected boolean mIsTablet;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mIsTablet = getResources().getBoolean(R.bool.is_tablet);
    // The detector's last state, if it posted one sticky, is known before the screen is built.
    InMotionEvent last = mEventBus.getStickyEvent(InMotionEvent.class);
    if (last != null) {
      mInMotionState = last.getState();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!mEventBus.isRegistered(this)) {
      mEventBus.register(this);
    }
    // The detector's last state, if it posted one sticky, applies at once.
    InMotionEvent last = mEventBus.getStickyEvent(InMotionEvent.class);
    if (last != null) {
      onEvent(last);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mEventBus.isRegistered(this)) {
      mEventBus.unregister(this);
    }
  }

  public void onEvent(InMotionEvent event) {
    mInMotionState = event.getState();
    handleLockDialog(event);
  }

  /**
   * Shows the lock dialog for the event's state, updates the one already showing, or removes it
   * when the truck is unlocked or the driver has consented to this state. Runs on the main thread.
   */
  protected void handleLockDialog(final InMotionEvent event) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          handleLockDialog(event);
        }
      });
      return;
    }
    InMotionState state = event.getState();
    FragmentManager fm = getSupportFragmentManager();
    InMotionLockDialog dialog =
        (InMotionLockDialog) fm.findFragmentByTag(InMotionLockDialog.FRAGMENT_TAG);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    if (state == InMotionState.UNLOCKED) {
      preferences.edit().remove(PREF_INMOTION_CONSENT).apply();
    }
    if (state == InMotionState.UNLOCKED
        || state.name().equals(preferences.getString(PREF_INMOTION_CONSENT, null))) {
      if (dialog != null) {
        dialog.dismissAllowingStateLoss();
      }
      return;
    }

    String message = getString(state == InMotionState.LOCKED_GPS_UNKNOWN
        ? R.string.inmotion_gps_unknown_message : R.string.inmotion_locked_message);
    if (dialog != null && dialog.getDialog() != null) {
      dialog.setCallback(this);
      dialog.updateMessage(state, message);
    } else if (!isFinishing()) {
      Log.d(LOG_TAG, "Locking screen for " + state);
      dialog = InMotionLockDialog.newInstance(state, message);
      dialog.setCallback(this);
      fm.beginTransaction().add(dialog, InMotionLockDialog.FRAGMENT_TAG).commitAllowingStateLoss();
    }
  }

  /**
   * The consent the driver gave in the lock dialog is recorded with the server.
   */
  @Override
  public void agreementConsent(String consent) {
    mConversationManager.saveMotionAgreement(consent);
  }
}
