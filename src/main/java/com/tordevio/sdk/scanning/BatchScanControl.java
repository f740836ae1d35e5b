/*
 * Carries batch-scan settings between Android components as a Parcelable: an optional list of
 * field codes and an optional prompt made of three strings. writeToParcel and CREATOR must keep
 * the same order: the list as a typed value, then a presence byte, then the prompt's text,
 * affirmative caption and negative caption. getBatchCopyProperties returns the held list itself,
 * not a copy.
 */
package com.tordevio.sdk.scanning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * How a batch of documents is scanned: the field codes each next document copies from the one
 * before (null copies none) and the prompt that asks whether to scan another (null for the default
 * prompt).
 */
public class BatchScanControl implements Parcelable {
    protected ArrayList<String> mBatchCopyProperties;
    protected BatchPrompt mBatchPrompt;

    public BatchScanControl(Collection<String> batchCopyProperties, BatchPrompt batchPrompt) {
        // Copying into a new ArrayList keeps later changes to the caller's collection out of this
        // object and gives writeValue a list to write; null stays null.
        mBatchCopyProperties = batchCopyProperties == null ? null : new ArrayList<String>(batchCopyProperties);
        mBatchPrompt = batchPrompt;
    }

    public Collection<String> getBatchCopyProperties() {
        return mBatchCopyProperties;
    }

    public BatchPrompt getBatchPrompt() {
        return mBatchPrompt;
    }

    /**
     * Holds the question and the two button captions; any of the three may be null, since
     * readString and writeString carry null.
     */
    public static class BatchPrompt {
        protected String mText;
        protected String mAffirmativeCaption;
        protected String mNegativeCaption;

        public BatchPrompt(String text, String affirmativeCaption, String negativeCaption) {
            mText = text;
            mAffirmativeCaption = affirmativeCaption;
            mNegativeCaption = negativeCaption;
        }

        public String getText() {
            return mText;
        }

        public String getAffirmativeCaption() {
            return mAffirmativeCaption;
        }

        public String getNegativeCaption() {
            return mNegativeCaption;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value with its type, so both null and the ArrayList come back from
        // readValue.
        dest.writeValue(mBatchCopyProperties);
        // The byte is 0 when there is no prompt, and 1 when exactly three strings follow.
        dest.writeByte((byte) (mBatchPrompt == null ? 0 : 1));
        if (mBatchPrompt != null) {
            dest.writeString(mBatchPrompt.mText);
            dest.writeString(mBatchPrompt.mAffirmativeCaption);
            dest.writeString(mBatchPrompt.mNegativeCaption);
        }
    }

    public static final Creator<BatchScanControl> CREATOR = new Creator<BatchScanControl>() {
        @Override
        @SuppressWarnings("unchecked")
        public BatchScanControl createFromParcel(Parcel in) {
            // The cast holds because writeToParcel only ever writes null or an ArrayList of
            // strings here.
            ArrayList<String> copy = (ArrayList<String>) in.readValue(String.class.getClassLoader());
            // Java evaluates the three readString arguments left to right, so the text and
            // captions come back in the order they were written.
            BatchPrompt prompt = in.readByte() == 0 ? null
                    : new BatchPrompt(in.readString(), in.readString(), in.readString());
            // The constructor copies the list again, so the object does not keep the list read
            // from the parcel.
            return new BatchScanControl(copy, prompt);
        }

        @Override
        public BatchScanControl[] newArray(int size) {
            return new BatchScanControl[size];
        }
    };
}
