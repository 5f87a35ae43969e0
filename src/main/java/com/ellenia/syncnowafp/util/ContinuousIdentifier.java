package com.ellenia.syncnowafp.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements a continous version of {@link IdentifierBase}. Listens for audio after calling start.
 * Will continue to listen until stop is called.
 */
public class ContinuousIdentifier extends IdentifierBase
{

    /**
     * 0, the default, keeps local identification running continuously; a positive value switches
     * start to periodic mode.
     */
    private int local_detection_interval_ms = 0;
    private int local_detection_interval_duty_ms = 0;
    /**
     * One thread runs both the periodic start tasks and the delayed stop tasks, so they never run
     * at the same time.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Private: instances come only from the factories, which set the identification modes that
     * start uses.
     */
    private ContinuousIdentifier(IdentifierListener listener, String log_file, AudioProducer audio_producer, String license, Object context) throws Exception {
        super(listener,log_file, audio_producer, license, context);
    }

    /**
     * Sets the local periodic interval period
     * @param local_detection_interval_ms period for periodic detection
     * @param local_detection_interval_duty_ms duty for periodic detection
     */
    public void set_local_periodic_interval(int local_detection_interval_ms, int local_detection_interval_duty_ms){
        // Must be called before start to take effect, because start reads these values once.
        this.local_detection_interval_ms = local_detection_interval_ms;
        this.local_detection_interval_duty_ms = local_detection_interval_duty_ms;
    }

    @Override
    public void start() throws Exception {

        if (useLocalIdentification) {
            if(this.local_detection_interval_ms > 0){
                // Example: interval 10000 and duty 3000 listen from 0 to 3 s, then 10 to 13 s, and
                // so on. Keeping duty below the interval keeps each stop ahead of the next start.
                final int delay = this.local_detection_interval_duty_ms;
                executor.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        identifier.startLocalIdentification();
                        executor.schedule(new Runnable(){
                            @Override
                            public void run() {
                                identifier.stopLocalIdentification();
                            }
                        }, delay, TimeUnit.MILLISECONDS);
                    }
                }, 0, this.local_detection_interval_ms, TimeUnit.MILLISECONDS);
            }else{
                identifier.startLocalIdentification();
            }
        }

        if (useRemoteIdentification) {
            identifier.startRemoteIdentification();
        }

        // The identifiers are started before the audio producer, so they are already running when
        // audio begins.
        audio_provider.start();
    }

    @Override
    public void stop() throws Exception {
        // Cancels the periodic task and any pending stop task before the base stop. A shut-down
        // executor cannot be reused, so a later start with a periodic interval throws
        // RejectedExecutionException.
        executor.shutdownNow();
        super.stop();

    }

    /**
     * Creates a local identifier a provided listener
     * @param listener Event listener
     * @param audio_provider Audio producer
     * @return {@link ContinuousIdentifier}
     */
    public static ContinuousIdentifier CreateLocal(IdentifierListener listener, AudioProducer audio_provider, String license, Object context) throws Exception {
        // In this overload no log file is used, and null is passed instead.
        ContinuousIdentifier ident = new ContinuousIdentifier(listener, null, audio_provider, license, context);
        ident.useLocalIdentification = true;
        return ident;
    }

    /**
     * Creates a remote identifier a provided listener
     * @param listener Event listener
     * @param audio_provider Audio producer
     * @return {@link ContinuousIdentifier}
     */
    public static ContinuousIdentifier CreateRemote(IdentifierListener listener, AudioProducer audio_provider, String license, Object context) throws Exception {
        ContinuousIdentifier ident = new ContinuousIdentifier(listener, null, audio_provider, license, context);
        ident.useRemoteIdentification = true;
        return ident;
    }

    /**
     * Creates a local and remote identifier with a provided listener
     * @param listener Event listener
     * @param audio_provider Audio producer
     * @return {@link ContinuousIdentifier}
     **/
    public static ContinuousIdentifier CreateLocalAndRemote(IdentifierListener listener, AudioProducer audio_provider, String license, Object context) throws Exception {
        ContinuousIdentifier ident = new ContinuousIdentifier(listener, null, audio_provider, license, context);
        ident.useRemoteIdentification = true;
        ident.useLocalIdentification = true;
        return ident;
    }

    /**
     * Creates a local identifier a provided listener
     * @param listener Event listener
     * @param log_file Log file name
     * @param audio_provider Audio producer
     * @return {@link ContinuousIdentifier}
     */
    public static ContinuousIdentifier CreateLocal(IdentifierListener listener, String log_file, AudioProducer audio_provider, String license, Object context) throws Exception {
        ContinuousIdentifier ident = new ContinuousIdentifier(listener, log_file, audio_provider, license, context);
        ident.useLocalIdentification = true;
        return ident;
    }

    /**
     * Creates a remote identifier a provided listener
     * @param listener Event listener
     * @param log_file Log file name
     * @param audio_provider Audio producer
     * @return {@link ContinuousIdentifier}
     */
    public static ContinuousIdentifier CreateRemote(IdentifierListener listener, String log_file, AudioProducer audio_provider, String license, Object context) throws Exception {
        ContinuousIdentifier ident = new ContinuousIdentifier(listener, log_file, audio_provider, license,context);
        ident.useRemoteIdentification = true;
        return ident;
    }

    /**
     * Creates a local and remote identifier with provided listener
     * @param listener Event listener
     * @param log_file Log file name
     * @param audio_provider Audio producer
     * @return {@link ContinuousIdentifier}
     **/
    public static ContinuousIdentifier CreateLocalAndRemote(IdentifierListener listener, String log_file,  AudioProducer audio_provider, String license, Object context) throws Exception {
        ContinuousIdentifier ident = new ContinuousIdentifier(listener, log_file, audio_provider, license, context);
        ident.useLocalIdentification = true;
        ident.useRemoteIdentification = true;
        return ident;
    }

}
