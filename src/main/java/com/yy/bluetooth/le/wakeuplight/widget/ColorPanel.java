/*
 * Draws and drives a circular light-control panel: a rotatable hue ring, a white ring, a dimming
 * overlay, a scrolling brightness scale in the centre and an on/off arc at the bottom of the ring.
 * Touches are classified on ACTION_DOWN and only act on MOVE/UP if they are still in the same
 * region. Ring drags rotate the wheel image through a shared Matrix and recompute the colour from
 * hueAngle, and centre drags scroll the scale and change brightness. Results go to the
 * ColorListener, with colour updates throttled through lastUpdateTime. restoreState must run
 * before any brightness drag, because it builds scaleBitmaps and the scale geometry.
 */
package com.yy.bluetooth.le.wakeuplight.widget;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

import java.util.HashMap;

public class ColorPanel extends RelativeLayout {

	/**
	 * Eight scale tick images, drawn top to bottom in the centre, with base alphas in wheelAlphas
	 * at the same index.
	 */
	private static final int[] wheelIcons = { R.drawable.icon_color_scale_1,
			R.drawable.icon_color_scale_2, R.drawable.icon_color_scale_3,
			R.drawable.icon_color_scale_4, R.drawable.icon_color_scale_5,
			R.drawable.icon_color_scale_6, R.drawable.icon_color_scale_7,
			R.drawable.icon_color_scale_8 };

	/**
	 * Base alpha per scale image, brightest in the middle two, so the scale looks like a drum
	 * fading at its ends.
	 */
	private static final int[] wheelAlphas = { 63, 127, 191, 255, 255, 191,
			127, 63 };

	private ImageView wheelView; // 重色轮 primary wheel
	private ImageView whiteCircleView; // 白圈
	private ImageView brightView;
	private ImageView backgroundView;
	private ImageView centerView;

	/**
	 * Hue stops spaced evenly around the wheel, red to red so the gradient seam and the
	 * interpolation both close the circle; colorAtAngle and drawColorWheel both depend on this
	 * order and length of 7.
	 */
	public final static int[][] huePalette = { { 255, 0, 0 }, // red
			{ 255, 0, 255 }, // magenta
			{ 0, 0, 255 }, // blue
			{ 0, 255, 255 }, // cyan
			{ 0, 255, 0 }, // green
			{ 255, 255, 0 }, // yellow
			{ 255, 0, 0 } }; // red

	private int panelSize;
	private int strokeWidth;
	private int centerSize;
	private int centerRadius;
	private int wheelMargin;
	private int wheelGap;

	/**
	 * Brightness in percent, kept between 5 and 100 by the touch and adjustBrightness clamps.
	 */
	private int brightness = 100;

	private Paint wheelPaint;
	private Paint brightPaint;
	private Paint scalePaint;

	private Bitmap wheelBitmap;
	private Bitmap scaleBitmap;
	private Bitmap brightBitmap;
	private Bitmap[] scaleBitmaps;

	private Canvas wheelCanvas;
	private Canvas scaleCanvas;
	private Canvas brightCanvas;

	private SoundPool soundPool;
	private HashMap<Short, Integer> soundIds;
	private AudioManager audioManager;

	/**
	 * Hue position in degrees; colorAtAngle subtracts each rotation from it and wraps it back into
	 * 0–360.
	 */
	private float hueAngle; // 0 - 360
	private int[] currentColor; // rgb
	/**
	 * Accumulates every rotation applied to the wheel image; its nine values are what listeners
	 * store and restoreState puts back.
	 */
	private Matrix rotationMatrix;

	private boolean spinning;
	private SpinTask spinTask;

	private int mode = ColorListener.COLOR_MODE;
	private boolean turnedOn; // 开 关 on off

	private float lastX;
	private float lastY;

	/**
	 * Scale geometry set by drawScale: left edge, height of one tick slot, and the current scroll
	 * offset inside one slot (0 to wheelItemSize).
	 */
	private float wheelLeft;
	private float wheelItemSize;
	private float wheelOffset;

	/**
	 * Shared by rotation and brightness updates, so a burst of either throttles onColorChanged
	 * calls from both.
	 */
	private long lastUpdateTime = 0;

	/**
	 * Region the current gesture started in, recorded on ACTION_DOWN and reset on ACTION_UP.
	 */
	private boolean touchInRing;
	private boolean touchInCenter;
	private boolean touchInButton;

