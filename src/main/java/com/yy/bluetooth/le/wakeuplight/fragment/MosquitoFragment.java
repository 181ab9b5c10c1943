/*
 * Drives a mosquito-shield screen that switches a connected light through PageHome's BLE service.
 * With no saved device address it shows a flickering buy tip and turns the main button into a
 * website link; otherwise it shows shield and sleep toggles built from two local flags. shieldOn
 * and sleepOn live only in this fragment, are reset in onCreate, and refreshState redraws from
 * them on resume or when the switch broadcast arrives. Each toggle writes a color with brightness
 * 10 in sleep mode, the default brightness otherwise, or all zeros to switch off.
 */
package com.yy.bluetooth.le.wakeuplight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.PageHome;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.common.LightConstants;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

/**
 * The hosting activity must be a PageHome, since getActivity() is cast to it to reach the BLE
 * service.
 */
public class MosquitoFragment extends BaseFragment {

    private static final String TAG = MosquitoFragment.class.getSimpleName();

    private boolean shieldOn;
    private boolean sleepOn;
    /**
     * True while the buy tip is displayed; it makes the main button open the website instead of
     * toggling the shield.
     */
    private boolean buyTipShown;
    /**
     * Set when the first 5-second flicker ends, so later refreshes show the tip without flickering
     * again.
     */
    private boolean buyTipFlickered;

    private Animation mosquitoAnimation;

    private ImageView sleepButton;
    private ImageView shieldImage;
    private ImageView mosquitoImage;
    private ImageView openButton;
    private TextView buyTipText;

