/*
 * Drives the sleep features end to end on Robolectric activity controllers. PageHome starts
 * PageSleep, which leads to PageSleepMusic and PageDeleteSleepMusic, and the open and back helpers
 * hand one page over to another with the same lifecycle order a phone uses. The Phone rule
 * supplies a simulated lamp, read through phone.lamp, and a music server. The assertions check the
 * lamp's colour, SettingsPrefs, DatabaseManager records, dialogs, toasts and the static fields of
 * WXAPIFactory. idle and waitFor sleep in real time and run the main looper in 20 ms steps, so
 * work the app's threads post can arrive.
 */
package com.yy.bluetooth.le.wakeuplight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.model.SleepInfo;
import com.yy.bluetooth.le.wakeuplight.util.BitmapUtil;
import com.yy.bluetooth.le.wakeuplight.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Falling asleep with the dimming lamp, sleep music, getting up and sharing the night.
 * The phone's clock: the wall clock that PageSleep and WakeupFragment read (System.currentTimeMillis) runs
 * with Robolectric's SystemClock, which the tests set and advance, once those classes are instrumented.
 * PageSleep's countdown ticks every 2 s of real time, so the shortest one (1 min) takes a real minute.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = { "com.yy.bluetooth.le.wakeuplight.PageSleep", "com.yy.bluetooth.le.wakeuplight.fragment.WakeupFragment" })
public class SleepTest {

	@Rule
	public Phone phone = new Phone();

	// The application shared by every test for strings, the files directory and shadows of
	// broadcasts, bound services and started activities.
	private final Application app = RuntimeEnvironment.getApplication();

	/** yesterday 23:30 on the phone's clock */
	private static final long EVENING;
	static {
		// Computed once, at class load, from the real calendar in the JVM's default time zone;
		// milliseconds are not reset, so EVENING is 23:30:00 plus whatever milliseconds the load
		// happened at.
		Calendar evening = Calendar.getInstance();
		// Going back one day through Calendar.add carries over month and year boundaries.
		evening.add(Calendar.DAY_OF_MONTH, -1);
		evening.set(Calendar.HOUR_OF_DAY, 23);
		evening.set(Calendar.MINUTE, 30);
		evening.set(Calendar.SECOND, 0);
		EVENING = evening.getTimeInMillis();
	}

	// Home's sleep button opens PageSleep, which lights the lamp and schedules it off after the
	// stored delay; shortening the delay to one minute lets the whole dimming run in about a real
	// minute.
	@Test
	public void fallAsleepDimsTheLampOverTheChosenMinutesThenSwitchesItOffAndRecordsTheTime() throws Exception {
		ActivityController<PageHome> home = home();
		home.get().findViewById(R.id.page_wakeup_sleep_now).performClick();
		ActivityController<PageSleep> sleep = open(home, PageSleep.class);
		idle(500);
		assertEquals("255,120,0,8 off in 3", lamp() + " off in " + phone.lamp.delayMinutes);
		assertFalse(phone.lamp.gradual); // the page steps the dimming itself

		SeekBar minutes = (SeekBar) sleep.get().findViewById(R.id.page_sleep_time_seekbar);
		minutes.setProgress(0);
		// setProgress does not fire the listener's stop-tracking callback, so it is called by
		// hand; the assertions below show that progress 0 stands for 1 minute.
		shadowOf(minutes).getOnSeekBarChangeListener().onStopTrackingTouch(minutes);
		idle(100);
		assertEquals(1, SettingsPrefs.getSleepDelayTime());
		assertEquals(1, phone.lamp.delayMinutes);
		assertEquals(app.getString(R.string.sleep_remain_time, 1), text(sleep.get(), R.id.page_sleep_remain_time));

		// Only changes are recorded: a lamp state equal to the last one seen is skipped, so the
		// list holds the dimming steps in order.
		List<String> lamp = new ArrayList<String>(Arrays.asList(lamp()));
		long[] off = new long[2];
		// System.currentTimeMillis here is the real clock, because this class is not in
		// instrumentedPackages, so the loop gives up after 70 real seconds, a little over the
		// one-minute countdown.
		for (long end = System.currentTimeMillis() + 70000; !sleep.get().isFinishing() && System.currentTimeMillis() < end;) {
			// off brackets each 20 ms step in uptime; when the page finishes, the last bracket
			// holds the moment the night was recorded.
			off[0] = SystemClock.uptimeMillis();
			idle(20);
			off[1] = SystemClock.uptimeMillis();
			if (!lamp.get(lamp.size() - 1).equals(lamp())) {
				lamp.add(lamp());
			}
		}
		// Five falling brightness steps at the same colour, then all zeros for off.
		assertEquals(Arrays.asList("255,120,0,8", "255,120,0,6", "255,120,0,5", "255,120,0,3", "255,120,0,2", "0,0,0,0"), lamp);
		SleepInfo night = DatabaseManager.getInstance().getSleepById(SettingsPrefs.getSleepInfoId());
		assertTrue(night.sleepTime >= off[0] && night.sleepTime <= off[1]);
		// A wake-up time of 0 means the night is still open.
		assertEquals(0, night.wakeupTime);
		back(sleep, home);
		// Once a night is running, home's sleep button shows the get-up icon.
		assertEquals(R.drawable.selector_iwantgetup, icon(home.get().getWindow().getDecorView(), R.id.page_wakeup_sleep_now));
	}

