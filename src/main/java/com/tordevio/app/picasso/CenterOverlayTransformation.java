/*
 * Draws a drawable resource centred on top of each bitmap Picasso loads. transform fits the
 * overlay into a square box sized from a dimension resource times the scale factor, loads it
 * synchronously through Picasso and paints it onto a mutable ARGB_8888 copy of the source. If any
 * step throws, it logs the error and hands back the untouched source. key combines the drawable id
 * and the scale so results are cached separately per overlay and scale.
 */
package com.tordevio.app.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.tordevio.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class CenterOverlayTransformation implements Transformation {

  protected int mOverlayDrawable;
  protected Context mContext;
  protected float mScaleFactor;

  public CenterOverlayTransformation(int overlayDrawable, Context context, float scaleFactor) {
    mOverlayDrawable = overlayDrawable;
    mContext = context;
    mScaleFactor = scaleFactor;
  }

  @Override
  public Bitmap transform(Bitmap source) {
    try {
      int targetSize = (int) mContext.getResources().getDimension(R.dimen.video_overlay_target_size);
      // For example, a dimension of 100 px and a scale of 0.5 give a 50x50 box; the cast truncates
      // any fraction.
      int overlayWidth = (int) (mScaleFactor * targetSize);
      int overlayHeight = (int) (mScaleFactor * targetSize);
      // centerInside keeps the drawable's aspect ratio, so the loaded bitmap can be narrower or
      // shorter than requested. The offsets below use the loaded bitmap's size.
      Bitmap overlay =
          Picasso.with(mContext)
              .load(mOverlayDrawable)
              .resize(overlayWidth, overlayHeight)
              .centerInside()
              .get();

      // The copy is made mutable because a Canvas can only draw into a mutable bitmap.
      Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
      Canvas canvas = new Canvas(copy);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      canvas.drawBitmap(
          overlay,
          canvas.getWidth() / 2 - overlay.getWidth() / 2,
          canvas.getHeight() / 2 - overlay.getHeight() / 2,
          paint);

      // Picasso expects the source to be recycled when a different bitmap is returned; this
      // happens only after the copy exists.
      source.recycle();
      return copy;
    } catch (Exception e) {
      Log.e("Picasso", "Error overlaying image", e);
      return source;
    }
  }

  @Override
  public String key() {
    return "OVERLAY-" + mOverlayDrawable + "-" + mScaleFactor;
  }
}
