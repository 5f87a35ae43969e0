package com.ellenia.syncnowafp.util.android;

import android.util.Log;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener;
import com.ellenia.syncnowafp.util.IdentificationMode;
import com.ellenia.syncnowafp.util.IdentificationResultParser;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of a task that derives the feed presentation time from the system time and the received UTC feed timestamp
 * (live feed first, backlog otherwise), and updates this via a callback.
 */
public class DerivedFeedPresentationTimeTask implements IdentificationResultParser.IdentificationUpdateListener {
    /**
     * Receives the feed's wall-clock time, formatted in the device's default time zone.
     */
    public interface Listener {
        /**
         * Callback that receives updated time.
         * @param timestamp the formatted presentation timestamp of the feed at this system time
         */
        void updateFeedDerivedPresentationTime(String timestamp);
    }

    private final ScheduledExecutorService scheduler;
    /**
     * Offset in ms from system time to feed time. It is atomic because the scheduler thread reads
     * it while synchronizeTime writes it.
     */
    private final AtomicLong synchoffset_ms;
    private final Set<IdentificationMode> identification_configuration;
    private final long updateInterval;
    private final Listener listener;
    private ScheduledFuture<?> task_future;

    /**
     * Constructor.
     * @param listener object implementing the Listener interface
     */
    public DerivedFeedPresentationTimeTask(Listener listener, Set<IdentificationMode> identification_configuration, ScheduledExecutorService scheduler, long updateInterval) {
        this.scheduler = scheduler;
        this.updateInterval = updateInterval;
        this.identification_configuration = identification_configuration;
        this.listener = listener;
        synchoffset_ms = new AtomicLong(0);
    }

    /**
     * Live feed takes priority. The backlog is used only when the live feed is not configured, is
     * missing or lacks an E_IDENT_TIMESTAMP_UTC. If neither qualifies, nothing changes.
     */
    @Override
    public void onNewIdentifications(Map<IdentificationMode, AfpSyncIdentifierListener.Ident> identifications) {
        AfpSyncIdentifierListener.Ident feed = identifications.get(IdentificationMode.REMOTE_FEED_LIVE);
        if (identification_configuration.contains(IdentificationMode.REMOTE_FEED_LIVE) && feed != null &&
            feed.presentationTimeStampType == AfpSyncIdentifierListener.tTimestamp.E_IDENT_TIMESTAMP_UTC) {
            synchronizeTime(feed.presentationTimeStampUTC);
        } else {
            AfpSyncIdentifierListener.Ident feed_backlog = identifications.get(IdentificationMode.REMOTE_FEED_BACKLOG);
            if (identification_configuration.contains(IdentificationMode.REMOTE_FEED_BACKLOG) && feed_backlog != null &&
                feed_backlog.presentationTimeStampType == AfpSyncIdentifierListener.tTimestamp.E_IDENT_TIMESTAMP_UTC) {
                synchronizeTime(feed_backlog.presentationTimeStampUTC);
            }
        }
    }

    /**
     * Synchronizes the time using the specified time on the corresponding system time
     * @param timestamp timestamp corresponding the specific system time
     */
    public void synchronizeTime(String timestamp) {
        try {
            //Synchronize system time (presentation time) with the timestamp received
            Date now = new Date();
            // Parsing happens before the offset is set, so a ParseException leaves the offset and
            // any running task untouched.
            Date presentation_date = TimeFormatter.getDateFromTimestampUTC(timestamp);

            //Calculate the offset between system time (received timestamp - current)
            synchoffset_ms.set(presentation_date.getTime() - now.getTime());

            // Only one periodic task exists. Later calls just replace the offset, which the
            // running task reads on every tick.
            if (task_future == null) {
                task_future = scheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        //This method is called every x milliseconds
                        //Calculate formatted time
                        Date presentation_ts = new Date(new Date().getTime() + synchoffset_ms.get());
                        // This task never stops on its own. Only cancel() ends it.
                        listener.updateFeedDerivedPresentationTime(TimeFormatter.getFormattedDate(presentation_ts));
                    }
                }, 0, updateInterval, TimeUnit.MILLISECONDS);
            }
        } catch (ParseException e) {
            // A timestamp that cannot be parsed is only logged and does not reach the caller.
            Log.w("DerivedFeedPresentationTask", "Caught exception " + e);
        }
    }

    /**
     * Cancel the running task.
     */
    public void cancel() {
        ScheduledFuture<?> temp_future = task_future;
        task_future = null;
        if (temp_future != null) {
            temp_future.cancel(false);
        }
    }
}
