/*
 * Produces share images and blurred backgrounds as new bitmaps. Text is drawn white and centred on
 * a mutable ARGB_8888 copy. The box blur runs separable passes that transpose the image through a
 * second buffer.
 */
package com.yy.bluetooth.le.wakeuplight.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.R;

/**
 * 分享图片和壁纸的位图处理
 *
 */
public class BitmapUtil {

	// 分享类型1-6对应的评语
	private static final int[] SHARE_CAPTIONS = { R.string.share_sleep_zszq, R.string.share_sleep_wszq, R.string.share_sleep_wswq,
			R.string.share_sleep_ay, R.string.share_sleep_too_long, R.string.share_sleep_be_good };

	/**
	 * 睡眠分享图：背景上写入睡眠、起床时间和评语
	 */
	public static Bitmap drawShareImage(Bitmap bg, int shareType, String sleepTime, String wakeupTime) {
		LightApplication app = LightApplication.getInstance();
		// copy leaves the source untouched and gives a mutable bitmap that a Canvas can draw on.
		Bitmap image = bg.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(image);
		int w = image.getWidth();
		int h = image.getHeight();
		// Position and size scale with the image; e.g. on a 1080x1920 image the times sit at y
		// 1382.4 in 67.5-pixel text.
		drawCentered(canvas, app.getString(R.string.share_sleep_time, sleepTime, wakeupTime), h * 0.72f, w / 16f);
		// shareType must be 1 to 6; any other value throws ArrayIndexOutOfBoundsException.
		drawCentered(canvas, app.getString(SHARE_CAPTIONS[shareType - 1]), h * 0.82f, w / 12f);
		return image;
	}

	public static Bitmap drawText(Bitmap bg, String text) {
		Bitmap image = bg.copy(Bitmap.Config.ARGB_8888, true);
		drawCentered(new Canvas(image), text, image.getHeight() * 0.8f, image.getWidth() / 14f);
		return image;
	}

	public static Bitmap scale(Bitmap src, int width, int height) {
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * 盒式模糊：每轮先横向、再纵向
	 */
	public static Drawable toBlurredDrawable(Bitmap src, int hRadius, int vRadius, int iterations) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		for (int i = 0; i < iterations; i++) {
			blur(in, out, w, h, hRadius);
			// The first pass writes the image transposed into out. The second blurs out's rows,
			// which are the original columns, and transposes back, so after each iteration in
			// holds the image upright again.
			blur(out, in, h, w, vRadius);
		}
		Bitmap blurred = Bitmap.createBitmap(in, w, h, Bitmap.Config.ARGB_8888);
		return new BitmapDrawable(LightApplication.getInstance().getResources(), blurred);
	}

	private static void drawCentered(Canvas canvas, String text, float y, float textSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, canvas.getWidth() / 2f, y, paint);
	}

	// 对每行做滑动窗口平均，结果转置写入out
	private static void blur(int[] in, int[] out, int width, int height, int radius) {
		int div = radius * 2 + 1;
		for (int y = 0; y < height; y++) {
			int row = y * width;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				// Edges are clamped; e.g. with radius 1 the first window of a row sums pixels 0, 0
				// and 1 and divides by 3.
				int p = in[row + Math.min(Math.max(i, 0), width - 1)];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < width; x++) {
				out[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				// The window slides by adding the pixel that enters at x+radius+1 and dropping the
				// one at x-radius, both clamped, so each output costs the same whatever the
				// radius.
				int p1 = in[row + Math.min(x + radius + 1, width - 1)];
				int p2 = in[row + Math.max(x - radius, 0)];
				a += (p1 >>> 24) - (p2 >>> 24);
				r += ((p1 >> 16) & 0xff) - ((p2 >> 16) & 0xff);
				g += ((p1 >> 8) & 0xff) - ((p2 >> 8) & 0xff);
				b += (p1 & 0xff) - (p2 & 0xff);
			}
		}
	}
}
