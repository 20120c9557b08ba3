// Stand-in for the YouTube Android Player API 1.2 (com.google.android.youtube.player, not served here): why the player could not start, with the dialog that helps the user fix it.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID,
    INVALID_APPLICATION_SIGNATURE;

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    /** Whether the user can fix it by installing, updating or enabling the YouTube app. */
    public boolean isUserRecoverableError() {
        switch (this) {
            case SERVICE_MISSING:
            case SERVICE_VERSION_UPDATE_REQUIRED:
            case SERVICE_DISABLED:
                return true;
            default:
                return false;
        }
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return getErrorDialog(activity, requestCode, null);
    }

    /**
     * A dialog whose button opens the store page of the YouTube app (missing or outdated) or its
     * app settings (disabled), for result with the given request code.
     */
    public Dialog getErrorDialog(final Activity activity, final int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        final Intent intent;
        String title;
        String message;
        String button;
        switch (this) {
            case SERVICE_MISSING:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YOUTUBE_PACKAGE));
                // These dialog texts are fixed English strings, whereas the YouTube player library
                // picks its texts for the device language.
                title = "Get YouTube app";
                message = "This app needs the YouTube app, which is not installed on this device.";
                button = "Get YouTube app";
                break;
            case SERVICE_VERSION_UPDATE_REQUIRED:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YOUTUBE_PACKAGE));
                title = "Update YouTube app";
                message = "This app needs a newer version of the YouTube app.";
                button = "Update YouTube app";
                break;
            case SERVICE_DISABLED:
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", YOUTUBE_PACKAGE, null));
                title = "Enable YouTube app";
                message = "This app needs the YouTube app, which is disabled on this device.";
                button = "Enable YouTube app";
                break;
            default:
                throw new IllegalArgumentException("Unexpected errorReason: " + name());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        dialog.dismiss();
                    }
                });
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        return builder.create();
    }
}
