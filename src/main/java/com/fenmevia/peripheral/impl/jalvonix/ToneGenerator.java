/*
 * Builds one second of an 880 Hz mono sine tone once per instance as 16-bit little-endian PCM, and
 * plays it through a new static-mode AudioTrack that releases itself when playback reaches the
 * end.
 */
package com.fenmevia.peripheral.impl.jalvonix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * ToneGenerator is used to generate the tone sound.
 */

public class ToneGenerator {
    private final int channels = 1;
    private final double sample[];
    private final double freqOfTone = 880; // hz
    private final int sampleRate = 8000;
    /**
     * One channel at 8000 Hz gives 8000 samples, which is one second of sound; pcmBytes needs two
     * bytes for each sample, 16000 in all.
     */
    private final int numSamples = (int)(channels * sampleRate);

    private final byte pcmBytes[] = new byte[(int)(numSamples*2)];

    /**
     * Precomputes an 880 Hz sine tone as 16 bit PCM.
     */
    public ToneGenerator(){
        sample = new double[numSamples];
        for (int i = 0; i < numSamples; ++i) {
            // sampleRate/freqOfTone is the period in samples, 8000/880 ≈ 9.09, so the wave repeats
            // about 880 times in the buffer.
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate/freqOfTone));
        }
        int idx = 0;
        for (final double dVal : sample) {
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            pcmBytes[idx++] = (byte) (val & 0x00ff);
            pcmBytes[idx++] = (byte) ((val & 0xff00) >>> 8);

        }
    }

    public void play() {
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, pcmBytes.length, AudioTrack.MODE_STATIC);
        audioTrack.write(pcmBytes, 0, pcmBytes.length);
        // The marker counts frames, so at numSamples it fires after the full second has played;
        // the listener then releases the track, which is why each play builds its own.
        audioTrack.setNotificationMarkerPosition(numSamples);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                track.release();
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
        });
        audioTrack.play();
    }

}
