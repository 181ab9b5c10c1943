/*
 * Gives fragments shared helpers: short toasts shown through the application instance, and one
 * progress dialog that is created lazily and then reused. It also reports analytics page start and
 * end on each resume and pause, using the concrete subclass's simple name as the page key.
 */
package com.yy.bluetooth.le.wakeuplight.fragment;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.yy.bluetooth.le.wakeuplight.LightApplication;

/**
 * 基本Fragment和基本方法
 *
 */
public abstract class BaseFragment extends Fragment {
    private ProgressDialog pd;
    
    protected void showToast(int resId) {
        Toast.makeText(LightApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String content) {
        Toast.makeText(LightApplication.getInstance(), content, Toast.LENGTH_SHORT).show();
    }
    
    protected void showProgress(String msg) {
        // The dialog is built only on the first call and needs an attached activity; later calls
        // just replace the message and show it again.
        if (pd == null){
            pd = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
            pd.setIndeterminate(true);
            pd.setCancelable(true);
        }
        pd.setMessage(msg);
        pd.show();
    }
    
    protected void hideProgress() {
        // Safe to call before any showProgress call, because a null or already hidden dialog is
        // skipped.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
    
    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }
    
    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }
}
