/*
 * Shows a full-screen lock dialog, which neither back nor an outside touch closes, whose layout,
 * message and buttons depend on an InMotionState. newInstance stores the state, as its ordinal,
 * and the message in the fragment arguments. onCreateDialog reads them back, builds the Dialog and
 * calls updateMessage, which inflates the matching layout and hands the view to updateButtons to
 * wire its buttons. Accepting consent saves the state name in the default shared preferences and,
 * if a Callback is set, reports the dialog's text to it.
 */
package com.tordevio.app.inmotion;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordevio.app.R;
import com.tordevio.app.settings.SettingsActivity;

public class InMotionLockDialog extends DialogFragment {
  public static final String FRAGMENT_TAG = "InMotionLockDialog";
  public static final String IN_MOTION_DIALOG_MSG_STATE_KEY = "InMotionLockDialogMessageTypeKey";
  public static final String IN_MOTION_DIALOG_MSG_KEY = "InMotionLockDialogMessageKey";

  /**
   * May stay null; the consent click checks it and then skips the report.
   */
  protected Callback mCallback;
  /**
   * Assigned in onCreateDialog, and both updateMessage and the consent click use it, so
   * updateMessage must not run before onCreateDialog.
   */
  protected Dialog   mDialog;

  public static InMotionLockDialog newInstance (InMotionState state, String message) {
    InMotionLockDialog fragment = new InMotionLockDialog ();
    Bundle args = new Bundle ();
    // The state is stored as its ordinal, so reordering the InMotionState constants would change
    // which state a recreated dialog restores.
    args.putInt (IN_MOTION_DIALOG_MSG_STATE_KEY, state.ordinal ());
    args.putString (IN_MOTION_DIALOG_MSG_KEY, message);
    fragment.setArguments (args);

    return fragment;
  }

