// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a downloadable map region. The stand-in has no map data to install, so none is ever handed out.
package com.here.android.mpa.odml;

public class MapPackage {

    MapPackage() {
    }
}
