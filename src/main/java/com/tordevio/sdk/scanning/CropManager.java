package com.tordevio.sdk.scanning;

/**
 * Named in AppModule's injects for the crop screens. No committed code calls a member of it; a
 * page's crop corners live on DocumentPage (getCropBounds) and go to the server with the upload.
 */
public class CropManager {
}
