/*
 * Connects an audio producer to an AfpSyncIdentifier and routes the identifier's callbacks to an
 * IdentifierListener. The IdentifierFacade wraps the AfpSyncIdentifier and is handed to the
 * producer as its audio consumer. The IdentificationParser relays callbacks and resumes or
 * suspends audio at session boundaries. The two flags decide which kinds of identification start
 * and stop; both begin false, so subclasses such as SingleShotIdentifier set them in their factory
 * methods.
 */
package com.ellenia.syncnowafp.util;

import com.ellenia.syncnowafp.AfpSyncIdentifier;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener;
import com.ellenia.syncnowafp.AudioSetting;
import com.ellenia.syncnowafp.IdentificationLatency;

import java.util.List;

public class IdentifierBase
{
	protected final AudioProducer audio_provider;
	protected final IdentifierListener identifier_listener;
	protected final IdentifierFacade identifier;
	
	protected boolean useLocalIdentification;
	protected boolean useRemoteIdentification;
	
	/**
	 * Package-private, so only classes in this package can build instances. The parser adapter is
	 * created first because the facade passes it to AfpSyncIdentifier. The facade is then given to
	 * the producer through set_identifier.
	 */
	IdentifierBase(IdentifierListener listener, String log_file, AudioProducer producer, String license, Object context) throws Exception
	{
		this.audio_provider = producer;
		this.identifier_listener = listener;
		AfpSyncIdentifierListener afpListener = new IdentificationParser(producer, listener);

		this.identifier = new IdentifierFacade(license, afpListener, context, log_file);
		this.audio_provider.set_identifier(this.identifier);

		this.useLocalIdentification = false;
		this.useRemoteIdentification = false;
	}
	
	public void setRecorderFilename(String filename)
	{
		identifier.setRecorderFilename(filename);
	}
	
	public String getSyncNowServerAddress() { return this.identifier.getSyncNowServerAddress(); }
	
	public void setSyncNowServerAddress(String host_name) 
	{
		this.identifier.setSyncNowServerAddress(host_name);
	}
	
	public String getSyncNowServerUserName() { return this.identifier.getSyncNowServerUserName(); }
	
	public void setSyncNowServerUserName(String user_name)
	{
		this.identifier.setSyncNowUserName(user_name);
	}
	
	public void setSyncNowServerPassword(String password) 
	{
		this.identifier.setSyncNowPassword(password);
	}
	
	/**
	 * Identification is started before the audio producer; stop reverses this order and halts
	 * audio first.
	 */
	public void start() throws Exception
	{
		if (this.useRemoteIdentification)
			this.identifier.startRemoteIdentification();
		
		if (this.useLocalIdentification)
			this.identifier.startLocalIdentification();
		
		this.audio_provider.start();
	}

	public void stop() throws Exception
	{
		this.audio_provider.stop();
		
		if (this.useLocalIdentification)
			this.identifier.stopLocalIdentification();
		
		if (this.useRemoteIdentification)
			this.identifier.stopRemoteIdentification();
	}
	

	/**
	 * Stops first so that audio and identification halt before the underlying identifier is
	 * released.
	 */
	public void dispose() throws Exception
	{
		this.stop();
		this.identifier.dispose();
	}
	
	/**
	 * Ingests every asset and reports each one to the listener with its filename, id and payload
	 * byte count, then starts local indexing. Indexing starts even when assets is empty.
	 */
	public void ingest(Iterable<Asset> assets)
	{
		for (Asset element : assets)
		{
			this.identifier.localIngest(element.id, element.payload, element.metadata);
			this.identifier_listener.onAssetIngested(element.filename, element.id, element.payload.length);	
		}
		
		// The call blocks until waitForLocalIndexReady, polled repeatedly with a 500 timeout,
		// returns true.
		this.identifier.startLocalIndexing();
		while (!this.identifier.waitForLocalIndexReady(500));	
	}
	
	/**
	 * Adapter from AfpSyncIdentifier callbacks to IdentifierListener; most callbacks pass straight
	 * through, and onIdsReady returns whatever the listener returns.
	 */
	protected class IdentificationParser implements AfpSyncIdentifierListener
	{
		private final AudioProducer audio_producer;
		private final IdentifierListener identifier_listener;
		
