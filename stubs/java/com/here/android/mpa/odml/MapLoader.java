// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the map data loader. The installed (empty) map data starts at the version below; the map-data
// server offers the version in the system property here.mapdata.version (the same one when unset). A
// check finds an update when the two differ, and an update installs the offered version at once.
// Results arrive on the main thread after the call.
package com.here.android.mpa.odml;

import com.here.android.mpa.common.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapLoader {

    /** The version of the stand-in's (empty) map data. */
    public static final String MAP_VERSION = "1.0.0";

    /** The system property that holds the version the map-data server offers. */
    public static final String SERVER_VERSION_PROPERTY = "here.mapdata.version";

    public enum ResultCode { OPERATION_SUCCESSFUL }

    public interface Listener {
        void onProgress(int percent);

        void onInstallationSize(long diskSize, long networkSize);

        void onGetMapPackagesComplete(MapPackage rootPackage, ResultCode result);

        void onCheckForUpdateComplete(boolean updateAvailable, String currentVersion, String newVersion, ResultCode result);

        void onPerformMapDataUpdateComplete(MapPackage rootPackage, ResultCode result);

        void onInstallMapPackagesComplete(MapPackage rootPackage, ResultCode result);

        void onUninstallMapPackagesComplete(MapPackage rootPackage, ResultCode result);
    }

    private static MapLoader sInstance;

    private final int mGeneration = Engine.generation();

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    private String mInstalled = MAP_VERSION;

    public static synchronized MapLoader getInstance() {
        if (sInstance == null || sInstance.mGeneration != Engine.generation()) {
            sInstance = new MapLoader();
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public boolean checkForMapDataUpdate() {
        Engine.handler().post(() -> {
            for (Listener listener : new ArrayList<>(mListeners)) {
                String offered = System.getProperty(SERVER_VERSION_PROPERTY, mInstalled);
                listener.onCheckForUpdateComplete(!offered.equals(mInstalled), mInstalled, offered,
                        ResultCode.OPERATION_SUCCESSFUL);
            }
        });
        return true;
    }

    public boolean performMapDataUpdate() {
        Engine.handler().post(() -> {
            mInstalled = System.getProperty(SERVER_VERSION_PROPERTY, mInstalled);
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onProgress(100);
                listener.onPerformMapDataUpdateComplete(null, ResultCode.OPERATION_SUCCESSFUL);
            }
        });
        return true;
    }
}
