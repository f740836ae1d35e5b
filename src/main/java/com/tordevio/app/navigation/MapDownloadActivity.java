/*
 * Drives the map SDK's shared MapLoader through a check and then an update, showing each stage in
 * a version label, status text, progress bar and update button. onCreate shows the stored version,
 * registers the listener and starts a check. The check result stores the installed version, keeps
 * the offered one in mNewVersion and enables the button only when an update exists. The button
 * starts the update; on success its completion stores mNewVersion as installed, and on failure it
 * re-enables the button. onDestroy removes the listener.
 */
package com.tordevio.app.navigation;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;
import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

/**
 * Shows the installed map data version, checks for a newer one and installs it. The version is
 * stored where route analysis reads it (Prefs.setMapVersion).
 */
public class MapDownloadActivity extends InjectingActionBarActivity {

    private static final String LOG_TAG = MapDownloadActivity.class.getName();

    private TextView mVersion;
    private TextView mStatus;
    private ProgressBar mProgress;
    private Button mUpdate;
    /**
     * Set by the check callback and read by the update callback, so the version stored after an
     * update is the one the check offered.
     */
    private String mNewVersion;

    /**
     * Registered on the shared loader instance for the activity's lifetime; callbacks this screen
     * does not use are left empty.
     */
    private final MapLoader.Listener mListener = new MapLoader.Listener() {
        @Override
        public void onProgress(int percent) {
            // Advances the bar during the update started by the button, which resets it to 0
            // first.
            mProgress.setProgress(percent);
        }

        @Override
        public void onInstallationSize(long diskSize, long networkSize) {
        }

        @Override
        public void onGetMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
        }

        @Override
        public void onCheckForUpdateComplete(boolean available, String current, String newVersion, MapLoader.ResultCode resultCode) {
            Log.d(LOG_TAG, "onCheckForUpdateComplete(): " + available + ", " + current + ", " + newVersion + ", " + resultCode);
            mProgress.setVisibility(View.GONE);
            // On failure no version is stored and the button keeps its state, which stays disabled
            // when the initial check fails.
            if (resultCode != MapLoader.ResultCode.OPERATION_SUCCESSFUL) {
                mStatus.setText(getString(R.string.map_update_failed, resultCode.name()));
                return;
            }
            // The version the loader reports as installed is written even when no update is
            // available, so route analysis sees it after the first successful check.
            Prefs.setMapVersion(MapDownloadActivity.this, current);
            mVersion.setText(getString(R.string.map_version, current));
            mNewVersion = newVersion;
            mStatus.setText(available ? getString(R.string.map_update_available, newVersion) : getString(R.string.map_up_to_date));
            // The button becomes tappable only when the check reports a newer version.
            mUpdate.setEnabled(available);
        }

        @Override
        public void onPerformMapDataUpdateComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
            Log.d(LOG_TAG, "onPerformMapDataUpdateComplete(): " + resultCode);
            mProgress.setVisibility(View.GONE);
            if (resultCode == MapLoader.ResultCode.OPERATION_SUCCESSFUL) {
                // Success stores the version the earlier check offered, not one reported by this
                // callback.
                Prefs.setMapVersion(MapDownloadActivity.this, mNewVersion);
                mVersion.setText(getString(R.string.map_version, mNewVersion));
                mStatus.setText(getString(R.string.map_up_to_date));
            } else {
                mStatus.setText(getString(R.string.map_update_failed, resultCode.name()));
                // Failure re-enables the button so the driver can try the update again.
                mUpdate.setEnabled(true);
            }
        }

        @Override
        public void onInstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
        }

        @Override
        public void onUninstallMapPackagesComplete(MapPackage mapPackage, MapLoader.ResultCode resultCode) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_download);
        mVersion = findViewById(R.id.map_version);
        mStatus = findViewById(R.id.map_status);
        mProgress = findViewById(R.id.map_progress);
        mUpdate = findViewById(R.id.map_update);

        // Until a check completes, the label shows the stored version, or "-" when none has been
        // stored yet.
        String version = Prefs.getMapVersion(this);
        mVersion.setText(getString(R.string.map_version, version == null ? "-" : version));
        // Stays disabled until a successful check reports an available update.
        mUpdate.setEnabled(false);
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so further taps cannot start a second update while one is
                // running.
                mUpdate.setEnabled(false);
                mProgress.setProgress(0);
                mProgress.setVisibility(View.VISIBLE);
                mStatus.setText(getString(R.string.map_updating));
                MapLoader.getInstance().performMapDataUpdate();
            }
        });

        // The listener is added before the check starts, so the check's completion reaches it.
        MapLoader.getInstance().addListener(mListener);
        mStatus.setText(getString(R.string.map_checking));
        MapLoader.getInstance().checkForMapDataUpdate();
    }

    @Override
    protected void onDestroy() {
        MapLoader.getInstance().removeListener(mListener);
        super.onDestroy();
    }
}
