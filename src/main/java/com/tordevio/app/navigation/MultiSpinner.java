/*
 * Replaces the spinner's own dropdown with a multi-choice dialog over the parallel arrays mItems
 * and mSelected, which setItems fills from a TreeMap in key order. Check-box taps write straight
 * into mSelected. Closing the dialog, by OK or by back, runs onCancel, which rebuilds the
 * one-entry adapter showing the joined selection and passes the array to the listener.
 */
package com.tordevio.app.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A spinner that picks several items: a tap opens a list with a check box per item, and the
 * spinner shows the picked items joined by commas.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    /**
     * mItems and mSelected share length and index: mSelected[i] tells whether mItems[i] is picked.
     */
    private String[] mItems = new String[0];
    private boolean[] mSelected = new boolean[0];
    private MultiSpinnerListener mListener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The items in the map's order, each picked when its value is true.
     */
    public void setItems(TreeMap<String, Boolean> items, MultiSpinnerListener listener) {
        mItems = new String[items.size()];
        mSelected = new boolean[items.size()];
        int i = 0;
        for (Map.Entry<String, Boolean> entry : items.entrySet()) {
            mItems[i] = entry.getKey();
            // A null map value counts as not picked, which avoids unboxing a null Boolean.
            mSelected[i] = entry.getValue() != null && entry.getValue();
            i++;
        }
        mListener = listener;
        // Shows the initial selection without calling the listener.
        showSelection();
    }

    public String[] getSelectedItems() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < mItems.length; i++) {
            if (mSelected[i]) {
                selected.add(mItems[i]);
            }
        }
        return selected.toArray(new String[0]);
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(mItems, mSelected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK cancels instead of dismissing, so that onCancel runs; it is the one
                        // place where the selection is shown and reported.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(this)
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The dialog was given mSelected itself, and which is the item's index in mItems.
        mSelected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        showSelection();
        if (mListener != null) {
            // The listener receives the live array, so taps in a later dialog change what it
            // holds.
            mListener.onItemsSelected(mSelected);
        }
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        for (String item : getSelectedItems()) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(item);
        }
        // The adapter holds a single string of the picked items joined by ", ", such as "Tolls,
        // Tunnels", or an empty string when nothing is picked.
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{text.toString()}));
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }
}
