/*
 * Tests what the home screen shows from the server's replies: the discount offer and its coupon,
 * the stored coupon, update offers, the piracy alert, and the upload of usage logs. Most tests use
 * the server from the `Phone` rule. `serve` replaces it with a local HttpServer that gives one
 * fixed reply to every request, by overriding the API URL property. Replies arrive on background
 * threads, so `waitFor` alternates short real sleeps with 100 ms advances of the main looper until
 * a condition holds. Pages are built directly or from the intent a tap recorded, as on a phone.
 */
package com.yy.bluetooth.le.wakeuplight;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.Coupon;
import com.yy.bluetooth.le.wakeuplight.model.ResponseResult;
import com.yy.bluetooth.le.wakeuplight.statistics.ActionLog;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the maker's server brings to the home screen, and the usage log the app sends it. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/** A phone with an IMEI, which the app reads as it starts (Robolectric's phone has none). */
	public static class PhoneWithImei extends LightApplication {
		@Override
		public void onCreate() {
			// The device id is set before super.onCreate, because the app reads it while starting.
			shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setDeviceId("867530912345678");
			super.onCreate();
		}
	}

	/**
	 * Supplies the lamp, the default server and the bound services; its after() clears the API URL
	 * property, which also covers any override from serve.
	 */
	@Rule
	public Phone phone = new Phone();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by serve; null when a test uses the Phone rule's server.
	 */
	private HttpServer own;

	@After
	public void stopOwnServer() {
		// Stops with no delay; runs after each test, including one that failed.
		if (own != null) {
			own.stop(0);
		}
	}

	/** Lets the phone's clock run in steps of 100 ms while the server's replies come (for 20 s at least in real time), until done holds. */
	private static void waitFor(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Stops only when done holds, or when both 300 steps and 20 s of real time have passed;
		// since a step sleeps 10 ms, the real-time bound usually governs.
		for (int i = 0; !done.getAsBoolean() && (i < 300 || System.currentTimeMillis() < end); i++) {
			step();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void step() throws Exception {
		// The real sleep gives the app's worker threads and the HTTP server time to run; the
		// looper advance then delivers whatever they posted to the main thread.
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Three seconds for whatever else is under way. */
	private static void settle() throws Exception {
		// 30 steps of 100 ms make 3 s of phone time.
		for (int i = 0; i < 30; i++) {
			step();
		}
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Consumes the recorded start and returns it, so the caller can build the page with the same
	 * extras.
	 */
	private Intent nextPage(Class<?> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void assertBrowserOpens(String url) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	/** The maker's server as this test needs it: every request gets this reply; counts what it answered. */
	private AtomicInteger serve(String reply) throws Exception {
		AtomicInteger answered = new AtomicInteger();
		// Port 0 lets the system choose a free loopback port; a backlog of 0 takes the system
		// default.
		own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		own.createContext("/", exchange -> {
			byte[] body = reply.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// The count goes up only after the reply is sent, so it counts completed answers.
			answered.incrementAndGet();
		});
		own.start();
		// Points the app at this server instead of the Phone rule's, for the rest of the test.
		System.setProperty("lightapp.api.url", "http://127.0.0.1:" + own.getAddress().getPort());
		return answered;
	}

	private static String today(int days) {
		// The day offset is multiplied by a long, so the sum cannot overflow int; for example, -1
		// gives yesterday's date in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	private static String validity(Coupon coupon) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		// The expected validity text: start and end dates as yyyy.MM.dd, joined by the same
		// separator the page uses.
		return format.format(new Date(coupon.startTime)) + "——" + format.format(new Date(coupon.endTime));
	}

	/** The home screen's discount offer, once it shows. */
	private static View discountOffer(PageHome home) throws Exception {
		View offer = home.findViewById(R.id.page_home_frag_main);
		// The button may not exist yet, so the null check comes before isShown.
		waitFor(() -> offer.findViewById(R.id.frag_discount_btn) != null && offer.findViewById(R.id.frag_discount_btn).isShown());
		return offer;
	}

	/** Claims the offer's coupon with a phone and name, until the coupon shows. */
	private static void claim(View offer) throws Exception {
		((TextView) offer.findViewById(R.id.frag_discount_contact_phone)).setText("13800138000");
		((TextView) offer.findViewById(R.id.frag_discount_contact_name)).setText("Li Lei");
		offer.findViewById(R.id.frag_discount_btn).performClick();
		// A claim is complete once the result view shows.
		waitFor(() -> offer.findViewById(R.id.frag_discount_result).isShown());
	}

	@Test
	public void withNoLampFoundTheDiscountOfferGivesACoupon() throws Exception {
		// With the lamp off, the home screen finds no lamp.
		phone.lamp.switchOff();
		PageHome home = Robolectric.buildActivity(PageHome.class).setup().get();
		View offer = discountOffer(home);
		assertEquals("Yeelight Blu", text(offer, R.id.frag_discount_intro_model));
		assertEquals(app.getString(R.string.discount_intro_reward, 85), text(offer, R.id.frag_discount_intro_reward));

		// This first tap comes before any phone number is entered; the next tap, with a 10-digit
		// number, is refused with the phone-error toast.
		offer.findViewById(R.id.frag_discount_btn).performClick();
		((TextView) offer.findViewById(R.id.frag_discount_contact_phone)).setText("1380013800");
		offer.findViewById(R.id.frag_discount_btn).performClick();
		assertEquals(app.getString(R.string.discount_phone_error), ShadowToast.getTextOfLatestToast());
		claim(offer);

		Coupon coupon = DatabaseManager.getInstance().getCoupon();
		// The coupon saved from the server's reply has an 8-character code, and the result view
		// shows that code.
		assertEquals(8, coupon.code.length());
		assertEquals(app.getString(R.string.discount_result_code, coupon.code), text(offer, R.id.frag_discount_result_coupon));
		assertEquals("85", text(offer, R.id.frag_discount_result_price));
		assertEquals(validity(coupon), text(offer, R.id.frag_discount_result_date));
		assertTrue(home.findViewById(R.id.page_home_coupon).isShown());
		// After a claim, the same button opens the shop link.
		offer.findViewById(R.id.frag_discount_btn).performClick();
		assertBrowserOpens("http://shop.example/item");
		offer.findViewById(R.id.frag_discount_light_intro).performClick();
		// The product intro opens the tour with page_type 2.
		assertEquals(2, nextPage(PageIntro.class).getIntExtra("page_type", 0));

		// the next day the offer comes again; a second claim shows the coupon the app and the server hold
		SettingsPrefs.setLastCheckDiscount(System.currentTimeMillis() - 86400000L);
		// The last discount check is moved back one day, so a new home screen shows the offer
		// again.
		View again = discountOffer(Robolectric.buildActivity(PageHome.class).setup().get());
		again.findViewById(R.id.frag_discount_btn).performClick();
		claim(again);
		assertEquals(app.getString(R.string.discount_result_code, coupon.code), text(again, R.id.frag_discount_result_coupon));
		// The second claim shows, and keeps in the database, the code from the first claim.
		assertEquals(coupon.code, DatabaseManager.getInstance().getCoupon().code);
	}

	@Test
	public void myCouponFromTheServerOpensWithItsDaysLeftAndTheShop() throws Exception {
		// the coupon this phone claimed on an earlier day
		HttpURLConnection claim = (HttpURLConnection) new URL(phone.server.getUrl() + "/GetCoupon").openConnection();
		claim.setDoOutput(true);
		// A raw POST made before the home screen opens; it claims a coupon under the id the app
		// reports, so the server already holds one for this phone.
		claim.getOutputStream().write(("uid=" + AppSession.getInstance().getImei() + "&phone=13800138000&name=Li").getBytes(UTF_8));
		assertEquals(200, claim.getResponseCode());
		PageHome home = Robolectric.buildActivity(PageHome.class).setup().get();
		waitFor(() -> home.findViewById(R.id.page_home_coupon).isShown());

		home.findViewById(R.id.page_home_coupon).performClick();
		View page = Robolectric.buildActivity(PageDiscount.class, nextPage(PageDiscount.class)).setup().get().getWindow().getDecorView();
		Coupon coupon = DatabaseManager.getInstance().getCoupon();
		assertEquals(app.getString(R.string.discount_result_code, coupon.code), text(page, R.id.page_discount_code));
		assertEquals("85", text(page, R.id.page_discount_price));
		assertEquals(validity(coupon), text(page, R.id.page_discount_date));
		// The test expects 30 days left on the coupon the server gave.
		assertEquals("30", text(page, R.id.page_discount_day));
		assertTrue(page.findViewById(R.id.page_discount_expire_day).isShown());
		page.findViewById(R.id.page_discount_use).performClick();
		assertBrowserOpens("http://shop.example/coupon");
		page.findViewById(R.id.page_discount_light_intro).performClick();
		assertEquals(2, nextPage(PageIntro.class).getIntExtra("page_type", 0));
	}

	@Test
	public void withinADayTheStoredCouponServesAndAnExpiredOneIsGreyed() throws Exception {
		Coupon expired = new Coupon();
		expired.code = "EXPIRED1";
		// Expired a day ago and flagged expired, so the home screen's coupon icon stays hidden.
		expired.endTime = System.currentTimeMillis() - 86400000L;
		expired.isExpired = true;
		DatabaseManager.getInstance().saveCoupon(expired);
		// The last coupon fetch is set to one hour ago, within a day, so the stored coupon is the
		// one shown.
		SettingsPrefs.setLastGetUserCoupon(System.currentTimeMillis() - 3600000L);
		PageHome home = Robolectric.buildActivity(PageHome.class).setup().get();
		waitFor(() -> !home.findViewById(R.id.page_home_coupon).isShown());

		home.findViewById(R.id.page_home_setting).performClick();
		Activity setting = Robolectric.buildActivity(PageSetting.class, nextPage(PageSetting.class)).setup().get();
		setting.findViewById(R.id.page_setting_coupon).performClick();
		View page = Robolectric.buildActivity(PageDiscount.class, nextPage(PageDiscount.class)).setup().get().getWindow().getDecorView();
		assertEquals(app.getString(R.string.discount_result_code, "EXPIRED1"), text(page, R.id.page_discount_code));
		assertFalse(page.findViewById(R.id.page_discount_expire_day).isShown());
		// Drawable instances differ on each load, so backgrounds are compared by constant state.
		assertEquals(app.getDrawable(R.drawable.bg_discount_result_middle_disable).getConstantState(),
				page.findViewById(R.id.page_discount_middle).getBackground().getConstantState());
	}

	@Test
	public void aCouponThatComesAfterTheHomeScreenClosedIsKept() throws Exception {
		// Only a phone number is entered, and the home page is destroyed before the reply comes;
		// the coupon must still reach the database and show on a new home page.
		phone.lamp.switchOff();
		ActivityController<PageHome> home = Robolectric.buildActivity(PageHome.class).setup();
		View offer = discountOffer(home.get());
		offer.findViewById(R.id.frag_discount_btn).performClick();
		((TextView) offer.findViewById(R.id.frag_discount_contact_phone)).setText("13800138000");
		offer.findViewById(R.id.frag_discount_btn).performClick();
		home.pause().stop().destroy();
		waitFor(() -> DatabaseManager.getInstance().getCoupon() != null);
		assertTrue(Robolectric.buildActivity(PageHome.class).setup().get().findViewById(R.id.page_home_coupon).isShown());
	}

	private AlertDialog updateDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is a showing AlertDialog, so waitFor can poll this until
		// the update offer appears.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloadedForInstalling() throws Exception {
		// The Phone rule's server offers version 1.1.
		Robolectric.buildActivity(PageHome.class).setup();
		waitFor(() -> updateDialog() != null);
		assertEquals(app.getString(R.string.version_check_version_title, "1.1"), shadowOf(updateDialog()).getTitle());

		// In this dialog the negative button starts the download; one step lets the downloading
		// toast post.
		updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		step();
		assertEquals(app.getString(R.string.download_downloading), ShadowToast.getTextOfLatestToast());
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file must match the server's APK file byte for byte, here read and
		// compared as text.
		assertEquals(Files.readString(new File("stubs/src/test/resources/maker-server/files/apk/WakeUpLight.apk").toPath()),
				Files.readString(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aForcedUpdateOffersOnlyTheDownloadOrClosesTheApp() throws Exception {
		// updateType 2 marks a forced update; the URL points at port 1, so no download succeeds.
		serve(new JSONObject().put("resultCode", 1).put("data", new JSONObject().put("updateType", 2).put("versionCode", 2)
				.put("versionName", "2.0").put("updateContent", "Must update").put("url", "http://127.0.0.1:1/a.apk")).toString());
		PageHome home = Robolectric.buildActivity(PageHome.class).setup().get();
		waitFor(() -> updateDialog() != null);

		// A forced update hides the negative button; cancelling the dialog finishes the home page.
		assertFalse(updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		assertTrue(updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		updateDialog().cancel();
		step();
		assertTrue(home.isFinishing());
	}

	private DialogTxt piracyAlert(List<Dialog> seen) {
		DialogTxt alert = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Matches a dialog by its message text, since the piracy alert is a plain DialogTxt.
			if (dialog instanceof DialogTxt && app.getString(R.string.apk_piracy_alert_tip).equals(text(dialog.getWindow().getDecorView(), R.id.dlg_txt_msg))) {
				// The last match is returned, and it may no longer be showing; each distinct match
				// is recorded once in seen.
				alert = (DialogTxt) dialog;
				if (!seen.contains(dialog)) {
					seen.add(dialog);
				}
			}
		}
		return alert;
	}

	@Test
	public void aPiracyReplyShowsTheAlertOncePerLaunchAndItClosesTheApp() throws Exception {
		// Every request, whichever service it calls, gets the piracy result code.
		AtomicInteger answered = serve("{\"resultCode\":" + ResponseResult.RESULT_APK_PIRACY + "}");
		// The welcome guide is marked as seen, so the welcome page's 1.5 s splash starts PageHome,
		// which nextPage expects.
		SettingsPrefs.setWelcomeGuideShown(true);
		phone.lamp.switchOff();
		List<Dialog> seen = new ArrayList<>();
		Robolectric.buildActivity(PageWelcome.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		PageHome home = Robolectric.buildActivity(PageHome.class, nextPage(PageHome.class)).setup().get();
		// After at least four replies and 3 s more, only one alert has appeared in this launch.
		waitFor(() -> answered.get() >= 4 && piracyAlert(seen) != null);
		settle();
		assertEquals(1, seen.size());
		piracyAlert(seen).cancel();
		step();
		assertTrue(home.isFinishing());

		// A second launch gets a new alert, so seen grows to two.
		Robolectric.buildActivity(PageWelcome.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		PageHome again = Robolectric.buildActivity(PageHome.class, nextPage(PageHome.class)).setup().get();
		waitFor(() -> piracyAlert(seen).isShowing() && seen.size() == 2);
		// The alert's complete button opens the download page and finishes the home page.
		piracyAlert(seen).findViewById(R.id.dlg_txt_complete).performClick();
		assertBrowserOpens("http://www.lightapp.example/download/download.html");
		assertTrue(again.isFinishing());
	}

	@Test
	@Config(application = PhoneWithImei.class)
	public void inTheBackgroundTheLatestDaysUsageGoesToTheServerAndEarlierDaysStay() throws Exception {
		// what was done yesterday and not yet sent
		ActionLog earlier = new ActionLog();
		// An unsent log from yesterday, which the upload must leave in place.
		earlier.actionType = 1;
		earlier.actionName = "about";
		earlier.actionDate = today(-1);
		DatabaseManager.getInstance().saveActionLog(earlier);
		ActivityController<PageHome> home = Robolectric.buildActivity(PageHome.class).setup();
		// Tab taps are logged only after waiting for the lamp to connect; two taps give two of
		// today's logs.
		waitFor(() -> phone.lamp.isConnected());
		ViewGroup tabs = (ViewGroup) home.get().findViewById(R.id.page_home_tab);
		tabs.getChildAt(0).performClick();
		tabs.getChildAt(2).performClick();
		assertEquals(2, DatabaseManager.getInstance().getActionLogsByDate(today(0)).size());

		// the phone: another page of the app comes in front, then the home screen (the launcher's task)
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(app, PageSetting.class);
		// The running tasks the app reads are set to show another of its own pages in front, so
		// this pause does not upload.
		shadowOf(am).setTasks(Collections.singletonList(front));
		home.pause();
		settle();
		assertTrue(phone.server.getActionLogs().isEmpty());
		home.resume();
		// Changes the same task info in place, so the launcher now appears in front and the next
		// stop counts as the app going to the background.
		front.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		home.pause().stop();
		// Today's logs are deleted locally once sent; the server receives both, and yesterday's
		// log stays.
		waitFor(() -> DatabaseManager.getInstance().getActionLogsByDate(today(0)).isEmpty());

		assertEquals(2, phone.server.getActionLogs().size());
		assertEquals(today(0), phone.server.getActionLogs().get(0).getString("actionDate"));
		assertEquals(1, DatabaseManager.getInstance().getActionLogsByDate(today(-1)).size());
	}
}
