/*
 * Walks the user through a three-step discount flow for one Device: an intro showing the model and
 * reward, a contact form, and a coupon result. The step field and the single action button drive
 * it: each click acts according to step, and only one of the three panels is visible at a time.
 * setDevice must be called before the view is created, since onCreateView reads the device.
 * Submitting the form sends phone, name and device type to the coupon API; a parsed coupon is
 * saved to the database, handed to the hosting PageHome and shown in the result panel.
 */
package com.yy.bluetooth.le.wakeuplight.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.bluetooth.le.wakeuplight.PageHome;
import com.yy.bluetooth.le.wakeuplight.PageIntro;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.api.APIConfig;
import com.yy.bluetooth.le.wakeuplight.api.ApiCallback;
import com.yy.bluetooth.le.wakeuplight.api.ApiClient;
import com.yy.bluetooth.le.wakeuplight.api.ResponseParser;
import com.yy.bluetooth.le.wakeuplight.api.JsonUtil;
import com.yy.bluetooth.le.wakeuplight.api.RequestParams;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.Coupon;
import com.yy.bluetooth.le.wakeuplight.model.Device;
import com.yy.bluetooth.le.wakeuplight.model.ResponseResult;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LocalDateUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

import java.util.Date;

import org.json.JSONObject;

/**
 * The hosting activity must be a PageHome, because getActivity() is cast to it to call showCoupon
 * and setGettingCoupon.
 */
public class DiscountFragment extends BaseFragment {

    private View introView;
    private TextView modelText;
    private TextView descText;
    private TextView rewardText;
    private View contactView;
    private EditText phoneInput;
    private EditText nameInput;
    private View resultView;
    private TextView couponText;
    private TextView priceText;
    private TextView dateText;
    private TextView tipText;
    private TextView actionButton;
    private View lightIntroView;
    private TextView lightIntroText;

    /**
     * Set through setDevice; its model, modelAlias, type and discount fill the intro, and its type
     * is sent to the API as discountType.
     */
    private Device device;

