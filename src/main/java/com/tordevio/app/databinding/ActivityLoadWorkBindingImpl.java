/*
 * Fills ActivityLoadWorkBinding from an inflated view tree. The static tables give each bound
 * object a slot in an array of eight. mapBindings walks the tree once and puts the root, the
 * tagged map layer, the included map binding and the five views with ids into their slots, and the
 * private constructor casts each slot to its field. The layout has no expressions of its own, so
 * invalidation, pending checks, the lifecycle owner and execution only forward their work to
 * mapSection.
 */
package com.tordevio.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ActivityLoadWorkBindingImpl extends ActivityLoadWorkBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Eight slots: 0 is the root, 1 the map layer, 2 the included map binding, and 3 to 7 the
        // views found by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        // The trip_planner_map layout is included inside the view at slot 1, and its binding is stored
        // at slot 2.
        sIncludes.setIncludes(1, 
            new String[] {"trip_planner_map"},
            new int[] {2},
            new int[] {com.tordevio.app.R.layout.trip_planner_map});
        // Slot 0 is the root, found by its layout tag; the views below are found by id.
        sViewsWithIds = new android.util.SparseIntArray();
        // Each value is a slot index: animation_button lands in slot 7, which the constructor
        // casts to Button.
        sViewsWithIds.put(com.tordevio.app.R.id.map_spacer, 3);
        sViewsWithIds.put(com.tordevio.app.R.id.details_layer, 4);
        sViewsWithIds.put(com.tordevio.app.R.id.details_spacer, 5);
        sViewsWithIds.put(com.tordevio.app.R.id.load_detail_container, 6);
        sViewsWithIds.put(com.tordevio.app.R.id.animation_button, 7);
    }
    // views
    @NonNull
    private final androidx.drawerlayout.widget.DrawerLayout mboundView0;

    public ActivityLoadWorkBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 8 passed to mapBindings must match the slot count in the static tables.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityLoadWorkBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count; mapSection is local field 0, which onFieldChange checks
        // for.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[7]
            , (android.widget.LinearLayout) bindings[4]
            , (android.view.View) bindings[5]
            , (android.widget.FrameLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[1]
            , (com.tordevio.app.databinding.TripPlannerMapBinding) bindings[2]
            , (android.view.View) bindings[3]
            );
        // The root view in slot 0 is cast to DrawerLayout, so the layout's root must be one.
        this.mboundView0 = (androidx.drawerlayout.widget.DrawerLayout) bindings[0];
        // Clears the tags that mapBindings read to find these views.
        this.mboundView0.setTag(null);
        this.mapLayer.setTag(null);
        // Links the root view to this binding so the binding can be looked up from the view.
        setRootTag(root);
        // Marks everything dirty and schedules the first rebind, which also runs the included
        // binding.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 means "rebind all"; bit 0x1, set by onFieldChange, means mapSection
                // changed. Both can be set together, giving 0x3.
                mDirtyFlags = 0x2L;
        }
        mapSection.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Work pending in the included binding also counts as pending for this one.
        if (mapSection.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // this layout declares no variables
        return true;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the included binding observes with the same lifecycle owner as this one.
        mapSection.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is mapSection, the included layout's binding.
        if (localFieldId == 0 && fieldId == 0) {
            synchronized(this) {
                    // Sets bit 0x1; returning true tells the base class the change needs a rebind.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared under the lock before the run, so a change that arrives during the
            // run sets a fresh bit instead of being lost.
            mDirtyFlags = 0;
        }
        // No expressions of its own: binding only runs the included layout's bindings.
        executeBindingsOn(mapSection);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
