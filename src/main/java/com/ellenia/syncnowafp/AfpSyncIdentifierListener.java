package com.ellenia.syncnowafp;

import java.util.List;

/**
 * Callback interface for receiving notifications from AfpSyncIdentifier
 */
public interface AfpSyncIdentifierListener
{
    /**
     * Which fields are meaningful depends on presentationTimeStampType and contentType, as noted
     * on each field.
     */
    static class Ident
    {
        /**
         * Specifies the different identification results (local/remote).
         */
        public tIdResult identificationResult;

        public tContentType contentType;                ///< Defines the type of content that is returned. \see tContentType

        public long assetDuration;                      ///< The duration of the asset (only for E_IDENT_ASSET)
        public String contentId;                        ///< The string that identifies the content
        public String metadata;                         ///< Additional metadata
        public long presentationTimeStamp;              ///< Timestamp of the current position in the asset (only if presentationTimeStampType is E_IDENT_TIMESTAMP)
        public String presentationTimeStampUTC;         ///< Date-time string of the current position (only if presentationTimeStampType is E_IDENT_TIMESTAMP_UTC)
        public tTimestamp presentationTimeStampType;    ///< Field that identifies the type of timestamp received in this object. \see tTimestamp
        public long presentationOffset;                 ///< Presentation offset of the identification result

        public double ber;                              ///< Error rate of the identification result

        public String toString()
        {
            String ret = "idResult="+identificationResult+" contentType="+contentType+" contentId="+contentId+" metadata="+metadata;
            // Both presentationTimeStampType and contentType must be non-null, because switching
            // on a null enum throws NullPointerException.
            switch (presentationTimeStampType)
            {
                case E_IDENT_TIMESTAMP:
                    ret += " presentationTS="+presentationTimeStamp; break;
                case E_IDENT_TIMESTAMP_UTC:
                    ret += " presentationTS_UTC="+presentationTimeStampUTC; break;
                case E_IDENT_NO_TIMESTAMP:
                    ret += " no_presentationTS"; break;
            }
            ret += " presentationOffset="+presentationOffset;
            // Every tContentType constant is covered, so exactly one duration note is appended.
            switch(contentType)
            {
                case E_IDENT_ASSET:
                    ret += " assetDuration= "+ assetDuration; break;
                case E_IDENT_FEED_LIVE:
                case E_IDENT_FEED_BACKLOG:
                case E_IDENT_NO_CONTENT:
                    ret += " no_assetDuration"; break;
            }
            ret += " ber="+ber;
            return ret;
        }
    }

    /**
     * A numbered log message from the SDK, handed to onLogger.
     */
    static class LoggerEvent
    {
        public int eventId;                          ///< ID used to "type" the event that is being logged, allows to discriminate different log events.
        public String eventMessage;                  ///< The log message.

        public String toString()
        {
            return "(" + eventId + ") " + eventMessage;
        }
    }

    /**
     * Invoked whenever onIdsReady is called by the sdk
     *
     * @param ids List of identification messages that are returned by the sdk
     * @return List of identification messages that are no longer needed.
     */
    List<Ident> onIdsReady(List<Ident> ids);

    /**
     * Invoked when the audio identification session has begun.
     *
     */
    void onAudioIdentificationSessionBegin();

    /**
     * Invoked when the audio identification session has ended.
     */
    void onAudioIdentificationSessionEnd();

    /**
     * Invoked when the local asset identifier is ready to perform identification.
     */
    void onLocalIndexReady();

    /**
     * Invoked when the sdk emits a log event.
     */
    void onLogger(LoggerEvent msg);


    /**
     * The type of timestamp, used to disambiguate the different AfpSyncIdentifierListener.Ident types.
     */
    enum tTimestamp
    {
        E_IDENT_NO_TIMESTAMP,		///< No presentationTimeStamp available
        E_IDENT_TIMESTAMP,			///< Use AfpSyncIdentifierListener.Ident.presentationTimeStamp
        E_IDENT_TIMESTAMP_UTC,		///< Use AfpSyncIdentifierListener.Ident.presentationTimeStampUTC
    };


    /**
     * The type of content that was identified.
     */
    enum tContentType
    {
        E_IDENT_NO_CONTENT,			///< Unknown content, there is no contentId information
        E_IDENT_ASSET,				///< Asset, use AfpSyncIdentifierListener.Ident.assetDuration
        E_IDENT_FEED_LIVE,			///< Live feed
        E_IDENT_FEED_BACKLOG,		///< Backlog from a former feed
    };


    /**
     * The source for the identification result.
     */
    enum tIdResult
    {
        /**
         * Local and remote results each have a success value and an error value.
         */
        E_IDENT_LOCAL,					///< Local identification successful
        E_IDENT_LOCAL_ERROR,			///< Local identification error
        E_IDENT_REMOTE,					///< Remote identification successful
        E_IDENT_REMOTE_ERROR,			///< Remote identification error
    };
}
