/*
 * Carries one page of a sent document, its number and image URL, filled in by Gson and passed
 * between components as a Parcelable.
 */
package com.tordevio.sdk.scanning;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One page of a sent document as the server keeps it.
 */
public class SentDocumentPage implements Parcelable {
    @SerializedName("page_number")
    protected int pageNumber;
    @SerializedName("image_url")
    protected String imageUrl;

    public int getPageNumber() {
        return pageNumber;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in this order and read back in the same order by createFromParcel. Changing one
        // side alone would swap or corrupt the values.
        dest.writeInt(pageNumber);
        dest.writeString(imageUrl);
    }

    public static final Creator<SentDocumentPage> CREATOR = new Creator<SentDocumentPage>() {
        @Override
        public SentDocumentPage createFromParcel(Parcel in) {
            // Built with the default constructor and filled in field by field, matching the write
            // order above.
            SentDocumentPage page = new SentDocumentPage();
            page.pageNumber = in.readInt();
            page.imageUrl = in.readString();
            return page;
        }

        @Override
        public SentDocumentPage[] newArray(int size) {
            return new SentDocumentPage[size];
        }
    };
}
