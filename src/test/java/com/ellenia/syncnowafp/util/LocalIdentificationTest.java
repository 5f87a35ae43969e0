/*
 * Runs local identification over Robolectric's AudioRecord, fed by a FilmMicrophone with stretches
 * of the app's film soundtrack. It checks the results, errors and session counts that Listening
 * gathers. It covers continuous, periodic and single-shot identification, a recorder that fails to
 * initialize, and the recorder file of the processed audio.
 */
package com.ellenia.syncnowafp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tIdResult;
import com.ellenia.syncnowafp.util.android.MicrophoneAudioProvider;

import android.media.AudioRecord;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class LocalIdentificationTest extends Listening {

    @Test
    public void continuousLocalFindsTheFilmPositionAndReportsUnknownAudio() throws Exception {
        // Plays seconds 3 to 5 of the film, so the two results are expected at 4000 and 5000 ms,
        // the end of each second heard.
        FilmMicrophone microphone = FilmMicrophone.play(3, 5);
        ingested(ContinuousIdentifier.CreateLocal(listener(), new MicrophoneAudioProvider(), "licence",
                RuntimeEnvironment.getApplication())).start();

        Ident first = heard.poll(10, TimeUnit.SECONDS);
        assertEquals(tIdResult.E_IDENT_LOCAL, first.identificationResult);
        assertEquals("0", first.contentId);
        assertEquals(4000, first.presentationTimeStamp);
        assertEquals(20000, first.assetDuration);
        // The audio is the ingested film itself, so its ber is expected to be exactly 0.
        assertEquals(0.0, first.ber, 0);
        assertEquals(5000, heard.poll(10, TimeUnit.SECONDS).presentationTimeStamp);
        assertTrue(errors.isEmpty());

        byte[] unknown = new byte[FilmMicrophone.BYTES_PER_SECOND];
        // A fixed seed makes the noise the same on each run, and one second of it is expected to
        // match nothing and yield a local error.
        new Random(7).nextBytes(unknown);
        microphone.feed(unknown);
        Ident error = errors.poll(10, TimeUnit.SECONDS);
        assertEquals(tIdResult.E_IDENT_LOCAL_ERROR, error.identificationResult);
        assertEquals("no ingested content matches the audio", error.metadata);
    }

    /** A recorder that fails to initialize, as without the microphone permission. */
    @Implements(AudioRecord.class)
    public static class UninitializedAudioRecord {
        /**
         * A fixed positive minimum buffer size lets the AudioRecord be constructed.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return 4096;
        }

        /**
         * Returning AudioRecord.ERROR leaves the recorder uninitialized, which start reports with
         * IllegalStateException.
         */
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                int audioFormat, int bufferSize, int[] session, Parcel source, long nativeRecord, int history, int flags) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = UninitializedAudioRecord.class)
    public void microphoneThatFailsToStartIsReleasedAndTriedAgain() throws Exception {
        MicrophoneAudioProvider microphone = new MicrophoneAudioProvider();
        assertThrows(IllegalStateException.class, microphone::start);
        // released, so stop has nothing to stop and the next start tries again
        microphone.stop();
        assertThrows(IllegalStateException.class, microphone::start);
    }

    @Test
    public void periodicLocalListensForTheDutyEachInterval() throws Exception {
        // An empty microphone: the recorder reads nothing until the test feeds it.
        FilmMicrophone microphone = FilmMicrophone.play(0, 0);
        ContinuousIdentifier periodic = ingested(ContinuousIdentifier.CreateLocal(listener(),
                new MicrophoneAudioProvider(), "licence", RuntimeEnvironment.getApplication()));
        periodic.set_local_periodic_interval(1500, 1000);
        periodic.start();

        // the film plays once the second duty has begun, with the microphone long running
        for (int waited = 0; waited < 10000 && sessionsBegun.get() < 2; waited += 10) {
            Thread.sleep(10);
        }
        // The loop above polls every 10 ms for up to 10 s; once a second session has begun,
        // exactly one is expected to have ended.
        assertEquals(1, sessionsEnded.get());
        microphone.feed(FilmMicrophone.film(0, 1));
        assertEquals(1000, heard.poll(10, TimeUnit.SECONDS).presentationTimeStamp);
        // After 1200 ms more, the second session is expected to have ended too.
        Thread.sleep(1200);
        assertTrue(sessionsEnded.get() >= 2);
    }

    @Test
    public void localSingleShotListensForItsDurationOnly() throws Exception {
        FilmMicrophone microphone = FilmMicrophone.play(0, 0);
        SingleShotIdentifier single = ingested(SingleShotIdentifier.CreateLocal(listener(),
                new MicrophoneAudioProvider(), "licence", RuntimeEnvironment.getApplication()));
        single.start();
        // Listens for 1000 ms only; of the 1.2 s fed from second 2, one result is expected at 3000
        // ms.
        single.startLocalSingleShotIdentification(1000);
        microphone.feed(FilmMicrophone.film(2, 3.2));

        assertEquals(3000, heard.poll(10, TimeUnit.SECONDS).presentationTimeStamp);
        Thread.sleep(1500);
        // After 1.5 s the single session has ended exactly once, and the audio fed after it must
        // bring no result.
        assertEquals(1, sessionsEnded.get());
        microphone.feed(FilmMicrophone.film(3.2, 5));
        Thread.sleep(500);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void recorderFileHoldsTheAudioProcessed() throws Exception {
        FilmMicrophone.play(6, 7);
        File recording = File.createTempFile("recording", ".pcm");
        ContinuousIdentifier continuous = ingested(ContinuousIdentifier.CreateLocal(listener(),
                new MicrophoneAudioProvider(), "licence", RuntimeEnvironment.getApplication()));
        // The recorder file receives the audio as it is processed.
        continuous.setRecorderFilename(recording.getPath());
        continuous.start();

        assertEquals(7000, heard.poll(10, TimeUnit.SECONDS).presentationTimeStamp);
        byte[] recorded = Files.readAllBytes(recording.toPath());
        // Only the file's first BYTES_PER_SECOND bytes are compared, against seconds 6 to 7 of the
        // film that were played.
        assertArrayEquals(FilmMicrophone.film(6, 7), Arrays.copyOf(recorded, FilmMicrophone.BYTES_PER_SECOND));
        // poll does not wait, so this asserts that no error has been queued by now.
        assertNull(errors.poll());
    }
}
