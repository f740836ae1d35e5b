// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the map data cache location, created as a directory.
package com.here.android.mpa.common;

import java.io.File;

public class MapSettings {

    public static boolean setIsolatedDiskCacheRootPath(String path, String intentName) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