	private ColorListener colorListener;

	public ColorPanel(Context context) {
		this(context, null);
	}

	public ColorPanel(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		LayoutInflater.from(context).inflate(R.layout.widget_color_panel, this);
		wheelView = (ImageView) findViewById(R.id.widget_color_panel_circle);
		whiteCircleView = (ImageView) this
				.findViewById(R.id.widget_color_panel_white_circle);
		brightView = (ImageView) findViewById(R.id.widget_color_panel_bright);
		backgroundView = (ImageView) findViewById(R.id.widget_color_panel_view);
		centerView = (ImageView) findViewById(R.id.widget_color_panel_center);
		initPanel(context);
	}

	public void setColorListener(ColorListener listener) {
		this.colorListener = listener;
	}

	/**
	 * Does nothing if the mode is unchanged. Otherwise it swaps the ring views and background and
	 * reports the colour the light now shows: the current wheel colour in COLOR_MODE, pure white
	 * in WHITE_MODE.
	 */
	public void setMode(int mode) {
		if (this.mode != mode) {
			switch (mode) {
			case ColorListener.COLOR_MODE:
				wheelView.setVisibility(View.VISIBLE);
				whiteCircleView.setVisibility(View.GONE);
				if (turnedOn) {
					backgroundView
							.setImageResource(R.drawable.bg_color_panel_pressed);
				} else {
					backgroundView.setImageResource(R.drawable.bg_color_panel);
				}

				if (colorListener != null) {
					colorListener.onColorChanged(currentColor, brightness);
				}
				break;
			case ColorListener.WHITE_MODE:
				wheelView.setVisibility(View.GONE);
				whiteCircleView.setVisibility(View.VISIBLE);
				if (turnedOn) {
					backgroundView
							.setImageResource(R.drawable.bg_bright_panel_pressed);
				} else {
					backgroundView.setImageResource(R.drawable.bg_bright_panel);
				}
				if (colorListener != null) {
					int[] color = { 255, 255, 255 }; // white 白色
					colorListener.onColorChanged(color, brightness);
				}
				break;
			}
			this.mode = mode;
		}
	}

	/**
	 * Reapplies saved state without notifying the listener. The wheel is redrawn first and the
	 * saved matrix is then set, so the saved rotation replaces the fresh one rather than adding to
	 * it. drawScale here is what creates scaleBitmaps for later scrolling.
	 */
	public void restoreState(int[] color, int bright, int mode,
			boolean isTurnOn, float[] matrixValue, float angle) {
		this.currentColor = color;
		this.brightness = bright;
		this.mode = mode;
		this.turnedOn = isTurnOn;
		this.hueAngle = angle; // 0 到 360
		drawColorWheel();

		if (currentColor != null && matrixValue != null) {
			// rotate back color wheel
			rotationMatrix.setValues(matrixValue);
			wheelView.setImageMatrix(rotationMatrix);
		}

		drawBright();

		// draw the brightness scale bitmaps
		drawScale();

		switch (this.mode) {
		case ColorListener.COLOR_MODE:
			wheelView.setVisibility(View.VISIBLE);
			whiteCircleView.setVisibility(View.GONE);
			if (turnedOn) {
				backgroundView
						.setImageResource(R.drawable.bg_color_panel_pressed);
			} else {
				backgroundView.setImageResource(R.drawable.bg_color_panel);
			}
			break;
		case ColorListener.WHITE_MODE:
			wheelView.setVisibility(View.GONE);
			whiteCircleView.setVisibility(View.VISIBLE);
			if (turnedOn) {
				backgroundView
						.setImageResource(R.drawable.bg_bright_panel_pressed);
			} else {
				backgroundView.setImageResource(R.drawable.bg_bright_panel);
			}
			break;
		}

	}

	/**
	 * Only swaps the background image for the current mode; no listener is called.
	 */
	public void setTurnOn(boolean isTurnOn) {
		turnedOn = isTurnOn;
		switch (mode) {
		case ColorListener.COLOR_MODE:
			if (turnedOn) {
				backgroundView
						.setImageResource(R.drawable.bg_color_panel_pressed);
			} else {
				backgroundView.setImageResource(R.drawable.bg_color_panel);
			}
			break;
		case ColorListener.WHITE_MODE:
			if (turnedOn) {
				backgroundView
						.setImageResource(R.drawable.bg_bright_panel_pressed);
			} else {
				backgroundView.setImageResource(R.drawable.bg_bright_panel);
			}
			break;
		}
	}

