/*
 * show() builds, configures and displays the dialog in one call, and onStart recolours its bar
 * after the platform has built the dialog's content.
 */
package com.tordevio.sdk.util.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A progress dialog whose spinner is drawn in the application's tint colour.
 */
public class ColoredProgressDialog extends ProgressDialog {

    public ColoredProgressDialog(Context context) {
        super(context);
    }

    public static ColoredProgressDialog show(Context context, CharSequence title, CharSequence message,
                                             boolean indeterminate, boolean cancelable) {
        ColoredProgressDialog dialog = new ColoredProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bar only exists once the dialog's content is built, which is why the tint waits for
        // onStart rather than the constructor; tint returns at once on a null bar.
        ColoredProgressBar.tint((ProgressBar) findViewById(android.R.id.progress));
    }
}
