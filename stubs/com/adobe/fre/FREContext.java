package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the Adobe AIR runtime's Java API (the host, not served): the extension context.
 * The host attaches the AIR application's activity and the receiver of status events.
 */
public abstract class FREContext {
    private Activity activity;
    private BiConsumer<String, String> statusEvents;

    public void attach(Activity activity, BiConsumer<String, String> statusEvents) {
        this.activity = activity;
        this.statusEvents = statusEvents;
    }

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        statusEvents.accept(code, level);
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();
}
