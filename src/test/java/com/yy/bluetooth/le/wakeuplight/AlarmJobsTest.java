/*
 * Robolectric tests that drive the real alarm pages through clicks and dialogs. They check the
 * results in three places: the database through DatabaseManager, the next alarm in the shadow
 * AlarmManager, and the phone rule's lamp and AlarmService's player. Steps that post work are
 * followed by idle before results are read. assertScheduled recomputes the expected trigger from
 * the wall clock, so the checks hold on any day the test runs, and open turns the last started
 * activity into a running one.
 */
package com.yy.bluetooth.le.wakeuplight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.BleService;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Alarms set on the Sleep tab, their sound, the sunrise that wakes, and the alarms again after a boot. */
@RunWith(PhoneClock.Runner.class)
public class AlarmJobsTest {

	@Rule
	public Phone phone = new Phone();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * getNextScheduledAlarm removes the alarm it returns; peekNextScheduledAlarm does not.
	 */
	private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** The Sleep tab's clock opens the alarms; one is added, changed row by row, switched off and on, and deleted. */
	@Test
	public void setAlarms() {
		PageHome home = Robolectric.buildActivity(PageHome.class).setup().get();
		// Runs a second of the home page's posted start-up work before its clock is tapped.
		idle(1000);
		home.findViewById(R.id.page_wakeup_main).performClick();
		PageAlarmSetting page = (PageAlarmSetting) open().get();
		addAlarm(page, 7, 15);
		View row = row(page);
		// A new alarm defaults to a 5-minute fade on Monday to Friday, shown with the working-day
		// tag.
		assertEquals("07:15", text(row, R.id.item_alarm_clock_time));
		assertEquals(app.getString(R.string.alarm_clock_working_day), text(row, R.id.item_alarm_clock_tag));
		assertScheduled(7, 15, 5, "01234");

		// Opens the row's settings; the row is then looked up again from the list.
		row.findViewById(R.id.item_alarm_clock_action_bar).performClick();
		row = row(page);
		row.findViewById(R.id.item_alarm_clock_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 45);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The day buttons toggle: Monday is cleared and Sunday set, which gives the days 1,2,3,4,6
		// read below.
		row.findViewById(R.id.item_alarm_clock_monday).performClick();
		row.findViewById(R.id.item_alarm_clock_sunday).performClick();
		row.findViewById(R.id.item_alarm_clock_tag_input).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.dlg_input_text)).setText("Work");
		input.findViewById(R.id.dlg_input_confirm).performClick();
		row.findViewById(R.id.item_alarm_clock_delay).performClick();
		// Slider positions are stored as values: delay progress 3 becomes a 20-minute fade, and
		// brightness 4 becomes 100, which the lamp shows at once.
		slide(3, R.id.dlg_delay_seekbar, R.id.dlg_delay_close);
		row.findViewById(R.id.item_alarm_clock_bright).performClick();
		slide(4, R.id.dlg_bright_seekbar, R.id.dlg_bright_close);
		idle(0);
		assertEquals("255,255,255 100", lamp());
		row.findViewById(R.id.item_alarm_clock_volume).performClick();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The volume dialog is left open so the preview can be checked: it plays at stream volume
		// 12 and stores 80, and closing the dialog stops it.
		slide(8, R.id.dlg_volume_seekbar, 0);
		idle(0);
		assertTrue(player().isPlaying());
		assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_volume_close).performClick();
		idle(0);
		assertFalse(player().isPlaying());

		AlarmInfo alarm = DatabaseManager.getInstance().getAllAlarms().get(0);
		assertEquals("Work", alarm.tag);
		assertEquals(6, alarm.hour);
		assertEquals(45, alarm.minute);
		assertEquals("1,2,3,4,6", alarm.days);
		assertEquals(20, alarm.delay);
		assertEquals(100, alarm.bright);
		assertEquals(80, alarm.volume);
		// The changed alarm now fires 20 minutes before 6:45 on Tuesday to Friday and on Sunday.
		assertScheduled(6, 45, 20, "12346");

		// Tapping the time area switches the alarm off, which removes it from AlarmManager; a
		// second tap schedules it again.
		row.findViewById(R.id.item_alarm_clock_time_container).performClick();
		idle(0);
		assertFalse(DatabaseManager.getInstance().getAlarm(alarm.id).isOpen);
		assertNull(alarmManager.peekNextScheduledAlarm());
		row.findViewById(R.id.item_alarm_clock_time_container).performClick();
		idle(0);
		assertScheduled(6, 45, 20, "12346");

		page.findViewById(R.id.page_alarm_setting_back).performClick();
		idle(0);
		Calendar next = Calendar.getInstance();
		// Adding back the 20-minute fade gives the wake time. days is indexed by
		// Calendar.DAY_OF_WEEK, which starts at 1 for Sunday, hence the empty first entry.
		next.setTimeInMillis(alarmManager.peekNextScheduledAlarm().triggerAtTime + 20 * 60000);
		String[] days = { "", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
		int day = app.getResources().getIdentifier(days[next.get(Calendar.DAY_OF_WEEK)], "string", app.getPackageName());
		// The home clock shows the day name, two spaces, then the time.
		assertEquals(app.getString(day) + "  06:45", text(home.getWindow().getDecorView(), R.id.page_wakeup_clock_time));

		home.findViewById(R.id.page_wakeup_main).performClick();
		page = (PageAlarmSetting) open().get();
		row(page).findViewById(R.id.item_alarm_clock_trash).performClick();
		idle(0);
		// Deleting asks for confirmation; only the dialog's confirm removes the alarm and its
		// schedule.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_confirm).performClick();
		idle(0);
		assertTrue(DatabaseManager.getInstance().getAllAlarms().isEmpty());
		assertNull(alarmManager.peekNextScheduledAlarm());
	}

	/** A row's music opens the phone's sounds; a tap previews one, back stores it on the alarm. */
	@Test
	public void chooseTheSound() throws Exception {
		String birds = null;
		// Two audio rows are put into MediaStore. birds keeps the file path given to the first
		// one, to match the player's data source and the stored alarm.
		for (String song : new String[] { "Birds.mp3", "Memo.amr" }) {
			ContentValues file = new ContentValues();
			file.put(MediaStore.Audio.Media.DISPLAY_NAME, song);
			Cursor stored = app.getContentResolver().query(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file), null, null, null, null);
			stored.moveToFirst();
			birds = birds != null ? birds : stored.getString(stored.getColumnIndex(MediaStore.Audio.Media.DATA));
		}
		PageAlarmSetting page = Robolectric.buildActivity(PageAlarmSetting.class).setup().get();
		addAlarm(page, 7, 0);
		row(page).findViewById(R.id.item_alarm_clock_action_bar).performClick();
		row(page).findViewById(R.id.item_alarm_clock_music).performClick();
		idle(0);
		Intent choose = shadowOf(page).peekNextStartedActivityForResult().intent;
		PageChooseMusic chooser = (PageChooseMusic) open().get();
		ListView list = (ListView) chooser.findViewById(R.id.page_choose_music_list);
		// The list may fill after the page starts, so this polls with real sleeps and looper
		// idles, up to 500 times.
		for (int i = 0; i < 500 && list.getChildCount() < 2; i++) {
			Thread.sleep(10);
			idle(10);
		}
		// Two rows: the default sound and Birds.mp3; Memo.amr is not offered.
		assertEquals(2, list.getChildCount());
		assertEquals(app.getString(R.string.music_default_name), text(list.getChildAt(0), R.id.item_music_name));
		assertEquals("Birds.mp3", text(list.getChildAt(1), R.id.item_music_name));
		list.getChildAt(1).performClick();
		idle(0);
		assertTrue(player().isPlaying());
		assertEquals(DataSource.toDataSource(birds), shadowOf(player()).getDataSource());
		chooser.findViewById(R.id.page_choose_music_back).performClick();
		// The result reaches the alarm page by hand, together with the request intent captured
		// above and the chooser's result.
		shadowOf(page).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle(0);

		AlarmInfo alarm = DatabaseManager.getInstance().getAllAlarms().get(0);
		assertEquals("Birds.mp3", alarm.musicName);
		assertEquals(birds, alarm.music);
		assertEquals("Birds.mp3", text(row(page), R.id.item_alarm_clock_music_txt));
	}

	/** A one-time alarm fires; its sunrise and sound rise over the fade, doze silences it, get up ends it, the next alarm is scheduled. */
	@Test
	public void beWoken() throws Exception {
		Robolectric.buildActivity(PageHome.class).setup();
		idle(1000);
		PageAlarmSetting page = Robolectric.buildActivity(PageAlarmSetting.class).setup().get();
		Calendar once = Calendar.getInstance();
		once.add(Calendar.HOUR_OF_DAY, 1);
		// The alarm is one hour ahead. Clearing all five weekdays makes it a one-time alarm, which
		// is scheduled below with an empty day set.
		addAlarm(page, once.get(Calendar.HOUR_OF_DAY), once.get(Calendar.MINUTE));
		row(page).findViewById(R.id.item_alarm_clock_action_bar).performClick();
		for (int day : new int[] { R.id.item_alarm_clock_monday, R.id.item_alarm_clock_tuesday, R.id.item_alarm_clock_wednesday,
				R.id.item_alarm_clock_thursday, R.id.item_alarm_clock_friday }) {
			row(page).findViewById(day).performClick();
		}
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 2);
		addAlarm(page, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		assertScheduled(once.get(Calendar.HOUR_OF_DAY), once.get(Calendar.MINUTE), 5, "");

		// Sending the scheduled PendingIntent by hand rings the alarm without waiting for its
		// time.
		ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.getNextScheduledAlarm();
		alarm.operation.send();
		idle(0);
		ActivityController<? extends Activity> controller = open();
		Activity ring = controller.get();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// One minute after firing, the lamp is dim white at brightness 5. Two minutes later it has
		// warmed to 123,50,0 and the stream volume has risen.
		PhoneClock.run(Duration.ofMinutes(1));
		assertEquals("100,100,100 5", lamp());
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(player().isPlaying());
		PhoneClock.run(Duration.ofMinutes(2));
		assertEquals("123,50,0", lamp().split(" ")[0]);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);

		// Doze stops the sound and shows the tip, but the sunrise goes on: two minutes later the
		// lamp is at 153,140,0 with brightness 49.
		ring.findViewById(R.id.page_alarm_nap).performClick();
		assertFalse(player().isPlaying());
		assertTrue(ring.findViewById(R.id.page_alarm_tip).isShown());
		PhoneClock.run(Duration.ofMinutes(2));
		assertEquals("153,140,0 49", lamp());
		// Getting up sets the lamp to full white and finishes the ringing page.
		ring.findViewById(R.id.page_alarm_getup_mid).performClick();
		idle(0);
		assertEquals("255,255,255 100", lamp());
		assertTrue(ring.isFinishing());
		controller.pause().stop().destroy();

		// Afterwards the alarm at index 1 is closed, index 0 stays open, and the next schedule is
		// the weekday alarm two hours ahead.
		List<AlarmInfo> alarms = DatabaseManager.getInstance().getAllAlarms();
		assertFalse(alarms.get(1).isOpen);
		assertTrue(alarms.get(0).isOpen);
		assertScheduled(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 5, "01234");
	}

	/** After a boot OnBootReceiver starts the services, and AlarmService, started afresh, schedules the open alarm again. */
	@Test
	public void bootSchedulesTheAlarmsAgain() {
		PageAlarmSetting page = Robolectric.buildActivity(PageAlarmSetting.class).setup().get();
		addAlarm(page, 7, 0);
		// Each call removes one alarm, so the loop ends with none scheduled.
		while (alarmManager.getNextScheduledAlarm() != null) {
			// the phone is switched off: its alarms go
		}
		// Empties the record of started services the same way, so the reads below see only what
		// the boot starts.
		while (shadowOf(app).getNextStartedService() != null) {
			// the services the app started before
		}

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		Intent alarms = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), alarms.getComponent().getClassName());
		// Boot starts AlarmService first, then BleService.
		assertEquals(BleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Creating and starting AlarmService with the boot intent must on its own bring back the
		// 7:00 weekday alarm.
		Robolectric.buildService(AlarmService.class, alarms).create().startCommand(0, 1);
		assertScheduled(7, 0, 5, "01234");
	}

	/** Adds an alarm at hour:minute with the add button's time picker. */
	private static void addAlarm(Activity page, int hour, int minute) {
		page.findViewById(R.id.page_alarm_setting_add).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Idles so the work posted by the confirm has run before the caller checks anything.
		idle(0);
	}

	/** the lamp's colour and brightness */
	private String lamp() {
		// e.g. 255,255,255 100 for full white at full brightness.
		return phone.lamp.red + "," + phone.lamp.green + "," + phone.lamp.blue + " " + phone.lamp.bright;
	}

	/** what the phone plays: AlarmService's player */
	private MediaPlayer player() {
		// this$0 is the binder's reference to its enclosing AlarmService, and mPlayer is that
		// service's player.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(phone.alarmBinder, "this$0"), "mPlayer");
	}

	/** Slides a dialog's seek bar to progress, then closes the dialog with its close view (0: leaves it open). */
	private static void slide(int progress, int seekBar, int close) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(seekBar)).setProgress(progress);
		if (close != 0) {
			dialog.findViewById(close).performClick();
		}
	}

	private static View row(Activity page) {
		ListView list = (ListView) page.findViewById(R.id.page_alarm_setting_list);
		// Idles first so the list shows the latest data; each test reads only the first row.
		idle(0);
		return list.getChildAt(0);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** the page the app started last, come up */
	private ActivityController<? extends Activity> open() {
		// Takes and removes the next started activity, then builds that class with the same intent
		// and brings it up to resumed through setup.
		Intent intent = shadowOf(app).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next alarm is scheduled: the fade of delay minutes before the next hour:minute on one of the days (0 Monday … 6 Sunday; "" once). */
	private void assertScheduled(int hour, int minute, int delay, String days) {
		Calendar wake = Calendar.getInstance();
		wake.set(Calendar.HOUR_OF_DAY, hour);
		wake.set(Calendar.MINUTE, minute);
		wake.set(Calendar.SECOND, 0);
		wake.set(Calendar.MILLISECOND, 0);
		// Steps forward a day at a time until the trigger (wake minus delay) is in the future and,
		// when days is given, the weekday index (Monday 0 … Sunday 6) is listed. E.g. 7:15 with
		// delay 5 and days 01234, checked on a Saturday at 08:00: Saturday (5) and Sunday (6) are
		// skipped, giving Monday 7:10.
		while (wake.getTimeInMillis() - delay * 60000 <= System.currentTimeMillis()
				|| !days.isEmpty() && days.indexOf('0' + (wake.get(Calendar.DAY_OF_WEEK) + 5) % 7) < 0) {
			wake.add(Calendar.DATE, 1);
		}
		// The scheduled time is truncated to whole seconds to match wake, whose seconds and
		// milliseconds are zero.
		assertEquals(wake.getTimeInMillis() - delay * 60000, alarmManager.peekNextScheduledAlarm().triggerAtTime / 1000 * 1000);
	}

	private static void idle(long millis) {
		// Runs main-looper tasks that fall due within millis from now; 0 runs only those already
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
