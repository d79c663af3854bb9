// Stand-in for Play Core's update info: no update is available.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private static final int UPDATE_NOT_AVAILABLE = 1;

    public int updateAvailability() {
        return UPDATE_NOT_AVAILABLE;
    }

    public int availableVersionCode() {
        return 0;
    }
}
