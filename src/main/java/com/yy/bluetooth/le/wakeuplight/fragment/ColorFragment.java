/*
 * Drives the color page. A ColorPanel reports color, brightness, on/off, rotation and touch state
 * through a listener. Each color change is saved to SettingsPrefs, broadcast, and written to the
 * light through PageHome's BLE service while the light is on. A seek bar sets a delayed turn-off:
 * the device is told the delay, and CountdownTask ticks each minute to update the remaining time
 * and turns the light off when time runs out. A receiver tracks whether tab 2 is visible and maps
 * short and long bong touch broadcasts to spinning the wheel or switching mode. State fields
 * outlive the view and are pushed back into fresh views in onCreateView.
 */
package com.yy.bluetooth.le.wakeuplight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.PageHome;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.widget.ColorPanel;

public class ColorFragment extends BaseFragment {
    private static final String TAG = ColorFragment.class.getSimpleName();

    /**
     * These values are passed straight to ColorPanel.setMode and restoreState, so the panel and
     * this fragment share the same numbers.
     */
    private static final int MODE_COLOR = 1;
    private static final int MODE_BRIGHT = 2;

    private ColorPanel colorPanel;
    private View colorBtn;
    private ImageView colorIcon;
    private TextView colorText;
    private View brightBtn;
    private ImageView brightIcon;
    private TextView brightText;
    private TextView remainTimeText;
    private SeekBar delaySeekBar;

    /**
     * The last RGB picked in color mode; it is replaced only in color mode, so moving brightness
     * keeps the chosen hue.
     */
    private int[] colorValues;
    private int brightness;
    private int mode;
    private boolean lightOn;
    /**
     * Rotation state saved from onRotationChanged and handed back to restoreState when the view is
     * rebuilt.
     */
    private float[] panelValues;

    private ColorPanel.ColorListener colorListener;
    
    /**
     * Seek bar value in minutes; 0 means no delayed close.
     */
    private int delayMinutes = 0;
    
    // countdown 
    private int elapsedMinutes;
    /**
     * The countdown fields are written on the UI thread and read by the background loop in
     * CountdownTask.
     */
    private int totalMinutes;
    private boolean countingDown;
    private CountdownTask countdownTask;
    private long endTime;
    
    // bong
    private boolean pageVisible = false;
    /**
     * Latest panel touch state; a bong short touch is acted on only while this is TOUCH_STATE_UP.
     */
    private int panelState = ColorPanel.ColorListener.TOUCH_STATE_UP;
    /**
     * True after startSpin and false after stopSpin, so each path that changes mode or visibility
     * can stop a running spin.
     */
    private boolean wheelSpinning = false;
    /**
     * Initial panel angle used by restoreState until the panel reports a rotation.
     */
    private float panelAngle = 270.0F;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        int[] color = SettingsPrefs.getLastColor();
        // Only the RGB part of the stored color is kept; the stored brightness at index 3 is not
        // used here, and brightness starts at 100.
        colorValues = new int[]{color[0], color[1], color[2]};
        brightness = 100;
        mode = MODE_COLOR;
        lightOn = true;
        panelValues = null;
        getActivity().registerReceiver(stateReceiver, createFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_color, null);

        colorPanel = (ColorPanel) view.findViewById(R.id.page_color_colorpanel);
        colorBtn = view.findViewById(R.id.page_color_color_btn);
        colorIcon = (ImageView) view.findViewById(R.id.page_color_color_icon);
        colorText = (TextView) view.findViewById(R.id.page_color_color_txt);
        brightBtn = view.findViewById(R.id.page_color_bright_btn);
        brightIcon = (ImageView) view.findViewById(R.id.page_color_bright_icon);
        brightText = (TextView) view.findViewById(R.id.page_color_bright_txt);
        remainTimeText = (TextView) view.findViewById(R.id.page_color_remain_time);
        delaySeekBar = (SeekBar)view.findViewById(R.id.page_color_delay_seekbar);
        
        colorBtn.setOnClickListener(modeClickListener);
        brightBtn.setOnClickListener(modeClickListener);
        
