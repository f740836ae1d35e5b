/*
 * Builds an original set of options with a truck height, one hazardous type and toll-road
 * avoidance, then copies it three times through the copy constructor. Each copy has one group of
 * fields changed, and the test checks both that the original is untouched and what needsNewRoute
 * reports for that copy.
 */
package com.tordevio.app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The route options dialog edits a copy of the options; the screen routes again only when the
 * copy routes differently.
 */
public class NavigationOptionsTest {

    @Test
    public void editsOfTheCopyLeaveTheOriginalAndAskForANewRouteOnlyWhenRoutingChanges() {
        NavigationOptions original = new NavigationOptions();
        original.truck.height = 4.0f;
        original.truck.hazardousTypes = new String[]{"gas"};
        original.routeOptions.avoidTollRoads = true;

        NavigationOptions truck = new NavigationOptions(original);
        assertFalse(original.needsNewRoute(truck));
        truck.truck.height = 4.2f;
        // The copy's array is written and the original still reads "gas" afterwards, so the copy
        // has to hold its own hazardousTypes array.
        truck.truck.hazardousTypes[0] = "explosive";
        assertEquals(4.0f, original.truck.height, 0);
        assertEquals("gas", original.truck.hazardousTypes[0]);
        assertTrue(original.needsNewRoute(truck));

        NavigationOptions roads = new NavigationOptions(original);
        roads.routeOptions.avoidTunnels = true;
        assertTrue(original.needsNewRoute(roads));

        NavigationOptions look = new NavigationOptions(original);
        look.showHybrid = true;
        look.mapMode = NavigationOptions.MapMode.NIGHT;
        // showHybrid and mapMode only change how the map looks, so changing both must still give
        // false.
        assertFalse(original.needsNewRoute(look));
    }
}
