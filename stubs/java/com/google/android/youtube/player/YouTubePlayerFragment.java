// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, not served here): the player fragment.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment that stands where the video would be (a black box). Nothing renders video here:
 * {@link #initialize} reports success with a player that logs and keeps the id given to loadVideo,
 * or a failure when the developer key is empty.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    static final String TAG = "YouTubePlayer";

    private String videoId;

    public YouTubePlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            Log.i(TAG, "initialize failed: no developer key");
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        Log.i(TAG, "initialized");
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void loadVideo(String id) {
                videoId = id;
                Log.i(TAG, "loadVideo " + id);
            }
        }, false);
    }
}
