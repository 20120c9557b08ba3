/*
 * Drives Play Core in-app updates for one activity. The constructor builds an indefinite restart
 * snackbar, creates the AppUpdateManager, registers installStateListener and runs a check that is
 * not user-initiated. checkForAppUpdate stores the returned AppUpdateInfo in the shared
 * UpdateState and starts a flexible or immediate flow only when the check was user-initiated and
 * an update is available. installStateListener stores each install state there and shows the
 * snackbar when a download finishes; the snackbar's action calls completeUpdate. The
 * UpdateListener hears every state change and receives errors from starting a flow as codes 100
 * and 101.
 */
package com.bravario.android.inappupdate;

import android.content.IntentSender;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.OnSuccessListener;

public final class InAppUpdateManager {
    AppCompatActivity activity;
    public AppUpdateManager appUpdateManager;
    public InAppUpdateManager.UpdateListener listener;
    /**
     * Request code passed to startUpdateFlowForResult; the constructor sets it to 530 before any
     * check can start a flow.
     */
    int requestCode = 64534;

    private String snackbarMessage = "An update has just been downloaded.";
    private String restartActionText = "RESTART";

    /**
     * The constructor sees only this FLEXIBLE default, so it registers installStateListener
     * whenever a manager was created; a later change affects only which flow checkForAppUpdate
     * starts.
     */
    public int updateType = AppUpdateConstants.UpdateType.FLEXIBLE;
    /**
     * When true, a finished download does not bring up the restart snackbar.
     */
    public boolean installing = false;
    public static InAppUpdateManager instance;

    /**
     * Shared by both callbacks and handed to the listener, so it holds the latest update info and
     * install state together.
     */
    UpdateState state = new UpdateState();
    Snackbar snackbar;

    public interface UpdateListener {

        void onStateChanged(UpdateState state);
        void onUpdateError(int code, Throwable error);
    }

    public InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState installState) {

            // update state
            state.installState = installState;

            if (listener != null) listener.onStateChanged(state);

            // 11: update downloaded
            if (installState.installStatus() == 11) {

                if (!installing) {
                    // A visible snackbar is dismissed first so that it is shown afresh for each
                    // downloaded event.
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    if (snackbar != null) {
                        snackbar.show();
                    }
                }
            }
        }
    };

    public InAppUpdateManager(AppCompatActivity activity) {
        // set activity
        this.activity = activity;
        this.requestCode = 530;

        // make a snackbar
        View parent = (this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
        snackbar = Snackbar.make(parent, snackbarMessage, Snackbar.LENGTH_INDEFINITE);

        if (snackbar != null) {
            snackbar.setAction(restartActionText, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appUpdateManager != null) {
                        // The restart action finishes installing the update that has already been
                        // downloaded.
                        appUpdateManager.completeUpdate();
                    }
                }
            });
        }

        // make update manager
        appUpdateManager = AppUpdateManagerFactory.create(this.activity);

        // subscribe to listener
        if (updateType == AppUpdateConstants.UpdateType.FLEXIBLE && appUpdateManager != null) {
            appUpdateManager.registerListener(installStateListener);
        }

        // check for update
        this.checkForAppUpdate(false);
    }

    public void checkForAppUpdate(final boolean isUserInitiated) {
        AppUpdateManager man = this.appUpdateManager;
        if (man != null) {
            man.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {

                    state.appUpdateInfo = appUpdateInfo;

                    // A check that is not user-initiated only records the info; flows start only
                    // on a user-initiated check.
                    if (isUserInitiated) {
                    // 2: update available, 1: no update available
                    if (appUpdateInfo.updateAvailability() == 2) {
                        // The flexible flow, passed as type 0, is tried first when configured and
                        // allowed. Otherwise the immediate flow, type 1, runs if allowed, and if
                        // neither is allowed no flow starts but the log line still runs.
                        if (updateType == AppUpdateConstants.UpdateType.FLEXIBLE && appUpdateInfo.isUpdateTypeAllowed(0)) {
                            startAppUpdateFlexible(appUpdateInfo);
                        } else if (appUpdateInfo.isUpdateTypeAllowed(1)) {
                            startAppUpdateImmediate(appUpdateInfo);
                        }
                        Log.d("InAppUpdateManager", "checkForAppUpdate(): Update available. Version Code: " + appUpdateInfo.availableVersionCode());
                    } else if (appUpdateInfo.updateAvailability() == 1) {
                        Log.d("InAppUpdateManager", "checkForAppUpdate(): No Update available. Code: " + appUpdateInfo.updateAvailability());
                    }}

                    // The listener is told after every successful check, whether user-initiated or
                    // not.
                    if (listener != null) listener.onStateChanged(state);
                }
            });
        }
    }

    // inapp update library

    // Flexible.
    private void startAppUpdateFlexible(AppUpdateInfo appUpdateInfo) {
        try {
            if (appUpdateManager != null)
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 0, activity, requestCode);
        } catch (IntentSender.SendIntentException e) {
            Log.e("InAppUpdateManager", "error in startAppUpdateFlexible", e);
            reportError(100, e);
        }
    }

    // Immediate.
    private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo) {
        try {
            if (appUpdateManager != null)
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, activity, requestCode);
        } catch (IntentSender.SendIntentException e) {
            Log.e("InAppUpdateManager", "error in startAppUpdateImmediate", e);
            reportError(101, e);
        }
    }

    /**
     * Codes 100 and 101 tell the listener whether the flexible or the immediate flow failed to
     * start.
     */
    void reportError(int ref, Throwable e) {
        if (listener != null) listener.onUpdateError(ref, e);
    }
}
