// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// one item of a search answer.
package com.here.android.mpa.search;

public abstract class DiscoveryResult {

    public enum ResultType { PLACE, DISCOVERY }

    private final String mTitle;
    private final String mVicinity;

    DiscoveryResult(String title, String vicinity) {
        mTitle = title;
        mVicinity = vicinity;
    }

    public abstract ResultType getResultType();

    public String getTitle() {
        return mTitle;
    }

    /** The address, as HTML. */
    public String getVicinity() {
        return mVicinity;
    }
}
