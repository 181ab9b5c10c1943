/*
 * Plays a looping audio file while drawing a live frequency spectrum into a bitmap that an
 * ImageView shows, and builds equalizer sliders for the same audio at runtime. onCreate sizes the
 * bitmap, canvas and paint, then calls startPlayback. startPlayback sets up the MediaPlayer and
 * attaches a Visualizer; the Visualizer's FFT callback turns each capture into magnitudes and
 * hands them to drawSpectrum. setupEqualizer works on the same audio session. drawSpectrum
 * repaints the shared canvas and moves colorOffset one step through the color table on each frame.
 * onPause releases the visualizer, equalizer and player, but only when the activity is finishing.
 */
package com.yy.bluetooth.le.wakeuplight;

import audio.spectrum.data.buffer.SampleBuffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.common.LightConstants;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

public class PageTest extends BaseActivity {

	private LinearLayout eqContainer;
	private MediaPlayer mediaPlayer;
	private Equalizer equalizer;

	private ImageView imageView;

	private Paint paint;
	/**
	 * bitmap is the backing store of canvas and is also what the ImageView shows, so each frame
	 * needs only drawing plus an invalidate, with no new bitmap.
	 */
	private Bitmap bitmap;
	private Canvas canvas;
	private int screenWidth;
	private int canvasHeight;
	/**
	 * Width of one bar: the screen width split into 32 columns and rounded up, so 32 bars cover at
	 * least the full width; e.g. 1080 px gives 33.75, rounded up to 34 px.
	 */
	private int barWidth;

	/**
	 * Index into LightConstants.colorTable for the first bar; it advances once per drawn frame, so
	 * the colors shift along the bars over time.
	 */
	private int colorOffset = 0;

	private SampleBuffer sampleBuffer;

