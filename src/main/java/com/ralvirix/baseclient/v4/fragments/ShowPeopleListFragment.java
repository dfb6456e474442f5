/*
 * Shows the "people" value from AtcodeManager.getAtcodeInfo in a list through
 * PeopleListViewAdapter, hiding the list when that key is absent. Setup runs on view creation and
 * again on every refresh, and onCreateView falls back to an error layout when setup throws.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.PeopleListViewAdapter;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPeopleListFragment extends BaseFragment{
	
	ListView mPeopleListView;

    PeopleListViewAdapter mPeopleListAdapter;
	
	View mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		try {
			mView = inflater.inflate(R.layout.fragment_show_people_list,
					container, false);
			findAndInitViews(mView);

		} catch (Exception e) {
			mView = inflater.inflate(R.layout.fragment_show_error, container,
					false);
			Log.e("CreateViewError", "ShowPeopleListFragment", e);
		}

		return mView;
	}

	@Override
	public String getFragmentPageName() {
		return "peoplelistfragment";
	}	

	/**
	 * Builds a new adapter on each call, so a refresh picks up changed people data.
	 */
	public void findAndInitViews(View v){
		
		try {
			JSONObject argsJSON= AtcodeManager.getAtcodeInfo(getActivity());
			if(argsJSON.has("people")){
				// getString yields the whole value as text, so the adapter receives the people
				// array as a JSON string.
				String peopleArr= argsJSON.getString("people");
				
				mPeopleListAdapter= new PeopleListViewAdapter((MainActivity) getActivity(), peopleArr);
			} else {
				mPeopleListAdapter= null;
			}
		} catch (JSONException e) {
			// On a JSONException the adapter keeps its previous value.
			e.printStackTrace();
		}
		
		mPeopleListView= (ListView) v.findViewById(R.id.people_list);

		// The list is hidden only when there is no adapter; it is not made visible again here.
		if (mPeopleListAdapter!= null){
			mPeopleListView.setAdapter(mPeopleListAdapter);
		} else {
			mPeopleListView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void refreshFragment(){
		findAndInitViews(mView);

		super.refreshFragment();
	}

}
