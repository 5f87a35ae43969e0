/*
 * Bridges identifier callbacks to the demo: onIdsReady hands each list to the
 * IdentificationProcessor and returns whatever it gives back, while every other callback only
 * prints a line to standard output.
 */
package com.ellenia.syncnowafp.example.android;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener;
import com.ellenia.syncnowafp.util.IdentificationProcessor;
import com.ellenia.syncnowafp.util.IdentifierListener;

import java.util.List;

public class MainIdentificationListener implements IdentifierListener {

	public MainIdentificationListener(IdentificationProcessor identification_processor) {
		// Not checked for null; a null processor throws NullPointerException on the first
		// onIdsReady.
		this.identification_processor = identification_processor;
	}

	@Override
	public void onLocalIndexReady() {
		System.out.println("onLocalIndexReady()");
	}

	@Override
	public List<AfpSyncIdentifierListener.Ident> onIdsReady(List<AfpSyncIdentifierListener.Ident> idsList) {
		// No copy or filtering here, so the caller sees exactly the processor's list, null
		// included.
		return identification_processor.processNewIdentifications(idsList);
	}

	@Override
	public void onLogger(AfpSyncIdentifierListener.LoggerEvent loggerEvent) {
		System.out.println("onLogger: " + loggerEvent);
	}

	@Override
	public void onAudioIdentificationSessionBegin() {
		System.out.println("onAudioIdentificationSessionBegin()");
	}

	@Override
	public void onAudioIdentificationSessionEnd() {
		System.out.println("onAudioIdentificationSessionEnd()");
	}

	@Override
	public void onAssetIngested(String filename, String id, long assetsize) {
		System.out.println("Asset ingested: " + filename + " id " + id + " assetsize " + assetsize);
	}

	private final IdentificationProcessor identification_processor;

};
