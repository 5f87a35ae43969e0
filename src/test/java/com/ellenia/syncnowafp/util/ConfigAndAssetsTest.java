/*
 * Checks ContentElementLoader on the app's own audiosync config, and ConfigJsonReader on an inline
 * config string.
 */
package com.ellenia.syncnowafp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ConfigAndAssetsTest {

    @Test
    public void loadsTheAppConfigAndItsContentElement() throws Exception {
        String assets = "src/main/assets/audiosync";
        Iterator<Asset> loaded = ContentElementLoader.LoadFromFile(assets, assets + "/config.json").iterator();

        Asset film = loaded.next();
        // The app config holds exactly one asset.
        assertFalse(loaded.hasNext());
        assertEquals("0", film.id);
        assertEquals("ilived.ce", film.filename);
        assertArrayEquals(Files.readAllBytes(Paths.get(assets, "ilived.ce")), film.payload);
        assertEquals("iLived film soundtrack", new JSONObject(film.metadata).getString("description"));
    }

    @Test
    public void configKeysAssetsByPositionAndPairsEachDatetimeWithItsFile() throws Exception {
        // Element 0 of assets is a plain string and yields no entry. The array at index 1 is keyed
        // "1", and each datetime is paired with the ce or image entry in its own object.
        Map<String, ReferenceData> parsed = new ConfigJsonReader().parse("{\"assets\": [\"skipped\", ["
                + "{\"ce\": \"http://cdn/a.ce\", \"datetime\": \"d1\"}, {\"image\": \"http://cdn/a.png\", \"datetime\": \"d2\"},"
                + "{\"description\": \"A\"}]]}");

        assertEquals(1, parsed.size());
        ReferenceData a = parsed.get("1");
        assertEquals("http://cdn/a.ce", a.ceFileUrl);
        assertEquals("d1", a.ceFileDatetime);
        assertEquals("http://cdn/a.png", a.imageFileUrl);
        assertEquals("d2", a.imageFileDatetime);
        assertEquals("A", a.description);
        // Empty input parses to an empty map rather than throwing.
        assertTrue(new ConfigJsonReader().parse("").isEmpty());
    }
}
