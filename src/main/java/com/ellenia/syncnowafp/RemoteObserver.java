/*
 * Called with token, payload and length when a remote request is ready.
 */
package com.ellenia.syncnowafp;

interface RemoteObserver {
	void onRemoteRequestReady(long token, String payLoad, long length);
}
