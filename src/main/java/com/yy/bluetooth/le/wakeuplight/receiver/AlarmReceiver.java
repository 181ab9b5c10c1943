/*
 * Handles an alarm broadcast: reads the alarm, its time and a directMaxAlarm flag from the intent
 * extras. If an alarm is present, it updates the stored open state for non-repeating alarms and
 * broadcasts PAGE_FINISH. It then opens PageAlarm with the id, time and flag, and finally
 * broadcasts NEXT_ALARM. The extra keys read here and those written for PageAlarm must match what
 * the sender and PageAlarm use.
 */
package com.yy.bluetooth.le.wakeuplight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.yy.bluetooth.le.wakeuplight.PageAlarm;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log(TAG, "===>receiver alarmInfo");
        AlarmInfo alarmInfo = (AlarmInfo) intent.getSerializableExtra("alarmInfo");
        // A missing alarmTime extra yields 0, which is forwarded to PageAlarm unchanged.
        long alarmTime = intent.getLongExtra("alarmTime", 0l);
        boolean directMaxAlarm = intent.getBooleanExtra("directMaxAlarm", false);
        if (alarmInfo != null) {
            // Null or empty days counts as non-repeating, and only then is the stored open state
            // set to false; repeating alarms keep theirs.
            if (TextUtils.isEmpty(alarmInfo.days)) {
                // 这是一次性闹钟
                DatabaseManager.getInstance().updateAlarmOpen(alarmInfo.id, false);
            }

            Intent closeIntent = new Intent();
            closeIntent.setAction("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_FINISH");
            // Sent before PageAlarm starts, so any page listening for PAGE_FINISH gets the chance
            // to close ahead of the alarm page.
            context.sendBroadcast(closeIntent);

            Intent alarmPageIntent = new Intent(context, PageAlarm.class);
            // NEW_TASK is required because a receiver's Context is not an Activity; CLEAR_TOP
            // removes activities above an existing PageAlarm in the task.
            alarmPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            alarmPageIntent.putExtra("alarmId", alarmInfo.id);
            alarmPageIntent.putExtra("alarmTime", alarmTime);
            alarmPageIntent.putExtra("directMaxAlarm", directMaxAlarm);
            context.startActivity(alarmPageIntent);

            Intent nextAlarmIntent = new Intent();
            nextAlarmIntent.setAction("com.yy.bluetooth.le.wakeuplight.intent.action.NEXT_ALARM");
            // directMax is always false here, whatever directMaxAlarm held.
            nextAlarmIntent.putExtra("directMax", false);
            context.sendBroadcast(nextAlarmIntent);
        } else {
            LogUtils.log(TAG, "===>normal receiver alarmInfo is null");
        }
    }
}