        colorListener = new ColorPanel.ColorListener() {
            @Override
            public void onColorChanged(int[] color, int bright) {
                // A missing color is treated as white (255, 255, 255).
                if (color == null) {
                    color = new int[]{255, 255, 255};
                }
                // In brightness mode the panel's color is still saved and sent, but colorValues
                // keeps the last hue chosen in color mode.
                if (mode == MODE_COLOR) {
                    colorValues = color;
                }
                brightness = bright;
                try {
                    if (color != null) {
                        // Saving and broadcasting happen even while the light is off, so the
                        // choice is remembered for the next turn-on.
                        SettingsPrefs.setLastColor(color[0], color[1], color[2], brightness);
                        BroadcastSender.send(LightApplication.getInstance(),
                                "com.yy.bluetooth.le.wakeuplight.intent.action.SET_LAST_COLOR",
                                "r", color[0], "g", color[1], "b", color[2], "br", brightness);
                    }
                    // While the light is off, the device is not written, so adjusting the panel
                    // does not switch the light back on.
                    if (color != null && lightOn) {
                        ((PageHome) getActivity()).getBleService().writeColor("", color[0], color[1], color[2], bright);
                    }
                } catch (Exception e) {
                    LogUtils.logError(TAG, e.toString(), e);
                }
            }

            @Override
            public void onTurnOnChanged(boolean isTurnOn) {
                lightOn = isTurnOn;
                try {
                    // Turning on replays colorValues with the current brightness; the stored
                    // color, including its stored brightness, is used only when colorValues is
                    // null.
                    if (lightOn) {
                        if (colorValues == null) {
                            int[] color = SettingsPrefs.getLastColor();
                            ((PageHome) getActivity()).getBleService().writeColor("", color[0], color[1], color[2],
                                    color[3]);
                        } else {
                            ((PageHome) getActivity()).getBleService().writeColor("", colorValues[0], colorValues[1],
                                    colorValues[2], brightness);
                        }
                        AnalyticsTracker.trackEvent(getActivity(), "color_panel", "turn_on");
                    } else {
                        ((PageHome) getActivity()).getBleService().writeColor("", 0, 0, 0, 0);
                        AnalyticsTracker.trackEvent(getActivity(), "color_panel", "turn_off");
                    }

                    BroadcastSender.send(LightApplication.getInstance(),
                            "com.yy.bluetooth.le.wakeuplight.intent.action.TURN_LIGHT_ON_OFF", "onOff", lightOn);
                } catch (Exception e) {
                    LogUtils.logError(TAG, e.toString(), e);
                }
            }

            @Override
            public void onRotationChanged(float[] values, float angle) {
                panelValues = values;
                panelAngle = angle;
            }

            @Override
            public void onWheelClick() {
                // A wheel click only shows a hint, and only when no device address is saved.
                if (TextUtils.isEmpty(SettingsPrefs.getDeviceAddress())) {
                    showToast(R.string.color_panel_no_device_tip);
                }
            }
            
            @Override
            public void onTouchStateChanged(int state) {
                panelState = state;
                // A finger going down stops any running spin so the drag controls the wheel.
                if (state == ColorPanel.ColorListener.TOUCH_STATE_DOWN) {
                    wheelSpinning = false;
                    colorPanel.stopSpin();
                }
            }
        };
        colorPanel.setColorListener(colorListener);
        colorPanel.restoreState(colorValues, brightness, mode, lightOn, panelValues, panelAngle);

        // Restyles the mode buttons for the restored mode: the active one orange, the other black.
        switch (mode) {
        case MODE_COLOR:
            colorIcon.setImageResource(R.drawable.icon_color_enable);
            colorText.setTextColor(this.getResources().getColor(R.color.font_text_orange));
            brightIcon.setImageResource(R.drawable.icon_bright_disable);
            brightText.setTextColor(Color.BLACK);
            break;
        case MODE_BRIGHT:
            colorIcon.setImageResource(R.drawable.icon_color_disable);
            colorText.setTextColor(Color.BLACK);
            brightIcon.setImageResource(R.drawable.icon_bright_enable);
            brightText.setTextColor(this.getResources().getColor(R.color.font_text_orange));
            break;
        }
        // Shows the cancelled text for 0, otherwise the remaining minutes.
        if (delayMinutes == 0) {
            remainTimeText.setText(R.string.color_panel_delay_close_light_cancel);
        } else {
            remainTimeText.setText(getString(R.string.sleep_remain_time, delayMinutes));
        }
        
        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The delay is applied only when the finger lifts; moving the bar before that only
                // updates the label.
                delayMinutes = seekBar.getProgress();
                scheduleDelayClose();
                AnalyticsTracker.trackEvent(getActivity(), "color_panel", "delay_setting");
                Utils.reportAction(2, "color_time_setting", "");
                
