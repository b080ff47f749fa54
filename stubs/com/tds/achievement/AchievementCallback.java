// Stand-in for the TapTap SDK (its services cannot be reached here): achievement events.
package com.tds.achievement;

public interface AchievementCallback {
    void onAchievementSDKInitSuccess();

    void onAchievementSDKInitFail(AchievementException e);

    void onAchievementStatusUpdate(TapAchievementBean bean, AchievementException e);
}
