/*
 * Lets the user pick a nearby light and connect to it through the bound BleService, then saves the
 * connected address and returns RESULT_OK to the caller. A scan starts as soon as the service
 * connects. Devices the service reports are filtered by name, deduplicated by address and listed,
 * and a message on the page's handler starts a connect attempt. Service callbacks arrive off the
 * UI thread and are posted to the handler before they touch views or the device list. A 10 second
 * scan timeout and a 5 second connect timeout, both posted on that handler, turn the search button
 * back on, and after three empty scans in a row a dialog offers to restart Bluetooth.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.a.DeviceAdapter;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.service.BDevice;
import com.yy.bluetooth.le.wakeuplight.service.BleService;
import com.yy.bluetooth.le.wakeuplight.service.IBleService;
import com.yy.bluetooth.le.wakeuplight.service.IBleServiceCallback;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.util.ArrayList;

public class PageBind extends BaseActivity {

    private static final String TAG = PageBind.class.getSimpleName();

    private View backButton;
    private ListView deviceList;
    private TextView emptyHint;
    private ProgressBar progressBar;
    private TextView searchButton;

    /**
     * Rows shown in the list, changed only on the UI thread; addresses in it stay unique because
     * deviceFound skips any address already present.
     */
    private ArrayList<BDevice> devices;
    private DeviceAdapter deviceAdapter;


    /**
     * Created on the main looper. Posted callback work, both timeouts and the Bluetooth re-enable
     * all run through it, and its ConnectHandler callback receives the connect requests.
     */
    private Handler handler;

    private IBleService bleService;
    /**
     * Set only after the callback is registered and the first scan is started; onPause only
     * unregisters, stops the scan and unbinds when this is true.
     */
    private boolean bound = false;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set when a scan times out or a connect begins, so late deviceFound reports no longer add
     * rows; startScan clears it again.
     */
    private boolean scanStopped = false;
    /**
     * Counts scans started since the last matching device. startScan increments it and any
     * matching device resets it to 0, so the scan timeout sees 3 only after three scans in a row
     * found nothing.
     */
    private int scanAttempts = 0;
    /**
     * Address of the device being connected, or empty when none. The fail, disconnect and timeout
     * paths use it to find the row to reset, and the connect timeout does nothing while it is
     * empty.
     */
    private String connectingAddress = "";

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            try {
                // The callback is registered before the scan starts, so devices found by the first
                // scan already reach this page.
                bleService = IBleService.Stub.asInterface(service);
                bleService.registerCallback(TAG, callback);
                startScan();
                // startScan catches its own errors, so this line is skipped only when getting the
                // proxy or registering throws.
                bound = true;

            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private IBleServiceCallback.Stub callback = new IBleServiceCallback.Stub() {

        // Called on a binder thread for each reported device. The name check runs here, but the
        // dedupe and list update are posted to the handler so devices and the adapter are only
        // touched on the UI thread.
        @Override
        public void deviceFound(final BDevice device) throws RemoteException {

            LogUtils.log(TAG, "===> bind scan device : " + device.getName() + "  address : "
                    + device.getAddress());

            if (!scanStopped) {
                String deviceName = device.getName();
                // The reported name is lowercased before comparing, so any letter case of the
                // fixed name matches; null or empty names are dropped.
                if (!TextUtils.isEmpty(deviceName) && deviceName.toLowerCase().equals("yeelight blu")) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            // Any matching device ends the run of empty scans, so the reboot
                            // suggestion counter starts over.
                            scanAttempts = 0;
                            boolean hasContain = false;
                            // Linear search by address; a report for an address already listed
                            // adds nothing.
                            for (BDevice bd : devices) {
                                if (bd.getAddress().equals(device.getAddress())) {
                                    hasContain = true;
                                    break;
                                }
                            }

                            if (!hasContain) {
                                // New rows enter state 1, the same value the fail and timeout
                                // paths restore; connectDevice switches the chosen row to 2.
                                device.setState(1);
                                devices.add(device);
                                deviceAdapter.setItems(devices);
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void isBleSupported(boolean isBleSupported) throws RemoteException {

            // Only the unsupported case is shown; a supported result does nothing.
            if (!isBleSupported) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.ble_not_supported);
                    }
                });
            }
        }

        @Override
        public void deviceConnectFail(String address) throws RemoteException {

            LogUtils.log(TAG, "===> device connect fail : " + address);
            handler.post(new Runnable() {
                @Override
                public void run() {

                    int size = devices.size();
                    for (int i = 0; i < size; i++) {
                        if (devices.get(i).getAddress().equals(connectingAddress)) {
                            devices.get(i).setState(1);
                            break;
                        }
                    }

                    deviceAdapter.setItems(devices);
                    deviceAdapter.setConnecting(false);
                    deviceAdapter.notifyDataSetChanged();

                    // Without this the 5 second connect timeout would still fire, because
                    // connectingAddress is not cleared here, and repeat the reset and the failure
                    // toast.
                    handler.removeCallbacks(connectTimeoutTask);

                    searchButton.setTextColor(Color.WHITE);
                    searchButton.setOnClickListener(clickListener);

                    showToast(R.string.bind_connect_fail);
                }
            });
        }

        @Override
        public void displayRebootBleDialog(String message) throws RemoteException {

        }

        @Override
        public void displayOpenLightDialog() throws RemoteException {

        }

        @Override
        public void deviceConnected(final String address) throws RemoteException {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Cleared first, so a connect timeout that runs before onPause removes it
                    // finds nothing to undo.
                    connectingAddress = "";
                    //保存改变address
                    SettingsPrefs.setDeviceAddress(address);
                    showToast(R.string.bind_connect_success);
                    // Finishing makes onPause see isFinishing true, which unregisters the callback
                    // and unbinds the service.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        @Override
        public void deviceDisconnected(String address) throws RemoteException {

            LogUtils.log(TAG, "===> device dis connect : " + address);
            handler.post(new Runnable() {
                @Override
                public void run() {

                    int size = devices.size();
                    for (int i = 0; i < size; i++) {
                        if (devices.get(i).getAddress().equals(connectingAddress)) {
                            devices.get(i).setState(1);
                            break;
                        }
                    }

                    deviceAdapter.setItems(devices);
                    deviceAdapter.setConnecting(false);
                    deviceAdapter.notifyDataSetChanged();

                    handler.removeCallbacks(connectTimeoutTask);

                    searchButton.setTextColor(Color.WHITE);
                    searchButton.setOnClickListener(clickListener);

                    showToast(R.string.bind_connect_fail);
                }
            });
        }

        @Override
        public void hasScanLight(boolean has) throws RemoteException {

        }

        @Override
        public void isBleAdapterError() throws RemoteException {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Informational dialog only; its tap listener does nothing here.
                    DialogTxt dlg = new DialogTxt(PageBind.this, R.style.Time_Theme_dialog);
                    dlg.setMessageResId(R.string.bind_ble_adapter_error);
                    dlg.setCompleteText(R.string.confirm);
                    dlg.setTapListener(new DialogTxt.TapListener() {
                        @Override
                        public void onTap() {

                        }
                    });
                    dlg.show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_bind);

        backButton = findViewById(R.id.page_bind_back);
        deviceList = (ListView) findViewById(R.id.page_bind_list);
        emptyHint = (TextView) findViewById(R.id.page_bind_empty_hint);
        progressBar = (ProgressBar) findViewById(R.id.page_bind_progressbar);
        searchButton = (TextView) findViewById(R.id.page_bind_search);

        backButton.setOnClickListener(clickListener);
        // Search stays off until the first scan times out; startScan turns it off again on every
        // run.
        searchButton.setOnClickListener(null);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The same handler is passed to DeviceAdapter below, so the list can send connect requests
        // to ConnectHandler.
        handler = new Handler(new ConnectHandler());

        devices = new ArrayList<BDevice>();
        deviceAdapter = new DeviceAdapter(this, handler);
        deviceList.setAdapter(deviceAdapter);

        // Below API 18 no service is bound, so no scan starts and the search button never gets its
        // listener.
        if (Utils.isApi18OrLater()) {
            progressBar.setVisibility(View.VISIBLE);
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            showToast(R.string.ble_not_supported);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Teardown runs only when the page is really closing, not on every pause.
        if (isFinishing()) {
            // Pending timeouts are removed first so neither runs after the page is gone.
            handler.removeCallbacks(scanTimeoutTask);
            handler.removeCallbacks(connectTimeoutTask);
            if (bound) {
                try {
                    bleService.unregisterCallback(TAG);
                    bleService.stopBleScan();
                    unbindService(serviceConnection);
                } catch (Exception e) {
                    //ignore
                }
                // bound is reset even when a service call above throws.
                bound = false;
            }
        }
    }

    private void startScan() {

        // Search is turned off while scanning; scanTimeoutTask turns it back on.
        searchButton.setTextColor(getResources().getColor(R.color.font_text_disable));
        searchButton.setOnClickListener(null);
        progressBar.setVisibility(View.VISIBLE);
        emptyHint.setVisibility(View.GONE);
        deviceList.setVisibility(View.VISIBLE);
        try {
            // The service's list and this page's list are cleared together, so each scan starts
            // from an empty list.
            bleService.clear();
            devices.clear();
            deviceAdapter.setItems(devices);
            deviceAdapter.setConnecting(false);
            deviceAdapter.notifyDataSetChanged();
            scanStopped = false;
            bleService.startBleScan();
            // Counted only when startBleScan did not throw.
            scanAttempts++;
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        // Posted outside the try, so the timeout still runs and turns search back on after 10
        // seconds even if starting the scan failed.
        handler.postDelayed(scanTimeoutTask, 10000);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.page_bind_back:
                    finish();
                    break;
                // Reached only while the listener is installed, that is after a scan timed out or
                // a connect attempt failed.
                case R.id.page_bind_search:
                    //开始扫描
                    AnalyticsTracker.trackEvent(PageBind.this, "rebind", "start_search");
                    startScan();
                    break;
            }
        }
    };

    /**
     * Runs 10 seconds after startScan unless connectDevice removed it. It stops the scan, turns
     * search back on, and swaps the list for the empty hint when nothing was found.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.GONE);
            searchButton.setTextColor(Color.WHITE);
            searchButton.setOnClickListener(clickListener);
            try {
                // Set before stopBleScan, so reports that still arrive are ignored even if
                // stopping throws.
                scanStopped = true;
                bleService.stopBleScan();
            } catch (Exception e) {
                //ignore
            }
            if (devices.isEmpty()) {
                emptyHint.setVisibility(View.VISIBLE);
                deviceList.setVisibility(View.GONE);
            }
            // after three scans in a row without a found light, suggest rebooting bluetooth
            if (scanAttempts == 3) {
                AnalyticsTracker.trackEvent(PageBind.this, "rebind", "reboot_ble_display");
                showRebootDialog(getString(R.string.bind_must_reboot_ble));
                // Reset so the dialog appears again only after three more empty scans.
                scanAttempts = 0;
            }
        }
    };

    /**
     * Runs 5 seconds after a connect request unless a fail or disconnect removed it or a success
     * cleared the address. It cancels the connect in the service and restores the row, adapter and
     * search button as a failure would.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {

            LogUtils.log(TAG, "===> connect time out : " + connectingAddress);
            if (!TextUtils.isEmpty(connectingAddress)) {
                try {
                    bleService.stopConnectDevice(connectingAddress);
                } catch (Exception e) {
                    //ignore
                }
                int size = devices.size();
                for (int i = 0; i < size; i++) {
                    if (devices.get(i).getAddress().equals(connectingAddress)) {
                        devices.get(i).setState(1);
                        break;
                    }
                }

                deviceAdapter.setItems(devices);
                deviceAdapter.setConnecting(false);
                deviceAdapter.notifyDataSetChanged();

                searchButton.setTextColor(Color.WHITE);
                searchButton.setOnClickListener(clickListener);

                showToast(R.string.bind_connect_fail);
            }
        }
    };

    private void showRebootDialog(String msg) {
        DialogTxt dlg = new DialogTxt(this, R.style.Time_Theme_dialog);
        dlg.setMessage(msg);
        dlg.setConfirmText(R.string.bluetooth_reboot);
        dlg.setButtonListener(new DialogTxt.ButtonListener() {
            @Override
            public void onConfirm() {
                AnalyticsTracker.trackEvent(PageBind.this, "rebind", "reboot_ble");
                // Bluetooth is turned off when either check says it is on, and enable runs 500 ms
                // later in every case, so confirming also turns on an adapter that was already
                // off.
                int state = bluetoothAdapter.getState();
                if (bluetoothAdapter.isEnabled() || state == BluetoothAdapter.STATE_ON) {
                    bluetoothAdapter.disable();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothAdapter.enable();
                    }
                }, 500);
            }

            @Override
            public void onCancel() {
                AnalyticsTracker.trackEvent(PageBind.this, "rebind", "reboot_ble_cancel");
            }
        });
        dlg.show();
    }

    /**
     * Returning false lets the Handler's own handleMessage run afterwards, which does nothing for
     * a plain Handler.
     */
    private class ConnectHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                // A message with what 100 carries the BDevice to connect in obj.
                case 100:
                    connectDevice((BDevice) msg.obj);
                    break;
            }

            return false;
        }

        private void connectDevice(BDevice device) {

            if (device != null) {
                try {
                    AnalyticsTracker.trackEvent(PageBind.this, "rebind_connect", device.getAddress());
                    // Scanning stops and its timeout is removed before connecting, so the timeout
                    // cannot turn search back on or show the reboot dialog while the connect is in
                    // progress.
                    scanStopped = true;
                    bleService.stopBleScan();
                    handler.removeCallbacks(scanTimeoutTask);
                    // Stored before the service call, so a fail or disconnect callback can already
                    // match the row.
                    connectingAddress = device.getAddress();
                    bleService.connectDevice(connectingAddress);

                    int size = devices.size();
                    for (int i = 0; i < size; i++) {
                        if (devices.get(i).getAddress().equals(device.getAddress())) {
                            // State 2 marks the row being connected; the fail, disconnect and
                            // timeout paths set it back to 1.
                            devices.get(i).setState(2);
                            break;
                        }
                    }

                    deviceAdapter.setItems(devices);
                    deviceAdapter.setConnecting(true);
                    deviceAdapter.notifyDataSetChanged();

                    progressBar.setVisibility(View.GONE);
                    searchButton.setTextColor(getResources().getColor(R.color.font_text_disable));
                    searchButton.setOnClickListener(null);

                    // If no connect result arrives within 5 seconds, connectTimeoutTask treats the
                    // attempt as failed.
                    handler.postDelayed(connectTimeoutTask, 5000);

                } catch (Exception e) {
                    LogUtils.logError(TAG, e.toString(), e);
                }
            }
        }
    }
}
