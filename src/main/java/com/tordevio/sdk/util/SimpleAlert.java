/*
 * Builds AlertDialogs from a title and a message. Every showAlert overload funnels into the
 * five-argument one, which adds an OK button and shows the dialog at once.
 */
package com.tordevio.sdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * One-button alerts and a preset builder for custom ones.
 */
public class SimpleAlert {

    public static AlertDialog.Builder getBuilder(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null title is skipped, so the dialog gets no title set.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        return builder;
    }

    public static AlertDialog showAlert(Context context, String title, String message) {
        // Cancelable by default, so the back key closes the alert too.
        return showAlert(context, title, message, true, null);
    }

    public static AlertDialog showAlert(Context context, String title, String message,
                                        DialogInterface.OnClickListener listener) {
        return showAlert(context, title, message, true, listener);
    }

    /**
     * Shows the alert with an OK button. Without a listener, OK just closes it.
     */
    public static AlertDialog showAlert(Context context, String title, String message, boolean cancelable,
                                        DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = getBuilder(context, title, message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, listener);
        // show() both creates and displays the dialog, and the caller gets it back to dismiss it
        // later.
        return builder.show();
    }
}
