/*
 * Lets the user pick a ghost-story mode as an int code from 0 to 5: off, with story, or one of
 * four timer lengths. The code loaded from AppSession goes into savedSetting and is copied to
 * currentSetting. Each click changes only currentSetting and redraws the rows through
 * refreshOptions. Nothing is written to AppSession here; on leaving, the new code is handed back
 * to the caller as the "setting" result extra, and only when it differs from the loaded one.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

public class PageGhostStorySetting extends BaseActivity {
    
    private View backButton;
    private View switchButton;
    private View withStoryButton;
    private View tenMinButton;
    private View twentyMinButton;
    private View thirtyMinButton;
    private View oneHourButton;
    
    private ImageView switchIcon;
    private ImageView withStoryIcon;
    private ImageView tenMinIcon;
    private ImageView twentyMinIcon;
    private ImageView thirtyMinIcon;
    private ImageView oneHourIcon;
    
    /**
     * Code loaded at start; compared with currentSetting on exit to decide whether a result is
     * returned at all.
     */
    private int savedSetting;
    /**
     * Code being edited; changed by each option click and returned on exit only if it differs from
     * savedSetting.
     */
    private int currentSetting;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.reportActionNoCheck(1, "ghost_story_setting", "");
        setContentView(R.layout.page_ghost_story_setting);
        backButton = findViewById(R.id.page_ghost_story_setting_back);
        switchButton = findViewById(R.id.page_ghost_story_setting_switch);
        withStoryButton = findViewById(R.id.page_ghost_story_setting_with_story);
        tenMinButton = findViewById(R.id.page_ghost_story_setting_10min);
        twentyMinButton = findViewById(R.id.page_ghost_story_setting_20min);
        thirtyMinButton = findViewById(R.id.page_ghost_story_setting_30min);
        oneHourButton = findViewById(R.id.page_ghost_story_setting_1hour);

        switchIcon = (ImageView) findViewById(R.id.page_ghost_story_setting_switch_icon);
        withStoryIcon = (ImageView) findViewById(R.id.page_ghost_story_setting_with_story_icon);
        tenMinIcon = (ImageView) findViewById(R.id.page_ghost_story_setting_10min_icon);
        twentyMinIcon = (ImageView) findViewById(R.id.page_ghost_story_setting_20min_icon);
        thirtyMinIcon = (ImageView) findViewById(R.id.page_ghost_story_setting_30min_icon);
        oneHourIcon = (ImageView) findViewById(R.id.page_ghost_story_setting_1hour_icon);

        savedSetting = AppSession.getInstance().getStorySettingType();
        currentSetting = savedSetting;
        // Drawing from the loaded code before the listeners are attached means the rows already
        // show the stored choice when the page appears.
        refreshOptions(savedSetting);
        
        backButton.setOnClickListener(clickListener);
        switchButton.setOnClickListener(clickListener);
        withStoryButton.setOnClickListener(clickListener);
        tenMinButton.setOnClickListener(clickListener);
        twentyMinButton.setOnClickListener(clickListener);
        thirtyMinButton.setOnClickListener(clickListener);
        oneHourButton.setOnClickListener(clickListener);

    }

    /**
     * One listener serves all seven views and dispatches on view id; each option click sets
     * currentSetting and redraws every row, so exactly one tick shows while the switch is on.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
            case R.id.page_ghost_story_setting_back:
                onBackPressed();
                break;
            case R.id.page_ghost_story_setting_switch:
                // Switching on always lands on 1, not on a timer chosen earlier: with 4 selected,
                // a switch tap gives 0, and a second tap gives 1.
                if (currentSetting == 0) {
                    currentSetting = 1;
                }
                else {
                    currentSetting = 0;
                }
                refreshOptions(currentSetting);
                break;
            case R.id.page_ghost_story_setting_with_story:
                currentSetting = 1;
                refreshOptions(currentSetting);
                break;
            case R.id.page_ghost_story_setting_10min:
                currentSetting = 2;
                refreshOptions(currentSetting);
                break;
            case R.id.page_ghost_story_setting_20min:
                currentSetting = 3;
                refreshOptions(currentSetting);
                break;
            case R.id.page_ghost_story_setting_30min:
                currentSetting = 4;
                refreshOptions(currentSetting);
                break;
            case R.id.page_ghost_story_setting_1hour:
                currentSetting = 5;
                refreshOptions(currentSetting);
                break;
            }
        }
    };

    /**
     * Used by both the system back key and the back button. When nothing changed no result is set,
     * so the caller gets the default RESULT_CANCELED with no data; otherwise it gets RESULT_OK
     * with the new code under "setting", and the choice is reported.
     */
    @Override
    public void onBackPressed() {
        if (savedSetting != currentSetting) {
            Intent data = new Intent();
            data.putExtra("setting", currentSetting);
            setResult(RESULT_OK, data);
            Utils.reportActionNoCheck(3, "ghost_story_timer", String.valueOf(currentSetting));
        }
        finish();
    }

    // 0 = off, 1 = with story, 2..5 = 10 min, 20 min, 30 min, 1 hour
    private void refreshOptions(int setting) {
        // Any positive code turns the switch on: all five rows are shown and reset to the unchosen
        // icon, then the switch below ticks one. For example, 3 shows every row with only the
        // twenty-minute tick, and a positive code above 5 leaves every row unticked.
        if (setting > 0) {
            switchIcon.setImageResource(R.drawable.icon_ghost_story_setting_switch_open);
            withStoryButton.setVisibility(View.VISIBLE);
            withStoryIcon.setImageResource(R.drawable.icon_music_no_choose);
            tenMinButton.setVisibility(View.VISIBLE);
            tenMinIcon.setImageResource(R.drawable.icon_music_no_choose);
            twentyMinButton.setVisibility(View.VISIBLE);
            twentyMinIcon.setImageResource(R.drawable.icon_music_no_choose);
            thirtyMinButton.setVisibility(View.VISIBLE);
            thirtyMinIcon.setImageResource(R.drawable.icon_music_no_choose);
            oneHourButton.setVisibility(View.VISIBLE);
            oneHourIcon.setImageResource(R.drawable.icon_music_no_choose);
            switch (setting) {
            case 1:
                withStoryIcon.setImageResource(R.drawable.icon_music_choosen);
                break;
            case 2:
                tenMinIcon.setImageResource(R.drawable.icon_music_choosen);
                break;
            case 3:
                twentyMinIcon.setImageResource(R.drawable.icon_music_choosen);
                break;
            case 4:
                thirtyMinIcon.setImageResource(R.drawable.icon_music_choosen);
                break;
            case 5:
                oneHourIcon.setImageResource(R.drawable.icon_music_choosen);
                break;
            }
            
        }
        else {
            // Zero or a negative code turns the switch off and hides every option row; their icons
            // are left as they were, since they are not visible.
            switchIcon.setImageResource(R.drawable.icon_ghost_story_setting_switch_close);
            withStoryButton.setVisibility(View.GONE);
            tenMinButton.setVisibility(View.GONE);
            twentyMinButton.setVisibility(View.GONE);
            thirtyMinButton.setVisibility(View.GONE);
            oneHourButton.setVisibility(View.GONE);
        }
    }
}
