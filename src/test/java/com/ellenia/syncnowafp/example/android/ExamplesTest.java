/*
 * Runs the ContinuousLocalAndRemote example's main end to end. An IdentificationServer serves
 * stubs/cdn, the JVM's HTTP proxy properties route the example's CDN requests to it, and
 * afp.server points remote identification there. Standard output is captured so the test can check
 * what the example prints.
 */
package com.ellenia.syncnowafp.example.android;

import static org.junit.Assert.assertTrue;

import com.ellenia.syncnowafp.util.FilmMicrophone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.IdentificationServer;

@RunWith(RobolectricTestRunner.class)
public class ExamplesTest {

    @Test
    public void continuousLocalAndRemoteRunsWholeAgainstTheStandIn() throws Exception {
        IdentificationServer server = IdentificationServer.start(0, Paths.get("stubs/cdn"));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("afp.server", "http://localhost:" + server.port());
        Path base = Files.createTempDirectory("example");
        Files.copy(Paths.get("stubs/examples/license_local_remote.lic"), base.resolve("license_local_remote.lic"));
        // Two seconds of the demo audio, 2 * 88200 bytes, for the recorder to read.
        FilmMicrophone.play(Arrays.copyOf(Files.readAllBytes(Paths.get("stubs/cdn/demo.ce")), 2 * FilmMicrophone.BYTES_PER_SECOND));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ContinuousLocalAndRemote.main(base + "/", RuntimeEnvironment.getApplication());
        } finally {
            System.setOut(out);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("afp.server");
            server.stop();
        }

        assertTrue(Files.exists(base.resolve("assets/demo.ce")));
        // The local result carries contentId 0 and the remote one the server's id demo;
        // presentationTS=2000 matches the two seconds played.
        assertTrue(printed.toString().contains("LOCAL_ASSET=idResult=E_IDENT_LOCAL contentType=E_IDENT_ASSET contentId=0"));
        assertTrue(printed.toString().contains("REMOTE_ASSET=idResult=E_IDENT_REMOTE contentType=E_IDENT_ASSET contentId=demo"));
        assertTrue(printed.toString().contains("presentationTS=2000"));
    }
}
