/*
 * Shows a brightness slider dialog whose tip text and listener follow each slider move. Utils
 * converts between the stored brightness and the slider position in both directions. The
 * constructor inflates the layout, fills in the tip and slider from the given brightness, sizes
 * the window, and then attaches the click and slider handlers. The listener hears every change
 * while the dialog is open, and once more with the final value when the dialog stops.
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

public class DialogBright extends Dialog {

	public interface BrightnessListener {
		void onBrightnessChanged(int bright);
	}

	/**
	 * Current brightness, replaced on every slider move and reported again from onStop.
	 */
	private int brightness;
	private SeekBar seekBar;
	private Context context;
	private View closeButton;
	private TextView tipView;
	private BrightnessListener listener;

	public DialogBright(Context context, int theme, int brightness,
						BrightnessListener listener) {
		// Passing 160 by 120 makes the full constructor take its screen-width sizing path.
		this(context, 160, 120, theme, brightness, listener);
	}

	public DialogBright(Context context, int width, int height, int theme,
						int brightness, BrightnessListener listener) {
		super(context, theme);
		this.context = context;
		this.brightness = brightness;
		this.listener = listener;
		setContentView(R.layout.dlg_bright);
		closeButton = findViewById(R.id.dlg_bright_close);
		tipView = (TextView) findViewById(R.id.dlg_bright_tip);
		seekBar = (SeekBar) findViewById(R.id.dlg_bright_seekbar);
		tipView.setText(context.getString(R.string.alarm_clock_bright_tip,
				brightness));
		// The slider is positioned before its change listener is attached, so this starting value
		// does not notify the listener.
		seekBar.setProgress(Utils.brightnessToIndex(brightness));
		setCanceledOnTouchOutside(false);
		Window w = getWindow();
		WindowManager.LayoutParams l = w.getAttributes();
		// 160 by 120 counts as the default: the width becomes the display width minus 80 pixels
		// (1080 gives 1000), and the theme's height is kept. Any other size is read as dp and
		// scaled by density, so 300 by 200 at density 2.0 becomes 600 by 400 pixels, centred.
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
				DialogBright.this.brightness = Utils.indexToBrightness(progress);
				tipView.setText(DialogBright.this.context.getString(
						R.string.alarm_clock_bright_tip, DialogBright.this.brightness));
				if (DialogBright.this.listener != null) {
					DialogBright.this.listener
							.onBrightnessChanged(DialogBright.this.brightness);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (listener != null) {
			// Runs when the dialog stops, so the caller gets the last value even if the slider
			// never moved.
			listener.onBrightnessChanged(brightness);
		}
	}
}
