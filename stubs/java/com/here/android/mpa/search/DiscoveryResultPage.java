// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the items of a search answer.
package com.here.android.mpa.search;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryResultPage {

    private final List<DiscoveryResult> mItems;

    DiscoveryResultPage(List<DiscoveryResult> items) {
        mItems = items;
    }

    public List<DiscoveryResult> getItems() {
        return new ArrayList<>(mItems);
    }
}
