/*
 * Demo of continuous remote-only identification for 30 seconds. Unlike the local demos it loads no
 * assets and ingests nothing. It reads license_remote.lic and wires ErrorListener and
 * ResultListener into the parser through MainIdentificationListener. It then creates the
 * identifier with ContinuousIdentifier.CreateRemote, prints its server address, calls start,
 * sleeps, and calls stop and dispose.
 */
package com.ellenia.syncnowafp.example.android;

import android.content.Context;

import com.ellenia.syncnowafp.util.AudioProducer;
import com.ellenia.syncnowafp.util.ContinuousIdentifier;
import com.ellenia.syncnowafp.util.IdentificationResultParser;
import com.ellenia.syncnowafp.util.IdentifierListener;
import com.ellenia.syncnowafp.util.android.MicrophoneAudioProvider;

public class Remote {
	public static void main(String baseDir, Context context) throws Exception {
		AudioProducer audio_producer = new MicrophoneAudioProvider();
		// baseDir is joined directly, so it needs a trailing separator.
		String license = LicenseReader.read(baseDir + "license_remote.lic");
		IdentificationResultParser main_identification_result_processor = new IdentificationResultParser();
		IdentificationResultParser.IdentificationErrorListener error_listener = new ErrorListener();
		main_identification_result_processor.addListener(error_listener);
		ResultListener good_identification_listener = new ResultListener();
		main_identification_result_processor.addListener(good_identification_listener);
		IdentifierListener main_identification_listener = new MainIdentificationListener(main_identification_result_processor);
		ContinuousIdentifier identifier = ContinuousIdentifier.CreateRemote(main_identification_listener, audio_producer, license, context);
		System.out.println("SyncNowServerAddress: " + identifier.getSyncNowServerAddress());
		identifier.start();
		Thread.sleep(30 * 1000);
		identifier.stop();
		identifier.dispose();
	}
}
