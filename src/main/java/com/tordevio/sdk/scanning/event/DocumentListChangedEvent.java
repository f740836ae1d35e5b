/*
 * Carries a list of sent documents to event handlers, returning the same list reference it was
 * built with, which may be null.
 */
package com.tordevio.sdk.scanning.event;

import com.tordevio.sdk.scanning.SentDocumentResponse;

import java.util.List;

public class DocumentListChangedEvent {
    protected List<SentDocumentResponse.SentDocument> mDocs;

    public DocumentListChangedEvent(List<SentDocumentResponse.SentDocument> docs) {
        mDocs = docs;
    }

    public List<SentDocumentResponse.SentDocument> getDocuments() {
        return mDocs;
    }
}
