/*
 * Builds a routing-error alert whose message and positive button depend on the error kind.
 * Connectivity-style errors offer a retry, other errors offer to route anyway when the result
 * still holds a route, and a cancel button is added in every case. Button presses are reported to
 * an optional callback, and each show is logged as an analytics event carrying the error name.
 */
package com.tordevio.app.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RoutingError;

import java.util.HashMap;
import java.util.EnumSet;
import java.util.Map;

public class RouteErrorDialog extends AlertDialog {
  private RouteResult mResult;
  private RoutingError mError;
  private RouteErrorDialog.Callback mCallback;
  /**
   * Handed to NavigationUtil.translateViolation when each violated option is worded.
   */
  private boolean mHasAvoids;

  public RouteErrorDialog(Context context, RouteResult result, RoutingError error, boolean hasAvoids) {
    super(context);

    mResult = result;
    mError = error;
    mHasAvoids = hasAvoids;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTitle(getContext().getResources().getString(R.string.nav_sorry));

    Resources res = getContext().getResources();
    String message;
    boolean retry = false;

    // The error must be non-null here and in show(), because a switch on a null enum throws.
    switch (mError) {
      case NETWORK_COMMUNICATION:
      case INVALID_OPERATION:
      case NO_CONNECTIVITY:
      case INSUFFICIENT_MAP_DATA:
        // Only these four errors get the retry button.
        retry = true;
        message = res.getString(R.string.error_route_no_connectivity);
        break;

      case GRAPH_DISCONNECTED:
        message = res.getString(R.string.error_route_graph_diconnected);
        break;

      case GRAPH_DISCONNECTED_CHECK_OPTIONS:
        message = res.getString(R.string.error_route_graph_disconnected_options);
        break;

      case VIOLATES_OPTIONS:
        // Gather all the violations into a single string
        StringBuilder sb = new StringBuilder();
        // The result must be non-null for this error. Two violations A and B give the text "A, B",
        // which is inserted into the format string.
        EnumSet<RouteResult.ViolatedOption> violations = mResult.getViolatedOptions();
        for (RouteResult.ViolatedOption violatedOption : violations) {
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(NavigationUtil.translateViolation(getContext(), violatedOption, mHasAvoids));
        }
        message = res.getString(R.string.error_route_violations, sb.toString());
        break;

      default:
        // Errors not listed above show their raw enum constant name.
        message = res.getString(R.string.error_route_message, mError.name());
    }

    setMessage(message);
    setCancelable(true);

    // The positive slot holds one button, so the retry errors never get route anyway, even when a
    // route exists.
    if (retry) {
      setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(R.string.nav_retry),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (mCallback != null) {
                mCallback.onRetry();
              }
              cancel();
            }
          });
    } else if (mResult != null && mResult.getRoute() != null) {
      setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.nav_route_anyway),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (mCallback != null) {
                mCallback.onRouteAnyway();
              }
              cancel();
            }
          });
    }

    // Cancel is added in every case and cancels the dialog after notifying the callback.
    setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.nav_cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (mCallback != null) {
              mCallback.onCancel();
            }
            dialog.cancel();
          }
        });

    // Title, message and buttons are set first so they are in place when the alert builds its
    // content.
    super.onCreate(savedInstanceState);
  }

  @Override
  public void show() {
    super.show();
    
    // Logged after super.show() on every call, with the error constant name under
    // ROUTE_ERROR_TYPE.
    Map<String, String> params = new HashMap<String, String>();
    params.put("ROUTE_ERROR_TYPE", mError.name());
    Analytics.logEvent(Analytics.NavigationEvent.ROUTE_ERROR, params);
  }

  public void setCallback(Callback callback) {
    mCallback = callback;
  }

  public interface Callback {
    void onRetry();
    void onRouteAnyway();
    void onCancel();
  }
}
