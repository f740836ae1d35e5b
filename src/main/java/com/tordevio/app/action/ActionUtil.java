/*
 * Builds a grid of action buttons inside a view's action_layout table, and switches that view
 * between three states: buttons, progress and error. addActionButtons works out the rows, pads the
 * last row with empty spaces and hands each real action to createButton. createButton styles each
 * button with rounded, state-dependent backgrounds and an optional cached icon. Its click handler
 * posts a load-changed event, builds an intent through ActionHelper, and then either asks for
 * confirmation or logs analytics and launches the intent. Workflow actions are started for a
 * result, keyed by stop number or by load, and callers use the show/hide methods to toggle the
 * three child views.
 */
package com.tordevio.app.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.loads.LoadDetailActivity;
import com.tordevio.app.loads.event.LoadChangedEvent;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.util.Action;
import com.tordevio.sdk.util.SimpleAlert;
import com.tordevio.sdk.util.res.ResourceManager;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionUtil
{
  private static final String LOG_TAG = ActionUtil.class.getName();

  public static final int ACTION_BUTTON_WAIT_TIME = 20000;

  /**
   * Add the action buttons for a list of actions as a table.
   * 
   * @param context
   *          A context for formatting and appropriate display.
   * @param view
   *          The action view to add action buttons to.
   * @param actions
   *          A list of actions to display as buttons.
   * @param resourceManager
   *          The ResourceManager to fetch the icons.
   * @param load
   *          The Load used to build the actions, used to build and perform
   *          intents.
   * @param stop
   *          The Stop used to build the actions, used to build and perform
   *          intents. If null, load is used.
   * @param numCols
   *          The number of columns of actions.
   */
  public static void addActionButtons(Context context, final View view,
      List<Action> actions, ResourceManager resourceManager, final Load load,
      final Stop stop, int numCols)
  {
    /*
     * Table layout parameters: numrows(TableRow(s)) = actions.size() / numcols +
     * ((actions.size() % numcols == 0) ? 0 : 1) table rows: evenly weighted
     * table columns: evenly weighted
     */
    float density = context.getResources().getDisplayMetrics().density;
    // 8 dp of spacing converted to pixels, so the gaps look the same on every screen density; at
    // density 2.0 this gives 16 px.
    int marginPixels = dpToPixels(density, 8);

    // screen width minus margins from activity layout
    int layoutWidth = context.getResources().getDisplayMetrics().widthPixels
        - (int) context.getResources().getDimension(
            R.dimen.activity_horizontal_margin) * 2;

    // The view must contain a TableLayout with this id, or the cast throws. Rows are appended to
    // whatever the table already holds.
    TableLayout layout = (TableLayout) view.findViewById(R.id.action_layout);

    int numButtons;
    // A null list is treated as empty, so no rows are built but the retry listener below is still
    // attached.
    if (actions == null)
    {
      numButtons = 0;
    }
    else
    {
      numButtons = actions.size();
    }
    // Ceiling division: 5 actions in 2 columns gives 5 / 2 + 1 = 3 rows. numCols must be at least
    // 1, because zero throws ArithmeticException here.
    int numRows = numButtons / numCols + ((numButtons % numCols != 0) ? 1 : 0);

    for (int i = 0; i < numRows; i++)
    {
      TableRow row = new TableRow(context);

      for (int j = 0; j < numCols; j++)
      {
        // Row-major index. With 3 columns, row 1, column 2 maps to action 1 * 3 + 2 = 5.
        int actionIndex = i * numCols + j;
        Action action;
        if (actionIndex >= numButtons)
        {
          action = new Action();
        }
        else
        {
          action = actions.get(actionIndex);
        }
        // Width 0 with weight 1 splits the row evenly between columns.
        TableRow.LayoutParams tableRowLP = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,
            1.0f);
        tableRowLP.bottomMargin = marginPixels;
        // Every column but the last gets a right margin, so there is one gap between each pair of
        // columns. A single column gets no side margin.
        if (j < numCols - 1)
        {
          tableRowLP.rightMargin = marginPixels;
        }

        View actionView;
        // Cells past the last action get an empty Space, so the final row keeps the same column
        // widths. For example, 5 actions in 2 columns leave the sixth cell blank.
        if (actionIndex >= numButtons)
        {
          actionView = new Space(context);
        }
        else
        {
          actionView = createButton(context, action, resourceManager, load,
              stop);
          // With a single column, the whole table's width is capped at 250 dp, but only when the
          // screen width minus the activity margins is wider than that. At density 3 the cap is
          // 750 px. It is the table's layout params that change, not the button's.
          if (numCols == 1)
          {
            int maxWidth = (int) (density * 250); // Set a maximum width for
                                                      // the action button of
                                                      // 250 dp, when the layout
                                                      // has the room.
            if (layoutWidth > maxWidth)
            {
              layout.getLayoutParams().width = maxWidth;
            }
          }
        }
        row.addView(actionView, tableRowLP);
      }
      layout.addView(row);
    }

    // The error view doubles as a retry control, and its listener is set even when there are no
    // actions.
    view.findViewById(R.id.action_error).setOnClickListener(
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // A stop takes precedence over the load when stamping the trigger time, and nothing is
            // stamped if both are null.
            if (stop != null)
            {
              stop.setActionTriggered(new Date());
            }
            else if (load != null)
            {
              load.setActionTriggered(new Date());
            }
            showActionProgress(view);
            Analytics.logEvent(Analytics.LoadsEvent.WORKFLOW_ACTION_RETRY);
          }
        });
  }

  /**
   * Build a single button to display an action.
   */
  private static Button createButton(final Context context,
      final Action action, ResourceManager resourceManager, final Load load,
      final Stop stop)
  {
    // densityDpi picks the icon variant and also sets the density the bitmap is drawn at.
    int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

    // Build basic button
    final boolean isDashboardWidget = context instanceof DashboardActivity;
    // Buttons are created in code, so the context's theme decides their default look before the
    // overrides below.
    final Button button = new Button(context);
    button.setCompoundDrawables(null, null, null, null);
    button.setText(action.getLabel());
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    button.setTextColor(context.getResources().getColor(
        R.color.foreground_document_widget_text));
    // Removes the theme's text transformation, so labels keep their own casing.
    button.setTransformationMethod(null);

    // Standardize colors
    final GradientDrawable colorPressed = new GradientDrawable();
    final GradientDrawable colorDisabled = new GradientDrawable();
    final GradientDrawable colorEnabled = new GradientDrawable();
    // Round corner to 3dp
    float radius = Math.round(context.getResources().getDisplayMetrics().xdpi
        / 160 * 3);
    // The radius is 3 dp, computed from the horizontal dpi and rounded; an xdpi of 320 gives 320 /
    // 160 * 3 = 6 px.
    colorPressed.setCornerRadius(radius);
    colorDisabled.setCornerRadius(radius);
    colorEnabled.setCornerRadius(radius);

    if (action.getButtonColor() != null)
    {
      // Color.parseColor throws IllegalArgumentException when the action's color string cannot be
      // parsed.
      colorEnabled.setColor(Color.parseColor(action.getButtonColor()));
    }
    else
    {
      colorEnabled.setColor(context.getResources().getColor(
          R.color.background_document_widget));
    }
    colorPressed.setColor(context.getResources().getColor(
        R.color.background_document_widget_pressed));
    colorDisabled.setColor(context.getResources().getColor(
        R.color.background_document_widget_disabled));
    // A StateListDrawable uses the first state that matches. Pressed is therefore checked before
    // enabled, so a pressed, enabled button shows the pressed color rather than its own.
    StateListDrawable stateListDrawable = new StateListDrawable();
    stateListDrawable.addState(new int[]
      {android.R.attr.state_pressed}, colorPressed);
    stateListDrawable.addState(new int[]
      {-android.R.attr.state_enabled}, colorDisabled);
    stateListDrawable.addState(new int[]
      {android.R.attr.state_enabled}, colorEnabled);
    button.setBackgroundDrawable(stateListDrawable);

    // Set icon if there is one
    if (action.getIcon() != null)
    {
      // The cache may return null, and in that case the button is left without an icon.
      final BitmapDrawable icon = resourceManager.loadCachedBitmapDrawable(
          action.getIcon().forDensity(densityDpi));
      if (icon != null)
      {
        // Scale the icon to the display's density
        icon.setTargetDensity(densityDpi);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      }
    }

    // The context must be an Activity. Otherwise this cast throws when the button is built, not
    // when it is clicked.
    final Activity activity = (Activity) context;

    // Build and perform intent to complete action
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View buttonView)
      {
        // The event is posted before the intent is built. It goes out even if no intent results or
        // the user later declines the prompt.
        if (load != null)
        {
          // Push the load on the event bus right now
          EventBus.getDefault().post(new LoadChangedEvent(load));
        }

        // Build the intent for the action
        final Intent intent = ActionHelper.buildIntentForAction(
            (Activity) context, action, load);
        // A null intent means the click does nothing beyond the event above.
        if (intent != null)
        {
          String promptText = action.getPromptText();
          // With a prompt, no analytics are logged. The intent is launched through
          // context.startActivity without a result code or a try block, even for workflow actions.
          if (promptText != null)
          {
            DialogInterface.OnClickListener promptActionHandler = new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Only the positive button launches the intent; the negative button just dismisses
                // the dialog.
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    context.startActivity(intent);
                }
              }
            };
            // The prompt's button labels fall back to string resources when the action supplies
            // none.
            SimpleAlert.getBuilder(context, null, promptText).setPositiveButton(
                action.getPromptYes() == null ? context
                    .getString(R.string.action_yes) : action.getPromptYes(),
                promptActionHandler).setNegativeButton(
                action.getPromptNo() == null ? context
                    .getString(R.string.action_no) : action.getPromptNo(),
                promptActionHandler).show();
          }
          else
          {
            Map<String, String> params = new HashMap<String, String>();
            // The analytics key depends on where the button lives: the dashboard first, then a
            // stop, then a load. Outside the dashboard, nothing is logged when both stop and load
            // are null.
            if (isDashboardWidget)
            {
              params.put("INFO_CARD_ACTION_TYPE", action.getType().name());
              Analytics.logEvent(Analytics.DashboardEvent.DASHBOARD_INFO_ACTION,
                  params);
            }
            else
            {
              if (stop != null)
              {
                params.put("STOP_ACTION_TYPE", action.getType().name());
                Analytics.logEvent(Analytics.LoadsEvent.STOP_ACTION, params);
              }
              else if (load != null)
              {
                params.put("LOAD_ACTION_TYPE", action.getType().name());
                Analytics.logEvent(Analytics.LoadsEvent.LOAD_DETAIL_ACTION,
                    params);
              }
            }
            // Non-workflow actions are fire-and-forget. Launch failures, such as no matching
            // activity, are only logged.
            if (!action.isWorkflowAction())
            {
              try
              {
                activity.startActivity(intent);
              }
              catch (Exception e)
              {
                Log.w(LOG_TAG, "Failed to launch activity: " + e.getMessage());
              }
            }
            else
            {
              if (stop != null)
              {
                try
                {
                  // The request code is the base id plus the stop number, so the result can be
                  // matched to a stop. For stop 3 it is STOP_ACTION_BUTTON_RESULT_ID + 3, cast to
                  // int.
                  activity.startActivityForResult(intent,
                      (int) (LoadDetailActivity.STOP_ACTION_BUTTON_RESULT_ID + stop.getStopNumber()));
                }
                catch (Exception e)
                {
                  Log.w(LOG_TAG, "Failed to launch activity: " + e.getMessage());
                }
              }
              else
              {
                try
                {
                  // Load-level workflow actions share a single fixed request code.
                  activity.startActivityForResult(intent, LoadDetailActivity.LOAD_ACTION_BUTTON_RESULT_ID);
                }
                catch (Exception e)
                {
                  Log.w(LOG_TAG, "Failed to launch activity: " + e.getMessage());
                }
              }
            }
          }
        }
      }
    });

    return button;
  }

  /**
   * Unlike the other two toggles, this one is not wrapped in a try block, so a view missing any of
   * the three ids throws here.
   */
  public static void showActionProgress(View view)
  {
    Log.d(LOG_TAG, "showActionProgress()");
    view.findViewById(R.id.action_layout).setVisibility(View.GONE);
    view.findViewById(R.id.action_error).setVisibility(View.GONE);
    view.findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
  }

  /**
   * Restores the button grid. Any exception, such as a missing child view, is logged at info level
   * and otherwise ignored.
   */
  public static void hideActionProgress(View view)
  {
    try
    {
      view.findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
      view.findViewById(R.id.action_progress).setVisibility(View.GONE);
      view.findViewById(R.id.action_error).setVisibility(View.GONE);
    }
    catch (Exception e)
    {
      Log.i(LOG_TAG, "Error hiding Action Progress: " + e.getMessage());
    }
  }

  /**
   * Leaves only the error view visible; its click listener from addActionButtons switches back to
   * progress.
   */
  public static void showActionError(View view)
  {
    Log.d(LOG_TAG, "showActionError()");
    try
    {
      view.findViewById(R.id.action_error).setVisibility(View.VISIBLE);
      view.findViewById(R.id.action_layout).setVisibility(View.GONE);
      view.findViewById(R.id.action_progress).setVisibility(View.GONE);
    }
    catch (Exception e)
    {
      Log.i(LOG_TAG, "Error showing action error: " + e.getMessage());
    }
  }

  /**
   * Adding 0.5 before truncating rounds positive values to the nearest pixel: 8 dp at density 1.33
   * gives 10.64 + 0.5 = 11.14, which becomes 11.
   */
  protected static int dpToPixels(float density, int dp)
  {
    return (int) ((dp * density) + 0.5f);
  }
}
