// Stand-in for the TapTap SDK (its services cannot be reached here): an achievement that was reached.
package com.tds.achievement;

public class TapAchievementBean {
    public final String achievementId;

    public TapAchievementBean(String achievementId) {
        this.achievementId = achievementId;
    }
}
