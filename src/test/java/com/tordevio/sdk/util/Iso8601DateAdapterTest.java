/*
 * Round-trips dates through a Gson with Iso8601DateAdapter: UTC output with milliseconds,
 * date-only input read as UTC midnight, and free text refused.
 */
package com.tordevio.sdk.util;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Date;

import org.junit.Test;

public class Iso8601DateAdapterTest {
    private final Gson mGson = new GsonBuilder().registerTypeAdapter(Date.class, new Iso8601DateAdapter()).create();

    @Test
    public void writesUtcWithMillisAndReadsItBack() {
        Date date = new Date(1700000000123L);
        String json = mGson.toJson(date);
        assertEquals("\"2023-11-14T22:13:20.123Z\"", json);
        assertEquals(date, mGson.fromJson(json, Date.class));
    }

    @Test
    public void readsDateOnlyAsUtcMidnight() {
        // 1699920000000 is 1700000000000 less the 80000 seconds of 22:13:20, so 2023-11-14 reads
        // as 00:00 UTC that day.
        assertEquals(1699920000000L, mGson.fromJson("\"2023-11-14\"", Date.class).getTime());
    }

    @Test(expected = JsonParseException.class)
    public void refusesText() {
        mGson.fromJson("\"yesterday\"", Date.class);
    }
}
