package com.ellenia.syncnowafp.util;

import com.ellenia.syncnowafp.AudioSetting;

/**
 * Defines the interface for the consumer of a {@link AudioProducer}
 */
public interface AudioConsumer {

    /**
     * Sets the audio format
     */
    public void set_audio_format(AudioSetting setting);

    /**
     * Processes an audio package
     */
    public void process(byte[] data);

    /**
     * Flushes all data that was not consumed yet
     */
    public void flush();
}
