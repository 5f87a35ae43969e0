/*
 * Demo combining local and remote identification with a periodic local interval, run for 30
 * seconds. It follows PeriodicLocal but reads license_local_remote_periodic.lic, builds the
 * identifier with CreateLocalAndRemote and prints the server address after ingest. It then runs
 * set_local_periodic_interval, start, a 30000 ms sleep, stop and dispose in that order.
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

public class PeriodicLocalAndRemote {
	public static void main(String baseDir, Context context) throws Exception {
		CDNReader cdn_reader = new CDNReader();
		cdn_reader.getCDNFiles("http://demo-cdn.example/config.json", baseDir + "assets");
		Iterable<Asset> assets_to_ingest = ContentElementLoader.LoadFromFile(baseDir + "assets", baseDir + "assets/config.json");
		AudioProducer audio_producer = new MicrophoneAudioProvider();
		// Each demo reads its own license file; this one differs from the plain local-and-remote
		// demo's license_local_remote.lic.
		String license = LicenseReader.read(baseDir + "license_local_remote_periodic.lic");
		IdentificationResultParser main_identification_result_processor = new IdentificationResultParser();
		IdentificationResultParser.IdentificationErrorListener error_listener = new ErrorListener();
		main_identification_result_processor.addListener(error_listener);
		ResultListener good_identification_listener = new ResultListener();
		main_identification_result_processor.addListener(good_identification_listener);
		IdentifierListener main_identification_listener = new MainIdentificationListener(main_identification_result_processor);
		ContinuousIdentifier identifier = ContinuousIdentifier.CreateLocalAndRemote(main_identification_listener, audio_producer, license, context);
		identifier.ingest(assets_to_ingest);
		System.out.println("SyncNowServerAddress: " + identifier.getSyncNowServerAddress());
		// 20 * 1000 = 20000 and 8 * 1000 = 8000, applied before start.
		identifier.set_local_periodic_interval(20*1000, 8*1000);
		identifier.start();
		Thread.sleep(30 * 1000);
		identifier.stop();
		identifier.dispose();
	}
}
