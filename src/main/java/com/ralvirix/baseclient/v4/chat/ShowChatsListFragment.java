/*
 * Shows a list of chat user IDs in a ListView, drawn from the cached opened-chat IDs and from
 * messages fetched through ChatManager. onCreateView inflates the layout and calls
 * findAndInitViews. That method wires the new-chat button, shows the cached list if it is
 * non-empty, then requests messages. Each message result triggers an attendee fetch, after which
 * IDs are extracted and a fresh adapter is set. refreshFragment reruns this on the stored view.
 */
package com.ralvirix.baseclient.v4.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;

import java.util.ArrayList;

public class ShowChatsListFragment extends BaseFragment {

    ChatsOpenedListViewAdapter mAttendeesListAdapter;
    ListView mPeopleListView;
    View mView;

    public String getFragmentTag() {
        return "fragmentChatList";
    }

    @Override
    public String getFragmentPageName() {
        return "peoplelistfragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // If inflation or view setup throws, the catch inflates an error layout instead, so
            // mView is set either way.
            mView = inflater.inflate(R.layout.fragment_show_chats_list, container, false);
            findAndInitViews(mView);
        } catch (Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPeopleListFragment", e);
        }
        return mView;
    }

    private void showListView(ArrayList<String> arrayIDs, View v) {
        // A new adapter is built on each call, so each data source replaces what the previous one
        // showed rather than adding to it.
        mAttendeesListAdapter = new ChatsOpenedListViewAdapter((MainActivity) getActivity(), arrayIDs);

        mPeopleListView = (ListView) v.findViewById(R.id.people_list);
        if (mPeopleListView != null) {
            mPeopleListView.setAdapter(mAttendeesListAdapter);
        } else {
            mPeopleListView.setVisibility(View.GONE);
        }

    }

    private void listChatsStarted(final String messages, final View v) {

        ChatManager.getAttendees(getActivity(), new ChatManager.AttendeesCallback() {

            @Override
            public void onAtendees(String attendees) {
                // The attendees string is not read here; the IDs come from the messages captured
                // when listChatsStarted was called.
                ArrayList<String> arrayIDs = ChatManager.getUserIDsListFromMessages(getActivity(), messages);
                showListView(arrayIDs, v);
            }
        });
    }

    public void findAndInitViews(final View v) {

        Button newChatButton = (Button) v.findViewById(R.id.newChat);
        newChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showSection("attendees");
            }
        });

        if (ChatManager.openedChatIDsList != null && ChatManager.openedChatIDsList.size() > 0) {
            // The cached IDs are shown at once, before any message result arrives.
            showListView(ChatManager.openedChatIDsList, v);
        }
        String data = ChatManager.getMessages(getActivity(), new ChatManager.MessagesCallback() {

            @Override
            public void onMessages(String response) {
                if (response != null) {
                    listChatsStarted(response, v);
                }
            }
        });
        // getMessages can hand back data directly as well as through the callback; if both
        // deliver, the list is built twice.
        if (data != null) {
            listChatsStarted(data, v);
        }
    }

    @Override
    public void refreshFragment() {

        // Reuses the view stored by onCreateView, rebinding the button and fetching again.
        findAndInitViews(mView);
        super.refreshFragment();
    }

}
