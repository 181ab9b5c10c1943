/*
 * Shows a volume slider whose tip uses a separate string at zero and the plain volume string
 * otherwise. Utils converts between volume and slider progress. Each slider move updates the
 * stored volume, the tip and the listener's change callback. When the dialog stops, the listener
 * gets a separate closed callback with the final volume, so live and settled values come through
 * distinct methods.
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

public class DialogVolume extends Dialog {

	public interface VolumeListener {
		void onVolumeChanged(int volume);
		void onVolumeClosed(int volume);
	}

	/**
	 * Last value from Utils.progressToVolume, or the constructor value until the slider moves.
	 */
	private int volume;
	private SeekBar seekBar;
	private Context context;
	private View closeButton;
	private TextView tipView;
	private VolumeListener listener;

	public DialogVolume(Context context, int theme, int volume,
						VolumeListener listener) {
		this(context, 160, 120, theme, volume, listener);
	}

	public DialogVolume(Context context, int width, int height, int theme,
						int volume, VolumeListener listener) {
		super(context, theme);
		this.context = context;
		this.volume = volume;
		this.listener = listener;
		setContentView(R.layout.dlg_volume);
		closeButton = findViewById(R.id.dlg_volume_close);
		tipView = (TextView) findViewById(R.id.dlg_volume_tip);
		seekBar = (SeekBar) findViewById(R.id.dlg_volume_seekbar);

		// Zero gets its own string resource; any other value uses the general tip.
		if (volume == 0) {
			tipView.setText(this.context.getString(
					R.string.alarm_clock_volume_tip_zero, volume));
		} else {
			tipView.setText(this.context.getString(
					R.string.alarm_clock_volume_tip, volume));
		}

		// Set before the change listener is attached, so no onVolumeChanged fires during
		// construction.
		seekBar.setProgress(Utils.volumeToProgress(volume));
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
				DialogVolume.this.volume = Utils.progressToVolume(progress);

				// Same zero check as the constructor, so the tip stays consistent after each move.
				if (DialogVolume.this.volume == 0) {
					tipView.setText(DialogVolume.this.context.getString(
							R.string.alarm_clock_volume_tip_zero,
							DialogVolume.this.volume));
				} else {
					tipView.setText(DialogVolume.this.context.getString(
							R.string.alarm_clock_volume_tip,
							DialogVolume.this.volume));
				}

				// Called on every progress change, not only user drags, since fromUser is ignored.
				if (DialogVolume.this.listener != null) {
					DialogVolume.this.listener.onVolumeChanged(DialogVolume.this.volume);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, whether closed by the close button or by the back key, and reports
		// the final volume through onVolumeClosed.
		if (listener != null)
			listener.onVolumeClosed(volume);
	}
}
