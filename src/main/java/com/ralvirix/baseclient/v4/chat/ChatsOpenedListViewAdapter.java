package com.ralvirix.baseclient.v4.chat;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsOpenedListViewAdapter extends BaseAdapter {

    private MainActivity mMainActivity = null;

    private ArrayList<String> attendeesArrayList = null;


    public ChatsOpenedListViewAdapter(MainActivity mainActivity, ArrayList<String> attendees) {
        mMainActivity = mainActivity;
        attendeesArrayList = attendees;
    }

    public int getCount() {
        return attendeesArrayList.size();
    }

    public Object getItem(int position) {
        return ChatManager.attendeesHashMap.get(attendeesArrayList.get(position));
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = (LinearLayout) LayoutInflater.from(mMainActivity).inflate(R.layout.chats_opened_list_item, parent, false);
        }
        JSONObject attendeeJson;
        try {
            String userId = attendeesArrayList.get(position);
            attendeeJson = ChatManager.attendeesHashMap.get(userId);
            String _id = null;

            // Ids without attendee data leave the recycled row showing its previous contents.
            if (attendeeJson == null) {
                Log.d("chatproblem", "attendees array size=" + attendeesArrayList.size() + " id=" + userId);
            } else {
                if (attendeeJson.has("_id")) {
                    _id = attendeeJson.getString("_id");
                }
                final String finalID = _id;
                JSONObject jsonObject;
                // Attendee fields are read from "data" when present, else from the top-level
                // object.
                if (attendeeJson.has("data")) {
                    jsonObject = attendeeJson.getJSONObject("data");
                } else {
                    jsonObject = attendeeJson;
                }
                ImageView personImView = (ImageView) row.findViewById(R.id.people_icon);
                TextView nameTV = (TextView) row.findViewById(R.id.user_name);
                View redCircle = row.findViewById(R.id.redCircle);
                TextView lastMessage = (TextView) row.findViewById(R.id.lastMessage);


                if (ChatManager.userLastMessageHashMap.containsKey(userId)) {
                    lastMessage.setText(ChatManager.userLastMessageHashMap.get(userId));
                    lastMessage.setVisibility(View.VISIBLE);
                } else {
                    lastMessage.setVisibility(View.GONE);
                }

                // finalID is the JSON "_id", expected to equal userId; if "_id" is absent it is
                // null and the row never shows unread.
                if (ChatManager.unreadMessagesUserList.contains(finalID)) {
                    redCircle.setVisibility(View.VISIBLE);
                } else {
                    redCircle.setVisibility(View.GONE);
                }


                nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
                nameTV.setVisibility(View.VISIBLE);
                if (jsonObject.has("name")) {
                    nameTV.setText(jsonObject.getString("name"));
                } else {
                    nameTV.setVisibility(View.GONE);
                }
                // Alternates a transparent and a faint dark background, e.g. alpha 32 of 255 on
                // odd rows.
                if (position % 2 == 0) {
                    row.setBackgroundColor(Color.argb(0, 0, 0, 0));
                } else {
                    row.setBackgroundColor(Color.argb(32, 0, 0, 0));
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening a chat clears its unread mark and refreshes the side menu before
                        // switching section.
                        if (ChatManager.unreadMessagesUserList.contains(finalID)) {
                            Log.d("chat_TS", "removed=" + finalID);
                            ChatManager.unreadMessagesUserList.remove(finalID);
                        } else {
                            Log.d("chat_TS", "not removed=" + finalID);
                        }
                        Log.d("chat_TS", "size=" + ChatManager.unreadMessagesUserList.size());
                        mMainActivity.mSideMenuAdapter.notifyDataSetChanged();


                        mMainActivity.showSection("chat?userid=" + finalID);
                    }
                });

                personImView.setImageResource(R.drawable.avatar_usuario_anonimo);
                if (jsonObject.has("photo")) {
                    String id = jsonObject.getString("photo");
                    AtcodeManager.getBitmapFromID(mMainActivity, id, personImView);
                } else if (jsonObject.has("photo_url")) {
                    String photoURL = jsonObject.getString("photo_url");
                    ImageHelper.getImage(mMainActivity, photoURL, personImView);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Return the view
        return row;
    }
}
