/*
 * Fills the map balloon over a profile marker with the user's name, age and photo. setupView
 * inflates the layout and keeps its widgets. setBalloonData fills them from a SamOverlayItem. When
 * the profile is not available yet, it shows a progress bar, lets populateFromProfile ask the
 * server, and watches that user's profile URI so the balloon refills once the data arrives. The
 * observer field carries across calls and is unregistered when the balloon is reused for another
 * item and when the view detaches.
 */
package com.bravario.android.maps;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.bravario.android.R;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.data.provider.WebImageLoader;

public class SamBalloonOverlayView extends BalloonOverlayView<SamOverlayItem> {

    protected TextView nameText;
    protected ProgressBar progressBar;
    protected TextView ageText;
    protected ImageView profileImage;
    protected Context ctx;
    protected WebImageLoader imageLoader;
    protected ContentObserver observer;

    public SamBalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context, balloonBottomOffset);
        // The shared WebImageLoader instance fetches profile photos in setBalloonData.
        imageLoader = WebImageLoader.getInstance(context);
    }

    @Override
    protected void setupView(Context context, final ViewGroup parent) {
        // ctx is used for every ContentResolver register and unregister call, so they all go
        // through the same resolver.
        ctx = context.getApplicationContext();
        View v = LayoutInflater.from(getContext()).inflate(R.layout.sam__balloon_overlay_view, parent);
        nameText = (TextView) v.findViewById(R.id.balloon_item_title);
        ageText = (TextView) v.findViewById(R.id.balloon_item_age);
        profileImage = (ImageView) v.findViewById(R.id.balloon_item_picture);
        progressBar = (ProgressBar) v.findViewById(R.id.balloon_item_progress);
    }

    @Override
    protected void setBalloonData(final SamOverlayItem samOverlayItem, final ViewGroup parent) {

        // Check if there's a content observer that we had already registered in the context
        if (observer != null) {
            // unregister this
            ctx.getContentResolver().unregisterContentObserver(observer);
        }

        // The public entry passes true, allowing populateFromProfile to fetch from the server.
        setBalloonData(samOverlayItem, parent, true);
    }

    protected void setBalloonData(final SamOverlayItem samOverlayItem, final ViewGroup parent, boolean allowServerFetch) {
        // Initialize data using the provided overlay item
        if (!samOverlayItem.populateFromProfile(ctx, allowServerFetch) && allowServerFetch) {
            progressBar.setVisibility(View.VISIBLE);

            // If the profile data was not found, register the context observer and wait for it to change
            final Uri profileUri = SamContent.ProfileDao.CONTENT_URI.buildUpon().appendPath(samOverlayItem.getUsername()).build();
            // A Handler created here uses the current thread's Looper, so onChange runs on that
            // thread and can update the views.
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // Now re-set the profile overlay item
                    setBalloonData(samOverlayItem, parent, false);

                    // Remove this observer from the Android Context once the balloon data is done
                    ctx.getContentResolver().unregisterContentObserver(this);
                }
            };

            ctx.getContentResolver().registerContentObserver(profileUri, false, observer);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Both texts are cleared first because the views are reused; a user without a title or age
        // would otherwise show the previous user's values.
        nameText.setText("");
        ageText.setText("");

        if (!TextUtils.isEmpty(samOverlayItem.getTitle())) {
            nameText.setText(samOverlayItem.getTitle());
        }

        // The age shows only when positive: 27 becomes "27 " followed by the years-old string,
        // while 0, the unset value, leaves the field empty.
        if (samOverlayItem.getAge() > 0) {
            ageText.setText(Integer.toString(samOverlayItem.getAge()) + " "
                    + ctx.getString(R.string.sam_sam_label_years_old));
        }

        if (samOverlayItem.getPhoto() == null) {
            Drawable dr = null;

            // With no photo, gender 2 selects the female placeholder; any other value, including
            // the default 0, selects the male one.
            switch (samOverlayItem.getGender()) {
                case 2:
                    // Female
                    dr = getResources().getDrawable(R.drawable.sam_map_profile_female);
                    break;

                default:
                    // Male or Unspecified, default to male
                    dr = getResources().getDrawable(R.drawable.sam_map_profile_male);
                    break;
            }

            profileImage.setImageDrawable(dr);
        } else {
            imageLoader.fetchImageForImageView(profileImage, samOverlayItem.getPhoto(), -1, -1,
                    ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The observer is removed on detach so the resolver no longer holds one that refers to
        // this view. Setting the field to null keeps setBalloonData from unregistering it a second
        // time.
        if (observer != null) {
            ctx.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        super.onDetachedFromWindow();
    }
}
