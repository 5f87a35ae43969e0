package com.ellenia.syncnowafp.util;

/**
 * Report the status of various operation on the CDN
 */
class CDNReaderProgressReport {
    private final String info;
    private final boolean readSuccessful;
    private final String errorMessage;
    private final int asset_id;

    /**
    * initializes the CDNReaderProgressReport
    */
    public CDNReaderProgressReport(String info, int asset_id) {
        // Success report: the flag is set and the error message is empty.
        this.info = info;
        this.readSuccessful = true;
        this.errorMessage = "";
        this.asset_id = asset_id;
    }

    /**
    * initializes the CDNReaderProgressReport
    */
    public CDNReaderProgressReport(String info, String errorMessage) {
        // Failure report: asset_id is always 0, and toString leaves it out.
        this.info = info;
        this.readSuccessful = false;
        this.errorMessage = errorMessage;
        this.asset_id = 0;
    }

    /**
    * initializes the CDNReaderProgressReport
    */
    public CDNReaderProgressReport(String errorMessage) {
        // Failure with an empty info text.
        this("", errorMessage);
    }

    /**
    * converts the CDNReaderProgressReport to a string
    */
    @Override
    public String toString() {
        // The format depends only on readSuccessful, which is fixed at construction.
        if (readSuccessful)
            return "Read file from CDN: " + info + " " + asset_id;
        else
            return "Reading from CDN failed: " + info + "(" + errorMessage + ")";
    }

    /**
    * returns when an operation was successful
    */
    public boolean getReadSuccessful() {
        return readSuccessful;
    }

    /**
    * gets the info
    */
    public String getInfo() {
        return info;
    }
}
