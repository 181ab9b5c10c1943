/*
 * Text input dialog with a title, an edit field, and confirm and cancel buttons; touching outside
 * does not close it. Callers set the title, any starting text and a listener after construction.
 * Either button dismisses the dialog. If a listener is set, confirm then passes the field's
 * current text and cancel reports the cancel.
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
import android.widget.EditText;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.R;

public class DialogInput extends Dialog {

	public interface InputListener {
		void onConfirm(String text);
		void onCancel();
	}

	private TextView titleView;
	private EditText inputField;
	private TextView confirmView;
	private TextView cancelView;
	private InputListener listener;

	public DialogInput(Context context, int theme) {
		this(context, 160, 120, theme);
	}

	public DialogInput(Context context, int width, int height, int theme) {
		super(context, theme);
		setContentView(R.layout.dlg_input);
		inputField = (EditText) findViewById(R.id.dlg_input_text);
		titleView = (TextView) findViewById(R.id.dlg_input_title);
		cancelView = (TextView) findViewById(R.id.dlg_input_cancel);
		confirmView = (TextView) findViewById(R.id.dlg_input_confirm);
		setCanceledOnTouchOutside(false);
		Window w = getWindow();
		WindowManager.LayoutParams l = w.getAttributes();
		// Default 160 by 120 means the display width minus 80 pixels; any other size is read as
		// dp, scaled by screen density and centred.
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
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The listener field is read at click time, so a listener set after the dialog is
				// shown still gets the result.
				if (listener != null) {
					String input = inputField.getText().toString();
					listener.onConfirm(input);
				}
			}
		});
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
	}

	/**
	 * Overrides Dialog.setTitle so the resource text goes into the layout's own title view instead
	 * of the window title.
	 */
	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	public void setInputText(String text) {
		inputField.setText(text);
	}

	/**
	 * May stay null; the buttons then only dismiss.
	 */
	public void setInputListener(InputListener listener) {
		this.listener = listener;
	}
}
