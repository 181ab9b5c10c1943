package lamp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the lamp, a Yeelight Blue bulb, on Robolectric's Bluetooth shadows.
 * Creating it switches the phone's Bluetooth LE on and puts one lamp named
 * "Yeelight Blu" at a fixed address in range: it answers scans, accepts a
 * connection, offers its control service fff0, and decodes the commands written
 * to it into its state below.
 */
public class YeelightBlue {

	public static final String NAME = "Yeelight Blu";
	public static final String ADDRESS = "D0:39:72:A8:5E:01";

	/** fff1: colour 0-255 and brightness 0-100; all 0 = off */
	public int red, green, blue, bright;
	/** fff2: own timer in minutes (0 = none); state 1 switches on, 0 off */
	public int delayMinutes, delayState;
	/** fff7: colour-flow steps by index {r, g, b, bright, time}, running after CB until CE */
	public final TreeMap<Integer, int[]> flowSteps = new TreeMap<Integer, int[]>();
	public boolean flowRunning;
	/** fffc: TS smooth changes, TE immediate */
	public boolean gradual;

	private final BluetoothDevice device;
	private final ScanResult advert;
	private final Set<ScanResult> inRange;
	private boolean off;

	public YeelightBlue() {
		Context phone = RuntimeEnvironment.getApplication();
		shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) phone.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		advert = new ScanResult(device, null, -60, 0);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert);
		inRange = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
	}

	static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	/** A phone connects: offer the service, listen to writes, and answer as a radio would, a little later. */
	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt link = shadowOf(gatt);
		if (off) {
			new Handler(Looper.getMainLooper()).postDelayed(() -> link.getGattCallback().onConnectionStateChange(gatt, 133,
					BluetoothProfile.STATE_DISCONNECTED), 5000);
			return;
		}
		BluetoothGattService service = new BluetoothGattService(uuid(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int c : new int[] { 0xfff1, 0xfff2, 0xfff7, 0xfffc }) {
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid(c),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		link.addDiscoverableService(service);
		final BluetoothGattCallback phone = link.getGattCallback();
		link.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				phone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// Every write is decoded before the phone hears of it, and this lamp never refuses
				// or loses one, which a real radio link can.
				decode((int) (c.getUuid().getMostSignificantBits() >>> 32), new String(c.getValue()).split(","));
				phone.onCharacteristicWrite(g, c, status);
			}
		});
		new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(ADDRESS));
	}

	private void decode(int characteristic, String[] v) {
		if (characteristic == 0xfff1) {
			red = Integer.parseInt(v[0]);
			green = Integer.parseInt(v[1]);
			blue = Integer.parseInt(v[2]);
			bright = Integer.parseInt(v[3]);
		} else if (characteristic == 0xfff2) {
			delayMinutes = Integer.parseInt(v[0]);
			delayState = Integer.parseInt(v[1]);
		} else if (characteristic == 0xfff7 && v.length == 1) {
			flowRunning = v[0].equals("CB");
		} else if (characteristic == 0xfff7) {
			flowSteps.put(Integer.parseInt(v[0]), new int[] { Integer.parseInt(v[1]), Integer.parseInt(v[2]),
					Integer.parseInt(v[3]), Integer.parseInt(v[4]), Integer.parseInt(v[5]) });
		} else if (characteristic == 0xfffc) {
			gradual = v[0].equals("TS");
		}
	}

	/** whether a phone holds a link to the lamp */
	public boolean isConnected() {
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			if (shadowOf(gatt).isConnected()) {
				return true;
			}
		}
		return false;
	}

	/** The lamp is switched off at the wall or carried out of range: its links drop. */
	public void goAway() {
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			shadowOf(gatt).notifyDisconnection(ADDRESS);
		}
	}

	/** Switched off at the wall: its links drop, it answers no scan, and a connection to it fails as the radio reports it. */
	public void switchOff() {
		off = true;
		goAway();
		inRange.remove(advert);
	}

	public void switchOn() {
		off = false;
		inRange.add(advert);
	}
}
