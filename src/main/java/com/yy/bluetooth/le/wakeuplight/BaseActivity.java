/*
 * Base for the app's activities: short toasts from a resource id or a string, one indeterminate
 * progress dialog built lazily and reused across calls, and analytics page tracking in onResume
 * and onPause. Pages are tracked under each subclass's own simple class name.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

/**
 * 基本Activity：提示、进度框和页面统计
 *
 */
public class BaseActivity extends Activity {
	private ProgressDialog pd;

	protected void showToast(int resId) {
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
	}

	protected void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	protected void showProgressDialog(String msg) {
		// Built once per activity and reused, so later calls only change the message; the user can
		// cancel it with back.
		if (pd == null) {
			pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
		}
		pd.setMessage(msg);
		pd.show();
	}

	protected void dismissProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}
}
