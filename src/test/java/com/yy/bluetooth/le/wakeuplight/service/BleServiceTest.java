/*
 * Drives BleService through its binder interface with a recording callback, letting posted work
 * run on the main looper before each check. Each test starts auto connection, then compares the
 * recorded callback strings and the lamp's fields with expected values. The second test checks
 * that clear() drops the link without any callback, while a link lost on the lamp's side is
 * reported and then made again.
 */
package com.yy.bluetooth.le.wakeuplight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.bluetooth.le.wakeuplight.Phone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lamp.YeelightBlue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BleService as its clients use it, through IBleService and a callback, against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

	@Rule
	public Phone phone = new Phone();

	/**
	 * Each callback appends one string here, and heard() drains it, so each assertion sees only
	 * the events since the previous call.
	 */
	private final List<String> heard = new ArrayList<String>();

	private IBleService ble;

	@Before
	public void bind() throws Exception {
		ble = IBleService.Stub.asInterface(phone.bleBinder);
		ble.registerCallback("test", new IBleServiceCallback.Stub() {
			public void isBleSupported(boolean supported) { heard.add("supported " + supported); }
			public void isBleAdapterError() { heard.add("adapterError"); }
			public void deviceFound(BDevice device) { }
			public void deviceConnected(String address) { heard.add("connected " + address); }
			public void deviceDisconnected(String address) { heard.add("disconnected " + address); }
			public void deviceConnectFail(String address) { heard.add("connectFail " + address); }
			public void displayRebootBleDialog(String msg) { heard.add("rebootDialog"); }
			public void displayOpenLightDialog() { heard.add("openLightDialog"); }
			public void hasScanLight(boolean scan) { }
		});
		// Auto-scan-connect mode is what makes the service search again after the lamp drops the
		// link in the second test.
		ble.setMode(BleService.MODE_AUTO_SCAN_CONNECT, BleService.STRATEGY_POP_DIALOG);
	}

	/** The callbacks heard since the last call, once the service's posted work and broadcasts have run. */
	private List<String> heard() {
		// Runs up to one second of main-looper time, so delayed posts, such as the lamp's
		// connection answer, fire before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> events = new ArrayList<String>(heard);
		heard.clear();
		return events;
	}

	@Test
	public void autoConnectFindsTheLampAndAColourWriteReachesIt() throws Exception {
		ble.startAutoBle("");
		assertEquals(Arrays.asList("connected " + YeelightBlue.ADDRESS), heard());
		assertEquals("connected", ble.getCurrentBleState());

		ble.writeColor("", 255, 0, 0, 50);
		// Only lets the queued write reach the lamp; the events it produces are not checked.
		heard();
		assertEquals(Arrays.asList(255, 0, 0, 50), Arrays.asList(phone.lamp.red, phone.lamp.green, phone.lamp.blue, phone.lamp.bright));
	}

	@Test
	public void onlyALinkThatDropsByItselfIsReportedAndSoughtAgain() throws Exception {
		ble.startAutoBle("");
		assertEquals(Arrays.asList("connected " + YeelightBlue.ADDRESS), heard());
		// The phone ends this link itself, so no disconnected callback is expected.
		ble.clear();
		assertEquals(Arrays.asList(), heard());
		assertFalse(phone.lamp.isConnected());

		ble.startAutoBle("");
		assertEquals(Arrays.asList("connected " + YeelightBlue.ADDRESS), heard());
		phone.lamp.goAway();
		assertEquals(Arrays.asList("disconnected " + YeelightBlue.ADDRESS, "connected " + YeelightBlue.ADDRESS), heard());
	}
}
