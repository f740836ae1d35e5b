/*
 * Wraps one sent document given to the constructor and returns the same reference, unchanged, to
 * whoever receives the event.
 */
package com.tordevio.sdk.scanning.event;

import com.tordevio.sdk.scanning.SentDocumentResponse;

public class DocumentDetailsFetchedEvent {
    protected SentDocumentResponse.SentDocument mDocument;

    public DocumentDetailsFetchedEvent(SentDocumentResponse.SentDocument document) {
        mDocument = document;
    }

    public SentDocumentResponse.SentDocument getDocument() {
        return mDocument;
    }
}
