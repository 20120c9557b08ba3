/*
 * Defers a profile photo load until its ImageView has been laid out: on the first global layout
 * pass the listener hands its stored loader, view and profile to ProfileActivity.loadPhoto.
 */
package com.bravario.android.activity;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravario.android.data.model.Profile;

final class ProfilePhotoLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ProfileActivity activity;
    final ImageView view;
    final ImageLoader loader;
    final Profile profile;

    ProfilePhotoLayoutListener(final ProfileActivity activity, final ImageView view, final ImageLoader loader, final Profile profile) {
        this.activity = activity;
        this.view = view;
        this.loader = loader;
        this.profile = profile;
    }

    @Override
    public final void onGlobalLayout() {
        // Removing itself first makes the load run once; otherwise every later layout pass would
        // load the image again.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        activity.loadPhoto(loader, view, profile);
    }
}
