/*
 * Pins Action's Gson and Parcel rules and checks that InjectingApplication's tint colour stays
 * parseable, under Robolectric so that Parcel and Color run as on a device.
 */
package com.tordevio.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.Parcel;

import com.google.gson.Gson;
import com.tordevio.sdk.util.inject.InjectingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The menu model's JSON and Parcel rules, and the tint colour every screen parses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InjectingApplication.class)
public class ActionTest {

    @Test
    public void parsesTypesColoursAndPropertiesAndSurvivesAParcel() {
        // Bare hex gains a leading '#', while a three-digit '#abc' and a properties array both
        // come back null; parsing does not fail on the numeric prompt-text inside the object.
        Action action = new Gson().fromJson("{\"type\":\"submenu\",\"label\":\"More\",\"button-color\":\"ff8800\","
                + "\"properties\":{\"url\":\"https://example.com\",\"prompt-text\":12},"
                + "\"items\":[{\"type\":\"scan-flow\",\"button-color\":\"#abc\",\"properties\":[1]}]}", Action.class);
        assertEquals(Action.Type.SUBMENU, action.getType());
        assertEquals("#ff8800", action.getButtonColor());
        Action child = action.getItems().get(0);
        assertEquals(Action.Type.SCAN_FLOW, child.getType());
        assertNull(child.getButtonColor());
        assertNull(child.getProperties());

        Parcel parcel = Parcel.obtain();
        action.writeToParcel(parcel, 0);
        // Reading starts where writing ended unless the position is rewound.
        parcel.setDataPosition(0);
        Action copy = Action.CREATOR.createFromParcel(parcel);
        assertEquals("https://example.com", copy.getProperties().get("url").getAsString());
        assertEquals(Action.Type.SCAN_FLOW, copy.getItems().get(0).getType());
        // The button colour is not carried through the Parcel, while the properties and the child
        // items are.
        assertNull(copy.getButtonColor());
    }

    @Test
    public void tintColourAlwaysParses() {
        InjectingApplication app = new InjectingApplication();
        app.setTintColor(null);
        // Passes only if a null tint falls back to a colour that Color.parseColor accepts, since
        // it throws otherwise.
        Color.parseColor(app.getTintColor());
        app.setTintColor("#0A7E8C");
        assertEquals(Color.parseColor("#0A7E8C"), Color.parseColor(app.getTintColor()));
    }
}