		public IdentificationParser(AudioProducer producer, IdentifierListener listener) 
		{
			this.audio_producer = producer;
			this.identifier_listener = listener;
		}
		
		@Override
		public void onLocalIndexReady() 
		{ 
			this.identifier_listener.onLocalIndexReady(); 
		}

		@Override
		public List<Ident> onIdsReady(List<Ident> idsList)
		{
			return this.identifier_listener.onIdsReady(idsList);
		}

		@Override
		public void onLogger(LoggerEvent loggerEvent)
		{
			this.identifier_listener.onLogger(loggerEvent);
		}

		/**
		 * Audio is resumed before the listener hears that the session has begun, and at session
		 * end it is suspended first, so the producer runs while a session is open.
		 */
		@Override
		public void onAudioIdentificationSessionBegin()
		{
			this.audio_producer.resume();
			this.identifier_listener.onAudioIdentificationSessionBegin();
		}

		@Override
		public void onAudioIdentificationSessionEnd()
		{
			this.audio_producer.suspend();
			this.identifier_listener.onAudioIdentificationSessionEnd();
		}
	}

	
	/**
	 * Thin wrapper that forwards each call to one AfpSyncIdentifier; as the AudioConsumer it takes
	 * process, flush and set_audio_format calls and hands them on.
	 */
	protected class IdentifierFacade implements AudioConsumer
	{
		private final AfpSyncIdentifier audio_identifier;
		
		public IdentifierFacade(String license, AfpSyncIdentifierListener listener, Object context, String log_name)
		{
			// Only the long-latency constructor receives the log name; with a null log_name no log
			// name is passed.
			if (log_name != null)
				// Create afp identifier with long latency
				this.audio_identifier = new AfpSyncIdentifier(context, license, IdentificationLatency.LONG, listener, log_name);
			else
				// Create afp identifier with short latency
				this.audio_identifier = new AfpSyncIdentifier(context, license, IdentificationLatency.SHORT, listener);
		}

		public void setSyncNowServerAddress(String host_name) { this.audio_identifier.setSyncNowServerAddress(host_name); }
		public String getSyncNowServerAddress() { return this.audio_identifier.getSyncNowServerAddress(); }
		
		public String getSyncNowServerUserName() { return this.audio_identifier.getSyncNowServerUserName(); }
		public void setSyncNowUserName(String user_name) { this.audio_identifier.setSyncNowServerUserName(user_name); }
		
		public void setSyncNowPassword(String password) { this.audio_identifier.setSyncNowServerPassword(password); }
		
		@Override
		public void process(byte[] data) { this.audio_identifier.process(data); }

		@Override
		public void flush() { this.audio_identifier.flush(); }

		@Override
		public void set_audio_format(AudioSetting setting) { this.audio_identifier.setAudio(setting); }

		public void startRemoteIdentification() { this.audio_identifier.startRemoteIdentification(); } 
		public void startLocalIdentification() { this.audio_identifier.startLocalIdentification();}
		public void stopLocalIdentification() { this.audio_identifier.stopLocalIdentification(); }
		public void stopRemoteIdentification() { this.audio_identifier.stopRemoteIdentification(); }
		
		public void dispose() { this.audio_identifier.dispose();}

		public void setRecorderFilename(String filename)
		{
			this.audio_identifier.setRecorderFilename(filename);
		}

		public void localIngest(String id, byte[] payload, String metadata)
		{
			this.audio_identifier.localIngest(id, payload, metadata);
		}
		
		public void startLocalIndexing() { this.audio_identifier.startLocalIndexing(); }
		
		/**
		 * Returns the underlying result for a single wait of the given timeout;
		 * IdentifierBase.ingest loops on it.
		 */
		public boolean waitForLocalIndexReady(int timeout) { return this.audio_identifier.waitForLocalIndexReady(timeout);}

		/**
		 * Not called by IdentifierBase; SingleShotIdentifier uses it when remote identification is
		 * enabled.
		 */
		public void startRemoteSingleShotIdentification() { this.audio_identifier.startRemoteSingleShotIdentification(); }
	}
}
