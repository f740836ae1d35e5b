/*
 * Concrete binding for the trip planner map layout. It finds the views by tag and id, forwards
 * them to the abstract binding, and relays rebinding to the included hours bar. The layout has no
 * variables of its own. The only state it tracks is a dirty-flag word: bit 0x1 is set when the
 * included binding reports a full change, and bit 0x2 is set on a full invalidate. invalidateAll,
 * onFieldChange and executeBindings read and write that word under this object's lock, and
 * executeBindings then runs the included binding's pending work.
 */
package com.tordevio.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class TripPlannerMapBindingImpl extends TripPlannerMapBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The 16 slots match the size of the bindings array passed to mapBindings. Slot 0 is the
        // root, slot 1 the overview bar, slot 2 the included hours bar, and slots 3 to 15 the
        // views listed by id below.
        sIncludes = new ViewDataBinding.IncludedLayouts(16);
        // Inside the view at slot 1, the include of trip_planner_hos fills slot 2 with that
        // layout's binding, not a raw view.
        sIncludes.setIncludes(1, 
            new String[] {"trip_planner_hos"},
            new int[] {2},
            new int[] {com.tordevio.app.R.layout.trip_planner_hos});
        // Maps each view id to its slot, so mapBindings can place views that have an id but no
        // binding tag.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.tordevio.app.R.id.map_container, 3);
        sViewsWithIds.put(com.tordevio.app.R.id.load_work_progress, 4);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_info, 5);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_top_container, 6);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_name, 7);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_info_cancel, 8);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_scroll, 9);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_address, 10);
        sViewsWithIds.put(com.tordevio.app.R.id.poi_info_navigate, 11);
        sViewsWithIds.put(com.tordevio.app.R.id.coordinator_layout, 12);
        sViewsWithIds.put(com.tordevio.app.R.id.route_progress, 13);
        sViewsWithIds.put(com.tordevio.app.R.id.work_overview_text, 14);
        sViewsWithIds.put(com.tordevio.app.R.id.route_to_stop, 15);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    /**
     * mapBindings walks the root once and returns an array indexed by the slot numbers declared
     * above.
     */
    public TripPlannerMapBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private TripPlannerMapBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the slot chosen in the static tables, for example slot 12 for the
        // coordinator layout and slot 2 for the included binding. The 1 is the count of observed
        // local fields, and local field 0 is the hours bar.
        super(bindingComponent, root, 1
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[12]
            , (com.tordevio.sdk.util.view.ColoredProgressBar) bindings[4]
            , (android.widget.FrameLayout) bindings[3]
            , (android.widget.TextView) bindings[10]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.Button) bindings[11]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ScrollView) bindings[9]
            , (android.widget.RelativeLayout) bindings[6]
            , (com.tordevio.sdk.util.view.ColoredProgressBar) bindings[13]
            , (android.widget.Button) bindings[15]
            , (com.tordevio.app.databinding.TripPlannerHosBinding) bindings[2]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.TextView) bindings[14]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Views at slots 0 and 1 were located by their layout tags. Clearing the tags leaves them
        // free for other uses once the lookup is done.
        this.mboundView0.setTag(null);
        this.workOverviewBar.setTag(null);
        // Stores this binding on the root, so a later bind call on the same view can find it.
        setRootTag(root);
        // Schedules the first binding pass. Before this, the field initializer marks every flag
        // dirty, and this call narrows the word to 0x2.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the invalidate-all flag, which replaces any other pending bits.
                mDirtyFlags = 0x2L;
        }
        // Cascades the invalidation, so the included layout also rebinds on the next pass.
        workHosBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending means either this binding has dirty bits or the included hours bar still has
            // work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (workHosBar.hasPendingBindings()) {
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
        // The included binding receives the same owner, so any lifecycle-aware data in it updates
        // with the host.
        workHosBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the contained hours bar binding registered in the base constructor. Any
        // other id is ignored and returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeWorkHosBar((com.tordevio.app.databinding.TripPlannerHosBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeWorkHosBar(com.tordevio.app.databinding.TripPlannerHosBinding WorkHosBar, int fieldId) {
        // field id 0 means all fields changed
        if (fieldId == 0) {
            synchronized(this) {
                    // Sets bit 0x1, recording that the hours bar changed. Returning true asks the
                    // base class to schedule a rebind.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes a snapshot of the flags and clears them under the lock. A change that arrives
            // during the pass sets fresh bits and triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The layout binds no expressions of its own, so the pass only runs the included binding.
        executeBindingsOn(workHosBar);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): workHosBar
        flag 1 (0x2L): null
    flag mapping end*/
}
