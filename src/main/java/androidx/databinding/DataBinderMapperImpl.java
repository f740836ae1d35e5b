package androidx.databinding;

import android.view.View;

import com.tordevio.app.R;
import com.tordevio.app.databinding.ActivityLoadWorkBindingImpl;
import com.tordevio.app.databinding.ActivityNavBindingImpl;
import com.tordevio.app.databinding.ActivitySettingsBindingImpl;
import com.tordevio.app.databinding.DialogRouteOptionsBindingImpl;
import com.tordevio.app.databinding.TripPlannerHosBindingImpl;
import com.tordevio.app.databinding.TripPlannerMapBindingImpl;

/**
 * The mapper that DataBindingUtil instantiates by this name: from a layout id and the root view's
 * layout tag to the hand-written binding class of that layout (the data-binding compiler is not
 * run). The layouts carry the tags that the bindings' mapBindings read.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (layoutId == R.layout.activity_load_work && "layout/activity_load_work_0".equals(tag)) {
            return new ActivityLoadWorkBindingImpl(component, view);
        }
        if (layoutId == R.layout.activity_nav && "layout/activity_nav_0".equals(tag)) {
            return new ActivityNavBindingImpl(component, view);
        }
        if (layoutId == R.layout.activity_settings && "layout/activity_settings_0".equals(tag)) {
            return new ActivitySettingsBindingImpl(component, view);
        }
        if (layoutId == R.layout.dialog_route_options && "layout/dialog_route_options_0".equals(tag)) {
            return new DialogRouteOptionsBindingImpl(component, view);
        }
        if (layoutId == R.layout.trip_planner_map && "layout/trip_planner_map_0".equals(tag)) {
            return new TripPlannerMapBindingImpl(component, view);
        }
        if (layoutId == R.layout.trip_planner_hos && "layout/trip_planner_hos_0".equals(tag)) {
            return new TripPlannerHosBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no layout of this app has a <merge> root
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/activity_load_work_0": return R.layout.activity_load_work;
            case "layout/activity_nav_0": return R.layout.activity_nav;
            case "layout/activity_settings_0": return R.layout.activity_settings;
            case "layout/dialog_route_options_0": return R.layout.dialog_route_options;
            case "layout/trip_planner_map_0": return R.layout.trip_planner_map;
            case "layout/trip_planner_hos_0": return R.layout.trip_planner_hos;
            default: return 0;
        }
    }

    @Override
    public String convertBrIdToString(int localId) {
        // the layouts declare no variables; BR has only _all (0)
        return localId == 0 ? "_all" : null;
    }
}
