// Stand-in for Play Core's AppUpdateManager (Play Core is not served here). The stand-in store
// offers storeVersionCode, or nothing while it is null (the app was not installed from a store);
// an offer above the installed versionCode is an available update.
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManager {
    public static Integer storeVersionCode;

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        Integer offered = storeVersionCode;
        if (offered == null) {
            return Task.failed(new IllegalStateException("No store offers this app: it was not installed from a store"));
        }
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return Task.failed(e);
        }
        int availability = offered > installed ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        return Task.succeeded(new AppUpdateInfo(availability, offered));
    }
}
