/*
 * ObjectAnimator calls getWeight and setWeight by name on this wrapper, and each frame writes the
 * weight into the view's LinearLayout params.
 */
package com.tordevio.sdk.util.view;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Exposes a LinearLayout child's layout weight as the "weight" property for ObjectAnimator.
 */
public class ViewWeightAnimationWrapper {
    private final View mView;

    public ViewWeightAnimationWrapper(View view) {
        mView = view;
    }

    public float getWeight() {
        return ((LinearLayout.LayoutParams) mView.getLayoutParams()).weight;
    }

    public void setWeight(float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.getLayoutParams();
        params.weight = weight;
        // Changing the params alone does not measure again; requestLayout makes the parent share
        // out its space anew.
        mView.requestLayout();
    }
}
