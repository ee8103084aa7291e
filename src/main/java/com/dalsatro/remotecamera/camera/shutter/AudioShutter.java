/*
 * Microphone-driven shutter that turns live sound into decibel readings for
 * CameraController.onLevel, which decides when to fire. The constructor creates an 11025 Hz
 * recorder. startCapture begins recording and starts a listen thread that reads PCM blocks,
 * computes each block's min, max and RMS, and adapts its normalizing range from a history of
 * recent block extremes. stop halts the recorder and clears that history. release also waits for
 * the thread to finish before freeing the recorder.
 */
package com.dalsatro.remotecamera.camera.shutter;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.LinkedList;

public class AudioShutter extends CameraController {

    /**
     * The listen loop runs while this is true; startCapture sets it, and stop and release clear it
     * from another thread.
     */
    private boolean recording;
    private int bufferSize;
    /**
     * Per-block [min, max] pairs, at most 500, with the oldest dropped first. The list is locked
     * because the listen thread adds to it while stop and release clear it.
     */
    private LinkedList<int[]> sampleHistory;
    private AudioRecord recorder;
    private ListenThread listenThread;

    AudioShutter(Context context) {
        super(context);
        initRecorder();
    }

    @Override
    public boolean isActive() {
        return recording;
    }

    @Override
    public void stop() {
        recording = false;
        // Clearing running as well keeps onLevel from firing on any block still being processed.
        running = false;
        if (recorder != null) {
            recorder.stop();
        }
        synchronized (sampleHistory) {
            sampleHistory.clear();
        }
        notifySamples();
    }

    @Override
    public void release() {
        recording = false;
        running = false;
        synchronized (sampleHistory) {
            sampleHistory.clear();
        }
        if (recorder != null) {
            recorder.stop();
            // The listen thread ends its loop before the recorder that it reads is released.
            if (listenThread != null) {
                try {
                    listenThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            recorder.release();
            recorder = null;
        }
    }

    public void initRecorder() {
        sampleHistory = new LinkedList<int[]>();
        // 11025 Hz mono, 16-bit PCM, from the microphone.
        int recordFreq = 11025;
        int recordFormat = AudioFormat.CHANNEL_IN_MONO;
        int recordEncoding = AudioFormat.ENCODING_PCM_16BIT;
        bufferSize = AudioRecord.getMinBufferSize(recordFreq, recordFormat, recordEncoding);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, recordFreq, recordFormat, recordEncoding, bufferSize);
    }

    @Override
    protected void startCapture() {
        if (recorder != null) {
            recording = true;
            recorder.startRecording();

            // A new reader is created only when none is alive, so repeated starts never run two
            // threads on one recorder.
            if (listenThread == null || !listenThread.isAlive()) {
                listenThread = new ListenThread();
                listenThread.start();
            }
        }
    }

    private class ListenThread extends Thread {

        float decibel;
        float minRms;
        float maxRms;
        float minDecibel;
        float maxDecibel;

        private ListenThread() {
            setName("ListenThread");
        }

        @Override
        public void run() {
            short[] buffer = new short[bufferSize];
            // rms is never negative, so minRms stays 0. maxRms starts at 32768, and rms values at
            // or below that leave it there.
            minRms = 0.0F;
            maxRms = 32768;
            minDecibel = Float.MAX_VALUE;
            maxDecibel = -10;
            int maxAudioSample = 32767;
            int minAudioSample = -32768;
            // range is recomputed from the adaptive bounds on every pass. At first it is (32767 -
            // -32768) / 2 = 32767, so a full-scale sample normalizes to about 1.0.
            for (int range = (maxAudioSample - minAudioSample) / 2; recording; range = (maxAudioSample - minAudioSample) / 2) {
                int length = recorder.read(buffer, 0, buffer.length);
                // A zero or negative read has no samples: wait and read again.
                if (length <= 0) {
                    try {
                        sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // The bounds start at the opposite extremes, so the first sample replaces both.
                int min = 32767;
                int max = -32768;
                float sum = 0.0F;
                for (int i = 0; i < length; i++) {
                    if (buffer[i] < min) {
                        min = buffer[i];
                    }
                    if (buffer[i] > max) {
                        max = buffer[i];
                    }
                    float normalized = (float) buffer[i] / range;
                    sum += normalized * normalized;
                }
                // For example, a block of constant 16384 samples with range 32767 normalizes to
                // about 0.5, giving rms about 0.5 and later about -6 dB.
                float rms = (float) Math.sqrt(sum / length);
                minRms = Math.min(rms, minRms);
                maxRms = Math.max(rms, maxRms);
                synchronized (sampleHistory) {
                    sampleHistory.add(new int[]{min, max});
                    int cnt = sampleHistory.size();
                    if (cnt > 500) {
                        sampleHistory.remove();
                        cnt--;
                    }
                    // After more than 10 blocks, each bound becomes the average of the RMS extreme
                    // and the mean block extreme. With maxRms 32768, mean max 1000 and mean min
                    // -1000, the bounds are 16884 and -500, so the next range is (16884 + 500) / 2
                    // = 8692.
                    if (cnt > 10) {
                        float minAvg = 0.0F;
                        float maxAvg = 0.0F;
                        for (int[] items : sampleHistory) {
                            minAvg = minAvg + items[0];
                            maxAvg = maxAvg + items[1];
                        }
                        maxAudioSample = Math.round((maxRms + maxAvg / cnt) / 2.0F);
                        minAudioSample = Math.round((minRms + minAvg / cnt) / 2.0F);
                    }
                }
                // log10 is undefined at zero, so a silent block is reported as -100 dB instead.
                if (rms > 0.0F) {
                    decibel = 20.0F * (float) Math.log10(rms);
                    minDecibel = Math.min(decibel, minDecibel);
                    maxDecibel = Math.max(decibel, maxDecibel);
                } else {
                    decibel = -100.0F;
                }
                // onLevel runs on this listen thread, not on the UI thread.
                onLevel(decibel, rms);
            }
        }
    }
}
