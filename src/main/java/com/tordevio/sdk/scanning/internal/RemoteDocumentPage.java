/*
 * Adapts a local page into the transformation sent to the server, taking the rotation from its
 * image set and passing the crop bounds on unchanged.
 */
package com.tordevio.sdk.scanning.internal;

import com.tordevio.sdk.scanning.DocumentPage;

/**
 * The server's view of one page: its image transformation.
 */
public class RemoteDocumentPage {
    protected DocumentPage mPage;

    public RemoteDocumentPage(DocumentPage page) {
        mPage = page;
    }

    public Transformation getImageTransformation() {
        // A page without an image set is sent with rotation 0.
        float rotation = mPage.getImageSet() == null ? 0 : mPage.getImageSet().getRotation();
        return new Transformation(rotation, mPage.getCropBounds());
    }
}
