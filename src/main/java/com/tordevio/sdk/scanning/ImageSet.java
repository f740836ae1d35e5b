/*
 * Holds the paths of a page's full image and preview, a rotation still to be applied, and an
 * optional quality score, and can be passed in a Parcel. getPreviewBitmap decodes and turns the
 * preview, while getPreviewRect gives the turned size without decoding, so both must agree on when
 * width and height swap.
 */
package com.tordevio.sdk.scanning;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

/**
 * One page's image files: the full image and a smaller preview, both JPEG files in app storage,
 * with the quarter turns still to be applied (rotation, degrees clockwise) and the quality score.
 */
public class ImageSet implements Parcelable {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = ImageSet.class.getName();

    protected String mImagePath;
    protected String mPreviewPath;
    protected float mRotation;
    protected Float mQualityScore;

    public ImageSet(String imagePath, String previewPath) {
        mImagePath = imagePath;
        mPreviewPath = previewPath;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getPreviewPath() {
        return mPreviewPath;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public float getQualityScore() {
        // An unset score reads as 0.
        return mQualityScore == null ? 0f : mQualityScore;
    }

    public void setQualityScore(Float qualityScore) {
        mQualityScore = qualityScore;
    }

    /**
     * The preview turned by the rotation. May throw OutOfMemoryError.
     */
    public Bitmap getPreviewBitmap() {
        Bitmap preview = BitmapFactory.decodeFile(mPreviewPath);
        // Any multiple of 360, including 0 and -360, returns the decoded bitmap unturned. The
        // result is null when the file cannot be decoded.
        if (preview == null || mRotation % 360 == 0) {
            return preview;
        }
        Bitmap rotated = ImageManager.rotateBitmap(preview, mRotation);
        // The rotation may hand back the same bitmap, so the original is recycled only when a new
        // one came back. This keeps the returned bitmap usable.
        if (rotated != preview) {
            preview.recycle();
        }
        return rotated;
    }

    /**
     * The size of the bitmap that getPreviewBitmap gives: right is the width, bottom the height.
     */
    public Rect getPreviewRect() throws IOException {
        Rect rect = ImageManager.getImageRect(mPreviewPath);
        // An odd number of quarter turns swaps the sides. 90 gives 1 and swaps, 180 gives 2 and
        // keeps them, and -90 gives -1, whose remainder -1 also swaps.
        if (Math.round(mRotation / 90) % 2 != 0) {
            return new Rect(0, 0, rect.bottom, rect.right);
        }
        return rect;
    }

    @Override
    public String toString() {
        return "ImageSet{image=" + mImagePath + ", preview=" + mPreviewPath + ", rotation=" + mRotation
                + ", qualityScore=" + mQualityScore + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImagePath);
        dest.writeString(mPreviewPath);
        dest.writeFloat(mRotation);
        // writeValue keeps a null score null. It is read back with readValue in the same position.
        dest.writeValue(mQualityScore);
    }

    public static final Creator<ImageSet> CREATOR = new Creator<ImageSet>() {
        @Override
        public ImageSet createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the image
            // path and the second the preview path. This matches the write order.
            ImageSet set = new ImageSet(in.readString(), in.readString());
            set.mRotation = in.readFloat();
            set.mQualityScore = (Float) in.readValue(Float.class.getClassLoader());
            return set;
        }

        @Override
        public ImageSet[] newArray(int size) {
            return new ImageSet[size];
        }
    };
}
