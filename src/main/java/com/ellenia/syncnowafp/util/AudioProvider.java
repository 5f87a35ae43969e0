package com.ellenia.syncnowafp.util;

import com.ellenia.syncnowafp.AudioSetting;

/**
 * Interface for an audio provider
 */
public interface AudioProvider
{
    /**
     * starts the audio provider
     */
    public void open() throws Exception;

    /**
     * Closes the audio provider
     */
    public void close() throws Exception;

    /**
     * Returns audio data
     */
    public byte[] getData() throws Exception;

    /**
     * Plays audio data
     */
    public void play(byte[] data) throws Exception;

    /**
     * Returns the audio settings
     */
    public AudioSetting getAudioSettings() throws Exception;

    /**
     * Sets the audio provider to suspend
     */
    public void suspend();

    /**
     * Sets the audio provider to resume
     */
    public void resume();

    /**
     * gets the on/off status of the provider
     */
    public boolean isRunning();
}
