// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a traffic event (see TrafficEventObject).
package com.here.android.mpa.mapping;

public class TrafficEvent {

    private final String mText;

    TrafficEvent(String text) {
        mText = text;
    }

    public String getEventText() {
        return mText;
    }
}
