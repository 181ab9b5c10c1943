package com.yy.bluetooth.le.wakeuplight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lamp.YeelightBlue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lamp's jobs as their user reaches them from the home screen, with the lamp stand-in as the lamp. */
@RunWith(RobolectricTestRunner.class)
public class LampJobsTest {

	@Rule
	public Phone phone = new Phone();

	private final Application app = RuntimeEnvironment.getApplication();

	private static void idle(long millis) {
		// Advances the main looper's clock by millis and runs every task that falls due in that
		// time, so the app's delays pass without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits until the Colour tab's countdown has shown its first minute and sleeps till the next, as it does at once on a phone. */
	private static void countdownAsleep() {
		// The countdown runs on its own thread in real time, so this scans the threads for up to 5
		// real seconds and runs the main looper between scans to let it publish its progress.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; idle(0)) {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				// TIMED_WAITING with that frame on its stack means the task has posted its minute
				// and now sleeps; the extra idle shows what it posted.
				if (t.getKey().getState() == Thread.State.TIMED_WAITING
						&& Arrays.toString(t.getValue()).contains("ColorFragment$CountdownTask.doInBackground")) {
					idle(0);
					return;
				}
			}
		}
		// Reached only after 5 real seconds with no sleeping countdown thread.
		throw new AssertionError("the countdown doesn't run");
	}

	/** The home screen as the splash opens it, a second later: on the Sleep tab, connected if the lamp answers. */
	private PageHome home() {
		PageHome home = Robolectric.buildActivity(PageHome.class).setup().get();
		// One second lets the splash-time work and the first connection attempt finish before the
		// test looks.
		idle(1000);
		return home;
	}

	/** Opens the page the last tap started, as the phone does. */
	private <T extends Activity> ActivityController<T> next(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Checking the page type here makes a wrong tap fail at this line rather than as a later
		// cast error.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static void tap(Activity page, int id) {
		page.findViewById(id).performClick();
		// Half a second runs what the click posts, such as dialogs and writes to the lamp.
		idle(500);
	}

	private static void tapDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle(500);
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private List<Integer> lamp() {
		// Red, green, blue, brightness: the order every expected list in these tests uses.
		return Arrays.asList(phone.lamp.red, phone.lamp.green, phone.lamp.blue, phone.lamp.bright);
	}

	/** A finger on a view: down at the first point, moved through the others, up at the last. */
	private static void touch(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		// n points give n + 1 events, 50 ms apart: a down at the first point, moves through the
		// rest and an up that repeats the last point.
		int n = xy.length / 2;
		for (int i = 0; i <= n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// The up event reuses the last point. With two points, i = 0 is a down at point 0, i =
			// 1 a move to point 1 and i = 2 an up at point 1; with one point it is a tap.
			int p = Math.min(i, n - 1) * 2;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, xy[p], xy[p + 1], 0));
		}
		idle(500);
	}

	private static String dialogText() {
		// Reading the text of a dismissed dialog would pass unnoticed, so the dialog must still
		// show.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_msg)).getText().toString();
	}

	/** With the lamp off the Sleep tab keeps trying, asks whether it is on, then offers a Bluetooth restart; once it answers it connects. */
	@Test
	public void stayConnected() {
		phone.lamp.switchOff();
		PageHome home = home();
		assertEquals(app.getString(R.string.light_state_connecting), text(home, R.id.page_wakeup_light_state));

		// Fifteen seconds of failed attempts with the lamp off bring up the question whether it is
		// on.
		idle(15000);
		assertEquals(app.getString(R.string.confirm_open_light), dialogText());
		tapDialog(R.id.dlg_txt_confirm);
		idle(15000);
		assertEquals(app.getString(R.string.light_state_not_connect), text(home, R.id.page_wakeup_light_state));
		assertEquals(app.getString(R.string.bind_must_reboot_ble), dialogText());

		// The lamp is on before the restart is confirmed, so the restart's reconnect finds it.
		phone.lamp.switchOn();
		tapDialog(R.id.dlg_txt_confirm);
		idle(2000);
		assertTrue(phone.lamp.isConnected());
		assertEquals(app.getString(R.string.light_state_connected), text(home, R.id.page_wakeup_light_state));
		assertTrue(home.findViewById(R.id.page_wakeup_light_shake).isShown());
	}

	/** Settings, bind, confirm the re-bind, tap the lamp found. */
	@Test
	public void bindALamp() {
		PageHome home = home();
		tap(home, R.id.page_home_setting);
		ActivityController<PageSetting> settings = next(PageSetting.class);
		assertEquals(app.getString(R.string.bind_banded), text(settings.get(), R.id.page_setting_bind_state));

		tap(settings.get(), R.id.page_setting_bind);
		assertEquals(app.getString(R.string.setting_unbind_confirm_message), dialogText());
		tapDialog(R.id.dlg_txt_confirm);
		assertFalse(phone.lamp.isConnected());
		// Unbinding leaves an empty stored address, not the old one.
		assertEquals("", SettingsPrefs.getDeviceAddress());
		ActivityController<PageBind> bind = next(PageBind.class);
		idle(2000);
		ListView found = (ListView) bind.get().findViewById(R.id.page_bind_list);
		assertEquals(1, found.getChildCount());
		assertEquals(app.getString(R.string.app_name) + "01", ((TextView) found.getChildAt(0).findViewById(R.id.item_bind_name)).getText());

		found.getChildAt(0).findViewById(R.id.item_bind_band).performClick();
		idle(1000);
		assertTrue(phone.lamp.isConnected());
		assertEquals(app.getString(R.string.bind_connect_success), ShadowToast.getTextOfLatestToast());
		assertEquals(YeelightBlue.ADDRESS, SettingsPrefs.getDeviceAddress());
		assertTrue(bind.get().isFinishing());
		// Robolectric doesn't pass the bind page's result back by itself; handing it to settings
		// lets settings refresh its bind state.
		shadowOf(settings.get()).receiveResult(shadowOf(settings.get()).getNextStartedActivityForResult().intent, shadowOf(bind.get()).getResultCode(), null);
		bind.pause().stop().destroy();
		idle(1000);
		assertEquals(app.getString(R.string.bind_banded), text(settings.get(), R.id.page_setting_bind_state));
		assertEquals("connected", home.getBleState());
	}

	/** The Colour tab of the home screen. */
	private static void colourTab(PageHome home) {
		((ViewGroup) home.findViewById(R.id.page_home_tab)).getChildAt(2).performClick();
		idle(500);
	}

	/** The Colour tab's wheel (driven by touches), white mode, brightness and on/off button; with no lamp bound, a tip. */
	@Test
	public void colour() throws Exception {
		phone.lamp.switchOff();
		PageHome home = home();
		colourTab(home);
		View panel = home.findViewById(R.id.page_color_colorpanel);
		// c is the centre of the 292 dp wheel; r = (292 − 61) / 2 = 115.5 dp from it.
		float c = Utils.dpToPx(292) / 2, r = (Utils.dpToPx(292) - Utils.dpToPx(61)) / 2;
		touch(panel, c + r, c);
		assertEquals(app.getString(R.string.color_panel_no_device_tip), ShadowToast.getTextOfLatestToast());

		phone.lamp.switchOn();
		idle(5000);
		assertTrue(phone.lamp.isConnected());
		// From the right of the ring to 30° above it (cos 30° ≈ 0.866, sin 30° = 0.5, smaller y is
		// higher): the lamp goes yellow at full brightness.
		touch(panel, c + r, c, c + r * 0.866f, c - r * 0.5f);
		assertEquals(Arrays.asList(255, 255, 0, 100), lamp());
		tap(home, R.id.page_color_bright_btn);
		assertEquals(Arrays.asList(255, 255, 255, 100), lamp());
		Thread.sleep(300); // the panel passes on a change at most every 100-200 ms of the phone's clock
		// A 40 px drag down from the centre lowers brightness by 10, from 100 to 90.
		touch(panel, c, c, c, c + 40);
		assertEquals(Arrays.asList(255, 255, 255, 90), lamp());

		// A tap at the bottom of the ring switches the lamp off; the next tap brings back the same
		// colour and brightness.
		touch(panel, c, c + r);
		assertEquals(Arrays.asList(0, 0, 0, 0), lamp());
		touch(panel, c, c + r);
		assertEquals(Arrays.asList(255, 255, 255, 90), lamp());
		tap(home, R.id.page_color_color_btn);
		assertEquals(Arrays.asList(255, 255, 0, 90), lamp());
		// Off and on again leaves the lamp as it was.
		touch(panel, c, c + r);
		touch(panel, c, c + r);
		assertEquals(Arrays.asList(255, 255, 0, 90), lamp());
		Thread.sleep(300); // a quick drag's steps within 100 ms all count, the next change brings them to the lamp
		// 60 px of drag across both drags at 0.25 per px brings brightness to 90 − 15 = 75.
		touch(panel, c, c, c, c + 20, c, c + 40);
		Thread.sleep(300);
		touch(panel, c, c, c, c + 20);
		assertEquals(Arrays.asList(255, 255, 0, 75), lamp());
	}

	/** The Colour tab's delay bar gives the lamp its off-timer; back to 0 cancels it. */
	@Test
	public void offTimer() {
		PageHome home = home();
		colourTab(home);
		SeekBar delay = (SeekBar) home.findViewById(R.id.page_color_delay_seekbar);
		// Dragging from the left edge to the middle gives a timer of several minutes, as shown on
		// the bar.
		touch(delay, 10, 10, delay.getWidth() / 2, 10);
		assertTrue(delay.getProgress() > 0);
		assertEquals(delay.getProgress(), phone.lamp.delayMinutes);
		assertEquals(app.getString(R.string.sleep_remain_time, delay.getProgress()), text(home, R.id.page_color_remain_time));
		// The cancel must reach a countdown that is already sleeping, as it would on a phone.
		countdownAsleep();

		touch(delay, delay.getWidth() / 2, 10, 0, 10);
		assertEquals(0, phone.lamp.delayMinutes);
		assertEquals(app.getString(R.string.color_panel_delay_close_light_cancel), text(home, R.id.page_color_remain_time));
	}

	/** On the Sleep tab a shake toggles the lamp between the last colour and off; on other tabs it does nothing. */
	@Test
	public void shake() {
		PageHome home = home();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// An upward reading of 30 on the accelerometer counts as a shake.
		SensorEvent shake = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 0, 30 }).build();
		shadowOf(sensors).sendSensorEventToListeners(shake);
		idle(1500);
		int[] last = SettingsPrefs.getLastColor();
		// The first shake turns the lamp on in the stored last colour; the second turns it off.
		assertEquals(Arrays.asList(last[0], last[1], last[2], last[3]), lamp());
		shadowOf(sensors).sendSensorEventToListeners(shake);
		idle(1500);
		assertEquals(Arrays.asList(0, 0, 0, 0), lamp());

		colourTab(home);
		shadowOf(sensors).sendSensorEventToListeners(shake);
		idle(1500);
		assertEquals(Arrays.asList(0, 0, 0, 0), lamp());
	}

	/** Settings, mosquito: with no lamp bound the button opens the shop; with one, the shield sets the lamp orange, dim in sleep mode, then off. */
	@Test
	public void mosquitoLight() {
		phone.lamp.switchOff();
		PageHome home = home();
		tap(home, R.id.page_home_setting);
		ActivityController<PageSetting> settings = next(PageSetting.class);
		tap(settings.get(), R.id.page_setting_mosquito);
		ActivityController<PageMosquito> mosquito = next(PageMosquito.class);
		tap(mosquito.get(), R.id.page_mosquito_open);
		// With no lamp connected, the open button starts a browser on the shop instead.
		Intent shop = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://www.vendor.example", shop.getDataString());
		tap(mosquito.get(), R.id.page_mosquito_close);
		mosquito.pause().stop().destroy();

		phone.lamp.switchOn();
		idle(5000);
		tap(settings.get(), R.id.page_setting_mosquito);
		mosquito = next(PageMosquito.class);
		tap(mosquito.get(), R.id.page_mosquito_open);
		assertEquals(Arrays.asList(255, 60, 0, 80), lamp());
		mosquito.pause().stop().restart().start().resume(); // the screen goes off and on
		tap(mosquito.get(), R.id.page_mosquito_sleep);
		assertEquals(Arrays.asList(255, 60, 0, 10), lamp());
		tap(mosquito.get(), R.id.page_mosquito_open);
		assertEquals(Arrays.asList(0, 0, 0, 0), lamp());
	}

	private static int picture(Activity page, int id) {
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Settings, preview: the six segments of the sunrise on the lamp with their pictures and texts, then white at 100 % when closed. */
	@Test
	public void sunrisePreview() throws Exception {
		PageHome home = home();
		tap(home, R.id.page_home_setting);
		ActivityController<PageSetting> settings = next(PageSetting.class);
		tap(settings.get(), R.id.page_setting_show);
		ActivityController<PageShow> show = next(PageShow.class);
		List<Integer> texts = new ArrayList<Integer>(), brightness = new ArrayList<Integer>();
		// Polls in rounds of 130 ms of real and looper time, at most 300 rounds (39 s), until the
		// buy button shows at the end of the preview.
		for (int i = 0; i < 300 && !show.get().findViewById(R.id.page_show_buy).isShown(); i++) {
			Thread.sleep(130);
			idle(130);
			// Only changes are recorded, so each picture and each brightness appears once per
			// step.
			if (texts.isEmpty() || texts.get(texts.size() - 1) != picture(show.get(), R.id.page_show_info)) {
				texts.add(picture(show.get(), R.id.page_show_info));
			}
			// A dark lamp is skipped, so only the sunrise's own levels count.
			if (phone.lamp.bright > 0 && (brightness.isEmpty() || brightness.get(brightness.size() - 1) != phone.lamp.bright)) {
				brightness.add(phone.lamp.bright);
			}
		}
		assertEquals(Arrays.asList(R.drawable.show_txt_1, R.drawable.show_txt_2, R.drawable.show_txt_3, R.drawable.show_txt_4,
				R.drawable.show_txt_5, R.drawable.show_txt_6, R.drawable.show_txt_7), texts);
		assertEquals(R.drawable.bg_preview_6, picture(show.get(), R.id.page_show_upper));
		assertEquals(5, (int) brightness.get(0));
		// Sorting the changes without duplicates gives the same list only if brightness rose at
		// every step.
		assertEquals(new ArrayList<Integer>(new TreeSet<Integer>(brightness)), brightness);
		assertEquals(Arrays.asList(153, 140, 0, 98), lamp());
		tap(show.get(), R.id.page_show_close);
		show.pause().stop().destroy();
		idle(500);
		assertEquals(Arrays.asList(255, 255, 255, 100), lamp());
	}

	private ScheduledAlarm scheduled(String action) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Null when no alarm with this action is scheduled.
			if (shadowOf(alarm.operation).getSavedIntent().getAction().equals("com.yy.bluetooth.le.wakeuplight.intent.action." + action)) {
				return alarm;
			}
		}
		return null;
	}

	private void fire(String action) {
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(scheduled(action));
		idle(1000);
	}

	/** The auto-off switch is stored; after an alarm the lamp gets a 10-minute off-timer, renewed every 5 minutes while connected. */
	@Test
	public void autoOff() {
		// The ALARM_PROCESS alarm needs a saved alarm to ring.
		DatabaseManager.getInstance().saveAlarm(new AlarmInfo());
		PageHome home = home();
		tap(home, R.id.page_home_setting);
		ActivityController<PageSetting> settings = next(PageSetting.class);
		// Each round flips the switch: the first turns auto-off off, the second on again, so it
		// ends on.
		for (boolean on : new boolean[] { false, true }) {
			tap(settings.get(), R.id.page_setting_auto_close_light);
			tapDialog(R.id.dlg_auto_close_light_switch);
			tapDialog(R.id.dlg_auto_close_setting_confirm);
			assertEquals(on, SettingsPrefs.isAutoCloseLight());
		}
		tap(settings.get(), R.id.page_setting_back);
		settings.pause().stop().destroy();

		fire("ALARM_PROCESS");
		ActivityController<PageAlarm> ring = next(PageAlarm.class);
		idle(2000);
		tap(ring.get(), R.id.page_alarm_getup);
		ring.pause().stop().destroy();
		idle(1000);
		assertEquals(10, phone.lamp.delayMinutes);
		// About 5 minutes (300000 ms) ahead, within 30 s of slack.
		assertEquals(300000, scheduled("REPEAT_AUTO_CLOSE_LIGHT").triggerAtTime - System.currentTimeMillis(), 30000);

		phone.lamp.delayMinutes = 5; // five minutes on, the lamp's own timer has five to go
		fire("REPEAT_AUTO_CLOSE_LIGHT");
		assertEquals(10, phone.lamp.delayMinutes);
		assertNotNull(scheduled("REPEAT_AUTO_CLOSE_LIGHT"));
		phone.lamp.switchOff(); // the phone leaves: the lamp's last timer runs out by itself
		idle(1000);
		// Once the lamp is gone, no further renewal is scheduled.
		assertNull(scheduled("REPEAT_AUTO_CLOSE_LIGHT"));
	}
}
