/*
 * Demo of one local single-shot identification. It prepares assets, the license_local.lic license
 * and the parser with ErrorListener and ResultListener as the continuous demos do. It then creates
 * a SingleShotIdentifier with CreateLocal, ingests the assets, starts it and requests a single
 * local identification. It waits 30 seconds before stop and dispose.
 */
package com.ellenia.syncnowafp.example.android;

import android.content.Context;

import com.ellenia.syncnowafp.util.Asset;
import com.ellenia.syncnowafp.util.AudioProducer;
import com.ellenia.syncnowafp.util.CDNReader;
import com.ellenia.syncnowafp.util.ContentElementLoader;
import com.ellenia.syncnowafp.util.IdentificationResultParser;
import com.ellenia.syncnowafp.util.IdentifierListener;
import com.ellenia.syncnowafp.util.SingleShotIdentifier;
import com.ellenia.syncnowafp.util.android.MicrophoneAudioProvider;

public class LocalSingleShot {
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
		SingleShotIdentifier identifier = SingleShotIdentifier.CreateLocal(main_identification_listener, audio_producer, license, context);
		identifier.ingest(assets_to_ingest);
		identifier.start();
		// Called only after start; the argument is 5 * 1000 = 5000.
		identifier.startLocalSingleShotIdentification(5 * 1000);
		// Results delivered during this 30000 ms sleep reach the listeners; stop follows it.
		Thread.sleep(30 * 1000);
		identifier.stop();
		identifier.dispose();
	}
}
