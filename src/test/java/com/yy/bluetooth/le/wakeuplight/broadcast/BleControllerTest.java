package com.yy.bluetooth.le.wakeuplight.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.yy.bluetooth.le.wakeuplight.service.BDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lamp.YeelightBlue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BleController driven as BleService drives it, against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {

    private static final String P = "com.yy.bluetooth.le.wakeuplight.";

    private final List<Intent> heard = new ArrayList<Intent>();

    private YeelightBlue lamp;

    private BleController controller = BleController.getInstance();

    @Before
    public void listen() {
        lamp = new YeelightBlue();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "SERVICE_FOUND", "DEVICE_CONNECTED", "DEVICE_DISCONNECTED", "DEVICE_CONNECT_FAIL" }) {
            filter.addAction(P + a);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void dropLinks() {
        controller.clearColor();
    }

    /** The broadcasts heard since the last call, as "ACTION address". */
    private List<String> heard() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent i : heard) {
            actions.add(i.getAction().substring(P.length()) + " " + i.getStringExtra("address"));
        }
        heard.clear();
        return actions;
    }

    @Test
    public void scanFindsTheLampAndAColourWriteReachesItOnceConnected() {
        assertEquals(3, controller.checkBleState());
        controller.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        BDevice found = heard.get(0).getParcelableExtra("device");
        assertEquals(Arrays.asList("SERVICE_FOUND null"), heard());
        assertEquals(YeelightBlue.NAME, found.getName());

        controller.connectDevice(found.getAddress());
        assertEquals(Arrays.asList("DEVICE_CONNECTED " + YeelightBlue.ADDRESS), heard());

        controller.setDeviceColor(50, 255, 0, 0, null);
        assertEquals(Arrays.asList(255, 0, 0, 50), Arrays.asList(lamp.red, lamp.green, lamp.blue, lamp.bright));
    }

    @Test
    public void onlyALinkThatDropsByItselfIsReportedDisconnected() {
        controller.connectDevice(YeelightBlue.ADDRESS);
        assertEquals(Arrays.asList("DEVICE_CONNECTED " + YeelightBlue.ADDRESS), heard());
        controller.clearColor();
        assertEquals(Arrays.asList(), heard());

        controller.connectDevice(YeelightBlue.ADDRESS);
        assertEquals(Arrays.asList("DEVICE_CONNECTED " + YeelightBlue.ADDRESS), heard());
        lamp.goAway();
        assertEquals(Arrays.asList("DEVICE_DISCONNECTED " + YeelightBlue.ADDRESS), heard());
        assertEquals(0, controller.getConnectedDevices().size());
    }
}