	private Visualizer visualizer;
	private long lastUpdateTime = 0;
	// 执行开始
	private boolean isRunning = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.page_test);
		eqContainer = (LinearLayout)findViewById(R.id.page_test_eq);
		imageView = (ImageView)findViewById(R.id.page_test_img);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		// The drawing area has a fixed height of 325 dp, converted to pixels for this screen.
		canvasHeight = Utils.dpToPx(325);
		barWidth = (int) Math.ceil(screenWidth / 32f);
		sampleBuffer = new SampleBuffer(32);

		bitmap = Bitmap.createBitmap(screenWidth, canvasHeight,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		paint = new Paint();
		// The blur softens bar edges, and the corner effect rounds corners on any path the paint
		// draws.
		BlurMaskFilter blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
		paint.setMaskFilter(blurFilter);
		CornerPathEffect cornerEffect = new CornerPathEffect(20);
		paint.setPathEffect(cornerEffect);

		imageView.setImageBitmap(bitmap);

		isRunning = true;
		startPlayback();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resources are released only when finishing, so a pause that does not end the activity
		// keeps playback and capture running.
		if (isFinishing()) {
			isRunning = false;
			if (visualizer != null) {
				visualizer.release();
			}
			if (equalizer != null) {
				equalizer.release();
			}
			// The player is released after the effects attached to its audio session.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void startPlayback() {
		try {
			final String path = "/storage/sdcard0/WakeUpLight/test/Celebration.mp3";
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(true);

			// NB: 可以通过将采样频率设置为最大值的一半来降低CPU使用率
			int captureRate = Visualizer.getMaxCaptureRate() / 2;
			// Ought to check here that audio session id was not zero
			visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
			// Capture size can only be changed while the Visualizer is disabled, so it is switched
			// off here and switched on again once the listener is set; 128 bytes gives 64 complex
			// bins.
			visualizer.setEnabled(false);
			visualizer.setCaptureSize(128);
			// Only FFT data is requested (waveform false, fft true), at half the maximum capture
			// rate.
			visualizer.setDataCaptureListener(
					new Visualizer.OnDataCaptureListener() {
						public void onWaveFormDataCapture(Visualizer visualizer,
								byte[] bytes, int samplingRate) {
						}

						public void onFftDataCapture(Visualizer visualizer,
								byte[] fft, int samplingRate) {
							// With a capture size of 128, toSend gets 65 slots. Android puts the
							// real part of the DC bin in fft[0] and the real part of the
							// half-sampling-rate bin in fft[1], so index 0 here holds the
							// magnitude of that last bin.
							double[] toSend = new double[fft.length / 2 + 1];
							toSend[0] = Math.abs(fft[1]);
							int i = 2, j = 1;
							// Each later pair holds the real and imaginary parts of one bin. i
							// runs from 2 to 62 and fills toSend[1..31] with magnitudes; e.g. real
							// 10 and imaginary 24 give 26. Entries from 32 up stay 0.
							for (; i < 64; i += 2) {
								Log.d("TEST", "===> item index : " + i
										+ "  real : " + fft[i] + "  image : "
										+ fft[i + 1]);
								toSend[j] = Math.hypot(fft[i], fft[i + 1]);
								j++;
							}

							drawSpectrum(toSend);
						}
					}, captureRate,
					false, true);
			visualizer.setEnabled(true);

			// Set equalizer
			setupEqualizer();

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							visualizer.setEnabled(false);
						}
					});

			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
						}
					});

			// prepare() blocks and throws if the file is missing or unreadable. Any failure in
			// this method is only logged, which leaves the activity with no sound and no spectrum.
			mediaPlayer.prepare();

		} catch (Exception e) {
			Log.e("PageTest", e.toString(), e);
		}
	}

	private void setupEqualizer() {
		// Priority 0 on the player's session, so slider changes shape the sound being played.
		equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
		equalizer.setEnabled(true);

		final short bands = equalizer.getNumberOfBands();

		// Band levels are in millibels, so dividing by 100 gives the dB labels; e.g. a range of
		// -1500..1500 labels the ends -15 dB and 15 dB.
		final short minEQLevel = equalizer.getBandLevelRange()[0];
		final short maxEQLevel = equalizer.getBandLevelRange()[1];

		for (short i = 0; i < bands; i++) {
			final short band = i;

			TextView freqTextView = new TextView(this);
			freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			// Center frequency comes in milliHertz; dividing by 1000 gives Hz.
			freqTextView
					.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");
			eqContainer.addView(freqTextView);

			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);

			TextView minDbTextView = new TextView(this);
			minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			minDbTextView.setText((minEQLevel / 100) + " dB");

			TextView maxDbTextView = new TextView(this);
			maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			maxDbTextView.setText((maxEQLevel / 100) + " dB");

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;

			SeekBar bar = new SeekBar(this);
			bar.setLayoutParams(layoutParams);
			// A SeekBar cannot go negative, so progress is the level minus the minimum: with the
			// range above, the bar runs 0..3000 and a level of 0 sits at 1500.
			bar.setMax(maxEQLevel - minEQLevel);
			// The initial progress is set before the listener is attached, so it does not write a
			// level back to the equalizer.
			bar.setProgress(equalizer.getBandLevel(band) - minEQLevel);

			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// The reverse mapping of progress to level; it runs for every change, whether
					// or not the user made it.
					equalizer
							.setBandLevel(band, (short) (minEQLevel + progress));
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			row.addView(minDbTextView);
			row.addView(bar);
			row.addView(maxDbTextView);

			eqContainer.addView(row);
		}
	}

	private void drawSpectrum(double[] toDraw) {
		// The canvas is cleared each frame so that shorter bars do not leave the pixels of taller
		// earlier ones.
		canvas.drawColor(Color.BLACK);
		// One bar per entry 0..63. Each bar's color is taken from the table at colorOffset + i and
		// wraps around the end of the table.
		for (int i = 0; i < 64; i++) {
			int offset = (colorOffset + i) % LightConstants.colorTable.length;
			int[] color = LightConstants.colorTable[offset];
			int colorARGB = Color.argb(255, color[0], color[1], color[2]);
			paint.setColor(colorARGB);

			int left = i * barWidth;
			int right = left + barWidth;
			if (right > screenWidth) {
				right = screenWidth;
			}

			// The magnitude is doubled, capped at 127, scaled to the canvas height and given a
			// floor of 20 px. E.g. a magnitude of 26 gives 52; on a 1000 px canvas, top =
			// round(52/127*1000) = 409, so the bar spans 295..704, centered vertically.
			double draw = toDraw[i] * 2;
			if (draw > 127) {
				draw = 127;
			}
			int top = (int) Math.round((draw / 127.0) * canvasHeight);
			if (top < 20) {
				top = 20;
			}
			int startY = (canvasHeight - top) / 2;
			int endY = startY + top;

			// The vertical gradient is fully transparent at both ends and opaque from 30% to 70%
			// of the bar's height, which fades the bar's tips.
			int colorARGB0 = Color.argb(0, color[0], color[1], color[2]);
			int[] colors = new int[] { colorARGB0, colorARGB, colorARGB,
					colorARGB0 };
			float[] ps = new float[] { 0.0f, 0.3f, 0.7f, 1 };
			LinearGradient linearGradient = new LinearGradient(left, startY,
					left, endY, colors, ps, Shader.TileMode.REPEAT);
			paint.setShader(linearGradient);
			RectF rectF = new RectF(left, startY, right, endY);
			canvas.drawRect(rectF, paint);
		}
		imageView.invalidate();

		// Moves the color start by one and wraps to 0 at the table length.
		colorOffset++;
		if (colorOffset == LightConstants.colorTable.length) {
			colorOffset = 0;
		}
	}
}
