/*
 * Rebuilds a row of coloured lane boxes each time update is called. update first removes every
 * child view, then adds one TextView per lane in list order. arrows() turns each lane's directions
 * into arrow characters, and the lane's recommendation state picks a green or grey background.
 */
package com.tordevio.app.navigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.guidance.LaneInformation;

import java.util.List;

/**
 * The lanes ahead during guidance, left to right: one box per lane, green where guidance
 * recommends driving, each marked with its directions.
 */
public class LaneInfoView extends LinearLayout {

    public LaneInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void update(List<LaneInformation> lanes, RoadElement roadElement) {
        // Clearing happens before the null check, so a null list leaves the row empty instead of
        // showing the previous lanes.
        removeAllViews();
        if (lanes == null) {
            return;
        }
        // Padding and margins are given in dp and scaled by density: at density 2, the 6 dp side
        // padding becomes 12 px and the margins become 2 px.
        float density = getResources().getDisplayMetrics().density;
        for (LaneInformation lane : lanes) {
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setPadding((int) (6 * density), (int) (4 * density), (int) (6 * density), (int) (4 * density));
            view.setText(arrows(lane));
            LaneInformation.RecommendationState state = lane.getRecommendationState();
            // Only NOT_RECOMMENDED and NOT_AVAILABLE give grey; every other state gives the green
            // background.
            boolean recommended = state != LaneInformation.RecommendationState.NOT_RECOMMENDED
                    && state != LaneInformation.RecommendationState.NOT_AVAILABLE;
            view.setBackgroundColor(recommended ? Color.rgb(56, 142, 60) : Color.GRAY);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.setMargins((int) density, 0, (int) density, 0);
            addView(view, params);
        }
    }

    private static String arrows(LaneInformation lane) {
        StringBuilder sb = new StringBuilder();
        // Each direction adds one character chosen by the first match in its enum name: U_TURN is
        // tested before LEFT, LEFT before RIGHT, and anything else gives the straight arrow. A
        // lane with no directions gets empty text.
        for (LaneInformation.Direction direction : lane.getDirections()) {
            String name = direction.name();
            sb.append(name.contains("U_TURN") ? "\u21B6" : name.contains("LEFT") ? "\u2190"
                    : name.contains("RIGHT") ? "\u2192" : "\u2191");
        }
        return sb.toString();
    }
}
