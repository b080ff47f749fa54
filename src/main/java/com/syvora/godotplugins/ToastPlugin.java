/*
 * Exposes a Godot Android plugin whose script-callable methods show a toast and drive the TapTap
 * SDK: setup, login, anti-addiction checks and achievements. Each call captures the host activity,
 * does nothing if it is null, and posts its work to the Android UI thread. Results return to Godot
 * later as one-string signals fired from SDK callbacks. Most of those callbacks are registered in
 * initTapTap, so login, antiAddiction and the achievement calls report through handlers that exist
 * only after initTapTap has run.
 */
package com.syvora.godotplugins;

import android.app.Activity;
import android.widget.Toast;

import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.TapBootstrap;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.bootstrap.exceptions.TapError;
import com.tds.achievement.AchievementCallback;
import com.tds.achievement.AchievementException;
import com.tds.achievement.TapAchievement;
import com.tds.achievement.TapAchievementBean;
import com.tds.common.entities.TapConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class ToastPlugin extends GodotPlugin {

    public ToastPlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "ToastPlugin";
    }

    @UsedByGodot
    public void showToast(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            // Godot calls plugin methods on its own thread, while a Toast must be created on the
            // UI thread, hence the post.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Every name passed to emitSignal below must be registered here with a matching argument
        // type; each signal carries one String.
        Set<SignalInfo> signals = new HashSet<>();

        signals.add(new SignalInfo("initTapTapSDK", String.class));
        signals.add(new SignalInfo("login_result", String.class));
        signals.add(new SignalInfo("antiAddiction_result", String.class));
        signals.add(new SignalInfo("achievement_result", String.class));
        signals.add(new SignalInfo("achievementUpdate_result", String.class));

        return signals;
    }

    @UsedByGodot
    public void initTapTap(String clientId, String clientToken, String serverUrl) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                TapConfig tapConfig = new TapConfig.Builder()
                    .withAppContext(activity)
                    .withClientId(clientId)
                    .withClientToken(clientToken)
                    .withServerUrl(serverUrl)
                    .withRegionType(0)
                    .build();
                TapBootstrap.init(activity, tapConfig);
                Config config = new Config.Builder()
                    .withClientId(clientId)
                    .enableTapLogin(true)
                    .showSwitchAccount(false)
                    .build();

                // Result code 500 maps to "success" and every other code to "failure"; the map
                // argument is not read.
                AntiAddictionUIKit.init(activity, config, new AntiAddictionUICallback() {
                    @Override
                    public void onCallback(int code, Map<String, Object> map) {
                        if (code == 500)
                            emitSignal("antiAddiction_result", "success");
                        else
                            emitSignal("antiAddiction_result", "failure");
                    }
                });

                TapAchievement.registerCallback(new AchievementCallback() {
                    @Override
                    public void onAchievementSDKInitSuccess() {
                        emitSignal("achievement_result", "success");
                    }

                    @Override
                    public void onAchievementSDKInitFail(AchievementException e) {
                        emitSignal("achievement_result", "failure");
                    }

                    @Override
                    public void onAchievementStatusUpdate(TapAchievementBean tapAchievementBean, AchievementException e) {
                        // An error takes precedence over a bean, and when both are null no signal
                        // is emitted.
                        if (e != null)
                            emitSignal("achievementUpdate_result", "failure");
                        else if (tapAchievementBean != null)
                            emitSignal("achievementUpdate_result", "success");
                    }
                });

                // Emitted as soon as the setup calls return, so it does not report their outcome;
                // antiAddiction_result and achievement_result do that.
                emitSignal("initTapTapSDK", "finished");
            });
        }
    }

    @UsedByGodot
    public void login() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // "public_profile" is the permission scope requested for the login.
                TDSUser.loginWithTapTap(activity, new Callback<TDSUser>() {
                    @Override
                    public void onSuccess(TDSUser user) {
                        Toast.makeText(activity, "succeed to login with Taptap.", Toast.LENGTH_SHORT).show();
                        String userId = user.getObjectId();
                        String userAvatar = (String)user.get("avatar");
                        String userName = (String)user.get("nickname");
                        // Payload is "success#<objectId>#<nickname>", e.g. "success#u42#Ann";
                        // splitting on '#' yields three fields only if neither value contains '#'.
                        emitSignal("login_result", "success#" + userId + "#" + userName);
                        // Loads achievement data for the signed-in user; its results reach Godot
                        // through the AchievementCallback registered in initTapTap.
                        TapAchievement.initData();
                    }

                    @Override
                    public void onFail(TapError error) {
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                        emitSignal("login_result", "failure");
                    }
                }, "public_profile");
            });
        }
    }

    @UsedByGodot
    public void antiAddiction(String uId) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The outcome is reported as antiAddiction_result through the
                // AntiAddictionUICallback set in initTapTap.
                AntiAddictionUIKit.startup(activity, uId);
            });
        }
    }

    @UsedByGodot
    public void showAllAchievement() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Opens the SDK's achievement page; nothing is reported back to Godot.
                TapAchievement.showAchievementPage();
            });
        }
    }

    @UsedByGodot
    public void reachAchievement(String id) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // No signal comes from this call directly; status changes arrive through
                // onAchievementStatusUpdate as achievementUpdate_result.
                TapAchievement.reach(id);
            });
        }
    }
}
