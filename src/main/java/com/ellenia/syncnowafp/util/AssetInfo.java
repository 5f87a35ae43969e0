package com.ellenia.syncnowafp.util;

/**
 * Struct holding meta information about an asset
 */
public class AssetInfo {

    /**
     * path of the ce file
     */
    public final String ceFileUrl;

    /**
     * metadata of the asset
     */
    public final String metadata;

    /**
     * initializes the asset
     */
    public AssetInfo(String url, String metadata) {
        // Despite the field name, ContentElementLoader stores only the ce file's base name here,
        // not a full URL.
        this.ceFileUrl = url;
        this.metadata = metadata;
    }

}
