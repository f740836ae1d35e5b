package com.tordevio.sdk.util;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Height animations for views that grow or shrink in place.
 */
public class Anim {
    private static final long DURATION = 300;

    /**
     * Grows the view from the given height to the height its content needs at its current width.
     */
    public static void expandDownWithFixedWidth(final View v, int fromHeight) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        animateHeight(v, fromHeight, v.getMeasuredHeight(), true);
    }

    /**
     * Shrinks the view from its current height to the given height.
     */
    public static void collapseUp(final View v, int toHeight) {
        animateHeight(v, v.getHeight(), toHeight, false);
    }

    private static void animateHeight(final View v, int from, final int to, final boolean wrapAtEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                int value = (Integer) animation.getAnimatedValue();
                lp.height = (wrapAtEnd && value == to) ? ViewGroup.LayoutParams.WRAP_CONTENT : value;
                v.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
