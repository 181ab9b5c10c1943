/*
 * Drives a mosquito mode on the bound light: the open button writes the
 * LightConstants.defaultLight values to the light, or all zeros, and a sleep button lowers the
 * last value to 10. Commands go through an IBleService binder obtained by binding BleService,
 * which happens only on API 18 or later. With no device address saved, the open button becomes a
 * buy button that opens a web page, shown with a flickering tip. mosquitoOn and sleepOn start
 * false on every creation and are flipped by clicks, and refreshState draws the first look from
 * them and the saved address.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.common.LightConstants;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.service.BleService;
import com.yy.bluetooth.le.wakeuplight.service.IBleService;

public class PageMosquito extends BaseActivity {
    private static final String logTag = PageMosquito.class.getSimpleName();
    private ImageView sleepButton;
    private ImageView shieldButton;
    private ImageView mosquitoView;
    private ImageView openButton;
    private ImageView closeButton;
    private TextView buyTip;
    
    /**
     * Fly-across animation played when the mode is switched on; its end listener hides the
     * mosquito image again.
     */
    private Animation mosquitoAnim;
    /**
     * Created in onCreate and used only to stop the buy tip flicker after a delay.
     */
    private Handler handler;

    /**
     * Null until onServiceConnected runs; every use is guarded by serviceBound.
     */
    private IBleService bleService;
    /**
     * True only between onServiceConnected and either a disconnect or the unbind in onPause; all
     * light writes are skipped while it is false.
     */
    private boolean serviceBound = false;

    /**
     * The mode state as this page tracks it; it starts false and flips on each open click while no
     * purchase is needed, whether or not the write reached the light.
     */
    private boolean mosquitoOn = false;
    /**
     * Read by applyShield, so turning the mode on while sleep is set writes brightness 10 instead
     * of the default.
     */
    private boolean sleepOn = false;
    /**
     * Set by refreshState when no device address is saved; the open button then opens the buy page
     * instead of toggling the mode.
     */
    private boolean needsPurchase = false;
    /**
     * Set when the five-second flicker ends, so a later refreshState call shows the tip without
     * animating it.
     */
    private boolean buyTipShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.reportAction(1, "mosquito","");
        
        setContentView(R.layout.page_mosquito);
        sleepButton = (ImageView) findViewById(R.id.page_mosquito_sleep);
        shieldButton = (ImageView) findViewById(R.id.page_mosquito_shield);
        mosquitoView = (ImageView) findViewById(R.id.page_mosquito_view);
        openButton = (ImageView) findViewById(R.id.page_mosquito_open);
        buyTip = (TextView) findViewById(R.id.page_mosquito_buy_tip);
        closeButton = (ImageView) findViewById(R.id.page_mosquito_close);
        
        mosquitoAnim = AnimationUtils.loadAnimation(this, R.anim.mosquito);
        mosquitoAnim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                // Runs when the animation finishes, so the mosquito image is seen only while it
                // plays.
                mosquitoView.clearAnimation();
                mosquitoView.setVisibility(View.GONE);
            }
        });

        sleepButton.setOnClickListener(clickListener);
        openButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        handler = new Handler();

        // Below API 18 no binding happens and serviceBound stays false, so every light write is
        // skipped while the page still toggles its icons.
        if (Utils.isApi18OrLater()) {
            Intent bleIntent = new Intent(this, BleService.class);
            bindService(bleIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Binding is asynchronous, but refreshState touches only views and flags, never
        // bleService, so it can run before the connection exists.
        refreshState();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbinding only when finishing keeps the connection across an ordinary pause. The catch
        // absorbs the IllegalArgumentException that unbindService throws when no binding was made,
        // as happens below API 18.
        if (isFinishing()) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
            }
            serviceBound = false;
        }
    }

    // 用于连接service，获得其binder接口
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @SuppressLint("NewApi")
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // asInterface wraps the binder in a proxy, or returns the local object when the
                // service runs in the same process.
                bleService = IBleService.Stub.asInterface(service);

                serviceBound = true;
            } catch (Exception e) {
                LogUtils.logError(logTag, e.toString(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; bleService keeps its old reference but is not used while
            // the flag is false.
            serviceBound = false;
        }
    };
    
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.page_mosquito_close:
                finish();
                break;
            case R.id.page_mosquito_sleep:
                Utils.reportAction(2,"mosquito_sleep","");
                // The light is written before sleepOn flips, so applySleepMode gets the new state
                // as its argument rather than reading the field.
                if (sleepOn) {
                    AnalyticsTracker.trackEvent(PageMosquito.this, "mosquito_btn", "sleep_close");
                    applySleepMode(false);
                    sleepButton.setImageResource(R.drawable.icon_mosquito_sleep_close);
                }
                else {
                    AnalyticsTracker.trackEvent(PageMosquito.this, "mosquito_btn", "sleep_open");
                    applySleepMode(true);
                    sleepButton.setImageResource(R.drawable.icon_mosquito_sleep_open);
                    showToast(R.string.mosquito_sleep_tip);
                }
                
                sleepOn = sleepOn ? false : true;

                break;
            case R.id.page_mosquito_open:
                // In purchase mode the button only opens the web page and leaves mosquitoOn
                // unchanged.
                if (needsPurchase) {
                    AnalyticsTracker.trackEvent(PageMosquito.this, "mosquito_to_website", "click");
                    Utils.openUrl(PageMosquito.this, "http://www.vendor.example");
                }
                else {
                    Utils.reportAction(2,"mosquito","");
                    if (mosquitoOn) {
                        AnalyticsTracker.trackEvent(PageMosquito.this, "mosquito_btn", "close");
                        shieldButton.setImageResource(R.drawable.icon_close_shield);
                        openButton.setImageResource(R.drawable.selector_open_mosquito);
                        sleepButton.setVisibility(View.GONE);
                        applyShield(false);
                    }
                    else {
                        AnalyticsTracker.trackEvent(PageMosquito.this, "mosquito_btn", "open");
                        shieldButton.setImageResource(R.drawable.icon_open_shield);
                        openButton.setImageResource(R.drawable.selector_close_mosquito);
                        sleepButton.setVisibility(View.VISIBLE);
                        // applyShield reads sleepOn, so reopening after sleep was left on writes
                        // brightness 10 rather than defaultLight[3].
                        applyShield(true);
                        
                        mosquitoView.setVisibility(View.VISIBLE);
                        mosquitoView.startAnimation(mosquitoAnim);
                    }

                    mosquitoOn = mosquitoOn ? false : true;
                }

                break;
            }
        }
    };
    
    /**
     * Called once, from onCreate. With no saved device address it switches to purchase mode and
     * hides the sleep button. Otherwise it draws the sleep and shield icons from the two flags,
     * which are both false at creation, so the closed look is shown.
     */
    private void refreshState() {
        String deviceAddress = SettingsPrefs.getDeviceAddress();
        if (TextUtils.isEmpty(deviceAddress)) {
            AnalyticsTracker.trackEvent(this, "mosquito_to_website", "display");
            shieldButton.setImageResource(R.drawable.icon_close_shield);
            sleepButton.setVisibility(View.GONE);
            openButton.setImageResource(R.drawable.selector_buy);
            buyTip.setVisibility(View.VISIBLE);
            
            // The flicker is started only until it has run once; the tip itself is made visible
            // either way.
            if (!buyTipShown) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.flicker);
                buyTip.startAnimation(anim);
            }
            
            // stop the flicker after five seconds
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    buyTip.clearAnimation();
                    buyTipShown = true;
                }
            }, 5000);

            needsPurchase = true;
        }
        else {
            if (sleepOn) {
                sleepButton.setImageResource(R.drawable.icon_mosquito_sleep_open);
            }
            else {
                sleepButton.setImageResource(R.drawable.icon_mosquito_sleep_close);
            }
            if (mosquitoOn) {
                sleepButton.setVisibility(View.VISIBLE);
                shieldButton.setImageResource(R.drawable.icon_open_shield);
                openButton.setImageResource(R.drawable.selector_close_mosquito);
            }
            else {
                sleepButton.setVisibility(View.GONE);
                shieldButton.setImageResource(R.drawable.icon_close_shield);
                openButton.setImageResource(R.drawable.selector_open_mosquito);
            }
            
            buyTip.clearAnimation();
            buyTip.setVisibility(View.GONE);
            
            needsPurchase = false;
        }
    }

    /**
     * Turning on writes defaultLight[0..2] with brightness 10 when sleep is on, else
     * defaultLight[3]; turning off writes all zeros. Nothing is sent while the service is unbound,
     * and any exception from the binder call is only logged.
     */
    private void applyShield(boolean isOpen) {
        try {
            if (serviceBound) {
                if (isOpen) {
                    int brightness = (sleepOn ? 10 : LightConstants.defaultLight[3]);
                    bleService.writeColor("", LightConstants.defaultLight[0],
                            LightConstants.defaultLight[1], LightConstants.defaultLight[2], brightness);
                } else {
                    bleService.writeColor("", 0, 0, 0, 0);
                }
            }
        } catch (Exception e) {
            LogUtils.logError(logTag, e.toString(), e);
        }
    }
    
    /**
     * Keeps defaultLight[0..2] and changes only the last value: 10 for sleep, defaultLight[3]
     * otherwise. It does not check mosquitoOn, but the sleep button is visible only while the mode
     * is on, so it is only reached then.
     */
    private void applySleepMode(boolean isSleep) {
        try {
            if (serviceBound) {
                if (isSleep) {
                    bleService.writeColor("", LightConstants.defaultLight[0],
                            LightConstants.defaultLight[1], LightConstants.defaultLight[2], 10);
                }
                else {
                    bleService.writeColor("", LightConstants.defaultLight[0],
                            LightConstants.defaultLight[1], LightConstants.defaultLight[2], LightConstants.defaultLight[3]);
                }
                
            }
        } catch (Exception e) {
            LogUtils.logError(logTag, e.toString(), e);
        }
    }
}
