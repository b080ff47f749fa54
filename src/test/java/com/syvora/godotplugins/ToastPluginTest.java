/*
 * Checks ToastPlugin's calls by what they leave behind: the entries added to godot.signals as
 * "name[args]", the latest Robolectric toast and the latest dialog. The TapTap account used by
 * login() comes from the tapsdk.user.* system properties, which initAndLogin() sets and signOut()
 * clears after every test. Several assertions read the signal list by position, so they depend on
 * call order, with initTapTap always coming first. The manifest test goes through
 * GodotHostExample.loadPlugins, so it checks the plugin as the host finds it.
 */
package com.syvora.godotplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastPluginTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Activity, Godot and
     * empty signal list.
     */
    private final Godot godot = new Godot(Robolectric.buildActivity(Activity.class).setup().get());
    private final ToastPlugin plugin = new ToastPlugin(godot);

    @After
    public void signOut() {
        // System properties outlive a test. Clearing them keeps a signed-in account from reaching
        // tests that expect none, such as failuresAreReported.
        System.clearProperty("tapsdk.user.id");
        System.clearProperty("tapsdk.user.nickname");
    }

    private void initAndLogin() {
        // TDSUser.loginWithTapTap reads the account from these properties during the call, so they
        // must be set before login().
        System.setProperty("tapsdk.user.id", "42");
        System.setProperty("tapsdk.user.nickname", "Ann");
        plugin.initTapTap("cid", "token", "https://example.invalid");
        plugin.login();
    }

    @Test
    public void hostFindsPluginThroughManifest() throws Exception {
        List<GodotPlugin> plugins = GodotHostExample.loadPlugins(godot);
        // The test app's manifest is expected to register exactly one plugin.
        assertEquals(1, plugins.size());
        assertTrue(plugins.get(0) instanceof ToastPlugin);
        assertEquals("ToastPlugin", plugins.get(0).getPluginName());
        Set<String> names = new TreeSet<>();
        for (SignalInfo signal : plugins.get(0).getPluginSignals()) {
            // Every declared signal takes exactly one String, because GodotPlugin.emitSignal drops
            // any signal whose arguments do not match its declared types.
            assertEquals(List.of(String.class), List.of(signal.getParamTypes()));
            names.add(signal.getName());
        }
        assertEquals(Set.of("initTapTapSDK", "login_result", "antiAddiction_result", "achievement_result",
            "achievementUpdate_result"), names);
    }

    @Test
    public void showToast() {
        plugin.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initTapTapEmitsFinished() {
        plugin.initTapTap("cid", "token", "https://example.invalid");
        // The list must equal this exactly: initTapTap emits no other signal.
        assertEquals(List.of("initTapTapSDK[finished]"), godot.signals);
    }

    @Test
    public void loginReportsUserAndStartsAchievements() {
        initAndLogin();
        assertEquals("succeed to login with Taptap.", ShadowToast.getTextOfLatestToast());
        // The user id and nickname from the properties appear joined by '#'. The third signal
        // shows that a successful login also starts the achievement data.
        assertEquals(List.of("initTapTapSDK[finished]", "login_result[success#42#Ann]", "achievement_result[success]"),
            godot.signals);
    }

    @Test
    public void antiAddictionSucceedsForUser() {
        plugin.initTapTap("cid", "token", "https://example.invalid");
        plugin.antiAddiction("42");
        // Index 1 follows the initTapTapSDK signal at index 0.
        assertEquals("antiAddiction_result[success]", godot.signals.get(1));
    }

    @Test
    public void reachAchievementAndShowPage() {
        initAndLogin();
        plugin.reachAchievement("first_win");
        // Index 3 follows init, login and achievement_result, which initAndLogin() leaves at
        // indices 0 to 2.
        assertEquals("achievementUpdate_result[success]", godot.signals.get(3));
        plugin.showAllAchievement();
        // The achievement page lists the reached ids one per line, so its message contains the id
        // reached above.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("first_win"));
    }

    @Test
    public void failuresAreReported() {
        plugin.initTapTap("cid", "token", "https://example.invalid");
        plugin.login();
        // With tapsdk.user.id cleared by signOut(), the sign-in error message is what the toast
        // shows.
        assertEquals("no TapTap account given (tapsdk.user.id)", ShadowToast.getTextOfLatestToast());
        plugin.antiAddiction("");
        plugin.reachAchievement("");
        // No achievement_result appears, because achievements are started only after a successful
        // login. Empty user and achievement ids each produce a failure signal.
        assertEquals(List.of("initTapTapSDK[finished]", "login_result[failure]", "antiAddiction_result[failure]",
            "achievementUpdate_result[failure]"), godot.signals);
    }

    @Test
    public void everyCallDoesNothingWithoutActivity() {
        // A null Activity stands for a plugin that is not attached. Every call below must return
        // with no signal, toast or dialog, even with an account set.
        Godot noActivity = new Godot(null);
        ToastPlugin detached = new ToastPlugin(noActivity);
        System.setProperty("tapsdk.user.id", "42");
        detached.showToast("hello");
        detached.initTapTap("cid", "token", "https://example.invalid");
        detached.login();
        detached.antiAddiction("42");
        detached.reachAchievement("first_win");
        detached.showAllAchievement();
        assertEquals(List.of(), noActivity.signals);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