    // 1: intro, 2: contact form, 3: coupon result
    private int step = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_discount, null);

        introView = view.findViewById(R.id.frag_discount_intro);
        modelText = (TextView) view.findViewById(R.id.frag_discount_intro_model);
        descText = (TextView) view.findViewById(R.id.frag_discount_intro_desc);
        rewardText = (TextView) view.findViewById(R.id.frag_discount_intro_reward);

        contactView = view.findViewById(R.id.frag_discount_contact);
        phoneInput = (EditText) view.findViewById(R.id.frag_discount_contact_phone);
        nameInput = (EditText) view.findViewById(R.id.frag_discount_contact_name);

        resultView = view.findViewById(R.id.frag_discount_result);
        couponText = (TextView) view.findViewById(R.id.frag_discount_result_coupon);
        priceText = (TextView) view.findViewById(R.id.frag_discount_result_price);
        dateText = (TextView) view.findViewById(R.id.frag_discount_result_date);
        tipText = (TextView) view.findViewById(R.id.frag_discount_result_tip);

        actionButton = (TextView) view.findViewById(R.id.frag_discount_btn);
        actionButton.setOnClickListener(clickListener);

        lightIntroView = view.findViewById(R.id.frag_discount_light_intro);
        lightIntroView.setOnClickListener(clickListener);

        lightIntroText = (TextView) view.findViewById(R.id.frag_discount_light_inro_txt);
        lightIntroText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        lightIntroText.getPaint().setAntiAlias(true);

        // The panels are always reset to the intro here, while step is reset only in setDevice, so
        // the two stay in line only if setDevice runs before each new view.
        introView.setVisibility(View.VISIBLE);
        contactView.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);

        // A non-empty modelAlias replaces the model name in both the title and the description.
        String model = device.model;
        if(!TextUtils.isEmpty(device.modelAlias)) {
            model = device.modelAlias;
        }
        modelText.setText(model);

        String desc = "";
        // The description font shrinks with the model length so long names fit: for TYPE_FIRST a
        // 16-character name gets 13sp, 13 to 15 characters get 15sp, and 12 or fewer keep the
        // layout size. A type matching neither case leaves desc empty.
        switch(device.type) {
            case Device.TYPE_FIRST:
                desc = getString(R.string.discount_intro_desc_first, model);
                if(model.length() > 15) {
                    descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                } else if(model.length() > 12) {
                    descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
                break;
            // TYPE_MOST uses lower thresholds: more than 11 characters gives 13sp and 9 to 11
            // gives 15sp.
            case Device.TYPE_MOST:
                desc = getString(R.string.discount_intro_desc_most, model);
                if(model.length() > 11) {
                    descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                } else if(model.length() > 8) {
                    descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
                break;
        }
        descText.setText(desc);
        rewardText.setText(getString(R.string.discount_intro_reward, device.discount));
        actionButton.setText(R.string.discount_receive);
        // Setting any listener makes the root clickable, so taps on empty areas are consumed by
        // this view instead of reaching views beneath it.
        view.setOnClickListener(null);
        return view;
    }

    /**
     * Resets step to 1 so a reused fragment starts the flow again; the panel visibility is reset
     * separately in onCreateView.
     */
    public void setDevice(Device device) {
        this.device = device;
        step = 1;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The action button's meaning depends on step: 1 opens the form, 2 validates and
            // requests the coupon, 3 opens the purchase page. Each branch logs an analytics event
            // before acting.
            switch(v.getId()) {
                case R.id.frag_discount_btn:
                    if(step == 1) {
                        AnalyticsTracker.trackEvent(getActivity(), "dlg_discount", "to_contact");
                        showContactStep();
                    } else if(step == 2) {
                        AnalyticsTracker.trackEvent(getActivity(), "dlg_discount", "to_coupon");
                        submitContact();
                    } else if(step == 3) {
                        AnalyticsTracker.trackEvent(getActivity(), "dlg_discount", "to_buy");
                        openPurchasePage();
                    }
                    break;
                case R.id.frag_discount_light_intro:
                    AnalyticsTracker.trackEvent(getActivity(), "dlg_discount", "to_intro");
                    Intent page = new Intent(getActivity(), PageIntro.class);
                    page.putExtra("page_type", 2);
                    startActivity(page);
                    break;
            }
        }
    };

    private void showContactStep() {
        step = 2;
        introView.setVisibility(View.GONE);
        contactView.setVisibility(View.VISIBLE);
        resultView.setVisibility(View.GONE);
        actionButton.setText(R.string.discount_next_step);

        // The inputs are cleared every time the form is entered, so returning to it never prefills
        // the previous phone or name.
        phoneInput.setText("");
        nameInput.setText("");
    }

    private void submitContact() {
        String phone = phoneInput.getText().toString();
        // Only the length is checked: an empty field shows the empty-phone toast, any other length
        // than 11 (for example 10 characters) shows the format toast, and the name may be empty.
        if(TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), R.string.discount_phone_empty, Toast.LENGTH_SHORT).show();
        } else if(phone.length() != 11) {
            Toast.makeText(getActivity(), R.string.discount_phone_error, Toast.LENGTH_SHORT).show();
        } else {
            String name = nameInput.getText().toString();
            requestCoupon(phone, name);
        }
    }

    /**
     * Reached from the API callback once a coupon is parsed; it notifies PageHome first, then
     * moves to step 3, where the button leads to the purchase page.
     */
    private void showCoupon(Coupon coupon) {
        ((PageHome)getActivity()).showCoupon(coupon);
        step = 3;
        introView.setVisibility(View.GONE);
        contactView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.discount_use_now);

        couponText.setText(getString(R.string.discount_result_code, coupon.code));
        priceText.setText(String.valueOf(coupon.discount));

        // Start and end times are passed to Date as epoch milliseconds and shown as two yyyy.MM.dd
        // dates joined by a double dash.
        String stime = LocalDateUtils.formatDate(new Date(coupon.startTime), "yyyy.MM.dd");
        String etime = LocalDateUtils.formatDate(new Date(coupon.endTime), "yyyy.MM.dd");

        dateText.setText(stime + "——" + etime);
        tipText.setText(getString(R.string.discount_result_intro, coupon.discount));
        lightIntroView.setVisibility(View.VISIBLE);
    }

    private void openPurchasePage() {
        Utils.openUrl(getActivity(), "http://shop.example/item");
    }

    /**
     * Marks PageHome as busy fetching and shows a progress dialog; both are undone in either
     * callback. The request carries the common parameters plus phone, name and the device type as
     * discountType.
     */
    private void requestCoupon(String phone, String name) {
        ((PageHome)getActivity()).setGettingCoupon(true);
        showProgress(getString(R.string.discount_loading));

        RequestParams param = Utils.buildCommonParams();
        param.put("phone", phone);
        param.put("name", name);
        param.put("discountType", device.type);

        ApiClient.getInstance().request(APIConfig.API.GetCoupon, param, couponCallback);
    }

    private ApiCallback couponCallback = new ApiCallback() {

        @Override
        public void onSuccess(JSONObject content, RequestParams params) {

            // getActivity() returns null once the fragment is detached, so the busy flag is
            // cleared only while still attached; the progress is hidden either way.
            if(getActivity() != null) {
                ((PageHome)getActivity()).setGettingCoupon(false);
            }
            hideProgress();
            ResponseResult result = Utils.parseResponse(content);

            // A success response must carry a "coupon" object; if it parses to null, the failure
            // toast is shown. The coupon is saved even when the fragment has been detached, but
            // displayed only while attached.
            if(result.isSuccess()){
                JSONObject cjson = JsonUtil.getJSONObject(result.getJsonData(), "coupon");
                Coupon coupon = ResponseParser.parseCoupon(cjson);
                if(coupon != null) {
                    DatabaseManager.getInstance().saveCoupon(coupon);
                    if(getActivity() != null) {
                        showCoupon(coupon);
                    }
                } else {
                    showToast(R.string.discount_get_coupon_fail);
                }
            } else if(result.isApkPiracy()) {
                // The alert appears at most once while the AppSession flag stays set, because the
                // flag is set before showing it; no toast is shown on this path.
                if(!AppSession.getInstance().hasHandlerPiracy()) {
                    AppSession.getInstance().setHasHandlerPiracy(true);
                    Utils.showPiracyAlert(getActivity());
                }
            } else {
                showToast(R.string.discount_get_coupon_fail);
            }
        }

        @Override
        public void onFailure(int status) {
            // The status code is not inspected: every failure clears the busy flag, hides the
            // progress and shows the same toast.
            if(getActivity() != null) {
                ((PageHome)getActivity()).setGettingCoupon(false);
            }
            hideProgress();
            showToast(R.string.discount_get_coupon_fail);
        }
    };

}
