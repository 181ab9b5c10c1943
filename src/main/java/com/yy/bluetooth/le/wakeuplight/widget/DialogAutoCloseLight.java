/*
 * Dialog for switching automatic light-off on or off. The switch only flips a local flag and its
 * icon; confirm writes that flag to SettingsPrefs and closes, and cancel closes without saving.
 * Size is either near screen width or a given dp size, centred.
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
import android.widget.ImageView;

import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;

/**
 * 自动关灯设置的dlg
 */
public class DialogAutoCloseLight extends Dialog {

	private View switchView;
	private ImageView switchImage;
	private View confirmButton;
	private View cancelButton;
	private boolean autoCloseOn;

	public DialogAutoCloseLight(Context context, int theme, boolean hasOpen) {
		// 160×120 is the size the other constructor treats as "not specified".
		this(context, 160, 120, theme, hasOpen);

	}

	public DialogAutoCloseLight(Context context, int width, int height,
			int theme, boolean hasOpen) {
		super(context, theme);
		this.autoCloseOn = hasOpen;
		setContentView(R.layout.dlg_auto_close_light_setting);
		switchView = findViewById(R.id.dlg_auto_close_light_switch);
		switchImage = (ImageView) findViewById(R.id.dlg_auto_close_light_switch_img);
		confirmButton = findViewById(R.id.dlg_auto_close_setting_confirm);
		cancelButton = findViewById(R.id.dlg_auto_close_setting_cancel);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// 如果没有指定大小，处理为全屏
		if (width == 160 && height == 120) {
			// 减少边框，fill parent
			Point defaultSize = new Point();
			window.getWindowManager().getDefaultDisplay().getSize(defaultSize);
			width = defaultSize.x;
			height = defaultSize.y;
			params.width = width - 80;
		} else {
			Resources resources = context.getResources();
			DisplayMetrics dm = resources.getDisplayMetrics();
			params.width = (int) (width * dm.density);
			params.height = (int) (height * dm.density);
			params.gravity = Gravity.CENTER;
		}
		window.setAttributes(params);
		autoCloseOn = hasOpen;
		if (autoCloseOn) {
			switchImage.setImageResource(R.drawable.icon_alarm_open);
		}else{
			switchImage.setImageResource(R.drawable.icon_alarm_close);
		}
		

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingsPrefs.setAutoCloseLight(autoCloseOn);
				dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		

		// Changes only the in-dialog state; nothing is saved until confirm.
		switchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				autoCloseOn = !autoCloseOn;
				if (autoCloseOn) {
					switchImage.setImageResource(R.drawable.icon_alarm_open);
				} else {
					switchImage.setImageResource(R.drawable.icon_alarm_close);
				}
			}
		});

	}

}
