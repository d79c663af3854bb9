/*
 * Asks Google Play whether an app update exists and reports the answer to B4A code as an event.
 * Initialize must run first, since it stores the BA and the lowercased event prefix that later
 * calls use. CheckForProductionUpdate creates an update manager on each call and requests update
 * info asynchronously. The success listener reads the installed version code and raises prefix_vu
 * with the local code, the Play version code and the availability value. Only a success listener
 * is attached, so a failed request raises nothing.
 */
package ro.lanbelio.prxtx4lib;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import anywheresoftware.b4a.BA;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

@BA.ShortName("UpdateChecker")

public class UpdateChecker {

    public static final int UPDATE_UNKNOWN = 0;
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    private AppUpdateManager appUpdateManager;
    private String eventName;
    private BA ba;

    public void Initialize(BA ba, String EventName) {
        this.ba = ba;
        eventName = EventName.toLowerCase(BA.cul);
    }

    /**
     * This raises "debug_cb" with this object as the sender, prefixed with a fixed label, and does
     * nothing until Initialize has set ba.
     */
    void debugcb(String txt) {
        if(ba != null) { 
            txt = "Update Checker: " + txt;
            ba.raiseEventFromDifferentThread(this, null, 0, "debug_cb", false, new Object[] { txt });
        }
    }

    public void CheckForProductionUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(ba.context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = ba.context.getPackageManager().getPackageInfo(ba.context.getPackageName(), 0);
                    debugcb("Check for update (" + packageInfo + ")");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                long localVersionCode;
                // getLongVersionCode exists only from API 28 (P); older releases expose just the
                // int versionCode field.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) localVersionCode = packageInfo.getLongVersionCode();
                else localVersionCode = packageInfo.versionCode;

                int availableVersionCode = appUpdateInfo.availableVersionCode();
                int updateAvailability = appUpdateInfo.updateAvailability();

                // The event is raised only when the app defines a handler sub. It passes the local
                // version code, the Play version code and the availability value, in that order.
                if(ba.subExists(eventName + "_vu"))  { 
                    ba.raiseEventFromDifferentThread(null, null, 0, eventName + "_vu", true, new Object[] { localVersionCode, availableVersionCode, updateAvailability });
                }
            }
        });

    }
}
