// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a bitmap for markers and the position indicator.
package com.here.android.mpa.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class Image {

    private Bitmap mBitmap;

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setImageResource(int resourceId) throws IOException {
        Context context = Engine.context();
        Bitmap bitmap = context == null ? null : BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (bitmap == null) {
            throw new IOException("No bitmap in resource " + resourceId);
        }
        mBitmap = bitmap;
    }

    public long getWidth() {
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    public long getHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }
}
