package com.bravario.android.fragments.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.Session;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.ImageHelper;

import java.io.File;
import java.util.HashMap;

/**
 * Special IntentChooserDialogFragment that gives camera intents a Uri to write the photo to and
 * handles the result on its own, passing it as an ImageHelper.ImageInfo object to the parent
 * Activity via an implemented photoReceiver interface.
 */
public class PhotoChooserDialogFragment extends IntentChooserDialogFragment {

    /**
     * The string tag used to identify this class in LogCat.
     */
    private static final String logTag = "SAM" + PhotoChooserDialogFragment.class.getSimpleName();

    /**
     * Creates a new PhotoChooserDialogFragment instance offering every camera and image picking
     * activity as a choice.
     */
    public static PhotoChooserDialogFragment newInstance(Context context) {
        // Builds one choice per activity that can take a photo or pick an image.
        PackageManager pm = context.getPackageManager();

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent album = new Intent(Intent.ACTION_GET_CONTENT);
        // Only choose images
        album.setType("image/*");

        // Choices keyed by activity name
        HashMap<String, Intent> choices = new HashMap<String, Intent>();

        for (ResolveInfo ri : pm.queryIntentActivities(camera, 0)) {
            Intent chosen = new Intent(camera);
            // An explicit component is required: the chooser looks up each row's label and icon
            // from it and launches exactly that activity.
            chosen.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            choices.put(ri.activityInfo.name, chosen);
        }

        for (ResolveInfo ri : pm.queryIntentActivities(album, 0)) {
            Intent chosen = new Intent(album);
            chosen.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            // Keys are activity class names. An activity handling both actions keeps only its
            // album Intent, because this put overwrites the camera entry.
            choices.put(ri.activityInfo.name, chosen);
        }

        // An empty choice list only shows a toast; the fragment is still returned with no rows.
        if (choices.isEmpty()) {
            Toast.makeText(context, R.string.sam_profile_no_photo_source, Toast.LENGTH_SHORT).show();
        }

        Bundle args = new Bundle();
        args.putInt("dialogId", 0);
        args.putString("title", context.getString(R.string.sam_profile_choose_photo_source));
        args.putSerializable("choices", choices);

        PhotoChooserDialogFragment f = new PhotoChooserDialogFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Keep this fragment around throughout configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // photoUri is an ordinary field. Retaining the instance keeps it across a host recreation
        // while the camera app is in front; the saved state restores it after process death.
        setRetainInstance(true);
        if (savedInstanceState != null && photoUri == null) {
            photoUri = savedInstanceState.getParcelable("PhotoChooserDialogFragment.photoUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("PhotoChooserDialogFragment.photoUri", photoUri);
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        if (getActivity() instanceof photoReceiver) {
            getActivity();
            getArguments().getInt("dialogId");
        } else {
            AppLog.logWarning(logTag, "Activity does not implement " +
                    photoReceiver.class + "; you will not receive events.", null);
        }
    }

    /**
     * Gives a camera intent a Uri to write the captured photo to before starting it, so that
     * onActivityResult knows where to read the photo from.
     */
    @Override
    protected final void startChosenActivity(Intent chosen) {

        // Only camera intents get an output Uri; album intents are launched unchanged.
        String action = chosen.getAction();
        if (!TextUtils.isEmpty(action)) {
            // Camera needs a URI to write the captured image into.
            if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                Activity context = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File photoFile = ImageHelper.createCameraImageFile();
                    photoUri = FileProvider.getUriForFile((SAMApplication) context.getApplication(),
                            "com.bravario.android.data.provider.Fileprovider", photoFile);
                }else{
                    photoUri = ImageHelper.createCameraImageUri();
                }
                // photoUri must be recorded before launch, because onActivityResult reads the
                // captured photo back from it.
                chosen.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            }
        }
        super.startChosenActivity(chosen);
    }

    /**
     * Store the photoUri where to retrieve the data from the camera
     */
    protected Uri photoUri;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null on cancel or failure, and the receiver is still called with null.
        ImageHelper.ImageInfo result = null;
        Activity context = getActivity();

        if (resultCode == Activity.RESULT_OK) {

            // Pickers return the chosen image as the result's data Uri. A camera given
            // EXTRA_OUTPUT returns none and goes to the else branch.
            if (data != null && data.getData() != null) {
                // Build an ImageInfo object and pass it up.
                result = ImageHelper.readImageInfo(data.getData(), context.getContentResolver(), null);
                if (result == null) {
                    /* Google Analytics Error report */
                    ((SAMApplication) getActivity().getApplication()).getTracker()
                            .send(new HitBuilders.EventBuilder().setCategory("Android:Error")
                            .setAction("Failed to Attach Photo")
                            .setLabel((Session.getInstance().isPremium() ? "Premium" : "Free User"))
                            .build());


                    AppLog.logError(logTag, "No metadata from photo.", null);
                }
            } else {
                // The camera wrote the photo to photoUri
                if (photoUri != null) {
                    Bundle extras;
                    Bitmap photoBitmap = null;
                    // Some camera apps also return a thumbnail bitmap under the "data" extra. It
                    // is passed along with the Uri.
                    if (null != data && (extras = data.getExtras()) != null) {
                        photoBitmap = (Bitmap) extras.get("data");
                    }

                    result = ImageHelper.readImageInfo(photoUri, context.getContentResolver(), photoBitmap);
                } else {
                    // No Uri came back in the result and no camera output Uri was recorded.
                    Toast.makeText(context, "Photo source provided unknown or unexpected data." +
                            " Please try another album or photo source.", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else {
            AppLog.logInfo(logTag, "Photo intent gave resultCode " + resultCode + " & " + ((data == null)
                    ? "null" : data.toString()));
        }

        // Reached for every result code, so the receiver sees a null result for cancels and
        // failures.
        if (context instanceof photoReceiver) {
            photoReceiver r = (photoReceiver) context;

            getArguments().getInt("dialogId");
            r.onPhotoResult(result);
        } else {
            AppLog.logError(logTag, "Activity does not implement " +
                    photoReceiver.class + "; you will not receive events.", null);
        }
    }

    /**
     * Receives the chosen photo's info.
     */
    public static interface photoReceiver {
        public void onPhotoResult(ImageHelper.ImageInfo result);
    }
}
