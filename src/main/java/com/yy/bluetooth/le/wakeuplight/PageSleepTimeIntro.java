/*
 * Intro page for the sleep clock. The add-clock button and tip start hidden, and AlarmLoadTask
 * reads all alarms on the shared executor. Both are shown only when no alarm has isOpen set.
 * Add-clock opens PageAlarmSetting and closes this page.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;

import java.util.List;

/**
 * 助眠时钟介绍页面
 * 
 */
public class PageSleepTimeIntro extends BaseActivity
{
    private View backButton;
    private View addClockButton;
    private TextView tipView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.reportAction(1, "sleep_intro", "");

        this.setContentView(R.layout.page_sleep_intro);

        this.backButton = this.findViewById(R.id.page_sleep_intro_back);
        this.addClockButton = this
                .findViewById(R.id.page_sleep_intro_add_clock);
        this.tipView = (TextView)this.findViewById(R.id.page_sleep_intro_add_tip);

        this.backButton.setOnClickListener(this.clickListener);
        this.addClockButton.setOnClickListener(this.clickListener);

        // Hidden until the background load decides whether any alarm is open, so they never flash
        // on screen for users who already have one.
        this.addClockButton.setVisibility(View.GONE);
        this.tipView.setVisibility(View.GONE);

        new AlarmLoadTask().executeOnExecutor(AppSession.getInstance().getExecutor());
    }

    // 点击事件处理
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.page_sleep_intro_back:
                    finish();
                    break;

                case R.id.page_sleep_intro_add_clock:
                    AnalyticsTracker.trackEvent(PageSleepTimeIntro.this,
                            "sleep_intro", "add_clock");

                    Intent intent = new Intent(PageSleepTimeIntro.this,
                            PageAlarmSetting.class);
                    startActivity(intent);
                    // This page is finished, so backing out of the alarm setting does not return
                    // here.
                    finish();
                    break;
            }
        }
    };

    // 加载闹钟数据任务
    private class AlarmLoadTask extends AsyncTask<Void, Void, List<AlarmInfo>>
    {
        @Override
        protected List<AlarmInfo> doInBackground(Void... params)
        {
            return this.loadAlarms(params);
        }

        @Override
        protected void onPostExecute(List<AlarmInfo> result)
        {
            this.updateTipVisibility(result);
        }

        protected List<AlarmInfo> loadAlarms(Void... params)
        {
            List<AlarmInfo> list = DatabaseManager.getInstance().getAllAlarms();
            return list;
        }

        /**
         * Example: an empty list or one where every alarm has isOpen false shows the tip and
         * button and logs "display_clock"; a single open alarm keeps them hidden.
         */
        protected void updateTipVisibility(List<AlarmInfo> list)
        {
            boolean isOpen = false;
            for (AlarmInfo ai : list) {
                if (ai.isOpen) {
                    isOpen = true;
                    break;
                }
            }

            if (!isOpen) {
                tipView.setVisibility(View.VISIBLE);
                addClockButton.setVisibility(View.VISIBLE);

                AnalyticsTracker.trackEvent(PageSleepTimeIntro.this,
                        "sleep_intro", "display_clock");
            }
        }
    }
}
