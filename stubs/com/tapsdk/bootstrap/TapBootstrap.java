// Stand-in for the TapTap SDK (its services cannot be reached here): keeps the config and the activity of init.
package com.tapsdk.bootstrap;

import android.app.Activity;

import com.tds.common.entities.TapConfig;

public final class TapBootstrap {
    private static Activity activity;
    private static TapConfig config;

    private TapBootstrap() {}

    public static void init(Activity activity, TapConfig config) {
        TapBootstrap.activity = activity;
        TapBootstrap.config = config;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static TapConfig getConfig() {
        return config;
    }
}
