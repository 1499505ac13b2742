package com.es.v.ares.Player;

/**
 * Implemented by the component that must react when audio focus changes.
 */
public interface MusicFocusable {
    /**
     * Signal to stop music playback, we lost audio focus
     */
    void onLostAudioFocus(boolean hasLost);
    
    /**
     * Signal to re-enable music playback, we have regained audio focus
     */
    void onGainedAudioFocus();
}
