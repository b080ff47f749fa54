// Stand-in for the TapTap SDK (its services cannot be reached here): an achievement error.
package com.tds.achievement;

public class AchievementException extends Exception {
    public AchievementException(String message) {
        super(message);
    }
}
