/*
 * Starts AlarmService for any broadcast it receives, without checking the action, and also starts
 * BleService when Utils.isApi18OrLater returns true.
 */
package com.yy.bluetooth.le.wakeuplight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.BleService;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmService.actionStart(context);
        if (Utils.isApi18OrLater()) {
            BleService.actionStart(context);
        }
    }
}
