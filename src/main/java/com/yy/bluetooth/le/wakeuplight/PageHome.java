/*
 * Runs the home screen of the wake-up light app: a four-tab pager whose selection drives shake
 * detection, light fade mode and page-state broadcasts to the fragments. On creation it binds a
 * BLE service and an alarm service over AIDL and registers stateReceiver for app-wide actions. It
 * also starts network jobs for the goods list, version, discount, coupon and stories. Each job
 * raises a busy flag that updateWifiState folds into one wifi-in-use signal for the BLE service.
 * Auto-close of the light loops through repeatAutoClose and an alarm broadcast until stopped or
 * cancelled, and all teardown runs in onPause once the activity is finishing.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bong.android.sdk.BongManager;
import cn.bong.android.sdk.event.TouchEvent;
import cn.bong.android.sdk.event.TouchEventListener;

import com.yy.bluetooth.le.wakeuplight.a.FragmentTabAdapter;
import com.yy.bluetooth.le.wakeuplight.api.APIConfig;
import com.yy.bluetooth.le.wakeuplight.api.ApiCallback;
import com.yy.bluetooth.le.wakeuplight.api.ApiClient;
import com.yy.bluetooth.le.wakeuplight.api.ResponseParser;
import com.yy.bluetooth.le.wakeuplight.api.JsonUtil;
import com.yy.bluetooth.le.wakeuplight.api.RequestParams;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.fragment.BongGuideFragment;
import com.yy.bluetooth.le.wakeuplight.fragment.ColorFragment;
import com.yy.bluetooth.le.wakeuplight.fragment.DelightFragment;
import com.yy.bluetooth.le.wakeuplight.fragment.DiscountFragment;
import com.yy.bluetooth.le.wakeuplight.fragment.GhostStoryFragment;
import com.yy.bluetooth.le.wakeuplight.fragment.WakeupFragment;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.ApkDownloader;
import com.yy.bluetooth.le.wakeuplight.util.FileUtils;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.Coupon;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;
import com.yy.bluetooth.le.wakeuplight.model.Device;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.model.ResponseResult;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.BDevice;
import com.yy.bluetooth.le.wakeuplight.service.BleService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IBleService;
import com.yy.bluetooth.le.wakeuplight.service.IBleServiceCallback;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;
import com.yy.bluetooth.le.wakeuplight.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONObject;

public class PageHome extends BaseFragmentActivity {

	/**
	 * Besides logging, this string is the key under which bleCallback is registered and
	 * unregistered with the BLE service, so every register and unregister call must pass the same
	 * value.
	 */
	private static final String logTag = PageHome.class.getSimpleName();

	private View titleBar;
	private TextView titleText;
	private ImageView couponIcon;
	private ImageView settingIcon;
	private ImageView settingStateIcon;
	private ViewPager mainPager;
	private FragmentTabAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	private DiscountFragment couponFragment;
	private BongGuideFragment bongGuideFragment;
	/**
	 * Assigned in bleConnection.onServiceConnected and null before that, so calls made earlier
	 * either check bleBound or bleService first, or end in a catch.
	 */
	private IBleService bleService;
	private IAlarmService alarmService;
	private DialogTxt rebootBleDialog;
	private DialogTxt openLightDialog;
	private Handler handler;
	private View shadowView;
	private int currentPage;
	/**
	 * True from the BLE service connection until the finishing branch of onPause. It guards most
	 * BLE calls and stops connectBle from scheduling a second bind.
	 */
	private boolean bleBound = false;
	private boolean alarmBound = false;
	// 检查更新
	private boolean checkingVersion = false;
	// 获取商品列表
	private boolean loadingMusics = false;
	// 正在获取优惠券
	private boolean loadingCoupon = false;
	// 检查潜在客户优惠券
	private boolean checkingDiscount = false;
	// 正在获予优惠券
	private boolean gettingCoupon = false;
	// 搜索故事
	private boolean loadingStory = false;
	// 是否已经扫描到可操作的灯
	private boolean hasScan = false;
	// 优惠券界面是否显示
	private boolean couponShown = false;
	// 是否已经获予优惠券
	private boolean hasCoupon = false;
	// 是否等待刷新数据
	private boolean pendingRefresh = false;
	// Bong指引界面是否显示
	private boolean bongGuideShown = false;
	// 进入引导模式
	private boolean guideMode = false;
	// 是否在Bong指引界面关闭后显示开灯窗口
	private boolean pendingOpenLightDialog = false;
	// 是否在Bong指引界面关闭后显示重启蓝牙窗口
	private boolean pendingRebootDialog = false;
	/**
	 * Holds the message of a reboot dialog deferred while the Bong guide is open;
	 * hideBongGuideFragment shows it and then resets it to empty.
	 */
	private String pendingRebootMessage = "";
	// 是否自动关灯检测阶段（闹铃后是否自动关灯）
	private boolean autoCloseActive = false;
	// 是否连接后自动检测关灯
	private boolean autoCloseOnConnect = false;
	// 最后设备断线时间
	private long lastDisconnectTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with setCreateHome(false) in the finishing branch of onPause, so the stored flag
		// is true only while this activity is alive.
		SettingsPrefs.setCreateHome(true);
		
		// Balanced by unregisterWxApi in the same finishing branch of onPause.
		AppSession.getInstance().registerWxApi();
		
		// 锁屏时显示界面并解除键盘锁
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.page_home);

		titleBar = findViewById(R.id.page_home_title_bar);
		titleText = (TextView) findViewById(R.id.page_home_title);
		couponIcon = (ImageView) findViewById(R.id.page_home_coupon);
		settingIcon = (ImageView) findViewById(R.id.page_home_setting);
		settingStateIcon = (ImageView) findViewById(R.id.page_home_setting_state);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.page_home_tab);
		mainPager = (ViewPager) findViewById(R.id.page_home_main);
		shadowView = findViewById(R.id.page_home_shadow);

		// 导航标签
		String[] fragmentNames = new String[] { DelightFragment.class.getName(), WakeupFragment.class.getName(), ColorFragment.class.getName(), GhostStoryFragment.class.getName() };
		// 界面名称
		String[] tabNames = new String[] { getString(R.string.tab_delight), getString(R.string.tab_sleep), getString(R.string.tab_color), getString(R.string.tab_story) };
		// The adapter is given fragment class names rather than instances. The array order fixes
		// the tab indexes (0 delight, 1 sleep, 2 color, 3 story) that onPageSelected, onResume,
		// onActivityResult and PAGE_FINISH all rely on.
		pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), this, fragmentNames, tabNames);
		mainPager.setAdapter(pagerAdapter);
		currentPage = 1;// 设置起始页为睡眠
		// The page-change listener is attached after this call, so starting on tab 1 does not run
		// onPageSelected. The starting tab is handled instead by onResume and the BLE connection
		// path.
		mainPager.setCurrentItem(currentPage);
		tabStrip.setViewPager(mainPager);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int arg0) {

			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// Each case records the new index in currentPage and sets the tab's title and
				// strip backgrounds. Shake detection is turned on only for the sleep tab. The
				// broadcast after the switch tells fragments which tab is now showing.
				switch (position) {
				// The delight case leaves the backgrounds alone because setDarkTheme sets its
				// light or dark variants. Moving to delight or story broadcasts
				// CANCEL_AUTO_CLOSE_LIGHT, which stateReceiver turns into cancelAutoClose.
				case 0:
					AnalyticsTracker.trackEvent(PageHome.this, "home_tab", "delight");
					currentPage = 0;
					setShake(false);
					setLightGradual(false);
					Utils.reportAction(1, "delight", "");
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.CANCEL_AUTO_CLOSE_LIGHT");
					break;
				case 1:
					AnalyticsTracker.trackEvent(PageHome.this, "home_tab", "wakeup");
					currentPage = 1;
					titleBar.setBackgroundResource(R.drawable.main_title_bg_wakeup);
					tabStrip.setBackgroundResource(R.drawable.tab_bg_wakeup);
					setShake(true);
					// shouldCloseShade chooses the fade mode: true leads to
					// setLightGradual(false), which sends mode 1; false sends mode 2.
					if (Utils.shouldCloseShade()) {
						setLightGradual(false);
					} else {
						setLightGradual(true);
					}
					Utils.reportAction(1, "wake_up", "");
					break;
				case 2:
					AnalyticsTracker.trackEvent(PageHome.this, "home_tab", "color");
					currentPage = 2;
					titleBar.setBackgroundResource(R.drawable.main_title_bg_color);
					tabStrip.setBackgroundResource(R.drawable.tab_bg_color);
					setShake(false);
					if (Utils.shouldCloseShade()) {
						setLightGradual(false);
					} else {
						setLightGradual(true);
					}
					// The color tab overlays shadowView as a one-time guide. It reappears on every
					// visit to this tab until a tap on it stores the shown flag.
					boolean hasShowGuide = SettingsPrefs.isColorBrightGuideShown();
					if (!hasShowGuide) {
						shadowView.setVisibility(View.VISIBLE);
					}
					Utils.reportAction(1, "color", "");
					break;
				case 3:
					Utils.reportActionNoCheck(1, "ghost_story", "");
					AnalyticsTracker.trackEvent(PageHome.this, "home_tab", "story");
					currentPage = 3;
					titleBar.setBackgroundResource(R.drawable.main_title_bg_story);
					tabStrip.setBackgroundResource(R.drawable.tab_bg_story);
					setShake(false);
					setLightGradual(false);
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.CANCEL_AUTO_CLOSE_LIGHT");
					break;
				}
				// 通知当前页面已显示
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE", "pageState", "onResume", "pageTab", currentPage);
			}
		});

		settingIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before opening settings, tells fragments the current tab is paused and stops any
				// playing story. onActivityResult with request code 100 restores shake and resends
				// onResume when settings returns.
				AnalyticsTracker.trackEvent(PageHome.this, "home_setting");
				// 通知当前页面已暂停
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE", "pageState", "onPause", "pageTab", currentPage);
				// 取消正在播放的故事
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STOP_STORY");
				setShake(false);
				Intent intent = new Intent(PageHome.this, PageSetting.class);
				startActivityForResult(intent, 100);
				setShake(false);
			}
		});
		
		// Dismissing the shadow guide persists the flag, so case 2 of onPageSelected will not show
		// it again.
		shadowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SettingsPrefs.setColorBrightGuideShown(true);
				shadowView.setVisibility(View.GONE);
			}
		});

		// 清除用户优惠券
		AppSession.getInstance().setCoupon(null);
		// Created on the main thread, so Runnables posted here from binder callbacks run their UI
		// work on that thread.
		handler = new Handler();
		IntentFilter filter = buildActionFilter();
		// Stays registered until the finishing branch of onPause unregisters it. Actions outside
		// buildActionFilter never reach stateReceiver.
		registerReceiver(stateReceiver, filter);
		Intent intent = new Intent(this, AlarmService.class);
		// The alarm service is bound at once, while the BLE service is bound later in connectBle
		// after a short delay.
		bindService(intent, alarmConnection, Context.BIND_AUTO_CREATE);
		// 是否安装了Bong程序
		if (Utils.isPackageInstalled("com.ginshell.bong")) {
			initBongSdk();
		}
		// 是否连接后需要自动关灯
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Auto-close on connect needs both the launch extra and a saved device address. For
			// example, the extra set to true with an empty stored address leaves the flag false.
			autoCloseOnConnect = bundle.getBoolean("auto_close_light", false);
			autoCloseOnConnect = autoCloseOnConnect && !TextUtils.isEmpty(SettingsPrefs.getDeviceAddress());
			LogUtils.log(logTag, "====> need auto close light : " + autoCloseOnConnect);
		}
		connectBle();
	}

	/**
	 * The Bong prompt shows only when the app is installed, no decline was stored today, and fewer
	 * than three declines are counted. The count and date change only in showBongDialog's cancel
	 * path. For example, a count of 2 with a stored date of yesterday shows it, while a count of 3
	 * never does.
	 */
	private void showBongGuideIfNeeded() {
		boolean bongInstalled = Utils.isPackageInstalled("com.ginshell.bong");
		String guideDate = SettingsPrefs.getPopBongDialogDate();
		int guideCount = SettingsPrefs.getPopBongDialogCount();
		// 检查是否需要显示引导窗口
		String now = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
		if (bongInstalled && !guideDate.equals(now) && guideCount < 3) {
			showBongDialog();
		}
	}

	private void initBongSdk() {
		// Registers with the SDK and starts forwarding band touches to bongTouchListener.
		BongManager.initialize(this, "YOUR_BONG_APP_ID");
		BongManager.turnOnTouchEventListen(bongTouchListener);
	}

	private void releaseBongSdk() {
		BongManager.turnOffTouchEventListen();
	}

	/**
	 * Turns band touches into broadcasts. While the Bong guide is open (guideMode), both kinds go
	 * to BONG_GUIDE_TOUCH. Otherwise they go to BONG_TOUCH with type 1 for a short touch and 2 for
	 * a long touch.
	 */
	private TouchEventListener bongTouchListener = new TouchEventListener() {

		// 长按
		@Override
		public void onLongTouch(TouchEvent event) {
			Utils.reportActionNoCheck(3, "bong_touch", "long");
			if (guideMode) {
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.BONG_GUIDE_TOUCH");
			} else {
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH", "type", 2);
				LogUtils.log(logTag, "=====> receive bong long touch");
			}

		}

		// 短按
		@Override
		public void onTouch(TouchEvent event) {
			Utils.reportActionNoCheck(3, "bong_touch", "short");
			if (guideMode) {
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.BONG_GUIDE_TOUCH");
			} else {
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH", "type", 1);
				LogUtils.log(logTag, "=====> receive bong short touch");
			}
		}
	};

	/**
	 * Starts the four network jobs. Each one applies its own throttle: calendar-day checks for
	 * goods and version, and a 24-hour window for discount and coupon.
	 */
	private void refreshHomeData() {
		// 获取商品信息
		checkMusics();
		// 检查版本更新
		checkVersion();
		// 获取潜在客户优惠券
		scheduleDiscountCheck();
		// 获取优惠券
		requestUserCoupon();
	}

	/**
	 * Decides when to refresh. With no saved device, it refreshes now and also fetches stories.
	 * With a device but no wifi, or after a declined reboot, it refreshes now. With a device on
	 * wifi, it sets pendingRefresh so deviceConnected refreshes once the light connects.
	 */
	private void loadHomeData() {
		if (TextUtils.isEmpty(SettingsPrefs.getDeviceAddress())) {
			// 没有连接设备，刷新网络
			refreshHomeData();
			// 主动拉取故事
			requestStories();
		} else if (!Utils.isWifiConnected() || SettingsPrefs.hasCancelReboot()) {
			// 已有绑定设备，wifi网络未连接或重启蓝牙被拒绝，刷新网络
			refreshHomeData();
		} else {
			// 已有绑定设备，wifi网络已连接，等待设备连接后刷新网络
			pendingRefresh = true;
		}
	}

	private void connectBle() {
		// Old sleep curves are purged on the shared executor, off the main thread, each time
		// connectBle runs.
		new DeleteOldSleepTask().executeOnExecutor(AppSession.getInstance().getExecutor());
		loadHomeData();
		// 绑定蓝牙服务
		if (Utils.isApi18OrLater()) {
			// On the first call bleBound is still false, because binding only happens inside the
			// delayed Runnable. The bind therefore starts at least 200 ms after onCreate posts it.
			if (!bleBound) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(PageHome.this, BleService.class);
						bindService(intent, bleConnection, Context.BIND_AUTO_CREATE);
					}
				}, 200);
			}
		} else {
			// Below API 18 no BLE service is bound. Fragments just receive ble_not_support, and
			// every bleBound check elsewhere stays false.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "ble_not_support");
				}
			}, 200);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(logTag, "======> PageHome on resume");
		// Only the sleep tab re-enables shake and resends onResume here. On the first resume
		// bleBound is still false, so setShake does nothing until the service connects.
		if (currentPage == 1) {
			setShake(true);
			BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE", "pageState", "onResume", "pageTab", currentPage);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.log(logTag, "===> PageHome on pause");
		// Cleanup runs only when finishing, so an ordinary pause keeps both services bound and the
		// receiver registered. Fragments are told onDestory before the receiver and services go
		// away.
		if (isFinishing()) {
			LogUtils.log(logTag, "===> PageHome on destory");
			// 释放Bong SDK
			releaseBongSdk();
			SettingsPrefs.setCreateHome(false);
			AppSession.getInstance().unregisterWxApi();
			
			// 告知所有界面home activity已销毁
			BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE", "pageState", "onDestory");
			unregisterReceiver(stateReceiver);
			// 禁止自动关灯检测
			stopAutoClose(true);
			// 释放蓝牙连接
			if (bleBound) {
				setShake(false);
				// The callback is unregistered under logTag before clear and unbind. Any exception
				// skips the remaining steps, but bleBound is reset regardless.
				try {
					bleService.stopAutoBle();
					LogUtils.log(logTag, "===> un register call back : " + logTag);
					bleService.unregisterCallback(logTag);
					bleService.clear();
					unbindService(bleConnection);
				} catch (Exception e) {
				}
				bleBound = false;
			}
			// 解绑定故事service
			if (alarmBound) {
				// Story progress and playback are stopped before unbinding. As with the BLE block,
				// a failure skips the rest but alarmBound is still cleared.
				try {
					alarmService.stopStoryProgress();
					alarmService.stopPlay(true);
					unbindService(alarmConnection);
				} catch (Exception e) {
				}
				alarmBound = false;
			}
		}
		// 回传日志
		BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.UPLOAD_DEVICE_LOG");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 matches the startActivityForResult call in the settings click listener.
		if (requestCode == 100) {
			if(currentPage == 1){
				setShake(true);
			}
			BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE", "pageState", "onResume", "pageTab", currentPage);
		}
	}

	@Override
	public void onBackPressed() {
		// Every back press clears the story setting type, cancels the story alarm with id 1000 and
		// stops playback before choosing what to close. The coupon overlay closes first, then the
		// Bong guide, and the activity finishes only when neither is shown.
		AppSession.getInstance().setStorySettingType(0);
		Utils.cancelAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM", null, 1000);
		BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STOP_STORY");
		if (couponShown) {
			hideCouponFragment();
		} else if (bongGuideShown) {
			hideBongGuideFragment();
		} else {
			finish();
		}
	}

	/**
	 * onServiceDisconnected is empty, so bleBound and bleService keep their values if the service
	 * goes away.
	 */
	private ServiceConnection bleConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			try {
				bleService = IBleService.Stub.asInterface(iBinder);
				bleService.registerCallback(logTag, bleCallback);
				LogUtils.log(logTag, "===> register callback : " + logTag);
				bleBound = true;
				// 是否关灯后拒绝重开灯
				boolean cancelReboot = SettingsPrefs.hasCancelReboot();
				if (cancelReboot) {
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "open_manual");
				} else {
					bleService.setMode(BleService.MODE_AUTO_SCAN_CONNECT, BleService.STRATEGY_POP_DIALOG);
					// 更新Wifi使用状态
					updateWifiState();
					// 如果设备已经绑定，重新连接设备
					String addr = SettingsPrefs.getDeviceAddress();
					bleService.startAutoBle(addr);
					setShake(true);
				}
				boolean hasConnect = bleService.getConnectedDevice().size() > 0;
				if (hasConnect) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							settingIcon.setImageResource(R.drawable.icon_connected_light);
							settingStateIcon.setVisibility(View.GONE);
						}
					});
					LogUtils.log(logTag, "====> service connect need auto close light : " + autoCloseOnConnect);
					if(autoCloseOnConnect){
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								startAutoClose();
							}
						}, 500);
					} 
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							settingIcon.setImageResource(R.drawable.icon_light);
							settingStateIcon.setVisibility(View.GONE);
						}
					});
				}
			} catch (Exception e) {
				LogUtils.logError(logTag, e.toString(), e);
			}
		}
	};

	/**
	 * The BLE service calls these methods. UI changes and the fields they touch are posted to
	 * handler, except hasScan, which hasScanLight sets directly.
	 */
	private IBleServiceCallback.Stub bleCallback = new IBleServiceCallback.Stub() {

		@Override
		public void isBleSupported(boolean supported) throws RemoteException {
			if (!supported) {
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "ble_not_support");
			}
		}

		@Override
		public void deviceFound(BDevice device) throws RemoteException {

		}

		@Override
		public void deviceConnectFail(String address) throws RemoteException {
			LogUtils.log(logTag, "===> device connect fail : " + address);
		}

		@Override
		public void deviceConnected(String address) throws RemoteException {
			// Saving the address lets loadHomeData, onServiceConnected and reconnectLight target
			// this light later; fade mode 2 is then set on it.
			SettingsPrefs.setDeviceAddress(address);
			bleService.setGradual(address, 2);
			LogUtils.log(logTag, "====> device connect need auto close light : " + autoCloseOnConnect);
			handler.post(new Runnable() {
				@Override
				public void run() {
					settingIcon.setImageResource(R.drawable.icon_connected_light);
					settingStateIcon.setVisibility(View.GONE);
					// Auto-close resumes only when no disconnect has been seen or the light
					// reconnected within 600000 ms (10 minutes). For example, a drop at T and a
					// reconnect at T+5 min gives 300000 < 600000, so it starts. A reconnect at
					// T+12 min gives 720000, so autoCloseOnConnect is cleared.
					if(autoCloseOnConnect && (lastDisconnectTime == 0 || System.currentTimeMillis() - lastDisconnectTime < 600000L)){
						startAutoClose();
					} else {
						autoCloseOnConnect = false;
					}
					// Completes the refresh that loadHomeData deferred while waiting for the light
					// on wifi; clearing the flag first keeps later reconnects from repeating it.
					if (pendingRefresh) {
						pendingRefresh = false;
						refreshHomeData();
					}
				}
			});
		}

		@Override
		public void deviceDisconnected(String address) throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The repeat alarm stops but autoCloseOnConnect is kept, and the stored time
					// starts the 10-minute window that deviceConnected checks.
					settingIcon.setImageResource(R.drawable.icon_light);
					settingStateIcon.setVisibility(View.GONE);
					// 停止自动检测关灯
					stopAutoClose(false);
					lastDisconnectTime = System.currentTimeMillis();
				}
			});
		}

		@Override
		public void displayRebootBleDialog(final String msg) throws RemoteException {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// 正在显示Bong指引界面时，等界面关闭后再显示对话框
					if (bongGuideShown) {
						pendingRebootDialog = true;
						pendingRebootMessage = msg;
					} else {
						showRebootBleDialog(msg);
					}
				}
			});
		}

		@Override
		public void displayOpenLightDialog() throws RemoteException {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (bongGuideShown) {
						pendingOpenLightDialog = true;
					} else {
						showOpenLightDialog();
					}
				}
			});
		}

		@Override
		public void hasScanLight(boolean hasScanLight) throws RemoteException {
			// The value is read 9 s after scheduleDiscountCheck runs to decide whether to ask for
			// a discount.
			setHasScan(hasScanLight);
		}

		@Override
		public void isBleAdapterError() throws RemoteException {
			// Tells fragments not_connect and shows a one-button message dialog; its tap listener
			// does nothing.
			handler.post(new Runnable() {

				@Override
				public void run() {
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "not_connect");
					DialogTxt dlg = new DialogTxt(PageHome.this, R.style.Time_Theme_dialog);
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

	private ServiceConnection alarmConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			try {
				// alarmBound is set before updateAlarm, so a failing updateAlarm still leaves the
				// service marked bound for unbinding in onPause.
				alarmService = IAlarmService.Stub.asInterface(iBinder);
				alarmBound = true;
				// 更新闹铃
				alarmService.updateAlarm(false);
			} catch (Exception e) {
				LogUtils.logError(logTag, e.toString(), e);
			}
		}
	};
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// getAction is compared with equals in a chain; only the eight actions added in
			// buildActionFilter can arrive here.
			String action = intent.getAction();
			if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.REBIND_LIGHT")) {
				String state = intent.getStringExtra("state");
				try {
					// start detaches this activity from the BLE service, clears the saved address
					// and switches to plain scanning. stop clears the declined-reboot flag,
					// re-registers, restores auto scan and connect, and uses the bind extra to
					// show connected or not connected. A missing state or bind extra throws into
					// the empty catch.
					if (state.equals("start")) {
						SettingsPrefs.setDeviceAddress("");
						bleService.unregisterCallback(logTag);
						bleService.setMode(BleService.MODE_SCAN, BleService.STRATEGY_POP_DIALOG);
						bleService.stopAutoBle();
						bleService.clear();
					} else if (state.equals("stop")) {
						SettingsPrefs.setHasCancelReboot(false);
						bleService.registerCallback(logTag, bleCallback);
						bleService.setMode(BleService.MODE_AUTO_SCAN_CONNECT, BleService.STRATEGY_POP_DIALOG);
						String bind = intent.getStringExtra("bind");
						if (bind.equals("yes")) {
							BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "connected");
							settingIcon.setImageResource(R.drawable.icon_connected_light);
							settingStateIcon.setVisibility(View.GONE);
							bleService.resumeAutoBle();
						} else if (bind.equals("no")) {
							BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "not_connect");
							settingIcon.setImageResource(R.drawable.icon_light);
							// For an unbound light, the settings state icon shows only when no
							// coupon is held, matching showCoupon, which hides it whenever a
							// coupon is present.
							if (hasCoupon) {
								settingStateIcon.setVisibility(View.GONE);
							} else {
								settingStateIcon.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_FINISH")) {
				// 回到睡眠界面
				currentPage = 1;
				// Brings the screen back to the sleep tab in a quiet state: shake off, fragments
				// told onPause, both BLE dialogs closed, stories stopped and auto-close cancelled.
				mainPager.setCurrentItem(currentPage);
				// 关闭摇晃检测
				setShake(false);
				// 触发事件
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE", "pageState", "onPause", "pageTab", currentPage);
				// 关闭重启蓝牙对话框
				if (rebootBleDialog != null && rebootBleDialog.isShowing()) {
					rebootBleDialog.dismiss();
				}
				// 关闭开灯对话框
				if (openLightDialog != null && openLightDialog.isShowing()) {
					openLightDialog.dismiss();
				}
				// 取消正在播放的故事
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STOP_STORY");
				// 禁止自动关灯检测
				cancelAutoClose();
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.TURN_ON_SHAKE")) {
				// A missing open extra counts as true, so the broadcast turns shake on by default.
				boolean open = intent.getBooleanExtra("open", true);
				setShake(open);
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.SET_BLE_MODE")) {
				// 设置蓝牙模式
				int mode = intent.getIntExtra("mode", BleService.MODE_AUTO_SCAN_CONNECT);
				// Missing extras fall back to auto scan and connect with the dialog strategy. The
				// request is dropped if the service is not yet bound.
				int strategy = intent.getIntExtra("strategy", BleService.STRATEGY_POP_DIALOG);
				if (bleBound) {
					try {
						bleService.setMode(mode, strategy);
					} catch (Exception e) {
					}
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.START_AUTO_CLOSE_LIGHT")) {
				// 开始检测自动关灯
				boolean hasBindDevice = !TextUtils.isEmpty(SettingsPrefs.getDeviceAddress());
				// Auto-close starts only for a bound device. It also sets autoCloseOnConnect, so a
				// reconnect within 10 minutes of a drop resumes it.
				if (hasBindDevice) {
					autoCloseOnConnect = true;
					startAutoClose();
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.STOP_AUTO_CLOSE_LIGHT")) {
				// 停止自动关灯检测
				stopAutoClose(true);
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.CANCEL_AUTO_CLOSE_LIGHT")) {
				// 取消自动检测关灯
				cancelAutoClose();
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.REPEAT_AUTO_CLOSE_LIGHT")) {
				// 闹钟触发自动检测关灯
				repeatAutoClose();
			}
		}
	};

	/**
	 * 显示重启蓝牙对话框
	 */
	private void showRebootBleDialog(String msg) {
		// Skipped while finishing. Confirm reboots Bluetooth and resumes auto connect 1000 ms
		// later. Cancel stores the declined flag, so onServiceConnected only reports open_manual
		// and loadHomeData refreshes immediately, until reconnectLight or REBIND_LIGHT stop clears
		// it.
		if (!isFinishing()) {
			AnalyticsTracker.trackEvent(PageHome.this, "home_reboot_ble", "display");
			rebootBleDialog = new DialogTxt(PageHome.this, R.style.Time_Theme_dialog);
			rebootBleDialog.setMessage(msg);
			rebootBleDialog.setConfirmText(R.string.bluetooth_reboot);
			rebootBleDialog.setButtonListener(new DialogTxt.ButtonListener() {

				@Override
				public void onConfirm() {
					AnalyticsTracker.trackEvent(PageHome.this, "home_reboot_ble", "reboot");
					Utils.reportAction(1, "reboot_ble", "reboot");
					if (bleBound) {
						try {
							bleService.rebootBle();
						} catch (Exception e) {
						}
						// The delayed resume is only scheduled when bleBound was true at confirm
						// time, and it runs even if rebootBle threw.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									bleService.resumeAutoBle();
								} catch (Exception e) {
								}
							}
						}, 1000);
					}
				}

				@Override
				public void onCancel() {
					AnalyticsTracker.trackEvent(PageHome.this, "home_reboot_ble", "cancel");
					Utils.reportAction(1, "reboot_ble", "cancel");
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "not_connect");
					settingIcon.setImageResource(R.drawable.icon_light);
					SettingsPrefs.setHasCancelReboot(true);
				}
			});
			rebootBleDialog.show();
		}
	}

	private void showOpenLightDialog() {
		// Same flow as the reboot dialog, except confirm only resumes auto connect without
		// rebooting Bluetooth; cancel also stores the declined flag.
		if (!isFinishing()) {
			AnalyticsTracker.trackEvent(PageHome.this, "home_reboot_light", "display");
			openLightDialog = new DialogTxt(PageHome.this, R.style.Time_Theme_dialog);
			openLightDialog.setMessageResId(R.string.confirm_open_light);
			openLightDialog.setConfirmText(R.string.confirm);
			openLightDialog.setButtonListener(new DialogTxt.ButtonListener() {

				@Override
				public void onConfirm() {
					AnalyticsTracker.trackEvent(PageHome.this, "home_reboot_light", "reboot");
					Utils.reportAction(1, "reopen_light", "reopen");
					if (bleBound) {
						try {
							bleService.resumeAutoBle();
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void onCancel() {
					AnalyticsTracker.trackEvent(PageHome.this, "home_reboot_light", "cancel");
					Utils.reportAction(1, "reopen_light", "cancel");
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "not_connect");
					settingIcon.setImageResource(R.drawable.icon_light);
					SettingsPrefs.setHasCancelReboot(true);
				}
			});
			openLightDialog.show();
			Log.d("TEST", "=====> show open light dialog");
		}
	}

	public IBleService getBleService() {
		return bleService;
	}

	public IAlarmService getAlarmService() {
		return alarmService;
	}

	public boolean isLoadingStory() {
		return loadingStory;
	}

	/**
	 * Returns an empty string when the service is unbound or the call fails; cancelAutoClose
	 * broadcasts this value as the light state.
	 */
	public String getBleState() {
		if (bleBound && bleService != null) {
			try {
				return bleService.getCurrentBleState();
			} catch (Exception e) {
			}
		}
		return "";
	}

	/**
	 * Clears the declined-reboot flag, then repeats the connect sequence from onServiceConnected.
	 * Without a bound service, only the flag changes.
	 */
	public void reconnectLight() {
		SettingsPrefs.setHasCancelReboot(false);
		try {
			if (bleBound) {
				bleService.setMode(BleService.MODE_AUTO_SCAN_CONNECT, BleService.STRATEGY_POP_DIALOG);
				// 更新Wifi使用状态
				updateWifiState();
				String addr = SettingsPrefs.getDeviceAddress();
				bleService.startAutoBle(addr);
				setShake(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Moves the pager to the sleep tab, then sends writeColor with an empty address and zero
	 * values.
	 */
	public void resetColor() {
		mainPager.setCurrentItem(1);
		try {
			if (bleBound) {
				bleService.writeColor("", 0, 0, 0, 0);
			}
		} catch (Exception e) {
		}
	}

	public void clearGuideMode() {
		guideMode = false;
	}

	private IntentFilter buildActionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.REBIND_LIGHT");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_FINISH");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.TURN_ON_SHAKE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.SET_BLE_MODE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.START_AUTO_CLOSE_LIGHT");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.STOP_AUTO_CLOSE_LIGHT");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.CANCEL_AUTO_CLOSE_LIGHT");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.REPEAT_AUTO_CLOSE_LIGHT");
		return filter;
	}

	/**
	 * Opening passes the last saved color as four values and closing sends zeros; it does nothing
	 * until bleBound is true.
	 */
	public void setShake(boolean open) {
		try {
			if (bleBound) {
				if (open) {
					int[] color = SettingsPrefs.getLastColor();
					bleService.openShake(true, color[0], color[1], color[2], color[3]);
				} else {
					bleService.openShake(false, 0, 0, 0, 0);
				}
			}
		} catch (Exception e) {
			LogUtils.logError(logTag, e.toString(), e);
		}
	}

	/**
	 * 检查商品列表
	 */
	private void checkMusics() {
		// Due when no time is stored or the stored time falls on a different calendar day. For
		// example, a last fetch at 23:59 and a check at 00:01 the next day differ by two minutes
		// but count as a new day.
		boolean getMusics = false;
		long getLastMusicsTime = SettingsPrefs.getLastGetMusics();
		if (getLastMusicsTime > 0) {
			String last = DateUtils.formatDate(new Date(getLastMusicsTime), "yyyy-MM-dd");
			String current = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
			if (!last.equals(current)) {
				getMusics = true;
			}
		} else {
			getMusics = true;
		}
		if (getMusics) {
			// 设置上次检测商品列表时间
			SettingsPrefs.setLastGetMusics(System.currentTimeMillis());
			loadingMusics = true;
			updateWifiState();
			RequestParams param = Utils.buildCommonParams();
			ApiClient.getInstance().request(APIConfig.API.GetMusics, param, musicCallback);
		}
	}

	/**
	 * 检查版本
	 */
	private void checkVersion() {
		// 判断是否需要检测版本
		boolean checkVersion = false;
		// Uses the same calendar-day rule as checkMusics. When no check is due, the Bong prompt is
		// considered at once; otherwise it waits for versionCallback.
		long lastCheckVersion = SettingsPrefs.getLastCheckVersion();
		if (lastCheckVersion > 0) {
			String last = DateUtils.formatDate(new Date(lastCheckVersion), "yyyy-MM-dd");
			String current = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
			if (!last.equals(current)) {
				checkVersion = true;
			}
		} else {
			checkVersion = true;
		}
		if (checkVersion) {
			checkingVersion = true;
			updateWifiState();
			SettingsPrefs.setLastCheckVersion(System.currentTimeMillis());
			RequestParams param = Utils.buildCommonParams();
			ApiClient.getInstance().request(APIConfig.API.CheckVersion, param, versionCallback);
		} else {
			showBongGuideIfNeeded();
		}
	}

	/**
	 * 显示普通更新对话框
	 * 
	 * @param content
	 */
	private void showUpdateDialog(String versionName, String content, final String downloadUrl) {
		// The positive button carries the later label and the negative button the download label.
		// Both dismiss and then consider the Bong prompt, so the app stays open.
		AlertDialog dlg = new AlertDialog.Builder(PageHome.this, R.style.Time_Theme_dialog).setTitle(getString(R.string.version_check_version_title, versionName)).setMessage(content)
				.setPositiveButton(R.string.version_download_later, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showBongGuideIfNeeded();
					}
				}).setNegativeButton(R.string.version_begin_download, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 启动更新
						ApkDownloader.downloadApk(LightApplication.getInstance(), downloadUrl);
						showBongGuideIfNeeded();
					}
				}).create();
		dlg.show();
	}

	/**
	 * 显示强制更新对话框
	 * 
	 * @param content
	 * @param downloadUrl
	 */
	private void showForceUpdateDialog(String versionName, String content, final String downloadUrl) {
		// Neither path keeps the app open: confirm starts the download and finishes, and
		// cancelling the dialog also finishes.
		AlertDialog dlg = new AlertDialog.Builder(PageHome.this, R.style.Time_Theme_dialog).setTitle(getString(R.string.version_check_version_title, versionName)).setMessage(content)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 启动更新
						ApkDownloader.downloadApk(LightApplication.getInstance(), downloadUrl);
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
					}
				}).create();
		dlg.show();

	}

	/**
	 * 设置夜间主题
	 */
	public void setDarkTheme(boolean darkTheme) {
		// Sets the delight-tab backgrounds, which onPageSelected case 0 leaves untouched.
		if (darkTheme) {
			titleBar.setBackgroundResource(R.drawable.main_title_bg_delight_dark);
			tabStrip.setBackgroundResource(R.drawable.tab_bg_delight_dark);
		} else {
			titleBar.setBackgroundResource(R.drawable.main_title_bg_delight);
			tabStrip.setBackgroundResource(R.drawable.tab_bg_delight);
		}
	}

	/**
	 * 设置灯光渐变模式(true为2，false为1)
	 * 
	 */
	private void setLightGradual(boolean reset) {
		// Checks bleService for null rather than bleBound, so calls made before the bind are
		// skipped.
		try {
			if (bleService != null) {
				if (reset) {
					bleService.setGradual("", 2);
				} else {
					bleService.setGradual("", 1);
				}
			}
		} catch (Exception e) {
			LogUtils.logError(logTag, e.toString(), e);
		}
	}

	/**
	 * Lets callers mark a coupon claim as in progress; updateWifiState includes this flag.
	 */
	public void setGettingCoupon(boolean getting) {
		gettingCoupon = getting;
		updateWifiState();
	}

	/**
	 * 显示优惠券
	 * 
	 * @param coupon
	 */
	public void showCoupon(Coupon coupon) {
		// The coupon is always stored in the session, even if expired. A non-null expired coupon
		// leaves the icon, listeners and hasCoupon unchanged. Null hides the icon and clears
		// hasCoupon, and either of these two outcomes can leave the state icon as it was.
		AppSession.getInstance().setCoupon(coupon);
		if (coupon != null) {
			if (!coupon.isExpired) {
				AnalyticsTracker.trackEvent(PageHome.this, "home_coupon_icon", "display");
				couponIcon.setVisibility(View.VISIBLE);
				couponIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AnalyticsTracker.trackEvent(PageHome.this, "home_coupon_icon", "click");
						Intent intent = new Intent(PageHome.this, PageDiscount.class);
						// The coupon is read from the session at click time, so a later showCoupon
						// changes what opens without re-registering the listener.
						intent.putExtra("coupon", AppSession.getInstance().getCoupon());
						startActivity(intent);
					}
				});
				titleText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AnalyticsTracker.trackEvent(PageHome.this, "home_coupon_icon", "click");
						Intent intent = new Intent(PageHome.this, PageDiscount.class);
						intent.putExtra("coupon", AppSession.getInstance().getCoupon());
						startActivity(intent);
					}
				});
				hasCoupon = true;
			}
		} else {
			titleText.setOnClickListener(null);
			couponIcon.setOnClickListener(null);
			couponIcon.setVisibility(View.GONE);
			hasCoupon = false;
		}
		if (hasCoupon) {
			settingStateIcon.setVisibility(View.GONE);
		}
	}

	private void setHasScan(boolean hasScan) {
		this.hasScan = hasScan;
	}

	/**
	 * 检查潜在客户优惠券
	 */
	private void scheduleDiscountCheck() {
		// 检测是否绑定设备
		if (Utils.isApi18OrLater() && TextUtils.isEmpty(SettingsPrefs.getDeviceAddress())) {
			boolean needCheck = true;
			// 判断是否需要请求
			long lastCheckTime = SettingsPrefs.getLastCheckDiscount();
			if (lastCheckTime > 0) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastCheckTime < 86400000) {
					needCheck = false;
				}
			}
			if (needCheck) {
				// 检测之前未有扫描到可连接的设备
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!hasScan) {
							requestDiscount();
						}
					}
				}, 9000);
			}
		}
	}

	/**
	 * 请求潜在客户优惠券
	 */
	private void requestDiscount() {
		// The timestamp is written when the request is sent, so a failure still counts toward the
		// 24-hour window.
		checkingDiscount = true;
		updateWifiState();
		// 设置检测潜在客户优惠券
		SettingsPrefs.setLastCheckDiscount(System.currentTimeMillis());
		RequestParams param = Utils.buildCommonParams();
		ApiClient.getInstance().request(APIConfig.API.CheckDiscount, param, discountCallback, this);
	}

	/**
	 * 显示优惠券界面
	 * 
	 * @param device
	 */
	private void showCouponFragment(Device device) {
		AnalyticsTracker.trackEvent(PageHome.this, "home_coupon", "display");
		// commitAllowingStateLoss lets the transaction go through even if the network callback
		// lands after the activity saved its state, where plain commit would throw.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (couponFragment == null) {
			couponFragment = (DiscountFragment) Fragment.instantiate(PageHome.this, DiscountFragment.class.getName());
			couponFragment.setDevice(device);
			ft.add(R.id.page_home_frag_main, couponFragment).commitAllowingStateLoss();
		} else {
			couponFragment.setDevice(device);
			ft.show(couponFragment).commitAllowingStateLoss();
		}
		couponShown = true;
	}

	/**
	 * 隐藏优惠券界面
	 */
	private void hideCouponFragment() {
		// Hides rather than removes, so showCouponFragment can reuse the same instance with a new
		// device.
		if (couponFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(couponFragment).commit();
			couponShown = false;
		}
	}

	/**
	 * 获取用户优惠券
	 */
	private void requestUserCoupon() {
		// On API 18+ it fetches from the server at most once per 24 hours and otherwise uses the
		// stored coupon; below API 18 nothing happens.
		if (Utils.isApi18OrLater()) {
			boolean needGetCoupon = true;
			// 判断是否需要请求
			long lastGetCoupon = SettingsPrefs.getLastGetUserCoupon();
			if (lastGetCoupon > 0) {
				long currentTime = System.currentTimeMillis();
				// 每24小时检测一次优惠券
				if (currentTime - lastGetCoupon < 86400000) {
					needGetCoupon = false;
				}
			}
			if (needGetCoupon) {
				fetchUserCoupon();
			} else {
				loadLocalCoupon();
			}
		}
	}

	/**
	 * 搜索用户优惠券
	 */
	private void fetchUserCoupon() {
		loadingCoupon = true;
		updateWifiState();
		// The timestamp is saved before the request, so a failure still suppresses fetching for 24
		// hours, and loadLocalCoupon is used instead.
		SettingsPrefs.setLastGetUserCoupon(System.currentTimeMillis());
		RequestParams param = Utils.buildCommonParams();
		ApiClient.getInstance().request(APIConfig.API.GetUserCoupon, param, couponCallback);
	}

	/**
	 * 从本地数据库中查询优惠券
	 */
	private void loadLocalCoupon() {
		// With no stored coupon this passes null, which hides the coupon icon.
		Coupon coupon = DatabaseManager.getInstance().getCoupon();
		showCoupon(coupon);
	}

	/**
	 * 搜索故事列表
	 */
	private void requestStories() {
		loadingStory = true;
		updateWifiState();
		RequestParams param = Utils.buildCommonParams();
		param.put("albumCode", "002");
		// The newest stored release date for the same album code is sent as lastUpdateDate.
		String lastDate = DatabaseManager.getInstance().getLatestReleaseDate("002");
		param.put("lastUpdateDate", lastDate);
		ApiClient.getInstance().request(APIConfig.API.GetStorys, param, storyCallback);
	}

	/**
	 * 通知蓝牙服务当前是否正在使用Wifi网络
	 */
	private void updateWifiState() {
		try {
			// Reports wifi use only when some network job is running and wifi is connected. For
			// example, loadingStory true on mobile data reports false. Before the BLE service
			// binds, bleService is null and the call ends in the empty catch.
			if (checkingVersion || loadingMusics || checkingDiscount || loadingCoupon || gettingCoupon || loadingStory) {
				if (Utils.isWifiConnected()) {
					bleService.isWifiConnecting(true);
				} else {
					bleService.isWifiConnecting(false);
				}
			} else {
				bleService.isWifiConnecting(false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 删除过期睡眠曲线的任务
	 * 
	 */
	private class DeleteOldSleepTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// 删除过期的睡眠曲线
			DatabaseManager.getInstance().deleteOldSleep();
			return null;
		}
	}

	/**
	 * 显示Bong指引对话框
	 */
	private void showBongDialog() {
		// Confirm opens the guide without touching the count or date, so the prompt can return on
		// a later check. Only cancel counts toward the limit of three.
		DialogTxt dlg = new DialogTxt(PageHome.this, R.style.Time_Theme_dialog);
		dlg.setMessageResId(R.string.bong_dialog_message);
		dlg.setConfirmText(R.string.bong_dialog_ok);
		dlg.setCancelText(R.string.bong_dialog_cancel);
		dlg.setButtonListener(new DialogTxt.ButtonListener() {

			@Override
			public void onConfirm() {
				// 显示Bong指引
				showBongGuideFragment();
			}

			@Override
			public void onCancel() {
				int guideCount = SettingsPrefs.getPopBongDialogCount();
				SettingsPrefs.setPopBongDialogCount(guideCount + 1);
				// 设置显示时间
				String now = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
				SettingsPrefs.setPopBongDialogDate(now);
			}
		});
		dlg.show();
	}

	private void showBongGuideFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is added once and later shown or hidden. Setting guideMode makes band
		// touches go to the guide instead of BONG_TOUCH.
		if (bongGuideFragment == null) {
			bongGuideFragment = (BongGuideFragment) Fragment.instantiate(PageHome.this, BongGuideFragment.class.getName());
			ft.add(R.id.page_home_frag_main, bongGuideFragment).commitAllowingStateLoss();
		} else {
			ft.show(bongGuideFragment).commitAllowingStateLoss();
		}
		bongGuideShown = true;
		guideMode = true;
	}

	/**
	 * Public so the guide can close itself; it also clears guideMode through this path. A pending
	 * open-light dialog wins over a pending reboot dialog. If both were pending, the reboot flag
	 * and message stay set until the next hide.
	 */
	public void hideBongGuideFragment() {
		if (bongGuideFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(bongGuideFragment).commit();
			bongGuideShown = false;
			guideMode = false;
			// 是否显示开灯对话框
			if (pendingOpenLightDialog) {
				pendingOpenLightDialog = false;
				showOpenLightDialog();
			} else if (pendingRebootDialog) {
				pendingRebootDialog = false;
				showRebootBleDialog(pendingRebootMessage);
				pendingRebootMessage = "";
			}
		}
	}

	/**
	 * 开始自动关灯检测
	 */
	private void startAutoClose() {
		// Needs the user setting and an inactive check, so repeated starts while active are
		// ignored. The first delay is set at once by repeatAutoClose.
		if (SettingsPrefs.isAutoCloseLight() && !autoCloseActive) {
			LogUtils.log(logTag, "====> start auto close light");
			Utils.reportAction(3, "auto_close_light", "start");
			autoCloseActive = true;
			repeatAutoClose();
			BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "auto_close_tip");
		}
	}

	/**
	 * 重新设置延时关灯，并在5分钟后再次触发
	 */
	private void repeatAutoClose() {
		LogUtils.log(logTag, "====> repeat auto close light");
		try {
			if (bleBound) {
				// The delay is first cleared and then set again, so each repeat restarts it
				// instead of letting an older one run out.
				bleService.turnDelay("", 0, 0);
				bleService.turnDelay("", 10, 0);
			}
		} catch (Exception e) {
		}
		// Schedules the next run 300000 ms (5 minutes) ahead under id 1001. That alarm's
		// REPEAT_AUTO_CLOSE_LIGHT broadcast comes back through stateReceiver to this method,
		// whether or not autoCloseActive is set, until a cancel with id 1001 breaks the loop.
		long time = System.currentTimeMillis() + 300000L;
		Utils.scheduleAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.REPEAT_AUTO_CLOSE_LIGHT", null, 1001, time);
	}

	/**
	 * 停止自动关灯检测
	 * 
	 * @param quitApp true为退出程序，false为设备断线
	 */
	private void stopAutoClose(boolean quitApp) {
		// Cancels only the repeat alarm and leaves autoCloseOnConnect and any delay already set on
		// the light in place, so a reconnect within 10 minutes can restart the loop.
		if (autoCloseActive) {
			LogUtils.log(logTag, "====> stop auto close light check");
			Utils.reportAction(3, "auto_close_light", quitApp ? "quit_app" : "disconnect");
			Utils.cancelAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.REPEAT_AUTO_CLOSE_LIGHT", null, 1001);
			autoCloseActive = false;
		}
	}

	/**
	 * 取消自动关灯检测，并取消延时关灯
	 */
	private void cancelAutoClose() {
		// Unlike stopAutoClose, this also clears the delay on the light, rebroadcasts the current
		// BLE state to fragments and clears autoCloseOnConnect, so reconnects do not restart it.
		if (autoCloseActive) {
			LogUtils.log(logTag, "====> cancel auto close light");
			Utils.reportAction(3, "auto_close_light", "cancel");
			Utils.cancelAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.REPEAT_AUTO_CLOSE_LIGHT", null, 1001);
			try {
				if (bleBound) {
					bleService.turnDelay("", 0, 0);
					String state = getBleState();
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", state);
				}
			} catch (Exception e) {
			}
			autoCloseActive = false;
			autoCloseOnConnect = false;
		}
	}

	// 获取商品列表回调
	private ApiCallback musicCallback = new ApiCallback() {

		@Override
		public void onSuccess(JSONObject jsonData, RequestParams params) {
			// The busy flag is cleared before parsing, so the wifi signal drops as soon as the
			// response arrives; syncing then continues on the executor.
			loadingMusics = false;
			updateWifiState();
			ResponseResult result = Utils.parseResponse(jsonData);
			if (result.isSuccess()) {
				JSONObject data = result.getJsonData();
				new MusicSyncTask().executeOnExecutor(AppSession.getInstance().getExecutor(), data);
			} else if (result.isApkPiracy()) {
				// The session flag makes the piracy alert appear at most once, no matter how many
				// callbacks report it.
				if (!AppSession.getInstance().hasHandlerPiracy()) {
					AppSession.getInstance().setHasHandlerPiracy(true);
					Utils.showPiracyAlert(PageHome.this);
				}
			}
		}

		@Override
		public void onFailure(int statusCode) {
			loadingMusics = false;
			updateWifiState();
		}
	};

	/**
	 * 更新商品列表任务
	 * 
	 */
	private class MusicSyncTask extends AsyncTask<JSONObject, Void, Void> {

		@Override
		protected Void doInBackground(JSONObject... params) {
			try {
				// 转换服务端商品列表
				ArrayList<DelightMusic> dataList = ResponseParser.parseDelightMusics(params[0]);
				// 生成map列表
				HashMap<String, DelightMusic> dataMap = new HashMap<String, DelightMusic>();
				// Both maps are keyed by type concatenated with musicId. Local rows missing from
				// the server are deleted along with their stored file, and new server rows are
				// saved.
				for (DelightMusic dm : dataList) {
					dataMap.put(dm.type + dm.musicId, dm);
				}
				List<DelightMusic> dbList = DatabaseManager.getInstance().getAllDelightMusic();
				HashMap<String, DelightMusic> dbMap = new HashMap<String, DelightMusic>();
				for (DelightMusic item : dbList) {
					dbMap.put(item.type + item.musicId, item);
				}
				// 删除服务端已不存在的本地数据
				for (String key : dbMap.keySet()) {
					if (!dataMap.containsKey(key)) {
						String storePath = dbMap.get(key).musicStorePath;
						DatabaseManager.getInstance().deleteDelightMusic(dbMap.get(key).musicId, dbMap.get(key).type);
						FileUtils.deleteFile(storePath);
					}
				}
				// 存储本地不存在的服务端数据
				for (String key : dataMap.keySet()) {
					// Rows present on both sides are left as stored, so server changes to an
					// existing item are not copied.
					if (!dbMap.containsKey(key)) {
						DatabaseManager.getInstance().saveDelightMusic(dataMap.get(key));
					}
				}
			} catch (Exception e) {
				LogUtils.logError(logTag, e.toString(), e);
			}

			return null;
		}
	}

	// 检查版本回调
	private ApiCallback versionCallback = new ApiCallback() {

		@Override
		public void onSuccess(JSONObject jsonData, RequestParams params) {
			checkingVersion = false;
			updateWifiState();
			ResponseResult result = Utils.parseResponse(jsonData);
			if (result.isSuccess()) {
				JSONObject json = result.getJsonData();
				int updateType = JsonUtil.getInt(json, "updateType");
				String updateContent = JsonUtil.getString(json, "updateContent");
				// The regex matches a literal backslash followed by n. For example, text holding
				// the two characters \ and n between words is split onto two lines.
				updateContent = updateContent.replaceAll("\\\\n", "\n");
				String downloadUrl = JsonUtil.getString(json, "url");
				int versionCode = JsonUtil.getInt(json, "versionCode");
				String versionName = JsonUtil.getString(json, "versionName");
				// An equal or older server version code means no update. A newer code shows the
				// normal dialog for updateType 1 or the forced dialog for 2, and any other type
				// falls back to the Bong prompt. A failure or piracy reply skips the Bong prompt
				// for this run.
				if (versionCode <= AppSession.getInstance().getAppVersionCode()) {
					// 判断是否弹出Bong引导
					showBongGuideIfNeeded();
				} else if (updateType == 1) {
					// 显示普通提示
					showUpdateDialog(versionName, updateContent, downloadUrl);
				} else if (updateType == 2) {
					// 强制更新
					showForceUpdateDialog(versionName, updateContent, downloadUrl);
				} else {
					// 判断是否弹出Bong引导
					showBongGuideIfNeeded();
				}
			} else if (result.isApkPiracy()) {
				if (!AppSession.getInstance().hasHandlerPiracy()) {
					AppSession.getInstance().setHasHandlerPiracy(true);
					Utils.showPiracyAlert(PageHome.this);
				}
			}
		}

		@Override
		public void onFailure(int statusCode) {
			checkingVersion = false;
			updateWifiState();
		}
	};

	// 检查潜在客户回调
	private ApiCallback discountCallback = new ApiCallback() {

		@Override
		public void onSuccess(JSONObject jsonData, RequestParams queryParams) {
			checkingDiscount = false;
			updateWifiState();
			ResponseResult result = Utils.parseResponse(jsonData);
			if (result.isSuccess()) {
				JSONObject json = result.getJsonData();
				// A discount reply carries the device and its discount, which are combined before
				// the coupon overlay is shown.
				boolean hasDiscount = JsonUtil.getBoolean(json, "hasDiscount");
				if (hasDiscount) {
					JSONObject djson = JsonUtil.getJSONObject(json, "device");
					Device device = ResponseParser.parseDevice(djson);
					int discount = JsonUtil.getInt(json, "discount");
					device.discount = discount;
					showCouponFragment(device);
				}
			} else if (result.isApkPiracy()) {
				if (!AppSession.getInstance().hasHandlerPiracy()) {
					AppSession.getInstance().setHasHandlerPiracy(true);
					Utils.showPiracyAlert(PageHome.this);
				}
			}
		}

		@Override
		public void onFailure(int statusCode) {
			checkingDiscount = false;
			updateWifiState();
		}
	};

	// 搜索优惠券回调
	private ApiCallback couponCallback = new ApiCallback() {

		@Override
		public void onSuccess(JSONObject jsonData, RequestParams queryParams) {
			loadingCoupon = false;
			updateWifiState();
			ResponseResult result = Utils.parseResponse(jsonData);
			if (result.isSuccess()) {
				JSONObject json = result.getJsonData();
				JSONObject cjson = JsonUtil.getJSONObject(json, "coupon");
				// A reply without a coupon object deletes all stored coupons and hides the icon;
				// otherwise the coupon is saved and shown.
				if (cjson != null) {
					Coupon coupon = ResponseParser.parseCoupon(cjson);
					DatabaseManager.getInstance().saveCoupon(coupon);
					showCoupon(coupon);
				} else {
					DatabaseManager.getInstance().deleteCoupons();
					showCoupon(null);
				}
			} else if (result.isApkPiracy()) {
				if (!AppSession.getInstance().hasHandlerPiracy()) {
					AppSession.getInstance().setHasHandlerPiracy(true);
					Utils.showPiracyAlert(PageHome.this);
				}
			}
		}

		@Override
		public void onFailure(int statusCode) {
			loadingCoupon = false;
			updateWifiState();
		}
	};

	// 搜索故事回调
	private ApiCallback storyCallback = new ApiCallback() {

		@Override
		public void onSuccess(JSONObject jsonData, RequestParams queryParams) {
			// On success loadingStory stays true until StoryParseTask finishes. The other paths
			// clear it here, and every path except the piracy one ends with
			// HOME_LOAD_STORY_FINISH.
			ResponseResult result = Utils.parseResponse(jsonData);
			if (result.isSuccess()) {
				JSONObject data = result.getJsonData();
				new StoryParseTask().executeOnExecutor(AppSession.getInstance().getExecutor(), data);
			} else if (result.isApkPiracy()) {
				loadingStory = false;
				updateWifiState();
				if (!AppSession.getInstance().hasHandlerPiracy()) {
					AppSession.getInstance().setHasHandlerPiracy(true);
					Utils.showPiracyAlert(PageHome.this);
				}
			} else {
				loadingStory = false;
				updateWifiState();
				BroadcastSender.send(PageHome.this, "com.yy.bluetooth.le.wakeuplight.intent.action.HOME_LOAD_STORY_FINISH");
			}
		}

		@Override
		public void onFailure(int statusCode) {
			loadingStory = false;
			updateWifiState();
			BroadcastSender.send(PageHome.this, "com.yy.bluetooth.le.wakeuplight.intent.action.HOME_LOAD_STORY_FINISH");
		}
	};

	/**
	 * 故事解析任务
	 * 
	 */
	private class StoryParseTask extends AsyncTask<JSONObject, Void, Void> {

		@Override
		protected Void doInBackground(JSONObject... params) {
			try {
				ArrayList<Media> dataList = ResponseParser.parseMediaList(params[0]);
				// An empty list skips both saving and clearNewFlags.
				if (dataList.size() > 0) {
					for (Media media : dataList) {
						DatabaseManager.getInstance().saveMedia(media);
					}
					// 更新新故事标记
					DatabaseManager.getInstance().clearNewFlags();
				}
			} catch (Exception e) {
				LogUtils.logError(logTag, e.toString(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after parsing, whether or not parsing threw. This is where
			// the story busy flag clears and fragments are told loading finished.
			loadingStory = false;
			updateWifiState();
			BroadcastSender.send(PageHome.this, "com.yy.bluetooth.le.wakeuplight.intent.action.HOME_LOAD_STORY_FINISH");
		}
	}

}
