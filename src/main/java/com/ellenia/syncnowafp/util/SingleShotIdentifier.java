package com.ellenia.syncnowafp.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs identification on request instead of continuously; start() and stop() only drive audio.
 * Each factory turns on exactly one mode.
 */
public class SingleShotIdentifier extends IdentifierBase
{
	/**
	 * A single thread runs the scheduled stops of local identification.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	
	// Private as we use factory methods
	private SingleShotIdentifier(IdentifierListener listener, String log_file, AudioProducer producer, String license, Object context) throws Exception
	{
		super(listener, log_file, producer, license, context);
	}
	
	/**
	 * Does nothing unless the instance was made by CreateRemote.
	 */
	public void startRemoteSingleShotIdentification()
	{
		if (this.useRemoteIdentification)
			this.identifier.startRemoteSingleShotIdentification();
	}
	
	/**
	 * Does nothing unless the instance was made by CreateLocal. Local identification is then
	 * stopped duration_ms milliseconds later on the executor thread.
	 */
	public void startLocalSingleShotIdentification(int duration_ms)
	{
		if (this.useLocalIdentification)
		{
			this.identifier.startLocalIdentification();
			
			// Schedule stopping the identification 
			executor.schedule(new Runnable() {
                public void run() {
                	SingleShotIdentifier.this.identifier.stopLocalIdentification();
                }
        	}, duration_ms, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void start() throws Exception
	{
		// Start audio only, the rest is handled in start<X>Identification
		this.audio_provider.start();
	}

	@Override
	public void stop() throws Exception
	{
		// Stop audio only, identification is not stopped here
		this.audio_provider.stop();
	}
	
	/**
	 * Also ends the executor's thread, which would otherwise outlive the instance.
	 */
	@Override
	public void dispose() throws Exception
	{
		executor.shutdownNow();
		super.dispose();
	}
	
	/**
	 * With no log file, the identifier uses SHORT latency.
	 */
	public static SingleShotIdentifier CreateRemote(IdentifierListener listener, AudioProducer producer, String license, Object context) throws Exception
	{
		SingleShotIdentifier ident = new SingleShotIdentifier(listener, null, producer, license, context);
		ident.useRemoteIdentification = true;
		return ident;
	}
	
	public static SingleShotIdentifier CreateLocal(IdentifierListener listener, AudioProducer producer, String license, Object context) throws Exception
	{
		SingleShotIdentifier ident = new SingleShotIdentifier(listener, null, producer, license, context);
		ident.useLocalIdentification = true;
		return ident;
	}
	
	/**
	 * A non-null log_file gives LONG latency; null behaves like the overload without it.
	 */
	public static SingleShotIdentifier CreateRemote(IdentifierListener listener, String log_file, AudioProducer producer, String license, Object context) throws Exception
	{
		SingleShotIdentifier ident = new SingleShotIdentifier(listener, log_file, producer, license, context);
		ident.useRemoteIdentification = true;
		return ident;
	}
	
	public static SingleShotIdentifier CreateLocal(IdentifierListener listener, String log_file, AudioProducer producer, String license, Object context) throws Exception
	{
		SingleShotIdentifier ident = new SingleShotIdentifier(listener, log_file, producer, license, context);
		ident.useLocalIdentification = true;
		return ident;
	}
}
