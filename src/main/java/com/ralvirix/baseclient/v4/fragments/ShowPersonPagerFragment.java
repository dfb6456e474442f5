/*
 * Shows one person's detail page from the JSON text passed under "person", with a media slider and
 * recent tweets. The person's lower-cased name is matched against media tags of the form
 * "slider_<name>" from AtcodeManager's info. The matching ids feed a ViewPager through
 * PersonPagerAdapter; with no matches, the pager container is hidden. Position, company, photo and
 * bio fill their views. A non-empty "twitter" handle shows either a connect button or a search
 * that loads that account's tweets. Arrow images step the pager one page at a time, and
 * refreshFragment repeats the whole setup on the stored view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.PersonPagerAdapter;
import com.ralvirix.baseclient.v4.adapters.TwitterStatusListViewAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPersonPagerFragment extends BaseFragment {

	private View myView;

	// recibe como argumentos el usuario en formato JSONObject
	public static ShowPersonPagerFragment newInstance(String args) {
		ShowPersonPagerFragment f = new ShowPersonPagerFragment();
		Bundle fArgs = new Bundle();
		fArgs.putString("person", args);
		f.setArguments(fArgs);
		return f;
	}

	public String getFragmentTag() {
		return "fragmentPersonPager";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;

		try {
			v = inflater.inflate(R.layout.fragment_show_person_detail_pager,
					container, false);
			myView = v;
			findAndInitViews(v);
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container,
					false);
			Log.e("CreateViewError", "ShowPersonPagerFragment", e);
			v = myView;
		}

		return v;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	/**
	 * Collects, in media-array order, the id of each media item whose "tags" contains "slider_"
	 * plus the lower-cased name. Example: name "Ana Ruiz" matches the tag "slider_ana ruiz"
	 * exactly. A media item that lists the tag twice is added twice. With no "media" array the
	 * list is empty.
	 */
	protected ArrayList<String> getMediaIdsFromTag(String name){
		ArrayList<String> ret = new ArrayList<String>();
		
		JSONArray mediasJson = AtcodeManager.getAtcodeInfo(getActivity()).optJSONArray("media");
		if (mediasJson != null) {
			String tag = "slider_" + name.toLowerCase();
			Log.d("tags", "tagname=" + tag);
			for (int i=0; i<mediasJson.length(); i++)
			{
				JSONObject media = mediasJson.optJSONObject(i);
				if (media.has("tags")) {
					JSONArray tagsArray=media.optJSONArray("tags");
					for (int j=0; j<tagsArray.length(); j++)
					{
						if (tagsArray.optString(j).equals(tag))
						{
							ret.add(media.optString("id"));
							Log.d("tags", "media="+media.optString("id"));	
						}
					}
				}
			}
			
		}
		
		
		return ret;
	}
	
	protected void findAndInitViews(View v) {
		// Looked up before the try, so the arrow listeners below are wired even when the person
		// JSON fails to parse.
		final ViewPager vp = (ViewPager) v.findViewById(R.id.persona_pager);;

		try {
			final JSONObject personJSON = new JSONObject(getArguments()
					.getString("person"));

			// ////////////Name/////////////
			TextView nameTV = (TextView) v.findViewById(R.id.user_name);
			if (nameTV != null)
				nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
			if (personJSON.has("name")) {
				if (nameTV != null)
					nameTV.setText(personJSON.getString("name"));
				String name= personJSON.getString("name").toLowerCase();
				// A non-empty result sets a new adapter on every call, so a refresh restarts the
				// slider.
				ArrayList<String> medias=getMediaIdsFromTag(name);
				if (medias!=null && medias.size()>0)
				{
					Log.d("speakers", "hay medias");
					vp.setAdapter(new PersonPagerAdapter(getActivity(), medias));
				} else {
					Log.d("speakers", "no hay medias");
					// The container is null-checked, so a layout without a slider section still
					// works.
					View persona_media_pager_container= v.findViewById(R.id.persona_media_pager_container);
					if (persona_media_pager_container!=null)
					persona_media_pager_container.setVisibility(View.GONE);
				}
				
			} else if (nameTV != null) {
				nameTV.setVisibility(View.GONE);
			}

			// ////////////Position/////////////
			TextView positionTV = (TextView) v.findViewById(R.id.position);
			if (positionTV != null) {
				positionTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));

				if (personJSON.has("position")) {
					positionTV.setText(personJSON.getString("position"));
				} else {
					positionTV.setVisibility(View.GONE);
				}
			}
			// ////////////Country/city/////////////
			TextView countryTV = (TextView) v.findViewById(R.id.country);
			if (countryTV != null) {
				countryTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));

				if (personJSON.has("company")) {
					countryTV.setText(personJSON.getString("company"));
				} else {
					countryTV.setVisibility(View.GONE);
				}
			}
			// ////////////Photo/////////////
			String id = personJSON.getString("photo");

			// Reached only when "photo" exists, because getString throws on a missing key and
			// jumps to the catch, skipping the bio and Twitter sections as well.
			ImageView personImView = (ImageView) v.findViewById(R.id.people_icon);
			if (personImView != null)
				AtcodeManager.getBitmapFromID(getActivity(), id, personImView);

			// ////////////Bio/////////////
			if (personJSON.has("bio")) {
				// The bio view is not hidden when "bio" is absent; it keeps its layout text.
				TextView bioTV = (TextView) v.findViewById(R.id.bio);
				bioTV.setText(personJSON.getString("bio"));
			}

			// ////////////twitter/////////////
			LinearLayout layoutUltimosTweets=(LinearLayout) v.findViewById(R.id.layoutUltimosTweets);
			LinearLayout layoutIniciarSesion=(LinearLayout) v.findViewById(R.id.layoutIniciarSesion);
			Log.d("ShowPersonPagerFragment", "twitter " + personJSON.has("twitter"));

			// Both a present and a non-empty handle are required. Otherwise only the connect
			// layout is hidden at the else branch.
			if (personJSON.has("twitter")
					&& !personJSON.optString("twitter").equals("")) {
				// show the connect button
				final View twitterButton = v.findViewById(R.id.twitter_login);
				// Disabling the button stops repeated taps from starting more connect tasks while
				// the wait dialog is up.
				twitterButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// connect to twitter
						twitterButton.setEnabled(false);
						((MainActivity) getActivity())
								.showWaitDialog("Iniciando Sesión");
						new TwitterHelper.ConnectTwitterTask(getActivity())
								.execute();

					}
				});
				final ListView lv = (ListView) v.findViewById((R.id.tweets_listview));
				// Login state decides between the connect prompt and the tweet search.
				if (!UserDataManager.IsTwitterConnected(getActivity())) {
					// show_connect
					layoutIniciarSesion.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
					// Only the connect layout is shown; the sliding arrows are still wired below.
				} else {
				// do search
				layoutUltimosTweets.setVisibility(View.VISIBLE);
				layoutIniciarSesion.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);

				if (lv != null) {
					// Indeterminate and cancelable. It is dismissed inside onPostExecute once a
					// non-null tweet list arrives.
					final ProgressDialog ringProgressDialog = ProgressDialog
							.show(getActivity(), getActivity().getString(
									R.string.wait), getActivity()
									.getString(R.string.loading_tweet),
									true, true);

					// The search string is "from:" plus the handle, e.g. handle "ana" searches
					// "from:ana".
					new TwitterHelper.TwitterSearchTask(getActivity(), 1) {
						@Override
						protected void onPostExecute(
								List<twitter4j.Status> tweets) {
							super.onPostExecute(tweets);
							if (tweets != null) {
								TwitterStatusListViewAdapter adapter = new TwitterStatusListViewAdapter(
										getActivity(), tweets);
								lv.setAdapter(adapter);
								// Sizes the list height from its rows after the adapter is set.
								Utilities.setListViewHeightBasedOnChildren(lv);
								ringProgressDialog.dismiss();
							}
						}
					}.execute("from:" + personJSON.getString("twitter"));
				}
				}
			} else {
				layoutIniciarSesion.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		//////////////SLIDING////////////////
		ImageView fDerecha = (ImageView) v.findViewById(R.id.fDerecha);
		if (fDerecha != null) {
			fDerecha.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					int current = vp.getCurrentItem();
					// Uses the adapter's page count as the page limit and clamps to the last one.
					int count = vp.getAdapter() != null ? vp.getAdapter().getCount() : 0;
					// With 3 pages, a tap on page 1 moves to page 2, and a tap on page 2 takes the
					// else branch and re-selects page 2.
					if (count > current+1)
					{
						vp.setCurrentItem(current+1, true);
					} else {
						vp.setCurrentItem(count-1, true);
					}
				}
			});
		}
		ImageView fIzquierda = (ImageView) v.findViewById(R.id.fIzquierda);
		if (fIzquierda != null) {
			fIzquierda.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					int current = vp.getCurrentItem();
					// On page 0 the else branch re-selects page 0, so the left arrow never goes
					// below the first page.
					if (current-1 >= 0)
					{
						vp.setCurrentItem(current-1, true);
					} else {
						vp.setCurrentItem(0, true);
					}
				}
			});
		}
	}

	/**
	 * Re-runs the full setup, which re-binds listeners and, when Twitter is connected, starts
	 * another tweet search.
	 */
	@Override
	public void refreshFragment() {
		findAndInitViews(myView);

		super.refreshFragment();
	}

}
