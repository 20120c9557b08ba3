/*
 * Base activity for requesting runtime permissions. needMarshMallowPermission stores the target
 * activity and permission array, then checks five fixed permissions and either requests the array
 * or calls proceedAfterPermission(true) at once. onRequestPermissionsResult calls
 * proceedAfterPermission(true) when every result is granted. Otherwise
 * openSettingPermissionSection shows a rationale dialog whose OK repeats the check, or opens
 * NeedMarshMallowPermissionActivity when no rationale is due. proceedAfterPermission is empty
 * here, so subclasses supply the follow-up work.
 */
package com.bravario.android.data.model.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.bravario.android.R;

public class MarshMallowPermissionActivity extends AppCompatActivity {

    /**
     * Used for permission checks and requests, while dialogs and activity launches use this
     * activity itself.
     */
    private Activity mActivity;
    private String[] allNeededPermission;
    /**
     * Request code that onRequestPermissionsResult matches before handling results.
     */
    private int PERMISSION_REQUEST_CODE = 212;
    /**
     * Holds the outcome of the last rationale scan.
     */
    private boolean showRationaleMap = false;
    private boolean allgrantedPermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Must run before any check, because checkMarshMallowPermission reads mActivity and
     * allNeededPermission.
     */
    public void needMarshMallowPermission(Activity activity, String[] permission) {
        mActivity = activity;
        allNeededPermission = permission;
        checkMarshMallowPermission();
    }


    /**
     * Inspects only the five listed permissions, not the entries of allNeededPermission. The
     * request is skipped only when all five are granted; it is sent both when all are missing and
     * in the mixed case. For example, camera granted with the rest denied matches neither
     * condition and reaches the final else.
     */
    private void checkMarshMallowPermission() {

        //Test If the permission was granted before?
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, allNeededPermission,
                    PERMISSION_REQUEST_CODE);
        } else if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            proceedAfterPermission(true);

        } else {
            ActivityCompat.requestPermissions(mActivity, allNeededPermission,
                    PERMISSION_REQUEST_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array skips the scan and goes straight to the settings handling.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // The scan stops at the first denial, so this stays true only if every
                        // entry was granted.
                        allgrantedPermission = true;

                    } else {
                        // Permission request was denied.
                        allgrantedPermission = false;
                        openSettingPermissionSection(grantResults, permissions);
                        break;
                    }
                }
                if (allgrantedPermission) {
                    proceedAfterPermission(allgrantedPermission);
                }

            } else {

                openSettingPermissionSection(grantResults, permissions);
            }
        }
    }

    // this checks whether we should show the rationale for any of the permissions
    private void openSettingPermissionSection(final int[] grantResults, final String[] permissions) {
        // Stops at the first permission for which Android says a rationale should be shown; if
        // there is none, the flag ends false.
        for (int iCtr = 0; iCtr < permissions.length; iCtr++) {
            showRationaleMap = ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    permissions[iCtr]);

            if (showRationaleMap) {
                break;
            }
        }

        if (!showRationaleMap) {
            // With no rationale due, the user is sent to the explanation screen instead of a
            // dialog.
            startActivity(new Intent(this, NeedMarshMallowPermissionActivity.class));
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_rationale_title)
                .setMessage(R.string.permission_rationale_message)

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Cancel closes this activity without asking again.
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // OK re-runs the check, which sends the permission request again unless
                        // all five are now granted.
                        checkMarshMallowPermission();
                    }
                })
                .show();
    }


    /**
     * Both callers shown pass true; overriding this is how a subclass acts once permissions are
     * granted.
     */
    protected void proceedAfterPermission(boolean takePhoto) {
        // We've got the permission, do things
    }
}
