/*
 * Holds typed, final references to the 33 views of the navigation screen layout, among them the
 * custom CompassView and LaneInfoView. A subclass finds the views and hands every one to the
 * single constructor, which stores each in its field. No view here is an included binding, so
 * unlike the load-work binding nothing is registered with setContainedBinding.
 */
package com.tordevio.app.databinding;

import android.view.View;

import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.tordevio.app.navigation.CompassView;
import com.tordevio.app.navigation.LaneInfoView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding base class for R.layout.activity_nav. Each public field is one view with an id, and
 * the subclass supplies all of them through the constructor.
 */
public abstract class ActivityNavBinding extends ViewDataBinding {
  /**
   * Typed as CompassView, so callers can use that class's own methods without a cast.
   */
  @NonNull
  public final CompassView compass;

  /**
   * A CoordinatorLayout, which places its children and runs the behaviors attached to them.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final TextView currentRoadName;

  @NonNull
  public final LinearLayout destinationContainer;

  /**
   * An AutoCompleteTextView, which shows suggestions from whatever adapter is set on it.
   */
  @NonNull
  public final AutoCompleteTextView destinationInput;

  @NonNull
  public final Button destinationSubmit;

  @NonNull
  public final TextView endText;

  @NonNull
  public final TextView eta;

  @NonNull
  public final ImageView iconRestrictions;

  @NonNull
  public final LaneInfoView laneInfo;

  @NonNull
  public final LinearLayout maneuverContainer;

  @NonNull
  public final TextView maneuverDistance;

  @NonNull
  public final ImageView maneuverIcon;

  @NonNull
  public final TextView maneuverText;

  @NonNull
  public final LinearLayout navigationBottomContainer;

  @NonNull
  public final LinearLayout navigationContainer;

  @NonNull
  public final LinearLayout optionsContainer;

  @NonNull
  public final TextView poiAddress;

  @NonNull
  public final LinearLayout poiInfo;

  @NonNull
  public final ImageView poiInfoCancel;

  @NonNull
  public final Button poiInfoNavigate;

  @NonNull
  public final TextView poiName;

  @NonNull
  public final TextView restrictionsText;

  @NonNull
  public final ImageView roadIcon;

  /**
   * A ProgressBar; its range and value are set by whoever uses the binding.
   */
  @NonNull
  public final ProgressBar routeProgress;

  @NonNull
  public final TextView routeSummaryDist;

  @NonNull
  public final TextView routeSummaryTime;

  @NonNull
  public final TextView routeSummaryTraffic;

  @NonNull
  public final ImageView speaker;

  @NonNull
  public final LinearLayout speedInfoContainer;

  @NonNull
  public final Button startNavigation;

  @NonNull
  public final LinearLayout startNavigationContainer;

  @NonNull
  public final TextView startText;

  /**
   * The view arguments follow the fields in alphabetical order. Many neighbours share a type, such
   * as the TextViews currentRoadName, endText and eta, so swapping two of them still compiles but
   * binds the wrong view to a field.
   */
  protected ActivityNavBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CompassView compass, CoordinatorLayout coordinatorLayout, TextView currentRoadName, LinearLayout destinationContainer, AutoCompleteTextView destinationInput, Button destinationSubmit, TextView endText, TextView eta, ImageView iconRestrictions, LaneInfoView laneInfo, LinearLayout maneuverContainer, TextView maneuverDistance, ImageView maneuverIcon, TextView maneuverText, LinearLayout navigationBottomContainer, LinearLayout navigationContainer, LinearLayout optionsContainer, TextView poiAddress, LinearLayout poiInfo, ImageView poiInfoCancel, Button poiInfoNavigate, TextView poiName, TextView restrictionsText, ImageView roadIcon, ProgressBar routeProgress, TextView routeSummaryDist, TextView routeSummaryTime, TextView routeSummaryTraffic, ImageView speaker, LinearLayout speedInfoContainer, Button startNavigation, LinearLayout startNavigationContainer, TextView startText) {
    // The base class receives the root view and the observed field count before any field is
    // stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.compass = compass;
    this.coordinatorLayout = coordinatorLayout;
    this.currentRoadName = currentRoadName;
    this.destinationContainer = destinationContainer;
    this.destinationInput = destinationInput;
    this.destinationSubmit = destinationSubmit;
    this.endText = endText;
    this.eta = eta;
    this.iconRestrictions = iconRestrictions;
    this.laneInfo = laneInfo;
    this.maneuverContainer = maneuverContainer;
    this.maneuverDistance = maneuverDistance;
    this.maneuverIcon = maneuverIcon;
    this.maneuverText = maneuverText;
    this.navigationBottomContainer = navigationBottomContainer;
    this.navigationContainer = navigationContainer;
    this.optionsContainer = optionsContainer;
    this.poiAddress = poiAddress;
    this.poiInfo = poiInfo;
    this.poiInfoCancel = poiInfoCancel;
    this.poiInfoNavigate = poiInfoNavigate;
    this.poiName = poiName;
    this.restrictionsText = restrictionsText;
    this.roadIcon = roadIcon;
    this.routeProgress = routeProgress;
    this.routeSummaryDist = routeSummaryDist;
    this.routeSummaryTime = routeSummaryTime;
    this.routeSummaryTraffic = routeSummaryTraffic;
    this.speaker = speaker;
    this.speedInfoContainer = speedInfoContainer;
    this.startNavigation = startNavigation;
    this.startNavigationContainer = startNavigationContainer;
    this.startText = startText;
  }
}
