// Stand-in for the microphone, a device: a Robolectric shadow of MediaRecorder that plays the
// 16-bit PCM WAV file named by the system property microphone.wav from start() on, in real
// time. getMaxAmplitude answers the largest absolute sample played since the previous call,
// and 0 after the end of the file or with no file. Registered in robolectric.properties.
package com.cyvania.decibel;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    public static final String WAV_PROPERTY = "microphone.wav";

    private short[] samples = new short[0];
    private int sampleRate, channels;
    private long startNanos;
    private int position;

    @Implementation
    @Override
    protected void start() {
        super.start();
        String path = System.getProperty(WAV_PROPERTY);
        try {
            if (path != null && !path.isEmpty())
                read(ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN));
        } catch (Exception e) {
            e.printStackTrace();
            samples = new short[0];
        }
        startNanos = System.nanoTime();
        position = 0;
    }

    @Implementation
    protected synchronized int getMaxAmplitude() {
        if (channels == 0)
            return 0;
        long played = (System.nanoTime() - startNanos) * sampleRate / 1_000_000_000L * channels;
        int end = (int) Math.min(played, samples.length);
        int max = 0;
        for (; position < end; position++)
            max = Math.max(max, Math.abs(samples[position]));
        return Math.min(max, 32767);
    }

    /** RIFF chunks: "fmt " gives the format, "data" the samples. */
    private void read(ByteBuffer wav) {
        if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157)
            throw new IllegalArgumentException("not a WAV file");
        int at = 12;
        while (at + 8 <= wav.limit()) {
            int id = wav.getInt(at), size = wav.getInt(at + 4);
            if (id == 0x20746d66) { // "fmt "
                if (wav.getShort(at + 8) != 1 || wav.getShort(at + 22) != 16)
                    throw new IllegalArgumentException("not 16-bit PCM");
                channels = wav.getShort(at + 10);
                sampleRate = wav.getInt(at + 12);
            } else if (id == 0x61746164) { // "data"
                samples = new short[Math.min(size, wav.limit() - at - 8) / 2];
                wav.position(at + 8);
                wav.asShortBuffer().get(samples);
            }
            at += 8 + size + (size & 1);
        }
    }
}
