package com.obmenia.newphone.start;

import android.app.Activity;
import android.provider.Settings;

/**
 * MyApplication as Robolectric hosts it. A device has an ANDROID_ID, which Robolectric leaves
 * unset; and Robolectric calls onTerminate after every test, which a device never does, where
 * the app's own onTerminate ends the process: here it only finishes the activities.
 */
public class HostedApplication extends MyApplication {
    public static final String DEVICE = "robolectric-device";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        if (getActivities() == null) return;
        for (Activity activity : getActivities()) {
            activity.finish();
        }
    }
}
