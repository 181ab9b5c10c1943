package com.yy.bluetooth.le.wakeuplight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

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

/**
 * Starts the app as a user would, from the launcher icon, on Robolectric as the phone with the lamp
 * and the maker's server stand-ins: a first start (through the intro) and a later one. Prints each
 * page it reaches, the tabs, the lamp's state and what the server's checks brought, and saves the
 * home screen to target/launch.png. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	@Rule
	public Phone phone = new Phone();

	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<? extends Activity> shown;

	@Test
	public void start() throws Exception {
		// Each call takes the next started service in order, so the two names come out in the
		// order the application started them.
		System.out.println("LightApplication started " + shadowOf(app).getNextStartedService().getComponent().getShortClassName()
				+ " and " + shadowOf(app).getNextStartedService().getComponent().getShortClassName());
		System.out.println("-- first start");
		Activity page = launch();
		if (page instanceof PageIntro) {
			System.out.println("tap: " + ((TextView) page.findViewById(R.id.page_intro_start_btn)).getText());
			page.findViewById(R.id.page_intro_start_btn).performClick();
			page = next();
		}
		home((PageHome) page);
		System.out.println("tap: back");
		// Leaving home may start a page or none; next() destroys the finishing home either way.
		page.onBackPressed();
		next();
		idle(500);
		lamp();
		System.out.println("-- later start");
		PageHome home = (PageHome) launch();
		home(home);
		// The frame of the last 100 ms step is the home screen as it looks now.
		Bitmap bitmap = idle(100);
		try (OutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("home screen saved to target/launch.png");
	}

	/** Taps the app's icon: the launcher's activity, then the page its 1.5 s splash opens. */
	private Activity launch() throws Exception {
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		idle(1500);
		return next();
	}

	/** As the phone does: the page the shown one started comes up, and a finished page goes. */
	private Activity next() throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<? extends Activity> last = shown;
		// As on Android, a finishing page pauses before the next one opens and stops and is
		// destroyed after it.
		if (last != null && last.get().isFinishing()) {
			last.pause();
		}
		if (intent != null) {
			open(intent);
		}
		if (last != null && last.get().isFinishing()) {
			last.stop().destroy();
		}
		// If nothing was started, this is still the last page, possibly a finishing one.
		return shown.get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		// The page's class comes from the intent's component, so every intent given here must name
		// one.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		shown = Robolectric.buildActivity(type, intent).setup();
		System.out.println("page: " + type.getSimpleName());
	}

	/** Waits for the lamp and the server, taps through the four tabs back to Sleep, and prints what it sees. */
	private void home(PageHome home) throws Exception {
		idle(3000);
		// Accepting every shown alert lets the tabs be reached; the title and button are printed
		// first.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " -> "
						+ ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText());
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.page_home_tab);
		// Visits all four tabs and ends on index 1, the Sleep tab.
		for (int i : new int[] { 1, 0, 2, 3, 1 }) {
			tabs.getChildAt(i).performClick();
			idle(500);
			// FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position.
			Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.page_home_main + ":" + i);
			System.out.println("tab " + ((TextView) tabs.getChildAt(i)).getText() + ": " + tab.getClass().getSimpleName()
					+ (tab.getView().isShown() ? " shown" : " not shown"));
		}
		View guide = home.findViewById(R.id.page_home_shadow);
		if (guide.isShown()) {
			System.out.println("tap: the guide over the Colour tab");
			guide.performClick();
		}
		TextView state = (TextView) home.findViewById(R.id.page_wakeup_light_state);
		ImageView setting = (ImageView) home.findViewById(R.id.page_home_setting);
		// Drawables from the same resource share their constant state, which tells which icon is
		// set.
		boolean connected = setting.getDrawable().getConstantState() == app.getDrawable(R.drawable.icon_connected_light).getConstantState();
		System.out.println("settings icon: " + (connected ? "lamp connected" : "no lamp"));
		System.out.println("Sleep tab light state: " + state.getText() + (state.isShown() ? "" : " (hidden)")
				+ (home.findViewById(R.id.page_wakeup_light_shake).isShown() ? ", shake tip shown" : ""));
		lamp();
		DatabaseManager db = DatabaseManager.getInstance();
		System.out.println("kept from the server: " + db.getMediaByAlbum("002").size() + " stories, " + db.getAllDelightMusic().size()
				+ " Delight tracks, coupon " + (db.getCoupon() == null ? "none" : db.getCoupon().code));
	}

	private void lamp() {
		System.out.println("lamp: " + (phone.lamp.isConnected() ? "connected" : "not connected") + ", colour " + phone.lamp.red + ","
				+ phone.lamp.green + "," + phone.lamp.blue + " bright " + phone.lamp.bright + (phone.lamp.gradual ? ", gradual" : ", immediate")
				+ ", timer " + phone.lamp.delayMinutes + " min");
	}

	/** Lets the phone's clock run: the main looper's posted work, the server's replies as they come, and the screen's frames. */
	private Bitmap idle(long millis) throws Exception {
		View screen = shown.get().getWindow().getDecorView();
		// The frame takes the decor view's size; a page not yet laid out has zero size, which
		// createBitmap rejects.
		Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Steps of 100 ms, so a millis that isn't a multiple rounds up: idle(150) runs 200 ms.
		for (long t = 0; t < millis; t += 100) {
			// Real sleeps let the server's replies arrive on the app's own threads between looper
			// steps.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			screen.draw(new Canvas(frame));
		}
		return frame;
	}
}
