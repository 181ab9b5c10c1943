/*
 * Drives the main wake-up tab: it shows the light's connection state, the next alarm time and the
 * latest sleep duration, and lets the user start sleeping, get up, open alarm settings or share a
 * finished night. Sleep records come from DatabaseManager, with SettingsPrefs holding the id of
 * the night still in progress. refreshSleepState reads both on every resume and passes the result
 * to updateSleepView. A receiver registered in onCreate and removed in onDestroy applies
 * broadcasts for alarm time, light state, sleep start, page state and wristband touches to the
 * shared fields. Sharing runs ShareImageTask on the AppSession executor to build a WeChat image
 * request, then shareSleep sends it and reports the outcome as a toast.
 */
package com.yy.bluetooth.le.wakeuplight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.PageAlarmSetting;
import com.yy.bluetooth.le.wakeuplight.PageHome;
import com.yy.bluetooth.le.wakeuplight.PageSetting;
import com.yy.bluetooth.le.wakeuplight.PageSleep;
import com.yy.bluetooth.le.wakeuplight.PageSleepTimeIntro;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.SleepInfo;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.BitmapUtil;
import com.yy.bluetooth.le.wakeuplight.util.LocalDateUtils;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.util.Date;
import java.util.HashMap;

public class WakeupFragment extends BaseFragment{
	private final static String TAG = WakeupFragment.class.getSimpleName();

