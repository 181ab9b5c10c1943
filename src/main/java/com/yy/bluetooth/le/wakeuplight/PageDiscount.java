/*
 * Shows one coupon passed in the launching Intent under "coupon": its code, discount, validity
 * range and, while it is still valid, the remaining days. The buttons close the page, open a shop
 * address through Utils.openUrl, or open PageIntro with page_type 2. The use and intro clicks each
 * log an analytics event.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.model.Coupon;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LocalDateUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

import java.util.Date;

public class PageDiscount extends BaseActivity {
	private View backButton, middleView, expireDayView, introButton;
	private TextView codeText, priceText, dateText, dayText, tipText, useText, introText;

	private Coupon coupon;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.page_discount_back:
					finish();
					break;
				case R.id.page_discount_use:
					AnalyticsTracker.trackEvent(PageDiscount.this, "page_discount", "use");
					Utils.openUrl(PageDiscount.this, "http://shop.example/coupon");
					break;
				case R.id.page_discount_light_intro:
					AnalyticsTracker.trackEvent(PageDiscount.this, "page_discount", "intro");
					Intent page = new Intent(PageDiscount.this, PageIntro.class);
					page.putExtra("page_type", 2);
					startActivity(page);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_discount);

		backButton = findViewById(R.id.page_discount_back);
		middleView = findViewById(R.id.page_discount_middle);
		expireDayView = findViewById(R.id.page_discount_expire_day);
		introButton = findViewById(R.id.page_discount_light_intro);
		codeText = (TextView) findViewById(R.id.page_discount_code);
		priceText = (TextView) findViewById(R.id.page_discount_price);
		dateText = (TextView) findViewById(R.id.page_discount_date);
		dayText = (TextView) findViewById(R.id.page_discount_day);
		tipText = (TextView) findViewById(R.id.page_discount_tip);
		useText = (TextView) findViewById(R.id.page_discount_use);
		introText = (TextView) findViewById(R.id.page_discount_light_intro_txt);

		backButton.setOnClickListener(clickListener);
		useText.setOnClickListener(clickListener);
		introButton.setOnClickListener(clickListener);

		AnalyticsTracker.trackEvent(this, "page_discount", "display");

		// A missing coupon closes the page before any view is filled in.
		coupon = (Coupon) getIntent().getExtras().getSerializable("coupon");
		if (coupon == null) {
			finish();
			return;
		}

		// The coupon code and the discount value are also formatted into string resources for the
		// code line and the tip text.
		codeText.setText(getString(R.string.discount_result_code, coupon.code));
		priceText.setText(String.valueOf(coupon.discount));
		// Start and end times are read as epoch milliseconds through Date(long), formatted as
		// year.month.day with dots, and joined by a double dash.
		String stime = LocalDateUtils.formatDate(new Date(coupon.startTime), "yyyy.MM.dd");
		String etime = LocalDateUtils.formatDate(new Date(coupon.endTime), "yyyy.MM.dd");
		dateText.setText(stime + "——" + etime);
		tipText.setText(getString(R.string.discount_result_intro, coupon.discount));

		// Expired coupons hide the remaining-days view and use the disabled background; otherwise
		// the view is shown and expiredDay fills dayText.
		if (coupon.isExpired) {
			expireDayView.setVisibility(View.GONE);
			middleView.setBackgroundResource(R.drawable.bg_discount_result_middle_disable);
		} else {
			expireDayView.setVisibility(View.VISIBLE);
			middleView.setBackgroundResource(R.drawable.bg_discount_result_middle);
			dayText.setText(String.valueOf(coupon.expiredDay));
		}

		// setFlags replaces every paint flag with underline alone, which removes anti-aliasing, so
		// the next line turns anti-aliasing back on.
		introText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		introText.getPaint().setAntiAlias(true);
	}
}