    /**
     * Created in onCreate on the main thread, so the delayed flicker removal also runs on that
     * thread and may touch views.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shieldOn = false;
        sleepOn = false;
        buyTipShown = false;
        buyTipFlickered = false;
        handler = new Handler();

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime, across view recreation.
        getActivity().registerReceiver(switchReceiver, createFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_mosquito, null);
        sleepButton = (ImageView) view.findViewById(R.id.page_mosquito_sleep);
        shieldImage = (ImageView) view.findViewById(R.id.page_mosquito_shield);
        mosquitoImage = (ImageView) view.findViewById(R.id.page_mosquito_view);
        openButton = (ImageView) view.findViewById(R.id.page_mosquito_open);
        buyTipText = (TextView) view.findViewById(R.id.page_mosquito_buy_tip);

        // The end listener hides the mosquito image, so the animation plays once each time the
        // shield is opened.
        mosquitoAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.mosquito);
        mosquitoAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mosquitoImage.clearAnimation();
                mosquitoImage.setVisibility(View.GONE);
            }
        });

        sleepButton.setOnClickListener(clickListener);
        openButton.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume because the saved device address may have changed while the
        // screen was away.
        refreshState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(switchReceiver);
    }

    private void refreshState() {
        // An empty saved address means buy mode: the shield shows closed, the sleep button is
        // hidden and the main button becomes the buy button.
        if(TextUtils.isEmpty(SettingsPrefs.getDeviceAddress())) {
            AnalyticsTracker.trackEvent(getActivity(), "mosquito_to_website", "display");
            shieldImage.setImageResource(R.drawable.icon_close_shield);
            sleepButton.setVisibility(View.GONE);
            openButton.setImageResource(R.drawable.selector_buy);
            buyTipText.setVisibility(View.VISIBLE);

            // The flicker starts only until buyTipFlickered is set, while the tip itself is shown
            // on every refresh in buy mode.
            if(!buyTipFlickered) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flicker);
                buyTipText.startAnimation(anim);
            }

            // remove flicker animation after 5 seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 5 seconds the flicker stops and the flag keeps later refreshes from
                    // starting it again.
                    buyTipText.clearAnimation();
                    buyTipFlickered = true;
                }
            }, 5 * 1000);

            buyTipShown = true;
        } else {
            // The sleep icon is updated even when the shield is off, but the button only becomes
            // visible while shieldOn is true.
            if(sleepOn) {
                sleepButton.setImageResource(R.drawable.icon_mosquito_sleep_open);
            } else {
                sleepButton.setImageResource(R.drawable.icon_mosquito_sleep_close);
            }

            if(shieldOn) {
                sleepButton.setVisibility(View.VISIBLE);
                shieldImage.setImageResource(R.drawable.icon_open_shield);
                openButton.setImageResource(R.drawable.selector_close_mosquito);
            } else {
                sleepButton.setVisibility(View.GONE);
                shieldImage.setImageResource(R.drawable.icon_close_shield);
                openButton.setImageResource(R.drawable.selector_open_mosquito);
            }

            // Leaving buy mode stops any flicker and clears buyTipShown so the main button toggles
            // the shield again.
            buyTipText.clearAnimation();
            buyTipText.setVisibility(View.GONE);
            buyTipShown = false;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.page_mosquito_sleep:
                    // The action is reported on every tap; sendSleepColor receives the new state,
                    // and sleepOn flips only after the write.
                    Utils.reportAction(2, "mosquito_sleep", "");
                    if(sleepOn) {
                        AnalyticsTracker.trackEvent(getActivity(), "mosquito_btn", "sleep_close");
                        sendSleepColor(false);
                        sleepButton.setImageResource(R.drawable.icon_mosquito_sleep_close);
                    } else {
                        AnalyticsTracker.trackEvent(getActivity(), "mosquito_btn", "sleep_open");
                        sendSleepColor(true);
                        sleepButton.setImageResource(R.drawable.icon_mosquito_sleep_open);
                        showToast(R.string.mosquito_sleep_tip);
                    }
                    sleepOn = !sleepOn;
                    break;
                case R.id.page_mosquito_open:
                    // buyTipShown, set by refreshState, decides whether this button opens the
                    // website or toggles the shield.
                    if(buyTipShown) {
                        AnalyticsTracker.trackEvent(getActivity(), "mosquito_to_website", "click");
                        Utils.openUrl(getActivity(), "http://www.lightmaker.example");
                    } else {
                        if(shieldOn) {
                            AnalyticsTracker.trackEvent(getActivity(), "mosquito_btn", "close");
                            shieldImage.setImageResource(R.drawable.icon_close_shield);
                            openButton.setImageResource(R.drawable.selector_open_mosquito);
                            sleepButton.setVisibility(View.GONE);
                            sendShieldColor(false);
                        } else {
                            AnalyticsTracker.trackEvent(getActivity(), "mosquito_btn", "open");
                            shieldImage.setImageResource(R.drawable.icon_open_shield);
                            openButton.setImageResource(R.drawable.selector_close_mosquito);
                            sleepButton.setVisibility(View.VISIBLE);
                            sendShieldColor(true);
                            // Opening also shows the mosquito image and plays the animation; its
                            // end listener hides the image again.
                            mosquitoImage.setVisibility(View.VISIBLE);
                            mosquitoImage.startAnimation(mosquitoAnimation);
                        }
                        // sleepOn is left unchanged when the shield closes, so reopening it uses
                        // the sleep brightness of 10 if sleep was on.
                        shieldOn = !shieldOn;
                    }
                    break;
            }
        }
    };

    /**
     * Writes nothing when PageHome has no BLE service; any exception, including from the cast, is
     * logged and swallowed, so the on-screen state changes even if the write failed. Opening sends
     * the first three defaultLight entries with brightness 10 in sleep mode or defaultLight[3]
     * otherwise; closing sends all zeros.
     */
    private void sendShieldColor(boolean isOpen) {
        try {
            if(((PageHome)getActivity()).getBleService() != null) {
                if(isOpen) {
                    int brightness = sleepOn ? 10 : LightConstants.defaultLight[3];
                    ((PageHome)getActivity()).getBleService().writeColor("",
                            LightConstants.defaultLight[0], LightConstants.defaultLight[1], LightConstants.defaultLight[2], brightness);
                } else {
                    ((PageHome)getActivity()).getBleService().writeColor("", 0, 0, 0, 0);
                }
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Sends the same color as an open shield and changes only the last argument: 10 for sleep,
     * defaultLight[3] otherwise. It is reached only from the sleep button, which is visible only
     * while the shield is on.
     */
    private void sendSleepColor(boolean isSleep) {
        try {
            if(((PageHome)getActivity()).getBleService() != null) {
                if(isSleep) {
                    ((PageHome)getActivity()).getBleService().writeColor("",
                            LightConstants.defaultLight[0], LightConstants.defaultLight[1], LightConstants.defaultLight[2], 10);
                } else {
                    ((PageHome)getActivity()).getBleService().writeColor("",
                            LightConstants.defaultLight[0], LightConstants.defaultLight[1], LightConstants.defaultLight[2], LightConstants.defaultLight[3]);
                }
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.SWITCH_TO_MOSQUITO");
        return filter;
    }

    private BroadcastReceiver switchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only this action, but the check keeps refreshState from running for
            // any other intent.
            if(intent.getAction().equals("com.yy.bluetooth.le.wakeuplight.intent.action.SWITCH_TO_MOSQUITO")) {
                refreshState();
            }
        }
    };
}
