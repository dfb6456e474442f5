/*
 * Shows one RSS item in full: its title, image, HTML content and any YouTube videos attached to
 * it. The item comes in through the constructor and stays in a field. findAndInitViews builds the
 * view from that field, both when the view is created and again on each refreshFragment. The first
 * YouTube ID becomes a featured video, played by tapping the image or the play icon. Any further
 * IDs are joined into one YouTube Data API request, and each returned video becomes a tappable row
 * in the YouTube layout. Those rows are tagged so that a later refresh can remove them before
 * adding the new set.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowRssFeedDetailFragment extends BaseFragment {
	
	private View myView; 
    /**
     * The item being shown; it is set only by the constructor, and every view filled in
     * findAndInitViews reads from it.
     */
    private RssReader.RssItem mRssItem;
    /**
     * Cast in onCreateView; the click listeners and refreshFragment use it, so they rely on
     * onCreateView having run first.
     */
    private MainActivity mActivity;
    String mSectionName;

	public ShowRssFeedDetailFragment(RssReader.RssItem rssItem) {
		mRssItem = rssItem;
	}
	
	public static ShowRssFeedDetailFragment newInstance(RssReader.RssItem rssItem) {
		ShowRssFeedDetailFragment f = new ShowRssFeedDetailFragment(rssItem);
        return f;
    }

	public String getFragmentTag() {
		return "fragmentRSSDetail";		
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        View view;
        // If inflating or filling the views throws, the error layout is returned instead and kept
        // as myView, so a later refresh works on that layout.
        try {
            view = inflater.inflate(R.layout.fragment_show_rss_detalle, container, false);
            mActivity = (MainActivity) getActivity();
            myView = view;
            findAndInitViews(view, inflater);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            view = myView;
            Log.e("CreateViewError", "ShowRssFeedDetailFragment", e);
        }
        return view;

    }

	@Override
	public String getFragmentPageName() {
		return "RSSDetail";
	}
	
	/**
	 * Called again from refreshFragment on the same view; rows from an earlier load are removed
	 * before the related-video rows are added again.
	 */
	protected void findAndInitViews(View v, final LayoutInflater inflater) {
		// Hidden once the featured video is wired, or once the first related row has been added.
		final View youtubeLayoutLoading = v.findViewById(R.id.youtube_layout_loading);
		ImageView imView = (ImageView)v.findViewById(R.id.rss_image);		
		TextView title = (TextView)v.findViewById(R.id.rss_title);
		TextView content = (TextView)v.findViewById(R.id.rss_webview);
		
		if(title != null)
			title.setText(mRssItem.getTitle());
		
		// Loads the item's image URL into the view, showing the landscape placeholder until it
		// arrives.
		ImageHelper.getImage(getActivity(), mRssItem.getImageURL(), imView, R.drawable.placeholder_landscape);
		String contentEncoded = mRssItem.getContentEncoded();
		// Html.fromHtml turns the markup into styled text; when the content is null, setText is
		// skipped and the view keeps whatever it showed before.
		if (contentEncoded != null) {
			content.setText(Html.fromHtml(contentEncoded));
		}

		// Example: IDs ["a","b","c"] make "a" the featured video and send "b,c" to the API for the
		// related rows.
		if (mRssItem.getYoutubeIDS() != null) {
			if (mRssItem.getYoutubeIDS().size() > 0) {
				// The play icon is shown whenever the list is non-empty, even when the first ID is
				// empty and no listener is attached below.
				View playIcon = v.findViewById(R.id.rss_image_play);
				playIcon.setVisibility(View.VISIBLE);
				String firstVideoId = mRssItem.getYoutubeIDS().get(0);
				
				if (!firstVideoId.equals("")) {
					v.findViewById(R.id.youtube_layout).setVisibility(View.VISIBLE);
					
					final String finalVideoId = firstVideoId;
					// One listener is shared by the play icon and the image. It shows the wait
					// dialog first, then starts the standalone player only when the YouTube API
					// service reports SUCCESS. The player starts at time 0 with autoplay on and
					// lightbox mode off, using request code 1.
					final View.OnClickListener youtubeFeaturedClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mActivity.showWaitDialog(mActivity.getString(R.string.wait));

							if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mActivity)
									.equals(
											YouTubeInitializationResult.SUCCESS)) {
								Intent
										intent =
										YouTubeStandalonePlayer
												.createVideoIntent(mActivity,
														mActivity.getString(R.string.google_maps_key),
														finalVideoId, 0, true,
														false);
								mActivity.startActivityForResult(intent, 1);
							}
						}
					};
					
					playIcon.setOnClickListener(youtubeFeaturedClickListener);
					imView.setOnClickListener(youtubeFeaturedClickListener);			
					
					youtubeLayoutLoading.setVisibility(View.GONE);
				}
				
				if (mRssItem.getYoutubeIDS().size() >= 2) {
					// remaining videos after the featured one
					String youtubeIDS =	TextUtils.join(",", mRssItem.getYoutubeIDS().subList(1, mRssItem.getYoutubeIDS().size()));				
					// The join is empty only when exactly one ID remains and it is empty: ["a",""]
					// is skipped, while ["a","",""] gives "," and is sent.
					if (!youtubeIDS.equals("")) {
						final View youtubeLayout = v.findViewById(R.id.youtube_layout);
						youtubeLayout.setVisibility(View.VISIBLE);
						// Builds, for example, base +
						// "videos?id=b,c&part=snippet,topicDetails,statistics&key=…". The snippet
						// part is what supplies each title and thumbnail below.
						String urlList = getString(R.string.youtube_base_url) + "videos?id="
								+ youtubeIDS + "&part=snippet,topicDetails,statistics&key="
								+ getString(R.string.google_browser_api_key);
						ApiCalls.getExternalUrl(urlList, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
							public void onSuccess(String response) {
								
								// A null or empty body does nothing, so the loading view stays
								// visible.
								if(response == null || response.equals("")) {
									
								} else {
									try {

										JSONObject rootObj = new JSONObject(response);
										JSONArray streamList = rootObj.optJSONArray("items");
										if (streamList != null && streamList.length() > 0) {
											// Earlier rows are removed only after a non-empty
											// result arrives, so a refresh whose request returns
											// nothing keeps the old rows.
											removeRelatedRows((LinearLayout) youtubeLayout);
											for (int j = 0; j < streamList.length(); j++) {
												JSONObject itemObj = streamList.optJSONObject(j);
												final View vYoutube = inflater.inflate(R.layout.rss_youtube_item, null, false);
												TextView youtubeTitle = (TextView) vYoutube
														.findViewById(R.id.youtubeLiveTitle);
												ImageView youtubeThumb = (ImageView) vYoutube
														.findViewById(R.id.youtubeLiveThumb);

												// getJSONObject throws when an item has no snippet.
												// The outer catch then ends the loop: rows already
												// added stay, and later items are dropped.
												JSONObject snippet = itemObj.getJSONObject("snippet");

												youtubeTitle.setText(snippet.optString("title"));

												if (snippet.has("thumbnails")) {
													String t_url = "";

													// Prefers the high thumbnail, then medium, then
													// default; if none of the three exists, the lookup
													// throws into the same catch.
													if (snippet.getJSONObject("thumbnails").has("high")) {
														t_url = snippet.getJSONObject("thumbnails")
																.getJSONObject("high")
																.getString("url");
													} else if (snippet.getJSONObject("thumbnails")
															.has("medium")) {
														t_url = snippet.getJSONObject("thumbnails")
																.getJSONObject("medium")
																.getString("url");
													} else {
														t_url = snippet.getJSONObject("thumbnails")
																.getJSONObject("default")
																.getString("url");
													}

													ImageHelper.
															getImage(mActivity, t_url, youtubeThumb,
																	R.drawable.placeholder_vid_2x);
												}

												String videoId = "";
												// The id may be an object holding videoId or a plain
												// string; if it is neither, an empty id is passed to
												// the player.
												if(itemObj.optJSONObject("id") != null) {
													videoId = itemObj.getJSONObject("id").getString("videoId");
												} else if (!itemObj.optString("id").equals("")){
													videoId = itemObj.optString("id");
												}

												Log.d("rss.youtube", "id=" + videoId);
												final String finalVideoId = videoId;
												vYoutube.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														if (YouTubeApiServiceUtil
																.isYouTubeApiServiceAvailable(mActivity)
																.equals(YouTubeInitializationResult.SUCCESS)) {
															Intent intent =	YouTubeStandalonePlayer
																			.createVideoIntent(mActivity,
																					mActivity
																							.getString(
																									R.string.google_maps_key),
																					finalVideoId, 0, true,
																					false);
															mActivity
																	.startActivityForResult(intent,
																			1);
														}
													}
												});
												// The tag marks the row so that removeRelatedRows
												// finds it on the next load.
												vYoutube.setTag(RELATED_ROW_TAG);
												((LinearLayout) youtubeLayout).addView(vYoutube);
												youtubeLayoutLoading.setVisibility(View.GONE);
											}
									

										}
									} catch (Exception e) {
										Log.e("ShowRssFeedDetailFragment", "get list url", e);
									}
								}
							}

							// A failure is only logged; the loading view stays visible and the
							// existing rows stay.
							public void onFailure(String responseBody, Throwable error) {
								Log.e("ShowRssFeedDetailFragment", responseBody, error);
							}
						});
					}
				}
			}
		}
	}

	private static final String RELATED_ROW_TAG = "rssRelatedVideo";

	/**
	 * Walks the children from last to first, so removing one does not shift the indexes still to
	 * be visited. Untagged children, such as the layout's own views, are kept.
	 */
	private void removeRelatedRows(LinearLayout layout) {
		for (int i = layout.getChildCount() - 1; i >= 0; i--) {
			if (RELATED_ROW_TAG.equals(layout.getChildAt(i).getTag())) {
				layout.removeViewAt(i);
			}
		}
	}

	@Override
	public void refreshFragment() {
		// findAndInitViews needs an inflater for the related rows, so one is taken from the
		// activity; this requires mActivity to be set.
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findAndInitViews(myView, inflater);
		super.refreshFragment();
	}
}
