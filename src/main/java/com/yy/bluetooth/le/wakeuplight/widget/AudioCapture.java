/*
 * Keeps one shared AudioRecord that captures 8 kHz mono 16-bit microphone audio. start creates it,
 * startRecording and stopRecording run the capture, read and getAmplitude pull samples, and
 * release frees it. The recording and reading methods throw a NullPointerException if start was
 * never called or release came after it.
 */
package com.yy.bluetooth.le.wakeuplight.widget;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 麦克风声音捕获
 *
 */
public class AudioCapture {
	private static final int SAMPLE_RATE = 8000;
	private static AudioCapture instance;
	private AudioRecord recorder;
	private short[] buffer;

	public static synchronized AudioCapture getInstance() {
		if (instance == null) {
			instance = new AudioCapture();
		}
		return instance;
	}

	public void start() {
		if (recorder == null) {
			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			// The minimum size is given in bytes and each 16-bit sample takes two, so the buffer
			// holds half as many shorts.
			buffer = new short[size / 2];
		}
	}

	public void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	public void startRecording() {
		recorder.startRecording();
	}

	public void stopRecording() {
		recorder.stop();
	}

	public int read(short[] buf, int off, int len) {
		return recorder.read(buf, off, len);
	}

	/**
	 * 读取一段声音，返回音量 20·log10(均方根)：0（静音）到约90（满幅）
	 */
	public float getAmplitude() {
		int n = recorder.read(buffer, 0, buffer.length);
		double sum = 0;
		for (int i = 0; i < n; i++) {
			sum += buffer[i] * buffer[i];
		}
		double rms = n > 0 ? Math.sqrt(sum / n) : 0;
		// A full-scale rms of 32767 gives about 90.3 and an rms of 100 gives 40. An rms of 1 or
		// less gives 0, and so does a failed read, because its negative count skips the loop.
		return rms > 1 ? (float) (20 * Math.log10(rms)) : 0f;
	}
}
