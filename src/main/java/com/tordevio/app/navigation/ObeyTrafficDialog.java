/*
 * Shows a full-screen, untitled white dialog that the user can leave only through its agreement
 * button. Pressing the button hands the legal agreement string to an optional callback and
 * dismisses the dialog, and the back key is swallowed.
 */
package com.tordevio.app.navigation;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.tordevio.app.R;

public class ObeyTrafficDialog extends DialogFragment {
  /**
   * Class name, exposed for use as a fragment tag.
   */
  public static final String FRAGMENT_TAG = ObeyTrafficDialog.class.getName();
  private Dialog mDialog;
  private Button mAgreementButton;
  private Callback mCallback;

  /**
   * Attaches an empty argument bundle, so no options are passed in.
   */
  public static ObeyTrafficDialog newInstance() {
    ObeyTrafficDialog fragment = new ObeyTrafficDialog();
    Bundle bundle = new Bundle();
    fragment.setArguments(bundle);

    return fragment;
  }


  public interface Callback {
    void agreementConsent(String agreementString);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Kept in a field so the button listener can dismiss this same dialog.
    mDialog = new Dialog(getActivity());
    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = LayoutInflater.from(getActivity());

    // With a null root the attach flag has no effect, so the view is attached only by
    // setContentView below.
    View v = inflater.inflate(R.layout.dialog_obey_traffic, null, true);
    mDialog.setContentView(v);

    mAgreementButton = (Button) v.findViewById(R.id.agreement_button);
    mAgreementButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a callback set through setCallback, the press only dismisses the dialog.
        if (mCallback != null) {
            mCallback.agreementConsent(getString(R.string.legal_agreement_text));
        }
        mDialog.dismiss();
      }
    });

    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mDialog.setCancelable(false);
    mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returns true for both the down and the up back events, so neither reaches the
            // dialog's default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // disable back button
                return true;
            }
            return false;
        }
    });
    return mDialog;
  }

  public void setCallback(Callback callback) {
    mCallback = callback;
  }
}
