/*
 * Demo of continuous identification with both local and remote matching for 30 seconds. Setup
 * matches ContinuousLocal, except the license comes from license_local_remote.lic and the
 * identifier is made with CreateLocalAndRemote. Assets are ingested before the server address is
 * printed and before start, and the run ends with stop and dispose.
 */
package com.ellenia.syncnowafp.example.android;

import android.content.Context;

import com.ellenia.syncnowafp.util.Asset;
import com.ellenia.syncnowafp.util.AudioProducer;
import com.ellenia.syncnowafp.util.CDNReader;
import com.ellenia.syncnowafp.util.ContentElementLoader;
import com.ellenia.syncnowafp.util.ContinuousIdentifier;
import com.ellenia.syncnowafp.util.IdentificationResultParser;
import com.ellenia.syncnowafp.util.IdentifierListener;
import com.ellenia.syncnowafp.util.android.MicrophoneAudioProvider;

public class ContinuousLocalAndRemote {
	public static void main(String baseDir, Context context) throws Exception {
		CDNReader cdn_reader = new CDNReader();
		cdn_reader.getCDNFiles("http://demo-cdn.example/config.json", baseDir + "assets");
		Iterable<Asset> assets_to_ingest = ContentElementLoader.LoadFromFile(baseDir + "assets", baseDir + "assets/config.json");
		AudioProducer audio_producer = new MicrophoneAudioProvider();
		String license = LicenseReader.read(baseDir + "license_local_remote.lic");
		IdentificationResultParser main_identification_result_processor = new IdentificationResultParser();
		IdentificationResultParser.IdentificationErrorListener error_listener = new ErrorListener();
		// Both listeners are registered on the parser before the identifier exists, so they are in
		// place before any callback can arrive.
		main_identification_result_processor.addListener(error_listener);
		ResultListener good_identification_listener = new ResultListener();
		main_identification_result_processor.addListener(good_identification_listener);
		IdentifierListener main_identification_listener = new MainIdentificationListener(main_identification_result_processor);
		ContinuousIdentifier identifier = ContinuousIdentifier.CreateLocalAndRemote(main_identification_listener, audio_producer, license, context);
		identifier.ingest(assets_to_ingest);
		System.out.println("SyncNowServerAddress: " + identifier.getSyncNowServerAddress());
		identifier.start();
		// Blocks the calling thread for 30000 ms between start and stop.
		Thread.sleep(30 * 1000);
		identifier.stop();
		identifier.dispose();
	}
}
