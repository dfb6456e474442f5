/*
 * Lists YouTube videos in a ListView from a Data API URL built out of the "parameters" and
 * "apiType" entries of the "args" JSON, plus an optional search term from the arguments. Without a
 * search term, a "featured" video id is fetched separately and shown as a list header. mSearchURL
 * is built once per setup and reused for every page. The "load more" footer carries the next page
 * token and calls loadVideos again, which appends to mYoutubeListAdapter. mFeaturedView and
 * mLoadMoreView remember the current header and footer so each replaces the last instead of
 * stacking. When showProgress is true, the wait dialog shown before loading is dismissed on every
 * path of the list response handler.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.ImageHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowYoutubeListFragment extends BaseFragment {
	View mView;
	MainActivity mMainActivity;
	YoutubeListAdapter mYoutubeListAdapter;
	private String mMenuId = "";
	private String mSearchURL;
	/**
	 * False for instances made by newInstance, which then never show or dismiss the wait dialog;
	 * true for the no-argument constructor.
	 */
	boolean showProgress = true;
	private String mNoDataText = "";
	private View mLoadMoreView;
	private View mFeaturedView;

	public ShowYoutubeListFragment(){
		showProgress = true;
	}
	
	public ShowYoutubeListFragment(boolean progress){
		showProgress = progress;
	}
	
	/**
	 * Only "args" is stored, so "search" and "menuId" are read back as null for instances made
	 * here.
	 */
	public static ShowYoutubeListFragment newInstance(String args) {
		ShowYoutubeListFragment f = new ShowYoutubeListFragment(false);
	
		Bundle args1 = new Bundle();
		args1.putString("args", args);
		f.setArguments(args1);
	
		return f;
	}

	@Override
	public String getFragmentPageName() {
		return "youtube_feed";
	}
	
    public String getFragmentTag() {
        return "fragmentYoutubeFeed";
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("ShowYoutubeListFragment", "onCreateView");		
		try {
			mView = inflater.inflate(R.layout.fragment_feeds_youtube, container, false);
			// The cast throws if the host activity is not a MainActivity; the catch below then
			// shows the error layout.
			mMainActivity = (MainActivity) getActivity();
			findAndInitViews(mView, inflater);
		} catch (Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPeopleListFragment", e);
		} 
		
		return mView;
	}

	/**
	 * The URL is built first because loadVideos reads mSearchURL. The featured request is skipped
	 * whenever a search term is present.
	 */
	public void findAndInitViews(View v, LayoutInflater inflater) {
		
		String args = getArguments().getString("args");
		Log.d("ShowYoutubeListFragment", "args "+args);
		
		String search = getArguments().getString("search");
		
		String menuId = getArguments().getString("menuId");
		if (menuId != null){
			setMenuId(menuId);
		}
		
		try {
			JSONObject jsonArgs = new JSONObject(args);		
			
			// optString returns "" when "apiType" is absent, which getURLList maps to the search
			// endpoint.
			mSearchURL = getURLList(jsonArgs.optJSONObject("parameters"), jsonArgs.optString("apiType"), search);
			
			if (showProgress) mMainActivity.showWaitDialog(mMainActivity.getString(R.string.loading));
			
			if (jsonArgs.has("featured") && (search == null || search.equals(""))) getFeaturedItem(inflater,jsonArgs);
	
			if (jsonArgs.has("parameters")) {
				setNoDataText(jsonArgs.optJSONObject("parameters"));
				loadVideos(inflater, "");
			}
		}catch (Exception ex){
			Log.e("youtube", "featured error",ex);
		}
	}
	
	private void setNoDataText(JSONObject parameters){
		// A missing "eventType" yields "", so the general no-data text is used.
		if (parameters.optString("eventType").equals("live")){
			mNoDataText = mMainActivity.getString(R.string.youtube_no_data_live);
		}else{
			mNoDataText = mMainActivity.getString(R.string.youtube_no_data);
		}
	}
	
	private String getURLList(JSONObject parameters, String type, String search) throws JSONException{
		String url = getString(R.string.youtube_base_url);
		// "playlist" selects playlistItems and "videos" selects videos; any other value, including
		// "", selects search.
		if (type.equals("playlist"))
			url = url + "playlistItems";
		else if (type.equals("videos"))
			url = url + "videos";
		else
			url = url + "search";
		
		url = url + "?part=snippet&key="+getString(R.string.google_browser_api_key);
		
		for (int i = 0; i<parameters.names().length(); i++){
			String name = parameters.names().getString(i);
			// A parameter is kept unless it is "q" while a search term is present, because the
			// search term supplies q instead; values are appended exactly as given.
			if ((name.equals("q") && (search == null || search.equals(""))) || !name.equals("q")){
				url = url + "&" + name + "=" + parameters.getString(name);
			}
		}
		
		if (search != null && !search.equals("")){
			try {
				// URLEncoder turns spaces into '+', so "live music" becomes "live+music"; if the
				// encoding is rejected, the raw term is appended.
				search = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("ShowYoutubeListFragment", "encoding "+search, e);
			}
			url = url + "&q=" + search;
		}
		
		return url;
	}
	
	private void getFeaturedItem(final LayoutInflater inflater, JSONObject jsonArgs) throws JSONException{
		String featured = jsonArgs.getString("featured");
		String urlFeatured = getString(R.string.youtube_base_url)+"videos?id="+featured+"&part=snippet,topicDetails,statistics&key="+getString(R.string.google_browser_api_key);
		ApiCalls.getExternalUrl(urlFeatured, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					if (content != null && !content.equals("")){
						JSONObject featuredObject;
						featuredObject = new JSONObject(content);
						ListView listView = (ListView) mView.findViewById(R.id.youtube_listview);
						// Inflating against listView without attaching gives the header
						// list-compatible layout params; it is added to the list only below.
						View featuredView = inflater.inflate(R.layout.youtube_featured_list_item, listView, false);
						if (listView != null) {
                            // The response can arrive after the fragment is detached, and the
                            // header is then dropped.
                            if (ShowYoutubeListFragment.this.isAdded()) {
                                setFeaturedView(featuredView, featuredObject);
                                // A refresh sends this request again, so the earlier header is
                                // removed first and at most one header remains.
                                if (mFeaturedView != null) listView.removeHeaderView(mFeaturedView);
                                listView.addHeaderView(featuredView);
                                mFeaturedView = featuredView;
                            }
                        }
					}
				} catch (Exception ex){
					Log.e("ShowYoutubeListFragment", "get featured url", ex);
				}
			}
			@Override
			public void onFailure(String content, Throwable error) {
				Log.e("ShowYoutubeListFragment", content, error);
			}
		});
	}
	
	private void setFeaturedView(View featuredView, JSONObject featuredObject){
		try {
			JSONArray items = featuredObject.optJSONArray("items");
			if (items != null && items.length() > 0){
				// Only the first item is used; a missing snippet throws JSONException, which is
				// logged, and the header keeps its inflated content with no click handler.
				JSONObject snippet = items.getJSONObject(0).getJSONObject("snippet");
				if (snippet.has("thumbnails")){
					String thumbURL = "";
					if (snippet.getJSONObject("thumbnails").has("high")){
						thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
					}else if (snippet.getJSONObject("thumbnails").has("medium")){
						thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
					}else{
						thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
					}
					ImageView youtubeThumb = (ImageView) featuredView.findViewById(R.id.youtubeThumb);
					ImageHelper.getImage(mMainActivity, thumbURL, youtubeThumb, R.drawable.placeholder_vid_2x);
				}
				if (snippet.has("title")) {
					TextView youtubeTitle = (TextView) featuredView.findViewById(R.id.youtubeTitle);
					youtubeTitle.setText(snippet.getString("title"));
				}
				if (snippet.has("description")) {
					TextView youtubeDescription = (TextView) featuredView.findViewById(R.id.youtubeDescription);
					youtubeDescription.setText(snippet.getString("description"));
				}
				if (snippet.has("publishedAt")) {
					TextView youtubePublishDate = (TextView) featuredView.findViewById(R.id.youtubePublishDate);
					// Keeps the first ten characters, the date part of an ISO 8601 timestamp. A
					// shorter string throws StringIndexOutOfBoundsException, which this catch does
					// not take; it reaches the catch in onSuccess.
					youtubePublishDate.setText(snippet.getString("publishedAt").substring(0, 10));
				}
				final String videoId = items.getJSONObject(0).getString("id");
				featuredView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			            if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mMainActivity)
			                    .equals(YouTubeInitializationResult.SUCCESS)) {
			                Intent intent = YouTubeStandalonePlayer.createVideoIntent(
			                        mMainActivity, mMainActivity.getString(R.string.google_maps_key), videoId,
			                        0, true, false);
			                // Started from the activity, so any result goes to MainActivity rather
			                // than to this fragment.
			                mMainActivity.startActivityForResult(intent, 1);
			            } else {
			                // If YouTube is not available, open the video in YouTube website.
			            	mMainActivity.startActivityForResult(
			                        new Intent(Intent.ACTION_VIEW,
			                                Uri.parse("http://www.youtube.com/watch?v="+videoId)),1);
			            }
					}
				});
			}
		} catch (JSONException e) {
			Log.e("ShowYoutubeListFragment", "onclick featured", e);
		}
	}
	
	/**
	 * An empty or null pageToken means a first load, which replaces the adapter; a non-empty token
	 * fetches a later page and appends it.
	 */
	private void loadVideos(final LayoutInflater inflater, final String pageToken){
		String url = mSearchURL;
		// For a token "T" the request becomes mSearchURL plus "&pageToken=T".
		if (pageToken != null && !pageToken.equals("")) url = url + "&pageToken="+pageToken;
		// The API key is masked before the URL goes to the log
		Log.d("ShowYoutubeListFragment.URL", mSearchURL.replaceAll("key=[^&]*", "key=***"));
		ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
                // Responses arriving after the fragment is detached are dropped, and the wait
                // dialog is dismissed.
                if (content != null && !content.equals("") && isAdded()) {
					Log.i("ShowYoutubeListFragment", "response "+content);
					try{
						JSONObject youtubeResponse = new JSONObject(content);
						// The dialog is dismissed at the end of this block, or in the catch
						// on a parse exception.
						int total = youtubeResponse.optJSONObject("pageInfo").optInt("totalResults");
						// Both counts default to 0 when absent; a response with no pageInfo object
						// throws NullPointerException, which the catch handles like a parse error.
						int perPage = youtubeResponse.optJSONObject("pageInfo").optInt("resultsPerPage");
						
						View layoutNoData = mView.findViewById(R.id.layout_youtube_no_data);
						TextView txtYoutubeNoData = (TextView) mView.findViewById(R.id.txt_youtube_no_data);
						ListView listView = (ListView) mView.findViewById(R.id.youtube_listview);
						
						// A total of 0 hides the list and shows the no-data text chosen by
						// setNoDataText.
						if (total == 0){							
							listView.setVisibility(View.GONE);
							layoutNoData.setVisibility(View.VISIBLE);
							txtYoutubeNoData.setText(mNoDataText);
						}else{					
							listView.setVisibility(View.VISIBLE);
							layoutNoData.setVisibility(View.GONE);
							final String nextPageToken = youtubeResponse.optString("nextPageToken");		
							// The footer is made anew for each page, with that page's next token.
							if (listView.getFooterViewsCount() > 0) listView.removeFooterView(mLoadMoreView);
							// With 120 results, 50 per page and a token present, a footer is
							// added; optString gives "" when the token is absent, so the last page
							// gets none.
							if (total > perPage && !nextPageToken.equals("")){
								setLoadMoreView(inflater, listView, nextPageToken);
							}
							JSONArray arrayResult = youtubeResponse.optJSONArray("items");
							if (arrayResult != null && arrayResult.length() > 0){
								// Appends only when an adapter exists and this is a later page; a
								// first load or refresh always installs a fresh adapter.
								if (mYoutubeListAdapter != null && pageToken != null && !pageToken.equals("")){
									Log.d("ShowYoutubeListFragment", "adapter exists "+arrayResult.length());
									mYoutubeListAdapter.addVideos(arrayResult);
								}else{
									Log.d("ShowYoutubeListFragment", "adapter is null "+arrayResult.length());
									mYoutubeListAdapter = new YoutubeListAdapter(mMainActivity, arrayResult);
									listView.setAdapter(mYoutubeListAdapter);
								}
							}
						}
						if (showProgress) mMainActivity.dismissWaitDialog();
					} catch (Exception ex){
						Log.e("ShowYoutubeListFragment", "response not json", ex);
						if (showProgress) mMainActivity.dismissWaitDialog();
					}
				} else {
					if (showProgress) mMainActivity.dismissWaitDialog();
				}
			}
			
			@Override
			public void onFailure(String content, Throwable error) {
				Log.e("ShowYoutubeListFragment", content, error);
				if (showProgress) mMainActivity.dismissWaitDialog();
			}
		});		
	}
	
	private void setLoadMoreView(final LayoutInflater inflater, ListView listView, final String pageToken){
		// Stored so the next response can remove this footer before adding the one for its own
		// page.
		View loadMoreView = mLoadMoreView = inflater.inflate(R.layout.youtube_more_list_item, listView, false);				
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showProgress) mMainActivity.showWaitDialog(mMainActivity.getString(R.string.loading));
				// The token captured here is the one this footer was made for, so each footer
				// fetches exactly the page after the one that created it.
				loadVideos(inflater, pageToken);
			}
		});
		listView.addFooterView(loadMoreView);
		Log.d("ShowYoutubeListFragment", "more item added to footer");
	}
	
	@Override
	public void refreshFragment() {
		// Reruns the whole setup: the URL is rebuilt and the featured request is sent again, which
		// replaces the header.
		LayoutInflater inflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findAndInitViews(mView, inflater);
		super.refreshFragment();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public boolean searchImplemented(){
		return true;
	}

	public String getMenuId() {
		return mMenuId;
	}

	public void setMenuId(String mMenuId) {
		this.mMenuId = mMenuId;
	}
	
	@Override
	public String getSearchDeeplink(String searchTerm) {
		// The term is appended as given, so menu id "m1" and term "cats" give "m1?search=cats"; an
		// empty menu id gives "?search=cats".
		String deepLink = getMenuId() + "?search="+searchTerm;
		return deepLink;
	}
}
