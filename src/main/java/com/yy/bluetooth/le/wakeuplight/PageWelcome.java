/*
 * Shows a welcome screen for 1.5 seconds, then opens the intro on the first launch or the home
 * page after that, and finishes itself. The guide-shown preference is set right after the intro
 * starts, so every later launch goes straight to home. The delayed callback does nothing if the
 * activity is already finishing.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;

public class PageWelcome extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_welcome);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					openNextPage();
				}
			}

		}, 1500);
        AppSession.getInstance().setHasHandlerPiracy(false);
	}
	
	private void openNextPage() {
		if (SettingsPrefs.isWelcomeGuideShown()) {
			openHome();
		} else {
			openIntro();
			SettingsPrefs.setWelcomeGuideShown(true);
		}
		finish();
	}
	
	private void openHome() {
		Intent page = new Intent(this, PageHome.class);
		startActivity(page);
	}

	private void openIntro() {
		Intent page = new Intent(this, PageIntro.class);
		page.putExtra("page_type", 1);
		startActivity(page);
	}
}
