/*
 * Checks that AfpSyncIdentifier refuses a null context or listener. It also checks that the server
 * address, user name, password and detection duty it is given reach an IdentificationServer run
 * from a temporary folder, as seen in the results reported. The listener is a dynamic proxy whose
 * onIdsReady puts each reported Ident on the heard queue. The tests poll that queue with a timeout
 * because results arrive from the identifier's own work.
 */
package com.ellenia.syncnowafp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.IdentificationServer;

@RunWith(RobolectricTestRunner.class)
public class AfpSyncIdentifierTest {

    final LinkedBlockingQueue<Ident> heard = new LinkedBlockingQueue<>();
    final AfpSyncIdentifierListener listener = (AfpSyncIdentifierListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AfpSyncIdentifierListener.class}, (proxy, method, args) -> {
                // Every other listener method is ignored; null is the required return for a void
                // method's proxy.
                if (method.getName().equals("onIdsReady")) heard.addAll((List<Ident>) args[0]);
                return null;
            });

    @Test
    public void nullContextOrListenerIsRefused() {
        // Each row holds the context, the listener and the NullPointerException message expected
        // for that null.
        Object[][] refused = {{null, listener, "context is null"}, {RuntimeEnvironment.getApplication(), null, "listener == null"}};
        for (Object[] arguments : refused) {
            try {
                new AfpSyncIdentifier(arguments[0], "code", IdentificationLatency.SHORT, (AfpSyncIdentifierListener) arguments[1]);
                fail("accepted " + arguments[2]);
            } catch (NullPointerException expected) {
                assertEquals(arguments[2], expected.getMessage());
            }
        }
    }

    @Test
    public void serverAddressCredentialsAndDetectionDutyReachTheServer() throws Exception {
        Path folder = Files.createTempDirectory("server");
        Path demo = Paths.get("stubs/cdn/demo.ce").toAbsolutePath();
        // The server's users and references: user alice with password secret, and the demo file
        // under id demo.
        Files.write(folder.resolve("references.json"), ("{\"users\": {\"alice\": \"secret\"}, \"references\": [{\"file\": \""
                + demo + "\", \"id\": \"demo\"}]}").getBytes());
        IdentificationServer server = IdentificationServer.start(0, folder);
        AfpSyncIdentifier identifier = new AfpSyncIdentifier(RuntimeEnvironment.getApplication(), "code", IdentificationLatency.SHORT, listener);
        byte[] audio = Files.readAllBytes(demo);
        try {
            identifier.setAudio(AudioSetting.E_AUDIO_44100HZ_MONO_16BIT);
            identifier.setSyncNowServerAddress("http://localhost:" + server.port());
            identifier.setSyncNowServerUserName("alice");
            identifier.setSyncNowServerPassword("secret");
            identifier.setDetectionIntervalDuty(2000);
            identifier.startRemoteIdentification();
            // At 44100 Hz mono 16-bit a second is 88200 bytes, so this is four seconds of audio.
            // With a 2000 ms duty, one result is expected at 2000 ms and one at 4000 ms.
            identifier.process(Arrays.copyOf(audio, 4 * 88200));

            assertEquals(2000, heard.poll(10, TimeUnit.SECONDS).presentationTimeStamp);
            assertEquals(4000, heard.poll(10, TimeUnit.SECONDS).presentationTimeStamp);

            // With the wrong password the server answers 401, and the failure comes back through
            // the same listener in the Ident's metadata.
            identifier.setSyncNowServerPassword("wrong");
            identifier.startRemoteIdentification();
            identifier.process(Arrays.copyOf(audio, 2 * 88200));
            assertEquals("remote identification failed: Server Error: 401", heard.poll(10, TimeUnit.SECONDS).metadata);
        } finally {
            identifier.dispose();
            server.stop();
        }
    }
}
