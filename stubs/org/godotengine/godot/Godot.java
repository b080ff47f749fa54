// Stand-in for the Godot engine (not rebuilt here): it holds the Activity that the host gives it and
// keeps the signals that its plugins deliver, so that the host can read them.
package org.godotengine.godot;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Godot {
    private final Activity activity;

    /** Each delivered signal as "signalName[arg, ...]", in order. */
    public final List<String> signals = new ArrayList<>();

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
