/*
 * The stand-in player behind YouTubePlayerFragment and YouTubePlayerSupportFragment (see
 * YouTubePlayer): names the cued video in a text view.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.TextView;

/**
 * Unlike YouTube's player, it shows the cued id as text, plays nothing and ignores fullscreen
 * settings.
 */
final class PlainPlayer implements YouTubePlayer, YouTubePlayer.Provider {
    final TextView view;
    private PlayerStateChangeListener mStateListener;

    PlainPlayer(Context context) {
        view = new TextView(context);
        view.setText("YouTube");
    }

    @Override
    public void cueVideo(String videoId) {
        view.setText("YouTube: " + videoId);
        if (mStateListener != null) {
            mStateListener.onLoading();
            mStateListener.onLoaded(videoId);
        }
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        mStateListener = listener;
    }

    @Override
    public void setFullscreenControlFlags(int flags) {
    }

    @Override
    public void setShowFullscreenButton(boolean show) {
    }
}
