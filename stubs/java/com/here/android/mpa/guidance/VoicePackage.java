// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a voice in the catalog.
package com.here.android.mpa.guidance;

public class VoicePackage {

    private final long mId;
    private final String mVersion;
    private final String mMarcCode;
    private final boolean mTts;

    VoicePackage(long id, String version, String marcCode, boolean tts) {
        mId = id;
        mVersion = version;
        mMarcCode = marcCode;
        mTts = tts;
    }

    public long getId() {
        return mId;
    }

    public String getVersion() {
        return mVersion;
    }

    /** The language, as a MARC code ("eng"). */
    public String getMarcCode() {
        return mMarcCode;
    }

    public boolean isTts() {
        return mTts;
    }
}
