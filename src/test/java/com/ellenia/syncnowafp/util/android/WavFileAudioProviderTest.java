/*
 * Checks WavFileAudioProvider against WAV files written on the fly. A 22050 Hz mono 16-bit file
 * must reach the AudioConsumer byte for byte, repeated for the requested number of loops. Loop and
 * end events must arrive on the RecordingInterface delegate. A file that is not a wave file, or
 * one at 8000 Hz, must throw when it is opened or when getAudioSettings is called.
 */
package com.ellenia.syncnowafp.util.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellenia.syncnowafp.AudioSetting;
import com.ellenia.syncnowafp.util.AudioConsumer;
import com.ellenia.syncnowafp.util.RecordingInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WavFileAudioProviderTest {

    /**
     * Writes a 44-byte header in little-endian order. The RIFF size is 36 plus the data length,
     * the byte rate is rate × channels × 2, and the block align is channels × 2. For 22050 Hz mono
     * that gives 44100 bytes a second and a block align of 2.
     */
    static File wav(byte[] pcm, int rate, int channels) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
        File file = File.createTempFile("audio", ".wav");
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    public void playsTheFilePcmLoopsAndReportsItsEnd() throws Exception {
        byte[] pcm = new byte[2 * 5000];
        // 5000 samples of a pattern that changes from byte to byte, so a dropped, repeated or
        // reordered chunk breaks the comparison.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7 + (i >> 3));
        WavFileAudioProvider provider = new WavFileAudioProvider(wav(pcm, 22050, 1));
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        AudioSetting[] format = new AudioSetting[1];
        provider.set_identifier(new AudioConsumer() {
            public void set_audio_format(AudioSetting setting) { format[0] = setting; }
            public void process(byte[] data) { heard.write(data, 0, data.length); }
            public void flush() { }
        });
        AtomicInteger loops = new AtomicInteger();
        CountDownLatch ended = new CountDownLatch(1);
        provider.delegate = new RecordingInterface() {
            public void onLoopEvent() { loops.incrementAndGet(); }
            public void onRecordingEnded() { ended.countDown(); }
        };
        // Two loops play the data twice, and onLoopEvent fires only once, between them.
        provider.setNumberOfLoops(2);
        provider.start();

        // The collected bytes are read only after onRecordingEnded. They must equal the PCM joined
        // with itself.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertEquals(AudioSetting.E_AUDIO_22050HZ_MONO_16BIT, format[0]);
        assertEquals(1, loops.get());
        byte[] twice = new byte[2 * pcm.length];
        System.arraycopy(pcm, 0, twice, 0, pcm.length);
        System.arraycopy(pcm, 0, twice, pcm.length, pcm.length);
        assertArrayEquals(twice, heard.toByteArray());
        provider.stop();
    }

    @Test
    public void refusesFilesItCannotPlay() throws Exception {
        File text = File.createTempFile("audio", ".wav");
        Files.write(text.toPath(), "not a wave file at all".getBytes());
        File eightKHz = wav(new byte[200], 8000, 1);
        // fail throws AssertionError, an Error and not an Exception, so the empty catch does not
        // swallow an accepted file.
        for (File file : new File[] {text, eightKHz}) {
            try {
                new WavFileAudioProvider(file).getAudioSettings();
                fail(file + " accepted");
            } catch (Exception expected) {
            }
        }
    }
}
