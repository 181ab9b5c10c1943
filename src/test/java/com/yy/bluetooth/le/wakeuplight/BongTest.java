/*
 * Drives PageHome with a package named com.ginshell.bong installed, so that after the lamp
 * connects the app offers the band in two dialogs, which the test accepts. It then touches the
 * band through BongManager and checks the guide, the pop-dialog count and the toast each touch
 * leaves. It also checks the lamp's brightness, the sleep page a long touch starts, and the
 * answers on other tabs. The waitFor and touch helpers advance the main looper's clock so that
 * posted work and timed animations run between steps.
 */
package com.yy.bluetooth.le.wakeuplight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import cn.bong.android.sdk.BongManager;

import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** With the Bong app on the phone, the band's touches reach the home screen's tabs, and its tutorial runs. */
@RunWith(RobolectricTestRunner.class)
public class BongTest {

	/**
	 * The rule supplies the lamp whose connection and brightness the test reads through
	 * phone.lamp.
	 */
	@Rule
	public Phone phone = new Phone();

	private final Application app = RuntimeEnvironment.getApplication();

	/** Lets the phone's clock run in steps of 100 ms, for 20 s at least in real time (the tutorial's animation thread), until done holds. */
	private static void waitFor(BooleanSupplier done) throws Exception {
		// The loop runs at least 300 rounds and at least until 20 s of wall time have passed,
		// whichever comes later, but leaves as soon as done holds; 300 rounds move the looper
		// clock at least 30 s.
		long end = System.currentTimeMillis() + 20000;
		for (int i = 0; !done.getAsBoolean() && (i < 300 || System.currentTimeMillis() < end); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Fails the test if the condition never held within the time allowed.
		assertTrue(done.getAsBoolean());
	}

	/** The band is touched; the screens show what they did with it. */
	private String touch(boolean longTouch) throws Exception {
		// The 500 ms of looper time let the app react and show its toast; the latest toast is what
		// the method returns.
		BongManager.touch(longTouch);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theBandsTouchesReachTheTabsAndItsTutorialRuns() throws Exception {
		PackageInfo bong = new PackageInfo();
		bong.packageName = "com.ginshell.bong";
		// Registering the package with the shadow package manager makes it appear installed to the
		// app.
		shadowOf(app.getPackageManager()).installPackage(bong);
		SettingsPrefs.setHadIntro(true);
		ActivityController<PageHome> controller = Robolectric.buildActivity(PageHome.class).setup();
		PageHome home = controller.get();
		// Both conditions are needed because the first AlertDialog can come up before the lamp
		// connects; its positive button leads to the app's offer dialog.
		waitFor(() -> phone.lamp.isConnected() && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView offer = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_msg);
		assertEquals(app.getString(R.string.bong_dialog_message), offer.getText());
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The first touch after the offer is confirmed brings up the guide, which is waited for
		// rather than toasted.
		BongManager.touch(false);
		waitFor(() -> home.findViewById(R.id.frag_bong_guide_tip_short_yes).isShown());
		assertEquals(100, SettingsPrefs.getPopBongDialogCount());
		home.findViewById(R.id.frag_bong_guide_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.findViewById(R.id.frag_bong_guide_close).isShown());

		// Index 3 of the stored colour is the brightness: the first short touch sets the lamp to
		// it, the second sets it to 0.
		int bright = SettingsPrefs.getLastColor()[3];
		assertEquals(app.getString(R.string.bong_short_touch), touch(false));
		assertEquals(bright, phone.lamp.bright);
		assertEquals(app.getString(R.string.bong_short_touch), touch(false));
		assertEquals(0, phone.lamp.bright);
		assertEquals(app.getString(R.string.bong_long_touch), touch(true));
		// The long touch must have started PageSleep, whose intent the shadow application keeps.
		Intent sleep = shadowOf(app).getNextStartedActivity();
		assertEquals(PageSleep.class.getName(), sleep.getComponent().getClassName());

		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.page_home_tab);
		// Child 2 of the tab bar still answers short and long touches with the same toasts.
		tabs.getChildAt(2).performClick();
		assertEquals(app.getString(R.string.bong_short_touch), touch(false));
		assertEquals(app.getString(R.string.bong_long_touch), touch(true));
		tabs.getChildAt(3).performClick();
		home.findViewById(R.id.page_ghost_story_enter).performClick();
		// On the Stories tab, once entered, a short touch shows the download hint instead.
		assertEquals(app.getString(R.string.bong_play_story_download_hint), touch(false));
		tabs.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the phone plays the Delight tab's opening video to its end
		shadowOf((VideoView) home.findViewById(R.id.page_delight_video)).getOnCompletionListener().onCompletion(null);
		// Two seconds of looper time let the Delight tab show its main view after the video.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(home.findViewById(R.id.page_delight_main).isShown());
		assertEquals(app.getString(R.string.bong_long_touch), touch(true));
		home.onBackPressed();
		// Back press and full teardown end the activity before the next test.
		controller.pause().stop().destroy();
	}
}
