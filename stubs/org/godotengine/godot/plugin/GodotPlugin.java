// Stand-in for the Godot engine: the base of a v1 Android plugin. A signal reaches the host's Godot
// only when getPluginSignals() declares its name with the same argument count and types.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo info : getPluginSignals()) {
            Class<?>[] types = info.getParamTypes();
            if (!info.getName().equals(signalName) || types.length != signalArgs.length) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < types.length; i++) {
                matches &= types[i].isInstance(signalArgs[i]);
            }
            if (matches) {
                // This stub only records the signal as text in godot.signals; in Godot the engine
                // delivers it to the scripts connected to it.
                godot.signals.add(signalName + Arrays.toString(signalArgs));
                return;
            }
        }
        Log.e("godot", "signal refused: " + getPluginName() + "." + signalName + Arrays.toString(signalArgs));
    }
}
