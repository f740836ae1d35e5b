// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// guidance audio. The stand-in plays nothing; its instructions only raise AudioFeedbackListener events.
package com.here.android.mpa.guidance;

import android.media.AudioManager;

public class AudioPlayer {

    AudioPlayer() {
    }

    public int getStreamId() {
        return AudioManager.STREAM_MUSIC;
    }

    public void setVolume(float volume) {
    }
}
