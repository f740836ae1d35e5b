/*
 * Tints progress bars in the colour that InjectingApplication.getTintColor() answers. Each
 * constructor of the bar tints it, and ColoredProgressDialog calls the static tint on its own bar
 * once that bar exists.
 */
package com.tordevio.sdk.util.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.tordevio.sdk.util.inject.InjectingApplication;

/**
 * A progress bar drawn in the application's tint colour.
 */
public class ColoredProgressBar extends ProgressBar {

    public ColoredProgressBar(Context context) {
        super(context);
        applyTint();
    }

    public ColoredProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    public ColoredProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    private void applyTint() {
        tint(this);
    }

    /**
     * Colours the bar's drawables with the tint colour when the application holds one.
     */
    static void tint(ProgressBar bar) {
        // Under any other application class the bar keeps its own colours.
        if (bar == null || !(bar.getContext().getApplicationContext() instanceof InjectingApplication)) {
            return;
        }
        // parseColor throws IllegalArgumentException for a string it cannot read, such as one
        // without the leading #; getTintColor only swaps in its default for a null or blank
        // colour.
        int color = Color.parseColor(
                ((InjectingApplication) bar.getContext().getApplicationContext()).getTintColor());
        if (bar.getIndeterminateDrawable() != null) {
            // mutate() gives this bar its own drawable state, so the filter does not recolour
            // other views that share the same drawable resource.
            bar.getIndeterminateDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        if (bar.getProgressDrawable() != null) {
            bar.getProgressDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
