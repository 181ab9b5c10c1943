/*
 * Follows a first start from the splash screen through the intro to the home screen, passing each
 * started intent to the next activity by hand. It then checks that the home screen connected the
 * Phone rule's lamp and stored its address.
 */
package com.yy.bluetooth.le.wakeuplight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;

import java.time.Duration;

import lamp.YeelightBlue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start goes from the splash through the intro to the home screen, which finds and connects the lamp. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Rule
	public Phone phone = new Phone();

	@Test
	public void firstStartReachesHomeThroughTheIntroAndConnectsTheLamp() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(PageWelcome.class).setup();
		// The splash waits on the main looper before starting the intro, so 1.5 s of looper time
		// are run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent intro = shadowOf(app).getNextStartedActivity();
		assertEquals(PageIntro.class.getName(), intro.getComponent().getClassName());
		Robolectric.buildActivity(PageIntro.class, intro).setup().get().findViewById(R.id.page_intro_start_btn).performClick();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(PageHome.class.getName(), home.getComponent().getClassName());

		PageHome page = Robolectric.buildActivity(PageHome.class, home).setup().get();
		// One second of looper time lets the home screen scan for the lamp and connect it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertTrue(phone.lamp.isConnected());
		assertEquals("connected", page.getBleState());
		// The stored device address comes from the simulated lamp, so later starts know which lamp
		// to use.
		assertEquals(YeelightBlue.ADDRESS, SettingsPrefs.getDeviceAddress());
		assertEquals(app.getString(R.string.light_state_connected), ((TextView) page.findViewById(R.id.page_wakeup_light_state)).getText());
	}
}
