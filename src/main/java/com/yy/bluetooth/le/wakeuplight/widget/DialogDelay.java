/*
 * Shows a delay slider for an alarm and previews the clock time found by subtracting the delay, in
 * minutes, from the alarm's hour and minute. Each slider move turns the progress into a delay
 * through Utils and refreshes the preview. Unlike the brightness and volume dialogs, the listener
 * is told only once, with the final delay, when the dialog stops.
 */
package com.yy.bluetooth.le.wakeuplight.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

public class DialogDelay extends Dialog {

	public interface DelayListener {
		void onDelayChanged(int delay);
	}

	private int delay;
	/**
	 * Alarm hour and minute, fixed at construction; refreshTip reads them but never changes them.
	 */
	private int hour;
	private int minute;
	private SeekBar seekBar;
	private Context context;
	private View closeButton;
	private TextView tipView;
	private DelayListener listener;

	public DialogDelay(Context context, int theme, int delay, int hour,
					   int minute, DelayListener listener) {
		this(context, 160, 120, theme, delay, hour, minute, listener);
	}

	public DialogDelay(Context context, int width, int height, int theme,
					   int delay, int hour, int minute, DelayListener listener) {
		super(context, theme);
		this.context = context;
		this.delay = delay;
		this.hour = hour;
		this.minute = minute;
		this.listener = listener;
		setContentView(R.layout.dlg_delay);
		closeButton = findViewById(R.id.dlg_delay_close);
		tipView = (TextView) findViewById(R.id.dlg_delay_tip);
		seekBar = (SeekBar) findViewById(R.id.dlg_delay_seekbar);
		tipView.setText(context.getString(R.string.alarm_clock_delay_tip,
				delay));
		// Set before the change listener exists, so it does not trigger refreshTip here.
		seekBar.setProgress(Utils.delayToIndex(delay));
		setCanceledOnTouchOutside(false);
		Window w = getWindow();
		WindowManager.LayoutParams l = w.getAttributes();
		// Default 160 by 120 means the display width minus 80 pixels; other sizes are dp scaled by
		// density and centred.
		if (width == 160 && height == 120) {
			Point outSize = new Point();
			w.getWindowManager().getDefaultDisplay().getSize(outSize);
			int displayWidth = outSize.x;
			int displayHeight = outSize.y;
			l.width = displayWidth - 80;
		} else {
			Resources r = context.getResources();
			DisplayMetrics dm = r.getDisplayMetrics();
			l.width = (int) (width * dm.density);
			l.height = (int) (height * dm.density);
			l.gravity = Gravity.CENTER;
		}
		w.setAttributes(l);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				DialogDelay.this.delay = Utils.progressToDelay(progress);
				refreshTip();
			}
		});
		// Replaces the plain delay text set above with the computed time preview.
		refreshTip();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Reports once on stop with whatever delay the slider last produced, or the constructor
		// value if it never moved.
		if (listener != null)
			listener.onDelayChanged(delay);
	}

	/**
	 * Builds the preview time as alarm time minus delay. It borrows one hour when the minutes go
	 * negative and wraps hour 0 back to 23. For 7:10 with delay 20 the minute is -10, so the
	 * result is 6:50. For 0:05 with delay 15 it is 23:50.
	 */
	private void refreshTip() {
		int minute = this.minute - delay;
		int hour = this.hour;
		if (minute < 0) {
			hour = this.hour - 1;
			if (hour < 0)
				hour = 23;
			minute += 60;
		}
		// Utils picks the prefix text from the computed hour and minute, and the formatted time is
		// appended after it.
		String preMessage = Utils.getDelayMessage(hour, minute);
		preMessage += Utils.formatHour(hour) + ":" + Utils.formatMinute(minute);
		tipView.setText(context.getString(
				R.string.alarm_clock_delay_tip, preMessage));
	}
}