                if (TextUtils.isEmpty(SettingsPrefs.getDeviceAddress())){
                    showToast(R.string.color_panel_no_device_tip_delay);
                }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made in code, such as the countdown calling setProgress, skip this label
                // update; refreshRemaining sets the label itself.
                if (fromUser) {
                    if (progress == 0) {
                        remainTimeText.setText(R.string.color_panel_delay_close_light_cancel);
                    } else {
                        remainTimeText.setText(getString(R.string.sleep_remain_time, (progress)));
                    }
                }
            }
        });
        // Called with fromUser false, so it neither rewrites the label nor schedules a close.
        delaySeekBar.setProgress(delayMinutes);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the local countdown before the receiver is removed; the delay already sent to the
        // device is left as it is.
        cancelCountdown();
        getActivity().unregisterReceiver(stateReceiver);
    }

    private void cancelCountdown() {
        if (countdownTask != null && countdownTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Clearing the flag first makes the loop exit at its next check even if the interrupt
            // does not reach the sleep.
            countingDown = false;
            countdownTask.cancel(true);
        }
    }
    
    private void scheduleDelayClose() {
        try {
            // Any running countdown is stopped and the device delay is cleared with turnDelay 0
            // before a new delay is set, so only one delay is active at a time.
            cancelCountdown();
            ((PageHome) getActivity()).getBleService().turnDelay("", 0, 0);
            if (delayMinutes == 0) {
                remainTimeText.setText(R.string.color_panel_delay_close_light_cancel);
            } else {
                remainTimeText.setText(getString(R.string.sleep_remain_time, delayMinutes));

                // Example: delayMinutes 30 gives endTime = now + 30 × 60 × 1000 = now + 1,800,000
                // ms.
                endTime = System.currentTimeMillis() + delayMinutes * 60 * 1000;
                elapsedMinutes = 0;
                totalMinutes = delayMinutes;
                ((PageHome) getActivity()).getBleService().turnDelay("", delayMinutes, 0);
                countdownTask = new CountdownTask();
                // Uses the same shared AppSession executor as other tasks.
                countdownTask.executeOnExecutor(AppSession.getInstance().getExecutor());
            } 
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }
    
    /**
     * Returns true only when the delay runs out naturally; false means stopped or interrupted.
     */
    private class CountdownTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            countingDown = true;
        }
        
        protected Boolean doInBackground(Void... data) {
            try {
                // Each pass shows the remaining time, sleeps one minute, then counts it. Example
                // with 2 minutes: it shows 2, then 1 after a minute, and stops after about two
                // minutes once endTime has passed. Otherwise it shows 0, and the elapsed count
                // passing totalMinutes ends it one minute later.
                while (countingDown) {
                    publishProgress();
                    Thread.sleep(60 * 1000);
                    elapsedMinutes ++;
                    
                    long now = System.currentTimeMillis();
                    if (endTime < now || totalMinutes < elapsedMinutes) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            // Reached on cancellation or interruption, so onPostExecute, if it runs, does not turn
            // the light off.
            return false;
        }
        
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
            
            refreshRemaining();
        }

        protected void onPostExecute(Boolean result) {
            // The light is turned off only when the timer runs out, not when the countdown was
            // cancelled.
            if (result) {
                turnOffLight();
            }
            countingDown = false;
        }
    }

    private void refreshRemaining() {
        // Remaining minutes are recomputed from total minus elapsed: 30 total and 12 elapsed give
        // 18 on the bar and the label; 0 or less shows the cancelled text.
        delayMinutes = totalMinutes - elapsedMinutes;
    	delaySeekBar.setProgress(delayMinutes);
        if(delayMinutes <= 0){
            remainTimeText.setText(R.string.color_panel_delay_close_light_cancel);
        } else {
            remainTimeText.setText(getString(R.string.sleep_remain_time, delayMinutes));
        }
    }
    
    private void turnOffLight()	{
	    // Writes all zeros like a manual turn-off, resets the bar and label, and syncs the panel's
	    // on/off state with lightOn.
	    try {
	        ((PageHome) getActivity()).getBleService().writeColor("", 0, 0, 0, 0);
	        countingDown = false;
	        delaySeekBar.setProgress(0);
            remainTimeText.setText(R.string.color_panel_delay_close_light_cancel);
	        lightOn = false;
	        colorPanel.setTurnOn(lightOn);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }
    
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.page_color_color_btn:
                // Tapping the mode that is already active does nothing.
                if (mode == MODE_BRIGHT) {
                    colorIcon.setImageResource(R.drawable.icon_color_enable);
                    colorText.setTextColor(getResources().getColor(R.color.font_text_orange));
                    brightIcon.setImageResource(R.drawable.icon_bright_disable);
                    brightText.setTextColor(Color.BLACK);
                    mode = MODE_COLOR;
                    colorPanel.setMode(MODE_COLOR);
                    AnalyticsTracker.trackEvent(getActivity(), "color_panel", "color");
                    Utils.reportAction(2, "color_switch", "");
                }
                break;
            case R.id.page_color_bright_btn:
                if (mode == MODE_COLOR) {
                    // A running spin is stopped before the panel switches to brightness mode.
                    if (wheelSpinning) {
                        colorPanel.stopSpin();
                        wheelSpinning = false;
                    }
                    colorIcon.setImageResource(R.drawable.icon_color_disable);
                    colorText.setTextColor(Color.BLACK);
                    brightIcon.setImageResource(R.drawable.icon_bright_enable);
                    brightText.setTextColor(getResources().getColor(R.color.font_text_orange));
                    colorPanel.setMode(MODE_BRIGHT);
                    mode = MODE_BRIGHT;
                    AnalyticsTracker.trackEvent(getActivity(), "color_panel", "bright");
                    Utils.reportAction(2, "bright_switch", "");
                }
                break;
            }
        }
    };
    
    // bong
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // PAGE_STATE decides visibility; BONG_TOUCH is handled only while the page is visible.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE")) {
                String state = intent.getStringExtra("pageState");
                int tab = intent.getIntExtra("pageTab", -1);
                // The page counts as visible only when resumed on tab 2; any other state or tab
                // hides it and stops a running spin.
                if (state.equals("onResume") && tab == 2) {
                    pageVisible = true;
                } else {
                    pageVisible = false;
                }
                if (!pageVisible && wheelSpinning) {
                    wheelSpinning = false;
                    colorPanel.stopSpin();
                }
                
            } else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH")) {
                // Type 1 is a short touch, used only when no finger is on the panel; type 2 is a
                // long touch, used only in color mode; other types are ignored.
                int type = intent.getIntExtra("type", 0);
                if (pageVisible) {
                    if (type == 1 && panelState == ColorPanel.ColorListener.TOUCH_STATE_UP) {
                        showToast(R.string.bong_short_touch);
                        // In color mode a short touch toggles the spin; in brightness mode it
                        // switches back to color mode and starts spinning.
                        switch (mode) {
                        case MODE_COLOR:
                            if (wheelSpinning) {
                                colorPanel.stopSpin();
                            } else {
                                colorPanel.startSpin();
                            }
                            wheelSpinning = !wheelSpinning;
                            break;
                        case MODE_BRIGHT:
                            colorIcon.setImageResource(R.drawable.icon_color_enable);
                            colorText.setTextColor(getResources().getColor(R.color.font_text_orange));
                            brightIcon.setImageResource(R.drawable.icon_bright_disable);
                            brightText.setTextColor(Color.BLACK);
                            colorPanel.setMode(MODE_COLOR);
                            mode = MODE_COLOR;
                            AnalyticsTracker.trackEvent(getActivity(), "color_panel", "color");
                            Utils.reportAction(2, "color_switch", "");
                            colorPanel.startSpin();
                            wheelSpinning = true;
                            break;
                        }
                    } else if (type == 2 && mode == MODE_COLOR) {
                        // A long touch stops any spin and switches to brightness mode, styled and
                        // reported like the bright button.
                        showToast(R.string.bong_long_touch);
                        if (wheelSpinning) {
                            colorPanel.stopSpin();
                            wheelSpinning = false;
                        }
                        colorIcon.setImageResource(R.drawable.icon_color_disable);
                        colorText.setTextColor(Color.BLACK);
                        brightIcon.setImageResource(R.drawable.icon_bright_enable);
                        brightText.setTextColor(getResources().getColor(R.color.font_text_orange));
                        colorPanel.setMode(MODE_BRIGHT);
                        mode = MODE_BRIGHT;
                        AnalyticsTracker.trackEvent(getActivity(), "color_panel", "bright");
                        Utils.reportAction(2, "bright_switch", "");
                    }
                } 
            }
        }
    };
    
    /**
     * Both actions go to stateReceiver for the whole time between onCreate and onDestroy.
     */
    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH");
        return filter;
    }
}
