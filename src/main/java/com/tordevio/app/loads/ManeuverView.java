package com.tordevio.app.loads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.app.loads.event.DifficultManeuverSelectedEvent;
import com.tordevio.app.routing.DifficultManeuver;

import de.greenrobot.event.EventBus;

/**
 * One difficult maneuver of the planned route in a stop card: an icon for how the driver chose to
 * treat it (a plain warning when undecided, the ignore mark when ignored, the generic mark when
 * routed around) and its description. A tap shows the maneuver on the trip planner's map.
 */
public class ManeuverView extends LinearLayout {

  protected DifficultManeuver mManeuver;

  public ManeuverView(Context context) {
    super(context);
    setOrientation(HORIZONTAL);
    LayoutInflater.from(context).inflate(R.layout.view_maneuver, this, true);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mManeuver != null) {
          EventBus.getDefault().post(new DifficultManeuverSelectedEvent(mManeuver));
        }
      }
    });
  }

  public void setManeuver(DifficultManeuver maneuver, DifficultManeuver.Type type) {
    mManeuver = maneuver;
    ImageView icon = (ImageView) findViewById(R.id.maneuver_icon);
    TextView label = (TextView) findViewById(R.id.maneuver_label);
    switch (type) {
      case AVOID:
        icon.setImageResource(R.drawable.maneuver_warning_generic);
        label.setText(getContext().getString(R.string.maneuver_avoided, maneuver.getDescription()));
        break;
      case IGNORE:
        icon.setImageResource(R.drawable.maneuver_warning_ignore);
        label.setText(getContext().getString(R.string.maneuver_ignored, maneuver.getDescription()));
        break;
      default:
        icon.setImageResource(R.drawable.maneuver_warning_map);
        label.setText(maneuver.getDescription());
        break;
    }
  }
}
