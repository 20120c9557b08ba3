// Stand-in for the YouTube Android Player API 1.2 (com.google.android.youtube.player, not served here): the view that hosts the player; no YouTube app runs here, so initialization reports the service missing.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The real view binds to the player service of the installed YouTube app. Its initialization
 * result therefore follows what is installed: with no YouTube app (as here) the listener hears
 * {@link YouTubeInitializationResult#SERVICE_MISSING}, on the main looper as with the real view.
 */
public class YouTubePlayerView extends ViewGroup implements YouTubePlayer.Provider {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.length() == 0) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        final YouTubeInitializationResult result = youTubeAppState();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailure(YouTubePlayerView.this, result);
            }
        });
    }

    /** Missing or disabled YouTube app; an installed, enabled one still has no player service here. */
    private YouTubeInitializationResult youTubeAppState() {
        try {
            boolean enabled = getContext().getPackageManager()
                    .getApplicationInfo("com.google.android.youtube", 0).enabled;
            return enabled ? YouTubeInitializationResult.ERROR_CONNECTING_TO_SERVICE
                    : YouTubeInitializationResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return YouTubeInitializationResult.SERVICE_MISSING;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, r - l, b - t);
        }
    }
}
