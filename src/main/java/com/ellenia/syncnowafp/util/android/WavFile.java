/*
 * Parses a PCM RIFF/WAVE header, then reads the sample data as sign-extended integers straight
 * from a RandomAccessFile. openWavFile is the only way to get an instance: it opens the file and
 * runs readHeader. readHeader walks the chunks, fills the format fields and leaves the file
 * pointer at the first data byte. readFrames reads onward from that shared file pointer, stopping
 * at dataEnd, and rewindInFile moves the pointer back to dataStart so the data can be read again.
 */
package com.ellenia.syncnowafp.util.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the samples of a PCM RIFF/WAVE file, frame by frame, as signed integers.
 */
public class WavFile {

    private final RandomAccessFile file;
    private int numChannels;
    private long sampleRate;
    private int validBits;
    private int bytesPerSample;
    private long dataStart;
    private long dataEnd;

    private WavFile(RandomAccessFile file) {
        this.file = file;
    }

    /**
     * Opens a wav file and reads its format; a file that is not PCM RIFF/WAVE is refused.
     */
    public static WavFile openWavFile(File wav) throws IOException {
        WavFile wavFile = new WavFile(new RandomAccessFile(wav, "r"));
        try {
            wavFile.readHeader();
        } catch (IOException e) {
            // Closes the handle before rethrowing, because the caller never receives the object
            // and so could not close it.
            wavFile.close();
            throw e;
        }
        return wavFile;
    }

    private void readHeader() throws IOException {
        byte[] riff = new byte[12];
        file.readFully(riff);
        if (!new String(riff, 0, 4, "US-ASCII").equals("RIFF") || !new String(riff, 8, 4, "US-ASCII").equals("WAVE")) {
            throw new IOException("Not a RIFF/WAVE file");
        }
        boolean haveFormat = false;
        byte[] chunkHeader = new byte[8];
        while (file.read(chunkHeader) == 8) {
            String id = new String(chunkHeader, 0, 4, "US-ASCII");
            long size = littleEndian(chunkHeader, 4, 4);
            // Chunks are padded to an even length, so an odd size skips one more byte: a 7-byte
            // chunk whose body starts at offset 20 gives next = 20 + 7 + 1 = 28. Since next is
            // computed before the body is read, the seek below also skips any fmt bytes beyond the
            // 16 read.
            long next = file.getFilePointer() + size + (size & 1);
            if (id.equals("fmt ")) {
                byte[] fmt = new byte[16];
                file.readFully(fmt);
                if (littleEndian(fmt, 0, 2) != 1) {
                    throw new IOException("Not a PCM wav file");
                }
                numChannels = (int) littleEndian(fmt, 2, 2);
                sampleRate = littleEndian(fmt, 4, 4);
                validBits = (int) littleEndian(fmt, 14, 2);
                // Rounds up to whole bytes: 16 bits gives 2, 12 bits gives (12 + 7) / 8 = 2, and
                // 24 bits gives 3.
                bytesPerSample = (validBits + 7) / 8;
                haveFormat = true;
            } else if (id.equals("data")) {
                if (!haveFormat) {
                    throw new IOException("Wav data before its format");
                }
                dataStart = file.getFilePointer();
                // Clamped to the file length, so a header that claims more data than the file
                // holds does not send readFrames past the end.
                dataEnd = Math.min(dataStart + size, file.length());
                return;
            }
            file.seek(next);
        }
        throw new IOException("Wav file without data");
    }

    /**
     * Assembles count bytes least significant first by walking from the last byte down: the bytes
     * 0x34, 0x12 give 0x1234.
     */
    private static long littleEndian(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public int getValidBits() {
        return validBits;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    /**
     * Reads up to numFrames frames of interleaved samples into sampleBuffer; returns the number of
     * frames read, 0 at the end of the data.
     */
    public int readFrames(int[] sampleBuffer, int numFrames) throws IOException {
        int frameBytes = bytesPerSample * numChannels;
        // Counts whole frames only, so a trailing partial frame is never returned. A pointer past
        // dataEnd gives a negative count, which the max below turns into 0, so the read is empty.
        long left = (dataEnd - file.getFilePointer()) / frameBytes;
        int frames = (int) Math.min(numFrames, Math.max(left, 0));
        byte[] bytes = new byte[frames * frameBytes];
        file.readFully(bytes);
        for (int s = 0; s < frames * numChannels; s++) {
            long value = littleEndian(bytes, s * bytesPerSample, bytesPerSample);
            // sign-extend from the sample's width
            int shift = 64 - 8 * bytesPerSample;
            // Shifts the sample's top bit up into bit 63 and back down arithmetically: a 16-bit
            // 0xFFFF has a shift of 48 and becomes -1, while 0x7FFF stays 32767.
            sampleBuffer[s] = (int) (value << shift >> shift);
        }
        return frames;
    }

    public void rewindInFile() throws IOException {
        file.seek(dataStart);
    }

    public void close() throws IOException {
        file.close();
    }
}
