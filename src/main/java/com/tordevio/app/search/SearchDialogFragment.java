/*
 * Builds one checkbox per layer the config offers, checked when the options already hold that
 * layer, and a radius field filled from the config. Done replaces the options' layers with the
 * checked ones, takes the radius if it parses, dismisses the dialog and then calls back. When the
 * framework recreates the dialog, the options come from the arguments, and no callback is set
 * until setSearchCallback runs again.
 */
package com.tordevio.app.search;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tordevio.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the driver pick which of the load's POI layers the trip planner shows along the route, and
 * the radius around it. Done writes the choice into the SearchOptions passed in and calls back.
 */
public class SearchDialogFragment extends DialogFragment {

    private static final String LOG_TAG = SearchDialogFragment.class.getName();
    private static final String RADIUS_KEY = "RADIUS_KEY";
    private static final String LAYERS_KEY = "LAYERS_KEY";
    private static final String OPTIONS_KEY = "OPTIONS_KEY";

    private SearchOptions mOptions;
    private SearchCallback mCallback;
    private List<CheckBox> mLayerBoxes = new ArrayList<>();

    /**
     * The options are edited in place, so the caller sees the choice when its callback runs.
     */
    public static SearchDialogFragment newInstance(SearchConfig config, SearchOptions options) {
        SearchDialogFragment fragment = new SearchDialogFragment();
        Bundle args = new Bundle();
        args.putInt(RADIUS_KEY, config.radius);
        // A null layer list offers no layers. The copy gives putStringArrayList the ArrayList it
        // needs.
        args.putStringArrayList(LAYERS_KEY, config.layers == null ? new ArrayList<String>() : new ArrayList<>(config.layers));
        args.putParcelable(OPTIONS_KEY, options);
        fragment.setArguments(args);
        fragment.mOptions = options;
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public SearchDialogFragment() {
    }

    public void setSearchCallback(SearchCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (mOptions == null) {
            mOptions = args.getParcelable(OPTIONS_KEY);
        }
        getDialog().setTitle(R.string.search_layers_title);
        View root = inflater.inflate(R.layout.dialog_search, container, false);

        final EditText radius = root.findViewById(R.id.search_radius);
        // The field starts from the config's radius, not the options' radius. With config 50 and
        // options 25 it shows 50, and Done without edits sets the options to 50.
        radius.setText(String.valueOf(args.getInt(RADIUS_KEY)));

        LinearLayout layers = root.findViewById(R.id.search_layers);
        for (String layer : args.getStringArrayList(LAYERS_KEY)) {
            CheckBox box = new CheckBox(getActivity());
            box.setText(layer);
            box.setChecked(mOptions.layers.contains(layer));
            layers.addView(box);
            mLayerBoxes.add(box);
        }

        root.findViewById(R.id.search_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Layers in the options that the config doesn't offer have no box, so this step
                // drops them. The options' list must be mutable.
                mOptions.layers.clear();
                for (CheckBox box : mLayerBoxes) {
                    if (box.isChecked()) {
                        mOptions.layers.add(box.getText().toString());
                    }
                }
                // A radius that isn't a whole number keeps the previous one.
                try {
                    // Integer.parseInt accepts a signed number, so "-5" is stored, while " 5" with
                    // a space or an empty field is rejected.
                    mOptions.radius = Integer.parseInt(radius.getText().toString());
                } catch (NumberFormatException e) {
                    Log.w(LOG_TAG, "Invalid radius: " + radius.getText());
                }
                dismiss();
                // The dialog is dismissed first. The callback gets no data and reads the edited
                // options instead.
                if (mCallback != null) {
                    mCallback.onSearchFinished();
                }
            }
        });
        return root;
    }

    public interface SearchCallback {
        void onSearchFinished();
    }
}