	/**
	 * Stops any running spin first, so at most one SpinTask updates the wheel at a time.
	 */
	public void startSpin() {
		stopSpin();
		spinTask = new SpinTask();
		spinTask.executeOnExecutor(AppSession.getInstance().getExecutor());
	}

	/**
	 * Clearing spinning ends the background loop at its next check; cancel(true) also interrupts
	 * the sleep, and the loop's catch then returns.
	 */
	public void stopSpin() {
		spinning = false;
		if (spinTask != null
				&& spinTask.getStatus() != AsyncTask.Status.FINISHED) {
			spinTask.cancel(true);
		}
	}

	/**
	 * Auto-rotation. Every 100 ms it publishes (2°, tick), with the tick cycling 0,1,2.
	 * onProgressUpdate runs on the UI thread, rotates the wheel by 2° and plays the rotate sound
	 * on tick 0, so about every 300 ms.
	 */
	private class SpinTask extends AsyncTask<Void, Float, Void> {

		@Override
		protected void onPreExecute() {
			spinning = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				float i = 0;
				while (spinning) {
					publishProgress(2f, i);
					Thread.sleep(100);
					i++;
					if (i > 2) {
						i = 0;
					}
				}
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			float degree = values[0];
			rotateWheel(degree);
			if (values[1] == 0) {
				playRotateSound();
			}
		}

	}

	/**
	 * Same update path as a ring drag. For example, with degree = 2, hueAngle drops by 2 each
	 * tick, the matrix is reported every time and the colour at most once per 200 ms.
	 */
	private void rotateWheel(float degree) {
		float[] matrixValues = applyRotation(degree);
		currentColor = colorAtAngle(degree);
		if (colorListener != null) {
			colorListener.onRotationChanged(matrixValues, hueAngle);
			long newTime = System.currentTimeMillis();
			if (newTime - lastUpdateTime > 200) {
				colorListener.onColorChanged(currentColor, brightness);
				lastUpdateTime = newTime;
			}
		}
	}

	/**
	 * Sizes are fixed dp values converted to pixels, so the layout must give the panel about 292dp
	 * square for the touch maths to line up. Every bitmap here is sized panelSize or centerSize,
	 * and each view shows its bitmap directly, so later drawing on the canvases appears after
	 * invalidate().
	 */
	private void initPanel(Context context) {

		// touch state
		turnedOn = false;
		spinning = false;

		// size
		strokeWidth = Utils.dpToPx(61);
		panelSize = Utils.dpToPx(292);
		centerRadius = Utils.dpToPx(55);
		centerSize = centerRadius * 2;
		wheelMargin = Utils.dpToPx(27);
		wheelGap = Utils.dpToPx(5);

		// light mode
		mode = ColorListener.COLOR_MODE;

		// sounds
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// Sound ids are keyed 3 (scale wheel click) and 4 (rotation click). A load failure is
		// swallowed, leaving that key absent.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundIds = new HashMap<Short, Integer>(); // ids of loaded sounds

		try {
			AssetFileDescriptor fd = context.getAssets().openFd(
					"audio/wheel.mp3");
			int soundId = soundPool.load(fd, 1);
			fd.close();
			soundIds.put((short) 3, soundId);

			fd = context.getAssets().openFd("audio/rotate.mp3");
			soundId = soundPool.load(fd, 1);
			fd.close();
			soundIds.put((short) 4, soundId);
		} catch (Exception e) {
		} // ignore

		wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wheelPaint.setStyle(Paint.Style.STROKE);
		wheelPaint.setStrokeWidth(strokeWidth);
		wheelBitmap = Bitmap.createBitmap(panelSize, panelSize,
				Config.ARGB_8888);
		wheelCanvas = new Canvas(wheelBitmap);

		// Starting hue before any rotation. It gives progress 0.75, which lies between the green
		// and yellow stops.
		hueAngle = 270;
		rotationMatrix = new Matrix(); // no rotation

		// MATRIX scale type makes the ImageView apply rotationMatrix to the bitmap, which is how
		// the wheel rotates without redrawing.
		wheelView.setScaleType(ScaleType.MATRIX); // 自己控制绘制
		wheelView.setImageBitmap(wheelBitmap);

		Paint whiteCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteCircle.setStyle(Paint.Style.STROKE);
		whiteCircle.setStrokeWidth(strokeWidth);
		whiteCircle.setColor(0xffEEEEEE);
		Bitmap whiteCircleBitmap = Bitmap.createBitmap(panelSize, panelSize,
				Config.ARGB_8888);
		Canvas whiteCircleCanvas = new Canvas(whiteCircleBitmap);
		whiteCircleView.setImageBitmap(whiteCircleBitmap);
		// Radius is half the panel minus half the stroke, so the stroke's outer edge meets the
		// bitmap edge.
		whiteCircleCanvas.drawCircle(panelSize / 2, panelSize / 2,
				(panelSize - strokeWidth) / 2, whiteCircle);
		whiteCircleView.invalidate();

		brightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		brightPaint.setStyle(Paint.Style.STROKE);
		brightPaint.setStrokeWidth(strokeWidth);
		brightBitmap = Bitmap.createBitmap(panelSize, panelSize,
				Config.ARGB_8888);
		brightCanvas = new Canvas(brightBitmap);
		brightView.setImageBitmap(brightBitmap);

		scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wheelPaint.setDither(true);
		scaleBitmap = Bitmap.createBitmap(centerSize, centerSize,
				Config.ARGB_8888);
		scaleCanvas = new Canvas(scaleBitmap);
		centerView.setImageBitmap(scaleBitmap);
	}

