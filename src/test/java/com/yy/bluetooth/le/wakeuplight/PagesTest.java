/*
 * Checks pages reached from the settings page, plus the debug screen, by tapping a view and then
 * building whatever activity that tap asked Robolectric to start. `open` takes the intent the
 * shadow application recorded, checks its target class, and sets up that activity with it, so each
 * tap is followed by exactly one `open`. The `Phone` rule provides the services, lamp and server
 * the pages bind to. The equaliser test swaps in `PhoneEqualizer`, so band levels can be read
 * while the debug screen is built.
 */
package com.yy.bluetooth.le.wakeuplight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The help tour, the links to the shop and the about page from the settings page; the debug screen. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/**
	 * Before each test this starts BleService and AlarmService, puts the lamp in range and starts
	 * the server; after it, it waits out background work and clears the app's singletons.
	 */
	@Rule
	public Phone phone = new Phone();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Consumes the next recorded start, so a tap that started nothing fails here with a null
	 * intent rather than later; setup() takes the activity through create, start and resume with
	 * the intent's extras.
	 */
	private Activity open(Class<? extends Activity> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The settings icon on the home screen. */
	private Activity settings() {
		// A home page built without an intent; tapping its settings icon records the start of
		// PageSetting, which open then consumes.
		Robolectric.buildActivity(PageHome.class).setup().get().findViewById(R.id.page_home_setting).performClick();
		return open(PageSetting.class);
	}

	private void assertBrowserOpens(String url) {
		// No browser runs here, so opening a link means an ACTION_VIEW intent whose data string is
		// the expected URL.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void helpOpensTheTourWithItsBackButton() {
		settings().findViewById(R.id.page_setting_help).performClick();
		Activity tour = open(PageIntro.class);
		// Reached from help, the tour shows its title bar and hides the start button that the
		// first launch shows.
		assertTrue(tour.findViewById(R.id.page_intro_title_bar).isShown());
		assertFalse(tour.findViewById(R.id.page_intro_start_btn).isShown());
		// The tour's back button carries the settings page's back id, and tapping it finishes the
		// tour.
		tour.findViewById(R.id.page_setting_back).performClick();
		assertTrue(tour.isFinishing());
	}

	@Test
	public void buyAndTheWebsiteOpenTheBrowser() {
		Activity setting = settings();
		setting.findViewById(R.id.page_setting_buy).performClick();
		assertBrowserOpens("http://store.example/item");
		setting.findViewById(R.id.page_setting_about).performClick();
		open(PageAbout.class).findViewById(R.id.page_about_website).performClick();
		assertBrowserOpens("http://www.lightvendor.example");
	}

	@Test
	public void aboutShowsTheVersionAndCopiesTheAccounts() {
		settings().findViewById(R.id.page_setting_about).performClick();
		Activity about = open(PageAbout.class);
		// The expected text is the version string resource with "1.0" filled in, read from the
		// same resources the page uses.
		assertEquals(app.getString(R.string.about_version, "1.0"), ((TextView) about.findViewById(R.id.page_about_version)).getText());
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

		about.findViewById(R.id.page_about_weibo).performClick();
		// Each account tap puts its name on the system clipboard; only the first item of the
		// primary clip is checked.
		assertEquals(app.getString(R.string.about_weibo_name), clipboard.getPrimaryClip().getItemAt(0).getText());
		// The latest dialog is the DialogTxt that the weibo tap just opened, confirming the copy.
		DialogTxt dialog = (DialogTxt) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.about_copy_account_weibo), ((TextView) dialog.findViewById(R.id.dlg_txt_msg)).getText());
		about.findViewById(R.id.page_about_contract).performClick();
		assertEquals(app.getString(R.string.about_contract_us_account), clipboard.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	@Config(shadows = PhoneEqualizer.class)
	public void theDebugScreenHasASeekBarPerEqualiserBand() {
		// Built straight from an explicit intent, since nothing in these tests taps through to the
		// debug screen.
		Activity page = Robolectric.buildActivity(PageTest.class, new Intent(app, PageTest.class)).setup().get();
		LinearLayout eq = (LinearLayout) page.findViewById(R.id.page_test_eq);
		int bars = 0;
		for (int i = 0; i < eq.getChildCount(); i++) {
			// A band's row is counted as a nested LinearLayout whose second child is a SeekBar;
			// other children of the container are skipped.
			if (eq.getChildAt(i) instanceof LinearLayout && ((LinearLayout) eq.getChildAt(i)).getChildAt(1) instanceof SeekBar) {
				bars++;
			}
		}
		// A second Equalizer under the same shadow reports the band count; requiring more than
		// zero keeps the test from passing with no rows and no bands.
		int bands = new Equalizer(0, 0).getNumberOfBands();
		assertTrue(bands > 0);
		assertEquals(bands, bars);
	}

	/** On a phone without the debug screen's test track, the screen opens and closes. */
	@Test
	public void theDebugScreenClosesWithoutItsTestTrack() throws Exception {
		// Any MediaPlayer given this path as its source throws FileNotFoundException, as if the
		// track were missing from the phone.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/storage/sdcard0/WakeUpLight/test/Celebration.mp3"), new FileNotFoundException());
		ActivityController<PageTest> page = Robolectric.buildActivity(PageTest.class, new Intent(app, PageTest.class)).setup();
		page.get().finish();
		// finish() alone does not run the lifecycle here, so pause, stop and destroy are driven by
		// hand before checking the activity is destroyed.
		page.pause().stop().destroy();
		assertTrue(page.get().isDestroyed());
	}
}
