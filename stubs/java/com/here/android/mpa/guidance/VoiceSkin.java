// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// an installed voice.
package com.here.android.mpa.guidance;

public class VoiceSkin {

    private final long mId;
    private final String mVersion;

    VoiceSkin(long id, String version) {
        mId = id;
        mVersion = version;
    }

    public long getId() {
        return mId;
    }

    public String getVersion() {
        return mVersion;
    }
}
