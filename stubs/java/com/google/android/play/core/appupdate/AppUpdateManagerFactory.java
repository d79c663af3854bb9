// Stand-in for Play Core's app-update factory (the Play Store is not rebuilt): its manager always
// answers "no update available".
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

public class AppUpdateManagerFactory {

    public static AppUpdateManager create(Context context) {
        return () -> Tasks.forResult(new AppUpdateInfo());
    }
}
