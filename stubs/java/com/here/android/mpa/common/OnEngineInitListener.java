// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the callback of SupportMapFragment.init(), always delivered after init() has returned.
package com.here.android.mpa.common;

public interface OnEngineInitListener {

    enum Error { NONE, UNKNOWN }

    void onEngineInitializationCompleted(Error error);
}
