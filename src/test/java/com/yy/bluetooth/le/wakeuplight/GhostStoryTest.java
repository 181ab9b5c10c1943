package com.yy.bluetooth.le.wakeuplight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;
import com.yy.bluetooth.le.wakeuplight.api.ApiClient;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.image.ImageLoader;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The ghost stories on the Stories tab, as their user reaches them from the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GhostStoryTest {

	@Rule
	public Phone phone = new Phone();

	private final Application app = RuntimeEnvironment.getApplication();
	private PageHome home;
	private int progressReports;

	/** The guide and its intro video; the stories, the new one on top with its badge and icons; pull to refresh; a download on mobile data. */
	@Test
	public void browseRefreshAndDownloadStories() throws Exception {
		openStoriesTab();
		home.findViewById(R.id.page_ghost_story_guide_txt).performClick();
		PageGhostStoryIntro intro = (PageGhostStoryIntro) open(shadowOf(app).getNextStartedActivity());
		ShadowVideoView video = shadowOf((VideoView) intro.findViewById(R.id.page_ghost_story_intro_video));
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.ghost_video, video.getVideoURIString());
		// Play acts only once the video is prepared.
		video.getOnPreparedListener().onPrepared(null);
		intro.findViewById(R.id.page_ghost_story_intro_play).performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		intro.findViewById(R.id.page_ghost_story_intro_back).performClick();
		home.findViewById(R.id.page_ghost_story_enter).performClick();
		settle(500);

		ListView list = ((PullToRefreshListView) home.findViewById(R.id.page_ghost_story_list)).getRefreshableView();
		assertEquals("The Old Well", name(list.getChildAt(1)));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.item_ghost_story_new).getVisibility());
		assertEquals("1.The Red Lantern", name(list.getChildAt(2)));
		assertEquals("2.The Night Train", name(list.getChildAt(3)));
		assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.item_ghost_story_new).getVisibility());
		for (int i = 1; i <= 3; i++) {
			BitmapDrawable icon = (BitmapDrawable) ((ImageView) list.getChildAt(i).findViewById(R.id.item_ghost_story_icon)).getDrawable();
			// Row 1 is the newest story, 002003; rows 2 and 3 are 002001 and 002002. So i = 1 maps
			// to 3 and i = 2, 3 map to i - 1.
			assertSame(LightApplication.getInstance().getMemoryCache().get(phone.server.getUrl() + "/img/00200" + (i == 1 ? 3 : i - 1) + ".png"), icon.getBitmap());
		}

		// The list's first child is its header, and that header's first child is the view shown
		// while refreshing.
		View refreshing = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		pull(home.findViewById(R.id.page_ghost_story_list));
		assertEquals(View.VISIBLE, refreshing.getVisibility());
		settle(500);
		assertEquals(View.GONE, refreshing.getVisibility());

		final TextView progress = (TextView) list.getChildAt(3).findViewById(R.id.item_ghost_story_progress);
		final List<String> shown = new ArrayList<String>();
		progress.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Records "" while the progress text is hidden, so "100%" counts only if the user
				// could see it.
				shown.add(progress.isShown() ? s.toString() : "");
			}
		});
		list.getChildAt(3).findViewById(R.id.item_ghost_story_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog wifi = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.delight_download_music_wifi), ((TextView) wifi.findViewById(R.id.dlg_txt_msg)).getText().toString());
		wifi.findViewById(R.id.dlg_txt_confirm).performClick();
		settle(500);
		assertTrue(shown.toString(), shown.contains("100%"));
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(app.getString(R.string.ghost_download_count, 1), ((TextView) home.findViewById(R.id.header_story_list_download_count)).getText().toString());
		Media story = DatabaseManager.getInstance().getMediaByCode("002002");
		// The downloaded story file must arrive whole: 1152 bytes.
		assertEquals(1152, new File(story.storePath).length());
	}

	/** A story's icon whose download broke off is fetched whole when the list shows again at the next start. */
	@Test
	public void anIconCutOffInItsDownloadComesWholeAtTheNextStart() throws Exception {
		byte[] png = Files.readAllBytes(new File("stubs/src/test/resources/maker-server/files/img/002001.png").toPath());
		AtomicInteger served = new AtomicInteger();
		HttpServer icons = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		icons.createContext("/", exchange -> {
			// A length of 0 makes the response chunked, so no size is announced that would show
			// the body was cut short.
			exchange.sendResponseHeaders(200, 0);
			// The first request gets only the first 100 bytes of the icon, and the handler then
			// throws so the connection drops. Every later request gets the whole file.
			exchange.getResponseBody().write(png, 0, served.incrementAndGet() == 1 ? 100 : png.length);
			exchange.getResponseBody().flush();
			if (served.get() == 1) {
				throw new IOException("the connection drops");
			}
			exchange.close();
		});
		icons.start();
		Media attic = new Media(); // from an earlier sync
		attic.code = "002000";
		attic.albumCode = "002";
		attic.name = "The Attic";
		attic.releaseDate = "2015-01-01";
		attic.iconUrl = "http://127.0.0.1:" + icons.getAddress().getPort() + "/002000.png";
		DatabaseManager.getInstance().saveMedia(attic);
		try {
			// Two starts: the first fetches the cut-off icon, the second must fetch it again. So
			// exactly two requests are expected below.
			for (int start = 0; start < 2; start++) {
				openStoriesTab();
				home.findViewById(R.id.page_ghost_story_enter).performClick();
				settle(500);
			}
			View row = list().getChildAt(2);
			assertEquals("1.The Attic", name(row));
			assertEquals(2, served.get());
			BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.item_ghost_story_icon)).getDrawable();
			assertSame(LightApplication.getInstance().getMemoryCache().get(attic.iconUrl), icon.getBitmap());
		} finally {
			icons.stop(0);
		}
	}

	/** Pulled while the home page still loads the stories from a slow server, the list's refresh ends. */
	@Test
	public void pullWhileTheHomePageLoadsTheStories() throws Exception {
		// The test server answers only under its own lock. Holding it keeps the home page's story
		// request pending, so the pull lands while that load is still running. The load completes
		// in the settle after the lock is released.
		synchronized (phone.server) { // the server answers under its lock, so it keeps the home page loading
			home = Robolectric.buildActivity(PageHome.class, new Intent(app, PageHome.class)).setup().get();
			((ViewGroup) home.findViewById(R.id.page_home_tab)).getChildAt(3).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			home.findViewById(R.id.page_ghost_story_enter).performClick();
			pull(home.findViewById(R.id.page_ghost_story_list));
		}
		settle(500);
		assertEquals(View.GONE, ((ViewGroup) list().getChildAt(0)).getChildAt(0).getVisibility());
		assertEquals("The Old Well", name(list().getChildAt(1)));
	}

	/** A downloaded story, tapped on its play icon, plays with progress, seek, next and previous; the lamp runs its effect; then the next story plays. */
	@Test
	public void playAStoryWithItsLightEffects() throws Exception {
		storiesTab();
		download(3, 1);
		tap(list().getChildAt(3), R.id.item_ghost_story_btn);
		PageGhostStoryDetail detail = storyOpened();
		TextView title = (TextView) detail.findViewById(R.id.page_ghost_story_detail_title);
		SeekBar seekBar = (SeekBar) detail.findViewById(R.id.page_ghost_story_detail_seekbar);
		TextView played = (TextView) detail.findViewById(R.id.page_ghost_story_detail_start_time);
		assertEquals("The Night Train", title.getText().toString());
		assertEquals("01:00", ((TextView) detail.findViewById(R.id.page_ghost_story_detail_end_time)).getText().toString());

		listen(1500);
		assertEquals("00:01", played.getText().toString());
		assertArrayEquals(new int[] { 255, 0, 0, 100 }, lamp());
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(phone.lamp.flowRunning);
		assertArrayEquals(new int[] { 255, 255, 255, 10, 10 }, phone.lamp.flowSteps.get(1));

		// Progress is in milliseconds: 30000 shows as "00:30".
		seekBar.setProgress(30000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		listen(0);
		assertEquals("00:30", played.getText().toString());

		detail.findViewById(R.id.page_ghost_story_detail_next).performClick();
		listen(0);
		assertEquals("The Old Well", title.getText().toString());
		detail.findViewById(R.id.page_ghost_story_detail_previou).performClick();
		listen(0);
		assertEquals("The Night Train", title.getText().toString());

		// The story lasts 01:00, so this plays it to its end: it is marked played and the next one
		// starts.
		listen(60000);
		assertTrue(DatabaseManager.getInstance().getMediaByCode("002002").hasPlay);
		assertEquals("The Old Well", title.getText().toString());
	}

	/** The 10-minute timer, when its alarm fires, and "with story", when the story ends, stop the story and switch the lamp off. */
	@Test
	public void sleepTimerStopsTheStoryAndSwitchesTheLampOff() throws Exception {
		storiesTab();
		download(3);
		PageGhostStoryDetail detail = openStory(3);
		listen(1500);
		assertEquals(255, phone.lamp.red);
		assertTrue(player().isPlaying());

		timer(detail, R.id.page_ghost_story_setting_10min);
		ScheduledAlarm alarm = storyAlarm();
		// Ten minutes is 600000 ms after now, with 5 s allowed for the time the steps above took.
		assertEquals(System.currentTimeMillis() + 10 * 60000, alarm.getTriggerAtMs(), 5000);
		shadowOf(alarms()).fireAlarm(alarm);
		settle(0);
		// All four values zero (red, green, blue, brightness) means the lamp is off.
		assertArrayEquals(new int[4], lamp());
		assertFalse(player().isPlaying());

		home.findViewById(R.id.page_ghost_story_bottom_btn).performClick();
		listen(0);
		assertTrue(player().isPlaying());
		assertEquals(255, phone.lamp.red);
		timer(detail, R.id.page_ghost_story_setting_with_story);
		// "With story" ends on the story's own end, so no timer alarm stays scheduled.
		assertNull(storyAlarm());
		listen(60000);
		assertArrayEquals(new int[4], lamp());
		assertFalse(player().isPlaying());
	}

	/** The downloads page plays a story, keeps the one playing and removes another with its file. */
	@Test
	public void downloadsPlayAndRemoveStories() throws Exception {
		storiesTab();
		download(3, 1);
		String oldWell = DatabaseManager.getInstance().getMediaByCode("002003").storePath;
		home.findViewById(R.id.page_ghost_story_header).performClick();
		PageGhostStoryDownload downloads = (PageGhostStoryDownload) open(shadowOf(app).getNextStartedActivity());
		settle(0);
		ListView rows = (ListView) downloads.findViewById(R.id.page_ghost_story_download_list);
		// One row per downloaded story, two here.
		assertEquals(2, rows.getChildCount());

		rows.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		open(shadowOf(app).getNextStartedActivity()).findViewById(R.id.page_ghost_story_detail_back).performClick();
		listen(0);
		assertTrue(player().isPlaying());
		assertEquals("The Night Train", ((TextView) downloads.findViewById(R.id.page_ghost_story_download_bottom_name)).getText().toString());

		rows.getChildAt(0).findViewById(R.id.item_ghost_story_download_remove).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The story now playing cannot be removed; only a tip is shown and nothing is asked.
		assertEquals(app.getString(R.string.ghost_story_cannot_remove_tip), ShadowToast.getTextOfLatestToast());
		rows.getChildAt(1).findViewById(R.id.item_ghost_story_download_remove).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_confirm).performClick();
		settle(0);
		assertEquals(1, rows.getCount());
		assertFalse(new File(oldWell).exists());
		// Removing a download deletes its file and clears its path to "" while keeping the story's
		// record.
		assertEquals("", DatabaseManager.getInstance().getMediaByCode("002003").storePath);
		assertEquals(app.getString(R.string.ghost_download_count, 1), ((TextView) home.findViewById(R.id.header_story_list_download_count)).getText().toString());
	}

	/** The downloads page with the band: a long touch before any story has played plays the first; with a story's page open from the list, turned or not, only that page takes a touch. */
	@Test
	public void theBandOnTheDownloadsPage() throws Exception {
		storiesTab();
		download(3, 1);
		home.findViewById(R.id.page_ghost_story_header).performClick();
		PageGhostStoryDownload downloads = (PageGhostStoryDownload) open(shadowOf(app).getNextStartedActivity());
		band(2);
		assertTrue(player().isPlaying());
		assertEquals("The Night Train", ((TextView) downloads.findViewById(R.id.page_ghost_story_download_bottom_name)).getText().toString());

		((ListView) downloads.findViewById(R.id.page_ghost_story_download_list)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Recreating the story page stands for turning the phone; the band's touch must still go
		// to that page.
		Robolectric.buildActivity(PageGhostStoryDetail.class, shadowOf(app).getNextStartedActivity()).setup().recreate();
		int toasts = ShadowToast.shownToastCount();
		band(1);
		assertFalse(player().isPlaying());
		// A short touch on the open story page pauses the story and shows exactly one toast.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	/** A played story's page shares it to WeChat; its success marks the story shared. */
	@Test
	public void sharePlayedStoryFromItsPage() throws Exception {
		playedStory();
		home.findViewById(R.id.page_ghost_story_bottom).performClick();
		Activity detail = open(shadowOf(app).getNextStartedActivity());
		detail.findViewById(R.id.page_ghost_story_detail_share).performClick();
		assertEquals(app.getString(R.string.share_story_success), shareReply(0));
		assertTrue(DatabaseManager.getInstance().getMediaByCode("002002").share);
	}

	/** The story list's share icon takes WeChat's replies as the story page does: fail, cancel, and success marking it shared. */
	@Test
	public void storyListShareRepliesMatchTheStoryPage() throws Exception {
		playedStory();
		View share = list().getChildAt(3).findViewById(R.id.item_ghost_story_btn);
		share.performClick();
		assertEquals(app.getString(R.string.share_story_fail), shareReply(-1));
		share.performClick();
		assertEquals(app.getString(R.string.share_story_cancel), shareReply(-2));
		assertFalse(DatabaseManager.getInstance().getMediaByCode("002002").share);
		share.performClick();
		assertEquals(app.getString(R.string.share_story_success), shareReply(0));
		assertTrue(DatabaseManager.getInstance().getMediaByCode("002002").share);
	}

	@After
	public void endProcess() throws Exception {
		// The reply code is static, so it outlives the test; 0 is put back for the next one.
		com.tencent.mm.sdk.openapi.WXAPIFactory.replyCode = 0;
		IAlarmService.Stub.asInterface(phone.alarmBinder).stopStoryProgress();
	}

	/** Opens the app's home page, as its launcher page does, and taps the Stories tab. */
	private void openStoriesTab() throws Exception {
		// Registered again on each open, so after two opens each report counts twice. listen only
		// looks for a change in the count, so that does no harm.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				progressReports++;
			}
		}, new IntentFilter("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_PROGRESS"));
		home = Robolectric.buildActivity(PageHome.class, new Intent(app, PageHome.class)).setup().get();
		// Three seconds of clock let the home page finish its start before the tab is tapped.
		settle(3000);
		((ViewGroup) home.findViewById(R.id.page_home_tab)).getChildAt(3).performClick();
		settle(500);
	}

	/** On Wi-Fi, opens the Stories tab and goes past its guide. */
	private void storiesTab() throws Exception {
		ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi keeps downloads from asking first; without it the mobile data dialog appears, as
		// in the first test.
		shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		openStoriesTab();
		home.findViewById(R.id.page_ghost_story_enter).performClick();
		settle(500);
	}

	private ListView list() {
		return ((PullToRefreshListView) home.findViewById(R.id.page_ghost_story_list)).getRefreshableView();
	}

	/** Taps the download icon on these rows of the story list, one after the other. */
	private void download(int... rows) throws Exception {
		for (int row : rows) {
			list().getChildAt(row).findViewById(R.id.item_ghost_story_btn).performClick();
			settle(500);
		}
	}

	/** Taps a downloaded row of the story list: its story opens and plays. */
	private PageGhostStoryDetail openStory(int row) throws Exception {
		list().getChildAt(row).performClick();
		return storyOpened();
	}

	/** The story page the tap opened, as it plays. */
	private PageGhostStoryDetail storyOpened() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		PageGhostStoryDetail detail = (PageGhostStoryDetail) open(shadowOf(app).getNextStartedActivity());
		listen(0);
		return detail;
	}

	/** On the story page, sets the sleep timer to this option. */
	private void timer(PageGhostStoryDetail detail, int option) throws Exception {
		detail.findViewById(R.id.page_ghost_story_detail_time_setting).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		Activity setting = open(intent);
		// Some options show only after the switch is tapped, so it is tapped only when the option
		// is hidden.
		if (!setting.findViewById(option).isShown()) {
			setting.findViewById(R.id.page_ghost_story_setting_switch).performClick();
		}
		setting.findViewById(option).performClick();
		setting.findViewById(R.id.page_ghost_story_setting_back).performClick();
		// Hands the settings page's result to the story page by hand, as the test starts that page
		// itself.
		shadowOf(detail).receiveResult(intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
	}

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private ScheduledAlarm storyAlarm() {
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			// The story timer's alarm is told from other scheduled alarms only by its intent's
			// action.
			if ("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private int[] lamp() {
		return new int[] { phone.lamp.red, phone.lamp.green, phone.lamp.blue, phone.lamp.bright };
	}

	/** what the phone's speaker plays */
	private MediaPlayer player() {
		return ReflectionHelpers.getField(service(phone.alarmBinder), "mPlayer");
	}

	/** Downloads The Night Train and plays it to its end from its page, then goes back to the list. */
	private void playedStory() throws Exception {
		storiesTab();
		download(3);
		openStory(3).findViewById(R.id.page_ghost_story_detail_back).performClick();
		listen(60000);
	}

	/** WeChat, sent the share, answers with this code; the toast the app shows then. */
	private String shareReply(int code) throws Exception {
		// The WeChat factory replies with this code: 0 success, -1 fail, -2 cancel, as the tests
		// below expect.
		com.tencent.mm.sdk.openapi.WXAPIFactory.replyCode = code;
		settle(0);
		// Opens the page the reply started, which shows the toast.
		open(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The story plays on for millis on the phone's clock, until AlarmService's progress thread next reports it. */
	private void listen(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// Gives the progress thread real time to run after the clock jump, before its posts are
		// idled.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		int heard = progressReports;
		// Waits for the next MEDIA_PLAY_PROGRESS broadcast, checking 60 times every 50 ms, so for
		// about 3 s at most. It then goes on whether or not one came, and only checks that the
		// count changed.
		for (int t = 0; t < 60 && progressReports == heard; t++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		settle(0);
	}

	/** The name shown on a row of the story list. */
	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.item_ghost_story_name)).getText().toString();
	}

	/** A finger taps the row where this view of it shows. */
	private static void tap(View row, int id) {
		int[] at = new int[2], spot = new int[2];
		View view = row.findViewById(id);
		row.getLocationInWindow(at);
		view.getLocationInWindow(spot);
		// Point at the view's centre, relative to the row. For example, a view at window x 300 and
		// 40 wide, in a row at x 0, gives x = 320.
		float x = spot[0] - at[0] + view.getWidth() / 2f, y = spot[1] - at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Sent to the row rather than the view, so the row's own touch handling decides what the
		// tap hits.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The band is touched (1 short, 2 long), as PageHome passes its touch on. */
	private void band(int type) throws Exception {
		BroadcastSender.send(app, "com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH", "type", type);
		listen(0);
	}

	/** A finger pulls the list down from its top. */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// All at time t and x 100: down at y 10, move to y 150, up at y 300, far enough to trigger
		// a refresh.
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_UP, 300 } }) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Lets the phone's clock run, then waits for the app's threads (server calls, downloads, lamp effects, icons). */
	private void settle(long millis) throws Exception {
		// Moves the main looper's clock on in 100 ms steps, with 5 ms of real time between them so
		// background threads can post their results. For example, settle(500) makes five steps.
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		Object alarm = service(phone.alarmBinder), ble = service(phone.bleBinder);
		ExecutorService icons = ReflectionHelpers.getField(ImageLoader.getInstance(), "executor");
		// Repeats until three checks in a row find every executor idle, since one task finishing
		// can queue the next (a server reply starting a download, a download starting a lamp
		// effect). A single idle check could land in that gap.
		for (int quiet = 0; quiet < 3;) {
			// Blocks until the image loader's executor has run this empty task, so icon work
			// queued before it has at least started.
			icons.submit(() -> { }).get();
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy(ReflectionHelpers.getField(alarm, "mFullTaskExecutor")) || busy(ReflectionHelpers.getField(ble, "mFullTaskExecutor"))
					|| busy(ReflectionHelpers.getField(ApiClient.getInstance(), "executor")) || busy(AppSession.getInstance().getExecutor()) ? 0 : quiet + 1;
		}
	}

	/** the service whose binder this is */
	private static Object service(IBinder binder) {
		// The binder's field that refers to its enclosing service.
		return ReflectionHelpers.getField(binder, "this$0");
	}

	private static boolean busy(Object executor) {
		// Busy while any task runs or waits in the queue.
		return ((ThreadPoolExecutor) executor).getActiveCount() > 0 || !((ThreadPoolExecutor) executor).getQueue().isEmpty();
	}
}
