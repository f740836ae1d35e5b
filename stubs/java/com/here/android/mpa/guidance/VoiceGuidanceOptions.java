// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the voice skin used for instructions; without one, instructions are silent.
package com.here.android.mpa.guidance;

public class VoiceGuidanceOptions {

    private VoiceSkin mVoiceSkin;

    VoiceGuidanceOptions() {
    }

    public void setVoiceSkin(VoiceSkin skin) {
        mVoiceSkin = skin;
    }

    public VoiceSkin getVoiceSkin() {
        return mVoiceSkin;
    }
}
