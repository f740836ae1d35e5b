/*
 * Paints a scanning guide over whatever lies beneath the view: a translucent shade outside a
 * centred rectangle, and white corner brackets at that rectangle's corners. It is redrawn whenever
 * the guide is switched on or off.
 */
package com.tordevio.sdk.scanning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a frame with corner marks to line the document up in, and the
 * dimmed margin around it. Shows nothing when the crop guide is off (photograph mode).
 */
public class Scanbox extends View {
    /**
     * Fraction of the width cut from the left and right, and of the height from the top and
     * bottom. For a 1000 by 2000 view the frame runs from (80, 160) to (920, 1840).
     */
    protected static final float MARGIN = 0.08f;

    protected boolean mShowsCropGuide = true;
    protected final Paint mShade = new Paint();
    protected final Paint mFrame = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Scanbox(Context context) {
        this(context, null);
    }

    public Scanbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShade.setColor(Color.argb(96, 0, 0, 0));
        mFrame.setColor(Color.WHITE);
        mFrame.setStyle(Paint.Style.STROKE);
        mFrame.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setShowsCropGuide(boolean showsCropGuide) {
        mShowsCropGuide = showsCropGuide;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowsCropGuide) {
            return;
        }
        float w = getWidth(), h = getHeight();
        float l = w * MARGIN, t = h * MARGIN, r = w - l, b = h - t;
        // The top and bottom bands span the full width, while the side bands cover only the height
        // between them. No area is shaded twice, so none comes out darker.
        canvas.drawRect(0, 0, w, t, mShade);
        canvas.drawRect(0, b, w, h, mShade);
        canvas.drawRect(0, t, l, b, mShade);
        canvas.drawRect(r, t, w, b, mShade);
        // Each bracket arm is a tenth of the shorter side, 100 px in the example above. The array
        // holds eight lines, two per corner, each given as x0, y0, x1, y1.
        float mark = Math.min(w, h) * 0.1f;
        canvas.drawLines(new float[] {
                l, t, l + mark, t, l, t, l, t + mark,
                r, t, r - mark, t, r, t, r, t + mark,
                l, b, l + mark, b, l, b, l, b - mark,
                r, b, r - mark, b, r, b, r, b - mark}, mFrame);
    }
}
