package standin;

import java.util.Arrays;

/**
 * Stand-in part shared by the engine stand-in (AfpEngine) and the identification server stand-in
 * (IdentificationServer): an index of one reference's 16-bit little-endian PCM that finds where a
 * window of audio stands in it, frame-aligned, and the share of bits that differ there.
 */
public final class WindowMatcher {

    /** A place whose share of differing bits is above this is no match. */
    static final double MAX_BER = 0.3;
    private static final int KEY_SAMPLES = 4;
    private static final int PROBES = 8;
    private static final int CANDIDATES_PER_PROBE = 32;

    private final short[] reference;
    private final int channels;
    /** (hash of KEY_SAMPLES samples) << 32 | sample position, sorted. */
    private final long[] index;

    public WindowMatcher(byte[] pcm, int channels) {
        this.reference = samples(pcm);
        this.channels = channels;
        int positions = Math.max(reference.length - KEY_SAMPLES + 1, 0);
        index = new long[positions];
        for (int p = 0; p < positions; p++) {
            index[p] = ((long) key(reference, p) << 32) | p;
        }
        Arrays.sort(index);
    }

    /** Sample rate of an audio setting's name, such as E_AUDIO_44100HZ_MONO_16BIT. */
    public static int rate(String setting) {
        return Integer.parseInt(setting.replaceAll("^E_AUDIO_(\\d+)HZ_.*$", "$1"));
    }

    public static int channels(String setting) {
        return setting.contains("STEREO") ? 2 : 1;
    }

    public static long samplesToMs(long samples, String setting) {
        return samples / channels(setting) * 1000 / rate(setting);
    }

    public static short[] samples(byte[] pcm) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        return samples;
    }

    private static int key(short[] samples, int position) {
        int hash = 17;
        for (int i = 0; i < KEY_SAMPLES; i++) {
            hash = hash * 31 + samples[position + i];
        }
        return hash;
    }

    /** Number of samples of the reference. */
    public int length() {
        return reference.length;
    }

    /**
     * Finds the window in the reference.
     * @return {first sample of the window's place, share of differing bits there}, or null when no
     * place is within MAX_BER
     */
    public double[] find(short[] window) {
        if (window.length < KEY_SAMPLES || window.length > reference.length) {
            return null;
        }
        double bestBer = 1;
        int best = -1;
        for (int probe = 0; probe < PROBES && bestBer > 0; probe++) {
            int offset = (int) ((long) (window.length - KEY_SAMPLES) * probe / PROBES);
            int key = key(window, offset);
            int i = lowerBound((long) key << 32);
            for (int seen = 0; i < index.length && (int) (index[i] >> 32) == key && seen < CANDIDATES_PER_PROBE; i++, seen++) {
                int start = (int) index[i] - offset;
                if (start >= 0 && start % channels == 0 && start + window.length <= reference.length) {
                    double ber = ber(window, start);
                    if (ber < bestBer) {
                        bestBer = ber;
                        best = start;
                    }
                }
            }
        }
        return best >= 0 && bestBer <= MAX_BER ? new double[] {best, bestBer} : null;
    }

    private int lowerBound(long value) {
        int low = 0;
        int high = index.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (index[mid] < value) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private double ber(short[] window, int start) {
        long differing = 0;
        for (int i = 0; i < window.length; i++) {
            differing += Integer.bitCount((window[i] ^ reference[start + i]) & 0xFFFF);
        }
        return differing / (16.0 * window.length);
    }
}
