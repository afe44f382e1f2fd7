/*
 * Stand-in for the SessionM rewards SDK. It reaches no service: its screens are only marked as
 * presented, and its user has no points or achievements.
 */
package com.sessionm.api.ext;

import android.app.Activity;

public class SessionM {

    private static final SessionM INSTANCE = new SessionM();

    private final User user = new User();
    private boolean activityPresented;

    public static SessionM getInstance() {
        return INSTANCE;
    }

    public boolean presentActivity(com.sessionm.api.SessionM.ActivityType type) {
        activityPresented = true;
        return true;
    }

    public boolean isActivityPresented() {
        return activityPresented;
    }

    public void dismissActivity() {
        activityPresented = false;
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public User getUser() {
        return user;
    }

    /** The rewards user of this device. */
    public static class User {
        private boolean optedOut;

        public void setOptedOut(boolean optedOut) {
            this.optedOut = optedOut;
        }

        public boolean isOptedOut() {
            return optedOut;
        }

        public int getPointBalance() {
            return 0;
        }

        public int getUnclaimedAchievementCount() {
            return 0;
        }
    }
}
