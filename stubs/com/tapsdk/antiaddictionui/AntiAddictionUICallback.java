// Stand-in for the TapTap SDK (its services cannot be reached here): the anti-addiction result.
package com.tapsdk.antiaddictionui;

import java.util.Map;

public interface AntiAddictionUICallback {
    void onCallback(int code, Map<String, Object> extras);
}
