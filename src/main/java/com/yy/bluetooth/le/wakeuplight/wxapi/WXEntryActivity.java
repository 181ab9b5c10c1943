/*
 * Reads a result code from the launching intent, reports a mapped code through AppSession and
 * finishes without showing anything.
 */
package com.yy.bluetooth.le.wakeuplight.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.yy.bluetooth.le.wakeuplight.common.AppSession;

/**
 * 微信分享结果的回调页面: 把结果交给 AppSession, 然后关闭
 */
public class WXEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 微信返回的结果: 0 成功, -2 用户取消, 其他为失败
		int errCode = getIntent().getIntExtra("_wxapi_baseresp_errcode", -1);
		// Success (0) becomes 1 and cancel (-2) becomes 3. Anything else becomes 2, including a
		// missing extra, which is read as -1.
		AppSession.getInstance().notifyCallback(errCode == 0 ? 1 : (errCode == -2 ? 3 : 2));
		finish();
	}
}
