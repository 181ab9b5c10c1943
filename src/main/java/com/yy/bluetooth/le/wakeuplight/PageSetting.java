/*
 * A settings hub where each row opens another page, opens a web page or shows a dialog, and most
 * taps are logged through AnalyticsTracker. In onCreate the coupon row is shown only when
 * AppSession holds a coupon, and the bind row shows bound or unbound depending on whether a device
 * address is saved. Binding runs through startBind and PageBind with request code 100, framed by
 * REBIND_LIGHT broadcasts with state start and stop. onActivityResult then updates the bind row
 * and isBound from the result.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.Coupon;
import com.yy.bluetooth.le.wakeuplight.widget.DialogAutoCloseLight;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

public class PageSetting extends BaseActivity {
    private View backButton;
    private View alarmButton;
    private View mosquitoButton;
    private View showButton;
    private View bindButton;
    private View autoCloseButton;
    private View couponButton;
    private View helpButton;
    private View buyButton;
    private View aboutButton;
    
    private TextView bindTitleText;
    private TextView bindStateText;
    private ImageView bindAlertImage;
    private ImageView couponAlertImage;
    private ImageView couponDividerImage;
    
    /**
     * Starts from whether a device address was saved and is updated by PageBind's result; it picks
     * between a rebind confirmation and direct binding.
     */
    private boolean isBound;
    /**
     * True only when a coupon exists and is not expired. The coupon alert shows exactly when this
     * is true, and the bind alert only when it is false, so at most one of the two alerts is
     * visible.
     */
    private boolean hasValidCoupon;
    
    /**
     * Passed to PageDiscount as the "coupon" extra; when null its row is hidden and cannot be
     * tapped.
     */
    private Coupon coupon;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.reportAction(1, "setting","");
        setContentView(R.layout.page_setting);
        backButton = findViewById(R.id.page_setting_back);
        alarmButton = findViewById(R.id.page_setting_alarm);
        mosquitoButton = findViewById(R.id.page_setting_mosquito);
        showButton = findViewById(R.id.page_setting_show);
        bindButton = findViewById(R.id.page_setting_bind);
        bindTitleText = (TextView) findViewById(R.id.page_setting_bind_txt);
        bindStateText = (TextView) findViewById(R.id.page_setting_bind_state);
        bindAlertImage = (ImageView) findViewById(R.id.page_setting_bind_alert);
        autoCloseButton = findViewById(R.id.page_setting_auto_close_light);
        couponButton = findViewById(R.id.page_setting_coupon);
        couponAlertImage = (ImageView) findViewById(R.id.page_setting_coupon_alert);
        couponDividerImage = (ImageView) findViewById(R.id.page_setting_coupon_divider);
        helpButton = findViewById(R.id.page_setting_help);
        buyButton = findViewById(R.id.page_setting_buy);
        aboutButton = findViewById(R.id.page_setting_about);

        backButton.setOnClickListener(clickListener);
        alarmButton.setOnClickListener(clickListener);
        mosquitoButton.setOnClickListener(clickListener);
        showButton.setOnClickListener(clickListener);
        bindButton.setOnClickListener(clickListener);
        couponButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        buyButton.setOnClickListener(clickListener);
        aboutButton.setOnClickListener(clickListener);
        autoCloseButton.setOnClickListener(clickListener);

        hasValidCoupon = false;
        coupon = AppSession.getInstance().getCoupon();
        if (coupon == null) {
            couponButton.setVisibility(View.GONE);
            couponDividerImage.setVisibility(View.GONE);
        }
        else {
            AnalyticsTracker.trackEvent(this, "setting", "show_coupon");
            couponButton.setVisibility(View.VISIBLE);
            couponDividerImage.setVisibility(View.VISIBLE);
            // An expired coupon keeps its row visible but gets no alert.
            if (!coupon.isExpired) {
                hasValidCoupon = true;
            }
            if (hasValidCoupon) {
                couponAlertImage.setVisibility(View.VISIBLE);
            }
            else {
                couponAlertImage.setVisibility(View.GONE);
            }
        }
        
        String deviceAddress = SettingsPrefs.getDeviceAddress();
        if (TextUtils.isEmpty(deviceAddress)) {
            bindTitleText.setText(R.string.setting_bind);
            bindStateText.setText(R.string.bind_no_band);
            // With no device saved, the bind alert gives way to the coupon alert when a valid
            // coupon exists.
            if (hasValidCoupon) {
                bindAlertImage.setVisibility(View.GONE);
            }
            else {
                bindAlertImage.setVisibility(View.VISIBLE);
            }
            isBound = false;
        }
        else {
            // An existing binding relabels the row to bind a new device and never shows the alert.
            bindTitleText.setText(R.string.setting_bind_new);
            bindStateText.setText(R.string.bind_banded);
            bindAlertImage.setVisibility(View.GONE);
            isBound = true;
        }
    }

    /**
     * One listener serves all ten rows, dispatched by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
            case R.id.page_setting_back:
                finish();
                break;
            case R.id.page_setting_alarm:
                AnalyticsTracker.trackEvent(PageSetting.this, "setting", "alarm");
                Intent clockIntent = new Intent(PageSetting.this, PageAlarmSetting.class);
                startActivity(clockIntent);
                break;
                
            case R.id.page_setting_mosquito:
                AnalyticsTracker.trackEvent(PageSetting.this, "setting", "mosquito");
                Intent mosquitoIntent = new Intent(PageSetting.this, PageMosquito.class);
                startActivity(mosquitoIntent);
                break;
                
            case R.id.page_setting_show:
                AnalyticsTracker.trackEvent(PageSetting.this, "setting", "preshow");
                Intent showIntent = new Intent(PageSetting.this, PageShow.class);
                startActivity(showIntent);
                break;
                
            case R.id.page_setting_bind:
                startBind();
                break;
            case R.id.page_setting_auto_close_light:
                AnalyticsTracker.trackEvent(PageSetting.this, "setting", "auto_close_light");
                Utils.reportAction(2, "auto_close_light_switch","");
                showAutoCloseDialog();
                break;
            case R.id.page_setting_coupon:
                AnalyticsTracker.trackEvent(PageSetting.this, "setting", "coupon");
                Intent couponIntent = new Intent(PageSetting.this, PageDiscount.class);
                couponIntent.putExtra("coupon", coupon);
                startActivity(couponIntent);
                break;
            case R.id.page_setting_help:
                AnalyticsTracker.trackEvent(PageSetting.this, "setting", "help");
                Intent helpIntent = new Intent(PageSetting.this, PageIntro.class);
                // Type 2 makes PageIntro show its help form with a title bar instead of the start
                // button.
                helpIntent.putExtra("page_type", 2);
                startActivity(helpIntent);
                break;
            case R.id.page_setting_buy:
                AnalyticsTracker.trackEvent(PageSetting.this, "setting", "buy");
                Utils.openUrl(PageSetting.this, "http://store.example/item");
                break;
            case R.id.page_setting_about:
                AnalyticsTracker.trackEvent(PageSetting.this, "setting", "about");
                Intent aboutIntent = new Intent(PageSetting.this, PageAbout.class);
                startActivity(aboutIntent);
                break;
            }
        }
    };

    /**
     * Below API 18 it only shows a toast. When already bound, a confirmation dialog must be
     * accepted first; otherwise binding starts at once. Both paths that open PageBind send the
     * REBIND_LIGHT start broadcast first and use request code 100, which onActivityResult matches.
     */
    private void startBind() {
        
        if (!Utils.isApi18OrLater()) {
            showToast(R.string.ble_not_supported);
        }
        else if (isBound) {
            DialogTxt dlg = new DialogTxt(this, R.style.Time_Theme_dialog);
            dlg.setMessageResId(R.string.setting_unbind_confirm_message);
            dlg.setButtonListener(new DialogTxt.ButtonListener() {
                
                @Override
                public void onConfirm() {
                    
                    AnalyticsTracker.trackEvent(PageSetting.this, "setting", "rebind");
                    BroadcastSender.send(PageSetting.this, "com.yy.bluetooth.le.wakeuplight.intent.action.REBIND_LIGHT", "state", "start");
                    Intent intent = new Intent(PageSetting.this, PageBind.class);
                    startActivityForResult(intent, 100);
                }
                
                // Cancelling keeps the current binding and sends no broadcast.
                @Override
                public void onCancel() {
                    
                }
            });
            dlg.show();
        }
        else {
            BroadcastSender.send(this, "com.yy.bluetooth.le.wakeuplight.intent.action.REBIND_LIGHT", "state", "start");
            Intent intent = new Intent(PageSetting.this, PageBind.class);
            startActivityForResult(intent, 100);
        }
    }

    private void showAutoCloseDialog() {
        // The dialog is seeded with the stored auto-close flag, and any change is left to the
        // dialog itself.
        DialogAutoCloseLight dlg = new DialogAutoCloseLight(this, R.style.Time_Theme_dialog, SettingsPrefs.isAutoCloseLight());
        dlg.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the PageBind request is handled. Any non-OK result, including leaving PageBind with
        // back, marks the row unbound, even when a device was bound before the attempt.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // The stop broadcast carries bind yes or no so receivers learn the outcome; the
                // row title text is not changed here.
                BroadcastSender.send(this, "com.yy.bluetooth.le.wakeuplight.intent.action.REBIND_LIGHT", "state", "stop", "bind", "yes");
                bindStateText.setText(R.string.bind_banded);
                isBound = true;
                bindAlertImage.setVisibility(View.GONE);
            }
            else {
                BroadcastSender.send(this, "com.yy.bluetooth.le.wakeuplight.intent.action.REBIND_LIGHT", "state", "stop", "bind", "no");
                bindStateText.setText(R.string.bind_no_band);
                isBound = false;
                if (!hasValidCoupon) {
                    bindAlertImage.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
