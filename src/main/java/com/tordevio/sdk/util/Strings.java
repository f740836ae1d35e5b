package com.tordevio.sdk.util;

import java.util.Collection;

public class Strings {
    /**
     * True for a string with at least one non-blank character.
     */
    public static boolean isValid(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, e.g. "SENT" gives "Sent".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    public static String join(Collection<?> items) {
        return join(items, ",");
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }
}
