package com.bravario.android.inappupdate;

public final class UpdateState {
    com.google.android.play.core.a.a_2 appUpdateInfo;
    com.google.android.play.core.b.b_2 installState;

    /**
     * True only after an install state with status 11 has arrived.
     */
    public boolean isDownloaded() {
        // 11: update downloaded
        return installState != null && installState.a() == 11;
    }
}