  @Override
  public Dialog onCreateDialog (Bundle savedInstanceState) {
    Bundle args = getArguments ();
    int state_ordinal = args.getInt (IN_MOTION_DIALOG_MSG_STATE_KEY);
    // Indexes values() by the stored ordinal; an ordinal outside the enum's range throws
    // ArrayIndexOutOfBoundsException.
    InMotionState msg_state = InMotionState.values ()[state_ordinal];
    String msg = args.getString (IN_MOTION_DIALOG_MSG_KEY);

    mDialog = new Dialog (getActivity ());
    mDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
    // Must follow the Dialog's creation above, since updateMessage sets this dialog's content
    // view.
    updateMessage (msg_state, msg);
    // Transparent window background so only the inflated layout is visible
    mDialog.getWindow ().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT));

    // Fill the whole screen
    mDialog.getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    mDialog.setCancelable (false);

    // Swallow the back key so the lock cannot be dismissed
    mDialog.setOnKeyListener (new DialogInterface.OnKeyListener () {
      @Override
      public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true for KEYCODE_BACK consumes both its down and up events; every other key is
        // left to normal handling.
        return (keyCode == KeyEvent.KEYCODE_BACK);
      }
    });
    return mDialog;
  }

  public void setCallback (Callback callback) {
    this.mCallback = callback;
  }

  /**
   * Each button is looked up by id and skipped when the inflated layout lacks it, so one method
   * serves every layout updateMessage can choose.
   */
  private void updateButtons (final InMotionState motionState, final View root) {
    Button button = (Button) root.findViewById (R.id.inmotion_consent_action);
    if (button != null) {
      button.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (View v) {
          // The dialog closes before the preference is written and the callback runs.
          mDialog.dismiss ();
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (getActivity ());
          SharedPreferences.Editor editor = preferences.edit ();
          // Stores the enum name, such as LOCKED_GPS_UNKNOWN, rather than the ordinal; commit
          // writes synchronously, so the value is saved before the callback is told.
          editor.putString ("PREF_INMOTION_CONSENT", motionState.name ());
          editor.commit ();
          if (mCallback != null) {
            StringBuilder sb = new StringBuilder ();
            // Joins the message, the tapped button's label and the warning with newlines between
            // them; any layout carrying this button therefore needs both dialog_inmotion_text and
            // dialog_inmotion_warning.
            sb.append (((TextView) root.findViewById (R.id.dialog_inmotion_text)).getText ())
                  .append ("\n")
              .append (((Button) v).getText ().toString ()).append ("\n")
              .append (((TextView) root.findViewById (R.id.dialog_inmotion_warning)).getText ());
            mCallback.agreementConsent (sb.toString ());
          }
        }
      });
    }

    // This is to allow the consent settings to be hidden from users; the button
    // is hidden, not removed
    Button settings_button = (Button) root.findViewById (R.id.inmotion_debug_settings);
    if (settings_button != null) {
      settings_button.setVisibility (View.GONE);
      settings_button.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (View view) {
          Intent intent = new Intent (getActivity (), SettingsActivity.class);
          getActivity ().startActivity (intent);
        }
      });
    }

    // The variable is reused for the settings button, and the mock-location button is wired only
    // when the layout has no inmotion_settings button.
    button = (Button) root.findViewById (R.id.inmotion_settings);
    Button mock_location_button = (Button) root.findViewById (R.id.inmotion_settings_mock);
    if (button != null) {
      // For states other than LOCKED_GPS_OFF and LOCKED_GPS_DENIED, a settings button that is
      // present gets no listener here.
      if (motionState == InMotionState.LOCKED_GPS_OFF) {
        button.setOnClickListener (new View.OnClickListener () {
          @Override
          public void onClick (View v) {
            // Opens the system location source settings so the user can turn location on.
            startActivityForResult (new Intent (android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
          }
        });
      } else if (motionState == InMotionState.LOCKED_GPS_DENIED) {
        button.setOnClickListener (new View.OnClickListener () {
          @Override
          public void onClick (View v) {
            // Opens this app's own details page in system settings, where its permissions can be
            // granted; the package URI is built from the activity's package name.
            Intent intent = new Intent (android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData (Uri.fromParts ("package", getActivity ().getPackageName (), null));
            startActivity (intent);
          }
        });
      }
    } else if (mock_location_button != null) {
      mock_location_button.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (View v) {
          // Opens the system developer settings screen.
          startActivityForResult (new Intent (android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 0);
        }
      });
    }
  }

  /**
   * Chooses a layout and message by state. For example, LOCKED_STATUS_UNKNOWN keeps the consent
   * layout but replaces msg with the inmotion_status_unknown string, LOCKED_GPS_UNKNOWN keeps both
   * the consent layout and the given msg, and any state not named here uses dialog_inmotion with
   * the given msg.
   */
  public void updateMessage (final InMotionState motionState, String msg) {
    int layout = R.layout.dialog_inmotion_consent;
    if (motionState == InMotionState.LOCKED_GPS_OFF) {
      layout = R.layout.dialog_inmotion_gps;
    } else if (motionState == InMotionState.LOCKED_MOCK_LOCATIONS) {
      layout = R.layout.dialog_inmotion_mock_locations;
    } else if (motionState == InMotionState.LOCKED_GPS_DENIED) {
      layout = R.layout.dialog_inmotion_gps_denied;
    } else {
      if (motionState == InMotionState.LOCKED_ALL_UNKNOWN) {
        msg = getString (R.string.inmotion_all_unknown);
      } else if (motionState == InMotionState.LOCKED_GPS_UNKNOWN) {
        // keeps the consent layout and the given message
      } else if (motionState == InMotionState.LOCKED_STATUS_UNKNOWN) {
        msg = getString (R.string.inmotion_status_unknown);
      } else {
        layout = R.layout.dialog_inmotion;
      }
    }

    LayoutInflater factory = LayoutInflater.from (getActivity ());
    // With a null root, inflate returns the layout's own root view and attachToRoot has no effect.
    final View view = factory.inflate (layout, null, true);

    // Replaces any earlier content, so a later call swaps the whole view and wires the new
    // buttons.
    mDialog.setContentView (view);
    // The three dedicated layouts keep their own text; every other layout must contain
    // dialog_inmotion_text.
    if (motionState != InMotionState.LOCKED_GPS_OFF && motionState != InMotionState.LOCKED_MOCK_LOCATIONS && motionState != InMotionState.LOCKED_GPS_DENIED) {
      TextView text = (TextView) view.findViewById (R.id.dialog_inmotion_text);
      text.setText (msg);
    }
    updateButtons (motionState, view);
  }

  /**
   * Receives the joined message, button and warning text once for each consent click.
   */
  public interface Callback {
    void agreementConsent (String consent);
  }
}
