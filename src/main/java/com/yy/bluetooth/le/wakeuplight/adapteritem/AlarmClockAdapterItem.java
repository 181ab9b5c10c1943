/*
 * Renders one alarm as a list row and turns taps on it into edits of the bound AlarmInfo. bind
 * copies the alarm's time, tag, delay, brightness, volume, music name and day set into the child
 * views. Each tap handler or dialog listener then changes that same AlarmInfo object in place,
 * usually saves it through DatabaseManager, refreshes the affected text, and posts a numbered
 * message to the Handler passed to bind. bind must run before any click that reads alarmInfo. The
 * row's text colours follow the alarm's open flag through setupState.
 */
package com.yy.bluetooth.le.wakeuplight.adapteritem;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;
import com.yy.bluetooth.le.wakeuplight.widget.DialogBright;
import com.yy.bluetooth.le.wakeuplight.widget.DialogDelay;
import com.yy.bluetooth.le.wakeuplight.widget.DialogInput;
import com.yy.bluetooth.le.wakeuplight.widget.DialogVolume;

import java.util.ArrayList;

public class AlarmClockAdapterItem extends LinearLayout implements View.OnClickListener {
	private Context context;

	/**
	 * Text colours for an open alarm (white) and for a closed alarm or an unselected weekday; the
	 * second is read from resources in the constructor.
	 */
	private int enabledTextColor;
	private int disabledTextColor;

	/**
	 * The alarm being shown. The listeners below mutate this same object before saving it, so any
	 * other holder of the reference sees each change.
	 */
	private AlarmInfo alarmInfo;

	/**
	 * Set by the first onTimeSet of a picker so that later calls from the same dialog are ignored;
	 * showTimePicker clears it for each new dialog.
	 */
	private boolean timePickerBusy = false;

	/**
	 * Receiver of the row's messages; most sends are skipped when it is null, while database saves
	 * still happen.
	 */
	private Handler handler;

	private View timeContainer;
	private TextView timeText;
	private TextView tagText;
	private ImageView openIcon;
	private ImageView trashIcon;
	private ImageView subTrashIcon;
	private TextView tagInputText;
	private View delayContainer;
	private TextView delayText;
	private View brightContainer;
	private TextView brightText;
	private View volumeContainer;
	private TextView volumeText;
	private View musicContainer;
	private TextView musicText;
	private View mondayContainer;
	private TextView mondayText;
	private View tuesdayContainer;
	private TextView tuesdayText;
	private View wednesdayContainer;
	private TextView wednesdayText;
	private View thursdayContainer;
	private TextView thursdayText;
	private View fridayContainer;
	private TextView fridayText;
	private View saturdayContainer;
	private TextView saturdayText;
	private View sundayContainer;
	private TextView sundayText;
	private View actionUpView;

	public AlarmClockAdapterItem(Context context) {
		this(context, null);
	}

	public AlarmClockAdapterItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		enabledTextColor = Color.WHITE;
		disabledTextColor = context.getResources().getColor(
				R.color.font_text_disable);

