/*
 * Builds a dialog that cannot be cancelled and reports the driver's choice through an optional
 * Callback set with setCallback. The title, message and buttons come from string resources in
 * onCreate. The positive button passes the exact agreement text shown to the driver, and the
 * negative button calls onCancel. With no callback set, neither button reports anything.
 */
package com.tordevio.app.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tordevio.app.R;

/**
 * Asks the driver, before the first guidance, to agree to obey traffic laws. Agreeing hands the
 * agreed text to the callback; cancelling calls onCancel().
 */
public class LegalDialog extends AlertDialog {

    private Callback mCallback;

    public LegalDialog(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read once and captured by the positive listener, so the callback receives the same
        // string the message displays.
        final String agreement = getContext().getString(R.string.legal_agreement_text);
        setTitle(getContext().getString(R.string.legal_dialog_title));
        setMessage(agreement);
        // Back presses and outside taps cannot close the dialog, so the driver can leave it only
        // through one of the two buttons.
        setCancelable(false);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.legal_agree),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.agreementConsent(agreement);
                        }
                    }
                });
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.nav_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onCancel();
                        }
                    }
                });
        // Title, message and buttons are set before super.onCreate, which builds the dialog's
        // views from them.
        super.onCreate(savedInstanceState);
    }

    public interface Callback {
        void agreementConsent(String agreement);

        void onCancel();
    }
}
