/*
 * Wires the trip_planner_hos layout into its binding. mapBindings fills an 8-slot array, with the
 * root in slot 0 and seven ids in slots 1 to 7, and the private constructor casts the slots into
 * the base fields. A single dirty flag drives a rebind cycle that has nothing to bind.
 */
package com.tordevio.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class TripPlannerHosBindingImpl extends TripPlannerHosBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Seven ids fill slots 1 to 7; adding one means raising the array size of 8 in the public
     * constructor as well.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root, found by its layout tag; the views below are found by id.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.tordevio.app.R.id.container_start_time, 1);
        sViewsWithIds.put(com.tordevio.app.R.id.summary_start_time, 2);
        sViewsWithIds.put(com.tordevio.app.R.id.summary_start_from, 3);
        sViewsWithIds.put(com.tordevio.app.R.id.work_hos_container, 4);
        sViewsWithIds.put(com.tordevio.app.R.id.hos_summary, 5);
        sViewsWithIds.put(com.tordevio.app.R.id.summary_hos, 6);
        sViewsWithIds.put(com.tordevio.app.R.id.show_hos_button, 7);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public TripPlannerHosBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    /**
     * Arguments follow the base class's alphabetical parameters, so summaryStartFrom takes
     * bindings[3] and summaryStartTime takes bindings[2], matching summary_start_from and
     * summary_start_time in the map.
     */
    private TripPlannerHosBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.Button) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[4]
            );
        // The root in slot 0 must be a LinearLayout, or this cast throws.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tags that mapBindings read to find these views.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first rebind, so hasPendingBindings returns true until it runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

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
     * Returns true for any id without storing anything.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // this layout declares no variables
        return true;
    }

    /**
     * Always false, because nothing is observed that could need a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
