package com.ellenia.syncnowafp.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's microphone for tests: plays a stretch of PCM into Robolectric's AudioRecord in full
 * reads, then waits, hearing nothing more, until the recorder's thread is stopped.
 */
public class FilmMicrophone implements ShadowAudioRecord.AudioRecordSource {

    public static final String FILM = "src/main/assets/audiosync/ilived.ce";
    public static final int BYTES_PER_SECOND = 44100 * 2;

    private final byte[] pcm;
    private int position = 0;

    public FilmMicrophone(byte[] pcm) {
        this.pcm = pcm;
    }

    /** The film's audio from one second to another, fed to every AudioRecord made from now on. */
    public static FilmMicrophone play(double fromSecond, double toSecond) throws IOException {
        byte[] film = Files.readAllBytes(Paths.get(FILM));
        return play(Arrays.copyOfRange(film, (int) (fromSecond * BYTES_PER_SECOND) & ~1, (int) (toSecond * BYTES_PER_SECOND) & ~1));
    }

    public static FilmMicrophone play(byte[] pcm) {
        FilmMicrophone microphone = new FilmMicrophone(pcm);
        ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    public synchronized boolean finished() {
        return position >= pcm.length;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        synchronized (this) {
            if (position < pcm.length) {
                int count = Math.min(size, pcm.length - position);
                System.arraycopy(pcm, position, data, offset, count);
                Arrays.fill(data, offset + count, offset + size, (byte) 0);
                position += count;
                return size;
            }
        }
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }
}
