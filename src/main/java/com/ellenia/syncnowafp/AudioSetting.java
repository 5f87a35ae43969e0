/*
 * Six audio formats, passed to setAudio and returned by getAudio.
 */
package com.ellenia.syncnowafp;

public enum AudioSetting {
	E_AUDIO_11025HZ_MONO_16BIT,
	E_AUDIO_22050HZ_MONO_16BIT,
	E_AUDIO_44100HZ_MONO_16BIT,
	E_AUDIO_11025HZ_STEREO_16BIT,
	E_AUDIO_22050HZ_STEREO_16BIT,
	E_AUDIO_44100HZ_STEREO_16BIT
}