	private View mainView;
	private TextView lightStateText;
	private ImageView lightStateEllipsis;
	private TextView clockTimeText;
	private ImageView lightShakeImg;
	private View lightShakeView;
	private TextView sleepHourText;
	private TextView sleepMinText;
	private ImageView sleepIntroImg; 
	private ImageView sleepTimeWx;
	private View sleepTimeView;
	private View sleepTimeUnderline;
	private ImageView sleepNowBtn;
	private TextView addClockText;
	private TextView timeTipText;
	/**
	 * Connection state key matched by updateLightState. It starts empty, and an empty or unknown
	 * key matches no branch there, so the views keep their previous look.
	 */
	private String lightState;
	/**
	 * Time of the next alarm in milliseconds; zero or less means none is set, which
	 * updateNextClock shows as the add-clock prompt.
	 */
	private long nextShowTime;
	/**
	 * Created in onCreate, so it is bound to the thread that ran onCreate; shareSleep uses it to
	 * show result toasts on that thread.
	 */
	private Handler handler;
	/**
	 * True while a night is in progress; decides whether the sleep button and a long wristband
	 * touch start sleeping or record getting up.
	 */
	private boolean asleep = false;
	/**
	 * Gates wristband touches: cleared whenever this fragment opens another page, and set again
	 * only by a PAGE_STATE broadcast reporting onResume for tab 1.
	 */
	private boolean isActive = true;
	/**
	 * Last on/off state this fragment sent to the light on a short wristband touch; it is only
	 * flipped locally and is not read back from the device.
	 */
	private boolean lightOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seeds the alarm time before any view exists; later changes arrive through the
		// NEXT_SHOW_TIME broadcast.
		nextShowTime = DatabaseManager.getInstance().getNextShowTime();
		// The receiver is registered before onCreateView runs, so broadcasts may arrive while the
		// view fields are still null.
		getActivity().registerReceiver(receiver, createIntentFilter());
		lightState = "";
		handler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_wakeup, null);

		//找出各种控件
		lightStateText = (TextView)view.findViewById(R.id.page_wakeup_light_state);
		lightStateEllipsis = (ImageView)view.findViewById(R.id.page_wakeup_light_state_ellipsis);
		lightShakeView = view.findViewById(R.id.page_wakeup_light_shake);
		lightShakeImg = (ImageView)view.findViewById(R.id.page_wakeup_light_shake_img);
		sleepTimeWx = (ImageView)view.findViewById(R.id.page_wakeup_sleep_time_wx);
		mainView = view.findViewById(R.id.page_wakeup_main);
		timeTipText = (TextView)view.findViewById(R.id.page_wakeup_time_tip);
		sleepHourText = (TextView)view.findViewById(R.id.page_wakeup_sleep_hour);
		sleepMinText = (TextView)view.findViewById(R.id.page_wakeup_sleep_min);
		sleepTimeView = view.findViewById(R.id.page_wakeup_sleep_time);
		sleepTimeUnderline = view.findViewById(R.id.page_wakeup_sleep_time_underline);
		sleepIntroImg = (ImageView)view.findViewById(R.id.page_wakeup_sleep_intro_img);
		sleepNowBtn = (ImageView)view.findViewById(R.id.page_wakeup_sleep_now);
		addClockText = (TextView)view.findViewById(R.id.page_wakeup_add_clock);
		clockTimeText = (TextView)view.findViewById(R.id.page_wakeup_clock_time);
		
		//初始化按钮事件
		sleepNowBtn.setOnClickListener(clickListener);
		mainView.setOnClickListener(clickListener);
		sleepIntroImg.setOnClickListener(clickListener);

		// A cancelled reboot takes precedence over the activity's reported BLE state; an empty
		// reported state leaves lightState as the empty string.
		if(SettingsPrefs.hasCancelReboot()){
			lightState = "open_manual";
		}else{
			// The host activity must be a PageHome, here and in every listener below, or the cast
			// throws ClassCastException.
			String state = ((PageHome)getActivity()).getBleState();
			if(!TextUtils.isEmpty(state)){
				lightState = state;
			}
		}
		
		//初始化下次闹钟显示
		updateNextClock();
		updateLightState();
		return view;
	}


	/**
	 * Shows either the next alarm as weekday plus HH:mm or, when nextShowTime is zero or less,
	 * only the add-clock text. The null check on clockTimeText skips the work when a broadcast
	 * arrives before onCreateView has found the views.
	 */
	private void updateNextClock(){
		if(clockTimeText != null){
			if(nextShowTime <= 0){
				clockTimeText.setVisibility(View.GONE);
				timeTipText.setVisibility(View.GONE);
				addClockText.setVisibility(View.VISIBLE);
			}else{
				clockTimeText.setVisibility(View.VISIBLE);
				timeTipText.setVisibility(View.VISIBLE);
				addClockText.setVisibility(View.GONE);
	
				Date nextDate = new Date(nextShowTime);
				String hour = Utils.formatHour(LocalDateUtils.getHour(nextDate));
				String minute = Utils.formatMinute(LocalDateUtils.getMinute(nextDate));
				// The index passed to Utils.getWeekdayName is one less than what
				// LocalDateUtils.getDayOfWeek returns.
				int week = LocalDateUtils.getDayOfWeek(nextDate) - 1;
				clockTimeText.setText(Utils.getWeekdayName(week) + "  " + hour + ":" + minute);
			}
		}
	}
	
	
	/**
	 * 刷新一下主界面睡眠时间状态
	 * @param showToast 是否弹出上次睡眠时长的提示
	 */
	private void refreshSleepState(boolean showToast){
		// Starts from the awake look; only an open record less than 24 hours old switches it to
		// the get-up button below.
		asleep = false;
		sleepNowBtn.setImageResource(R.drawable.selector_sleep);
		
		long now = System.currentTimeMillis();
		SleepInfo sleepInfo = DatabaseManager.getInstance().getLatestSleep();
		// There are four outcomes. No record, an open record whose id differs from the saved one,
		// or any record that began more than 24 hours ago all show the intro image. An open
		// matching record shows time slept so far. A closed recent record shows its full duration
		// and may offer sharing.
		if(sleepInfo == null){
			//没有最近一次睡眠记录或者没有有效的最近一次睡眠记录
			now = 0;
			updateSleepView(true, now, 0, showToast, false);
		}else{
			// A wakeupTime of 0 marks a night that has not been ended yet.
			if(sleepInfo.wakeupTime == 0){
				//判断是否是一个正在进行的睡眠记录
				int infoId = SettingsPrefs.getSleepInfoId();
				// An open record that is not the one SettingsPrefs points at is treated as no
				// record; updateSleepView then also resets the saved id to 0.
				if(sleepInfo.id != infoId){
					//这是一个错误的数据库记录
					updateSleepView(true, 0, 0, showToast, false);
				}else{
					// For example, sleep started 25 hours ago gives 90,000,000 ms, above the
					// 86,400,000 ms limit, so the intro image is shown instead.
					if(now - sleepInfo.sleepTime > 24 * 60 * 60 * 1000L){
						//距离开始睡眠超过了24H
						now = 0;
						updateSleepView(true, now, 0, showToast, false);
					}else{
						asleep = true;
						sleepNowBtn.setImageResource(R.drawable.selector_iwantgetup);
						//对比的入睡时间是真是入睡时间此刻
						updateSleepView(false, now, sleepInfo.sleepTime, showToast, false);
					}
				}
			}else{
				if(now - sleepInfo.sleepTime > 24 * 60 * 60 * 1000L){
					//距离开始睡眠超过了24H
					now = 0;
					updateSleepView(true, now, 0, showToast, false);
				}else{
					// Passing hasWakeup true is what allows the share link; open records never get
					// it.
					updateSleepView(false, sleepInfo.wakeupTime, sleepInfo.sleepTime, showToast, true);
				}
			}
		}
	}
	
	/**
	 * With isDisplay true it hides the duration and shows the intro image. Otherwise it shows
	 * wakeupTime minus sleepTime as hours and minutes, optionally toasts it, and wires the share
	 * click when the night is finished and getShareType gives a nonzero type.
	 */
	private void updateSleepView(boolean isDisplay, final long wakeupTime, final long sleepTime, boolean showToast, boolean hasWakeup){
		if(isDisplay){
			AnalyticsTracker.trackEvent(getActivity(), "wakeup_sleep_intro", "display");
			// Clearing the saved id here means no in-progress night is remembered whenever the
			// intro image is shown.
			SettingsPrefs.setSleepInfoId(0);
			sleepTimeView.setVisibility(View.GONE);
			sleepIntroImg.setVisibility(View.VISIBLE);
		}else{
			
			long deltaTime = wakeupTime - sleepTime;
			// Integer division truncates: 7 h 25 min is 26,700,000 ms, giving hour 26,700,000 /
			// 3,600,000 = 7 and min (26,700,000 - 25,200,000) / 60,000 = 25.
			int hour = (int)deltaTime / (60 * 60 * 1000);
			int min = (int)(deltaTime - (hour * 60 * 60 * 1000)) / (60 * 1000);
			sleepHourText.setText(String.valueOf(hour));
			sleepMinText.setText(String.valueOf(min));
			sleepTimeView.setVisibility(View.VISIBLE);
			sleepIntroImg.setVisibility(View.GONE);
			
			if(showToast){
				if(hour > 0){
					showToast(getString(R.string.sleep_last_sleep_time_tip_full, hour, min));
				}else{
					showToast(getString(R.string.sleep_last_sleep_time_tip, min));
				}
			}

			// Type 0 means no share image fits these times, so the underline and WeChat icon are
			// hidden and the click is removed.
			final int type = getShareType(wakeupTime, sleepTime);
			if(type > 0 && hasWakeup){
				sleepTimeUnderline.setVisibility(View.VISIBLE);
				sleepTimeWx.setVisibility(View.VISIBLE);
				sleepTimeView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						AnalyticsTracker.trackEvent(getActivity(), "wakeup_sleep_intro", "share");
						
						Utils.reportAction(2, "sleep_time_share", "");
						// Parameters must stay in this order: ShareImageTask reads params[0] as
						// the wake-up time and params[1] as the sleep time, both as Long.
						new ShareImageTask(type).executeOnExecutor(AppSession.getInstance().getExecutor(), wakeupTime, sleepTime);
					}
				});
			}else{
				sleepTimeUnderline.setVisibility(View.GONE);
				sleepTimeWx.setVisibility(View.GONE);
				sleepTimeView.setOnClickListener(null);
			}
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Sleep state is re-read from the database on every resume, without a toast, so records
		// saved while this page was hidden are shown.
		refreshSleepState(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate on the same activity.
		getActivity().unregisterReceiver(receiver);
	}

	private IntentFilter createIntentFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.NEXT_SHOW_TIME");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.START_TO_SLEEP");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH");
		return filter;
	}

	/**
	 * Every branch that opens another page also calls setShake(false) on the host and clears
	 * isActive, so wristband touches are ignored until PAGE_STATE reports this tab resumed again.
	 */
	private OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.page_wakeup_main:
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STOP_STORY");

				AnalyticsTracker.trackEvent(getActivity(), "wakeup_clock");
				//打开闹钟设置界面
				Intent clockIntent = new Intent(getActivity(), PageAlarmSetting.class);
				startActivity(clockIntent);
				((PageHome)getActivity()).setShake(false);
				isActive = false;
				break;
			case R.id.page_wakeup_sleep_now:
				// When asleep the button ends the night; otherwise it opens the sleep page. The
				// analytics map records the current hour under GetUp or Sleep.
				if(asleep){
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("GetUp", LocalDateUtils.formatDate(new Date(), "HH"));
					AnalyticsTracker.trackEvent(getActivity(), "wakeup_btn", map);
				
					// The open record is looked up by the id saved in SettingsPrefs; if it is
					// missing nothing is saved, but the page is still refreshed.
					int sleepId = SettingsPrefs.getSleepInfoId();
					//记录正在晚上的睡眠时间
					SleepInfo si = DatabaseManager.getInstance().getSleepById(sleepId);
					if(si != null){
						si.wakeupTime = System.currentTimeMillis();
						DatabaseManager.getInstance().saveSleep(si);
						// Resetting the id to 0 closes the night, so the refresh below finds a
						// finished record and shows its duration with a toast.
						SettingsPrefs.setSleepInfoId(0);
					}
					//刷新一下页面
					refreshSleepState(true);

					Utils.reportAction(2, "getup", "");
				}else{
					//发送停止故事机事件，我想睡觉了
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STOP_STORY");
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Sleep", LocalDateUtils.formatDate(new Date(), "HH"));
					AnalyticsTracker.trackEvent(getActivity(), "wakeup_btn", map);
					//打开睡眠界面
					Intent intent = new Intent(getActivity(), PageSleep.class);
					startActivity(intent);
					((PageHome)getActivity()).setShake(false);
					isActive = false;
				}
				break;
			case R.id.page_wakeup_sleep_intro_img:
				AnalyticsTracker.trackEvent(getActivity(), "wakeup_sleep_intro", "pressed");
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STOP_STORY");
				Intent introIntent = new Intent(getActivity(), PageSleepTimeIntro.class);
				((PageHome)getActivity()).setShake(false);
				startActivity(introIntent);
				isActive = false;
				break;
			}
		}
	};
	
	/**
	 * Receiver on the host activity for the five actions in createIntentFilter; it runs on the
	 * main thread and updates the shared fields and views.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.NEXT_SHOW_TIME")){
				//下次下闹钟是发生了变化
				nextShowTime = intent.getLongExtra("nextShowTime", 0L);
				updateNextClock();
			}else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE")){
				//蓝牙连接情况变化,主界面状态展示不同蓝牙信息
				lightState = intent.getStringExtra("lightState");
				// Any exception from updateLightState is discarded here, so an early broadcast
				// does not stop the receiver.
				try {
					updateLightState();
				} catch (Exception e) {}
			}else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.START_TO_SLEEP")){
				// Only the flag and the button image change here; the database is read again at
				// the next resume.
				asleep = true;
				sleepNowBtn.setImageResource(R.drawable.selector_iwantgetup);

				//触发震动盖灯事件
				((PageHome)getActivity()).setShake(true);
			}else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE")){
				String state = intent.getStringExtra("pageState");
				int tab = intent.getIntExtra("pageTab", -1);
				// Any page state other than onResume on tab 1 disables wristband handling.
				if(state.equals("onResume") && tab == 1){
					isActive = true;
				}else{
					isActive = false;
				}
			}else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH")){
				int type = intent.getIntExtra("type", 0);
				// Type 1, a short touch, toggles the light; type 2, a long touch, starts sleeping;
				// other types do nothing.
				if(isActive){
					if(type == 1){
						lightOn = !lightOn;
						try{
							if(lightOn){
								// Turning on resends the four components of the last saved color;
								// turning off writes four zeros. A failure is logged and skips the
								// broadcast and toast that follow.
								int[] color = SettingsPrefs.getLastColor();
								((PageHome)getActivity()).getBleService().writeColor("", color[0], color[1], color[2], color[3]);
							}else{
								((PageHome)getActivity()).getBleService().writeColor("", 0, 0, 0, 0);
								
							}
							
							//发送广播通知切换动画
							BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.TURN_LIGHT_ON_OFF", "onOff", lightOn);
							showToast(R.string.bong_short_touch);
						}catch(Exception e){
							LogUtils.logError(TAG, e.toString(), e);
						}
					}else if(type == 2){
						showToast(R.string.bong_long_touch);
						
						// The long-touch toast appears even when already asleep, but a night in
						// progress is not restarted.
						if(asleep){
							return;
						}
						
						//发送停止故事机事件，我想睡觉了
						BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STOP_STORY");
						
						//统计打开睡眠页面按钮被点击
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Sleep", LocalDateUtils.formatDate(new Date(), "HH"));
						AnalyticsTracker.trackEvent(getActivity(), "wakeup_btn", map);
						//打开睡眠界面
						Intent sleepIntent = new Intent(getActivity(), PageSleep.class);
						startActivity(sleepIntent);
						((PageHome)getActivity()).setShake(false);
						isActive = false;
					}
				}
			}
		}
	};
	
	/**
	 * Resets underline and click handling first, because three states add an underline and a click
	 * action, and without the reset a later plain state would keep them. setFlags replaces all
	 * paint flags, so anti-aliasing is turned back off too.
	 */
	private void updateLightState(){
		//去除原来的痕迹
		lightStateText.getPaint().setFlags(Paint.LINEAR_TEXT_FLAG); //消除下划线等效果
		lightStateText.setOnClickListener(null);
		// Each state sets text visibility, the ellipsis animation and the shake view; only
		// connected hides the text and runs the shake animation instead.
		if(lightState.equals("ble_not_support")){
			lightStateText.setVisibility(View.VISIBLE);
			lightStateText.setText(R.string.ble_not_supported);
			lightStateEllipsis.setVisibility(View.GONE);
			lightShakeView.setVisibility(View.GONE);
			
			//设置纠失事件
			AnalyticsTracker.trackEvent(getActivity(), "wakeup_not_support", "display");
			lightStateText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
			lightStateText.getPaint().setAntiAlias(true);//抗锯齿 
			lightStateText.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					AnalyticsTracker.trackEvent(getActivity(), "wakeup_not_support", "click");
					showNotSupportedDialog();
				}
			});
		}else if(lightState.equals("ble_turnning_on")){
			lightStateText.setVisibility(View.VISIBLE);
			lightStateText.setText(R.string.ble_turnning_on);
			lightStateEllipsis.setVisibility(View.VISIBLE);
			AnimationDrawable anim = (AnimationDrawable)lightStateEllipsis.getBackground();
			anim.start();
			lightShakeView.setVisibility(View.GONE);
		}else if(lightState.equals("connecting")){
			lightStateText.setVisibility(View.VISIBLE);
			lightStateText.setText(R.string.light_state_connecting);
			lightStateEllipsis.setVisibility(View.VISIBLE);
			AnimationDrawable anim = (AnimationDrawable)lightStateEllipsis.getBackground();
			anim.start();
			lightShakeView.setVisibility(View.GONE);
		}else if(lightState.equals("not_connect")){
			lightStateText.setVisibility(View.VISIBLE);
			lightStateText.setText(R.string.light_state_not_connect);
			lightStateEllipsis.setVisibility(View.GONE);
			lightShakeView.setVisibility(View.GONE);
		}else if(lightState.equals("connected")){
			lightStateText.setText(R.string.light_state_connected);
			lightStateText.setVisibility(View.GONE);
			lightStateEllipsis.setVisibility(View.GONE);
			lightShakeView.setVisibility(View.VISIBLE);

			AnimationDrawable anim = (AnimationDrawable)lightShakeImg.getBackground();
			anim.start();
		}else if(lightState.equals("reboot_light")){
			lightStateText.setVisibility(View.VISIBLE);
			lightStateText.setText(R.string.light_state_must_reboot);
			lightStateEllipsis.setVisibility(View.VISIBLE);
			AnimationDrawable anim = (AnimationDrawable)lightStateEllipsis.getBackground();
			anim.start();
			lightShakeView.setVisibility(View.GONE);
		}else if(lightState.equals("open_manual")){
			lightStateText.setVisibility(View.VISIBLE);
			lightStateText.setText(R.string.light_state_open_manual);
			lightStateEllipsis.setVisibility(View.GONE);
			lightShakeView.setVisibility(View.GONE);
			
			//设置下划线
			lightStateText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
			lightStateText.getPaint().setAntiAlias(true);//抗锯齿 
			lightStateText.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					reconnectLight();
				}
			});
		}else if(lightState.equals("auto_close_tip")){
			lightStateText.setVisibility(View.VISIBLE);
			lightStateText.setText(R.string.light_state_auto_close_light);
			
			//设置下划线
			lightStateText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
			lightStateText.getPaint().setAntiAlias(true);//抗锯齿 
			lightStateText.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Utils.reportAction(2, "auto_close_light_intro", "");
					//打开设置界面
					Intent settingIntent = new Intent(getActivity(), PageSetting.class);
					startActivity(settingIntent);
				}
			});

			lightStateEllipsis.setVisibility(View.GONE);
			lightShakeView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示无法支持的时候提示框
	 */
	private void showNotSupportedDialog(){
		// The dialog only informs; its tap listener does nothing.
		DialogTxt dlg = new DialogTxt(getActivity(), R.style.Time_Theme_dialog);
		dlg.setTitle(R.string.ble_not_supported_title);
		dlg.setMessageResId(R.string.ble_not_supported_intro);
		dlg.setCompleteText(R.string.i_see);
		dlg.setTapListener(new DialogTxt.TapListener(){
			@Override
			public void onTap() {
			}
		});
		dlg.show();
	}
	
	/**
	 * 重启灯
	 */
	private void reconnectLight(){
		((PageHome)getActivity()).reconnectLight();
	}
	
	/**
	 * Hands the built request to AppSession. Each callback posts its toast through handler, so the
	 * toast runs on the thread that created the fragment whichever thread the callback uses.
	 */
	private void shareSleep(SendMessageToWX.Req wxReq){
		AppSession.getInstance().sendWxRequest(new AppSession.ResultCallback(){
			@Override
			public void onCancel() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						showToast(R.string.share_sleep_cancel);
					}
				});
			}

			@Override
			public void onSuccess() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						showToast(R.string.share_sleep_success);
					}
				});
			}

			@Override
			public void onError() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						showToast(R.string.share_sleep_fail);
					}
				});
			}
		}, wxReq);
	}
	
	/**
	 * Builds the share request off the main thread; shareType picks both the background drawable
	 * and what BitmapUtil.drawShareImage draws.
	 */
	private class ShareImageTask extends AsyncTask<Object, Object, SendMessageToWX.Req>{
		private int shareType;

		public ShareImageTask(int type){
			this.shareType = type;
		}
		
		protected SendMessageToWX.Req doInBackground(Object... params) {
			try{
				// Unboxes the Long values passed by executeOnExecutor; a different type here
				// throws and is caught below.
				long wTime = (Long)params[0];
				long sTime = (Long)params[1];

				//获取后台背景图
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getShareBackground(shareType));

				String sleepTime = LocalDateUtils.formatDate(new Date(sTime), "HH:mm");
				String wakeupTime = LocalDateUtils.formatDate(new Date(wTime), "HH:mm");
				Bitmap img = BitmapUtil.drawShareImage(bitmap, shareType, sleepTime, wakeupTime);
				// The full image and a 280 by 280 thumbnail go into one WeChat image request.
				Bitmap thumb = BitmapUtil.scale(img, 280, 280);
				return Utils.buildWeChatImageRequest(img, thumb);
			}catch(OutOfMemoryError oom){
				Log.e(TAG, oom.toString(), oom);
			}catch(Exception e){
				Log.e(TAG, e.toString(), e);
			}
			// A null result, from an exception or running out of memory while decoding or drawing,
			// is reported as a failed share in onShareResult.
			return null;
		}
		
		/**
		 * Runs on the main thread, so the toast or share call can touch the fragment.
		 */
		protected void onPostExecute(SendMessageToWX.Req result) {
			onShareResult(result);
		}
		
		protected void onShareResult(SendMessageToWX.Req result){
			if(result != null){
				shareSleep(result);
			}else{
				showToast(R.string.share_sleep_fail);
			}
		}
	}
	
	/**
	 * Maps share types 1 to 6 to their background drawables; any other type returns 0.
	 */
	private int getShareBackground(int type){
		int background = 0;
		switch(type){
		case 1:
			background = R.drawable.bg_sleep_share_5;
			break;
		case 2:
			background = R.drawable.bg_sleep_share_3;
			break;
		case 3:
			background = R.drawable.bg_sleep_share_4;
			break;
		case 4:
			background = R.drawable.bg_sleep_share_1;
			break;
		case 5:
			background = R.drawable.bg_sleep_share_2;
			break;
		case 6:
			background = R.drawable.bg_sleep_share_6;
			break;
		}
		
		return background;
	}

	/**
	 * 获取当前分享类型
	 * 
	 * @param wakeupTime 醒来时间
	 * @param sleepTime 入睡时间
	 * @return 分享类型，0表示不显示分享
	 */
	private int getShareType(long wakeupTime, long sleepTime){
		// Only hour and minute are compared, so the dates of the two times play no part.
		int wHour = LocalDateUtils.getHour(new Date(wakeupTime));
		int wMin = LocalDateUtils.getMinute(new Date(wakeupTime));
		int sHour = LocalDateUtils.getHour(new Date(sleepTime));
		int sMin = LocalDateUtils.getMinute(new Date(sleepTime));

		// Checks run in order and the first match wins, so later ranges only cover what earlier
		// ones leave. Sleep 1:00-5:00 gives 4; sleep 20:00-22:00 with wake 5:00-7:00 gives 1;
		// sleep 23:00-0:59 with wake 5:00-7:00 gives 2, or with wake 9:00-22:59 gives 3; sleep
		// 22:01-0:59 with wake 5:01-8:59 gives 6; sleep 20:01-22:59 with wake 7:01-19:59 gives 5.
		// For example, sleep 21:00 and wake 8:30 fail 1 on the wake hour, fail 2, 3 and 6 on the
		// sleep time, and give 5.
		if(sHour >= 1 && (sHour < 5 || (sHour == 5 && sMin == 0))){
			//睡眠时间点：1:00 ≤ 睡眠时间点 ≤ 5:00
			return 4;
		}else if(sHour >= 20 && (sHour < 22 || (sHour == 22 && sMin == 0))
				&& wHour >= 5 && (wHour < 7 || (wHour == 7 && wMin == 0))){
			//睡眠时间点：20:00 ≤ 睡眠时间点 ≤ 22:00 且 5:00 ≤ 醒的时间点 ≤ 7:00
			return 1;
		}else if(!(sHour < 23 && sHour >= 1 && !(sHour == 1 && sMin == 0)) && (wHour >= 5 && (wHour < 7 || (wHour == 7 && wMin == 0)))){
			//23:00 ≤ 睡眠时间点 ≤ 1:00 且 5:00 ≤ 醒的时间点 ≤ 7:00
			return 2;
		}else if(!(sHour < 23 && sHour >= 1 && !(sHour == 1 && sMin == 0)) && (wHour >= 9 && wHour < 23)){
			//23:00 ≤ 睡眠时间点 ≤ 1:00 且 9:00 ≤ 醒的时间点 ＜ 23:00
			return 3;
		}else if(!(sHour <= 22 && !(sHour == 22 && sMin > 0) && sHour >= 1) && !(wHour <= 5 && !(wHour == 5 && wMin > 0)) && wHour < 9){
			//22:00 ＜ 睡眠时间点 ＜ 1:00 且 5:00 ＜ 醒的时间点 ＜ 9:00
			return 6;
		}else if(!(sHour <= 20 && !(sHour == 20 && sMin > 0)) && sHour < 23 && !(wHour <= 7 && !(wHour == 7 && wMin > 0)) && wHour < 20){
			//20:00 ＜ 睡眠时间点 ＜ 23:00 且 7:00 ＜ 醒的时间点 ＜ 20:00
			return 5;
		}
		
		// Reached for times in no range, such as sleep 21:00 and wake 4:00, which hides sharing in
		// updateSleepView.
		return 0;
	}
}
