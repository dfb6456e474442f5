/*
 * Adapts a list of RSS items to a ListView, where position 0 uses a featured layout and every
 * other position uses a plain feed layout. getView picks the layout by view type, reuses
 * convertView when one is given, and hands the row to setItem. setItem fills the title, date, HTML
 * description and image, then wires the taps. Items with YouTube ids open the standalone YouTube
 * player from the image or play icon. Other items open the section "name?position=N" through
 * MainActivity.showSection. setRssNewItems swaps the backing list and triggers a rebind.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.RssReader;
import com.ralvirix.libs.utils.ImageHelper;

import java.util.ArrayList;

public class RssListViewAdapter extends BaseAdapter {

	/**
	 * ListView uses view types as indices into its recycle bins, so these must stay within 0 to
	 * getViewTypeCount() - 1.
	 */
	private static final int TYPE_FEED = 0;
	private static final int TYPE_FEATURED = 1;

	private MainActivity mActivity;
	/**
	 * The list reference passed in is stored, and every count and bind indexes into it directly.
	 */
	private ArrayList<RssReader.RssItem> mRssItems;
	private String mSectionName;

	public RssListViewAdapter(MainActivity activity,
            ArrayList<RssReader.RssItem> rssItems, String sectionName) {
		mActivity = activity;
		mRssItems = rssItems; 
		mSectionName = sectionName;
	}
	
	/**
	 * notifyDataSetChanged makes the ListView re-read getCount and rebind the visible rows from
	 * the new list.
	 */
	public void setRssNewItems(ArrayList<RssReader.RssItem> rssItems) {
		mRssItems = rssItems; 
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRssItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mRssItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Position 0 maps to TYPE_FEATURED (1) and position 5 maps to TYPE_FEED (0), so the first row
	 * always gets the featured layout.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_FEATURED;
		} else {
			return TYPE_FEED;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return.
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d("rss.get", "position="+position);
		
		LinearLayout linearLayout = null;

		int type = getItemViewType(position);

		switch (type) {
		case TYPE_FEATURED:
			// ListView only passes back a convertView of the same view type, so it already holds
			// the featured layout.
			if (convertView == null) {
				// si el cache no está disponible, inflo el layout xml
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.rss_featured_list_item, parent, false);
			}
			// The cast requires the root of both row layouts to be a LinearLayout.
			linearLayout = (LinearLayout) convertView;

			setItem(position, linearLayout);

			break;
		case TYPE_FEED:
		default:
			if (convertView == null) {
				// si el cache no está disponible, inflo el layout xml
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.rss_list_item, parent, false);
			}
			linearLayout = (LinearLayout) convertView;

			setItem(position, linearLayout);
			break;

		}

		return linearLayout;
	}

	/**
	 * Binds one item into a row. Each branch resets the row, image and description listeners
	 * that a recycled row may carry from an earlier item.
	 */
	private void setItem(final int position, LinearLayout linearLayout) {
		TextView title = (TextView) linearLayout.findViewById(R.id.rss_title);
		TextView description = (TextView) linearLayout
				.findViewById(R.id.rss_description);
		TextView pubDate = (TextView) linearLayout
				.findViewById(R.id.rss_pub_date);
		ImageView image = (ImageView) linearLayout
				.findViewById(R.id.rss_image);
		ImageView playIcon = (ImageView) linearLayout
				.findViewById(R.id.rss_image_play);

		ImageHelper.getImage(mActivity,
				mRssItems.get(position).getImageURL(), image, R.drawable.placeholder_landscape);

		pubDate.setText(mRssItems.get(position).getPubDate());
		title.setText(mRssItems.get(position).getTitle());
		description.setText(Html.fromHtml(mRssItems.get(position)
				.getDescription()));
		// Only the first YouTube id of an item is ever played.
		if (mRssItems.get(position).getYoutubeIDS().size() > 0) {
			// Clearing the row listener means a video row does not navigate when tapped outside
			// the description and image.
			linearLayout.setOnClickListener(null);
			linearLayout.setClickable(false);
			description.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("rss.show.sivideo", mSectionName + "?position=" + position);
					// With section name "news" and position 3, this opens "news?position=3".
					mActivity.showSection(mSectionName + "?position="
							+ position);
				}
			});

			final String finalVideoId = mRssItems.get(position).getYoutubeIDS()
					.get(0);
			// An empty first id leaves the image without a listener.
			image.setOnClickListener(null);
			if (!finalVideoId.equals("")) {
				View.OnClickListener youtubeFeaturedClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mActivity.showWaitDialog(mActivity.getString(R.string.wait));
						// The player is started only when the YouTube service check returns
						// SUCCESS.
						if (YouTubeApiServiceUtil
								.isYouTubeApiServiceAvailable(mActivity)
								.equals(YouTubeInitializationResult.SUCCESS)) {
							// The arguments ask the player to start at 0 ms, autoplay, and open
							// full screen rather than as a lightbox; request code 1 tags the
							// result for the activity.
							Intent intent = YouTubeStandalonePlayer
									.createVideoIntent(mActivity,
											mActivity.getString(R.string.google_maps_key),
											finalVideoId, 0, true, false);
							mActivity.startActivityForResult(intent, 1);
						}
					}
				};
				// playIcon is null when the inflated layout has no rss_image_play view.
				if (playIcon != null) {
					Log.d("rss.show.playicon", "position="+position);
					playIcon.setVisibility(View.VISIBLE);
					playIcon.setOnClickListener(youtubeFeaturedClickListener);
				}
				image.setOnClickListener(youtubeFeaturedClickListener);
			}
		} else {
			// Hiding the icon stops a recycled row from an earlier video item from still showing
			// it.
			if (playIcon != null) {
				playIcon.setVisibility(View.GONE);
			}
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("rss.show.sivideo", mSectionName + "?position=" + position);
					mActivity.showSection(mSectionName + "?position="
							+ position);
				}
			});
			description.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("rss.show.sivideo", mSectionName + "?position=" + position);
					mActivity.showSection(mSectionName + "?position="
							+ position);
				}
			});
			Log.d("rss.show.videofalse", "position="+position);
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("rss.show.novideo", mSectionName + "?position=" + position);
					mActivity.showSection(mSectionName + "?position="
							+ position);
				}
			});
		}
	}
}
