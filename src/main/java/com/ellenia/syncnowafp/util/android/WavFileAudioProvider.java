package com.ellenia.syncnowafp.util.android;

import com.ellenia.syncnowafp.AudioSetting;
import com.ellenia.syncnowafp.util.AudioConsumer;
import com.ellenia.syncnowafp.util.AudioProducer;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Reads the sample data of a wav file and pushes the data to the registered consumer of this class.
 * Assumes a single 16 bit wav file that is either mono or stereo.
 */
public class WavFileAudioProvider extends AudioProducer {
    /**
     * Frames per read. At 44100 Hz, 4096 frames are about 92 ms of audio.
     */
    private static final int numFramesToRead = 4096;

    private ExecutorService executor;
    private InternalRunner runner;
    private Future<Void> audio_processing_future;
    private AudioConsumer audio_consumer;
    private WavFile file;

    private File wavFile;
    /**
     * Number of passes through the file. The default of 1 plays it once.
     */
    private int numberOfLoops = 1;

    /**
     * Constructor
     * @param file input wav file
     */
    public WavFileAudioProvider(File file) throws Exception {
        wavFile = file;
    }

    /**
     * Opens and closes the file separately from playback. Only 16-bit audio at 11025, 22050 or
     * 44100 Hz, mono or stereo, is accepted.
     */
    public AudioSetting getAudioSettings() throws Exception {
        WavFile file = WavFile.openWavFile(wavFile);
        int numchannels = file.getNumChannels();
        long rate = file.getSampleRate();
        int bitspersample = file.getValidBits();
        file.close();

        AudioSetting setting;
        if (rate == 11025 && numchannels == 1 && bitspersample == 16) {
            setting = AudioSetting.E_AUDIO_11025HZ_MONO_16BIT;
        } else if (rate == 22050 && numchannels == 1 && bitspersample == 16) {
            setting = AudioSetting.E_AUDIO_22050HZ_MONO_16BIT;
        } else if (rate == 44100 && numchannels == 1 && bitspersample == 16) {
            setting = AudioSetting.E_AUDIO_44100HZ_MONO_16BIT;
        } else if (rate == 11025 && numchannels == 2 && bitspersample == 16) {
            setting = AudioSetting.E_AUDIO_11025HZ_STEREO_16BIT;
        } else if (rate == 22050 && numchannels == 2 && bitspersample == 16) {
            setting = AudioSetting.E_AUDIO_22050HZ_STEREO_16BIT;
        } else if (rate == 44100 && numchannels == 2 && bitspersample == 16) {
            setting = AudioSetting.E_AUDIO_44100HZ_STEREO_16BIT;
        } else {
            throw new Exception("Unsupported format: rate " + rate + " channels " + numchannels + " bits per sample " + bitspersample);
        }
        return setting;
    }

    @Override
    public void set_identifier(AudioConsumer identifier) throws Exception {
        audio_consumer = identifier;
        identifier.set_audio_format(getAudioSettings());
    }

    @Override
    public void setNumberOfLoops(int loops) {
        numberOfLoops = loops;
    }

    @Override
    public void start() throws Exception {
        // Only one playback runs at a time. stop() clears file, so start() can play again from the
        // beginning.
        if (file == null) {
            file = WavFile.openWavFile(wavFile);
            // Drops anything the consumer still holds before the new playback begins.
            audio_consumer.flush();
            runner = new InternalRunner(file, audio_consumer);
            executor = Executors.newSingleThreadExecutor();
            audio_processing_future = executor.submit(runner);
        }
    }

    @Override
    public void stop() throws Exception {
        // Each step is guarded, so stop() may be called before start() or more than once.
        if (audio_processing_future != null) {
            audio_processing_future.cancel(true);
            audio_processing_future = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (file != null) {
            file.close();
            file = null;
        }
    }

    @Override
    public void suspend() {

    }

    @Override
    public void resume() {

    }

    /**
     * This class will consume the input audio stream and process it using the configured audio consumer
     */
    class InternalRunner implements Callable<Void> {
        private final WavFile wav_file;
        private final AudioConsumer audio_consumer;

        /**
         * Default constructor
         * @param wav_file opened wav file that needs to be read
         * @param audio_consumer this will consume the samples that are read from the wav file
         */
        public InternalRunner(WavFile wav_file, AudioConsumer audio_consumer){
            this.wav_file = wav_file;
            this.audio_consumer = audio_consumer;
        }

        @Override
        public Void call() throws Exception {
            int loopNumber = 0;
            try {
                //Keep reading until interrupted (the future has been cancelled)
                while (!Thread.currentThread().isInterrupted()) {
                    //Read num frames to read
                    int[] intbuffer = new int[numFramesToRead * wav_file.getNumChannels()];
                    int framesRead = wav_file.readFrames(intbuffer, numFramesToRead);

                    //Convert in 8bit arrays in Little Endian
                    byte[] bytebuffer = new byte[framesRead * wav_file.getBytesPerSample() * wav_file.getNumChannels()];
                    for (int index = 0; index < framesRead * wav_file.getNumChannels(); index++) {
                        // Low byte first, then high byte. A sample of 0x1234 becomes 0x34, 0x12.
                        // Only two bytes per sample are written.
                        bytebuffer[index * 2] = (byte) (intbuffer[index] & 0xFF);
                        bytebuffer[index * 2 + 1] = (byte) ((intbuffer[index] >> 8) & 0xFF);
                    }

                    // Checked before delivery so no data reaches the consumer after cancellation.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    //Pass to consumer
                    audio_consumer.process(bytebuffer);

                    //Simulate live streaming
                    Thread.sleep((framesRead * 1000) / wav_file.getSampleRate());

                    // Zero frames means end of data. An empty array has still been passed on, and
                    // the sleep was 0 ms.
                    if (framesRead <= 0) {
                        //Call loop event
                        loopNumber++;
                        // With three loops, the file rewinds after the first and second passes and
                        // the task returns after the third. A value of 0 or less ends after one
                        // pass.
                        if (loopNumber < numberOfLoops) {
                            wav_file.rewindInFile();
                            if (delegate != null) {
                                delegate.onLoopEvent();
                            }
                        }

                        //Check if recording should be stopped
                        if (loopNumber >= numberOfLoops) {
                            return null;
                        }
                    }
                }
                throw new InterruptedException();
            } finally {
                //Call end recording event
                if (delegate != null) {
                    // Runs on normal end, interruption or exception alike.
                    delegate.onRecordingEnded();
                }
            }
        }
    }
}
