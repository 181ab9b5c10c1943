/*
 * Message dialog with a title and text, set up in one of two button modes by whichever listener
 * setter is called. One mode shows a single completion button. The other makes a separate
 * click-button view visible for confirm and cancel. Each setter toggles the visibility of both
 * parts, so the later call decides what is shown. Every button dismisses the dialog before calling
 * its listener.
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
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.R;

public class DialogTxt extends Dialog {

	public interface ButtonListener {
		void onConfirm();
		void onCancel();
	}

	public interface TapListener {
		void onTap();
	}

	private TextView titleView;
	private TextView messageView;
	private TextView completeView;
	private TextView confirmView;
	private TextView cancelView;
	/**
	 * View whose visibility follows the confirm-and-cancel mode; it is hidden in tap mode.
	 */
	private View clickButton;
	private TapListener tapListener;
	private ButtonListener buttonListener;

	public DialogTxt(Context context, int theme) {
		this(context, 160, 120, theme);
	}

	public DialogTxt(Context context, int width, int height, int theme) {
		super(context, theme);
		setContentView(R.layout.dlg_txt);
		titleView = (TextView) findViewById(R.id.dlg_txt_title);
		messageView = (TextView) findViewById(R.id.dlg_txt_msg);
		completeView = (TextView) findViewById(R.id.dlg_txt_complete);
		confirmView = (TextView) findViewById(R.id.dlg_txt_confirm);
		cancelView = (TextView) findViewById(R.id.dlg_txt_cancel);
		clickButton = findViewById(R.id.dlg_txt_click_btn);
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
	}

	/**
	 * Writes into the layout's title view rather than the window title.
	 */
	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * Resource-id form of setMessage.
	 */
	public void setMessageResId(int messageResId) {
		messageView.setText(messageResId);
	}

	public void setConfirmText(int labelResId) {
		confirmView.setText(labelResId);
	}

	public void setCancelText(int labelResId) {
		cancelView.setText(labelResId);
	}

	/**
	 * Changes only the label; the button shows once setTapListener is called.
	 */
	public void setCompleteText(int labelResId) {
		completeView.setText(labelResId);
	}

	/**
	 * Switches to single-button mode: the completion view becomes visible and gets its click
	 * handler, and the click-button view is hidden.
	 */
	public void setTapListener(TapListener listener) {
		tapListener = listener;
		completeView.setVisibility(View.VISIBLE);
		completeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (tapListener != null) {
					tapListener.onTap();
				}
			}
		});
		clickButton.setVisibility(View.GONE);
	}

	/**
	 * Switches to two-button mode, the reverse of setTapListener. If both are called, the earlier
	 * call's handlers stay attached but the later call's visibility applies.
	 */
	public void setButtonListener(ButtonListener listener) {
		buttonListener = listener;
		clickButton.setVisibility(View.VISIBLE);
		completeView.setVisibility(View.GONE);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The listener field is read at click time, so replacing it later takes effect
				// without rebinding.
				if (buttonListener != null) {
					buttonListener.onConfirm();
				}
			}
		});
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (buttonListener != null) {
					buttonListener.onCancel();
				}
			}
		});
	}
}
