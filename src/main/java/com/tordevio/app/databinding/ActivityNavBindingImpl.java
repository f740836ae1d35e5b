/*
 * Binds the navigation screen's layout to the view fields of ActivityNavBinding. At construction,
 * mapBindings walks the root view and fills a 34-slot array, and the private constructor casts
 * those slots into the base class's fields. The layout has no variables or observed fields, so the
 * rebind cycle only tracks a dirty flag: invalidateAll sets it and requests a rebind,
 * executeBindings clears it, and hasPendingBindings reports whether it is still set.
 */
package com.tordevio.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ActivityNavBindingImpl extends ActivityNavBinding  {

    /**
     * Null tells mapBindings there are no included layouts to bind separately.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view id to its slot in the array that mapBindings returns; the slots run 1 to 33
     * without gaps or repeats, matching the array size of 34.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root, found by its layout tag; the views below are found by id.
        sViewsWithIds = new android.util.SparseIntArray();
        // destination_container takes slot 1, so bindings[1] becomes the base constructor's fourth
        // view argument, after compass, coordinator layout and road name.
        sViewsWithIds.put(com.tordevio.app.R.id.destination_container, 1);
        sViewsWithIds.put(com.tordevio.app.R.id.destination_input, 2);
        sViewsWithIds.put(com.tordevio.app.R.id.destination_submit, 3);
        sViewsWithIds.put(com.tordevio.app.R.id.maneuver_container, 4);
        sViewsWithIds.put(com.tordevio.app.R.id.maneuver_icon, 5);
        sViewsWithIds.put(com.tordevio.app.R.id.maneuver_distance, 6);
        sViewsWithIds.put(com.tordevio.app.R.id.maneuver_text, 7);
        sViewsWithIds.put(com.tordevio.app.R.id.road_icon, 8);
        sViewsWithIds.put(com.tordevio.app.R.id.lane_info, 9);
        sViewsWithIds.put(com.tordevio.app.R.id.route_progress, 10);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_info, 11);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_name, 12);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_info_cancel, 13);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_address, 14);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_info_navigate, 15);
        sViewsWithIds.put(com.tordevio.app.R.id.navigation_container, 16);
        sViewsWithIds.put(com.tordevio.app.R.id.start_text, 17);
        sViewsWithIds.put(com.tordevio.app.R.id.end_text, 18);
        sViewsWithIds.put(com.tordevio.app.R.id.route_summary_dist, 19);
        sViewsWithIds.put(com.tordevio.app.R.id.route_summary_time, 20);
        sViewsWithIds.put(com.tordevio.app.R.id.route_summary_traffic, 21);
        sViewsWithIds.put(com.tordevio.app.R.id.options_container, 22);
        sViewsWithIds.put(com.tordevio.app.R.id.icon_restrictions, 23);
        sViewsWithIds.put(com.tordevio.app.R.id.restrictions_text, 24);
        sViewsWithIds.put(com.tordevio.app.R.id.start_navigation_container, 25);
        sViewsWithIds.put(com.tordevio.app.R.id.start_navigation, 26);
        sViewsWithIds.put(com.tordevio.app.R.id.navigation_bottom_container, 27);
        sViewsWithIds.put(com.tordevio.app.R.id.speed_info_container, 28);
        sViewsWithIds.put(com.tordevio.app.R.id.current_road_name, 29);
        sViewsWithIds.put(com.tordevio.app.R.id.eta, 30);
        sViewsWithIds.put(com.tordevio.app.R.id.speaker, 31);
        sViewsWithIds.put(com.tordevio.app.R.id.compass, 32);
        // coordinator_layout holds the highest slot, 33; an id added after it needs the 34 in the
        // public constructor raised too, or filling its slot would overrun the array.
        sViewsWithIds.put(com.tordevio.app.R.id.coordinator_layout, 33);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    /**
     * mapBindings runs as an argument of this(...), so the array exists before any field is
     * assigned; root must be the inflated root of this layout.
     */
    public ActivityNavBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 34, sIncludes, sViewsWithIds));
    }
    /**
     * The casts follow the order of the base constructor's parameters, not slot order, so
     * bindings[32] (compass) comes first. A view whose class differs from its cast throws
     * ClassCastException here. The 0 is the count of observed local fields, of which there are
     * none.
     */
    private ActivityNavBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.tordevio.app.navigation.CompassView) bindings[32]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[33]
            , (android.widget.TextView) bindings[29]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.AutoCompleteTextView) bindings[2]
            , (android.widget.Button) bindings[3]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[30]
            , (android.widget.ImageView) bindings[23]
            , (com.tordevio.app.navigation.LaneInfoView) bindings[9]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[7]
            , (android.widget.LinearLayout) bindings[27]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.TextView) bindings[14]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.Button) bindings[15]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[24]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ProgressBar) bindings[10]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.ImageView) bindings[31]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.Button) bindings[26]
            , (android.widget.LinearLayout) bindings[25]
            , (android.widget.TextView) bindings[17]
            );
        // The cast requires the layout's root element to be a FrameLayout.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Clears the tags that mapBindings read to find these views.
        this.mboundView0.setTag(null);
        // Tags the root with this binding so it can be looked up again from the view.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Only bit 0 exists as a flag; it is written under the same instance lock that
     * hasPendingBindings and executeBindings take, then a rebind is scheduled.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Any nonzero value counts as pending, including the all-ones initial value, until
     * executeBindings has run.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts any variable id, stores nothing and returns true.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // this layout declares no variables
        return true;
    }

    /**
     * Nothing is observed, so no change notification ever marks this binding dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * With no bound values, a rebind consists only of clearing the flag.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
