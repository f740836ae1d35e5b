/*
 * The constructor inflates the row layout into the view itself, and set() writes both texts into
 * it, so one row can be set again and reused.
 */
package com.tordevio.app.loads;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevio.app.R;

/**
 * One label/value row of a load's or stop's identifiers.
 */
public class IdentifierView extends LinearLayout {

  public IdentifierView(Context context) {
    super(context);
    setOrientation(VERTICAL);
    LayoutInflater.from(context).inflate(R.layout.fragment_load_identifier, this, true);
  }

  public void set(String label, String value) {
    ((TextView) findViewById(R.id.label_identifier)).setText(label);
    ((TextView) findViewById(R.id.value_identifier)).setText(value);
  }
}