		// Inflates with this row as the parent, so the layout's views become its children and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.item_alarm_clock, this);
		timeContainer = findViewById(R.id.item_alarm_clock_time_container);
		timeText = (TextView) findViewById(R.id.item_alarm_clock_time);
		tagText = (TextView) findViewById(R.id.item_alarm_clock_tag);
		openIcon = (ImageView) findViewById(R.id.item_alarm_clock_open);
		trashIcon = (ImageView) findViewById(R.id.item_alarm_clock_trash);
		subTrashIcon = (ImageView) findViewById(R.id.item_alarm_clock_sub_trash);
		tagInputText = (TextView) findViewById(R.id.item_alarm_clock_tag_input);
		delayContainer = findViewById(R.id.item_alarm_clock_delay);
		delayText = (TextView) findViewById(R.id.item_alarm_clock_delay_txt);
		brightContainer = findViewById(R.id.item_alarm_clock_bright);
		brightText = (TextView) findViewById(R.id.item_alarm_clock_bright_txt);
		volumeContainer = findViewById(R.id.item_alarm_clock_volume);
		volumeText = (TextView) findViewById(R.id.item_alarm_clock_volume_txt);
		musicContainer = findViewById(R.id.item_alarm_clock_music);
		musicText = (TextView) findViewById(R.id.item_alarm_clock_music_txt);
		mondayContainer = findViewById(R.id.item_alarm_clock_monday);
		mondayText = (TextView) findViewById(R.id.item_alarm_clock_monday_txt);
		tuesdayContainer = findViewById(R.id.item_alarm_clock_tuesday);
		tuesdayText = (TextView) findViewById(R.id.item_alarm_clock_tuesday_txt);
		wednesdayContainer = findViewById(R.id.item_alarm_clock_wednesday);
		wednesdayText = (TextView) findViewById(R.id.item_alarm_clock_wednesday_txt);
		thursdayContainer = findViewById(R.id.item_alarm_clock_thursday);
		thursdayText = (TextView) findViewById(R.id.item_alarm_clock_thursday_txt);
		fridayContainer = findViewById(R.id.item_alarm_clock_friday);
		fridayText = (TextView) findViewById(R.id.item_alarm_clock_friday_txt);
		saturdayContainer = findViewById(R.id.item_alarm_clock_saturday);
		saturdayText = (TextView) findViewById(R.id.item_alarm_clock_saturday_txt);
		sundayContainer = findViewById(R.id.item_alarm_clock_sunday);
		sundayText = (TextView) findViewById(R.id.item_alarm_clock_sunday_txt);
		actionUpView = findViewById(R.id.item_alarm_clock_action_up);

