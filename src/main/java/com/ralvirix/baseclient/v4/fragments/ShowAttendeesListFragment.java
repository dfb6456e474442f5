/*
 * Shows the list of attendees other than the current user, with data from
 * ChatManager.getAttendees. A string returned by that call at once is shown directly. The
 * callback's response is parsed, stripped of the entry whose _id matches UserDataManager.userID,
 * and shown again through populateListView. The list's scroll state is saved on pause and in the
 * instance state, restored in onCreate, and reapplied each time an adapter is set.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.AttendeesListViewAdapter;
import com.ralvirix.baseclient.v4.chat.ChatManager;
import com.ralvirix.libs.utils.UserDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowAttendeesListFragment extends BaseFragment {
    public AttendeesListViewAdapter mAttendeesListAdapter;
    public ListView mPeopleListView;

    static final String LIST_INSTANCE_STATE = "list_instance_state";
    /**
     * Holds the last known list state between onPause or onCreate and the next populateListView.
     */
    Parcelable mListInstanceState;

    View mView;

    public String getFragmentTag() {
        return "fragmentAttendeesList";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            mView = inflater.inflate(R.layout.fragment_show_people_list, container, false);
            findAndInitViews(mView);
            return mView;
        } catch(Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPeopleListFragment", e);
            return mView;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live list state is used when the list view exists; otherwise the state saved earlier
        // is passed on.
        outState.putParcelable(LIST_INSTANCE_STATE, mPeopleListView != null
                ? mPeopleListView.onSaveInstanceState() : mListInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            mListInstanceState = savedInstanceState.getParcelable(LIST_INSTANCE_STATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPeopleListView != null)
            mListInstanceState = mPeopleListView.onSaveInstanceState();
    }

    @Override
    public String getFragmentPageName() {
        return "peoplelistfragment";
    }

    /**
     * Each call builds a new adapter and reapplies the saved state. If the layout has no
     * people_list view (the error layout), the adapter is built but never attached.
     */
    private void populateListView(View v, String data){
        mAttendeesListAdapter = new AttendeesListViewAdapter((MainActivity) getActivity(), data);

        mPeopleListView = (ListView) v.findViewById(R.id.people_list);

        if(mPeopleListView != null){
            mPeopleListView.setAdapter(mAttendeesListAdapter);
            if (mListInstanceState != null) {
                mPeopleListView.onRestoreInstanceState(mListInstanceState);
            }
        }
    }

    public void findAndInitViews(final View v) {
        String data = ChatManager.getAttendees(getActivity(), new ChatManager.AttendeesCallback() {
            @Override
            public void onAtendees(String response) {
                JSONArray jArrayParsed = null;
                try {
                    JSONArray jArray = new JSONArray(response);
                    jArrayParsed = new JSONArray();
                    for (int i = 0; i<jArray.length(); i++){
                        JSONObject jobj = jArray.getJSONObject(i);
                        // getString throws JSONException when an entry has no "_id".
                        if(!jobj.getString("_id").equals(UserDataManager.userID)){
                            jArrayParsed.put(jobj);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (jArrayParsed == null)
                        return;
                }
                // If the response is not a JSON array, the callback returns above without
                // populating the list.
                populateListView(v, jArrayParsed.toString());
            }
        });

        // The string returned at once is shown as given, without the current-user filter the
        // callback applies.
        if (data != null) {
            populateListView(v, data);
        }
    }

    @Override
    public void refreshFragment(){
        // Reruns the fetch on the stored root view, so the callback repopulates the list when the
        // response arrives.
        findAndInitViews(mView);
        super.refreshFragment();
    }

    @Override
    public boolean searchImplemented() {
        return true;
    }
}
