package com.ellenia.syncnowafp.util.android;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener;
import com.ellenia.syncnowafp.util.IdentificationMode;
import com.ellenia.syncnowafp.util.IdentificationResultParser;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of a task that derives the asset presentation time from the system time and the
 * received asset timestamp (local asset first, remote asset otherwise), and updates this via a callback.
 */
public class DerivedAssetPresentationTimeTask implements IdentificationResultParser.IdentificationUpdateListener {
    /**
     * Receives the position within the asset, formatted as hh:mm:ss, or null once the asset has
     * ended.
     */
    public interface Listener {
        /**
         * Callback that receives updated time.
         * @param timestamp the current timestamp within the asset, or null once the end of the asset is reached
         */
        void updateAssetDerivedPresentationTime(String timestamp);
    }

    private final ScheduledExecutorService scheduler;
    private final Set<IdentificationMode> identification_configuration;
    /**
     * Offset in ms from system time to asset time. It is atomic because the scheduler thread reads
     * it while synchronizeTime writes it.
     */
    private final AtomicLong synchoffset_ms;
    private final AtomicLong asset_duration;
    private final long updateInterval;
    private final Listener listener;
    private ScheduledFuture<?> task_future;

    /**
     * Constructor.
     * @param listener object implementing the Listener interface
     */
    public DerivedAssetPresentationTimeTask(Listener listener, Set<IdentificationMode> identification_configuration, ScheduledExecutorService scheduler, long updateInterval) {
        this.scheduler = scheduler;
        this.updateInterval = updateInterval;
        this.identification_configuration = identification_configuration;
        this.listener = listener;
        synchoffset_ms = new AtomicLong(0);
        asset_duration = new AtomicLong(0);
    }

    /**
     * Local asset takes priority. The remote asset is used only when the local one is not
     * configured, is missing or lacks an E_IDENT_TIMESTAMP. If neither qualifies, a running task
     * keeps its old offset.
     */
    @Override
    public void onNewIdentifications(Map<IdentificationMode, AfpSyncIdentifierListener.Ident> identifications) {
        AfpSyncIdentifierListener.Ident asset = identifications.get(IdentificationMode.LOCAL_ASSET);
        if (identification_configuration.contains(IdentificationMode.LOCAL_ASSET) && asset != null &&
            asset.presentationTimeStampType == AfpSyncIdentifierListener.tTimestamp.E_IDENT_TIMESTAMP) {
            synchronizeTime(asset.presentationTimeStamp, asset.assetDuration);
        } else {
            AfpSyncIdentifierListener.Ident remote_asset = identifications.get(IdentificationMode.REMOTE_ASSET);
            if (identification_configuration.contains(IdentificationMode.REMOTE_ASSET) && remote_asset != null &&
                remote_asset.presentationTimeStampType == AfpSyncIdentifierListener.tTimestamp.E_IDENT_TIMESTAMP) {
                synchronizeTime(remote_asset.presentationTimeStamp, remote_asset.assetDuration);
            }
        }
    }

    /**
     * Synchronizes the time using the specified time on the corresponding system time
     * @param timestamp timestamp (in ms) corresponding the specific system time
     * @param assetduration duration of asset (in ms)
     */
    public synchronized void synchronizeTime(long timestamp, long assetduration) {
        //Synchronize system time (presentation time) with the timestamp received
        Date now = new Date();
        asset_duration.set(assetduration);
        // Worked example: timestamp 10,000 received at system time 1,000,000 gives an offset of
        // -990,000. A tick at 1,005,000 then reports 15,000 ms, shown as "00:00:15".
        synchoffset_ms.set(timestamp - now.getTime());

        // Only one periodic task exists. Later calls just update the atomics, and the running task
        // picks up the new values on its next tick. A tick holds the same lock, so it either sees
        // the new values or has already cancelled itself and a fresh task is scheduled here.
        if (task_future == null) {
            task_future = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    synchronized (DerivedAssetPresentationTimeTask.this) {
                        //This method is called every x milliseconds
                        //Calculate formatted time
                        long presentationTimestamp = new Date().getTime() + synchoffset_ms.get();

                        // At or past the asset duration, null is reported once and the task cancels
                        // itself. The next synchronizeTime schedules a fresh one.
                        if (presentationTimestamp < asset_duration.get()) {
                            listener.updateAssetDerivedPresentationTime(TimeFormatter.formatAsHHMMSS(presentationTimestamp));
                        } else {
                            listener.updateAssetDerivedPresentationTime(null);
                            cancel();
                        }
                    }
                }
            }, 0, updateInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancel the running task.
     */
    public synchronized void cancel() {
        ScheduledFuture<?> temp_future = task_future;
        // Clearing the field lets a later synchronizeTime schedule again. Passing false to cancel
        // lets a tick in progress finish, including the tick that calls cancel itself.
        task_future = null;
        if (temp_future != null) {
            temp_future.cancel(false);
        }
    }
}
