// Stand-in for Play Core 1.x in-app updates (com.google.android.play.core, not served here): makes the update manager; with no Play Store here it always reports that no update is available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new NoStoreUpdateManager(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /**
     * There is no Play Store on this machine to offer a newer version, so the installed version
     * is the newest: no update is available, no flow can start, and no install state ever changes.
     */
    private static final class NoStoreUpdateManager implements AppUpdateManager {
        private final Context context;
        private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

        NoStoreUpdateManager(Context context) {
            this.context = context;
        }

        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            int versionCode = 0;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return Tasks.forResult(new AppUpdateInfo(versionCode, UpdateAvailability.UPDATE_NOT_AVAILABLE,
                    false, false));
        }

        @Override
        public synchronized void registerListener(InstallStateUpdatedListener listener) {
            listeners.add(listener);
        }

        @Override
        public Task<Void> completeUpdate() {
            return Tasks.forException(new IllegalStateException("No update has been downloaded."));
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                                int requestCode) {
            // Only an update the store offers can be started, and none is offered here.
            return false;
        }
    }
}
