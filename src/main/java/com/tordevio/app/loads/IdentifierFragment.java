/*
 * Shows one labelled identifier. create packs the label and value into the fragment arguments,
 * which the system keeps when the fragment is recreated. onCreate reads them back, and
 * onCreateView writes them into the two text views of fragment_load_identifier through a
 * Presenter.
 */
package com.tordevio.app.loads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tordevio.app.Presenter;
import com.tordevio.app.R;

public class IdentifierFragment extends Fragment {
  private static final String ARG_IDENTIFIER_LABEL = "identifier-label";
  private static final String ARG_IDENTIFIER_VALUE = "identifier-value";

  private String mIdentifierLabel;
  private String mIdentifierValue;

  public static IdentifierFragment create (String label, String value) {
    IdentifierFragment fragment = new IdentifierFragment ();
    Bundle args = new Bundle ();
    args.putString (ARG_IDENTIFIER_LABEL, label);
    args.putString (ARG_IDENTIFIER_VALUE, value);
    fragment.setArguments (args);
    return fragment;
  }

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    // With no arguments, both fields stay null and onCreateView passes null to the Presenter for
    // both views.
    if (getArguments () != null) {
      mIdentifierLabel = getArguments ().getString (ARG_IDENTIFIER_LABEL);
      mIdentifierValue = getArguments ().getString (ARG_IDENTIFIER_VALUE);
    }
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate (R.layout.fragment_load_identifier, container, false);
    Presenter presenter = new Presenter (root);
    presenter.setText  (R.id.label_identifier, mIdentifierLabel);
    presenter.setText  (R.id.value_identifier, mIdentifierValue);
    return root;
  }
}
