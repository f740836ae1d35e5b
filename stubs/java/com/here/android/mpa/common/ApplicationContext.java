// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the engine's settings. The stand-in checks none of them: credentials are kept as given.
package com.here.android.mpa.common;

import android.content.Context;

public class ApplicationContext {

    private String mAppId;
    private String mAppCode;
    private String mLicenseKey;
    private GeoCoordinate mMapCenter;
    private int mDiskCacheSize;

    public ApplicationContext(Context context) {
        Engine.setContext(context);
    }

    public void setAppIdCode(String appId, String appCode) {
        mAppId = appId;
        mAppCode = appCode;
    }

    public void setLicenseKey(String licenseKey) {
        mLicenseKey = licenseKey;
    }

    /** Where a newly created map starts. */
    public void setMapCenter(double latitude, double longitude) {
        mMapCenter = new GeoCoordinate(latitude, longitude);
    }

    public GeoCoordinate getMapCenter() {
        return mMapCenter;
    }

    public void setSdkVersionInCrashStack(boolean enabled) {
    }

    /** In MB; the stand-in caches nothing. */
    public void setDiskCacheSize(int megabytes) {
        mDiskCacheSize = megabytes;
    }
}
