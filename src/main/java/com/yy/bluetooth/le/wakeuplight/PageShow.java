/*
 * Plays a timed preview of a wake-up light, ramping RGB colour, brightness and alarm volume while
 * cross-fading preview images. onCreate binds the alarm service and, on API 18 or later, the BLE
 * service; otherwise it starts the preview with no light output. Once BLE binds,
 * applyConnectionState picks the button mode and schedules LightSequenceTask three seconds later.
 * The task drives the light and volume from a background thread and posts image updates to
 * uiHandler, sharing the alpha and step fields with those posted runnables. onDestroy stops the
 * sequence through showRunning and releases both services.
 */
package com.yy.bluetooth.le.wakeuplight;

import static com.yy.bluetooth.le.wakeuplight.common.LightConstants.blueRanges;
import static com.yy.bluetooth.le.wakeuplight.common.LightConstants.brightRanges;
import static com.yy.bluetooth.le.wakeuplight.common.LightConstants.greenRanges;
import static com.yy.bluetooth.le.wakeuplight.common.LightConstants.redRanges;
import static com.yy.bluetooth.le.wakeuplight.common.LightConstants.stepLevels;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.BDevice;
import com.yy.bluetooth.le.wakeuplight.service.BleService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IBleService;

import java.util.List;

public class PageShow extends BaseActivity {

	private static final String TAG = PageShow.class.getSimpleName();

	private static final int[] previewBackgrounds = { R.drawable.bg_preview_1,
			R.drawable.bg_preview_2, R.drawable.bg_preview_3,
			R.drawable.bg_preview_4, R.drawable.bg_preview_5,
			R.drawable.bg_preview_6 };

	private static final int[] showTexts = { R.drawable.show_txt_1,
			R.drawable.show_txt_2, R.drawable.show_txt_3,
			R.drawable.show_txt_4, R.drawable.show_txt_5,
			R.drawable.show_txt_6, R.drawable.show_txt_7 };

	private ImageView lowerImage, upperImage, closeButton, buyButton,
			infoImage;
	private TextView tipText;

	private Handler uiHandler;

	private float lowerAlpha, upperAlpha;
	private int stepIndex;

	private IBleService bleService;
	private IAlarmService alarmService;

	private LightSequenceTask showTask;

	/**
	 * When true, the bottom button opens the shop and closes the page; when false, it stops the
	 * music first.
	 */
	private boolean buyMode = false;
	private boolean deviceConnected = false;

