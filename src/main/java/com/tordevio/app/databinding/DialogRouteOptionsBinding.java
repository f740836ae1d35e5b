/*
 * Holds the route options dialog's 19 views as public final fields. The subclass constructor sets
 * them once and never replaces them, and callers read and change the widgets directly; nothing in
 * this class binds values to them.
 */
package com.tordevio.app.databinding;

import android.view.View;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.tordevio.app.navigation.MultiSpinner;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding base class for R.layout.dialog_route_options. Each public field is one view with an id, and
 * the subclass supplies all of them through the constructor.
 */
public abstract class DialogRouteOptionsBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox avoidDirtRoads;

  @NonNull
  public final CheckBox avoidTollRoads;

  @NonNull
  public final CheckBox avoidTunnels;

  @NonNull
  public final TextView debugSectionHeader;

  @NonNull
  public final Button doneButton;

  /**
   * The only field whose type is an app class rather than a platform widget; its cast in the
   * subclass needs the layout to use that class.
   */
  @NonNull
  public final MultiSpinner hazardous;

  @NonNull
  public final Spinner mapMode;

  @NonNull
  public final CheckBox satelliteView;

  @NonNull
  public final CheckBox showTruckAttributes;

  @NonNull
  public final LinearLayout simulationLayout;

  @NonNull
  public final Spinner trailerCount;

  @NonNull
  public final EditText truckHeight;

  @NonNull
  public final EditText truckLength;

  @NonNull
  public final Spinner truckType;

  @NonNull
  public final EditText truckWeight;

  @NonNull
  public final EditText truckWidth;

  @NonNull
  public final Spinner tunnelCategory;

  @NonNull
  public final CheckBox useSimulation;

  @NonNull
  public final EditText weightPerAxle;

  /**
   * Parameters come in alphabetical order of field name, not layout order. Several share a type
   * (six CheckBox, four Spinner, five EditText), so swapping two of one type still compiles but
   * wires the wrong view.
   */
  protected DialogRouteOptionsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox avoidDirtRoads, CheckBox avoidTollRoads, CheckBox avoidTunnels, TextView debugSectionHeader, Button doneButton, MultiSpinner hazardous, Spinner mapMode, CheckBox satelliteView, CheckBox showTruckAttributes, LinearLayout simulationLayout, Spinner trailerCount, EditText truckHeight, EditText truckLength, Spinner truckType, EditText truckWeight, EditText truckWidth, Spinner tunnelCategory, CheckBox useSimulation, EditText weightPerAxle) {
    // _localFieldCount passes to ViewDataBinding unchanged; the subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.avoidDirtRoads = avoidDirtRoads;
    this.avoidTollRoads = avoidTollRoads;
    this.avoidTunnels = avoidTunnels;
    this.debugSectionHeader = debugSectionHeader;
    this.doneButton = doneButton;
    this.hazardous = hazardous;
    this.mapMode = mapMode;
    this.satelliteView = satelliteView;
    this.showTruckAttributes = showTruckAttributes;
    this.simulationLayout = simulationLayout;
    this.trailerCount = trailerCount;
    this.truckHeight = truckHeight;
    this.truckLength = truckLength;
    this.truckType = truckType;
    this.truckWeight = truckWeight;
    this.truckWidth = truckWidth;
    this.tunnelCategory = tunnelCategory;
    this.useSimulation = useSimulation;
    this.weightPerAxle = weightPerAxle;
  }
}
