/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (see YouTubePlayer): a support-library
 * fragment whose view is the plain stand-in player.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment {
    private PlainPlayer mPlayer;
    private YouTubePlayer.OnInitializedListener mListener;

    /** The listener gets the player as soon as both it and the fragment's view exist. */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The key is ignored and success comes synchronously; the real fragment initializes
        // asynchronously through the service.
        mListener = listener;
        report();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPlayer = new PlainPlayer(getActivity());
        report();
        return mPlayer.view;
    }

    private void report() {
        if (mPlayer != null && mListener != null) {
            YouTubePlayer.OnInitializedListener listener = mListener;
            mListener = null;
            listener.onInitializationSuccess(mPlayer, mPlayer, false);
        }
    }
}
