package com.tordevio.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ImageUtil {
    /**
     * Measures and lays out a view that is not attached (e.g. freshly inflated) at its wanted size
     * and draws it into a new bitmap.
     */
    public static Bitmap getBitmapFromView(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Picks the image variant for the screen density in an URL that names its scale as "@1x",
     * "@2x" or "@3x" (e.g. "pin@1x.png" becomes "pin@2x.png" at density 2). Other URLs come back
     * unchanged.
     */
    public static String convertImageUrl(float density, String url) {
        if (url == null) {
            return null;
        }
        String scale = density >= 2.5f ? "@3x" : density >= 1.5f ? "@2x" : "@1x";
        return url.replaceFirst("@[123]x(?=\\.[A-Za-z]+$|\\.[A-Za-z]+\\?)", scale);
    }
}
