/*
 * Drives Godot plugins from a JUnit run under Robolectric. run() sets up a real Activity, hands it
 * to a Godot object, and gets its plugins from loadPlugins, which creates every class named in the
 * manifest's plugin meta-data. Each entry of the calls property is then matched by reflection to a
 * @UsedByGodot method of every plugin and invoked with its words as String arguments. Before each
 * call the toast count, the size of godot.signals and the latest dialog are recorded, so that
 * afterwards only what that call produced is printed. Output goes to standard out, and the test
 * asserts nothing.
 */
package com.syvora.godotplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does Godot's part and no more. It builds an Activity, gives it to the Godot stand-in,
 * creates each v1 plugin that the manifest names, then calls the @UsedByGodot methods given in
 * -Dcalls ("method arg arg; method ...") and prints each signal, toast and page shown.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    /**
     * Only meta-data keys that start with this prefix are plugin entries, and each such key's
     * string value must be the fully qualified name of a GodotPlugin subclass.
     */
    static final String PLUGIN_PREFIX = "org.godotengine.plugin.v1.";

    /** Creates the plugins that the manifest's meta-data registers, as Godot does. */
    static List<GodotPlugin> loadPlugins(Godot godot) throws Exception {
        Activity activity = godot.getActivity();
        // ApplicationInfo.metaData is null when the manifest declares no meta-data, and keySet()
        // below then throws NullPointerException.
        Bundle metaData = activity.getPackageManager()
            .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        List<GodotPlugin> plugins = new ArrayList<>();
        for (String key : metaData.keySet()) {
            if (key.startsWith(PLUGIN_PREFIX)) {
                // The class needs a public constructor taking a Godot. Without one, getConstructor
                // throws NoSuchMethodException; a class that is not a GodotPlugin fails the cast.
                // Either exception ends the test.
                plugins.add((GodotPlugin) Class.forName(metaData.getString(key))
                    .getConstructor(Godot.class).newInstance(godot));
            }
        }
        return plugins;
    }

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through create, start and resume, so plugins can show toasts
        // and dialogs on it.
        Godot godot = new Godot(Robolectric.buildActivity(Activity.class).setup().get());
        for (GodotPlugin plugin : loadPlugins(godot)) {
            // The names are sorted so that the printed list does not depend on the iteration order
            // of the returned Set.
            System.out.println("plugin " + plugin.getPluginName() + ", signals "
                + plugin.getPluginSignals().stream().map(SignalInfo::getName).sorted().toList());
            // Every call runs against every plugin. With no property, the default "" splits into a
            // single empty entry, which is skipped below; for example, -Dcalls="showToast hi;
            // login" gives "showToast hi" and " login".
            for (String call : System.getProperty("calls", "").split(";")) {
                String[] words = call.trim().split("\\s+");
                // A blank entry, such as the text after a trailing ';', trims to "", and splitting
                // that gives [""], so words[0] is empty.
                if (words[0].isEmpty()) {
                    continue;
                }
                Method method = null;
                for (Method m : plugin.getClass().getMethods()) {
                    // Name, argument count and annotation must all match. If several overloads
                    // qualify, the last one in getMethods() order is used, and that order is
                    // unspecified.
                    if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1
                            && m.isAnnotationPresent(UsedByGodot.class)) {
                        method = m;
                    }
                }
                System.out.println("> " + call.trim());
                if (method == null) {
                    System.out.println("  no @UsedByGodot method " + words[0] + " taking " + (words.length - 1) + " argument(s)");
                    continue;
                }
                // These three values are recorded before the call, so the checks after it print
                // only what this call added.
                int toasts = ShadowToast.shownToastCount();
                int signals = godot.signals.size();
                AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
                try {
                    // The cast makes the array the argument list itself, one String per parameter,
                    // instead of a single argument. Every argument reaches the method as a String.
                    method.invoke(plugin, (Object[]) Arrays.copyOfRange(words, 1, words.length));
                } catch (InvocationTargetException e) {
                    // Only exceptions thrown inside the plugin method are caught here; the loop
                    // then goes on with the next call.
                    System.out.println("  failed: " + e.getCause());
                }
                if (ShadowToast.shownToastCount() > toasts) {
                    // Only the latest toast is printed, even if the call showed more than one.
                    System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                }
                // The subList starts at the size recorded before the call, so it holds exactly the
                // signals this call emitted, in order.
                godot.signals.subList(signals, godot.signals.size()).forEach(s -> System.out.println("  signal: " + s));
                // Dialogs are compared by identity. If a call shows several, only the last is
                // printed.
                if (ShadowAlertDialog.getLatestAlertDialog() != page) {
                    ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                    // Newlines in the message become commas so that each page prints on one line.
                    // A dialog with no message prints as "null".
                    System.out.println("  page " + shown.getTitle() + ": " + String.valueOf(shown.getMessage()).replace('\n', ','));
                }
            }
        }
    }
}
