package com.tordevio.sdk.scanning;

import javax.inject.Inject;

/**
 * Hands the crop screen (ImageCropFragment) a page's crop corners to edit; the corners live on
 * DocumentPage (getCropBounds) and go to the server with the upload.
 */
public class CropManager {
    /** The corners of the whole image: top left, top right, bottom right, bottom left. */
    public static final float[] FULL_PAGE = {0, 0, 1, 0, 1, 1, 0, 1};

    @Inject
    public CropManager() {
    }

    /**
     * A copy of the page's crop corners to edit, the whole image when it has none.
     */
    public float[] getCropBounds(DocumentPage page) {
        return (page.getCropBounds() != null ? page.getCropBounds() : FULL_PAGE).clone();
    }
}
