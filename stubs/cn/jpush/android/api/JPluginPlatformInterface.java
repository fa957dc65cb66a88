package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush Android SDK's vendor-channel plugin (not served): logs what it is given.
 */
public class JPluginPlatformInterface {
    private static final String TAG = "JPluginPlatformInterface";

    public JPluginPlatformInterface(Context context) {
        Log.i(TAG, "created for " + context.getPackageName());
    }

    public void onStart(Context context) {
        Log.i(TAG, "onStart " + context.getPackageName());
    }
}
