/*
 * Loads a user's Profile through ProfileStore and shows its avatar in an ImageView through the
 * shared Universal Image Loader instance, using options that round the bitmap. downloadProfile
 * returns the profile at once when the store has it; otherwise, in async mode, it watches a
 * provider URI on its own HandlerThread and, on the first change, reloads synchronously and
 * reports to a ProfileListener. loadProfileAvatar ties this to a view: it shows a placeholder,
 * tags the view with the awaited user id, and on success posts back to the main looper, drawing
 * the avatar only if the tag still matches. showProfileAvatar and displayAvatar choose the image
 * URL and wait for layout when the view has no width yet.
 */
package com.bravario.android.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.loader.RoundedBitmapProcessor;
import com.bravario.android.profile.ProfileStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;

public class AvatarLoader {
    protected static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in the static block with RoundedBitmapProcessor as the displayer, so every image
     * shown through showAvatarImage uses the same rounded options.
     */
    protected static final DisplayImageOptions displayOptions;
    private static final String logTag;

    static {
        DisplayImageOptions.Builder optionsBuilder = SAMApplication.createImageOptionsBuilder();
        optionsBuilder.displayer(new RoundedBitmapProcessor());
        displayOptions = optionsBuilder.build();
        logTag = "SAM" + AvatarLoader.class.getSimpleName();
    }

    public static interface ProfileListener {
        void onProfileDownloaded(String userId, Profile profile);
        void onProfileDownloadFailed(String userId);
    }

    private AvatarLoader() {
    }

    /**
     * Returns the profile when ProfileStore has it now; in async mode a null return means the
     * listener is called later from the observer thread. In sync mode the observer is created but
     * never registered and its thread is quit before returning.
     */
    protected static Profile downloadProfile(final Context context, final String profileUserId, final String clientUserId, final ProfileListener listener, boolean async) {
        final ContentResolver cr = context.getContentResolver();
        Uri profileUri = ProviderQuery.buildMessagesUri(clientUserId, profileUserId, async, false, true);
        // A null URI returns before any thread is started, so the listener is never called for
        // this request.
        if (profileUri == null) {
            AppLog.logWarning(logTag, "AsyncUtil#downloadProfile misused (check order of operations): profileUri is null.", new NullPointerException());
            return null;
        }
        // The thread must be started before its looper can back the observer's Handler.
        final HandlerThread handler = new HandlerThread("MyHandlerThread");
        handler.start();
        ContentObserver profileObserver = new ContentObserver(new Handler(handler.getLooper())) {
            @Override
            public final void onChange(boolean selfChange) {
                // Unregistering first means only one change triggers a reload; the reload passes
                // async=false, so it registers no new observer.
                cr.unregisterContentObserver(this);
                handler.quit();
                if (listener != null) {
                    Profile profile = AvatarLoader.downloadProfile(context, profileUserId, clientUserId, listener, false);
                    if (profile == null) {
                        listener.onProfileDownloadFailed(profileUserId);
                    } else {
                        listener.onProfileDownloaded(profileUserId, profile);
                    }
                }
            }
        };
        // Registered before the load so that a change made while the load runs is still seen.
        if (async) {
            cr.registerContentObserver(profileUri, true, profileObserver);
        }
        Profile profile = ProfileStore.loadProfileForUser(context, clientUserId, profileUserId, async, true);
        // With a profile already in hand the observer is dropped and the listener is never called.
        if (async && profile != null) {
            cr.unregisterContentObserver(profileObserver);
        }
        // The observer thread is only needed while waiting for a change
        if (!async || profile != null) {
            handler.quit();
        }
        return profile;
    }

    public static Profile downloadProfileAsync(Context context, String profileUserId, String clientUserId, ProfileListener listener) {
        return downloadProfile(context, profileUserId, clientUserId, listener, true);
    }

    public static void showProfileAvatar(Profile profile, ImageView view) {
        URL url = profile.getPhotoAvatar();
        // Falls back to a SMALL resize of the full photo; a MalformedURLException leaves url null,
        // which leads to the gender drawable below.
        if (url == null) {
            URL fullPhoto = profile.getFullPhoto();
            if (fullPhoto != null) {
                try {
                    url = PhotoUrls.resizePhotoUrl(fullPhoto, PhotoUrls.PhotoSize.SMALL);
                } catch (MalformedURLException e) {
                }
            }
        }
        if (url == null) {
            // Any gender value other than MALE gets the female drawable.
            if (profile.getGender() == Profile.MALE) {
                view.setImageResource(R.drawable.sam_map_profile_male);
            } else {
                view.setImageResource(R.drawable.sam_map_profile_female);
            }
        } else {
            displayAvatar(url, view);
        }
    }

    @TargetApi(16)
    public static void displayAvatar(final URL url, final ImageView dStrView) {
        // A null URL clears the image instead of loading.
        if (url == null) {
            AppLog.logWarning(logTag, "No URL provided to async avatar image loader.", new Throwable());
            dStrView.setImageBitmap(null);
        } else if (dStrView.getWidth() == 0) {
            dStrView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    ViewTreeObserver vto = dStrView.getViewTreeObserver();
                    // removeOnGlobalLayoutListener exists only from API 16; where it is missing,
                    // NoSuchMethodError selects the older removeGlobalOnLayoutListener.
                    try {
                        vto.removeOnGlobalLayoutListener(this);
                    } catch (NoSuchMethodError e) {
                        vto.removeGlobalOnLayoutListener(this);
                    }
                    AvatarLoader.showAvatarImage(url, dStrView);
                }
            });
        } else {
            showAvatarImage(url, dStrView);
        }
    }

    protected static void showAvatarImage(URL url, ImageView dStrView) {
        imageLoader.displayImage(url.toString(), dStrView, displayOptions);
    }

    public static void loadProfileAvatar(Context context, String profileUserId, String clientUserId, final ImageView view) {
        // No outer listener is chained from here
        final ProfileListener outerListener = null;
        // outerListener is always null, so a failure changes nothing on the view, which keeps its
        // placeholder.
        Profile profile = downloadProfileAsync(context, profileUserId, clientUserId, new ProfileListener() {
            @Override
            public final void onProfileDownloaded(final String userName, final Profile profile) {
                if (outerListener != null) {
                    outerListener.onProfileDownloaded(userName, profile);
                }
                // This runs on the observer's thread; the view is only touched on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Object tag = view.getTag(R.id.tag_profile_download_name);
                        // Drops stale results: if the view was tagged for another user or cleared
                        // at the synchronous branch below, a late download for "alice" is not
                        // drawn over it.
                        if (userName.equals(tag)) {
                            view.setTag(R.id.tag_profile_download_name, null);
                            AvatarLoader.showProfileAvatar(profile, view);
                        }
                    }
                });
            }

            @Override
            public final void onProfileDownloadFailed(String userName) {
                if (outerListener != null) {
                    outerListener.onProfileDownloadFailed(userName);
                }
            }
        });
        // Null means the profile is still pending; the tag records whom the view waits for, and
        // the male drawable is shown whatever the gender.
        if (profile == null) {
            view.setTag(R.id.tag_profile_download_name, profileUserId);
            view.setImageResource(R.drawable.sam_map_profile_male);
            return;
        }
        // A recycled view may still wait for an earlier user; it now shows this one.
        view.setTag(R.id.tag_profile_download_name, null);
        showProfileAvatar(profile, view);
    }
}
