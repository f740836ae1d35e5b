package com.tordevio.app.navigation;

import android.media.AudioManager;

import com.here.android.mpa.guidance.AudioPlayer;

/**
 * Mutes and unmutes the voice guidance, and lowers it while another app holds the audio focus.
 */
public class NavigationAudioHandler implements AudioManager.OnAudioFocusChangeListener {

    private static final float DUCKED_VOLUME = 0.3f;

    private final AudioPlayer mAudioPlayer;
    private boolean mMuted = false;

    public NavigationAudioHandler(AudioPlayer audioPlayer) {
        mAudioPlayer = audioPlayer;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void mute() {
        mMuted = true;
        mAudioPlayer.setVolume(0f);
    }

    public void unmute() {
        mMuted = false;
        mAudioPlayer.setVolume(1.0f);
    }

    /**
     * Ends a guidance session: the next one starts unmuted.
     */
    public void stop() {
        unmute();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mMuted) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            mAudioPlayer.setVolume(DUCKED_VOLUME);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mAudioPlayer.setVolume(1.0f);
        }
    }
}
