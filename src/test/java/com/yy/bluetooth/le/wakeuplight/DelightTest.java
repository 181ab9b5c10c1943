/*
 * Exercises PageHome's Delight tab through its music mode, voice mode and music list pages. A fake
 * microphone, installed before each test, produces a 440 Hz sine whose peak is the loudness field,
 * paced like a real 8000 Hz source. A fake accelerometer lets shake step the music through its
 * stages. The run and await helpers sleep real time while advancing the main looper, so the app's
 * background tasks and its posted UI work keep pace. Private state such as the tab's player and
 * listening tasks is read with ReflectionHelpers. Tests assert the lamp's colour and brightness
 * through the Phone rule.
 */
package com.yy.bluetooth.le.wakeuplight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;
import com.yy.bluetooth.le.wakeuplight.widget.WidgetMic;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The Delight tab's music and voice modes and its music list, as the user reaches them from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DelightTest {

	/**
	 * The rule's lamp is what assertLamp and the pulse sampling read.
	 */
	@Rule
	public Phone phone = new Phone();

	private final Application app = RuntimeEnvironment.getApplication();

	/** the room as the microphone hears it: the peak of a 440 Hz tone, 0 for silence */
	private volatile int loudness;

	/**
	 * Created and registered before each test; shake sends its events from this sensor.
	 */
	private Sensor accelerometer;

	/**
	 * Null until a test or openDelightTab builds the activity; leave tears it down only when set.
	 */
	private ActivityController<PageHome> home;

	/** The phone's part: a microphone delivering 8000 samples a second as a real one does (none once stopped), and an accelerometer. */
	@Before
	public void microphoneAndAccelerometer() {
		// Each AudioRecord gets its own source, so its sample counter, and so the wave's phase,
		// starts at 0.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			// Index of the next sample; kept across reads so the wave stays continuous between
			// buffers.
			private long sample;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// the samples take their time to come, whether the reading thread is interrupted or not
				for (long end = System.nanoTime() + Math.max(1, size / 8) * 1000000L; System.nanoTime() < end;) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
				// Once recording has stopped the read returns no samples.
				if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					return 0;
				}
				for (int i = 0; i < size; i++) {
					// The value is loudness·sin(2π·440·n/8000), so its peak is loudness; with
					// 20000, the largest the tests use, it stays within a short.
					buffer[offset + i] = (short) (loudness * Math.sin(2 * Math.PI * 440 * sample++ / 8000));
				}
				return size;
			}
		});
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Adding the sensor to the shadow SensorManager lets the app find and listen to it.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	/** The user leaves the app: the home screen pauses, tells its tabs, and goes a moment later. */
	@After
	public void leave() throws Exception {
		if (home != null) {
			// Finishing before pausing lets the pause run as the app leaving; the 300 ms let the
			// tabs react before stop and destroy.
			home.get().finish();
			home.pause();
			run(300);
			home.stop().destroy();
		}
		// Removes the fake source so it does not carry into other tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void musicModePlaysTheStagesWithTheirLightAndTheClimaxPulsesToTheSound() throws Exception {
		PageHome page = openDelightTab();
		ShadowVideoView splash = shadowOf((VideoView) page.findViewById(R.id.page_delight_video));
		assertEquals(ShadowVideoView.START, splash.getCurrentVideoState());
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.startrail, splash.getVideoURIString());
		// The video is ended by calling its completion listener directly, since nothing plays it
		// in the test.
		splash.getOnCompletionListener().onCompletion(null);
		assertTrue(page.findViewById(R.id.page_delight_intro).isShown());
		page.findViewById(R.id.page_delight_enter).performClick();
		run(300);
		assertFalse(page.findViewById(R.id.page_delight_intro).isShown());
		page.findViewById(R.id.page_delight_music).performClick();
		// Sound is present before the 2.5 s of running, so the spectrum task has samples to draw.
		loudness = 3000;
		run(2500);

		MediaPlayer player = ReflectionHelpers.getField(tab(page), "player");
		assertTrue(player.isPlaying());
		assertEquals(app.getString(R.string.delight_music_one), text(page, R.id.page_delight_music_name));
		assertEquals(app.getString(R.string.delight_music_list_foreplay), text(page, R.id.page_delight_stage_txt));
		// The prefix accepts any time from 29:50 to 29:59, leaving slack for thread timing.
		assertTrue(text(page, R.id.page_delight_stage_time), text(page, R.id.page_delight_stage_time).startsWith("(29:5"));
		assertLamp(238, 45, 0, 30);
		assertNotNull(((ImageView) page.findViewById(R.id.page_delight_wave_grid)).getDrawable());
		// Tapping music again must replace spectrumTask with a new running one.
		assertTappedAgainEndsTheOldTask(page, R.id.page_delight_music, "spectrumTask");

		// The first shake moves to the climax stage and its second track.
		shake();
		Set<String> pulses = new HashSet<>();
		// Samples the lamp every 100 ms for 4 s, keeping each distinct red, green, blue and
		// brightness combination.
		for (int i = 0; i < 40; i++) {
			run(100);
			pulses.add(phone.lamp.red + "," + phone.lamp.green + "," + phone.lamp.blue + "," + phone.lamp.bright);
		}
		assertEquals(app.getString(R.string.delight_music_two), text(page, R.id.page_delight_music_name));
		assertEquals(app.getString(R.string.delight_music_list_climax), text(page, R.id.page_delight_stage_txt));
		// The lamp must have gone fully off at least once; the message lists every state seen.
		assertTrue(pulses.toString(), pulses.remove("0,0,0,0"));
		// Besides off, at least one of the three pulse colours at brightness 30 must have shown.
		pulses.retainAll(Arrays.asList("0,0,255,30", "255,255,0,30", "255,0,0,30"));
		assertFalse(pulses.isEmpty());

		// The second shake moves on to the followup stage and its colour.
		shake();
		run(500);
		assertEquals(app.getString(R.string.delight_music_list_followup), text(page, R.id.page_delight_stage_txt));
		assertLamp(200, 190, 0, 30);
	}

	@Test
	public void voiceModeDrivesTheMicAndFromFortyUpTheLampFollowsTheRoom() throws Exception {
		// With the intro marked as had, the test does not tap the intro's enter button as the
		// music test does.
		SettingsPrefs.setHadIntro(true);
		PageHome page = openDelightTab();
		shadowOf((VideoView) page.findViewById(R.id.page_delight_video)).getOnCompletionListener().onCompletion(null);
		run(500);
		assertLamp(238, 45, 0, 30);
		page.findViewById(R.id.page_delight_voice).performClick();
		WidgetMic mic = (WidgetMic) page.findViewById(R.id.page_delight_mic);
		loudness = 50;
		run(1500);
		assertTrue(mic.isShown());
		// With loudness 50 the mic widget's amplitude must read 31, within 1, and the lamp keep
		// the stage colour.
		assertEquals(31, (float) ReflectionHelpers.getField(mic, "amplitude"), 1);
		assertLamp(238, 45, 0, 30);
		loudness = 250;
		run(1500);
		assertEquals(45, (float) ReflectionHelpers.getField(mic, "amplitude"), 1);
		// With loudness 250 the amplitude reaches 45, within 1, and the lamp's blue turns to 150.
		assertLamp(238, 45, 150, 30);
		assertTappedAgainEndsTheOldTask(page, R.id.page_delight_voice, "amplitudeTask");
		loudness = 20000;
		run(1500);
		// A peak of 20000 drives the lamp to blue 250 alone.
		assertLamp(0, 0, 250, 30);
	}

	@Test
	public void delightMusicIsSyncedListedPlayedDownloadedAndDeleted() throws Exception {
		// An empty file and a stored climax row pointing at it stand for music the sync must
		// remove.
		File gone = new File(app.getExternalFilesDir(null), "song/gone.mp3");
		gone.getParentFile().mkdirs();
		gone.createNewFile();
		DelightMusic vanished = new DelightMusic();
		vanished.musicId = 9;
		vanished.type = "climax";
		vanished.musicName = "Withdrawn";
		vanished.musicStorePath = gone.getPath();
		DatabaseManager db = DatabaseManager.getInstance();
		db.saveDelightMusic(vanished);
		SettingsPrefs.setHadIntro(true);
		home = Robolectric.buildActivity(PageHome.class).setup();
		// The sync must leave three rows and delete the file, within await's 20 s.
		await(() -> db.getAllDelightMusic().size() == 3 && !gone.exists());
		PageHome page = openDelightTab();
		shadowOf((VideoView) page.findViewById(R.id.page_delight_video)).getOnCompletionListener().onCompletion(null);
		run(500);
		page.findViewById(R.id.page_delight_music_state).performClick();
		PageDelightMusic list = (PageDelightMusic) open();
		ListView rows = (ListView) list.findViewById(R.id.page_delight_music_list);
		List<String> names = new ArrayList<>();
		// Rows with a null name are stage headers, listed as the bracketed type.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			DelightMusic music = (DelightMusic) rows.getAdapter().getItem(i);
			names.add(music.musicName == null ? "[" + music.type + "]" : music.musicName);
		}
		assertEquals(Arrays.asList("[foreplay]", app.getString(R.string.delight_music_one), "Slow Dance", "[climax]",
				app.getString(R.string.delight_music_two), "Heartbeat", "[followup]", app.getString(R.string.delight_music_three), "Afterglow"), names);

		// Tapping a row not yet stored asks to download it; confirming stores one track.
		row(rows, "Slow Dance").performClick();
		confirm();
		await(() -> db.getStoredDelightMusic().size() == 1);
		String path = db.getStoredDelightMusic().get(0).musicStorePath;
		assertTrue(new File(path).isFile());
		boolean progress = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// A missing progress extra reads as 0, so only a broadcast with progress 100 counts.
			progress |= sent.getAction().endsWith("MEDIA_DOWNLOAD_PROGRESS") && sent.getIntExtra("progress", 0) == 100;
		}
		assertTrue(progress);

		// Successive taps on the stored row play, pause and play again.
		row(rows, "Slow Dance").performClick();
		run(300);
		MediaPlayer player = ReflectionHelpers.getField(tab(page), "player");
		assertEquals("Slow Dance", text(page, R.id.page_delight_music_name));
		assertTrue(player.isPlaying());
		row(rows, "Slow Dance").performClick();
		run(300);
		assertFalse(player.isPlaying());
		row(rows, "Slow Dance").performClick();
		run(300);
		assertTrue(player.isPlaying());

		list.findViewById(R.id.page_delight_music_delete).performClick();
		// The delete button starts PageDeleteDelightMusic, built here from its intent.
		PageDeleteDelightMusic delete = (PageDeleteDelightMusic) open();
		run(500);
		ListView stored = (ListView) delete.findViewById(R.id.page_delight_delete_music_list);
		assertEquals(1, stored.getAdapter().getCount());
		stored.getChildAt(0).performClick();
		confirm();
		run(500);
		assertFalse(new File(path).exists());
		assertTrue(db.getStoredDelightMusic().isEmpty());
		// With the track deleted, the tab goes back to the first built-in track and the delete
		// list is empty.
		assertEquals(app.getString(R.string.delight_music_one), text(page, R.id.page_delight_music_name));
		assertEquals(0, stored.getAdapter().getCount());
	}

	/** Starts the home screen if not yet started, waits for the lamp, and taps the Delight tab. */
	private PageHome openDelightTab() throws Exception {
		// Reuses an activity the test already built, so the sync test's home is not created twice.
		if (home == null) {
			home = Robolectric.buildActivity(PageHome.class).setup();
		}
		await(() -> phone.lamp.isConnected());
		((ViewGroup) home.get().findViewById(R.id.page_home_tab)).getChildAt(0).performClick();
		run(300);
		return home.get();
	}

	/** The page the shown one started, as the phone brings it up. */
	private Activity open() throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The class named in the intent is started with that intent; asSubclass throws if it is
		// not an Activity.
		Activity page = (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		run(300);
		return page;
	}

	/** Answers the dialog the click brought up with its confirm button. */
	private static void confirm() throws Exception {
		// Gives the dialog 100 ms to appear before its confirm button is looked up.
		run(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_confirm).performClick();
	}

	private static View row(ListView rows, String name) throws Exception {
		run(100);
		// Only rows laid out as children are searched, so the row must be on screen.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.item_delight_music_name)).getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The mode's button tapped again: the listening task it started before ends, and the new one goes on. */
	private void assertTappedAgainEndsTheOldTask(PageHome page, int button, String task) throws Exception {
		AsyncTask<?, ?, ?> old = ReflectionHelpers.getField(tab(page), task);
		page.findViewById(button).performClick();
		run(1000);
		// The old task must have finished within a second, and the field now holds a running one.
		assertEquals(AsyncTask.Status.FINISHED, old.getStatus());
		assertEquals(AsyncTask.Status.RUNNING, ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(tab(page), task)).getStatus());
	}

	private Fragment tab(PageHome page) {
		// FragmentPagerAdapter tags its fragments as "android:switcher:", view id, ":", position;
		// position 0 is the Delight fragment.
		return page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.page_home_main + ":0");
	}

	private void shake() {
		// A reading of 30 on the z axis is the shake the app responds to.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 30 }).build());
	}

	private static String text(PageHome page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private void assertLamp(int red, int green, int blue, int bright) {
		// Compared as one string so a failure shows all four values together.
		assertEquals(red + "," + green + "," + blue + "," + bright,
				phone.lamp.red + "," + phone.lamp.green + "," + phone.lamp.blue + "," + phone.lamp.bright);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 100 ms, 20 s in all, then fails if the condition still does not
		// hold.
		for (int t = 0; t < 20000 && !done.getAsBoolean(); t += 100) {
			run(100);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets the app's threads run for this long while the main looper's clock keeps pace. */
	private static void run(long millis) throws InterruptedException {
		// Steps of 50 ms, so run(300) is six steps, a value not a multiple of 50 rounds up, and 0
		// does nothing.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
