/*
 * Declares two recording callbacks, one for a loop event and one for the end of recording.
 */
package com.ellenia.syncnowafp.util;

public interface RecordingInterface
{
	void onLoopEvent();
	void onRecordingEnded();
}
