/*
 * Shows a slider for the sleep value with confirm and cancel buttons. The slider position is used
 * directly as the value, raised to at least 1, and the tip shows it on every move. Only confirm
 * passes the chosen value to the listener. Cancel only dismisses, and there is no callback on
 * stop.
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

public class DialogSleepSetting extends Dialog {

	public interface SleepListener {
		void onSleepChanged(int sleep);
	}

	/**
	 * Equals the slider progress, except that progress 0 is stored as 1.
	 */
	private int sleep;
	private SeekBar seekBar;
	private TextView tipView;
	private Context context;
	private View confirmButton;
	private View cancelButton;
	private SleepListener listener;

	public DialogSleepSetting(Context context, int theme, int sleep,
							  SleepListener listener) {
		this(context, 160, 120, theme, sleep, listener);
	}

	public DialogSleepSetting(Context context, int width, int height,
							  int theme, int sleep, SleepListener listener) {
		super(context, theme);
		this.context = context;
		this.sleep = sleep;
		this.listener = listener;
		setContentView(R.layout.dlg_sleep_setting);
		confirmButton = findViewById(R.id.dlg_sleep_setting_confirm);
		cancelButton = findViewById(R.id.dlg_sleep_setting_cancel);
		seekBar = (SeekBar) findViewById(R.id.dlg_sleep_setting_seekbar);
		tipView = (TextView) findViewById(R.id.dlg_sleep_setting_tip);
		tipView.setText(this.context.getString(R.string.sleep_remain_time, this.sleep));
		// Unlike the other slider dialogs, the value becomes the progress directly, with no Utils
		// conversion. It is set before the change listener exists, so it is not raised to 1 here.
		seekBar.setProgress(sleep);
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
				// Progress 0 is reported as 1, so the tip and listener never see zero, though the
				// slider itself still sits at position 0.
				if (progress == 0) {
					progress = 1;
				}
				DialogSleepSetting.this.sleep = progress;
				tipView.setText(DialogSleepSetting.this.context.getString(R.string.sleep_remain_time, DialogSleepSetting.this.sleep));
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops the slider value; nothing is reported.
				dismiss();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then reports the value kept from the last slider move, or the
				// constructor value if it never moved.
				dismiss();
				if (DialogSleepSetting.this.listener != null) {
					DialogSleepSetting.this.listener
							.onSleepChanged(DialogSleepSetting.this.sleep);
				}
			}
		});
	}
}
