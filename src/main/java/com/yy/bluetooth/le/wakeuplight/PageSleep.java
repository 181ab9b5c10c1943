/*
 * Runs a sleep mode: it dims a Bluetooth lamp over a chosen number of minutes, optionally plays a
 * chosen track, and shows the next alarm. When the time runs out it turns the lamp off, saves a
 * sleep record, broadcasts the start of sleep and closes. startDimming resets the countdown and
 * starts SleepTimerTask, which ticks every two seconds on a background executor and posts each
 * tick to updateProgress on the UI thread. stopDimming cancels that task and stops the lamp delay
 * and the music. Opening a child page stops dimming, and onActivityResult starts a fresh
 * countdown. Binding both services is asynchronous, so each connection callback repeats the lamp
 * or music setup that startDimming could not do before the binding existed.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.model.SleepInfo;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.BleService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IBleService;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LocalDateUtils;
import com.yy.bluetooth.le.wakeuplight.util.FileUtils;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.util.Date;

/**
 * 睡眠灯效界面
 */
public class PageSleep extends BaseActivity {

    private static final String TAG = PageSleep.class.getSimpleName();

    private ImageView closeButton;
    private View alarmView;
    private View clockView;
    private View addClockView;
    private TextView alarmTimeText;
    private TextView alarmDateText;
    private TextView remainTimeText;
    private SeekBar timeSeekBar;
    private ImageView infoButton;
    private ImageView musicButton;
    /**
     * Usable only while bleBound is true; every lamp call in this class checks that flag first,
     * because the service is bound only when a lamp address is stored on API 18 or later.
     */
    private IBleService bleService;
    private boolean bleBound = false;
    /**
     * Bound on every launch, but set only once onServiceConnected runs, so music calls are guarded
     * by alarmBound.
     */
    private IAlarmService alarmService;
    private boolean alarmBound = false;
    // 本次渐暗的时长
    private int delayMinutes;

    /**
     * Counts completed two-second ticks since the last startDimming; the background task writes it
     * and updateProgress reads it on the UI thread.
     */
    private int tickCount;
    /**
     * Number of two-second ticks in the whole dimming period, for example 3 minutes gives 180000 /
     * 2000 = 90.
     */
    private int totalTicks;
    private AudioManager audioManager;
    private SleepTimerTask sleepTask;
    /**
     * Loop flag for SleepTimerTask: set in onPreExecute, cleared by cancelTask and onPostExecute.
     */
    private boolean running = false;
    // 本次渐暗预计结束时间
    private long endTime = 0L;

    /**
     * Builds the screen, shows the next alarm, loads the saved duration and track, binds both
     * services and starts the first countdown before either binding has completed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

			/*
             * 数据埋点
			 */
        Utils.reportAction(1, "sleep", "");
        setContentView(R.layout.page_sleep);

        closeButton = (ImageView) findViewById(R.id.page_sleep_close);
        alarmView = findViewById(R.id.page_sleep_alarm);
        clockView = findViewById(R.id.page_sleep_clock_view);
        addClockView = findViewById(R.id.page_sleep_add_clock_view);
        alarmTimeText = (TextView) findViewById(R.id.page_sleep_alarm_time);
        alarmDateText = (TextView) findViewById(R.id.page_sleep_alarm_date);

        remainTimeText = (TextView) findViewById(R.id.page_sleep_remain_time);
        timeSeekBar = (SeekBar) findViewById(R.id.page_sleep_time_seekbar);
        infoButton = (ImageView) findViewById(R.id.page_sleep_info_btn);
        musicButton = (ImageView) findViewById(R.id.page_sleep_music_btn);

        closeButton.setOnClickListener(clickListener);
        alarmView.setOnClickListener(clickListener);
        infoButton.setOnClickListener(clickListener);
        musicButton.setOnClickListener(clickListener);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 maps to 1 minute, so the bar's range is the duration minus one;
                // dimming then restarts from the full new duration rather than continuing.
                int minute = seekBar.getProgress() + 1;
                SettingsPrefs.setSleepDelayTime(minute);
                stopDimming();
                startDimming();
                remainTimeText.setText(getString(R.string.sleep_remain_time, minute));
                Utils.reportAction(2, "sleep_time_setting", String.valueOf(minute));
                // 统计事件
                AnalyticsTracker.trackEvent(PageSleep.this, "sleep", "click_delay_time");

