// Stand-in for the YouTube Android Player API 1.2 (com.google.android.youtube.player, not served here): the player and its listener interfaces.
package com.google.android.youtube.player;

/**
 * Declares only part of the library's player; the YouTube interface also has play, pause,
 * cueVideo, release and further listener types.
 */
public interface YouTubePlayer {

    void loadVideo(String videoId);

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    enum PlayerStyle {
        DEFAULT,
        MINIMAL,
        CHROMELESS
    }

    enum ErrorReason {
        EMBEDDING_DISABLED,
        BLOCKED_FOR_APP,
        NOT_PLAYABLE,
        NETWORK_ERROR,
        UNAUTHORIZED_OVERLAY,
        PLAYER_VIEW_TOO_SMALL,
        PLAYER_VIEW_NOT_VISIBLE,
        EMPTY_PLAYLIST,
        AUTOPLAY_DISABLED,
        USER_DECLINED_RESTRICTED_CONTENT,
        USER_DECLINED_HIGH_BANDWIDTH,
        UNEXPECTED_SERVICE_DISCONNECTION,
        INTERNAL_ERROR,
        UNKNOWN
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }
}
