// Stand-in for the TapTap SDK (its services cannot be reached here): TapTap sign-in. The account that a person
// would sign in with is given from outside, as the system properties tapsdk.user.id,
// tapsdk.user.nickname and (optional) tapsdk.user.avatar.
package com.tapsdk.bootstrap.account;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.TapBootstrap;
import com.tapsdk.bootstrap.exceptions.TapError;

import java.util.HashMap;
import java.util.Map;

public class TDSUser {
    private static TDSUser current;

    private final String objectId;
    private final Map<String, Object> fields = new HashMap<>();

    private TDSUser(String objectId) {
        this.objectId = objectId;
    }

    public static TDSUser currentUser() {
        return current;
    }

    public String getObjectId() {
        return objectId;
    }

    public Object get(String key) {
        return fields.get(key);
    }

    public static void loginWithTapTap(Activity activity, Callback<TDSUser> callback, String... permissions) {
        String id = System.getProperty("tapsdk.user.id");
        if (TapBootstrap.getConfig() == null || TextUtils.isEmpty(TapBootstrap.getConfig().clientId)) {
            callback.onFail(new TapError("TapBootstrap is not initialised with a client id"));
        } else if (TextUtils.isEmpty(id)) {
            callback.onFail(new TapError("no TapTap account given (tapsdk.user.id)"));
        } else {
            TDSUser user = new TDSUser(id);
            user.fields.put("nickname", System.getProperty("tapsdk.user.nickname"));
            user.fields.put("avatar", System.getProperty("tapsdk.user.avatar"));
            current = user;
            callback.onSuccess(user);
        }
    }
}
