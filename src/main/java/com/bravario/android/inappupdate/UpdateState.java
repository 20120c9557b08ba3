/*
 * Holds the latest update info and install state that InAppUpdateManager records and passes to its
 * listener.
 */
package com.bravario.android.inappupdate;

public final class UpdateState {
    com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo;
    com.google.android.play.core.install.InstallState installState;

    public boolean isDownloaded() {
        // 11: update downloaded
        return installState != null && installState.installStatus() == 11;
    }
}