	private float volume = 0, volumeStep = 0;
	private boolean showRunning = false, bleBound = false, alarmBound = false,
			tipAnimating = false;

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// In buy mode a tap on the buy button opens the shop and finishes; otherwise the first
			// tap stops the music and switches to buy mode, so the next tap opens the shop.
			switch (v.getId()) {
			case R.id.page_show_close:
				finish();
				break;
			case R.id.page_show_buy:
				if (buyMode) {
					AnalyticsTracker.trackEvent(PageShow.this, "preshow",
							"to_website");
					Utils.openUrl(PageShow.this, "http://www.shop.example");
					finish();
					break;
				}
				// Failures from the alarm service are ignored so that the button still switches to
				// buy mode.
				try {
					AnalyticsTracker
							.trackEvent(PageShow.this, "preshow", "turnOff");
					alarmService.stopPlay(false);
				} catch (Exception e) {
				}
				buyButton.setImageResource(R.drawable.selector_to_buy);
				AnalyticsTracker.trackEvent(PageShow.this, "preshow",
						"show_to_website");
				buyMode = true;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Utils.reportAction(1, "preview", ""); // 统计数据
		setContentView(R.layout.page_show);
		lowerImage = (ImageView) findViewById(R.id.page_show_lower);
		upperImage = (ImageView) findViewById(R.id.page_show_upper);
		closeButton = (ImageView) findViewById(R.id.page_show_close);
		buyButton = (ImageView) findViewById(R.id.page_show_buy);
		tipText = (TextView) findViewById(R.id.page_show_but_tip);
		infoImage = (ImageView) findViewById(R.id.page_show_info);
		closeButton.setOnClickListener(clickListener);
		buyButton.setOnClickListener(clickListener);

		uiHandler = new Handler();

		// Sums the ticks of all phases so the volume climbs by an equal share on each tick; for
		// example, 50 ticks in total give a volumeStep of 2 per tick.
		int totalStep = 0;
		for (int count : stepLevels) {
			totalStep += count;
		}
		volumeStep = 100.0f / totalStep;

		// startBind alarmservice
		Intent i = new Intent(this, AlarmService.class);
		bindService(i, alarmConnection, BIND_AUTO_CREATE);

		// start bleService
		if (Utils.isApi18OrLater()) {
			i = new Intent(this, BleService.class);
			bindService(i, bleConnection, BIND_AUTO_CREATE);
		} else {
			// Without BLE the BLE connection callback never runs, so this path shows the buy mode
			// and schedules the sequence itself.
			startWithoutBle();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag makes the background task return at its next tick check, and removing
		// callbacks drops a sequence start that has not fired yet.
		showRunning = false;
		uiHandler.removeCallbacksAndMessages(null);

		if (bleBound) {
			try {
				// Sets the light to white at brightness 100 when the page closes.
				bleService.writeColor("", 255, 255, 255, 100);
			} catch (Exception e) {
			}
			bleBound = false;
		}
		// Unbinds only under the same API check that bound it, so an unbind is never attempted on
		// a service that was not bound.
		if (Utils.isApi18OrLater()) {
			unbindService(bleConnection);
		}

		if (alarmBound) {
			try {
				alarmService.stopPlay(false);
			} catch (Exception e) {
			}
			alarmBound = false;
		}
		unbindService(alarmConnection);

	}

	/**
	 * Throws on any service failure; the caller catches and logs it, and then none of the later
	 * steps run.
	 */
	private void applyConnectionState() throws Exception {
		List<BDevice> connectedList = bleService.getConnectedDevice();
		// An empty device list puts the page in buy mode with a flickering tip; a connected device
		// hides the button until the sequence ends.
		if (connectedList.isEmpty()) {
			AnalyticsTracker.trackEvent(PageShow.this, "preshow",
					"show_to_website");
			deviceConnected = false;
			buyMode = true;
			buyButton.setImageResource(R.drawable.selector_to_buy);
			buyButton.setVisibility(View.VISIBLE);
			tipText.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(PageShow.this,
					R.anim.flicker);
			tipText.startAnimation(anim);
			tipAnimating = true;
		} else {
			deviceConnected = true;
			buyMode = false;
			buyButton.setVisibility(View.GONE);
		}

		lowerImage.setImageResource(previewBackgrounds[0]);
		upperImage.setImageBitmap(null);
		infoImage.setImageResource(showTexts[0]);

		// The three-second delay leaves the first image and tip on screen before the sequence
		// starts; the flicker animation is cleared just before the start.
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (tipAnimating)
					tipText.clearAnimation();
				showRunning = true;
				showTask = new LightSequenceTask();
				showTask.executeOnExecutor(AppSession.getInstance()
						.getExecutor());
			}
		}, 3000);

		// start music here
		if (alarmBound)
			alarmService.playMusic("assets://audio/alarm.mp3",
					Math.round(volume));
		// close ble output
		bleService.writeColor("", 0, 0, 0, 0);
	}

	private void startWithoutBle() {
		AnalyticsTracker.trackEvent(PageShow.this, "preshow",
				"show_to_website");
		buyMode = true;
		buyButton.setImageResource(R.drawable.selector_to_buy);
		buyButton.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(PageShow.this,
				R.anim.flicker);
		tipText.startAnimation(anim);
		tipAnimating = true;

		lowerImage.setImageResource(previewBackgrounds[0]);
		upperImage.setImageBitmap(null);
		infoImage.setImageResource(showTexts[0]);

		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (tipAnimating)
					tipText.clearAnimation();
				showRunning = true;
				showTask = new LightSequenceTask();
				showTask.executeOnExecutor(AppSession.getInstance()
						.getExecutor());
			}
		}, 3000);
	}

	/**
	 * Runs six phases, each lasting stepLevels[step] ticks of about 130 ms, and in each tick sends
	 * one colour and one volume value.
	 */
	private class LightSequenceTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				for (int step = 0; step < 6; step++) {

					// Per-tick increments that move each channel from the phase's start value to
					// its end value over the phase's tick count.
					float redStep = (float) (redRanges[step][1] - redRanges[step][0])
							/ stepLevels[step];
					float greenStep = (float) (greenRanges[step][1] - greenRanges[step][0])
							/ stepLevels[step];
					float blueStep = (float) (blueRanges[step][1] - blueRanges[step][0])
							/ stepLevels[step];
					float brightStep = (float) (brightRanges[step][1] - brightRanges[step][0])
							/ stepLevels[step];

					float redValue = redRanges[step][0];
					float greenValue = greenRanges[step][0];
					float blueValue = blueRanges[step][0];
					float brightValue = brightRanges[step][0];
					// Each tick moves the cross-fade by one tick's share, so lowerImage fades from
					// 1 to 0 as upperImage fades from 0 to 1 over the phase.
					float alphaStep = 1f / stepLevels[step];

					lowerAlpha = 1;
					upperAlpha = 0;

					// Phase 0 gets index -1, so it shows only the first info text with no
					// cross-fade; phase k fades previewBackgrounds[k-1] into
					// previewBackgrounds[k].
					stepIndex = step - 1;

					for (int lv = 0; lv < stepLevels[step]; lv++) {

						// Checked once per tick, so a close takes effect within about one tick.
						if (showRunning == false) {
							return null;
						}

						// send data
						if (alarmBound)
							alarmService.setVolume(Math.round(volume));
						// The value sent on this tick is the one from before the increment, so the
						// first volume sent is 0; the clamp keeps float rounding from going past
						// 100.
						volume += volumeStep;
						if (volume > 100)
							volume = 100;
						if (bleBound)
							bleService.writeColor("", Math.round(redValue),
									Math.round(greenValue),
									Math.round(blueValue),
									Math.round(brightValue));
						redValue += redStep;
						greenValue += greenStep;
						blueValue += blueStep;
						brightValue += brightStep;

						// On the last tick of a phase, the values are set to the exact range ends
						// so rounding drift does not carry forward.
						if (lv == stepLevels[step] - 1) {
							redValue = redRanges[step][1];
							greenValue = greenRanges[step][1];
							blueValue = blueRanges[step][1];
							brightValue = brightRanges[step][1];
						}

						// alpha animation
						uiHandler.post(new Runnable() {

							// The runnable reads the shared alpha and index fields when it runs,
							// not when it was posted, so it can show values the background thread
							// has already moved on.
							@Override
							public void run() {
								if (stepIndex > -1) {
									lowerImage.setAlpha(lowerAlpha);
									lowerImage
											.setImageResource(previewBackgrounds[stepIndex]);

									upperImage.setAlpha(upperAlpha);
									upperImage
											.setImageResource(previewBackgrounds[stepIndex + 1]);
								}
								// This index is step, from 0 to 5, and it keeps showTexts[6] for
								// the end of the sequence.
								infoImage.setImageResource(showTexts[stepIndex + 1]);
							}
						});

						// The alphas change only in phases that cross-fade; both are clamped to
						// the range 0 to 1.
						if (stepIndex > -1) {
							lowerAlpha -= alphaStep;
							if (lowerAlpha < 0) {
								lowerAlpha = 0;
							}
							upperAlpha += alphaStep;
							if (upperAlpha > 1) {
								upperAlpha = 1;
							}
						}

						Thread.sleep(130);

					}
				}
			} catch (Exception e) {
				// Any failure, including one from a service call or an interrupted sleep, ends the
				// sequence early, and the result is still delivered to onPostExecute.
				LogUtils.logError(TAG, e.toString(), e);
			}
			return null;
		}

		/**
		 * Shows the final text and brings back the button: turn off the music when a device is
		 * connected, otherwise go to the shop.
		 */
		protected void onPostExecute(Void result) {
			infoImage.setImageResource(showTexts[6]);
			buyButton.setVisibility(View.VISIBLE);
			if (deviceConnected) {
				buyButton.setImageResource(R.drawable.selector_turnoff_music);
				AnalyticsTracker.trackEvent(PageShow.this, "preshow",
						"show_turnoff_music");
			} else {
				buyButton.setImageResource(R.drawable.selector_to_buy);
				AnalyticsTracker.trackEvent(PageShow.this, "preshow",
						"show_to_website");
			}

		}
	}

	// Ble Service
	private ServiceConnection bleConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// The interface is wrapped first and the bound flag set before
				// applyConnectionState, because that method and the sequence use both.
				bleService = IBleService.Stub.asInterface(service);
				bleBound = true;

				applyConnectionState();
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
		}
	};

	// Alarm Service
	private ServiceConnection alarmConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				alarmService = IAlarmService.Stub.asInterface(service);
				// Music starts in whichever callback runs second: here if BLE bound first,
				// otherwise in applyConnectionState once alarmBound is already true.
				alarmBound = true;
				// BLE connected first: start music here
				if (bleBound)
					alarmService.playMusic("assets://audio/alarm.mp3",
							Math.round(volume));
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
		}
	};

}
