/*
 * Keeps the label in step with the image. The constructor and setImageResource both resolve the
 * string, which also becomes the content description, and onDraw paints it in white 12sp text
 * centred over the image.
 */
package com.yy.bluetooth.le.wakeuplight.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 只有图片的按钮：在图片上写出它的字，字取自名为 "word_" 加图片名的字符串，换图时字随之换
 *
 */
public class WordImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String word;

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		// Reads android:src as a resource id; it is 0 when the attribute is absent, which leaves
		// no word.
		setWord(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0));
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setWord(resId);
	}

	private void setWord(int resId) {
		int id = resId == 0 ? 0 : getResources().getIdentifier("word_" + getResources().getResourceEntryName(resId), "string",
				getContext().getPackageName());
		word = id == 0 ? null : getResources().getString(id);
		setContentDescription(word);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (word != null) {
			// Ascent is negative, so this baseline centres the glyphs vertically; e.g. height 100,
			// ascent -11 and descent 3 give y 54.
			canvas.drawText(word, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		}
	}
}
