/*
 * Holds typed references to the views of the load-work layout; each is set once in the constructor
 * and is final afterwards. mapSection is not a view but the binding of an included layout, and the
 * constructor registers it with setContainedBinding, which ties it to this binding.
 */
package com.tordevio.app.databinding;

import android.view.View;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding base class for R.layout.activity_load_work. Each public field is one view with an id, and
 * the subclass supplies all of them through the constructor.
 */
public abstract class ActivityLoadWorkBinding extends ViewDataBinding {
  @NonNull
  public final Button animationButton;

  @NonNull
  public final LinearLayout detailsLayer;

  @NonNull
  public final View detailsSpacer;

  @NonNull
  public final FrameLayout loadDetailContainer;

  @NonNull
  public final LinearLayout mapLayer;

  /**
   * Binding of the included trip_planner_map layout, so its views are reached through this object.
   */
  @NonNull
  public final TripPlannerMapBinding mapSection;

  @NonNull
  public final View mapSpacer;

  /**
   * The view arguments follow the fields in alphabetical order; _localFieldCount is how many
   * fields this binding observes, and the subclass passes 1, for mapSection.
   */
  protected ActivityLoadWorkBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button animationButton, LinearLayout detailsLayer, View detailsSpacer, FrameLayout loadDetailContainer, LinearLayout mapLayer, TripPlannerMapBinding mapSection, View mapSpacer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.animationButton = animationButton;
    this.detailsLayer = detailsLayer;
    this.detailsSpacer = detailsSpacer;
    this.loadDetailContainer = loadDetailContainer;
    this.mapLayer = mapLayer;
    this.mapSection = mapSection;
    setContainedBinding(this.mapSection);
    this.mapSpacer = mapSpacer;
  }
}
