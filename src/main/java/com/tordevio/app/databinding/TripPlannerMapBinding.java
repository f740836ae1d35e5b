/*
 * Declares typed access to the views of the trip planner map layout and the factories that create
 * or attach it. Each public field holds one view from that layout, or the binding of the included
 * hours bar, and the constructor fixes them all once. Every inflate and bind overload ends in
 * ViewDataBinding with layout R.layout.trip_planner_map; the overloads that take no component pass
 * DataBindingUtil's default one. The concrete subclass supplies the view lookup and the rebinding
 * behaviour.
 */
package com.tordevio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.tordevio.app.R;
import com.tordevio.sdk.util.view.ColoredProgressBar;

public abstract class TripPlannerMapBinding extends ViewDataBinding {
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final ColoredProgressBar loadWorkProgress;

  @NonNull
  public final FrameLayout mapContainer;

  @NonNull
  public final TextView poiAddress;

  @NonNull
  public final RelativeLayout poiInfo;

  @NonNull
  public final ImageView poiInfoCancel;

  @NonNull
  public final Button poiInfoNavigate;

  @NonNull
  public final TextView poiName;

  @NonNull
  public final ScrollView poiScroll;

  @NonNull
  public final RelativeLayout poiTopContainer;

  @NonNull
  public final ColoredProgressBar routeProgress;

  @NonNull
  public final Button routeToStop;

  /**
   * Binding of the included hours bar layout rather than a plain view; its changes reach this
   * binding because the constructor registers it as contained.
   */
  @NonNull
  public final TripPlannerHosBinding workHosBar;

  @NonNull
  public final RelativeLayout workOverviewBar;

  @NonNull
  public final TextView workOverviewText;

  /**
   * Subclasses pass each view already found in the inflated hierarchy, and _localFieldCount tells
   * the base class how many observed fields to track. The included hours bar is the only one.
   */
  protected TripPlannerMapBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CoordinatorLayout coordinatorLayout, ColoredProgressBar loadWorkProgress,
      FrameLayout mapContainer, TextView poiAddress, RelativeLayout poiInfo, ImageView poiInfoCancel,
      Button poiInfoNavigate, TextView poiName, ScrollView poiScroll, RelativeLayout poiTopContainer,
      ColoredProgressBar routeProgress, Button routeToStop, TripPlannerHosBinding workHosBar,
      RelativeLayout workOverviewBar, TextView workOverviewText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.coordinatorLayout = coordinatorLayout;
    this.loadWorkProgress = loadWorkProgress;
    this.mapContainer = mapContainer;
    this.poiAddress = poiAddress;
    this.poiInfo = poiInfo;
    this.poiInfoCancel = poiInfoCancel;
    this.poiInfoNavigate = poiInfoNavigate;
    this.poiName = poiName;
    this.poiScroll = poiScroll;
    this.poiTopContainer = poiTopContainer;
    this.routeProgress = routeProgress;
    this.routeToStop = routeToStop;
    this.workHosBar = workHosBar;
    // Registers the nested binding, so its pending bindings and change notifications pass through
    // this binding. It must run after workHosBar is assigned, because it reads the field.
    setContainedBinding(this.workHosBar);
    this.workOverviewBar = workOverviewBar;
    this.workOverviewText = workOverviewText;
  }

  /**
   * The parent is used for layout parameters, and attachToRoot decides whether the inflated view
   * is also added to it.
   */
  @NonNull
  public static TripPlannerMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TripPlannerMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<TripPlannerMapBinding>inflateInternal(inflater, R.layout.trip_planner_map, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the root's layout parameters do not come
   * from any container.
   */
  @NonNull
  public static TripPlannerMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TripPlannerMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<TripPlannerMapBinding>inflateInternal(inflater, R.layout.trip_planner_map, null, false, component);
  }

  /**
   * Wraps a view hierarchy that was already inflated from trip_planner_map instead of inflating a
   * new one.
   */
  public static TripPlannerMapBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TripPlannerMapBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the layout produces this binding type.
    return (TripPlannerMapBinding)bind(component, view, R.layout.trip_planner_map);
  }
}
