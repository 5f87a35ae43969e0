/*
 * Captures 16-bit mono PCM from the device microphone and feeds it to an AudioConsumer on a
 * background thread. The constructor probes sample rates and keeps the first one the platform
 * accepts, mapped to an AudioSetting that set_identifier reports to the consumer. start() creates
 * and starts an AudioRecord, then submits an InternalRunner to a single-thread executor that reads
 * buffers in a loop. stop() cancels that future with interruption, shuts the executor down and
 * releases the recorder. Call set_identifier before start, since the runner is built with whatever
 * consumer is held at that moment.
 */
package com.ellenia.syncnowafp.util.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ellenia.syncnowafp.AudioSetting;
import com.ellenia.syncnowafp.util.AudioConsumer;
import com.ellenia.syncnowafp.util.AudioProducer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Android audio provider that fetches from the RAW microphone stream.
 */
public class MicrophoneAudioProvider extends AudioProducer {
    /**
     * Order matters: the constructor takes the first rate the device supports, so 44100 is
     * preferred over 22050 and 11025.
     */
    private static final int[] CANDIDATE_SAMPLE_RATES = new int[] { 44100, 22050, 11025 };

    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord mAudio;
    private ExecutorService executor;
    private InternalRunner runner;
    private Future<Void> audio_processing_future;

    private int mMinimumBufferSize;
    private int mSampleRate;
    private AudioSetting mAudioSettings;
    private AudioConsumer audio_consumer;

    /**
     * Default constructor
     */
    public MicrophoneAudioProvider() throws Exception {
        // getMinBufferSize returns a negative error code for an unsupported configuration, so only
        // a positive result selects the rate.
        for (int candidate_sample_rate : CANDIDATE_SAMPLE_RATES) {
            int minimumBufferSize = AudioRecord.getMinBufferSize(candidate_sample_rate, CHANNEL_CONFIG, ENCODING);
            if (minimumBufferSize > 0) {
                mMinimumBufferSize = minimumBufferSize;
                mSampleRate = candidate_sample_rate;
                break;
            }
        }

        // If no candidate was accepted, the field keeps its default of 0 and construction fails.
        if (mMinimumBufferSize <= 0) {
            throw new Exception("MicroPhone: Unsupported audio format.");
        }
        mAudioSettings = getAudioSettings(CHANNEL_CONFIG, mSampleRate);
    }

    /**
     * Any channel configuration or rate outside the listed cases falls through both switches to
     * the exception at the end.
     */
    private AudioSetting getAudioSettings(int channel_config, int sample_rate) throws Exception {
        switch (channel_config) {
            case AudioFormat.CHANNEL_IN_MONO:
                switch (sample_rate) {
                    case 11025:
                        return AudioSetting.E_AUDIO_11025HZ_MONO_16BIT;
                    case 22050:
                        return AudioSetting.E_AUDIO_22050HZ_MONO_16BIT;
                    case 44100:
                        return AudioSetting.E_AUDIO_44100HZ_MONO_16BIT;
                }
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                switch (sample_rate) {
                    case 11025:
                        return AudioSetting.E_AUDIO_11025HZ_STEREO_16BIT;
                    case 22050:
                        return AudioSetting.E_AUDIO_22050HZ_STEREO_16BIT;
                    case 44100:
                        return AudioSetting.E_AUDIO_44100HZ_STEREO_16BIT;
                }
                break;
        }
        throw new Exception("Unsupported sample rate");
    }

    @Override
    public void set_identifier(AudioConsumer identifier) throws Exception {
        // The consumer is stored for start() and learns the audio format now, before any samples
        // arrive.
        audio_consumer = identifier;
        identifier.set_audio_format(mAudioSettings);
    }

    @Override
    public void start() throws Exception {
        // While a recorder exists, start() does nothing, so repeated calls do not open a second
        // recorder or thread.
        if (mAudio == null) {
            // Four times the minimum gives the recorder headroom; for a minimum of 4096 bytes it
            // gets 16384.
            int audioRecordBufferSize = mMinimumBufferSize * 4;
            mAudio = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    mSampleRate,
                    CHANNEL_CONFIG,
                    ENCODING,
                    audioRecordBufferSize
            );
            try {
                mAudio.startRecording();
            } catch (Exception e) {
                // A recorder that failed to initialize (no microphone permission, say) is released
                // and forgotten, so a later start() tries again and stop() has nothing to stop.
                mAudio.release();
                mAudio = null;
                throw e;
            }

            runner = new InternalRunner(mAudio, audio_consumer);
            executor = Executors.newSingleThreadExecutor();
            audio_processing_future = executor.submit(runner);
        }
    }

    @Override
    public void stop() throws Exception {
        if (mAudio != null) {
            // The reader thread is interrupted and the executor shut down before the recorder is
            // stopped and released.
            audio_processing_future.cancel(true);
            executor.shutdownNow();
            executor = null;
            mAudio.stop();
            mAudio.release();
            mAudio = null;
        }
    }

    /**
     * Suspend, resume and loop counts have no effect on live microphone input.
     */
    @Override
    public void suspend() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void setNumberOfLoops(int loops) {

    }

    class InternalRunner implements Callable<Void> {
        private final AudioRecord audio_record;
        private final AudioConsumer audio_consumer;

        /**
         * Default constructor
         * @param audio_record audio record to catch the samples from the audio device
         * @param audio_consumer this will consume the samples that are returned by the audio device
         */
        public InternalRunner(AudioRecord audio_record, AudioConsumer audio_consumer){
            this.audio_record = audio_record;
            this.audio_consumer = audio_consumer;
        }

        @Override
        public Void call() throws Exception {
            int bytes_read;

            //Keep reading until interrupted (the future has been cancelled)
            while (!Thread.currentThread().isInterrupted()) {
                // A fresh array per read lets the consumer keep the buffer it receives without the
                // next read overwriting it.
                byte[] data = new byte[mMinimumBufferSize];
                bytes_read = audio_record.read(data, 0, data.length);
                // Checking again after the blocking read keeps a buffer read during cancellation
                // from reaching the consumer.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // A negative result is an error code and is skipped; otherwise the whole array is
                // passed even if fewer bytes were filled.
                if (bytes_read >= 0) {
                    audio_consumer.process(data);
                }
            }
            // The loop only exits on interruption, so the future always ends with an
            // InterruptedException.
            throw new InterruptedException();
        }
    }
}
