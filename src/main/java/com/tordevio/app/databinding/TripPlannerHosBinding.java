/*
 * Exposes the seven views of the trip_planner_hos layout as public final fields, assigned once by
 * the subclass and never rebound.
 */
package com.tordevio.app.databinding;

import android.view.View;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding base class for R.layout.trip_planner_hos. Each public field is one view with an id, and
 * the subclass supplies all of them through the constructor.
 */
public abstract class TripPlannerHosBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout containerStartTime;

  @NonNull
  public final LinearLayout hosSummary;

  @NonNull
  public final Button showHosButton;

  @NonNull
  public final TextView summaryHos;

  @NonNull
  public final TextView summaryStartFrom;

  @NonNull
  public final TextView summaryStartTime;

  @NonNull
  public final LinearLayout workHosContainer;

  /**
   * The three LinearLayout and three TextView parameters can be swapped without a compile error,
   * so the subclass passes them in this alphabetical field order.
   */
  protected TripPlannerHosBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout containerStartTime, LinearLayout hosSummary, Button showHosButton, TextView summaryHos, TextView summaryStartFrom, TextView summaryStartTime, LinearLayout workHosContainer) {
    // The subclass passes 0 here, so no observed fields are tracked.
    super(_bindingComponent, _root, _localFieldCount);
    this.containerStartTime = containerStartTime;
    this.hosSummary = hosSummary;
    this.showHosButton = showHosButton;
    this.summaryHos = summaryHos;
    this.summaryStartFrom = summaryStartFrom;
    this.summaryStartTime = summaryStartTime;
    this.workHosContainer = workHosContainer;
  }
}