	@Test
	public void closingEarlyAsksThenRestoresTheLastColour() throws Exception {
		ActivityController<PageHome> home = home();
		home.get().findViewById(R.id.page_wakeup_sleep_now).performClick();
		ActivityController<PageSleep> sleep = open(home, PageSleep.class);
		idle(500);
		sleep.get().findViewById(R.id.page_sleep_close).performClick();
		// Cancelling the close dialog must leave the page open and the dimmed colour untouched.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_cancel).performClick();
		idle(100);
		assertFalse(sleep.get().isFinishing());
		assertEquals("255,120,0,8", lamp());

		sleep.get().onBackPressed();
		assertEquals(app.getString(R.string.sleep_close_tip), text(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_msg)));
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_confirm).performClick();
		idle(100);
		assertTrue(sleep.get().isFinishing());
		// Confirming restores the colour and brightness in place before sleep and clears the
		// stored night id to 0.
		assertEquals("255,255,255,100", lamp());
		assertEquals(0, SettingsPrefs.getSleepInfoId());
	}

	@Test
	public void sleepMusicSyncsDownloadsOnConsentPlaysAtBedtimeAndIsDeleted() throws Exception {
		// A one-byte file under files/song stands in for a song downloaded in an earlier sync.
		File old = new File(app.getFilesDir(), "song/old.mp3");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[1]);
		Media gone = new Media(); // from an earlier sync: the server no longer lists it
		gone.code = "001009";
		gone.albumCode = "001";
		gone.name = "Crickets";
		gone.storePath = old.getPath();
		DatabaseManager.getInstance().saveMedia(gone);
		List<DataSource> played = new ArrayList<DataSource>();
		// The provider is consulted for each data source a MediaPlayer is given, so played records
		// what the app tried to play; each clip reports a 60000 ms duration and no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		// A connected mobile, not Wi-Fi, network makes the page ask before downloading.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

		ActivityController<PageHome> home = home();
		home.get().findViewById(R.id.page_wakeup_sleep_now).performClick();
		ActivityController<PageSleep> sleep = open(home, PageSleep.class);
		sleep.get().findViewById(R.id.page_sleep_music_btn).performClick();
		ActivityController<PageSleepMusic> music = open(sleep, PageSleepMusic.class);
		// The list shows a "No music" row before the server's two songs; the sync removes the
		// stale record and its file.
		waitFor(() -> names(music.get()).equals(Arrays.asList("No music", "Rain", "Waves")), 5);
		assertFalse(old.exists());
		assertEquals(2, DatabaseManager.getInstance().getMediaByAlbum("001").size());
		PageSleepMusic turned = music.get();
		music.recreate(); // the phone turns: the page comes again, and the one it replaces lets go of the service and the broadcasts
		// Both fields are read by reflection from the replaced instance, which must no longer be
		// bound or registered.
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(turned, "serviceConnection")));
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_SLEEP_MUSIC"))
				.contains(ReflectionHelpers.getField(turned, "receiver")));
		waitFor(() -> names(music.get()).equals(Arrays.asList("No music", "Rain", "Waves")), 5);

		// Row 1 is Rain, the first server song after "No music".
		row(music.get(), R.id.page_sleep_music_list, 1).performClick();
		idle(100);
		assertEquals(app.getString(R.string.delight_download_music_wifi), text(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_msg)));
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_confirm).performClick();
		waitFor(() -> !TextUtils.isEmpty(DatabaseManager.getInstance().getMediaByCode("001001").storePath), 5);
		idle(100);
		// After the download the row shows the not-chosen icon; nothing has been picked yet.
		assertEquals(R.drawable.icon_music_no_choose, icon(row(music.get(), R.id.page_sleep_music_list, 1), R.id.item_sleep_music_btn));
		String rain = DatabaseManager.getInstance().getMediaByCode("001001").storePath;
		assertTrue(rain.startsWith(app.getFilesDir() + "/song/")); // no SD card
		// The stored file must match byte for byte the file the stub server serves for code
		// 001001.
		assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/src/test/resources/maker-server/files/media/001001.mp3").toPath()),
				Files.readAllBytes(new File(rain).toPath())));
		// The loop keeps the last progress broadcast sent, which must report 100.
		Intent progress = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			progress = sent.getAction().endsWith("MEDIA_DOWNLOAD_PROGRESS") ? sent : progress;
		}
		assertEquals(100, progress.getIntExtra("progress", 0));

		// A second click on the now downloaded row plays it and marks it with the note.
		row(music.get(), R.id.page_sleep_music_list, 1).performClick();
		idle(100);
		assertEquals(DataSource.toDataSource(rain), played.get(played.size() - 1));
		assertTrue(row(music.get(), R.id.page_sleep_music_list, 1).findViewById(R.id.item_sleep_music_note).isShown());
		music.get().findViewById(R.id.page_sleep_music_back).performClick();
		// played is emptied so only what PageSleep plays on return is checked: Rain, exactly once.
		played.clear();
		back(music, sleep);
		assertEquals("001001", SettingsPrefs.getSleepMusicCode());
		assertEquals(Arrays.asList(DataSource.toDataSource(rain)), played);

		sleep.get().findViewById(R.id.page_sleep_music_btn).performClick();
		ActivityController<PageSleepMusic> again = open(sleep, PageSleepMusic.class);
		again.get().findViewById(R.id.page_sleep_music_delete).performClick();
		ActivityController<PageDeleteSleepMusic> delete = open(again, PageDeleteSleepMusic.class);
		// The delete page fills its list asynchronously; row returns null until the first row is
		// laid out.
		waitFor(() -> row(delete.get(), R.id.page_sleep_delete_music_list, 0) != null, 5);
		row(delete.get(), R.id.page_sleep_delete_music_list, 0).performClick();
		idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_confirm).performClick();
		idle(100);
		assertFalse(new File(rain).exists());
		// Deleting empties the record's path and the chosen music code, and removes the file.
		assertEquals("", DatabaseManager.getInstance().getMediaByCode("001001").storePath);
		assertEquals("", SettingsPrefs.getSleepMusicCode());
		// The sleep page is torn down in lifecycle order at the end of the test.
		sleep.pause().stop().destroy();
	}

	@Test
	public void gettingUpShowsTheNightAndSharesItsCardToWeChatMoments() throws Exception {
		// PageSleep reads this shadowed wall clock, so the night starts at EVENING.
		SystemClock.setCurrentTimeMillis(EVENING);
		ActivityController<PageHome> home = home();
		home.get().findViewById(R.id.page_wakeup_sleep_now).performClick();
		ActivityController<PageSleep> sleep = open(home, PageSleep.class);
		SystemClock.setCurrentTimeMillis(EVENING + 181000); // the 3 minutes pass
		// With the clock 3 min 1 s on, the next countdown tick finds the time up and finishes the
		// page.
		waitFor(() -> sleep.get().isFinishing(), 5);
		back(sleep, home);
		int night = SettingsPrefs.getSleepInfoId();

		// 7 h 15 min 30 s after EVENING; less the 3 min 1 s countdown that is 7:12:29, so the
		// toast and the fields expect 7 h 12 min.
		SystemClock.setCurrentTimeMillis(EVENING + (7 * 60 + 15) * 60000 + 30000);
		// A second click on the same button now means getting up and closes the night.
		home.get().findViewById(R.id.page_wakeup_sleep_now).performClick();
		assertEquals(SystemClock.uptimeMillis(), DatabaseManager.getInstance().getSleepById(night).wakeupTime);
		assertEquals(app.getString(R.string.sleep_last_sleep_time_tip_full, 7, 12), ShadowToast.getTextOfLatestToast());
		assertEquals("7 12", text(home.get(), R.id.page_wakeup_sleep_hour) + " " + text(home.get(), R.id.page_wakeup_sleep_min));
		assertTrue(home.get().findViewById(R.id.page_wakeup_sleep_time_wx).isShown());

		home.get().findViewById(R.id.page_wakeup_sleep_time).performClick();
		// Sharing runs off the main thread; the WeChat stub answers by starting an activity.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.sent.scene);
		Bitmap card = ReflectionHelpers.getField(WXAPIFactory.sent.message.mediaObject, "image");
		Bitmap background = BitmapFactory.decodeResource(app.getResources(), R.drawable.bg_sleep_share_3);
		// 23:33 is EVENING plus the countdown and 06:45 is EVENING plus 7 h 15 min, both cut to
		// the minute.
		assertTrue(card.sameAs(BitmapUtil.drawShareImage(background, 2, "23:33", "06:45")));
		// Running the started intent through WXEntryActivity delivers the stub's reply, which the
		// app turns into a toast.
		Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		idle(100);
		assertEquals(app.getString(R.string.share_sleep_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingCancelledOrFailedSaysSo() throws Exception {
		// Saved directly, so the test needs no countdown: a 7-hour night ending 10 minutes before
		// the phone's clock.
		SleepInfo night = new SleepInfo(); // last night, as PageSleep and "get up" left it
		night.sleepTime = EVENING;
		night.wakeupTime = EVENING + 7 * 3600000L;
		DatabaseManager.getInstance().saveSleep(night);
		SystemClock.setCurrentTimeMillis(night.wakeupTime + 600000);
		ActivityController<PageHome> home = home();
		try {
			// Each pair holds the reply code the stub answers with and the toast string expected
			// for it.
			for (int[] reply : new int[][] { { -2, R.string.share_sleep_cancel }, { -3, R.string.share_sleep_fail } }) {
				WXAPIFactory.replyCode = reply[0];
				home.get().findViewById(R.id.page_wakeup_sleep_time).performClick();
				waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5);
				Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
				idle(100);
				assertEquals(app.getString(reply[1]), ShadowToast.getTextOfLatestToast());
			}
		} finally {
			// replyCode is static, so it is put back to 0, the value the success case in the
			// sharing test runs with.
			WXAPIFactory.replyCode = 0;
		}
	}

	private String lamp() {
		// Red, green, blue and brightness joined by commas, the form the assertions compare.
		return phone.lamp.red + "," + phone.lamp.green + "," + phone.lamp.blue + "," + phone.lamp.bright;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String text(Activity page, int id) {
		return text(page.findViewById(id));
	}

	private static int icon(View view, int id) {
		// The resource id the image's drawable was created from, as tracked by Robolectric.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The row at a position of a list on screen. */
	private static View row(Activity page, int list, int position) {
		ListView rows = (ListView) page.findViewById(list);
		// getChildAt indexes only laid-out rows, so the position is shifted by the first visible
		// one; a row off screen gives null.
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	// Only the rows currently laid out are read, so the names reflect what is on screen.
	private static List<String> names(Activity page) {
		List<String> names = new ArrayList<String>();
		ListView rows = (ListView) page.findViewById(R.id.page_sleep_music_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(text(rows.getChildAt(i).findViewById(R.id.item_sleep_music_name)));
		}
		return names;
	}

	/** The home screen, on the Sleep tab, with the lamp connected. */
	private ActivityController<PageHome> home() throws InterruptedException {
		ActivityController<PageHome> home = Robolectric.buildActivity(PageHome.class).setup();
		// Fails after 5 seconds if the lamp never connects.
		waitFor(() -> phone.lamp.isConnected(), 5);
		return home;
	}

	/** The page the app started comes up over the one shown, as on a phone. */
	private <T extends Activity> ActivityController<T> open(ActivityController<?> shown, Class<T> type) {
		// Takes the next started intent off the queue, so every open consumes exactly one start.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Pause the old page, create and resume the new one, then stop the old one, as the system
		// does.
		shown.pause();
		ActivityController<T> page = Robolectric.buildActivity(type, intent).setup();
		shown.stop();
		return page;
	}

	/** The finished page goes, and the one under it comes back with its result. */
	private static void back(ActivityController<? extends Activity> shown, ActivityController<? extends Activity> under) {
		assertTrue(shown.get().isFinishing());
		shown.pause();
		under.restart().start();
		// A result is delivered before the page underneath resumes, so onActivityResult runs ahead
		// of onResume.
		if (shadowOf(shown.get()).getResultIntent() != null) {
			shadowOf(under.get()).receiveResult(shown.get().getIntent(), shadowOf(shown.get()).getResultCode(), shadowOf(shown.get()).getResultIntent());
		}
		under.resume();
		shown.stop().destroy();
	}

	/** Lets the phone's clock run as real time passes: the main looper's work and what the app's threads post to it. */
	private static void idle(long millis) throws InterruptedException {
		// Runs in 20 ms steps, so a duration that is not a multiple of 20 rounds up; 30 runs two
		// steps, 40 ms.
		for (long t = 0; t < millis; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		// Checks up to seconds × 50 times, 20 ms apart, then asserts once more so a condition
		// still false fails the test.
		for (int t = 0; t < seconds * 50 && !done.getAsBoolean(); t++) {
			idle(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
