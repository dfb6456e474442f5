/*
 * Embeds a YouTube player as a child fragment and fills title and description from a separate Data
 * API request for the same video. findAndInitViews parses the video id into the featured field,
 * then starts player initialization and the HTTP request. onInitializationSuccess later reads
 * featured to cue the video, so the field must be set before initialize is called. The response
 * handler getFeaturedLink writes into myView. An empty id leaves the player container empty and
 * sends no request.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowYoutubeFragmentPlayer extends BaseFragment implements
		YouTubePlayer.OnInitializedListener {
	private View myView;
	/**
	 * Stays "" when "data" has no "id", and keeps its previous value if parsing throws; an empty
	 * value skips all player and request setup.
	 */
	String featured = "";

	@Override
	public String getFragmentPageName() {
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			myView = inflater.inflate(R.layout.fragment_show_youtube_player, container, false);
			findAndInitViews(myView);
		} catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowVideoFragment", e);
        }
		return myView;
	}
	
	private void findAndInitViews(View v) {
		
		String args = getArguments().getString("args");
		Log.d("youtube", "args "+args);
		
		try {
			JSONObject jsonArgs = new JSONObject(args);			
			// A missing "data" object makes getJSONObject throw; the catch logs it and featured is
			// left unchanged.
			if (jsonArgs.getJSONObject("data").has("id")){
				featured = jsonArgs.getJSONObject("data").getString("id");
			}else{
				featured = "";
			}
		} catch (Exception ex){
			Log.e("youtube", "featured error", ex);
		}
		
		if (!featured.equals("")){
			Log.d("ShowYoutubeFragment", "featured on init "+featured);
			YouTubePlayerSupportFragment mYoutubePlayerFragment = new YouTubePlayerSupportFragment();
			// This fragment receives the initialization callback, so onInitializationSuccess or
			// onInitializationFailure runs after featured has been set above.
			mYoutubePlayerFragment.initialize(getString(R.string.google_maps_key), this);
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The player goes into the child fragment manager, so it lives and is removed along
			// with this fragment; commit() applies the replacement asynchronously.
			fragmentTransaction.replace(R.id.fragment_youtube_player, mYoutubePlayerFragment);
			fragmentTransaction.commit();

					// For an id "abc" this requests videos?id=abc with the snippet, topicDetails
					// and statistics parts; only the snippet is used by getFeaturedLink.
					String url = getString(R.string.youtube_base_url)+"videos?id="+featured+"&part=snippet,topicDetails,statistics&key="+getString(R.string.google_browser_api_key);
					ApiCalls.getExternalUrl(url, null, getFeaturedLink);					
				}
	}
	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider arg0,
			YouTubeInitializationResult result) {
		Log.e("ShowYoutubeFragment", result.name());
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider arg0, YouTubePlayer player,
			boolean arg2) {
		// The listener's callbacks are all empty, so state changes trigger no action here.
		player.setPlayerStateChangeListener(new VideoListener());
		Log.d("ShowYoutubeFragment", "featured on succes"+featured);
		// cueVideo prepares the video without starting playback; the user starts it from the
		// player.
		player.cueVideo(featured);
	}
	
	private final class VideoListener implements YouTubePlayer.PlayerStateChangeListener {

		@Override
		public void onAdStarted() {
			
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason arg0) {
			
		}

		@Override
		public void onLoaded(String arg0) {
					
		}

		@Override
		public void onLoading() {
			
		}

		@Override
		public void onVideoEnded() {
		
		}

		@Override
		public void onVideoStarted() {
			
		}
		
	}
	
	/**
	 * As a field initializer this handler exists from construction on, so it is already non-null
	 * when findAndInitViews passes it to ApiCalls.
	 */
	AsyncHttpClientIamat.AsyncHttpResponseHandler getFeaturedLink = new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(String content) {
			try {
				if (content != null && !content.equals("")){
					JSONObject featuredObject;
					featuredObject = new JSONObject(content);
					JSONArray items = featuredObject.getJSONArray("items");
					// An empty "items" array leaves title and description as inflated and logs
					// nothing; only the first item is ever read.
					if (items.length() > 0){
						JSONObject item = items.getJSONObject(0);
						if (item != null && item.has("snippet")){
							JSONObject snippet = item.getJSONObject("snippet");						
							if (snippet.has("title")) {
								TextView youtubeTitle = (TextView) myView.findViewById(R.id.youtubeLiveTitle);
								youtubeTitle.setText(snippet.getString("title"));
							}
							if (snippet.has("description")) {
								TextView youtubeDescription = (TextView) myView.findViewById(R.id.youtubeLiveSubtitle);
								youtubeDescription.setText(snippet.getString("description"));
							}
						} else {
							Log.e("ShowYoutubeFragment", "no snippet");
						}
					}
				}
			} catch (Exception ex){
				Log.e("ShowYoutubeFragment", "get featured url", ex);
			}
		}
		
		@Override
		public void onFailure(String content, Throwable error) {
			Log.e("ShowYoutubeFragment", content, error);
		}
	};
}
