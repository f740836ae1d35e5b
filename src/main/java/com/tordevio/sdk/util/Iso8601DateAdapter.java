/*
 * Lets Gson write a Date as a UTC timestamp string with milliseconds and read it back, falling
 * back to a date-only string. Both formats are per-instance SimpleDateFormat objects, and every
 * use is guarded by locking on the full format. deserialize also produces the java.sql Timestamp
 * and Date types from the parsed instant.
 */
package com.tordevio.sdk.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Support for serialization and deserialization of Date as an ISO8601 String
 */
public class Iso8601DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    /**
     * The 'Z' is a literal, so output is only correct because the constructor sets this format to
     * UTC; epoch 0 prints as "1970-01-01T00:00:00.000Z".
     */
    private final DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private final DateFormat iso8601FormatDateOnly;

    public Iso8601DateAdapter() {
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The date-only format is also in UTC, so "1970-01-01" parses to epoch 0 (midnight UTC).
        iso8601FormatDateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        iso8601FormatDateOnly.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // SimpleDateFormat is not thread-safe. This lock serializes formatting, and the same lock
        // also covers both parse paths.
        synchronized (iso8601Format) {
            String dateString = iso8601Format.format(src);
            return new JsonPrimitive(dateString);
        }
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // An object or array is rejected here. A number primitive gets past this check but fails
        // parsing as text and ends in JsonSyntaxException.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The date should be a string value");
        }

        Date date = deserializeToDate(json);
        if (typeOfT == Date.class) {
            return date;
        } else if (typeOfT == Timestamp.class) {
            return new Timestamp(date.getTime());
        } else if (typeOfT == java.sql.Date.class) {
            return new java.sql.Date(date.getTime());
        } else {
            // Any requested type other than the three handled ones fails with
            // IllegalArgumentException instead of a parse exception.
            throw new IllegalArgumentException(getClass() + " cannot deserialize to " + typeOfT);
        }
    }

    private Date deserializeToDate(JsonElement json) {
        synchronized (iso8601Format) {
            try {
                return iso8601Format.parse(json.getAsString());
            } catch (ParseException e) {
                // Fall back to a date without time
                try {
                    return iso8601FormatDateOnly.parse(json.getAsString());
                } catch (ParseException e1) {
                    // The exception chains the first ParseException from the full format, not the
                    // one from the date-only attempt.
                    throw new JsonSyntaxException(json.getAsString(), e);
                }
            }
        }
    }

    @Override
    public String toString() {
        return Iso8601DateAdapter.class.getSimpleName() + '(' + iso8601Format.getClass().getSimpleName() + ')';
    }
}
