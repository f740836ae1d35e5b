package com.tordevio.sdk.scanning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image with a page's crop corners drawn on it: the part outside the crop is covered in black
 * at the background opacity, and the crop edge is outlined when the border is on. The image id
 * tells which list row the view was last bound to.
 */
public class CropImageView extends ImageView {
    protected float[] mCropBounds;
    protected boolean mDrawBorder = true;
    protected float mBackgroundOpacity = 0.5f;
    protected int mImageId;
    protected final Paint mShade = new Paint();
    protected final Paint mBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorder.setColor(Color.GREEN);
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Corners x0,y0 .. x3,y3 as fractions of the image; null shows the whole image.
     */
    public void setCropBounds(float[] cropBounds) {
        mCropBounds = cropBounds;
        invalidate();
    }

    public void setDrawBorder(boolean drawBorder) {
        mDrawBorder = drawBorder;
        invalidate();
    }

    public void setBackgroundOpacity(float backgroundOpacity) {
        mBackgroundOpacity = backgroundOpacity;
        invalidate();
    }

    public void setImageId(int imageId) {
        mImageId = imageId;
    }

    public int getImageId() {
        return mImageId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (mCropBounds == null || mCropBounds.length < 8 || drawable == null) {
            return;
        }
        float[] points = new float[8];
        for (int i = 0; i < 8; i += 2) {
            points[i] = mCropBounds[i] * drawable.getIntrinsicWidth();
            points[i + 1] = mCropBounds[i + 1] * drawable.getIntrinsicHeight();
        }
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        matrix.mapPoints(points);
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        path.close();

        canvas.save();
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        mShade.setColor(Color.argb(Math.round(255 * mBackgroundOpacity), 0, 0, 0));
        canvas.drawPaint(mShade);
        canvas.restore();
        if (mDrawBorder) {
            canvas.drawPath(path, mBorder);
        }
    }
}
