// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// not part of the SDK's surface: the small local list of places that the stand-in's searches and
// geocoding answer from. A place matches when every word of the query is in its title or address.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Places {

    static final class Place {
        final String title;
        final String vicinity;
        final GeoCoordinate position;

        Place(String title, String vicinity, double latitude, double longitude) {
            this.title = title;
            this.vicinity = vicinity;
            this.position = new GeoCoordinate(latitude, longitude);
        }
    }

    private static final Place[] PLACES = {
            new Place("Chicago Union Station", "225 S Canal St<br/>Chicago, IL 60606", 41.8789, -87.6397),
            new Place("Port of Los Angeles", "425 S Palos Verdes St<br/>San Pedro, CA 90731", 33.7395, -118.2610),
            new Place("Dallas Love Field", "8008 Herb Kelleher Way<br/>Dallas, TX 75235", 32.8471, -96.8518),
            new Place("Kansas City Union Station", "30 W Pershing Rd<br/>Kansas City, MO 64108", 39.0848, -94.5858),
            new Place("Denver Union Station", "1701 Wynkoop St<br/>Denver, CO 80202", 39.7527, -105.0002),
            new Place("Atlanta State Farmers Market", "16 Forest Pkwy<br/>Forest Park, GA 30297", 33.6305, -84.3752),
            new Place("Port of Savannah", "2 Main St<br/>Garden City, GA 31408", 32.1245, -81.1443),
            new Place("Memphis International Airport", "2491 Winchester Rd<br/>Memphis, TN 38116", 35.0424, -89.9767),
            new Place("Indianapolis Motor Speedway", "4790 W 16th St<br/>Indianapolis, IN 46222", 39.7950, -86.2347),
            new Place("Truck Stop Lebanon", "Lebanon, KS 66952", 39.8097, -98.5556),
            new Place("Truck Stop Salina", "I-70 Exit 252<br/>Salina, KS 67401", 38.8403, -97.6114),
            new Place("Truck Stop Joplin", "I-44 Exit 4<br/>Joplin, MO 64804", 37.0500, -94.4711),
    };

    private Places() {
    }

    /** Matching places, nearest to the point first (in list order without a point). */
    static List<Place> find(String query, final GeoCoordinate near) {
        List<Place> found = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) {
            return found;
        }
        String[] words = query.toLowerCase(Locale.US).split("[\\s,]+");
        for (Place place : PLACES) {
            String text = (place.title + " " + place.vicinity.replace("<br/>", " ")).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : words) {
                all &= word.isEmpty() || text.contains(word);
            }
            if (all) {
                found.add(place);
            }
        }
        if (near != null) {
            found.sort(Comparator.comparingDouble(p -> p.position.distanceTo(near)));
        }
        return found;
    }
}
