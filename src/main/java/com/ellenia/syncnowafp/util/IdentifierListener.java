/*
 * Receives the identification callbacks relayed by IdentifierBase, plus an onAssetIngested report
 * for each ingested asset, with its filename, id and payload length.
 */
package com.ellenia.syncnowafp.util;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.LoggerEvent;

import java.util.List;

public interface IdentifierListener 
{
	void onLocalIndexReady(); 

	/**
	 * The returned list is handed back to the identifier by IdentificationParser.onIdsReady.
	 */
	List<Ident> onIdsReady(List<Ident> idsList);

	void onLogger(LoggerEvent loggerEvent);

	void onAudioIdentificationSessionBegin();

	void onAudioIdentificationSessionEnd();
	
	// indicates that the asset has been ingested locally 
	void onAssetIngested(String assetIdentifier, String assetGuid, long byteSize);
}
