/*
 * Lists saved alarms, adds new ones through a time picker, and handles per-row actions that the
 * list adapter sends as Handler messages: toggle, delete, music choice, brightness, volume and
 * preview. Alarm data is persisted through DatabaseManager, and after each change the bound alarm
 * service is called with updateAlarm(true). The BLE service is bound only on API 18 or later and
 * is used only for brightness. The alarms list is shared with the adapter, so each change to it is
 * followed by adapter.setItems.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tjerkw.slideexpandable.ActionSlideExpandableListView;
import com.yy.bluetooth.le.wakeuplight.a.AlarmClockAdapter;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;
import com.yy.bluetooth.le.wakeuplight.model.Music;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.BleService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IBleService;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;
import com.yy.bluetooth.le.wakeuplight.widget.FixTimePickerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PageAlarmSetting extends BaseActivity {
    private static final String TAG = PageAlarmSetting.class.getSimpleName();
    private View backButton;
    private View addButton;
    private ActionSlideExpandableListView alarmList;
    private TextView emptyHint;
    private ArrayList<AlarmInfo> alarms;
    private AlarmClockAdapter adapter;
    /**
     * Lets onTimeSet add at most one alarm per opening of the picker. It is reset to false right
     * after the dialog is shown.
     */
    private boolean alarmAdded = false;
    /**
     * Set by chooseMusic and read back in onActivityResult for request code 100, so the returned
     * music reaches the right alarm.
     */
    private int editingAlarmId = 0;
    private IAlarmService alarmService;
    private IBleService bleService;
    /**
     * Set only in onServiceConnected. onServiceDisconnected leaves these flags and the service
     * fields untouched.
     */
    private boolean alarmServiceBound = false;
    private boolean bleServiceBound = false;
    /**
     * Holds the music stream volume captured in playPreview. stopPreview writes it back.
     */
    private int savedVolume;
    private Handler handler;
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.page_alarm_setting_back:
                finish();
                break;
            case R.id.page_alarm_setting_add:
            	Utils.reportAction(2, "add_alarm", "");
                showAddAlarmDialog();
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.reportAction(1, "alarm_setting", "");
        setContentView(R.layout.page_alarm_setting);
        backButton = findViewById(R.id.page_alarm_setting_back);
        addButton = findViewById(R.id.page_alarm_setting_add);
        alarmList = (ActionSlideExpandableListView) findViewById(R.id.page_alarm_setting_list);
        emptyHint = (TextView) findViewById(R.id.page_alarm_setting_empty_hint);
        emptyHint.setVisibility(View.GONE);
        
        backButton.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);
        
        alarms = new ArrayList<AlarmInfo>();
        // The adapter receives this handler and posts row actions as messages, which
        // AlarmMessageHandler then processes.
        handler = new Handler(new AlarmMessageHandler());
        
        adapter = new AlarmClockAdapter(this, handler);
        
        alarmList.setAdapter(adapter, R.id.item_alarm_clock_action_bar, R.id.item_alarm_clock_expande);
        
        Intent alarmIntent = new Intent(this, AlarmService.class);
        // Binding is asynchronous, so alarmService stays null until onServiceConnected runs. This
        // is why every use below checks it for null first.
        bindService(alarmIntent, alarmConnection, BIND_AUTO_CREATE);
        if (Utils.isApi18OrLater()) {
            Intent bleIntent = new Intent(this, BleService.class);
            bindService(bleIntent, bleConnection, BIND_AUTO_CREATE);
        }
        
        // Loading alarms needs only the database, so it does not wait for either service
        // connection.
        loadAlarms();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Cleanup runs only when the activity is finishing, not on every pause. Any preview
    	// playback is stopped before the alarm service is unbound. The BLE unbind is attempted
    	// only when that connection reported connected.
    	if (isFinishing()) {
    		if (alarmServiceBound) {
    		    try {
                    alarmService.stopPlay(false);
                } catch (Exception e) {
                }
    		    alarmServiceBound = false;
    		}
    		unbindService(alarmConnection);
    		if (bleServiceBound) {
                try {
                    unbindService(bleConnection);
                } catch (Exception e) {
                }
                bleServiceBound = false;
            }
    	}
    }
    
    /**
     * 显示添加了闹钟的窗口
     */
    private void showAddAlarmDialog() {
        // When Utils.getNextAlarm returns an empty map, the picker opens at 06:30. Otherwise it
        // starts at the returned hour and min values.
        HashMap<String, Integer> systemClock = Utils.getNextAlarm();
        if (systemClock.isEmpty()) {
            systemClock.put("hour", 6);
            systemClock.put("min", 30);
        }
        FixTimePickerDialog timePicker = new FixTimePickerDialog(this, R.style.Time_Theme_dialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // 每次打开窗口只添加一个闹钟
                if (!alarmAdded) {
                    // New alarms get this fixed days string. describeDays turns it into the
                    // display tag; the music is the bundled asset with the default name.
                    String defaultDays = "0,1,2,3,4";
                    AlarmInfo ai = new AlarmInfo();
                    ai.tag = Utils.describeDays(defaultDays);
                    ai.days = defaultDays;
                    ai.hour = hourOfDay;
                    ai.minute = minute;
                    ai.music = "assets://audio/alarm.mp3";
                    ai.musicName = getString(R.string.music_default_name);
                    DatabaseManager.getInstance().saveAlarm(ai);
                    // The new alarm goes to index 0. The list is told a row was inserted at the
                    // top before the adapter receives the updated list.
                    alarms.add(0, ai);
                    alarmList.itemAddedAtTop();
                    adapter.setItems(alarms);
                    emptyHint.setVisibility(View.GONE);
                    alarmAdded = true;
                    if (alarmService != null) {
	                    try {
	                        alarmService.updateAlarm(true);
	                    } catch (Exception e) {
	                    }
                    }
                }
            }
        }, systemClock.get("hour"), systemClock.get("min"), true);
        timePicker.setCanceledOnTouchOutside(false);
        timePicker.show();
        // show does not block, so this reset runs before the user picks a time, and each opening
        // of the picker can add one alarm.
        alarmAdded = false;
    }
    
    private void loadAlarms() {
        List<AlarmInfo> result = DatabaseManager.getInstance().getAllAlarms();
        alarms.addAll(result);
        // The row count is given to the list before the adapter gets the items. The empty hint,
        // hidden in onCreate, is shown only when the database returned no alarms.
        alarmList.setItemCount(alarms.size());
        adapter.setItems(alarms);
        if (alarms.size() == 0) {
            emptyHint.setVisibility(View.VISIBLE);
        }
    }
    
    private ServiceConnection alarmConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            
            try {
                alarmService = IAlarmService.Stub.asInterface(service);
                alarmServiceBound = true;
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }
        }
    };
    
    private ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                bleService = IBleService.Stub.asInterface(service);
                bleServiceBound = true;
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches chooseMusic. The alarm with editingAlarmId gets the returned
        // name and path and is saved. If no item matches, nothing is saved, but the list is still
        // refreshed.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Music music = (Music) data.getSerializableExtra("music");
            for (int i = 0, size = adapter.getItems().size(); i < size; i++) {
                if (adapter.getItems().get(i).id == editingAlarmId) {
                    adapter.getItems().get(i).musicName = music.getMusicName();
                    adapter.getItems().get(i).music = music.getMusicPath();
                    DatabaseManager.getInstance().saveAlarm(adapter.getItems().get(i));
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
    
    private void stopPreviewMusic() {
    	if (alarmService != null) {
	        try {
				alarmService.stopPlay(false);
			} catch (Exception e) {
			}
    	}
    }
    
    private class AlarmMessageHandler implements Handler.Callback {
        
        @Override
        public boolean handleMessage(Message msg) {
            // Message codes 100 to 108 come from the adapter. arg1 carries the alarm id, except
            // for 105 where it is the brightness; arg2 carries the second value. Returning false
            // lets Handler fall through to its own handleMessage.
            switch (msg.what) {
            // 设置闹钟开关状态
            case 100:
                setAlarmOpen(msg.arg1, msg.arg2);
                break;
            case 101:
                confirmDelete(msg.arg1);
                break;
            case 102:
                updateAlarmService(msg.arg1);
                break;
            case 103:
            	alarmList.collapseLastOpen();
                break;
            case 104:
            	chooseMusic(msg.arg1);
                break;
            case 105:
            	setBrightness(msg.arg1);
            	break;
            case 106:
            	setVolume(msg.arg1, msg.arg2);
            	break;
            case 107:
            	stopPreview(msg.arg1);
            	break;
            case 108:
            	playPreview(msg.arg1);
            	break;
            }
            return false;
        }
        
        /**
         * Only an isOpen of exactly 1 stores the alarm as open; any other value stores it as
         * closed.
         */
        private void setAlarmOpen(int alarmId, int isOpen) {
            DatabaseManager.getInstance().updateAlarmOpen(alarmId, isOpen == 1);
            if (alarmService != null) {
                try {
                    alarmService.updateAlarm(true);
                } catch (Exception e) {
                }
            }
        }
        
        /**
         * Does nothing unless the alarm service is connected. The database row is deleted and the
         * service updated first. Then the alarm is found in the in-memory list by id, the open row
         * is collapsed, and the alarm is removed. Any exception in this sequence is swallowed.
         */
        private void deleteAlarm(int alarmId) {
            if (alarmService != null) {
                try {
                    DatabaseManager.getInstance().deleteAlarm(alarmId);
                    alarmService.updateAlarm(true);
                    int index = -1;
                    for (int i = 0, size = alarms.size(); i < size; i++) {
                        if (alarms.get(i).id == alarmId) {
                            index = i;
                            break;
                        }
                    }
                    alarmList.collapseLastOpen();
                    alarms.remove(index);
                    adapter.setItems(alarms);
                    if (alarms.size() == 0) {
                        emptyHint.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        }
        
        /**
         * 删除闹钟之前，给用户确定一下
         */
        private void confirmDelete(final int alarmId) {
            // The alarm is deleted only from onConfirm; cancelling leaves it in place.
            DialogTxt dlg = new DialogTxt(PageAlarmSetting.this, R.style.Time_Theme_dialog);
            dlg.setMessageResId(R.string.alarm_clock_delete_tip);
            dlg.setButtonListener(new DialogTxt.ButtonListener() {
                @Override
                public void onConfirm() {
                    deleteAlarm(alarmId);
                }
                @Override
                public void onCancel() {
                    
                }
            });
            dlg.show();
        }
        
        /**
         * 选择音乐
         */
        private void chooseMusic(final int alarmId) {
            // Sends the alarm's current music and volume to the chooser, with volume defaulting to
            // 100 when the id is not found. The choice comes back through onActivityResult.
            editingAlarmId = alarmId;
            Intent intent = new Intent(PageAlarmSetting.this, PageChooseMusic.class);
            Music music = new Music();
            int volume = 100;
            for (int i = 0, size = adapter.getItems().size(); i < size; i++) {
                if (adapter.getItems().get(i).id == editingAlarmId) {
                    music.setMusicName(adapter.getItems().get(i).musicName);
                    music.setMusicPath(adapter.getItems().get(i).music);
                    volume = adapter.getItems().get(i).volume;
                    break;
                }
            }
            intent.putExtra("music", music);
            intent.putExtra("volume", volume);
            startActivityForResult(intent, 100);
        }
        
        private void updateAlarmService(int alarmId) {
        	if (alarmService != null) {
                try {
                    alarmService.updateAlarm(true);
                } catch (Exception e) {
                }
            }
        }
        
        /**
         * Forwards the volume to the service only. Nothing is written to the database here.
         */
        private void setVolume(int alarmId, int volume) {
        	try {
            	if (alarmService != null) {
            		alarmService.setVolume(volume);
            	}
            } catch (Exception e) {
            }
        }
        
        private void playPreview(int alarmId) {
        	try {
        		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        		// The current music stream volume is saved before playback so stopPreview can
        		// restore it. The music and volume are read from the database rather than the
        		// adapter.
        		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        		if (alarmService != null) {
    	    		AlarmInfo ai = DatabaseManager.getInstance().getAlarm(alarmId);
    	    		if (ai != null && !TextUtils.isEmpty(ai.music)) {
    	    			alarmService.playMusic(ai.music, ai.volume);
    	    		}
    	    	}
            } catch (Exception e) {
            }
        }
        
        private void stopPreview(int alarmId) {
        	// Stops playback, then restores the music stream to the volume saved by the last
        	// playPreview.
        	stopPreviewMusic();
        	AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
        
        private void setBrightness(int bright) {
            try {
                if (bleService != null) {
                    // Writes full white (255, 255, 255) with the given brightness to the BLE
                    // service, if it is connected.
                    bleService.writeColor("", 255, 255, 255, bright);
                }
            } catch (Exception e) {
            }
        }
    }
}
