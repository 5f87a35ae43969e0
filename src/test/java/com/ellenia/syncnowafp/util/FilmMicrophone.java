package com.ellenia.syncnowafp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's microphone for tests: plays the PCM it is fed into Robolectric's AudioRecord in full
 * reads, and waits while it has less than a read, until the recorder's thread is stopped.
 */
public class FilmMicrophone implements ShadowAudioRecord.AudioRecordSource {

    public static final int BYTES_PER_SECOND = 44100 * 2;

    private final ByteArrayOutputStream fed = new ByteArrayOutputStream();
    private int position = 0;
    private boolean released = false;

    /** A microphone, fed to every AudioRecord made from now on, that plays the film from one second to another. */
    public static FilmMicrophone play(double fromSecond, double toSecond) throws IOException {
        return play(film(fromSecond, toSecond));
    }

    /** A microphone, fed to every AudioRecord made from now on, that plays the PCM. */
    public static FilmMicrophone play(byte[] pcm) {
        FilmMicrophone microphone = new FilmMicrophone();
        ShadowAudioRecord.setSource(microphone);
        microphone.feed(pcm);
        return microphone;
    }

    public static byte[] film(double fromSecond, double toSecond) throws IOException {
        return pcm(Paths.get("src/main/assets/audiosync/ilived.ce"), fromSecond, toSecond);
    }

    /** The PCM of a raw audio file from one second to another. */
    public static byte[] pcm(Path file, double fromSecond, double toSecond) throws IOException {
        byte[] pcm = Files.readAllBytes(file);
        return Arrays.copyOfRange(pcm, (int) (fromSecond * BYTES_PER_SECOND) & ~1, (int) (toSecond * BYTES_PER_SECOND) & ~1);
    }

    public synchronized void feed(byte[] pcm) {
        fed.write(pcm, 0, pcm.length);
    }

    /** True once less than a read (a quarter of a second on Robolectric's AudioRecord) is left. */
    public synchronized boolean finished() {
        return fed.size() - position < BYTES_PER_SECOND / 4;
    }

    /** True once the recorder's thread stopped listening. */
    public synchronized boolean released() {
        return released;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        while (true) {
            synchronized (this) {
                if (fed.size() - position >= size) {
                    System.arraycopy(fed.toByteArray(), position, data, offset, size);
                    position += size;
                    return size;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                synchronized (this) {
                    released = true;
                }
                return 0;
            }
        }
    }
}
