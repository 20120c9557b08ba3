/*
 * Turns the Graph API profile of a newly signed-in Facebook user into a RegistrationActivity
 * launch for the owning LoginActivity. onCompleted copies the profile fields into intent extras.
 * If the profile has a picture URL, it downloads the picture on an AsyncTask, waits for the
 * result, and attaches it as JPEG data. It then starts registration with request code 1, which
 * LoginActivity.onActivityResult handles.
 */
package com.bravario.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.bravario.android.util.ImageHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FacebookProfileCallback
        implements GraphRequest.GraphJSONObjectCallback {

    /**
     * Holds the activity that will start registration; it also supplies profileName and is
     * finished when the Graph request returns no object.
     */
    public FacebookProfileCallback(LoginActivity loginActivity) {
        super();
        activity = loginActivity;
    }

    final LoginActivity activity;

    @Override
    public final void onCompleted(JSONObject object, GraphResponse response) {
        // With no profile object nothing can be registered, so the login activity is closed.
        if (object != null) {
            String fbId = object.optString("id");
            Intent intent = new Intent(activity, RegistrationActivity.class);
            intent.putExtra("isfacebooklogin", true);
            intent.putExtra("profileName", activity.profileName);
            JSONArray interestedIns = object.optJSONArray("interested_in");
            if (interestedIns != null) {
                // Only the first element of interested_in is forwarded; optString(0) gives an
                // empty string if the array is empty.
                intent.putExtra("interested_in", interestedIns.optString(0));
            }
            JSONObject picture = object.optJSONObject("picture");
            if (picture != null) {
                JSONObject data = picture.optJSONObject("data");
                if (data != null) {
                    String imageUrl = data.optString("url");
                    try {
                        // get() on the next statement waits for this task, so the picture is
                        // attached before the intent is sent.
                        AsyncTask asyncTask = new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                return loadPicture();
                            }

                            private Bitmap loadPicture() {
                                try {
                                    activity.getApplicationContext();
                                    URL url = new URL(imageUrl);
                                    return ImageHelper.downloadBitmap(url, 2);
                                } catch (MalformedURLException ignored) {
                                }
                                return null;
                            }
                        };
                        // If the download fails or returns null, the picture extra is left out and
                        // registration still starts.
                        Bitmap bitmap = (Bitmap) asyncTask.execute().get();
                        if (bitmap != null) {
                            intent.putExtra("picture", ImageHelper.compressToJpeg(bitmap));
                        }
                    } catch (InterruptedException | ExecutionException ignored) {
                    } catch (Exception e) {
                        // Every failure in the picture step is caught here or just above, so the
                        // remaining extras are still sent.
                        e.printStackTrace();
                    }
                }
            }
            // org.json optString returns an empty string for a missing key, so every extra below
            // is present even when the profile lacks the field.
            intent.putExtra("birthday", object.optString("birthday"));
            intent.putExtra("religion", object.optString("religion"));
            intent.putExtra("email", object.optString("email"));
            intent.putExtra("gender", object.optString("gender"));
            intent.putExtra("relationship_status", object.optString("relationship_status"));
            intent.putExtra("bio", object.optString("bio"));
            intent.putExtra("quotes", object.optString("quotes"));
            intent.putExtra("fbid", fbId);
            // Uses the SDK's current access token, so a Facebook login must have completed before
            // this callback runs.
            intent.putExtra("fbtoken", AccessToken.getCurrentAccessToken().getToken());
            // Request code 1 matches the code that LoginActivity.onActivityResult checks for
            // registration results.
            activity.startActivityForResult(intent, 1);
        } else {
            activity.finish();
        }
    }
}
