/*
 * Draws a white disc with a two-coloured needle and keeps the needle turned against the map's
 * heading. setHeading stores the angle and invalidates the view, so onDraw repaints. onDraw
 * rotates the canvas by the negative heading about the centre and draws the north and south halves
 * with drawHalf, which reuses one Path.
 */
package com.tordevio.app.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The map's compass: a disc whose red needle points north when the map is turned by the heading
 * given (degrees clockwise from north).
 */
public class CompassView extends View {

    private final Paint mDisc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNorth = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSouth = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by both drawHalf calls and reset at the start of each, so drawing allocates no new
     * path.
     */
    private final Path mNeedle = new Path();
    private float mHeading;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDisc.setColor(Color.WHITE);
        mNorth.setColor(Color.rgb(211, 47, 47));
        mSouth.setColor(Color.DKGRAY);
    }

    public void setHeading(float heading) {
        mHeading = heading;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The disc fits the smaller half-dimension: a 100x60 view gets radius 30 centred at (50,
        // 30).
        float r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, mDisc);
        // save and restore confine the rotation to the needle, so later drawing on the same canvas
        // is not turned.
        canvas.save();
        // Rotating by minus the heading undoes the map's turn: at heading 90 the north tip points
        // to the left edge.
        canvas.rotate(-mHeading, cx, cy);
        drawHalf(canvas, cx, cy, r * 0.8f, mNorth);
        // A negative length puts the tip below the centre, drawing the south half; drawHalf takes
        // the absolute value for the base width.
        drawHalf(canvas, cx, cy, -r * 0.8f, mSouth);
        canvas.restore();
    }

    private void drawHalf(Canvas canvas, float cx, float cy, float length, Paint paint) {
        // The base half-width is a quarter of the length: with r = 30 the length is 24 and the
        // base runs from cx - 6 to cx + 6.
        float half = Math.abs(length) / 4;
        mNeedle.reset();
        mNeedle.moveTo(cx, cy - length);
        mNeedle.lineTo(cx - half, cy);
        mNeedle.lineTo(cx + half, cy);
        mNeedle.close();
        canvas.drawPath(mNeedle, paint);
    }
}
