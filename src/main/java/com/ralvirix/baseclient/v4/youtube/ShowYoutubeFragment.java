/*
 * Shows one video's thumbnail, title and description, read from the JSON string stored under
 * "args" in the fragment arguments. A tap on the thumbnail opens the video in the standalone
 * YouTube player, or in a browser view when the YouTube service is unavailable. onCreateView
 * assigns myView before calling findAndInitViews, which reads that field rather than its
 * parameter. Any exception that escapes setup makes onCreateView show the error layout instead.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONObject;

public class ShowYoutubeFragment extends BaseFragment {
	private View myView;

	@Override
	public String getFragmentPageName() {
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			myView = inflater.inflate(R.layout.fragment_show_youtube, container, false);
			findAndInitViews(myView);
		} catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowVideoFragment", e);
        }
		return myView;
	}
	
	private void findAndInitViews(View v) {
			
			// When the fragment has no arguments, getArguments() returns null; the
			// NullPointerException lies outside the try below and reaches onCreateView, which then
			// shows the error layout.
			String args = getArguments().getString("args");
			Log.d("youtube", "args "+args);
						
			// Assigned exactly once before the listener captures it, so the anonymous class can
			// read it as effectively final.
			String videoId;
			try {
				JSONObject jsonArgs = new JSONObject(args);
				if (jsonArgs.getJSONObject("data").has("snippet")){
					JSONObject snippet = jsonArgs.getJSONObject("data").getJSONObject("snippet");
					if (snippet.has("thumbnails")){
						String thumbURL = "";
						// Thumbnail size is chosen high, then medium, then default; if none is
						// present, getJSONObject("default") throws, the catch logs it, and title
						// and description are then left unset.
						if (snippet.getJSONObject("thumbnails").has("high")){
							thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
						}else if (snippet.getJSONObject("thumbnails").has("medium")){
							thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
						}else{
							thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
						}
						ImageView youtubeThumb = (ImageView) myView.findViewById(R.id.youtubeLiveThumb);
						ImageHelper.getImage(getActivity(), thumbURL, youtubeThumb, R.drawable.placeholder_landscape);
						
						// The id is read only when thumbnails exist, so without thumbnails no
						// click handler is installed.
						videoId = jsonArgs.getJSONObject("data").getString("id");
								
						youtubeThumb.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
					            // On SUCCESS the player intent starts at 0 ms, with autoplay on
					            // and lightbox mode off.
					            if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity())
					                    .equals(YouTubeInitializationResult.SUCCESS)) {
					                Intent intent = YouTubeStandalonePlayer.createVideoIntent(
					                        getActivity(), getString(R.string.google_maps_key), videoId,
					                        0, true, false);
					                startActivityForResult(intent, 1);
					            } else {
					                // If YouTube is not available, open the video in YouTube website.
					            	startActivityForResult(
					                        new Intent(Intent.ACTION_VIEW,
					                                Uri.parse("http://www.youtube.com/watch?v="+videoId)),1);
					            }
							}
						});
					}
					
					// Title and description are filled whether or not a thumbnail was found.
					if (snippet.has("title")){
						TextView youtubeTitle = (TextView) myView.findViewById(R.id.youtubeLiveTitle);		
						youtubeTitle.setText(snippet.getString("title"));
					}
					if (snippet.has("description")){
						TextView youtubeDescription = (TextView) myView.findViewById(R.id.youtubeLiveSubtitle);		
						youtubeDescription.setText(snippet.getString("description"));
					}
				}
			}catch (Exception ex){
				Log.e("youtube", "featured error",ex);
			}
	}
}
