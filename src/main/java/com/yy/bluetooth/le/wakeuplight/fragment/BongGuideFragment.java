/*
 * Shows a guide page that waits for a BONG_GUIDE_TOUCH broadcast, registered in onCreate and
 * unregistered in onDestroy. The first broadcast starts BongAnimTask on the AppSession executor;
 * later broadcasts only rewrite the preference. The task blinks the image, then switches the tip.
 * When it finishes it shows the final tips and asks the hosting PageHome to clear guide mode. The
 * close button asks PageHome to hide this fragment, so the host activity must be a PageHome.
 */
package com.yy.bluetooth.le.wakeuplight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.yy.bluetooth.le.wakeuplight.PageHome;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;

/**
 * 玩转你的灯指引页
 * 
 *
 */
public class BongGuideFragment extends BaseFragment {

    private ImageView closeButton;
    private ImageView bongImage;
    private ImageView tipYesView;
    private ImageView tipShortYesView;
    private ImageView tipLongYesView;
    private ImageView tipView;
    
    /**
     * Ensures only the first touch broadcast starts the animation; it is reset only in onCreate,
     * so a new fragment instance can run it again.
     */
    private boolean touchHandled;

    private BongAnimTask animTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        touchHandled = false;
        getActivity().registerReceiver(touchReceiver, createFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment machinery attaches the returned view.
        View view = inflater.inflate(R.layout.frag_bong_guide, null);
        
        closeButton = (ImageView) view.findViewById(R.id.frag_bong_guide_close);
        bongImage = (ImageView) view.findViewById(R.id.frag_bong_guide_image);
        tipYesView = (ImageView) view.findViewById(R.id.frag_bong_guide_tip_yes);
        tipShortYesView = (ImageView) view.findViewById(R.id.frag_bong_guide_tip_short_yes);
        tipLongYesView = (ImageView) view.findViewById(R.id.frag_bong_guide_tip_long_yes);
        tipView = (ImageView) view.findViewById(R.id.frag_bong_guide_tip);
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((PageHome) getActivity()).hideBongGuideFragment();
            }
        });
        
        bongImage.setImageResource(R.drawable.icon_bong);

        // Initial state: only the touch prompt tip is visible, and the short and long tips stay
        // hidden until the animation ends.
        tipYesView.setVisibility(View.VISIBLE);
        tipShortYesView.setVisibility(View.GONE);
        tipLongYesView.setVisibility(View.GONE);
        tipView.setImageResource(R.drawable.icon_tip_touch_yes);
        
        // prevent the click stimulating event to dismiss this Fragment
        view.setOnClickListener(null);
        
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate; the animation is also cancelled so it will
        // not touch views of a destroyed fragment.
        getActivity().unregisterReceiver(touchReceiver);
        if (animTask != null && animTask.getStatus() != AsyncTask.Status.FINISHED) {
            animTask.cancel(true);
        }
    }

    private BroadcastReceiver touchReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_GUIDE_TOUCH")) {
                // The count is written on every matching broadcast, including repeats after the
                // animation has started.
                SettingsPrefs.setPopBongDialogCount(100);
                if (!touchHandled) {
                    touchHandled = true;
                    animTask = new BongAnimTask();
                    // Runs on the shared executor from AppSession rather than AsyncTask's default
                    // one.
                    animTask.executeOnExecutor(AppSession.getInstance().getExecutor());
                }
            }
        }
    };
    
    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_GUIDE_TOUCH");
        return filter;
    }

    private class BongAnimTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            // Hides the prompt before the first progress step so the blinking image stands alone.
            tipYesView.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
        }

        protected Void doInBackground(Void... data) {
            try {
                // Sixteen steps of 200 ms each, about 3.2 seconds in total: steps 0 to 7 blink the
                // image and steps 8 to 15 hold the tip.
                for (int i = 0; i < 16; i++) {
                    publishProgress(i);
                    Thread.sleep(200);
                }
            } catch (Exception e) {
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            int index = progress[0];
            // Trace: index 0 plain, 1 red, 2 plain and so on up to 7 red; from 8 on, the has-touch
            // tip is shown and set again on each step.
            if (index < 8) {
                if (index % 2 == 0) {
                    bongImage.setImageResource(R.drawable.icon_bong);
                } else {
                    bongImage.setImageResource(R.drawable.icon_bong_red);
                }
            } else {
                tipView.setVisibility(View.VISIBLE);
                tipView.setImageResource(R.drawable.icon_tip_has_touch);
            }
        }

        protected void onPostExecute(Void result) {
            // Restores the plain image, since the last blink step (7) left it red.
            bongImage.setImageResource(R.drawable.icon_bong);
            tipShortYesView.setVisibility(View.VISIBLE);
            tipLongYesView.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.VISIBLE);
            tipView.setImageResource(R.drawable.icon_tip_bong);
            ((PageHome) getActivity()).clearGuideMode();
        }
    }
}
