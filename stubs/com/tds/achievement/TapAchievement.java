// Stand-in for the TapTap SDK (its services cannot be reached here): achievements of the signed-in user. Reached
// ids are kept in memory, and the achievement page is a plain dialog that lists them.
package com.tds.achievement;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.tapsdk.bootstrap.TapBootstrap;
import com.tapsdk.bootstrap.account.TDSUser;

import java.util.LinkedHashSet;
import java.util.Set;

public final class TapAchievement {
    private static final Set<String> reached = new LinkedHashSet<>();
    private static AchievementCallback callback;
    private static boolean ready;

    private TapAchievement() {}

    public static void registerCallback(AchievementCallback callback) {
        TapAchievement.callback = callback;
    }

    public static void initData() {
        ready = TDSUser.currentUser() != null;
        if (ready) {
            callback.onAchievementSDKInitSuccess();
        } else {
            callback.onAchievementSDKInitFail(new AchievementException("no user signed in"));
        }
    }

    public static void reach(String id) {
        if (!ready || TextUtils.isEmpty(id)) {
            callback.onAchievementStatusUpdate(null, new AchievementException(
                ready ? "no achievement id" : "achievement data not initialised"));
        } else {
            reached.add(id);
            callback.onAchievementStatusUpdate(new TapAchievementBean(id), null);
        }
    }

    public static void showAchievementPage() {
        new AlertDialog.Builder(TapBootstrap.getActivity())
            .setTitle("Achievements")
            .setMessage(reached.isEmpty() ? "none reached yet" : String.join("\n", reached))
            .show();
    }
}
