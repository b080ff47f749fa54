// Stand-in for the TapTap SDK (its services cannot be reached here): anti-addiction start-up. The player may play
// (code 500) when init had a client id and startup is given a user id; otherwise code 1001.
package com.tapsdk.antiaddictionui;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.antiaddiction.Config;

import java.util.Collections;

public final class AntiAddictionUIKit {
    private static Config config;
    private static AntiAddictionUICallback callback;

    private AntiAddictionUIKit() {}

    public static void init(Activity activity, Config config, AntiAddictionUICallback callback) {
        AntiAddictionUIKit.config = config;
        AntiAddictionUIKit.callback = callback;
    }

    public static void startup(Activity activity, String userId) {
        boolean ok = config != null && !TextUtils.isEmpty(config.clientId) && !TextUtils.isEmpty(userId);
        callback.onCallback(ok ? 500 : 1001, Collections.singletonMap("userId", userId));
    }
}
