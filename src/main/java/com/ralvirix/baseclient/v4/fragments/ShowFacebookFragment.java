/*
 * Shows the Facebook feed cached in shared preferences under "update_feed_facebook" for the
 * current atcode; no network request is made here. The preference is read on a new background
 * thread. The result is posted through a Handler, which is bound to the thread that called
 * findAndInitViews, such as the UI thread during onCreateView. The posted code builds a
 * FacebookListViewAdapter from the JSON array and attaches it to the list. refreshFragment repeats
 * the load on the same root view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.FacebookListViewAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class ShowFacebookFragment extends BaseFragment {

	View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			mView = inflater.inflate(R.layout.fragment_feeds_fb_listview, container, false);
			findAndInitViews(mView);
			return mView;
		} catch (Exception e) {
			
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowFacebookFragment", e);
			return mView;
		}

	}

	public String getFragmentTag() {
	       return "fragmentFacebookFeed";
	}
	
	@Override
	public String getFragmentPageName() {
		return "facebookCommentsPage";
	}

	public void findAndInitViews(View v) {

		final View finalView = v;
		
		final Handler hnd = new Handler();
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				final String data = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "update_feed_facebook");

				hnd.post(new Runnable() {

					@Override
					public void run() {

						// Nothing cached leaves the list as it is.
						if (data != null) {
							try {
								// Parsing checks that the cached text is a JSON array; the adapter
								// receives it re-serialized as a string.
								JSONArray fcbk = new JSONArray(data);

								FacebookListViewAdapter fcbkAdapter = new FacebookListViewAdapter(getActivity(),fcbk.toString());
								ListView lv = (ListView) finalView.findViewById(R.id.fb_feed_list);

								if (lv != null) {
									try {
										lv.setAdapter(fcbkAdapter);
									} catch (NullPointerException npe) {
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				});

			}
		}).start();


	}

	@Override
	public void refreshFragment() {
		// Reloads from preferences, so a feed cached since the last load appears on the same root
		// view.
		findAndInitViews(mView);
		super.refreshFragment();
	}


}
