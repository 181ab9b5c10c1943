package com.yy.bluetooth.le.wakeuplight;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part: a phone's ActivityManager hands back its running services as an ArrayList
 * (LightApplication casts it so); Robolectric's hands back another list.
 */
@Implements(ActivityManager.class)
public class PhoneActivityManager extends ShadowActivityManager {

    @Implementation
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        // Copying into an ArrayList keeps Robolectric's services and their order; only the list's
        // class changes.
        return new ArrayList<>(super.getRunningServices(maxNum));
    }
}
