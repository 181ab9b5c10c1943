/*
 * Shows an about screen with the app version and four underlined entries. Tapping the weibo,
 * weixin or contact entry copies an account string to the clipboard and shows an informational
 * dialog. Tapping the website entry opens a web page. Each tap also logs an analytics event before
 * acting.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

public class PageAbout extends BaseActivity {
    private View backButton;
    private TextView versionText;
    private TextView weiboText;
    private TextView weixinText;
    private TextView websiteText;
    private TextView contractText;
    
    /**
     * A single listener serves all clickable views and dispatches on the view id. Each entry logs
     * its analytics event first, then copies, opens, or finishes.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.page_about_back:
                finish();
                break;
            case R.id.page_about_weibo:
            	AnalyticsTracker.trackEvent(PageAbout.this, "about_copy", "weibo");
                showCopyDialog(getString(R.string.about_weibo_name), 1);
                break;
            case R.id.page_about_weixin:
            	AnalyticsTracker.trackEvent(PageAbout.this, "about_copy", "weixin");
                // Type 2 selects the non-weibo message in showCopyDialog, and the contact entry
                // below reuses that same type.
                showCopyDialog(getString(R.string.about_weixin_name), 2);
                break;
            case R.id.page_about_website:
            	AnalyticsTracker.trackEvent(PageAbout.this, "about_copy", "website");
            	// The action is reported before the browser is opened, so it is recorded even
            	// though the user then leaves this screen.
            	Utils.reportAction(2, "to_website", "");
                Utils.openUrl(PageAbout.this, "http://www.lightvendor.example");
                break;
            case R.id.page_about_contract:
            	AnalyticsTracker.trackEvent(PageAbout.this, "about_copy", "clientservice");
            	showCopyDialog(getString(R.string.about_contract_us_account), 2);
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.reportAction(1, "about", "");
        setContentView(R.layout.page_about);
        
        backButton = findViewById(R.id.page_about_back);
        
        versionText = (TextView) findViewById(R.id.page_about_version);
        
        weiboText = (TextView) findViewById(R.id.page_about_weibo);
        weixinText = (TextView) findViewById(R.id.page_about_weixin);
        websiteText = (TextView) findViewById(R.id.page_about_website);
        contractText = (TextView) findViewById(R.id.page_about_contract);
        
        backButton.setOnClickListener(clickListener);
        // setFlags replaces every paint flag with underline alone. Anti-aliasing must therefore be
        // turned back on afterwards; reversing these two calls would lose it.
        weiboText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        weiboText.getPaint().setAntiAlias(true);
        weiboText.setOnClickListener(clickListener);
        weixinText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        weixinText.getPaint().setAntiAlias(true);
        weixinText.setOnClickListener(clickListener);
        websiteText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        websiteText.getPaint().setAntiAlias(true);
        websiteText.setOnClickListener(clickListener);
        contractText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contractText.getPaint().setAntiAlias(true);
        contractText.setOnClickListener(clickListener);
        
        // The version name comes from AppSession, which LightApplication.loadAppInfo fills at
        // startup. It is formatted into the about_version string resource.
        String versionName = AppSession.getInstance().getAppVersion();
        versionText.setText(getString(R.string.about_version, versionName));
    }
    
    /**
     * Copies the account to the clipboard before showing the dialog. Type 1 picks the weibo
     * message and any other value picks the weixin message. The dialog's tap listener does
     * nothing, so the dialog only informs the user.
     */
    private void showCopyDialog(String account, int type) {
    	String msg;
    	if (type == 1) {
			msg = getString(R.string.about_copy_account_weibo);
		} else {
			msg = getString(R.string.about_copy_account_weixin);
		}
    	Utils.copyToClipboard(account);
    	DialogTxt dlg = new DialogTxt(PageAbout.this, R.style.Time_Theme_dialog);
        dlg.setMessage(msg);
        dlg.setTapListener(new DialogTxt.TapListener() {
            @Override
            public void onTap() {
                
            }
        });
        dlg.show();
    }
}
