/*
 * Checks remote identification under Robolectric. Each test starts an IdentificationServer on the
 * stubs/cdn folder and plays PCM slices cut from files there into the microphone through
 * FilmMicrophone. It then builds an identifier aimed at that server and reads results from the
 * heard and errors queues inherited from Listening. Identifiers must go through served(), which
 * stores them in the inherited identifier field and points them at the server. That makes
 * startServer a precondition. Positions are asserted in milliseconds: seconds 2 to 4 of demo.ce
 * give 3000 and then 4000.
 */
package com.ellenia.syncnowafp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tContentType;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tIdResult;
import com.ellenia.syncnowafp.util.android.DerivedAssetPresentationTimeTask;
import com.ellenia.syncnowafp.util.android.DerivedFeedPresentationTimeTask;
import com.ellenia.syncnowafp.util.android.MicrophoneAudioProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.IdentificationServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteIdentificationTest extends Listening {

    /**
     * Relative path, so it resolves against the working directory the tests run from. Both the
     * server's content and the reference audio come from here.
     */
    static final Path CDN = Paths.get("stubs/cdn");

    IdentificationServer server;

    /**
     * Slices the file's PCM between the two seconds. Tests feed a slice to the microphone and
     * expect the server to place it at a position inside that range.
     */
    static byte[] reference(String file, double fromSecond, double toSecond) throws Exception {
        return FilmMicrophone.pcm(CDN.resolve(file), fromSecond, toSecond);
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, so the real port is known only through server.port(). The address in
        // served() and the restart in the error test both read it from there.
        server = IdentificationServer.start(0, CDN);
    }

    /** The identifier, pointed at the server and disposed after the test. */
    <T extends IdentifierBase> T served(T made) {
        identifier = made;
        // The address uses the port of the server running now, so this only works after
        // startServer has run.
        made.setSyncNowServerAddress("http://localhost:" + server.port());
        return made;
    }

    /**
     * local picks CreateLocalAndRemote over CreateRemote. Both get the same listener,
     * MicrophoneAudioProvider, licence string and application context.
     */
    ContinuousIdentifier continuous(boolean local) throws Exception {
        return served(local
                ? ContinuousIdentifier.CreateLocalAndRemote(listener(), new MicrophoneAudioProvider(), "licence", RuntimeEnvironment.getApplication())
                : ContinuousIdentifier.CreateRemote(listener(), new MicrophoneAudioProvider(), "licence", RuntimeEnvironment.getApplication()));
    }

    @After
    public void stopServer() {
        // server may have been replaced by a restarted instance during the test, and this stops
        // whichever one is current.
        server.stop();
    }

    @Test
    public void continuousRemoteGetsTheAssetAndPositionFromTheServer() throws Exception {
        // Seconds 2 to 4 of the 8000 ms asset: the first result lands at 3000 ms and the next at
        // 4000 ms.
        FilmMicrophone.play(reference("demo.ce", 2, 4));
        continuous(false).start();

        // poll returns null after 10 s, so a missing result fails as a NullPointerException on the
        // next line.
        Ident first = heard.poll(10, TimeUnit.SECONDS);
        assertEquals(tIdResult.E_IDENT_REMOTE, first.identificationResult);
        assertEquals(tContentType.E_IDENT_ASSET, first.contentType);
        assertEquals("demo", first.contentId);
        assertEquals("Demo asset", first.metadata);
        assertEquals(3000, first.presentationTimeStamp);
        assertEquals(8000, first.assetDuration);
        assertEquals(4000, heard.poll(10, TimeUnit.SECONDS).presentationTimeStamp);
    }

    @Test
    public void remoteSingleShotSendsOneRequest() throws Exception {
        // The microphone starts with no audio. The slice from seconds 5 to 8 is fed only after the
        // single-shot request is armed, so the one request carries it.
        FilmMicrophone microphone = FilmMicrophone.play(new byte[0]);
        SingleShotIdentifier single = served(SingleShotIdentifier.CreateRemote(listener(), new MicrophoneAudioProvider(), "licence",
                RuntimeEnvironment.getApplication()));
        single.start();
        single.startRemoteSingleShotIdentification();
        microphone.feed(reference("demo.ce", 5, 8));

        assertEquals(6000, heard.poll(10, TimeUnit.SECONDS).presentationTimeStamp);
        // One more second must pass with no second result or error, and exactly one session ended.
        Thread.sleep(1000);
        assertTrue(heard.isEmpty() && errors.isEmpty());
        assertEquals(1, sessionsEnded.get());
    }

    @Test
    public void unknownAudioServerDownAndServerErrorsBecomeRemoteErrors() throws Exception {
        // Audio from film() that the server has no reference for gives the first error.
        FilmMicrophone microphone = FilmMicrophone.play(FilmMicrophone.film(0, 1));
        ContinuousIdentifier remote = continuous(false);
        remote.start();
        assertEquals("the server found no content for the audio", errors.poll(10, TimeUnit.SECONDS).metadata);

        // With the server stopped, the next slice fails as a network error.
        server.stop();
        microphone.feed(reference("demo.ce", 0, 1));
        Ident down = errors.poll(10, TimeUnit.SECONDS);
        assertEquals(tIdResult.E_IDENT_REMOTE_ERROR, down.identificationResult);
        assertEquals("remote identification failed: Network Error", down.metadata);

        // A new folder with only a users entry in references.json. Restarting on the same port
        // keeps the identifier's address valid, and the requests now fail with status 401.
        Path folder = Files.createTempDirectory("server");
        Files.write(folder.resolve("references.json"), "{\"users\": {\"alice\": \"secret\"}}".getBytes());
        server = IdentificationServer.start(server.port(), folder);
        microphone.feed(reference("demo.ce", 0, 1));
        assertEquals("remote identification failed: Server Error: 401", errors.poll(10, TimeUnit.SECONDS).metadata);
        // None of the three failures produced a result in heard.
        assertNull(heard.poll());
    }

    @Test
    public void localAndRemoteReportBoth() throws Exception {
        FilmMicrophone.play(reference("demo.ce", 1, 2));
        ContinuousIdentifier both = continuous(true);
        // The local asset is all 8 s of demo.ce under the id demo-local. It is ingested before
        // start.
        both.ingest(Collections.singletonList(new Asset("demo-local", reference("demo.ce", 0, 8), "demo.ce", "{}")));
        both.start();

        Map<String, Long> positions = new HashMap<>();
        // Keys join result type and content id, so repeated matches overwrite each other. The loop
        // ends at two distinct keys: for seconds 1 to 2, the local and the remote match, both at
        // 2000.
        while (positions.size() < 2) {
            Ident ident = heard.poll(10, TimeUnit.SECONDS);
            positions.put(ident.identificationResult + " " + ident.contentId, ident.presentationTimeStamp);
        }
        assertEquals(Long.valueOf(2000), positions.get("E_IDENT_LOCAL demo-local"));
        assertEquals(Long.valueOf(2000), positions.get("E_IDENT_REMOTE demo"));
    }

    @Test
    public void assetResultDrivesTheDerivedAssetTime() throws Exception {
        LinkedBlockingQueue<String> times = new LinkedBlockingQueue<>();
        // String.valueOf turns a null timestamp into the text null, which the end-of-asset check
        // relies on. Only REMOTE_ASSET results drive this task.
        DerivedAssetPresentationTimeTask task = new DerivedAssetPresentationTimeTask(
                timestamp -> times.add(String.valueOf(timestamp)), EnumSet.of(IdentificationMode.REMOTE_ASSET),
                Executors.newSingleThreadScheduledExecutor(), 200);
        parser.addListener(task);
        FilmMicrophone.play(reference("demo.ce", 2, 3));
        continuous(false).start();

        // Audio from second 2 to 3 gives 00:00:03 as the first time the task reports.
        assertEquals("00:00:03", times.poll(10, TimeUnit.SECONDS));
        // After cancel, the polls below should see only what the manual synchronizeTime call
        // produces.
        task.cancel();
        // at the asset's end the task reports null once and stops
        task.synchronizeTime(7900, 8000);
        // 7900 ms of an 8000 ms asset formats as 00:00:07, with the part seconds dropped.
        assertEquals("00:00:07", times.poll(1, TimeUnit.SECONDS));
        assertEquals("null", times.poll(1, TimeUnit.SECONDS));
        assertNull(times.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void liveFeedResultDrivesTheDerivedFeedTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The expected time is written with +0000, so the default zone is forced to UTC. The
        // finally block restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            LinkedBlockingQueue<String> times = new LinkedBlockingQueue<>();
            DerivedFeedPresentationTimeTask task = new DerivedFeedPresentationTimeTask(times::add,
                    EnumSet.of(IdentificationMode.REMOTE_FEED_LIVE), Executors.newSingleThreadScheduledExecutor(), 200);
            parser.addListener(task);
            FilmMicrophone.play(reference("news.ce", 1, 2));
            continuous(false).start();

            Ident live = heard.poll(10, TimeUnit.SECONDS);
            assertEquals(tContentType.E_IDENT_FEED_LIVE, live.contentType);
            // The live result carries its UTC time as text, and the task's formatted time matches
            // it to the second.
            assertEquals("2026-12-17T12:00:02.000", live.presentationTimeStampUTC);
            assertEquals("2026-12-17 12:00:02+0000", times.poll(10, TimeUnit.SECONDS));
            task.cancel();
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
