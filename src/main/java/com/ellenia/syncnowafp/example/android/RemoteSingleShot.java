/*
 * Demo of one remote single-shot identification with no local assets. It reads
 * license_remote_single_shot.lic, wires the parser and listeners as the other demos do, and
 * creates a SingleShotIdentifier with CreateRemote. It prints the server address, starts the
 * identifier, triggers one remote identification, then waits 30 seconds before stop and dispose.
 */
package com.ellenia.syncnowafp.example.android;

import android.content.Context;

import com.ellenia.syncnowafp.util.AudioProducer;
import com.ellenia.syncnowafp.util.IdentificationResultParser;
import com.ellenia.syncnowafp.util.IdentifierListener;
import com.ellenia.syncnowafp.util.SingleShotIdentifier;
import com.ellenia.syncnowafp.util.android.MicrophoneAudioProvider;

public class RemoteSingleShot {
	public static void main(String baseDir, Context context) throws Exception {
		AudioProducer audio_producer = new MicrophoneAudioProvider();
		String license = LicenseReader.read(baseDir + "license_remote_single_shot.lic");
		IdentificationResultParser main_identification_result_processor = new IdentificationResultParser();
		IdentificationResultParser.IdentificationErrorListener error_listener = new ErrorListener();
		main_identification_result_processor.addListener(error_listener);
		ResultListener good_identification_listener = new ResultListener();
		main_identification_result_processor.addListener(good_identification_listener);
		IdentifierListener main_identification_listener = new MainIdentificationListener(main_identification_result_processor);
		SingleShotIdentifier identifier = SingleShotIdentifier.CreateRemote(main_identification_listener, audio_producer, license, context);
		System.out.println("SyncNowServerAddress: " + identifier.getSyncNowServerAddress());
		identifier.start();
		// Triggered only after start; replies arriving within the following 30000 ms sleep reach
		// the listeners.
		identifier.startRemoteSingleShotIdentification();
		Thread.sleep(30 * 1000);
		identifier.stop();
		identifier.dispose();
	}
}