	/**
	 * Coordinates are relative to the panel centre. Comparing π·r² areas gives the same result as
	 * comparing squared distances: the point must lie inside the outer radius and outside outer
	 * minus strokeWidth.
	 */
	private boolean isInRing(float x, float y) {
		float outRadius = panelSize / 2f;
		float inRadius = panelSize / 2f - strokeWidth;
		double outCircle = Math.PI * outRadius * outRadius;
		double inCircle = Math.PI * inRadius * inRadius;
		double fingerCircle = Math.PI * (x * x + y * y);
		return fingerCircle < outCircle && fingerCircle > inCircle;
	}

	private boolean isInCenter(float x, float y) {
		double centerCircle = Math.PI * centerRadius * centerRadius;
		double fingerCircle = Math.PI * (x * x + y * y);
		return fingerCircle < centerCircle;
	}

	/**
	 * With Android's y axis pointing down, atan2 angles between 48° and 132° form an 84° arc
	 * centred straight below the centre, so the power button is the bottom part of the ring.
	 */
	private boolean isInButton(float x, float y) {
		boolean inCircle = isInRing(x, y);
		float angle = angleOf(x, y);
		return angle > 48 && angle < 132 && inCircle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Keeps parents such as scroll containers from taking over the drag midway.
		getParent().requestDisallowInterceptTouchEvent(true); // 父viewgroup不支持onInterceptTouchEvent

		// Shifts the touch so (0,0) is the panel centre, matching the hit tests and angleOf.
		float x = event.getX() - panelSize / 2;
		float y = event.getY() - panelSize / 2;
		boolean inCircle = isInRing(x, y);
		boolean inButton = isInButton(x, y);
		boolean inCenter = isInCenter(x, y);

		switch (event.getAction()) { // 根据触屏动作而做不同的反应
		case MotionEvent.ACTION_DOWN:
			touchInRing = inCircle;
			touchInButton = inButton;
			touchInCenter = inCenter;

			lastX = x;
			lastY = y;

			if (colorListener != null) {
				colorListener
						.onTouchStateChanged(ColorListener.TOUCH_STATE_DOWN);
			}
			break;
		case MotionEvent.ACTION_UP: // 一次短的点击事件算要上下两个次数
			// switch button (on/off)
			if (touchInButton && inButton) {
				turnedOn = !turnedOn;
				if (turnedOn) {
					if (mode == ColorListener.COLOR_MODE) {
						backgroundView
								.setImageResource(R.drawable.bg_color_panel_pressed);
					} else {
						backgroundView
								.setImageResource(R.drawable.bg_bright_panel_pressed);
					}
				} else {
					if (mode == ColorListener.COLOR_MODE) {
						backgroundView
								.setImageResource(R.drawable.bg_color_panel);
					} else {
						backgroundView
								.setImageResource(R.drawable.bg_bright_panel);
					}
				}

				if (colorListener != null) {
					if (turnedOn) {
						colorListener.onTurnOnChanged(true); // power on
					} else {
						colorListener.onTurnOnChanged(false); // power off
					}
				}
			}

			// A wheel click is reported for any release in the ring if the press also started
			// there, including after a drag or a button toggle.
			if (touchInRing && inCircle && colorListener != null) {
				colorListener.onWheelClick();
			}

			// clean up
			if (touchInRing) {
				touchInRing = false;
			}
			if (touchInButton) {
				touchInButton = false;
			}
			if (touchInCenter) {
				touchInCenter = false;
			}

			if (colorListener != null) {
				colorListener.onTouchStateChanged(ColorListener.TOUCH_STATE_UP);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// rotate wheel
			if (touchInRing && inCircle && !touchInButton
					&& mode == ColorListener.COLOR_MODE) {
				float lastAngle = angleOf(lastX, lastY); // -180 to 180
				float thisAngle = angleOf(x, y);

				float angleDiff = thisAngle - lastAngle;
				if (Math.abs(angleDiff) > 5) {
					playRotateSound();
					float[] matrixValues = applyRotation(angleDiff);
					currentColor = colorAtAngle(angleDiff);

					if (colorListener != null) {
						colorListener.onRotationChanged(matrixValues, hueAngle);
						long newTime = System.currentTimeMillis();
						if (newTime - lastUpdateTime > 200) {
							colorListener.onColorChanged(currentColor,
									brightness);
							lastUpdateTime = newTime;
						}
					}

					lastX = x;
					lastY = y;
				}
			}

			// change brightness
			if (touchInCenter && inCenter) {
				float diffY = y - lastY;
				if (Math.abs(diffY) > 10) {
					if (!(brightness >= 100 && diffY < 0)
							&& !(brightness <= 5 && diffY > 0)) {
						scrollScale(diffY / 2);
						brightness = adjustBrightness(diffY / 2);

						if (colorListener != null) {
							int[] color = { 255, 255, 255 };
							if (mode == ColorListener.COLOR_MODE) {
								color = currentColor;
							}
							long newTime = System.currentTimeMillis();
							if (newTime - lastUpdateTime > 100) {
								colorListener.onColorChanged(color, brightness);
								lastUpdateTime = newTime;
							}
						}

						lastX = x;
						lastY = y;
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Converts atan2 radians to degrees in −180…180, measured from the positive x axis towards
	 * screen-down.
	 */
	private float angleOf(float x, float y) { // 检测触屏角度而在环上面的时候-180to180
		float realAngle = (float) (360 * ((float) Math.atan2(y, x) / (2 * Math.PI)));
		return realAngle; // -180 ~ 180
	}

	/**
	 * Rotates about the panel centre and adds to any earlier rotation. Returns null when degree is
	 * 0, so callers may pass null matrix values to the listener.
	 */
	private float[] applyRotation(float degree) {
		float[] matrixValues = null;
		if (degree != 0f) { // if there was a change
			rotationMatrix.postRotate(degree, panelSize / 2, panelSize / 2); // x,y
			wheelView.setImageMatrix(rotationMatrix);
			// 应用此matrix到图片并且所有后开来的图形都应用了，angle方向不对也是通过这个角度方向取色
			matrixValues = new float[9];
			rotationMatrix.getValues(matrixValues);
		}
		return matrixValues;
	}

	/**
	 * With null positions, SweepGradient spreads the seven colours evenly around the centre; the
	 * red at both ends hides the seam.
	 */
	private void drawColorWheel() {
		int palleteLength = ColorPanel.huePalette.length;
		int[] allColors = new int[palleteLength];
		for (int i = 0; i < palleteLength; ++i) {
			allColors[i] = Color.rgb(ColorPanel.huePalette[i][0],
					ColorPanel.huePalette[i][1], ColorPanel.huePalette[i][2]);
		}
		// 渐变shadar
		SweepGradient colorShader = new SweepGradient(panelSize / 2,
				panelSize / 2, allColors, null);
		wheelPaint.setShader(colorShader);
		wheelCanvas.drawCircle(panelSize / 2, panelSize / 2,
				(panelSize - strokeWidth) / 2, wheelPaint); // width/2 - w/2
															// 就是差一圈画笔的宽度
		wheelView.invalidate();
	}

	/**
	 * Linear blend from a to b, rounded; p is expected in 0–1.
	 */
	private int lerp(int a, int b, float p) {
		return (a + Math.round((b - a) * p));
	}

	/**
	 * Moves hueAngle by the negated rotation, wraps it once into 0–360, then maps it onto the 6
	 * segments between the 7 palette stops. For example, 270° gives 0.75 × 6 = 4.5, so segment 4
	 * (green→yellow) at half way: (128, 255, 0). Returns a palette row itself at the 0 and 360
	 * ends, otherwise a new array.
	 */
	private int[] colorAtAngle(float angleDiff) {
		hueAngle -= angleDiff; // 正负来算hueAngle
		if (hueAngle < 0) {
			hueAngle += 360;
		}
		if (hueAngle > 360) {
			hueAngle -= 360;
		}
		float progress = hueAngle / 360f;
		if (progress <= 0) {
			return huePalette[0];
		} else if (progress >= 1) {
			return huePalette[huePalette.length - 1];
		}
		progress *= huePalette.length - 1;
		int d = (int) progress;
		progress -= d;
		int c1R = huePalette[d][0];
		int c1G = huePalette[d][1];
		int c1B = huePalette[d][2];
		int c2R = huePalette[d + 1][0];
		int c2G = huePalette[d + 1][1];
		int c2B = huePalette[d + 1][2];
		return new int[] { lerp(c1R, c2R, progress), lerp(c1G, c2G, progress),
				lerp(c1B, c2B, progress) };
	}

	/**
	 * CLEAR erases every pixel of the scale bitmap, then the paint goes back to SRC so later
	 * bitmap draws replace pixels rather than blend.
	 */
	private void clearScale() {
		scalePaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		scaleCanvas.drawPaint(scalePaint);
		scalePaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		scaleCanvas.drawColor(Color.TRANSPARENT);
	}

	private void clearBright() {
		brightPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		brightCanvas.drawPaint(brightPaint);
		brightPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		brightCanvas.drawColor(Color.TRANSPARENT);
	}

	/**
	 * Lays out the eight scale images at offset half a slot, with slots of (centerSize −
	 * 8·wheelGap)/8 spaced by wheelGap. It also decodes and keeps the images that scrollScale
	 * redraws.
	 */
	private void drawScale() {

		wheelLeft = (centerSize - wheelMargin) / 2;
		wheelItemSize = (centerSize - wheelGap * 8) / 8.0f;
		wheelOffset = wheelItemSize / 2;

		int iconCount = wheelIcons.length;
		scaleBitmaps = new Bitmap[iconCount];
		for (int i = 0; i < iconCount; ++i) {
			scaleBitmaps[i] = BitmapFactory.decodeResource(LightApplication
					.getInstance().getResources(), wheelIcons[i]);
			float top = wheelOffset + (wheelItemSize + wheelGap) * i;
			if (scaleBitmaps[i] != null) {
				Rect src = new Rect(0, 0, scaleBitmaps[i].getWidth(),
						scaleBitmaps[i].getHeight());
				RectF dst = new RectF();
				dst.left = wheelLeft;
				dst.top = top;
				dst.right = wheelLeft + scaleBitmaps[i].getWidth();
				dst.bottom = scaleBitmaps[i].getHeight() + top;
				scalePaint.setAlpha(scaleAlpha(wheelOffset, i));
				scaleCanvas.drawBitmap(scaleBitmaps[i], src, dst, scalePaint);
			}
		}
	}

	/**
	 * Moves the scale and wraps the offset within one slot: below 0 it jumps to wheelItemSize,
	 * above it to 0, with a click sound. The same eight images then read as an endless drum.
	 */
	private void scrollScale(float dist) {
		clearScale();
		wheelOffset += dist;
		boolean playWheelSound = false;
		if (wheelOffset < 0) {
			wheelOffset = wheelItemSize;
			playWheelSound = true;
		}
		if (wheelOffset > wheelItemSize) {
			wheelOffset = 0;
			playWheelSound = true;
		}
		if (playWheelSound) {
			playWheelSound();
		}
		int iconCount = wheelIcons.length;
		for (int i = 0; i < iconCount; ++i) {
			float top = wheelOffset + (wheelItemSize + wheelGap) * i;
			if (scaleBitmaps[i] != null) {
				Rect src = new Rect(0, 0, scaleBitmaps[i].getWidth(),
						scaleBitmaps[i].getHeight());
				RectF dst = new RectF();
				dst.left = wheelLeft;
				dst.top = top;
				dst.right = wheelLeft + scaleBitmaps[i].getWidth();
				dst.bottom = scaleBitmaps[i].getHeight() + top;

				int alpha = scaleAlpha(wheelOffset, i);
				scalePaint.setAlpha(alpha);
				scaleCanvas.drawBitmap(scaleBitmaps[i], src, dst, scalePaint);
			}
		}
		centerView.invalidate();
	}

	/**
	 * Fades the top three images as the offset grows and brightens the bottom three, by up to 64
	 * at a full slot; the middle two stay fixed. For example, with offset at half a slot (32),
	 * index 0 gives 63 − 32 = 31 and index 7 gives 63 + 32 = 95. The floor is 20.
	 */
	private int scaleAlpha(float top, int index) {
		int alpha = wheelAlphas[index];
		float offset = top / wheelItemSize * 64f;
		if (index < 3) {
			alpha -= Math.round(offset);
		} else if (index > 4) {
			alpha += Math.round(offset);
		}
		if (alpha < 20) {
			alpha = 20;
		}
		return alpha;
	}

	/**
	 * Dims the ring with a black stroke at Paint alpha 100 − brightness (out of 255), so full
	 * brightness draws it fully transparent.
	 */
	private void drawBright() {
		brightPaint.setColor(0xff000000); // 黑色遮罩
		int alpha = 100 - brightness;
		brightPaint.setAlpha(alpha);
		brightCanvas.drawCircle(panelSize / 2, panelSize / 2,
				(panelSize - strokeWidth) / 2, brightPaint); // width/2 - w/2
																// 就是差一圈画笔的宽度
		brightView.invalidate();
	}

	/**
	 * Clears and redraws the overlay with alpha moved by dist/2 (a quarter of the finger travel)
	 * and clamped to 0–95. It returns the matching brightness, 5–100.
	 */
	private int adjustBrightness(float dist) {
		clearBright();
		int alpha = 100 - brightness;
		alpha += dist / 2;
		if (alpha > 95) { // 透明度太高屏幕太黑了
			alpha = 95; // min value of brightness 5
		}
		if (alpha < 0) {
			alpha = 0; // max value of brightness 100
		}
		int bright = 100 - alpha;
		brightPaint.setAlpha(alpha);
		brightCanvas.drawCircle(panelSize / 2, panelSize / 2,
				(panelSize - strokeWidth) / 2, brightPaint); // width/2 - w/2
																// 就是差一圈画笔的宽度
		brightView.invalidate();
		return bright;
	}

	/**
	 * Volume follows the ring stream's current/max ratio and is applied equally to left and right;
	 * play is skipped unless the stored id is positive.
	 */
	private void playWheelSound() {
		int soundId = soundIds.get((short) 3); // wheel sound
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_RING);
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_RING);
		float volume = (float) currentVolume / (float) maxVolume;
		if (soundId > 0) {
			soundPool.play(soundId, volume, volume, 0, 0, 1);
		}
	}

	private void playRotateSound() {
		int soundId = soundIds.get((short) 4); // rotate sound
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_RING);
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_RING);
		float volume = (float) currentVolume / (float) maxVolume;
		if (soundId > 0) {
			soundPool.play(soundId, volume, volume, 0, 0, 1);
		}
	}

	/**
	 * Callbacks from the panel. The mode and touch-state constants are the values setMode,
	 * restoreState and onTouchStateChanged use.
	 */
	public interface ColorListener {
		public void onRotationChanged(float[] matrixValues, float hueAngle);

		public void onColorChanged(int[] rgb, int brightness);

		public void onTurnOnChanged(boolean on);

		public void onTouchStateChanged(int state);

		public void onWheelClick();

		public static final int COLOR_MODE = 1;
		public static final int WHITE_MODE = 2;

		public static final int TOUCH_STATE_DOWN = 1;
		public static final int TOUCH_STATE_UP = 3;

	}

}
