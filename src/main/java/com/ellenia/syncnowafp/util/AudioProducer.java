package com.ellenia.syncnowafp.util;

/**
 * Class which produces audio packets.
 */
public abstract class AudioProducer {

    /**
     * Public and set by the caller; nothing in this class assigns or reads it.
     */
    public RecordingInterface delegate;

    /**
     * Starts audio producing
     * @throws Exception
     */
    public abstract void start() throws Exception;

    /**
     * Stops audio producing
     * @throws Exception
     */
    public abstract void stop() throws Exception;

    /**
     * Sets the internal identifier
     * @param ident identifier
     * @throws Exception
     */
    public abstract void set_identifier(AudioConsumer ident) throws Exception;

    /**
     * Sets the audio producer only to suspend
     */
    public abstract void suspend();

     /**
     * Sets the audio producer only to resume
     */
    public abstract void resume();

    /**
     * No contract is given here; the meaning of noOfLoops is left to each subclass.
     */
    public abstract  void setNumberOfLoops(final int noOfLoops);
}