		// Each interactive view routes to onClick, which dispatches on the view id. openIcon gets
		// no listener, so the open state is toggled through the time container instead.
		timeContainer.setOnClickListener(this);
		timeText.setOnClickListener(this);
		trashIcon.setOnClickListener(this);
		subTrashIcon.setOnClickListener(this);
		tagInputText.setOnClickListener(this);
		delayContainer.setOnClickListener(this);
		brightContainer.setOnClickListener(this);
		volumeContainer.setOnClickListener(this);
		musicContainer.setOnClickListener(this);
		mondayContainer.setOnClickListener(this);
		tuesdayContainer.setOnClickListener(this);
		wednesdayContainer.setOnClickListener(this);
		thursdayContainer.setOnClickListener(this);
		fridayContainer.setOnClickListener(this);
		saturdayContainer.setOnClickListener(this);
		sundayContainer.setOnClickListener(this);
		actionUpView.setOnClickListener(this);
	}

	/**
	 * Points the row at an alarm and a handler and redraws every field. It can be called again on
	 * the same row to show a different alarm.
	 */
	public void bind(AlarmInfo alarm, Handler handler) {
		alarmInfo = alarm;

		this.handler = handler;

		String time = Utils.formatHour(alarm.hour) + ":"
				+ Utils.formatMinute(alarm.minute);
		timeText.setText(time);
		if (alarm.isOpen) {
			openIcon.setImageResource(R.drawable.icon_alarm_open);
		} else {
			openIcon.setImageResource(R.drawable.icon_alarm_close);
		}
		tagText.setText(alarm.tag);
		tagInputText.setText(alarm.tag);
		delayText.setText(context.getString(R.string.alarm_clock_delay_text,
				alarm.delay));
		brightText.setText(String.valueOf(alarm.bright) + "%");
		volumeText.setText(String.valueOf(alarm.volume) + "%");
		musicText.setText(alarm.musicName);

		setupState(alarm.isOpen);

		// All seven days are cleared first, because a rebound row would otherwise keep the
		// previous alarm's highlights.
		for (int i = 0; i < 7; ++i) {
			setDayEnabled(i, false);
		}
		// days holds weekday indices 0 (Monday) to 6 (Sunday) separated by commas; for example,
		// "0,2,4" lights Monday, Wednesday and Friday. A non-numeric item makes Integer.valueOf
		// throw, and numbers outside 0 to 6 fall to setDayEnabled's default and change nothing.
		if (!TextUtils.isEmpty(alarm.days)) {
			String[] items = alarm.days.split(",");
			final int size = items.length;
			for (int i = 0; i < size; ++i) {
				setDayEnabled(Integer.valueOf(items[i]), true);
			}
		}
	}

	/**
	 * Stores and saves the new delay, then posts 102 with the alarm id, but only while the alarm
	 * is open. This is the same message that time and day changes send.
	 */
	private DialogDelay.DelayListener delayListener = new DialogDelay.DelayListener() {

		@Override
		public void onDelayChanged(int delay) {
			alarmInfo.delay = delay;
			delayText.setText(context.getString(
					R.string.alarm_clock_delay_text, alarmInfo.delay));
			DatabaseManager.getInstance().saveAlarm(alarmInfo);

			if (handler != null) {
				if (alarmInfo.isOpen)
					handler.sendMessage(handler.obtainMessage(102,
							alarmInfo.id, 0));
			}
		}
	};

	/**
	 * Unlike the other messages, 105 carries the brightness value itself in arg1 rather than the
	 * alarm id, and it is sent whether or not the alarm is open.
	 */
	private DialogBright.BrightnessListener brightListener = new DialogBright.BrightnessListener() {

		@Override
		public void onBrightnessChanged(int bright) {
			alarmInfo.bright = bright;
			brightText.setText(String.valueOf(alarmInfo.bright) + "%");
			DatabaseManager.getInstance().saveAlarm(alarmInfo);

			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(
						105, alarmInfo.bright, 0));
			}
		}
	};

	/**
	 * Works in two phases. onVolumeChanged only forwards each intermediate value as 106 (arg1 the
	 * id, arg2 the volume) without touching the model. onVolumeClosed commits the final value,
	 * saves it and posts 107.
	 */
	private DialogVolume.VolumeListener volumeListener = new DialogVolume.VolumeListener() {

		@Override
		public void onVolumeChanged(int volume) {
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(
						106, alarmInfo.id,
						volume));
			}
		}

		@Override
		public void onVolumeClosed(int volume) {
			alarmInfo.volume = volume;
			volumeText.setText(String.valueOf(alarmInfo.volume) + "%");
			DatabaseManager.getInstance().saveAlarm(alarmInfo);

			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(
						107, alarmInfo.id, 0));
			}
		}
	};

	/**
	 * The time container toggles the open state, while the time text itself opens the time picker.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_alarm_clock_time_container:
			toggleOpen();
			break;
		case R.id.item_alarm_clock_time:
			showTimePicker();
			break;
		// Both trash icons only post 101 with the alarm id; the row itself deletes nothing.
		case R.id.item_alarm_clock_trash:
		case R.id.item_alarm_clock_sub_trash:
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(
						101, alarmInfo.id, 0));
			}
			break;
		// Edits the free-text tag. Only confirm writes and saves it; cancel leaves the alarm
		// untouched. A later weekday tap replaces this text with the generated day description.
		case R.id.item_alarm_clock_tag_input:
			DialogInput di = new DialogInput(context,
					R.style.Time_Theme_dialog);
			di.setInputText(alarmInfo.tag);
			di.setTitle(R.string.alarm_clock_add_tag);
			di.setInputListener(new DialogInput.InputListener() {

				@Override
				public void onConfirm(String text) {
					alarmInfo.tag = text;
					DatabaseManager.getInstance().saveAlarm(alarmInfo);
					tagText.setText(text);
					tagInputText.setText(text);
				}

				@Override
				public void onCancel() {

				}
			});
			di.show();
			break;
		// Weekday views pass their index as a string, matching the codes stored in days.
		case R.id.item_alarm_clock_monday:
			setDays("0");
			break;
		case R.id.item_alarm_clock_tuesday:
			setDays("1");
			break;
		case R.id.item_alarm_clock_wednesday:
			setDays("2");
			break;
		case R.id.item_alarm_clock_thursday:
			setDays("3");
			break;
		case R.id.item_alarm_clock_friday:
			setDays("4");
			break;
		case R.id.item_alarm_clock_saturday:
			setDays("5");
			break;
		case R.id.item_alarm_clock_sunday:
			setDays("6");
			break;
		case R.id.item_alarm_clock_delay:
			DialogDelay dd = new DialogDelay(context,
					R.style.Time_Theme_dialog, alarmInfo.delay,
					alarmInfo.hour, alarmInfo.minute, delayListener);
			dd.setTitle(R.string.alarm_clock_delay_title);
			dd.show();
			break;
		case R.id.item_alarm_clock_bright:
			DialogBright db = new DialogBright(context,
					R.style.Time_Theme_dialog, alarmInfo.bright, brightListener);
			db.setTitle(R.string.alarm_clock_bright_title);
			db.show();
			break;
		// Opening the volume dialog also posts 108 with the alarm id, before any value has
		// changed.
		case R.id.item_alarm_clock_volume:
			DialogVolume dv = new DialogVolume(context,
					R.style.Time_Theme_dialog, alarmInfo.volume, volumeListener);
			dv.setTitle(R.string.alarm_clock_volume_title);
			dv.show();

			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(
						108, alarmInfo.id, 0));
			}
			break;
		case R.id.item_alarm_clock_music:
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(
						104, alarmInfo.id, 0));
			}
			break;
		// Posts the bare message 103, with no alarm data.
		case R.id.item_alarm_clock_action_up:
			handler.sendEmptyMessage(103);
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles one weekday in alarmInfo.days, regenerates the tag from the new set, saves, updates
	 * that day's circle and both tag views, and posts 102 if the alarm is open. Membership is
	 * tested with String.contains, which matches whole codes because each code is a single digit.
	 */
	private void setDays(String day) {
		if (alarmInfo.days.contains(day)) {
			// When the tapped day is the only one selected, the list becomes an empty string
			// instead of being rebuilt.
			if (alarmInfo.days.equals(day)) {
				alarmInfo.days = "";
			} else {
				// Rebuilds the list without the tapped day. Example: days "0,2,4" and a Wednesday
				// tap give items [0,2,4] and remaining [0,4]. The buffer reads ",0,4", and
				// substring(1) drops the leading comma to leave "0,4".
				ArrayList<String> remainingDays = new ArrayList<String>();
				String[] items = alarmInfo.days.split(",");
				final int size = items.length;
				for (int i = 0; i < size; ++i) {
					if (!items[i].equals(day)) {
						remainingDays.add(items[i]);
					}
				}
				StringBuffer sbuffer = new StringBuffer();
				for (String d : remainingDays) {
					sbuffer.append(",").append(d);
				}
				alarmInfo.days = sbuffer.substring(1);
			}

			// The tag is always replaced by the description of the remaining days, or emptied when
			// none remain, so a custom tag typed earlier is discarded.
			String tag = "";
			if (!TextUtils.isEmpty(alarmInfo.days)) {
				tag = Utils.describeDays(alarmInfo.days);
			}
			alarmInfo.tag = tag;
			DatabaseManager.getInstance().saveAlarm(alarmInfo);

			setDayEnabled(Integer.parseInt(day), false);
			tagText.setText(tag);
			tagInputText.setText(tag);
		} else {
			// Appends the new code and passes the list through Utils.sortDays. For example, "0,4"
			// plus "2" gives "0,4,2" before that call.
			String days = alarmInfo.days;
			if (TextUtils.isEmpty(days)) {
				days = day;
			} else {
				days = days + "," + day;
			}
			days = Utils.sortDays(days);
			alarmInfo.days = days;
			String tag = "";
			if (!TextUtils.isEmpty(alarmInfo.days)) {
				tag = Utils.describeDays(alarmInfo.days);
			}
			alarmInfo.tag = tag;
			DatabaseManager.getInstance().saveAlarm(alarmInfo);

			setDayEnabled(Integer.parseInt(day), true);
			tagText.setText(tag);
			tagInputText.setText(tag);
		}
		if (handler != null) {
			if (alarmInfo.isOpen)
				handler.sendMessage(handler.obtainMessage(102,
						alarmInfo.id, 0));
		}
	}

	/**
	 * Maps index 0 to 6 (Monday to Sunday) to its circle background and text colour. Other values
	 * are ignored.
	 */
	private void setDayEnabled(int day, boolean enable) {
		if (enable) {
			switch (day) {
			case 0:
				mondayContainer.setBackgroundResource(R.drawable.icon_circle_week);
				mondayText.setTextColor(enabledTextColor);
				break;
			case 1:
				tuesdayContainer.setBackgroundResource(R.drawable.icon_circle_week);
				tuesdayText.setTextColor(enabledTextColor);
				break;
			case 2:
				wednesdayContainer
						.setBackgroundResource(R.drawable.icon_circle_week);
				wednesdayText.setTextColor(enabledTextColor);
				break;
			case 3:
				thursdayContainer
						.setBackgroundResource(R.drawable.icon_circle_week);
				thursdayText.setTextColor(enabledTextColor);
				break;
			case 4:
				fridayContainer.setBackgroundResource(R.drawable.icon_circle_week);
				fridayText.setTextColor(enabledTextColor);
				break;
			case 5:
				saturdayContainer
						.setBackgroundResource(R.drawable.icon_circle_week);
				saturdayText.setTextColor(enabledTextColor);
				break;
			case 6:
				sundayContainer.setBackgroundResource(R.drawable.icon_circle_week);
				sundayText.setTextColor(enabledTextColor);
				break;
			default:
				break;
			}
		} else {
			switch (day) {
			case 0:
				mondayContainer
						.setBackgroundResource(R.drawable.icon_circle_week_disable);
				mondayText.setTextColor(disabledTextColor);
				break;
			case 1:
				tuesdayContainer
						.setBackgroundResource(R.drawable.icon_circle_week_disable);
				tuesdayText.setTextColor(disabledTextColor);
				break;
			case 2:
				wednesdayContainer
						.setBackgroundResource(R.drawable.icon_circle_week_disable);
				wednesdayText.setTextColor(disabledTextColor);
				break;
			case 3:
				thursdayContainer
						.setBackgroundResource(R.drawable.icon_circle_week_disable);
				thursdayText.setTextColor(disabledTextColor);
				break;
			case 4:
				fridayContainer
						.setBackgroundResource(R.drawable.icon_circle_week_disable);
				fridayText.setTextColor(disabledTextColor);
				break;
			case 5:
				saturdayContainer
						.setBackgroundResource(R.drawable.icon_circle_week_disable);
				saturdayText.setTextColor(disabledTextColor);
				break;
			case 6:
				sundayContainer
						.setBackgroundResource(R.drawable.icon_circle_week_disable);
				sundayText.setTextColor(disabledTextColor);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Opens a 24-hour picker seeded with the alarm's current time. show() returns before the user
	 * picks, so timePickerBusy is cleared for the new dialog and the listener then commits at most
	 * once per dialog. On commit it saves the alarm, posts 102 if the alarm is open, and redraws
	 * the time text.
	 */
	private void showTimePicker() {
		TimePickerDialog timePicker = new TimePickerDialog(context,
				R.style.Time_Theme_dialog,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						if (!timePickerBusy) {
							timePickerBusy = true;

							alarmInfo.hour = hourOfDay;
							alarmInfo.minute = minute;
							DatabaseManager.getInstance().saveAlarm(alarmInfo);

							if (handler != null) {
								if (alarmInfo.isOpen)
									handler.sendMessage(handler
											.obtainMessage(102,
													alarmInfo.id, 0));
							}

							String time = Utils.formatHour(hourOfDay) + ":"
									+ Utils.formatMinute(minute);
							timeText.setText(time);
						}
					}
				}, alarmInfo.hour, alarmInfo.minute, true);
		timePicker.show();
		timePickerBusy = false;
	}

	/**
	 * Flips isOpen, updates the icon and colours, and posts 100 with arg1 the alarm id and arg2 1
	 * for open or 0 for closed. This method itself makes no saveAlarm call.
	 */
	private void toggleOpen() {
		int isOpen;
		if (alarmInfo.isOpen) {
			alarmInfo.isOpen = false;
			isOpen = 0;
			openIcon.setImageResource(R.drawable.icon_alarm_close);
			setupState(false);
		} else {
			alarmInfo.isOpen = true;
			isOpen = 1;
			openIcon.setImageResource(R.drawable.icon_alarm_open);
			setupState(true);
		}

		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(100,
					alarmInfo.id, isOpen));
		}
	}

	/**
	 * Recolours only the text fields. The open icon and weekday circles are set elsewhere, so a
	 * closed alarm still shows its selected days highlighted.
	 */
	private void setupState(boolean isOpen) {
		if (isOpen) {
			timeText.setTextColor(enabledTextColor);
			tagText.setTextColor(enabledTextColor);
			tagInputText.setTextColor(enabledTextColor);
			delayText.setTextColor(enabledTextColor);
			brightText.setTextColor(enabledTextColor);
			volumeText.setTextColor(enabledTextColor);
			musicText.setTextColor(enabledTextColor);
		} else {
			timeText.setTextColor(disabledTextColor);
			tagText.setTextColor(disabledTextColor);
			tagInputText.setTextColor(disabledTextColor);
			delayText.setTextColor(disabledTextColor);
			brightText.setTextColor(disabledTextColor);
			volumeText.setTextColor(disabledTextColor);
			musicText.setTextColor(disabledTextColor);
		}
	}
}
