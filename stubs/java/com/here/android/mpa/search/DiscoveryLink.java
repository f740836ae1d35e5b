// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a link to a further search. The stand-in's searches answer places only, so none is ever made.
package com.here.android.mpa.search;

public class DiscoveryLink extends DiscoveryResult {

    DiscoveryLink(String title, String vicinity) {
        super(title, vicinity);
    }

    @Override
    public ResultType getResultType() {
        return ResultType.DISCOVERY;
    }
}
