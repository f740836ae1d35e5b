/*
 * Builds the route options dialog's binding. mapBindings fills a 20-slot array from the inflated
 * root, with the root in slot 0 and 19 ids in slots 1 to 19, and the private constructor casts
 * each slot into its base field. There are no variables or observed fields, so the only state is a
 * dirty flag that invalidateAll sets and executeBindings clears.
 */
package com.tordevio.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class DialogRouteOptionsBindingImpl extends DialogRouteOptionsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Slots follow the views' layout order, while the base constructor takes fields
     * alphabetically, which is why the casts below jump between indices.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root, found by its layout tag; the views below are found by id.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.tordevio.app.R.id.map_mode, 1);
        sViewsWithIds.put(com.tordevio.app.R.id.satellite_view, 2);
        sViewsWithIds.put(com.tordevio.app.R.id.show_truck_attributes, 3);
        sViewsWithIds.put(com.tordevio.app.R.id.avoid_toll_roads, 4);
        sViewsWithIds.put(com.tordevio.app.R.id.avoid_dirt_roads, 5);
        sViewsWithIds.put(com.tordevio.app.R.id.avoid_tunnels, 6);
        // truck_type is slot 7; in the constructor below, bindings[7] is the fourteenth view
        // argument, the field truckType.
        sViewsWithIds.put(com.tordevio.app.R.id.truck_type, 7);
        sViewsWithIds.put(com.tordevio.app.R.id.trailer_count, 8);
        sViewsWithIds.put(com.tordevio.app.R.id.truck_height, 9);
        sViewsWithIds.put(com.tordevio.app.R.id.truck_length, 10);
        sViewsWithIds.put(com.tordevio.app.R.id.truck_width, 11);
        sViewsWithIds.put(com.tordevio.app.R.id.truck_weight, 12);
        sViewsWithIds.put(com.tordevio.app.R.id.weight_per_axle, 13);
        sViewsWithIds.put(com.tordevio.app.R.id.tunnel_category, 14);
        sViewsWithIds.put(com.tordevio.app.R.id.hazardous, 15);
        sViewsWithIds.put(com.tordevio.app.R.id.debug_section_header, 16);
        sViewsWithIds.put(com.tordevio.app.R.id.simulation_layout, 17);
        sViewsWithIds.put(com.tordevio.app.R.id.use_simulation, 18);
        // done_button holds the last slot, 19, one below the array size of 20 passed to
        // mapBindings; the two change together when an id is added.
        sViewsWithIds.put(com.tordevio.app.R.id.done_button, 19);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public DialogRouteOptionsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings runs as the argument of this(...), before any field is assigned.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    /**
     * Many slots hold the same widget class, so a wrong index would still cast and bind the wrong
     * box. For example, bindings[12] precedes bindings[11] only because truckWeight sorts before
     * truckWidth.
     */
    private DialogRouteOptionsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.CheckBox) bindings[5]
            , (android.widget.CheckBox) bindings[4]
            , (android.widget.CheckBox) bindings[6]
            , (android.widget.TextView) bindings[16]
            , (android.widget.Button) bindings[19]
            , (com.tordevio.app.navigation.MultiSpinner) bindings[15]
            , (android.widget.Spinner) bindings[1]
            , (android.widget.CheckBox) bindings[2]
            , (android.widget.CheckBox) bindings[3]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.Spinner) bindings[8]
            , (android.widget.EditText) bindings[9]
            , (android.widget.EditText) bindings[10]
            , (android.widget.Spinner) bindings[7]
            , (android.widget.EditText) bindings[12]
            , (android.widget.EditText) bindings[11]
            , (android.widget.Spinner) bindings[14]
            , (android.widget.CheckBox) bindings[18]
            , (android.widget.EditText) bindings[13]
            );
        // The dialog layout's root must be a ScrollView for this cast to succeed.
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        // Clears the tags that mapBindings read to find these views.
        this.mboundView0.setTag(null);
        // Lets the binding be found again from its root view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * True from construction until a rebind has cleared the flag.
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // this layout declares no variables
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Clearing the flag is the whole rebind, since no view takes a bound value.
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
