// Stand-in for Play Core 1.x in-app updates (com.google.android.play.core, not served here): the state of an update being downloaded or installed.
package com.google.android.play.core.install;

public class InstallState {
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    /** One of {@link com.google.android.play.core.install.model.InstallStatus}. */
    public int installStatus() {
        return installStatus;
    }
}
