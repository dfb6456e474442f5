/*
 * Shows a Twitter search feed in a list once a Twitter session is stored, and wires a button that
 * starts the connection task. The search query defaults to a string resource and is replaced by
 * "feeds.twitter" from the atcode info when present. Page 1 fills a new adapter; a scroll listener
 * then requests pages 2, 3 and on when the list is moving with its last row in view, appending
 * each result to that adapter. refreshFragment reruns the whole setup on the stored view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.TwitterStatusListViewAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowTwitterFragment extends BaseFragment {
	/**
	 * Kept so refreshFragment can set up the same view again; holds the error layout if inflation
	 * or setup threw.
	 */
	View mView;
	/**
	 * Set only when page 1 returns tweets; each later page is added to this adapter's list.
	 */
	private TwitterStatusListViewAdapter adapter;

	public String getFragmentTag() {
		return "fragmentTwitterFeed";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			mView = inflater.inflate(R.layout.fragment_feeds_tw_listview, container, false);
			findAndInitViews(mView);
			return mView;
		} catch (Exception e) {
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowTwitterFragment", e);
			return mView;
		}
	}

	@Override
	public String getFragmentPageName() {
		return "twitterTimelinePage";
	}

	public void findAndInitViews(View v) {

		final View btn_login = v.findViewById(R.id.twitter_login);
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled before the task starts so a second tap cannot launch another connection
				// task.
				btn_login.setEnabled(false);
				((MainActivity) getActivity()).showWaitDialog("Iniciando Sesión");
				new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
			}
		});

		try {
			// A JSONException while reading the atcode info keeps this default query.
			String feedQuery = getActivity().getString(R.string.default_twitter_feed);
			try {
				JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(getActivity());
				if (atcodeInfo.has("feeds")) {
					JSONObject feedObject = atcodeInfo.getJSONObject("feeds");
					if (feedObject.has("twitter")) {
						feedQuery = feedObject.getString("twitter");
					}
				}

			} catch (JSONException ex) {
				Log.e("ShowTwitterFragment", "error al cargar el feed", ex);
			}
			final String finalFeedQuery = feedQuery;

			// Without a stored session none of the list setup runs, so the layout stays as
			// inflated.
			if (UserDataManager.IsTwitterConnected(getActivity().getApplicationContext())) {
				final ListView lv = (ListView) v.findViewById(R.id.tw_feed_list);
				if (lv != null) {
					lv.setVisibility(View.VISIBLE);
					LinearLayout layoutLoggedin = (LinearLayout) v.findViewById(R.id.layoutIniciarSesion);
					layoutLoggedin.setVisibility(View.GONE);

					// The dialog is indeterminate and cancelable; the code dismisses it only when
					// page 1 yields tweets.
					final ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.wait), getActivity().getString(R.string.loading_tweet), true, true);

					// The second argument is the page; 1 here, while the scroll listener passes
					// its own counter.
					new TwitterHelper.TwitterSearchTask(getActivity(), 1) {
						@Override
						protected void onPostExecute(List<twitter4j.Status> tweets) {
							super.onPostExecute(tweets);
							if (tweets != null && tweets.size() > 0) {
								Log.d("Twitter", "Ultimo Tweet " + tweets.get(tweets.size() - 1).getId());
								adapter = new TwitterStatusListViewAdapter(getActivity(), tweets);
								lv.setAdapter(adapter);
								ringProgressDialog.dismiss();

							} else {
								Log.d("Twitter", "tweets vacio");
							}
						}
					}.execute(finalFeedQuery);

					lv.setOnScrollListener(new AbsListView.OnScrollListener() {
						boolean scrolling = false;
						boolean loadMore = false;
						// Starts at 2 because page 1 is loaded above; it advances only after a
						// non-empty result, so an empty or failed page is asked for again.
						int page = 2;
						// Set while a page request is running so only one is in flight at a time.
						boolean loading = false;

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							Log.d("Twitter", "State Changed " + scrollState);
							// A state of 0 is the idle state, so any other state counts as
							// scrolling.
							scrolling = scrollState == 0 ? false : true;
							if (loadMore && scrolling && !loading) {
								// Both scroll callbacks can start a page request; the loading flag
								// keeps a second task from starting until the current one returns.
								loading = true;
								new TwitterHelper.TwitterSearchTask(getActivity(), page) {
									@Override
									protected void onPostExecute(List<twitter4j.Status> tweets) {
										super.onPostExecute(tweets);
										// Cleared before the result is checked, so a null or empty
										// page still lets the next request start.
										loading = false;
										if (tweets != null && tweets.size() > 0) {
											adapter.getTweets().addAll(tweets);
											Log.d("Twitter", "Ultimo Tweet " + tweets.get(tweets.size() - 1).getId());
											adapter.notifyDataSetChanged();
											page++;
										}
									}
								}.execute(finalFeedQuery);
							}

						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

							// True when the last visible row reaches the end: first 15 plus 5
							// visible against 20 total gives 20 >= 20.
							loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
							Log.d("Twitter", "loadMore " + loadMore);

							Log.d("Twitter", "scrolling " + scrolling);
							// Same trigger as in onScrollStateChanged, so a request can start from
							// either callback.
							if (loadMore && scrolling && !loading) {
								Log.d("Twitter", "loadMore " + totalItemCount);
								loading = true;
								new TwitterHelper.TwitterSearchTask(getActivity(), page) {
									@Override
									protected void onPostExecute(List<twitter4j.Status> tweets) {
										super.onPostExecute(tweets);
										loading = false;
										if (tweets != null && tweets.size() > 0) {
											adapter.getTweets().addAll(tweets);
											Log.d("Twitter", "Ultimo Tweet " + tweets.get(tweets.size() - 1).getId());
											adapter.notifyDataSetChanged();
											page++;
										}
									}
								}.execute(finalFeedQuery);
							}

						}
					});
				}
			}
		} catch (Exception e) {
			// Setup errors are only logged; views changed before the failure keep their new state.
			Log.e("ShowTwitterFragment", e.toString());
		}
	}

	@Override
	public void refreshFragment() {
		// Builds new listeners, so the scroll listener is replaced and its page counter returns to
		// 2, and page 1 is fetched again.
		findAndInitViews(mView);
		super.refreshFragment();
	}

}
