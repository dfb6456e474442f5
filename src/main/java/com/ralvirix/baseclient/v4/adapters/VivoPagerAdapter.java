/*
 * Serves one pager page per entry in a JSONArray of live events. Each entry is a JSON object with
 * an "event" name and a "data" object. getItem branches on the event name and hands the data, as a
 * JSON string, to the matching fragment's factory; some types also get the atcode or a listener.
 * An unknown event, a JSON error, or an sh_card that is not a recipe gives a text fragment showing
 * the loading string. getItemPosition returns POSITION_NONE, so after setHistoryItems a call to
 * notifyDataSetChanged rebuilds every page. Listeners are read only when a page is created, so set
 * them before pages are built.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.ads.ShowAdImageLinkFragment;
import com.ralvirix.baseclient.v4.ads.ShowAdStoreFragment;
import com.ralvirix.baseclient.v4.cards.ShowFragmentFansCard;
import com.ralvirix.baseclient.v4.cards.ShowFragmentMatchCard;
import com.ralvirix.baseclient.v4.cards.ShowFragmentPlayerCard;
import com.ralvirix.baseclient.v4.cards.ShowFragmentSubstitutionCard;
import com.ralvirix.baseclient.v4.cards.ShowFragmentTeamCard;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.fragments.ShowBrowserFragment;
import com.ralvirix.baseclient.v4.fragments.ShowFeaturedItemFragment;
import com.ralvirix.baseclient.v4.fragments.ShowImageFragment;
import com.ralvirix.baseclient.v4.fragments.ShowRankingFragment;
import com.ralvirix.baseclient.v4.fragments.ShowTextFragment;
import com.ralvirix.baseclient.v4.fragments.ShowTweetActionFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVideoFragment;
import com.ralvirix.baseclient.v4.fragments.ShowWinnersFragment;
import com.ralvirix.baseclient.v4.photoaction.ShowPhotoActionFragment;
import com.ralvirix.baseclient.v4.polls.ShowPoll2Fragment;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetaDetalleVivo;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VivoPagerAdapter extends FragmentStatePagerAdapter {

	private JSONArray mHistoryItems;
	Context mActivity;

	private ShowImageFragment.OnImageClickListener mOnImageClickListener;
	ShowVideoFragment.OnVideoPlayListener mOnVideoPlayListener;
	ShowPoll2Fragment.OnVoteListener mOnVoteListener;
	ShowPoll2Fragment.OnVoteSMSListener mOnVoteSMSListener;
	String mAtcode;

	/**
	 * Starts true and is set false only by pagerFinishLoading.
	 */
	private boolean mPagerLoading = true;

	public VivoPagerAdapter(Context activity, FragmentManager fm,
			JSONArray itemsList, String atcode) {
		super(fm);
		mPagerLoading = true;
		mActivity = activity;
		mHistoryItems = itemsList;
		mAtcode = atcode;
	}

	/**
	 * Helper dictionary to assign good pager titles to matching events
	 * Not just log the event name, avoiding to have all titles from the same event named equally
	 */
	static final HashMap<String, String> commandType = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			// Several event names share one title, e.g. poll_ended and sh_poll both become
			// "polls", so pages from the same kind of event get the same title.
			put("sh_text_command", "textos");
			put("poll_answered_response", "polls");
			put("poll_ended", "polls");
			put("sh_poll", "polls");
			put("sh_featured_item", "tweets");
			put("sh_featured_item", "tweets");
			put("sh_html", "htmls");
		}
	};

	@Override
	public CharSequence getPageTitle(int position) {
		// The event name is read only when the entry also has a "data" key. Without it, or on a
		// JSON error, evento stays null, the HashMap lookup of null returns null, and the title is
		// null.
		JSONObject event = null;
		String evento = null;
		try {
			event = mHistoryItems.getJSONObject(position);
			if (event.has("data")) {
				evento = event.getString("event");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Mapped names give their short title; other names are returned unchanged, e.g. "sh_poll"
		// gives "polls" while "sh_img" stays "sh_img".
		return commandType.get(evento) != null ? commandType.get(evento)
				: evento;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every existing page as gone on notifyDataSetChanged,
		// so each page is recreated from the current array.
		return POSITION_NONE;
	}

	/**
	 * Returns true when either "tts" or "ttr" is missing, and false only when both are present;
	 * e.g. {"tts":5} gives true.
	 */
	protected boolean isPollNonBlocking(JSONObject args) {
		boolean nonBlocking = false;
		if (!args.has("tts")) { // timetostart
			nonBlocking = true;
		}
		if (!args.has("ttr")) { // timetoresponse
			nonBlocking = true;
		}
		return nonBlocking;
	}

	public JSONArray getHistoryItems() {
		return mHistoryItems;
	}

	public void setHistoryItems(JSONArray historyItems) {
		mHistoryItems = historyItems;
	}

	@Override
	public int getCount() {
		// The count follows whichever array was last set through the constructor or
		// setHistoryItems.
		return mHistoryItems.length();
	}

	public void pagerFinishLoading() {
		mPagerLoading = false;
	}

	public void setOnImageClickListener(ShowImageFragment.OnImageClickListener l) {
		mOnImageClickListener = l;
	}

	@Override
	public Fragment getItem(int position) {
		Log.d("viewpager", "posicion=" + position);
		BaseFragment fragment;
		try {
			// getJSONObject throws JSONException when the entry at this position is not an object,
			// which leads to the loading page.
			JSONObject post_inner_json = mHistoryItems.getJSONObject(position);
			JSONObject data = null;
			// data stays null when the key is absent. Branches that call
			// post_inner_json.getJSONObject("data") instead throw JSONException in that case and
			// end on the loading page.
			if (post_inner_json.has("data")) {
				data = post_inner_json.getJSONObject("data");
			}

			if (post_inner_json.has("event")) {
				String evento = post_inner_json.getString("event");
								

				if (evento.equals("sh_ranking")) {
					return ShowRankingFragment
							.newInstance(post_inner_json.getJSONObject("data")
									.toString(), mAtcode, post_inner_json.optLong("time"));
					
				} else if (evento.equals("sh_card")) {
					Log.d("sh_card", "json arrived=" + post_inner_json);

					if (data.getString("type")
							.equals("recipe")) {
						String path = data
								.getString("path");
						Uri sectionNameUri = Uri.parse(path);
						String ID = sectionNameUri.getQueryParameter("id");
						String menu = sectionNameUri.getQueryParameter("menu");
						return ShowFragmentRecetaDetalleVivo.newInstance(menu,
								ID);
					}
				} else if (evento.equals("sh_card_player")) {

					return ShowFragmentPlayerCard.newInstance(data.toString());

				} else if (evento.equals("sh_card_team")) {

					return ShowFragmentTeamCard.newInstance(data.toString());

				} else if (evento.equals("sh_card_substitution")) {

					return ShowFragmentSubstitutionCard.newInstance(data.toString());

				} else if (evento.equals("sh_card_fans")) {

					return ShowFragmentFansCard.newInstance(data.toString());

				} else if (evento.equals("sh_card_match")) {

					return ShowFragmentMatchCard.newInstance(data.toString());

				} else if (evento.equals("sh_html")) {
					return ShowBrowserFragment.newInstance(post_inner_json
							.getJSONObject("data").toString());
					
				}else if (evento.equals("sh_winners")) {
					return ShowWinnersFragment.newInstance(post_inner_json
							.getJSONObject("data").toString());
					
				}else if (evento.equals("sh_featured_item")) {
					return ShowFeaturedItemFragment.newInstance(post_inner_json
							.getJSONObject("data").toString());

				} 
				else if (evento.equals("sh_text_command")) {
					return ShowTextFragment.newInstance(post_inner_json.getJSONObject("data").toString());
				
				} else if (evento.equals("sh_media")) {
					// optString returns an empty string when "type" is missing, so such media goes
					// to the generic video fragment.
					String type = post_inner_json.getJSONObject("data")
							.optString("type");
					if (type.equals("youtube")) {
						// The YouTube fragment is built directly and receives the data JSON under
						// the Bundle key "args".
						Bundle args = new Bundle();
						args.putString("args", post_inner_json
								.getJSONObject("data").toString());
						fragment = new ShowYoutubeFragment();
						fragment.setArguments(args);
						return fragment;
					} else {

                        ShowVideoFragment videoFragment = ShowVideoFragment
                                .newInstance(post_inner_json.getJSONObject("data")
                                        .toString(), mAtcode);

                        // The video listener is copied at creation, so a listener set later does
                        // not reach pages that already exist.
                        videoFragment
                                .setOnVideoPlayListener(mOnVideoPlayListener);
                        return videoFragment;

					}
				} else if (evento.equals("sh_img")) {
					ShowImageFragment shImg = ShowImageFragment
							.newInstance(post_inner_json.getJSONObject("data")
									.toString());
					shImg.setOnImageClickListener(mOnImageClickListener);
					return shImg;

				} else if (evento.equals("sh_tweet_action")) {
					return ShowTweetActionFragment
							.newInstance(post_inner_json.getJSONObject("data")
									.toString());
				}
				else if (evento.equals("sh_poll2")
						|| evento.equals("poll_answered_response2")
						|| evento.equals("poll_final_response2")) {
					// All three poll2 event names go to poll2Selector, which receives the event
					// name along with the data, atcode and both vote listeners.
					return ShowPoll2Fragment.poll2Selector(evento,
							post_inner_json.getJSONObject("data").toString(),
							mAtcode, mOnVoteListener, mOnVoteSMSListener);

				} else if (evento.equals("sh_photo_action")) {

					return ShowPhotoActionFragment.newInstance(post_inner_json
							.getJSONObject("data").toString());

				} else if (evento.equals("sh_ad_img_link")) {

					return ShowAdImageLinkFragment.newInstance(post_inner_json
							.getJSONObject("data").toString());

				} else if (evento.equals("sh_ad_img_store")) {

					return ShowAdStoreFragment.newInstance(post_inner_json
							.getJSONObject("data").toString());

				} 
			}
		} catch (JSONException e) {
			// JSON errors are only logged, and control continues to the loading-page fallback.
			Log.d("viewpager", "return EXCEPTION!!!!");
			e.printStackTrace();
		}
		Log.d("viewpager", "return NULLLLLLLLLL");
		// This fallback is also reached for a missing "event" key or an unmatched name. It needs
		// mActivity to be non-null in order to resolve the string resource.
		fragment = ShowTextFragment.newInstance(mActivity
				.getString(R.string.loading));
		return fragment;
	}

	public void setOnVideoPlayListener(ShowVideoFragment.OnVideoPlayListener listener) {
		mOnVideoPlayListener = listener;
	}

	public void setOnVoteListener(ShowPoll2Fragment.OnVoteListener listener) {
		mOnVoteListener = listener;
	}

	public void setOnVoteSMSListener(ShowPoll2Fragment.OnVoteSMSListener listener) {
		mOnVoteSMSListener = listener;
	}

}
