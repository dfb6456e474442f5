/*
 * A list adapter over a growing JSONArray of YouTube API items. The constructor and addVideos
 * append items, and getView binds each row's thumbnail, title, description and date from the
 * item's snippet. A tap plays the video whose id videoIdOf takes from whichever shape the item
 * has. Playback uses the standalone player when the YouTube service is available, and otherwise a
 * view intent for the watch URL.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows for the "items" of a YouTube Data API answer (search, videos or playlistItems), filled as
 * ShowYoutubeListFragment fills its featured header. A tap plays the video.
 */
public class YoutubeListAdapter extends BaseAdapter {
	private final MainActivity mMainActivity;
	/**
	 * Items are appended one by one into this array, so the caller's array itself is never kept.
	 */
	private final JSONArray mItems = new JSONArray();

	public YoutubeListAdapter(MainActivity activity, JSONArray items) {
		mMainActivity = activity;
		addItems(items);
	}

	public void addVideos(JSONArray items) {
		addItems(items);
		// Only this path notifies; the constructor runs before the adapter is attached to any
		// list.
		notifyDataSetChanged();
	}

	private void addItems(JSONArray items) {
		for (int i = 0; i < items.length(); i++) {
			mItems.put(items.opt(i));
		}
	}

	@Override
	public int getCount() {
		return mItems.length();
	}

	@Override
	public Object getItem(int position) {
		return mItems.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is rebound in full below, so nothing from its previous item is left
		// behind.
		View row = convertView != null ? convertView
				: mMainActivity.getLayoutInflater().inflate(R.layout.youtube_list_item, parent, false);
		JSONObject item = mItems.optJSONObject(position);
		// A missing snippet is treated as empty, so the opt calls below give empty strings.
		JSONObject snippet = item.optJSONObject("snippet");
		if (snippet == null) {
			snippet = new JSONObject();
		}
		JSONObject thumbnails = snippet.optJSONObject("thumbnails");
		String thumbURL = "";
		if (thumbnails != null) {
			// Prefers high, then medium, then default; with no thumbnails at all thumbURL stays
			// empty.
			JSONObject thumb = thumbnails.has("high") ? thumbnails.optJSONObject("high")
					: thumbnails.has("medium") ? thumbnails.optJSONObject("medium") : thumbnails.optJSONObject("default");
			thumbURL = thumb == null ? "" : thumb.optString("url");
		}
		ImageHelper.getImage(mMainActivity, thumbURL, (ImageView) row.findViewById(R.id.youtubeThumb), R.drawable.placeholder_vid_2x);
		((TextView) row.findViewById(R.id.youtubeTitle)).setText(snippet.optString("title"));
		((TextView) row.findViewById(R.id.youtubeDescription)).setText(snippet.optString("description"));
		// Keeps the first 10 characters, the date part of an ISO 8601 timestamp; shorter values
		// are shown whole.
		String published = snippet.optString("publishedAt");
		((TextView) row.findViewById(R.id.youtubePublishDate)).setText(published.length() > 10 ? published.substring(0, 10) : published);

		// Computed once per bind and captured by the listener, so a recycled row plays its current
		// item.
		final String videoId = videoIdOf(item);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mMainActivity)
						.equals(YouTubeInitializationResult.SUCCESS)) {
					// Starts at 0 ms with autoplay on and lightbox mode off.
					Intent intent = YouTubeStandalonePlayer.createVideoIntent(
							mMainActivity, mMainActivity.getString(R.string.google_maps_key), videoId,
							0, true, false);
					mMainActivity.startActivityForResult(intent, 1);
				} else {
					// If YouTube is not available, open the video in YouTube website.
					mMainActivity.startActivityForResult(
							new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)), 1);
				}
			}
		});
		return row;
	}

	/**
	 * The id is a string for "videos", an object holding videoId for "search", and sits in
	 * snippet.resourceId for "playlistItems".
	 */
	private static String videoIdOf(JSONObject item) {
		// A search item {"id":{"videoId":"abc"}} returns "abc" here. A videos item {"id":"abc"}
		// has no id object and no resourceId, so it falls through to the last line and also
		// returns "abc". The resourceId check comes before the plain id because a playlistItems id
		// is not the video id.
		JSONObject id = item.optJSONObject("id");
		if (id != null) {
			return id.optString("videoId");
		}
		JSONObject snippet = item.optJSONObject("snippet");
		JSONObject resourceId = snippet == null ? null : snippet.optJSONObject("resourceId");
		if (resourceId != null) {
			return resourceId.optString("videoId");
		}
		return item.optString("id");
	}
}
