/*
 * Turns camera bytes, a Uri or a File into an ImageSet. Every path ends in fromBytes, which writes
 * the bytes unchanged under a fresh random UUID in files/scans, then decodes a copy of at most 800
 * pixels a side and saves it as the preview. fromUri reads the whole stream into memory first, and
 * fromFile goes through fromUri.
 */
package com.tordevio.sdk.scanning;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Makes a page's ImageSet: writes the JPEG to app storage (files/scans/UUID.jpg) and a preview of
 * at most PREVIEW_SIZE pixels a side beside it (UUID_preview.jpg).
 */
public class ImageSetFactory {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = ImageSetFactory.class.getName();

    /**
     * DocumentManager.destroyEverything deletes every file in this same directory.
     */
    protected static final String SCAN_DIR = "scans";
    protected static final int PREVIEW_SIZE = 800;

    protected Context mContext;

    public ImageSetFactory(Context context) {
        mContext = context;
    }

    /**
     * From the camera's JPEG bytes.
     */
    public ImageSet fromBytes(byte[] jpeg) throws IOException {
        File dir = new File(mContext.getFilesDir(), SCAN_DIR);
        // The directory is created on first use. An IOException is thrown only if it neither
        // exists nor can be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String name = UUID.randomUUID().toString();
        File image = new File(dir, name + ".jpg");
        FileOutputStream out = new FileOutputStream(image);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }

        // The decode happens after the full image is written. When the bytes are not an image,
        // that file is deleted before throwing, so no orphan stays in the directory.
        Bitmap preview = ImageManager.decodeByteArray(jpeg, PREVIEW_SIZE, PREVIEW_SIZE);
        if (preview == null) {
            image.delete();
            throw new IOException("Not an image");
        }
        File previewFile = new File(dir, name + "_preview.jpg");
        ImageManager.saveBitmap(preview, previewFile.getPath(), 80);
        preview.recycle();
        return new ImageSet(image.getPath(), previewFile.getPath());
    }

    /**
     * From a content (or file) Uri, e.g. an image chosen in the gallery.
     */
    public ImageSet fromUri(Uri uri) throws IOException {
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop copies until read signals the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return fromBytes(bytes.toByteArray());
        } finally {
            // The stream is closed even when fromBytes throws.
            in.close();
        }
    }

    public ImageSet fromFile(File file) throws IOException {
        return fromUri(Uri.fromFile(file));
    }
}
