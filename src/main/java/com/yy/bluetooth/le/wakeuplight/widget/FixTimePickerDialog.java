/*
 * Passes a null listener to TimePickerDialog so the framework never calls back by itself. It
 * tracks the picked time through onTimeChanged and calls its own listener only when the positive
 * button is clicked.
 */
package com.yy.bluetooth.le.wakeuplight.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * 只在点击确定时回调一次onTimeSet（4.1以后关闭窗口时也会回调）
 *
 */
public class FixTimePickerDialog extends TimePickerDialog {
	private final OnTimeSetListener listener;
	/**
	 * This stays null until the user changes the time, so confirming without a change passes a
	 * null view along with the constructor's hour and minute.
	 */
	private TimePicker picker;
	private int hour;
	private int minute;

	public FixTimePickerDialog(Context context, int theme, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, theme, null, hourOfDay, minute, is24HourView);
		this.listener = listener;
		this.hour = hourOfDay;
		this.minute = minute;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		super.onTimeChanged(view, hourOfDay, minute);
		this.picker = view;
		this.hour = hourOfDay;
		this.minute = minute;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == BUTTON_POSITIVE && listener != null) {
			listener.onTimeSet(picker, hour, minute);
		}
	}
}
