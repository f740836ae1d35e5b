/*
 * Pairs a document with one of five upload states, a percentage and a page count, and turns them
 * into a short label for display. The two-argument constructor starts progress at 0 and takes the
 * page count from the document's pages.
 */
package com.tordevio.sdk.scanning;

/**
 * Where a document is in its upload: its state, the percentage uploaded and its page count.
 */
public class DocumentStatus {
    public enum Status {
        UNFINISHED, PENDING, UPLOADING, FAILED, DONE
    }

    protected Document mDocument;
    protected Status mStatus;
    protected int mProgress;
    protected int mPageCount;

    public DocumentStatus(Document document, Status status) {
        // The document and its page list must not be null, since the count is read here.
        this(document, status, 0, document.getPages().size());
    }

    public DocumentStatus(Document document, Status status, int progress, int pageCount) {
        mDocument = document;
        mStatus = status;
        mProgress = progress;
        mPageCount = pageCount;
    }

    public Status getStatus() {
        return mStatus;
    }

    public int getProgress() {
        return mProgress;
    }

    public String getDescription() {
        switch (mStatus) {
            case UNFINISHED:
                return "Not sent";
            case PENDING:
                return "Waiting to upload";
            case UPLOADING:
                // Only UPLOADING shows the count and progress: 3 pages at 40 gives "Uploading 3
                // pages (40%)", and 1 page gives "page". DONE falls through to the default "Sent".
                return "Uploading " + mPageCount + (mPageCount == 1 ? " page" : " pages") + " (" + mProgress + "%)";
            case FAILED:
                return "Upload failed, will retry";
            default:
                return "Sent";
        }
    }
}
