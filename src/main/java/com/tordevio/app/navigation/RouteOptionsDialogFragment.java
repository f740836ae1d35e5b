/*
 * Shows a dialog that edits a NavigationOptions object passed in through the fragment arguments
 * and returns the edited object through RouteOptionsCallback. onCreateView reads the parcelled
 * options and uses them to fill checkboxes, text fields and spinners. handleDone writes every
 * widget's state back into that same object and hands it to the callback. The truck type spinner
 * drives setTrailerCountAdapter, which swaps the trailer count choices between a tractor set and a
 * plain set. The spinner positions map to entries in parallel label and value resource arrays.
 * mNavigationOptions and mBinding are the shared state, and both must be set before
 * setTrailerCountAdapter or handleDone runs.
 */
package com.tordevio.app.navigation;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.databinding.DataBindingUtil;

import com.tordevio.app.R;
import com.tordevio.app.databinding.DialogRouteOptionsBinding;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class RouteOptionsDialogFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the options and onCreateView reads them back.
     */
    private static final String NAV_OPTIONS_KEY = "NAV_OPTIONS_KEY";
    private static final String LOG_TAG = RouteOptionsDialogFragment.class.getName();

    /**
     * Unparcelled in onCreateView, then changed in place by handleDone and passed to the callback.
     */
    private NavigationOptions mNavigationOptions;
    /**
     * Set only through setRouteOptionsCallback and never stored in the arguments. An instance
     * rebuilt through the empty constructor has no callback until the setter is called again.
     */
    private RouteOptionsCallback mCallback;
    /**
     * Binding for dialog_route_options; every widget read or written below is reached through it.
     */
    DialogRouteOptionsBinding mBinding;

    /**
     * The options travel in the arguments Bundle rather than a field, so they come back when the
     * framework recreates the fragment.
     */
    public static RouteOptionsDialogFragment newInstance(NavigationOptions navigationOptions) {
        RouteOptionsDialogFragment fragment = new RouteOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(NAV_OPTIONS_KEY, navigationOptions);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this no-argument constructor to recreate the fragment; all state comes
     * from the arguments.
     */
    public RouteOptionsDialogFragment() {
    }

    public void setRouteOptionsCallback(RouteOptionsCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();

        // There is no dialog window to size when the fragment has no dialog, so the method returns
        // early.
        if (getDialog() == null) {
            return;
        }

        // Resize the dialog for tablets
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Phones keep MATCH_PARENT width. Tablets use a fixed dimension; getDimension returns
        // float pixels, which the cast truncates.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            width = (int) getResources().getDimension(R.dimen.tablet_dialog_width);
            Log.d(LOG_TAG, "Tablet width: " + width);
        }
        ViewGroup.LayoutParams listItemParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The width is chosen above, and the height wraps the content.
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container. The title feature request
        // that follows has to happen before the dialog gets its content view, which the framework
        // sets after this method returns.
        mBinding = DataBindingUtil.inflate(inflater, R.layout.dialog_route_options, container, false);

        // Remove the window title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View root = mBinding.getRoot();

        // Populate the map mode spinner
        ArrayAdapter<CharSequence> mapModeAdapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.map_mode_labels, R.layout.list_item_nav_spinner);
        mapModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Positions in map_mode_labels must match positions in map_mode_values, because handleDone
        // turns the selected position into a value by index.
        mBinding.mapMode.setAdapter(mapModeAdapter);

        // Populate the truck type spinner
        ArrayAdapter<CharSequence> truckTypeAdapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.truck_type_labels, R.layout.list_item_nav_spinner);
        truckTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBinding.truckType.setAdapter(truckTypeAdapter);
        // The trailer count choices depend on the truck type, so the adapter is rebuilt on every
        // type change, and also when nothing is selected.
        mBinding.truckType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTrailerCountAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                setTrailerCountAdapter();
            }
        });

        // Populate the tunnel category spinner
        ArrayAdapter<CharSequence> tunnelCategoryAdapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.tunnel_category_labels, R.layout.list_item_nav_spinner);
        tunnelCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBinding.tunnelCategory.setAdapter(tunnelCategoryAdapter);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(NAV_OPTIONS_KEY)) {
                // All of the population below runs only when options were supplied. Without them
                // mNavigationOptions stays unset.
                mNavigationOptions = args.getParcelable(NAV_OPTIONS_KEY);

                // Hide simulation options
                mBinding.debugSectionHeader.setVisibility(View.GONE);
                mBinding.simulationLayout.setVisibility(View.GONE);
                // Simulation is hidden and forced off, so the checkbox set next shows unchecked
                // and handleDone writes false back.
                mNavigationOptions.useSimulation = false;

                // Set misc checkboxes
                mBinding.useSimulation.setChecked(mNavigationOptions.useSimulation);
                mBinding.satelliteView.setChecked(mNavigationOptions.showHybrid);
                mBinding.showTruckAttributes.setChecked(mNavigationOptions.showTruckRestrictions);

                // Set checkboxes representing RouteOption flags
                if (mNavigationOptions.routeOptions.avoidTollRoads != null) {
                    mBinding.avoidTollRoads.setChecked(mNavigationOptions.routeOptions.avoidTollRoads);
                }
                if (mNavigationOptions.routeOptions.avoidDirtRoads != null) {
                    mBinding.avoidDirtRoads.setChecked(mNavigationOptions.routeOptions.avoidDirtRoads);
                }
                if (mNavigationOptions.routeOptions.avoidTunnels != null) {
                    mBinding.avoidTunnels.setChecked(mNavigationOptions.routeOptions.avoidTunnels);
                }

                // Fill the truck dimension fields from the stored truck
                if (mNavigationOptions.truck.height != null) {
                    mBinding.truckHeight.setText(String.valueOf(mNavigationOptions.truck.height));
                }
                if (mNavigationOptions.truck.length != null) {
                    mBinding.truckLength.setText(String.valueOf(mNavigationOptions.truck.length));
                }
                if (mNavigationOptions.truck.limitedWeight != null) {
                    // Weights are shown rounded to whole numbers, so 12.6 appears as "13". Height,
                    // length and width are shown as plain floats, so 4.0 appears as "4.0".
                    mBinding.truckWeight
                            .setText(String.valueOf(Math.round(mNavigationOptions.truck.limitedWeight)));
                }
                if (mNavigationOptions.truck.weightPerAxle != null) {
                    mBinding.weightPerAxle
                            .setText(String.valueOf(Math.round(mNavigationOptions.truck.weightPerAxle)));
                }
                if (mNavigationOptions.truck.width != null) {
                    mBinding.truckWidth.setText(String.valueOf(mNavigationOptions.truck.width));
                }
                // Set selections in each spinner to match the stored value

                // First Trailer Count
                String trailerCountString = "";
                // A null count stays as the empty string. indexOf then finds no match and returns
                // -1.
                if (mNavigationOptions.truck.trailerCount != null) {
                    trailerCountString = mNavigationOptions.truck.trailerCount.toString();
                }
                List<String> trailerCountValues =
                        Arrays.asList(getResources().getStringArray(R.array.trailer_count_values));
                int trailerCountIndex = trailerCountValues.indexOf(trailerCountString);
                // This selection uses the plain trailer values. setTrailerCountAdapter at the end
                // of this block replaces the adapter and selection to fit the stored truck type.
                mBinding.trailerCount.setSelection(trailerCountIndex);

                // Next Hazardous Types
                Set<String> hazardousTypes;
                if (mNavigationOptions.truck.hazardousTypes != null) {
                    // The stored array is turned into a set so the loop below can test membership
                    // quickly.
                    hazardousTypes = new HashSet<>(Arrays.asList(mNavigationOptions.truck.hazardousTypes));
                } else {
                    hazardousTypes = new HashSet<>();
                }
                String[] hazardousValues = getResources().getStringArray(R.array.hazardous_values);
                // A TreeMap returns its keys in sorted string order, not in resource array order,
                // and each key maps to whether that type was stored.
                TreeMap<String, Boolean> hazardousMap = new TreeMap<>();
                for (String hazardousValue : Arrays.asList(hazardousValues)) {
                    hazardousMap.put(hazardousValue, hazardousTypes.contains(hazardousValue));
                }
                // The listener does nothing; handleDone reads the selection directly with
                // getSelectedItems.
                mBinding.hazardous.setItems(hazardousMap, new MultiSpinner.MultiSpinnerListener() {
                    @Override
                    public void onItemsSelected(boolean[] selected) {
                    }
                });

                // Map Mode Spinner
                String mapModeString = mNavigationOptions.mapMode.name();
                int mapModeIndex = Arrays.asList(getResources()
                        .getStringArray(R.array.map_mode_values))
                        .indexOf(mapModeString);
                mBinding.mapMode.setSelection(mapModeIndex);

                // Tunnel Category Spinner
                String tunnelCategoryString = mNavigationOptions.truck.tunnelCategory;
                // The stored strings are matched against the value arrays. The matching index
                // selects the entry in the parallel label adapter.
                int tunnelCategoryIndex = Arrays.asList(getResources()
                        .getStringArray(R.array.tunnel_category_values))
                        .indexOf(tunnelCategoryString);
                mBinding.tunnelCategory.setSelection(tunnelCategoryIndex);

                // Truck Type Spinner
                String truckTypeString = mNavigationOptions.truck.type;
                int truckTypeIndex = Arrays.asList(getResources()
                        .getStringArray(R.array.truck_type_values))
                        .indexOf(truckTypeString);
                mBinding.truckType.setSelection(truckTypeIndex);
                // This runs after the truck type selection is set, so the trailer count choices
                // and selection match the stored type.
                setTrailerCountAdapter();
            }
        }

        mBinding.doneButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            handleDone(view);
          }
        });

        // Back presses and outside taps cannot close the dialog, so the done button is the only
        // way out and always runs handleDone.
        setCancelable(false);

        return root;
    }

    public void handleDone(View source) {
        Log.d(LOG_TAG, "handleDone()");
        // The dialog is dismissed first. The widgets stay readable through mBinding while the
        // values are copied out below.
        dismiss();

        mNavigationOptions.useSimulation = mBinding.useSimulation.isChecked();
        mNavigationOptions.showHybrid = mBinding.satelliteView.isChecked();
        mNavigationOptions.showTruckRestrictions = mBinding.showTruckAttributes.isChecked();
        mNavigationOptions.routeOptions.avoidTollRoads = mBinding.avoidTollRoads.isChecked();
        mNavigationOptions.routeOptions.avoidDirtRoads = mBinding.avoidDirtRoads.isChecked();
        mNavigationOptions.routeOptions.avoidTunnels = mBinding.avoidTunnels.isChecked();

        String heightString = mBinding.truckHeight.getText().toString();
        // An empty field clears the value to null. Text that does not parse also becomes null
        // through parseFloatOrNull.
        if (heightString != null && heightString.length() > 0) {
            mNavigationOptions.truck.height = parseFloatOrNull(heightString);
        } else {
            mNavigationOptions.truck.height = null;
        }

        String lengthString = mBinding.truckLength.getText().toString();
        if (lengthString != null && lengthString.length() > 0) {
            mNavigationOptions.truck.length = parseFloatOrNull(lengthString);
        } else {
            mNavigationOptions.truck.length = null;
        }

        String weightString = mBinding.truckWeight.getText().toString();
        if (weightString != null && weightString.length() > 0) {
            mNavigationOptions.truck.limitedWeight = parseFloatOrNull(weightString);
        } else {
            mNavigationOptions.truck.limitedWeight = null;
        }

        String weightPerAxleString = mBinding.weightPerAxle.getText().toString();
        if (weightPerAxleString != null && weightPerAxleString.length() > 0) {
            mNavigationOptions.truck.weightPerAxle = parseFloatOrNull(weightPerAxleString);
        } else {
            mNavigationOptions.truck.weightPerAxle = null;
        }

        String widthString = mBinding.truckWidth.getText().toString();
        if (widthString != null && widthString.length() > 0) {
            mNavigationOptions.truck.width = parseFloatOrNull(widthString);
        } else {
            mNavigationOptions.truck.width = null;
        }

        // This replaces the stored hazardous types with whatever the multi-spinner reports as
        // selected.
        mNavigationOptions.truck.hazardousTypes = mBinding.hazardous.getSelectedItems();

        // Map Mode Spinner
        int mapModeIndex = mBinding.mapMode.getSelectedItemPosition();
        // The selected position indexes the value array parallel to the labels, and MapMode.create
        // turns the string into the enum.
        String mapMode = Arrays.asList(getResources().getStringArray(R.array.map_mode_values)).get(mapModeIndex);
        mNavigationOptions.mapMode = NavigationOptions.MapMode.create(mapMode);

        // Tunnel Category Spinner
        int tunnelCategoryIndex = mBinding.tunnelCategory.getSelectedItemPosition();
        // Position 0 leaves the stored tunnel category unchanged. For example, index 2 writes
        // tunnel_category_values[2], while index 0 writes nothing.
        if (tunnelCategoryIndex > 0) {
            String tunnelCategoryValue =
                    Arrays.asList(getResources().getStringArray(R.array.tunnel_category_values)).get
                            (tunnelCategoryIndex);
            mNavigationOptions.truck.tunnelCategory = tunnelCategoryValue;
        }

        // Truck Type Spinner
        int truckTypeIndex = mBinding.truckType.getSelectedItemPosition();
        // Position 0 leaves the stored truck type unchanged, the same as for tunnel category.
        if (truckTypeIndex > 0) {
            String truckTypeValue =
                    Arrays.asList(getResources().getStringArray(R.array.truck_type_values)).get(truckTypeIndex);
            mNavigationOptions.truck.type = truckTypeValue;
        }

        // Tractor + Trailer Spinner
        // The selected value is a string that is stored as an int
        String trailerCountValue;
        int trailerCountIndex = mBinding.trailerCount.getSelectedItemPosition();
        // This tests the type just written above, so it picks the same value array as the adapter
        // setTrailerCountAdapter installed for the current type.
        if ("tractor_truck".equals(mNavigationOptions.truck.type)) {
            // Load tractor + trailer values
            trailerCountValue =
                    Arrays.asList(
                        getResources().getStringArray(R.array.tractor_trailer_count_values))
                    .get(trailerCountIndex);
        } else {
            // Load simple trailer count values
            trailerCountValue =
                    Arrays.asList(
                        getResources().getStringArray(R.array.trailer_count_values))
                    .get(trailerCountIndex);
        }
        try {
            // For example, "2" becomes 2. If parsing fails, a warning is logged and the previous
            // trailerCount is kept.
            int tractorTrailerCount = Integer.parseInt(trailerCountValue);
            mNavigationOptions.truck.trailerCount = tractorTrailerCount;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to convert trailer count to int: " + e.getMessage());
        }

        // The edited object goes to the callback only when one was registered; otherwise the edits
        // stay only in mNavigationOptions.
        if (mCallback != null) {
            mCallback.onRouteOptionsFinished(mNavigationOptions);
        } else {
            Log.d(LOG_TAG, "RouteOptionsCallback is null");
        }
    }

    /**
     * Returns the parsed Float, or null with a warning when parsing fails. For example, "3.5"
     * gives 3.5f and "abc" gives null.
     */
    private Float parseFloatOrNull(String value) {
        try {
            return Float.valueOf(value);
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, "Failed to convert value to float: " + e.getMessage());
            return null;
        }
    }

    /**
     * Rebuilds the trailer count spinner for the truck type currently selected, then selects the
     * stored trailer count within that list.
     */
    private void setTrailerCountAdapter() {
        // Find the currently selected truck type
        int truckTypeIndex = mBinding.truckType.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, and this is treated as
        // position 0.
        if (truckTypeIndex < 0) {
            truckTypeIndex = 0;
        }
        String truckTypeValue =
                Arrays.asList(getResources().getStringArray(R.array.truck_type_values)).get(truckTypeIndex);
        // Position 0 keeps the stored type, as handleDone does.
        if (truckTypeIndex == 0) {
            truckTypeValue = mNavigationOptions.truck.type;
        }

        // Set the trailer count adapter based on the truck type
        ArrayAdapter<CharSequence> trailerCountAdapter;
        // Tractor trucks use their own label array, and the value array chosen below must be the
        // matching one.
        if ("tractor_truck".equals(truckTypeValue)) {
            trailerCountAdapter = ArrayAdapter
                    .createFromResource(getActivity(), R.array.tractor_trailer_count_labels,
                            R.layout.list_item_nav_spinner);
        } else {
            trailerCountAdapter = ArrayAdapter
                    .createFromResource(getActivity(), R.array.trailer_count_labels, R.layout.list_item_nav_spinner);
        }
        trailerCountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBinding.trailerCount.setAdapter(trailerCountAdapter);

        // Find the currently selected trailer count
        String trailerCountString = "";
        if (mNavigationOptions.truck.trailerCount != null) {
            // The stored count is looked up as text, so 2 is searched for as "2".
            trailerCountString = mNavigationOptions.truck.trailerCount.toString();
        }
        int trailerCountIndex = 0;
        if ("tractor_truck".equals(truckTypeValue)) {
            List<String> tractorTrailerCountValues =
                    Arrays.asList(getResources().getStringArray(R.array.tractor_trailer_count_values));
            trailerCountIndex = tractorTrailerCountValues.indexOf(trailerCountString);
        } else {
            List<String> trailerCountValues =
                    Arrays.asList(getResources().getStringArray(R.array.trailer_count_values));
            trailerCountIndex = trailerCountValues.indexOf(trailerCountString);
        }
        // A count missing from the current value array, including an empty one, falls back to
        // position 0.
        if (trailerCountIndex < 0) {
            // The stored trailer count is not among the available choices for this truck type
            trailerCountIndex = 0;
        }
        mBinding.trailerCount.setSelection(trailerCountIndex);
    }

    /**
     * Implemented by the host to receive the options that handleDone edits in place.
     */
    public interface RouteOptionsCallback {
        void onRouteOptionsFinished(NavigationOptions options);
    }
}