                // Without a stored lamp address the countdown still runs and finishes, but no lamp
                // is controlled, which the toast reports.
                if (TextUtils.isEmpty(SettingsPrefs.getDeviceAddress()))
                    showToast(R.string.sleep_turn_off_automatic_without_light);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here; programmatic setProgress calls from
                // updateProgress pass fromUser false and set the label themselves.
                if (fromUser)
                    remainTimeText.setText(getString(R.string.sleep_remain_time, progress + 1));
            }
        });


        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // 设置下一次的闹钟时间
        long time = DatabaseManager.getInstance().getNextShowTime();
        // A non-positive time means no upcoming alarm, so the add-alarm view is shown over a
        // half-transparent black background instead of the time.
        if (time <= 0) {
            clockView.setVisibility(View.GONE);
            addClockView.setVisibility(View.VISIBLE);
            alarmView.setBackgroundColor(0x88000000);
        } else {
            Date date = new Date(time);
            String hour = Utils.formatHour(LocalDateUtils.getHour(date));
            String min = Utils.formatMinute(LocalDateUtils.getMinute(date));
            alarmTimeText.setText(hour + ":" + min);

            int dayofweek = LocalDateUtils.getDayOfWeek(date);
            // The weekday name is looked up with the day-of-week value minus one.
            alarmDateText.setText(Utils.getWeekdayName(dayofweek - 1));

            // 设置闹钟View可见
            clockView.setVisibility(View.VISIBLE);
            addClockView.setVisibility(View.GONE);
            alarmView.setBackgroundResource(android.R.color.transparent);
        }

        // Registered before any service work and unregistered in onDestroy, so the deletion and
        // touch actions are handled for the whole life of the page.
        registerReceiver(receiver, createIntentFilter());

        // 获取本次渐暗时长
        delayMinutes = SettingsPrefs.getSleepDelayTime();
        // A missing or zero saved duration falls back to 3 minutes and is stored, so startDimming,
        // which reads the preference again, sees the same value.
        if (delayMinutes <= 0) {
            delayMinutes = 3;
            SettingsPrefs.setSleepDelayTime(delayMinutes);
        }

        // 设置当前音乐
        if (!TextUtils.isEmpty(SettingsPrefs.getSleepMusicCode())) {
            currentMedia = DatabaseManager.getInstance().getMediaByCode(SettingsPrefs.getSleepMusicCode());
        }

        // The lamp service is bound only on API 18 or later with a stored address; otherwise the
        // toast is shown and bleBound stays false.
        if (Utils.isApi18OrLater()) {
            if (TextUtils.isEmpty(SettingsPrefs.getDeviceAddress())) {
                Toast.makeText(this, R.string.sleep_not_have_light, Toast.LENGTH_LONG).show();
            } else {
                Intent service = new Intent(this, BleService.class);
                bindService(service, bleConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            Toast.makeText(this, R.string.sleep_not_have_light, Toast.LENGTH_LONG).show();
        }

        Intent alarm = new Intent(this, AlarmService.class);
        bindService(alarm, alarmConnection, Context.BIND_AUTO_CREATE);

        // Runs before either service is connected, so here only the timer and UI start; the lamp
        // and music parts are done in the connection callbacks.
        startDimming();

        // 关闭摇摇晃晃
        BroadcastSender.send(
                LightApplication.getInstance(),
                "com.yy.bluetooth.le.wakeuplight.intent.action.TURN_ON_SHAKE",
                "open", false);
    }

    /**
     * Back does not close the page directly; the superclass is not called and closing happens only
     * through the dialog's confirm button.
     */
    public void onBackPressed() {
        // 统计事件
        AnalyticsTracker.trackEvent(PageSleep.this, "sleep", "cancel");
        Utils.reportAction(2, "close_sleep", "");

        DialogTxt diag = new DialogTxt(this, R.style.Time_Theme_dialog);
        diag.setMessageResId(R.string.sleep_close_tip);
        diag.setCancelText(R.string.i_see);
        diag.setConfirmText(R.string.sleep_force_close);
        diag.setButtonListener(new DialogTxt.ButtonListener() {

            @Override
            public void onConfirm() {
                // Stops the countdown, puts the lamp back to the colour stored in the last-colour
                // preference, then closes; a failed lamp write is ignored so the page still
                // finishes.
                cancelTask();
                try {
                    if (bleBound) {
                        int[] last = SettingsPrefs.getLastColor();
                        bleService.writeColor("", last[0], last[1], last[2], last[3]);
                    }
                } catch (Exception e) {

                }
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        diag.show();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Sends the same shake action as onCreate with the flag true, where onCreate sent false,
        // so the two calls pair up over the page's lifetime.
        BroadcastSender.send(
                LightApplication.getInstance(),
                "com.yy.bluetooth.le.wakeuplight.intent.action.TURN_ON_SHAKE",
                "open", true);

        // 取消注册广播
        unregisterReceiver(receiver);

        // Stops the timer, lamp delay and music, then sets gradual mode 2, undoing the mode 1 set
        // on connect.
        if (bleBound) {
            stopDimming();
            try {
                bleService.setGradual("", 2);
            } catch (Exception e) {
            }
            bleBound = false;
        }
        // Wrapped because the lamp service may never have been bound, and unbinding an unbound
        // connection throws.
        try {
            unbindService(bleConnection);
        } catch (Exception e) {
        }

        if (alarmBound) {
            try {
                alarmService.stopPlay(false);
            } catch (Exception e) {
            }
        }
        // Not wrapped, since the alarm service is bound unconditionally in onCreate.
        unbindService(alarmConnection);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.page_sleep_close:
                    onBackPressed();
                    break;
                case R.id.page_sleep_alarm: {
                    // 统计事件
                    AnalyticsTracker.trackEvent(PageSleep.this, "sleep", "click_add_clock");

                    // Request code 101 makes onActivityResult refresh the alarm view and restart
                    // dimming; dimming is stopped while the alarm page is open.
                    Intent intent = new Intent(PageSleep.this, PageAlarmSetting.class);
                    startActivityForResult(intent, 101);

                    stopDimming();
                }
                break;
                case R.id.page_sleep_info_btn:
                {
                    Utils.reportAction(2, "sleep_intro", "");
                    // 统计事件
                    AnalyticsTracker.trackEvent(PageSleep.this, "sleep", "click_intro");
                    DialogTxt diag = new DialogTxt(PageSleep.this, R.style.Time_Theme_dialog);
                    diag.setMessageResId(R.string.sleep_intro_tip);
                    diag.setCompleteText(R.string.i_see);
                    diag.setTapListener(new DialogTxt.TapListener() {
                        @Override
                        public void onTap() {
                        }
                    });
                    diag.show();
                }
                break;
                case R.id.page_sleep_music_btn:

                    // 统计事件
                    AnalyticsTracker.trackEvent(PageSleep.this, "sleep", "click_music");

                    // Request code 100 sends the selected track back to onActivityResult, which
                    // restarts dimming whatever the result code.
                    Intent intent = new Intent(PageSleep.this, PageSleepMusic.class);
                    startActivityForResult(intent, 100);

                    stopDimming();
                    break;
                default:
                    break;
            }
        }
    };

    private ServiceConnection alarmConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            alarmBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                alarmService = IAlarmService.Stub.asInterface(service);
                alarmBound = true;

                // startMusic in startDimming ran before this binding existed and did nothing, so
                // playback is started here once the service is available.
                startMusic();
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }

        }

    };

    private IntentFilter createIntentFilter() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_SLEEP_MUSIC");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH");
        return filter;
    }

    private ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            try {
                bleService = IBleService.Stub.asInterface(iBinder);
                bleBound = true;

                // Sets gradual mode 1 and the same delay-then-colour sequence startDimming sends,
                // because startDimming skipped these while bleBound was still false; brightness 8
                // matches the first step in updateProgress.
                bleService.setGradual("", 1);
                bleService.turnDelay("", 0, 0);
                bleService.turnDelay("", delayMinutes, 0);
                bleService.writeColor("", 255, 120, 0, 8);
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleBound = false;
        }
    };

    private void cancelTask() {
        // Does nothing if no task was started or it already finished; running is cleared before
        // cancel so the loop stops even if the interrupt is swallowed.
        if ((sleepTask != null) && (sleepTask.getStatus() != AsyncTask.Status.FINISHED)) {
            running = false;
            sleepTask.cancel(true);
        }
    }

    /**
     * Rereads the duration from preferences, so every restart uses the current bar value and
     * counts from the full period again.
     */
    private void startDimming() {

        delayMinutes = SettingsPrefs.getSleepDelayTime();
        try {
            endTime = System.currentTimeMillis() + (delayMinutes * 60 * 1000);
            tickCount = 0;
            // With a duration of 1 minute, endTime is now + 60000 and totalTicks is 60000 / 2000 =
            // 30.
            totalTicks = (delayMinutes * 60 * 1000) / 2000;
            remainTimeText.setText(getString(R.string.sleep_remain_time, delayMinutes));
            timeSeekBar.setProgress(delayMinutes - 1);

            if (bleBound) {
                // 设置渐暗时长和颜色
                bleService.turnDelay("", 0, 0);
                bleService.turnDelay("", delayMinutes, 0);
                bleService.writeColor("", 255, 120, 0, 8);
            }

            // 控制其开始播放音乐
            startMusic();

            sleepTask = new SleepTimerTask();
            // A new task is created each time because an AsyncTask can run only once; callers stop
            // the previous one first via stopDimming.
            sleepTask.executeOnExecutor(AppSession.getInstance().getExecutor());
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Exceptions from the remote calls are swallowed, so a lost service connection does not stop
     * the page from continuing.
     */
    private void stopDimming() {

        try {
            cancelTask();

            if (bleBound)
                bleService.turnDelay("", 0, 0);

            if (alarmBound)
                alarmService.stopPlay(false);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the fixed colour 255, 120, 0 and changes only the last channel, which updateProgress
     * steps down near the end.
     */
    private void setBrightness(int value) {

        try {
            if (bleBound)
                bleService.writeColor("", 255, 120, 0, value);
        } catch (Exception e) {
        }
    }

    private void startMusic() {

        try {
            // 获取手机当前音量
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Converts the stream volume to a percentage, for example current 9 of max 15 gives
            // round(900 / 15) = 60.
            int volume = Math.round((float) (current * 100) / max);
            if ((currentMedia != null) && (alarmBound)) {
                // Playback is stopped before the new play call so a restart does not leave the old
                // track running.
                alarmService.stopPlay(false);
                alarmService.playMusic(currentMedia.storePath, volume);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Loops while running: it publishes a tick, sleeps two seconds, then counts it, and returns
     * true once the end time has passed or the tick count exceeds totalTicks, whichever comes
     * first.
     */
    private class SleepTimerTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... params) {
            try {
                while (running) {
                    publishProgress();// 更新进度
                    Thread.sleep(2000L);
                    tickCount++;
                    long now = System.currentTimeMillis();
                    if ((endTime < now) || (totalTicks < tickCount))
                        return true;
                }
            } catch (Exception e) {

            }
            // Reached when running was cleared or the sleep was interrupted by cancel(true); false
            // means the sleep record is not written.
            return false;
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            updateProgress();
        }

        /**
         * Runs only if the task was not cancelled; a true result ends the session through
         * finishSleep.
         */
        protected void onPostExecute(Boolean result) {
            if (result)
                finishSleep();

            running = false;
        }

        protected void onPreExecute() {
            running = true;
        }

    }

    private void updateProgress() {
        // 渐暗进程显示
        int minutes = (int) Math.ceil((totalTicks - tickCount) / 30.0f);
        remainTimeText.setText(getString(R.string.sleep_remain_time, minutes));
        timeSeekBar.setProgress(minutes - 1);

        // In the last five ticks brightness steps 8, 6, 5, 3, 2 as 5, 4, 3, 2 and 1 ticks remain;
        // other counts, including zero, leave it unchanged.
        switch (totalTicks - tickCount) {
            case 1:
                setBrightness(2);
                break;
            case 2:
                setBrightness(3);
                break;
            case 3:
                setBrightness(5);
                break;
            case 4:
                setBrightness(6);
                break;
            case 5:
                setBrightness(8);
                break;
            default:
                break;
        }
    }

    /**
     * note: 睡眠结束时关闭灯泡
     */
    private void finishSleep() {

        // Turns the lamp fully off, stores a record stamped with the current time and keeps its id
        // in preferences; any exception skips the rest, including finish.
        try {
            if (bleBound)
                bleService.writeColor("", 0, 0, 0, 0);

            // 存储睡眠记录
            SleepInfo sleep = new SleepInfo();
            sleep.sleepTime = System.currentTimeMillis();
            DatabaseManager.getInstance().saveSleep(sleep);
            // The id is read after saveSleep, so it holds whatever the save set on the object.
            int sleepId = sleep.id;
            LogUtils.log(TAG, "===>save sleep info id:" + sleep.id);
            SettingsPrefs.setSleepInfoId(sleepId);

            BroadcastSender.send(this,
                    "com.yy.bluetooth.le.wakeuplight.intent.action.START_TO_SLEEP");

            finish();
        } catch (Exception e) {

        }

    }

    /**
     * Track to play during dimming, loaded from the saved music code; null means silence, and
     * startMusic then skips playback.
     */
    private Media currentMedia;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_SLEEP_MUSIC")) {

                Media media = (Media) intent.getSerializableExtra("media");
                // If the deleted track is the one in use and the alarm service is bound, playback
                // stops and the saved selection is cleared.
                if ((currentMedia != null) && (currentMedia.code.equals(media.code))) {

                    try {
                        if (alarmBound) {
                            alarmService.stopPlay(false);
                            currentMedia = null;

                            SettingsPrefs.setSleepMusicCode("");
                        }
                    } catch (Exception e) {

                    }
                }

                // The file is deleted and its stored path emptied whether or not it was the
                // current track.
                FileUtils.deleteFile(media.storePath);
                DatabaseManager.getInstance().updateMediaPath(media.code, "");
            } else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH")) {

                int type = intent.getIntExtra("type", 0);
                // Only type 2 is handled; it ends the session the same way as confirming the close
                // dialog.
                if (type == 2) {

                    showToast(R.string.bong_long_touch);
                    cancelTask();
                    try {
                        if (bleBound) {
                            int[] last = SettingsPrefs.getLastColor();
                            bleService.writeColor("", last[0], last[1], last[2], last[3]);
                        }
                    } catch (Exception e) {

                    }
                    finish();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 处理音乐返回结果
        if (requestCode == 100) {

            // A cancelled music page keeps the current track; only an OK result with data changes
            // it.
            if (resultCode == RESULT_OK) {

                if (data != null) {
                    // 更新当前音乐


                    String code = data.getStringExtra("code");

                    //　code 为空时清除当前音乐
                    if (TextUtils.isEmpty(code)) {
                        // An empty code means the user chose no music, so both the preference and
                        // the loaded track are cleared.
                        SettingsPrefs.setSleepMusicCode("");
                        currentMedia = null;
                    } else {
                        // A code with no matching media is ignored and the previous track stays
                        // selected.
                        Media media = DatabaseManager.getInstance().getMediaByCode(code);
                        if (media != null) {
                            SettingsPrefs.setSleepMusicCode(code);
                            currentMedia = media;
                        }
                    }

                }

            }

            // The music page stopped dimming, so a new full countdown with the possibly new track
            // starts here.
            startDimming();

        } else if (requestCode == 101) {

            // 设置下一次的闹钟时间
            long time = DatabaseManager.getInstance().getNextShowTime();
            // Repeats the alarm display logic from onCreate, since the alarm page may have added
            // or changed the next alarm, then restarts dimming.
            if (time <= 0) {
                clockView.setVisibility(View.GONE);
                addClockView.setVisibility(View.VISIBLE);
                alarmView.setBackgroundColor(0x88000000);
            } else {
                Date date = new Date(time);
                String hour = Utils.formatHour(LocalDateUtils.getHour(date));
                String min = Utils.formatMinute(LocalDateUtils.getMinute(date));
                alarmTimeText.setText(hour + ":" + min);

                int dayofweek = LocalDateUtils.getDayOfWeek(date);
                alarmDateText.setText(Utils.getWeekdayName(dayofweek - 1));

                // 设置闹钟View可见
                clockView.setVisibility(View.VISIBLE);
                addClockView.setVisibility(View.GONE);
                alarmView.setBackgroundResource(android.R.color.transparent);
            }

            // 重置灯泡
            startDimming();

        }
    }
}
