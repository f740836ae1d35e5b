/*
 * Holds one attachment's id, title, media type, thumbnail URL and full URL. It is Parcelable, so
 * it can travel in an Intent or a Bundle, and the private Parcel constructor rebuilds it field by
 * field.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordevio.sdk.util.MediaType;

/**
 * A file attached to a load: a video, PDF or image with a thumbnail.
 */
public class Attachment implements Parcelable {
    protected String id;
    protected String title;
    protected MediaType mediaType;
    protected String thumbnailUrl;
    protected String fullUrl;

    public Attachment() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, title, media type, thumbnail, full
     * URL. Four of these are strings, so a swapped pair would not fail and would only mix up
     * values.
     */
    private Attachment(Parcel in) {
        id = in.readString();
        title = in.readString();
        // The media type goes through writeSerializable and readSerializable, so MediaType has to
        // stay Serializable for this to work; a null media type comes back as null.
        mediaType = (MediaType) in.readSerializable();
        thumbnailUrl = in.readString();
        fullUrl = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Creator<Attachment>() {
        public Attachment createFromParcel(Parcel source) {
            return new Attachment(source);
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeSerializable(mediaType);
        dest.writeString(thumbnailUrl);
        dest.writeString(fullUrl);
    }
}
