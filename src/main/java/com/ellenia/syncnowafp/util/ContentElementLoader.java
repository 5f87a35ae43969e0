package com.ellenia.syncnowafp.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Loads assets from a the config.json file and reads the content elements from disk
*/
public class ContentElementLoader implements Iterable<Asset>{

    private Iterable<Map.Entry<String, AssetInfo>> assetInfo;
    private final String path;

    /**
    * reads all asset infos from the config file
    */
    public static ContentElementLoader LoadFromFile(String path, final String config_filename) throws JSONException, IOException
    {

        // config_filename is opened as given, not relative to path; path is used only later to
        // read the ce files.
        File jsonFile = new File(config_filename);
        final ConfigJsonReader jsonReader = new ConfigJsonReader();
        final Map<String, ReferenceData> contentIDMap = jsonReader.parse(jsonFile);

        Map<String, AssetInfo> assetMap = new HashMap<String, AssetInfo>();
         // store assets info in a map
        for (Map.Entry<String, ReferenceData> data : contentIDMap.entrySet()) {
            final String url = data.getValue().ceFileUrl;
            final String description = data.getValue().description;
            final String image = data.getValue().imageFileUrl;

            final JSONObject metadata = new JSONObject();
            try {
                metadata.put("description", description);
                metadata.put("image", image);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // parse the filename from the url and create the payload
            final AssetInfo assetInfo = new AssetInfo(
                    url.substring(url.lastIndexOf('/') + 1,url.length()),
                    metadata.toString()
                    );

            // Keys are the config's array indices and become Asset.id; HashMap iteration does not
            // follow index order.
            assetMap.put(data.getKey(), assetInfo);
         }

         return new ContentElementLoader(assetMap.entrySet(), path);
     }

     /**
     * Initializes the ContentElementLoader
     */
    public ContentElementLoader(Iterable<Map.Entry<String, AssetInfo>> assetInfo, String path)
    {
        this.assetInfo = assetInfo;
        this.path = path;
    }

    /**
    * Overrides {@link Iterable.iterator}
    */
    public Iterator<Asset> iterator()
    {
        // Each call returns a fresh iterator over the same entries, and files are read lazily in
        // next().
        return new ContentElementIterator(assetInfo.iterator());
    }


    /**
    * A iterator for the content element loader
    */
    private class ContentElementIterator implements Iterator<Asset>
    {
        private Iterator<Map.Entry<String, AssetInfo>> assetInfo;

        /**
        * Constructs a ContentElementIterator given an iterator over a collection of {@link AssetInfo}
        */
        public ContentElementIterator(Iterator<Map.Entry<String, AssetInfo>> assetInfo)
        {
            this.assetInfo = assetInfo;
        }

        /**
        * Overrides {@link Iterator.hasNext}
        */
        public boolean hasNext()
        {
            return assetInfo.hasNext();
        }

        /**
        * Gets the next asset from the iterator, also reads the actual CE data from the disk
        */
        public Asset next()
        {
            Map.Entry<String, AssetInfo> next = assetInfo.next();
            AssetInfo value = next.getValue();

            try {
                return new Asset(next.getKey(), readCEFile(value.ceFileUrl), value.ceFileUrl, value.metadata);
            } catch (IOException e) {
                // Iterator.next cannot throw checked exceptions, so a read failure surfaces as a
                // RuntimeException wrapping the IOException.
                throw new RuntimeException(e);
            }
        }

        /**
         * Overrides {@link Iterator.remove}
         */
        public void remove()
        {
            // Removes the entry from the backing collection, if the iterable supports removal.
            assetInfo.remove();
        }
    }

    /**
    * Reads a CE file
    */
    private byte[] readCEFile(String ceFileName) throws IOException
    {
        RandomAccessFile ceFile = new RandomAccessFile(path + "/" + ceFileName, "r");

        // The whole file is read into one array; the length is cast to int, so files must be under
        // 2 GB.
        byte[] ceContentData = new byte[(int) ceFile.length()];
        ceFile.read(ceContentData);

        ceFile.close();

        return ceContentData;
    }
}
