/*
 * Demo of local identification with a periodic interval set, run for 30 seconds. Assets, the
 * license_local.lic license and the parser with ErrorListener and ResultListener are set up as in
 * ContinuousLocal, and the identifier comes from ContinuousIdentifier.CreateLocal. After ingest,
 * set_local_periodic_interval is called, followed by start, a sleep, stop and dispose.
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

public class PeriodicLocal {
	public static void main(String baseDir, Context context) throws Exception {
		CDNReader cdn_reader = new CDNReader();
		cdn_reader.getCDNFiles("http://demo-cdn.example/config.json", baseDir + "assets");
		Iterable<Asset> assets_to_ingest = ContentElementLoader.LoadFromFile(baseDir + "assets", baseDir + "assets/config.json");
		AudioProducer audio_producer = new MicrophoneAudioProvider();
		String license = LicenseReader.read(baseDir + "license_local.lic");
		IdentificationResultParser main_identification_result_processor = new IdentificationResultParser();
		IdentificationResultParser.IdentificationErrorListener error_listener = new ErrorListener();
		main_identification_result_processor.addListener(error_listener);
		ResultListener good_identification_listener = new ResultListener();
		main_identification_result_processor.addListener(good_identification_listener);
		IdentifierListener main_identification_listener = new MainIdentificationListener(main_identification_result_processor);
		ContinuousIdentifier identifier = ContinuousIdentifier.CreateLocal(main_identification_listener, audio_producer, license, context);
		identifier.ingest(assets_to_ingest);
		// Set before start so it is in place when identification begins; the arguments are 20 *
		// 1000 = 20000 and 8 * 1000 = 8000.
		identifier.set_local_periodic_interval(20*1000, 8*1000);
		identifier.start();
		Thread.sleep(30 * 1000);
		identifier.stop();
		identifier.dispose();
	}
}
