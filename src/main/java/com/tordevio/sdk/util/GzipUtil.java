package com.tordevio.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    /**
     * Gzips the UTF-8 bytes of the string. Writing to memory does not fail, so an IOException
     * is rethrown unchecked.
     */
    public static byte[] zip(String str) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes(Charset.forName("UTF-8")));
            gzip.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
