package com.tordevio.sdk.scanning;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordevio.sdk.util.inject.InjectingApplication;

import javax.inject.Inject;

/**
 * One page of a Document: its image set, its 1-based page number and the crop corners chosen on
 * it (x0,y0 .. x3,y3 clockwise from top left, as fractions of the image; null for the whole image).
 */
public class DocumentPage implements Parcelable {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = DocumentPage.class.getName();

    protected Integer mPageNumber;
    protected ImageSet mImageSet;
    protected float[] mCropBounds;

    @Inject
    public DocumentPage() {
    }

    /**
     * A page read from a Parcel is injected before use.
     */
    public void inject(InjectingApplication application) {
        application.getObjectGraph().inject(this);
    }

    public Integer getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        mPageNumber = pageNumber;
    }

    public ImageSet getImageSet() {
        return mImageSet;
    }

    public void setImageSet(ImageSet imageSet) {
        mImageSet = imageSet;
    }

    public float[] getCropBounds() {
        return mCropBounds;
    }

    public void setCropBounds(float[] cropBounds) {
        mCropBounds = cropBounds;
    }

    @Override
    public String toString() {
        return "DocumentPage{" + mPageNumber + ", " + mImageSet + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mPageNumber);
        dest.writeParcelable(mImageSet, flags);
        dest.writeFloatArray(mCropBounds);
    }

    public static final Creator<DocumentPage> CREATOR = new Creator<DocumentPage>() {
        @Override
        public DocumentPage createFromParcel(Parcel in) {
            DocumentPage page = new DocumentPage();
            page.mPageNumber = (Integer) in.readValue(Integer.class.getClassLoader());
            page.mImageSet = in.readParcelable(ImageSet.class.getClassLoader());
            page.mCropBounds = in.createFloatArray();
            return page;
        }

        @Override
        public DocumentPage[] newArray(int size) {
            return new DocumentPage[size];
        }
    };
}
