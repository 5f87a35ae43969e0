package com.ellenia.syncnowafp.util;

/**
 * Struct holding information about a single asset
 */
public class Asset {
    /**
     * ce data of an asset
     */
    public final byte[] payload;

    /**
     * filename of an asset
     */
    public final String filename;

    /**
     * metadata of an asset
     */
    public final String metadata;

    /**
     *  trigger id of an asset
     */
    public final String id;

    /**
     * initializes the asset
     */
    public Asset(String id, byte[] payload, String filename, String metadata) {
        this.id = id;
        // Fields are final, but the payload array is stored as passed, so whoever else holds that
        // array can still change its contents.
        this.payload = payload;
        this.filename = filename;
        this.metadata = metadata;
    }

}
