/*
 * Shows an image through an image matrix that updateMatrix rebuilds from the zoom and the two pan
 * offsets. The rebuild happens on resize, on a new drawable, on a zoom change and on every drag
 * step. Pinches multiply the zoom, single-finger moves add to the pan, and updateMatrix then pulls
 * the pan back within range.
 */
package com.tordevio.sdk.scanning;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed by pinching (1x to MAX_ZOOM) and moved by
 * dragging while zoomed.
 */
public class TouchImageView extends ImageView {
    protected static final float MAX_ZOOM = 4f;

    protected float mZoom = 1f;
    protected float mPanX;
    protected float mPanY;
    protected float mLastX;
    protected float mLastY;
    protected ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(mZoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setZoom(float zoom) {
        // Clamps to 1..MAX_ZOOM, so a pinch beyond either end leaves the zoom at the limit.
        mZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
            mPanX += event.getX() - mLastX;
            mPanY += event.getY() - mLastY;
            updateMatrix();
        }
        // Updated on every event, including down. The first move of a new drag therefore measures
        // from where the finger landed, and the image does not jump.
        mLastX = event.getX();
        mLastY = event.getY();
        // Returning true claims the whole gesture. Without it the view would not receive the move
        // events that follow the down event.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    /**
     * Fits the image in the view, zooms it about the view's centre, and keeps the pan within the
     * zoomed image.
     */
    protected void updateMatrix() {
        Drawable drawable = getDrawable();
        int w = getWidth(), h = getHeight();
        if (drawable == null || w == 0 || h == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
        // For a 1000 by 1000 view and a 2000 by 1000 image, the fit factor is 0.5. At zoom 2 the
        // scale is 1 and the drawn image is 2000 wide. The pan may then range over ±500
        // horizontally and 0 vertically, which keeps the image edges at or beyond the view edges.
        float scale = Math.min(w / dw, h / dh) * mZoom;
        float maxPanX = Math.max(0, (dw * scale - w) / 2), maxPanY = Math.max(0, (dh * scale - h) / 2);
        mPanX = Math.max(-maxPanX, Math.min(maxPanX, mPanX));
        mPanY = Math.max(-maxPanY, Math.min(maxPanY, mPanY));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((w - dw * scale) / 2 + mPanX, (h - dh * scale) / 2 + mPanY);
        setImageMatrix(matrix);
    }
}
