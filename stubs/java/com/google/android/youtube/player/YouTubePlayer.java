// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, not served here): the player.
package com.google.android.youtube.player;

/** A video player; here it only remembers which video it was asked to load. */
public interface YouTubePlayer {

    void loadVideo(String videoId);

    /** Something that can set up a player, such as {@link YouTubePlayerFragment}. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    /** Told whether setting up a player worked. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
