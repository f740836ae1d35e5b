package com.tordevio.app.databinding;

import android.view.View;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding base class for R.layout.activity_settings. Each public field is one view with an id, and
 * the subclass supplies all of them through the constructor.
 */
public abstract class ActivitySettingsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout outerContainer;

  @NonNull
  public final ProgressBar settingsProgress;

  @NonNull
  public final LinearLayout updateContainer;

  @NonNull
  public final TextView updateTime;

  protected ActivitySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout outerContainer, ProgressBar settingsProgress, LinearLayout updateContainer, TextView updateTime) {
    super(_bindingComponent, _root, _localFieldCount);
    this.outerContainer = outerContainer;
    this.settingsProgress = settingsProgress;
    this.updateContainer = updateContainer;
    this.updateTime = updateTime;
  }
}
