package com.ellenia.syncnowafp;

import java.util.Arrays;
import java.util.List;

// JNI spec for `AfpSyncIdentifier' java class
class AfpSyncIdentifierNative implements RemoteIdentificationReplyResponder {
	// intitialization call
	public AfpSyncIdentifierNative(String system_information, String authorization_code, IdentificationLatency latency, AfpSyncIdentifierListener app_delegate, RemoteObserver remote_observer, String configuration_path) {
		// Both listeners are checked before native init, so the callbacks invoked from JNI below
		// never dereference null.
		if(app_delegate == null) {
			throw new NullPointerException("AfpSyncIdentifierListener == null");
		}
		if(remote_observer == null) {
			throw new NullPointerException("RemoteObserver == null");
		}
		// this is a strong reference
		this.app_delegate = app_delegate;
		// this is a strong reference
		this.remote_observer = remote_observer;
		// init native identifier
		nativeHandle = initAfpSyncIdentifier(system_information, authorization_code, latency, configuration_path);
	}

	// destructor
	public void dispose() {
		// releaseNative is synchronized, so concurrent dispose calls release the native side one
		// at a time.
		releaseNative();
	}

	/**
	 * Static, so the version can be read before any instance or native handle exists.
	 */
	public static native String GetVersion();
	// input data for audio recorder and identifier in general
	public native void process(byte[] data);
	// resets the input stream
	public native void resetInputStream();
	// sets the file the recorder writes to
	public native boolean setRecorderFilename(String filename);
	// start local indexing
	public native void startLocalIndexing();
	// waits until local index is ready or the time out elapses
	public native boolean waitForLocalIndexReady(int time_out_ms);
	public native void setDetectionIntervalDuty(long val);
	// ingest
	public native void localIngest(String filename, byte[] data, String idstring);
	// manual triggering of local audio fingerprinting analysis
	public native void startLocalIdentification();
	// stop continuous local identification
	public native void stopLocalIdentification();
	// manual triggering of remote audio fingerprinting analysis
	public native void startRemoteIdentification();
	// stop remote identification
	public native void stopRemoteIdentification();
	// manual triggering of remote single shot audio fingerprinting analysis
	public native void startRemoteSingleShotIdentification();
	public native void setAudio(AudioSetting val);
	public native AudioSetting getAudio();
	public native void setCurrentRemoteHostName(String val);
	public native String getCurrentRemoteHostName();
	public native void setCurrentRemoteUserName(String val);
	public native String getCurrentRemoteUserName();
	public native void setCurrentRemotePassword(String val);
	public native String getCurrentRemoteCredentials();
	public native IdentificationLatency getLatency();
	public native boolean getDemographicsEnabled();
	// deallocate native resources
	private synchronized native void releaseNative();
	// init
	private native long initAfpSyncIdentifier(String system_information, String authorization_code, IdentificationLatency latency, String configuration_path);
	// callbacks
	@Override
	public native void onRemoteIdentificationReplyError(long token, String error_msg);
	/**
	 * Implementing the responder lets HTTP replies and errors be passed directly into native code
	 * with their token.
	 */
	@Override
	public native void onRemoteIdentificationReply(long token, String reply_json_str);

	// C++ implementation stores the pointer
	private final long nativeHandle; // this is a pointer to the internal C++ data structures

	// java layer saves a reference for calling it from the jni layer
	private AfpSyncIdentifierListener app_delegate;
	private RemoteObserver remote_observer;

	// load the library for JNI
	static {
		// Runs when the class is initialized, so the library is loaded before any native method
		// here can be called.
		System.loadLibrary("AfpSyncIdentifierJNI");
	}

	// this is the app_delegate
	public void onLocalIndexReady() {
		app_delegate.onLocalIndexReady();
	}

	// this is the remote_observer
	public void onRemoteRequestReady(long token, String payload, long length) {
		// The token is what later comes back in onRemoteIdentificationReply or
		// onRemoteIdentificationReplyError.
		remote_observer.onRemoteRequestReady(token, payload, length);
	}

	// Called from JNI layer with the identifications found.
	// The list returned by the app delegate is handed back as an array
	// (empty if the delegate returns null).
	public AfpSyncIdentifierListener.Ident[] onIdsReady(AfpSyncIdentifierListener.Ident[] in) {
		// Arrays.asList gives the delegate a fixed-size view backed by in, so in must not be null.
		List<AfpSyncIdentifierListener.Ident> outList = app_delegate.onIdsReady(Arrays.asList(in));
		AfpSyncIdentifierListener.Ident [] array = new AfpSyncIdentifierListener.Ident[0];
		if(outList != null) {
			// A zero-length array lets toArray allocate one of the right size; three
			// identifications give a three-element array.
			array = outList.toArray(array);
		}
		return array;
	}

	public void onLogger(int id, String msg) {
		// Wraps the native id and message in one event so the delegate gets a single argument.
		AfpSyncIdentifierListener.LoggerEvent event = new AfpSyncIdentifierListener.LoggerEvent();
		event.eventId = id;
		event.eventMessage = msg;
		app_delegate.onLogger(event);
	}

	public void onAudioIdentificationSessionBegin() {
		app_delegate.onAudioIdentificationSessionBegin();
	}

	public void onAudioIdentificationSessionEnd() {
		app_delegate.onAudioIdentificationSessionEnd();
	}
}
