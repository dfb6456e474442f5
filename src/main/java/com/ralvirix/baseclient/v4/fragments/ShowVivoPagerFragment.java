/*
 * Shows a live event history as a swipeable pager and keeps it in sync with a socket connection
 * and an HTTP history API. onCreateView registers the event types from the arguments with the
 * shared HistoryManager, loads the first history, and wires the pager and the connection-status
 * strip. Each later change rebuilds the pager through createNewVivoPagerAdapter with a fresh
 * adapter: pushed events, filter buttons, resume, and restore all take this path. The static
 * filter fields are shared by every instance and decide whether a refresh shows the cached history
 * or fetches a filtered list. Swiping past the first page pages older items in from the API and
 * prepends them.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.VivoPagerAdapter;
import com.ralvirix.baseclient.v4.polls.ShowPoll2Fragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.HistoryManager;
import com.ralvirix.libs.utils.SocketSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowVivoPagerFragment extends BaseFragment {

	/**
	 * Connection state shown by the status strip; only CONNECTED makes the strip hide itself after
	 * a delay.
	 */
	private enum ConnectionStatus {
		CONNECTED, CONNECTING, DISCONNECTED,
	}

	/**
	 * Comma-separated event types passed as the type query parameter; it is only the starting
	 * value of mLastFilter.
	 */
	public static final String INTERACTIVE_FILTER = "sh_tweet_action,poll_sh_results,poll_answered_response,sh_poll,poll_ended,sh_poll2,poll_answered_response2,poll_final_response2";
	/**
	 * Static, so every instance reads and overwrites the same filter; onResume and onCreateView
	 * reset it from the pollsFilter argument.
	 */
	public static String mLastFilter = INTERACTIVE_FILTER;
	public static boolean filterPressed = false;

	public static final String TAG = ShowVivoPagerFragment.class.getName();
	/**
	 * Page size for the older-history request made when the user swipes past the first page.
	 */
	public static final int NUMBER_OF_ITEMS_TO_GET = 10;

	protected VivoPagerAdapter mVivoAdapter;
	protected VivoPager mPager;
	protected View mView;
	protected Context mActivity;
	private HistoryManager mHistoryManager;
	private String mAtcode;
	private ShowImageFragment.OnImageClickListener mOnImageClickListener;
	private String marker;
	/**
	 * Offset added to the relative time in mOnChangeTimeListener; it stays 0 unless code outside
	 * this file sets it.
	 */
	long markerFrom = 0;

	public String currentHistoryID;
	ShowPoll2Fragment.OnVoteListener mOnVoteListener;
	ShowVideoFragment.OnVideoPlayListener mOnVideoPlayListener;
	ShowPoll2Fragment.OnVoteSMSListener mOnVoteSMSListener;
	OnPageChangedListener mOnPageChangedListener;
	boolean detached = false;
	/**
	 * Static, so a dialog shown by one instance can be dismissed by another.
	 */
	static ProgressDialog mLoadingVivoDialog;
	boolean userScroll = false;

	/**
	 * Factory method to generate a new instance of the fragment.
	 *
	 * @return une nouvelle instance du fragment.
	 */
	public static ShowVivoPagerFragment newInstance(final String historyID,
			final String atcode, final String marker,
			final boolean mOutsideByBackButtonHistory, boolean isDateVisibility,
			String[] events) {

		// Only historyID, atcode, marker and events go into the arguments, and pollsFilter is
		// fixed to false; onCreateView reads them back.
		final ShowVivoPagerFragment f = new ShowVivoPagerFragment();
		final Bundle args = new Bundle();
		args.putString("historyid", historyID);
		args.putString("atcode", atcode);
		args.putString("marker", marker);
		args.putStringArray("events", events);
		args.putBoolean("pollsFilter", false);

		f.setArguments(args);

		return f;

	}

	/**
	 * Factory method to generate a new instance of the fragment.
	 *
	 * @return une nouvelle instance du fragment.
	 */

	public static ShowVivoPagerFragment newInstance(final String historyID,
			final String atcode, final String marker,
			final boolean mOutsideByBackButtonHistory,
			boolean isDateVisibility, String[] events, boolean pollsFilter) {

		final ShowVivoPagerFragment f = new ShowVivoPagerFragment();
		final Bundle args = new Bundle();
		args.putString("historyid", historyID);
		args.putString("atcode", atcode);
		args.putString("marker", marker);
		args.putStringArray("events", events);
		// When pollsFilter is true, onCreateView and onResume open the pager on the "sh_poll2"
		// filter and not on the cached history.
		args.putBoolean("pollsFilter", pollsFilter);

		f.setArguments(args);

		return f;

	}

	public interface OnPageChangedListener {
		void OnPageChange(final long itemTimeInMillis);
	}

	public void setOnPageChangedListener(
			final OnPageChangedListener mOnPageChangedListener) {
		this.mOnPageChangedListener = mOnPageChangedListener;
	}

	public interface OnChangeTimeListener {
		int OnChangeCurrentTime(final long currentTime);
	}

	/**
	 * Maps a playback time to a page: markerFrom plus the relative time goes to the
	 * HistoryManager, and any non-negative index becomes the current page with smooth scrolling.
	 * With markerFrom 0 and relativeTime 3000, it looks up time 3000. A negative result leaves the
	 * page unchanged and is returned as is.
	 */
	OnChangeTimeListener mOnChangeTimeListener = new OnChangeTimeListener() {

		@Override
		public int OnChangeCurrentTime(final long relativeTime) {
			Log.d("vod", "OnChangeCurrentTime current " + relativeTime);
			long toCheck = markerFrom + relativeTime;
			int item = -1;
			if (mHistoryManager != null && mPager != null) {
				item = mHistoryManager.getNextElementIndex(toCheck);
				if (item >= 0) {
					Log.d("vod", "OnChangeCurrentTime item " + item);
					mPager.setCurrentItem(item, true);
				}
			}
			return item;
		}

	};

	public OnChangeTimeListener getOnChangeTimeListener() {
		return mOnChangeTimeListener;
	}

	public void setOnVoteSMSListener(
			ShowPoll2Fragment.OnVoteSMSListener mOnVoteSMSListener) {
		this.mOnVoteSMSListener = mOnVoteSMSListener;

	}

	/**
	 * Event types registered in onCreateView; getHistory joins them into the commands string, so
	 * it is cleared before each registration pass.
	 */
	private ArrayList<String> mCommandsRegistered = new ArrayList<String>();

	@Override
	public void onResume() {
		// Re-derives the static filter state from this instance's arguments, so a filter set by
		// another instance or an earlier click does not carry over into a resume.
		final boolean pollsFilter = getArguments().getBoolean("pollsFilter");
		Log.d("filtering", "onResume");
		if (pollsFilter) {
			Log.d("pollsFilter", "pollsFilter es true");
			mLastFilter = "sh_poll2";
			filterPressed = true;
		} else {
			Log.d("pollsFilter", "pollsFilter es false");
			filterPressed = false;
			mLastFilter = null;
		}

		// The filtered branch fetches from the API, while the null branch rebuilds from the
		// HistoryManager cache without a request.
		if (filterPressed) {
			filterAndShowHistory(mLastFilter);
			Log.d("filter", "filter pressed = " + mLastFilter);
		} else {
			filterAndShowHistory(null);
			Log.d("filter", "filter NOT pressed");
		}
		super.onResume();
	}
	
	@Override
	public String getFragmentPageName(){
		return "livePage";
	}
	
	public String getFragmentTag() {
		return TAG;
	}

	/**
	 * Records the event type for getHistory's commands list and has the HistoryManager deliver
	 * that event to the callback through a Handler on the calling thread.
	 */
	private void registerEvent(String event,
			HistoryManager.HistoryEventReceivedCallback callback) {
		mCommandsRegistered.add(event);
		mHistoryManager.setEventReceiver(event, new Handler(), callback);
	}

	/**
	 * Joins the registered events as "a,b,c," and then cuts the trailing comma; it expects at
	 * least one registered event. It returns the cache at once, before any request finishes, and
	 * the callbacks later rebuild the pager.
	 */
	private JSONArray getHistory() {
		String commands = "";
		for (int i = 0; i < mCommandsRegistered.size(); i++) {
			commands += mCommandsRegistered.get(i) + ",";
		}
		commands = commands.substring(0, commands.length() - 1);
		Log.d("socketIOTest", "commands=" + commands);

		// With no marker the update opens on the newest item, the last index. With a marker it
		// opens on index 0. Failures are ignored, so the pager keeps what it had.
		if (marker == null || marker.equals("")) {
			mHistoryManager.updateHistory(commands,
					new HistoryManager.HistoryCallback() {

						@Override
						public void onFinishRequest(final JSONArray history) {
							createNewVivoPagerAdapter(history,
									history.length() - 1);
						}

						@Override
						public void onFailureRequest(final String failure) {
						}

					});

		} else {
			mHistoryManager.updateMarkerHistory(marker, commands,
					new HistoryManager.HistoryCallback() {

						@Override
						public void onFinishRequest(final JSONArray history) {
							createNewVivoPagerAdapter(history, 0);
						}

						@Override
						public void onFailureRequest(final String failure) {
						}

					});
		}

		return mHistoryManager.getHistoryFromCache();

	}

	/**
	 * Every pushed event rebuilds the pager from cache; the null historyID clears
	 * currentHistoryID, so the pager jumps to the newest item.
	 */
	HistoryManager.HistoryEventReceivedCallback defaultCallback = new HistoryManager.HistoryEventReceivedCallback() {

		@Override
		public void onEventReceived(JSONObject jsonCommand, int historyIndex) {
			Log.d("socketIOTest", "UpdateVivoPager");
			updateVivoPager(jsonCommand, historyIndex, null);
		}
	};

	private void setDateVisibility(boolean visibility) {
		if (mView != null) {

			// Toggles the marquee's parent container, not the text view itself, so the whole date
			// row appears or disappears.
			TextView txt = ((TextView) mView.findViewById(R.id.historyMarquee));

			if (visibility)
				((View) txt.getParent()).setVisibility(View.VISIBLE);
			else
				((View) txt.getParent()).setVisibility(View.GONE);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("lifecycle", "ShowFivoPagerFragment.onDetach");
		// The socket callbacks check this flag so they do not touch views after the fragment
		// leaves its activity.
		detached = true;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		// Arguments are read first because the HistoryManager, the socket singleton and the API
		// paths are all keyed by atcode.
		currentHistoryID = getArguments().getString("historyid");
		mAtcode = getArguments().getString("atcode");
		marker = getArguments().getString("marker");
		final boolean pollsFilter = getArguments().getBoolean("pollsFilter");

		Log.d("filtering", "onCreateView");
		if (pollsFilter) {
			Log.d("pollsFilter", "pollsFilter es true");
			mLastFilter = "sh_poll2";
			filterPressed = true;
		} else {
			Log.d("pollsFilter", "pollsFilter es false");
			filterPressed = false;
			mLastFilter = null;
		}

		mActivity = getActivity();
		detached = false;

		// Events must be registered before getHistory below, since getHistory builds its commands
		// from mCommandsRegistered.
		mHistoryManager = HistoryManager.getInstance(mAtcode, mActivity);

		String[] events = getArguments().getStringArray("events");
		mCommandsRegistered.clear();
		for (int i = 0; i < events.length; i++) {
			registerEvent(events[i], defaultCallback);
		}

		try {

			// Inflate the layout for this fragment
			mView = inflater.inflate(R.layout.fragment_show_vivo_pager,
					container, false);
			mPager = (VivoPager) mView.findViewById(R.id.pager);
			mPager.setPageMargin(10);

			// With a filter active the initial cached load is skipped; onResume then calls
			// filterAndShowHistory with the filter.
			if (!filterPressed) {
				getHistory();
			}

			// Swiping left past the first page loads older history using the adapter's current
			// items; swiping past the last page only logs.
			mPager.setOnSwipeOutListener(new VivoPager.OnSwipeOutListener() {

				@Override
				public void onSwipeOutAtStart() {
					Log.d("viewpager", "inicio");
					getMoreHistoryAndRefreshPager(mVivoAdapter
							.getHistoryItems());
				}

				@Override
				public void onSwipeOutAtEnd() {
					Log.d("viewpager", "fin");
				}

			});

			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				// userScroll tracks whether a drag is in progress: true from DRAGGING until the
				// pager goes IDLE.
				@Override
				public void onPageScrollStateChanged(int arg0) {
					switch (arg0) {
					case ViewPager.SCROLL_STATE_SETTLING:
						break;
					case ViewPager.SCROLL_STATE_IDLE:
						userScroll = false;
						break;
					case ViewPager.SCROLL_STATE_DRAGGING:
						userScroll = true;
						break;
					}

				}
			});

			// A color of -1 is 0xFFFFFFFF as an ARGB int, so a selected filter label turns white
			// and the others go light gray.
			setFilterButtons(mView, -1);

			// Shared by the "Subscribed" and "SocketAlive" events. Socket events can arrive off
			// the main thread, so the strip update is posted to the UI thread and dropped once the
			// fragment is detached.
			SocketSingleton.EventReceivedCallback connectedCallback = new SocketSingleton.EventReceivedCallback() {

				@Override
				public void onEventReceived(String dataJson) {
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (isAdded() && getActivity() != null
										&& !detached)
									try {
										connectionStatusStripSet(
												getString(R.string.connection_status_connected),
												getResources()
														.getColor(
																R.color.connection_status_connected),
												ConnectionStatus.CONNECTED);
									} catch (Exception e) {
										Log.e("test_socket",
												"interactivo disconnected", e);
									}
							}
						});
				}
			};

			SocketSingleton.getInstance(mAtcode).setEventReceiver(
					"Subscribed",
					connectedCallback);
			
			SocketSingleton.getInstance(mAtcode).setEventReceiver(
					"SocketAlive",
					connectedCallback);

			// Any "SocketConnecting" event puts the strip into the connecting text and color and
			// keeps it visible.
			SocketSingleton.getInstance(mAtcode).setEventReceiver(
					"SocketConnecting",
					new SocketSingleton.EventReceivedCallback() {
						public void onEventReceived(String eventName) {
							if (getActivity() != null)
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (isAdded() && getActivity() != null
												&& !detached)
											try {
												connectionStatusStripSet(
														getString(R.string.connection_status_connecting),
														getResources()
																.getColor(
																		R.color.connection_status_connecting),
														ConnectionStatus.CONNECTING);
											} catch (Exception e) {
												Log.e("test_socket",
														"interactivo disconnected",
														e);
											}
									}
								});
						}
					});

			// Four socket events (disconnected, restarting, retrying, reconnect) all show the same
			// disconnected strip.
			SocketSingleton.EventReceivedCallback disconnectedCallback = new SocketSingleton.EventReceivedCallback() {
				public void onEventReceived(String eventName) {
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (isAdded() && getActivity() != null
										&& !detached)
									try {
										connectionStatusStripSet(
												getString(R.string.connection_status_disconnected),
												getResources()
														.getColor(
																R.color.connection_status_disconnected),
												ConnectionStatus.DISCONNECTED);
									} catch (Exception e) {
										Log.e("test_socket",
												"interactivo disconnected", e);
									}
							}
						});
				}
			};
			SocketSingleton.getInstance(mAtcode).setEventReceiver(
					"SocketDisconnected", disconnectedCallback);
			SocketSingleton.getInstance(mAtcode).setEventReceiver(
					"SocketRestarting", disconnectedCallback);
			SocketSingleton.getInstance(mAtcode).setEventReceiver(
					"SocketRetrying", disconnectedCallback);
			SocketSingleton.getInstance(mAtcode).setEventReceiver(
					"SocketReconnect", disconnectedCallback);
		} catch (Exception ex) {
			// Any failure in building the pager or wiring callbacks falls back to an error layout,
			// and that layout becomes mView.
			mView = inflater.inflate(R.layout.fragment_show_error, container,
					false);
			Log.e("CreateViewError", "ShowVivoPagerFragment", ex);
		}

		return mView;
	}

	private void connectionStatusStripSet(String status, int color,
			final ConnectionStatus cs) {
		// Assumes mView still holds the pager layout; the error layout has no connection_status
		// view.
		final TextView tvStrip = (TextView) mView
				.findViewById(R.id.connection_status);

		tvStrip.setText(status);
		tvStrip.setBackgroundColor(color);
		// Connected slides the strip up and hides it 2000 ms later, on the thread that made the
		// Handler. Every other state slides it down at once and keeps it visible.
		if (cs == ConnectionStatus.CONNECTED) {
			Handler hnd = new Handler();
			hnd.postDelayed(new Runnable() {

				@Override
				public void run() {
					Animation slide = AnimationUtils.loadAnimation(mActivity,
							R.anim.slide_up_notification_bar);
					tvStrip.setAnimation(slide);
					tvStrip.setVisibility(View.GONE);
				}
			}, 2000);
		} else {
			Log.d("IamatConnectionManager", "show strip");
			Animation slide = AnimationUtils.loadAnimation(mActivity,
					R.anim.slide_down_notification_bar);
			tvStrip.setAnimation(slide);
			tvStrip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void refreshFragment() {
		if (filterPressed) {
			filterAndShowHistory(mLastFilter);
			Log.d("filter", "filter pressed = " + mLastFilter);
		} else {
			filterAndShowHistory(null);
			Log.d("filter", "filter NOT pressed");
		}
	}

	public JSONObject getCurrentHistory() {
		int position = mPager.getCurrentItem();
		// optJSONObject returns null when the current position is outside the adapter's items, so
		// callers may get null.
		JSONObject historyEvent = mVivoAdapter.getHistoryItems().optJSONObject(
				position);
		return historyEvent;
	}

	/**
	 * Builds a new array holding arr1's items followed by arr2's, keeping only items whose "event"
	 * passes HistoryManager.isHistoryEvent. An item without an "event" string throws
	 * JSONException.
	 */
	private JSONArray concatArray(JSONArray arr1, JSONArray arr2)
			throws JSONException {

		JSONArray result = new JSONArray();

		int i = 0;
		for (i = 0; i < arr1.length(); i++) {
			JSONObject evento = arr1.getJSONObject(i);
			if (HistoryManager.isHistoryEvent(evento.getString("event")))
				result.put(evento);
		}

		for (i = 0; i < arr2.length(); i++) {
			JSONObject evento = arr2.getJSONObject(i);
			if (HistoryManager.isHistoryEvent(evento.getString("event")))
				result.put(evento);
		}

		return result;
	}

	public void showLoadingVivoDialog(Context aContext, String message) {
		// Cancelable, so the user can dismiss it with back while the request is still running.
		mLoadingVivoDialog = ProgressDialog.show(aContext, "", message);
		mLoadingVivoDialog.setCancelable(true);
		Log.d("dialog", "show mLoadingVivoDialog dialog");
	}

	public void dismissLoadingVivoDialog() {
		Log.d("dialog", "mLoadingVivoDialog "
				+ (mLoadingVivoDialog != null ? true : false));
		if (mLoadingVivoDialog != null) {
			Log.d("dialog", "dismiss mLoadingVivoDialog dialog");
			mLoadingVivoDialog.dismiss();
		}
	}

	/**
	 * Guards against overlapping older-history requests; it is set before the request and cleared
	 * on success, on failure, and on a JSON error before sending.
	 */
	private boolean gettingMoreHistory = false;

	private void getMoreHistoryAndRefreshPager(final JSONArray historyItems) {

		if (!gettingMoreHistory) {
			gettingMoreHistory = true;
			try {
				// get previous history
				long timestamp = historyItems.getJSONObject(0).getLong("time") - 1;
				if (timestamp == -1) {
					Toast.makeText(mActivity, "No more history",
							Toast.LENGTH_LONG).show();
				} else {
					showLoadingVivoDialog(mActivity, "Cargando...");

					String path = null;

					// With a filter active, the same type list that produced the current pages is
					// added so that older pages match it.
					if (filterPressed) {
						path = "atcode/" + mAtcode + "/history/till/"
								+ timestamp + "/" + NUMBER_OF_ITEMS_TO_GET
								+ "?type=" + mLastFilter;
					} else {
						path = "atcode/" + mAtcode + "/history/till/"
								+ timestamp + "/" + NUMBER_OF_ITEMS_TO_GET;
					}

					ApiCalls.get(path, null,
							new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(String response) {

									// update history
									try {
										final JSONArray array = new JSONObject(
												response).getJSONArray("history");
										try {
											int actualPos = array.length() - 1;

											// Moves to the index of the last fetched item before
											// the combined list is installed.
											mPager.setCurrentItem(actualPos);

											// Fetched items go in front of the existing ones
											// because they are older; both lists are filtered
											// through isHistoryEvent.
											JSONArray historyItemsAux = concatArray(
													array, historyItems);
											mVivoAdapter
													.setHistoryItems(historyItemsAux);
											mVivoAdapter.notifyDataSetChanged();

											gettingMoreHistory = false;

											Log.d("viewpager", "repos="
													+ actualPos);
										} catch (JSONException e) {
											e.printStackTrace();
										}

									} catch (JSONException e) {
										Log.d("filter", "json exception ", e);
										e.printStackTrace();
									}

									dismissLoadingVivoDialog();
								}

								@Override
								public void onFailure(String responseBody,
										Throwable error) {
									Log.d("tabstrip", "error = " + error);
									Log.d("filter", "response failure");
									dismissLoadingVivoDialog();
									gettingMoreHistory = false;
								}
							});
				}

			} catch (JSONException e) {
				dismissLoadingVivoDialog();
				gettingMoreHistory = false;
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		try {
			super.onViewStateRestored(savedInstanceState);
		} catch (Exception ex) {
			Log.e("ShowVivoPagerFragment", "onViewStateRestored", ex);
			// manually set the current adapter
			JSONArray historyArray = mHistoryManager.getHistoryFromCache();
			int currentPosition = historyArray.length() - 1;
			if (currentHistoryID != null && !currentHistoryID.equals("")) {
				currentPosition = getPositionFromID(currentHistoryID,
						historyArray);
			}
			createNewVivoPagerAdapter(historyArray, currentPosition);
		}
	}

	public void updateVivoPager(final JSONObject commandReceived,
			final int previousIndexOfSameHistoryElement, String historyID) {
		// Stores the given ID, even null, as the page to open; null or empty means open on the
		// newest item.
		currentHistoryID = historyID;

		try {
			TextView activityStrip = (TextView) mView
					.findViewById(R.id.activity_strip);
			// Hides the filter strip, since a rebuild from cache shows unfiltered history.
			activityStrip.setVisibility(View.GONE);

			JSONArray historyArray = mHistoryManager.getHistoryFromCache();
			int currentPosition = historyArray.length() - 1;
			if (currentHistoryID != null && !currentHistoryID.equals("")) {

				currentPosition = getPositionFromID(currentHistoryID,
						historyArray);
			}
			createNewVivoPagerAdapter(historyArray, currentPosition);

		} catch (Exception ex) {
			Log.e("updateVivoPager", "error", ex);
		}

	}

	private void alphaAnimation(View mView) {

		/* Alpha animation effect */
		Animation mAnimation = new AlphaAnimation(1, 0);
		mAnimation.setDuration(100);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(12);
		mAnimation.setRepeatMode(Animation.REVERSE);
		mView.setAnimation(mAnimation);

	}

	/**
	 * Linear scan for the item whose "id" equals aHistoryID; items without an "id" are skipped.
	 * With no match it returns the last index, and for an empty array that is -1.
	 */
	private int getPositionFromID(final String aHistoryID,
			final JSONArray aHistory) {
		int position = aHistory.length() - 1;
		for (int i = 0; i < aHistory.length(); ++i) {
			try {
				if (aHistoryID.equals(aHistory.getJSONObject(i)
						.getString("id"))) {
					return i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return position;
	}

	public void setOnImageClickListener(
			final ShowImageFragment.OnImageClickListener aOnImageClickListener) {
		this.mOnImageClickListener = aOnImageClickListener;
		// The listener is also kept in the field so that each adapter made later by
		// createNewVivoPagerAdapter gets it too.
		if (mVivoAdapter != null)
			mVivoAdapter.setOnImageClickListener(this.mOnImageClickListener);
	}

	protected void createNewVivoPagerAdapter(final JSONArray aHistory,
			final int aCurrentPosition) {
		try {
			// A callback may arrive after the fragment is removed; without this check
			// getChildFragmentManager would fail on a detached fragment.
			if (isAdded()) {
				// A new adapter is made on each call, so each stored listener is applied again;
				// setting one only on the old adapter would be lost on the next rebuild.
				mVivoAdapter = new VivoPagerAdapter(mActivity,
						getChildFragmentManager(), aHistory, mAtcode);

				mVivoAdapter.setOnImageClickListener(mOnImageClickListener);
				mVivoAdapter.setOnVoteListener(mOnVoteListener);
				mVivoAdapter.setOnVideoPlayListener(mOnVideoPlayListener);
				mVivoAdapter.setOnVoteSMSListener(mOnVoteSMSListener);
				// The adapter must be attached before setCurrentItem, or the position has no pages
				// to refer to.
				mPager.setAdapter(mVivoAdapter);
				mVivoAdapter.pagerFinishLoading();
				mPager.setCurrentItem(aCurrentPosition);
			}
		} catch (Exception ex) {
			Log.e("ShowVivoPager", "createNewVivoPagerAdapter.error", ex);
		}
	}

	public void setOnVideoPlayListener(
			final ShowVideoFragment.OnVideoPlayListener aLisenter) {
		this.mOnVideoPlayListener = aLisenter;
		if (mVivoAdapter != null)
			mVivoAdapter.setOnVideoPlayListener(mOnVideoPlayListener);
	}

	public void setOnVoteListener(final ShowPoll2Fragment.OnVoteListener aLisenter) {
		this.mOnVoteListener = aLisenter;
		if (mVivoAdapter != null)
			mVivoAdapter.setOnVoteListener(mOnVoteListener);
	}

	public void filterAndShowHistory(final String command) {

		if (mView != null) {
			final TextView activityStrip = (TextView) mView
					.findViewById(R.id.activity_strip);

			// At most 25 newest items of the given types; the path is built even when command is
			// null, but only the filter branch sends it.
			String path = "atcode/" + mAtcode + "/history/till/now/25?type="
					+ command;

			Log.d("filtering", path);

			// Null means show everything: the filter state is cleared and the pager is rebuilt at
			// once from the HistoryManager cache, with no request.
			if (command == null) {
				filterPressed = false;

				if (activityStrip != null) {
					Animation slide = AnimationUtils.loadAnimation(mActivity,
							R.anim.slide_up_notification_bar);
					activityStrip.setAnimation(slide);
					activityStrip.setVisibility(View.GONE);
				}

				JSONArray jArray = mHistoryManager.getHistoryFromCache();
				int currentPosition = jArray.length() - 1;

				if (currentHistoryID != null && !currentHistoryID.equals("")) {
					currentPosition = getPositionFromID(currentHistoryID,
							jArray);
				}

				createNewVivoPagerAdapter(jArray, currentPosition);

			} else {
				Log.d("filter", "show strip");
				Animation slide = AnimationUtils.loadAnimation(mActivity,
						R.anim.slide_down_notification_bar);
				activityStrip.setAnimation(slide);
				activityStrip.setVisibility(View.GONE);
				activityStrip.setText(getString(R.string.filter_loading));

				// The filter is recorded before the request, so a refresh or an older-history
				// swipe during the request already uses it.
				mLastFilter = command;
				filterPressed = true;

				ApiCalls.get(path, null,
						new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String response) {

								// The response may arrive after the fragment is removed; then it
								// is dropped and the pager is left as it was.
								if (isAdded()) {
									try {

										Log.d("filter", "response success");
										JSONArray jArray = new JSONObject(
												response)
												.getJSONArray("history");

										int currentPosition = jArray.length() - 1;

										// Keeps the page the user was on if that ID is in the
										// filtered result, otherwise opens on the newest filtered
										// item.
										if (currentHistoryID != null
												&& !currentHistoryID
														.equals("")) {

											currentPosition = getPositionFromID(
													currentHistoryID, jArray);
										}

										Log.d("filtering", "response = "
												+ jArray);
										createNewVivoPagerAdapter(jArray,
												currentPosition);
										activityStrip
												.setText(getString(R.string.filter_showing_activity));

									} catch (JSONException e) {
										Log.d("filter", "json exception ", e);
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onFailure(String responseBody,
									Throwable error) {
								Log.d("tabstrip", "error = " + error);
								Log.d("filter", "response failure");
							}
						});
			}
		}
	}

	/**
	 * Every child of the container must be a TextView, or the cast throws ClassCastException.
	 */
	private void unselectAllChildItems(final LinearLayout view) {
		for (int i = 0; i < view.getChildCount(); i++) {
			TextView item = (TextView) view.getChildAt(i);
			item.setTextColor(Color.LTGRAY);
		}
	}

	/**
	 * Wires the five filter labels; each click asks for its event types and then turns the clicked
	 * label to aFilterTextColor after resetting its siblings to light gray.
	 */
	protected void setFilterButtons(final View mView, final int aFilterTextColor) {

		final LinearLayout parentFilterView = (LinearLayout) mView
				.findViewById(R.id.filter_container);

		final TextView filterText = (TextView) mView
				.findViewById(R.id.filter_texts);
		filterText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				filterAndShowHistory("sh_text_command");
				unselectAllChildItems(parentFilterView);
				((TextView) view).setTextColor(aFilterTextColor);
			}

		});

		final TextView filterMedia = (TextView) mView
				.findViewById(R.id.filter_media);
		filterMedia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// The media button covers three event types: images, media and HTML items.
				filterAndShowHistory("sh_img,sh_media,sh_html");
				unselectAllChildItems(parentFilterView);
				((TextView) view).setTextColor(aFilterTextColor);
			}

		});

		final TextView filterTweets = (TextView) mView
				.findViewById(R.id.filter_tweets);
		filterTweets.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				filterAndShowHistory("sh_featured_item,sh_tweet_action");
				unselectAllChildItems(parentFilterView);
				((TextView) view).setTextColor(aFilterTextColor);
			}

		});

		final TextView filterAll = (TextView) mView
				.findViewById(R.id.filter_all);
		filterAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// The All button passes null, which shows the cached unfiltered history and needs
				// no request.
				filterAndShowHistory(null);
				unselectAllChildItems(parentFilterView);
				((TextView) view).setTextColor(aFilterTextColor);
			}

		});

		final TextView filterPolls = (TextView) mView
				.findViewById(R.id.filter_polls);
		filterPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				filterAndShowHistory("poll_sh_results,poll_answered_response,sh_poll,poll_ended,sh_poll2,poll_answered_response2,poll_final_response2");
				unselectAllChildItems(parentFilterView);
				((TextView) view).setTextColor(aFilterTextColor);
			}

		});

	}

	@Override
	public void onAttach(final Activity activity) {
		// The host activity must implement OnFragmentAttached, or the cast throws; it is told this
		// fragment's atcode.
		super.onAttach(activity);
		((OnFragmentAttached) activity).onFragmentAttached(getArguments()
				.getString("atcode"));

	}

}
