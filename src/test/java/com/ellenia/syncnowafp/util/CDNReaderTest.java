/*
 * Tests CDNReader.getCDNFiles against an IdentificationServer serving stubs/cdn. The JVM's
 * http.proxyHost and http.proxyPort are set so requests to the demo-cdn.example host reach that
 * server. It covers downloading and refreshing the asset folder, and closing the files copied from
 * a local config. It also covers refusing a path that leaves the asset folder and a config the
 * server does not have.
 */
package com.ellenia.syncnowafp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.IdentificationServer;

public class CDNReaderTest {

    IdentificationServer cdn;

    @Before
    public void startCdnBehindTheProxySetting() throws Exception {
        cdn = IdentificationServer.start(0, Paths.get("stubs/cdn"));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(cdn.port()));
    }

    @After
    public void stop() {
        // Cleared before stopping, so no other test sends HTTP to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        cdn.stop();
    }

    @Test
    public void downloadsTheConfigsFilesKeepsCurrentOnesAndDeletesStaleOnes() throws Exception {
        Path assets = Files.createTempDirectory("cdn").resolve("assets");
        new CDNReader().getCDNFiles("http://demo-cdn.example/config.json", assets.toString());

        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/cdn/demo.ce")), Files.readAllBytes(assets.resolve("demo.ce")));
        assertTrue(Files.exists(assets.resolve("demo.png")));
        assertTrue(Files.exists(assets.resolve("config.json")));

        // The second run must keep this local demo.png as it is and must delete the extra old.ce.
        Files.write(assets.resolve("demo.png"), "current copy".getBytes());
        Files.write(assets.resolve("old.ce"), "stale".getBytes());
        new CDNReader().getCDNFiles("http://demo-cdn.example/config.json", assets.toString());

        assertEquals("current copy", new String(Files.readAllBytes(assets.resolve("demo.png"))));
        assertFalse(Files.exists(assets.resolve("old.ce")));
    }

    @Test
    public void closesTheAssetFilesItCopies() throws Exception {
        Path base = Files.createTempDirectory("cdn");
        Path assets = Files.createDirectory(base.resolve("assets"));
        Files.write(assets.resolve("local.ce"), "local".getBytes());
        Path config = base.resolve("config.json");
        // A local config whose only asset names a file already in the asset folder.
        Files.write(config, "{\"assets\": [[{\"ce\": \"local.ce\"}]]}".getBytes());

        new CDNReader().getCDNFiles(config.toString(), assets.toString());

        assertEquals("local", new String(Files.readAllBytes(assets.resolve("local.ce"))));
        // Lists this process's open descriptors through /proc/self/fd, which Linux provides, and
        // fails if any still points into the asset folder.
        try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : open) {
                try {
                    // readSymbolicLink throws if a descriptor closed after the listing, and that
                    // descriptor is then skipped.
                    assertFalse(Files.readSymbolicLink(descriptor).startsWith(assets));
                } catch (IOException closedMeanwhile) {
                }
            }
        }
    }

    @Test
    public void refusesAFileOutsideTheAssetFolderAndAMissingOne() throws Exception {
        Path base = Files.createTempDirectory("cdn");
        Files.write(base.resolve("outside.ce"), "outside".getBytes());
        Path config = base.resolve("config.json");
        Files.write(config, "{\"assets\": [[{\"ce\": \"../outside.ce\"}]]}".getBytes());
        // Each row pairs a config with the IOException message expected: a path climbing out with
        // ../, and a config the server answers with 404.
        String[][] refused = {{config.toString(), "File outside asset directory: ../outside.ce"},
                {"http://demo-cdn.example/missing.json", "CDN file error in: http://demo-cdn.example/missing.json HTTP return code: 404"}};
        for (String[] attempt : refused) {
            try {
                new CDNReader().getCDNFiles(attempt[0], base.resolve("assets").toString());
                fail("read " + attempt[0]);
            } catch (IOException expected) {
                assertEquals(attempt[1], expected.getMessage());
            }
        }
    }
}
