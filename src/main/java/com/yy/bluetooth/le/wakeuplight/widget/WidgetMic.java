/*
 * Draws a translucent white circle centred in the view, whose radius grows linearly with the
 * amplitude from nothing at 0 to half the smaller side at 90.
 */
package com.yy.bluetooth.le.wakeuplight.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 麦克风音量：圆的半径随声音大小（0-90）变化
 *
 */
public class WidgetMic extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float amplitude;

	public WidgetMic(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0x80FFFFFF);
	}

	public void setAmplitude(float amp) {
		amplitude = Math.max(0f, Math.min(amp, 90f));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For a 200×100 view at amplitude 45, the radius is 50 × 45/90 = 25.
		float radius = Math.min(getWidth(), getHeight()) / 2f * amplitude / 90f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
	}
}
