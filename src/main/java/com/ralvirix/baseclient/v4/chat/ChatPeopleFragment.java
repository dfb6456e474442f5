/*
 * Runs a one-to-one chat screen for the user whose id arrives in the fragment arguments. On view
 * creation it takes the action bar title and logo from ChatManager's attendee data, binds the
 * message list to a ChatListViewAdapter, and loads history through ChatManager. Sending builds a
 * JSON message with a local id, shows it at once as a pending status message, and emits it on the
 * socket. messageReceived later drops any entry with the same local id and appends the received
 * copy. The latest message time is stored in shared preferences under the key userId + "_TS".
 */
package com.ralvirix.baseclient.v4.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.IamatConnectionManager;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.Message;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.SocketSingleton;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPeopleFragment extends BaseFragment {
    public String mUserId;
    ChatListViewAdapter adapter;
    ListView listview;
    /**
     * Shared with the adapter, which reads this same list; every change here must be followed by
     * notifyDataSetChanged.
     */
    ArrayList<Message> messages = new ArrayList<Message>();
    private View myView;

    public static ChatPeopleFragment newInstance(String id, String data) {
        ChatPeopleFragment f = new ChatPeopleFragment();
        Bundle args = new Bundle();
        args.putString("_id", id);
        args.putString("data", data);

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Any exception from inflating or initialising falls back to the error layout, and that
        // layout is still stored in myView.
        try {
            myView = inflater.inflate(R.layout.chat_layout, container, false);
            findAndInitViews(myView);
            return myView;
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowTextFragment", e);
            return myView;
        }
    }

    @Override
    public String getFragmentPageName() {
        return "ChatPeopleFragment";
    }

    public void setTitle(CharSequence title) {
        ActionBar aBar = ((MainActivity) getActivity()).getSupportActionBar();
        String color = AtcodeManager.headerFontColor;
        if (aBar != null) {
            // Html.fromHtml lets the font tag apply the header colour; with no action bar the
            // title stays unchanged.
            aBar.setTitle(Html.fromHtml("<font color=\"" + color + "\">" + title + "</font>"));
        }
    }

    /**
     * Needs an "_id" argument and a MainActivity host. Runs again on each refresh, which builds a
     * new adapter over the same list and reloads the history.
     */
    protected void findAndInitViews(View v) {
        mUserId = getArguments().getString("_id");
        Log.d("lifecycle.chat", "uid: " + mUserId);

        final ActionBar aBar = ((MainActivity) getActivity()).getSupportActionBar();
        // With no attendee entry, the title and logo are left as they are, but the rest of the
        // setup still runs.
        if (ChatManager.attendeesHashMap.containsKey(mUserId)) {
            JSONObject jso = ChatManager.attendeesHashMap.get(mUserId);
            JSONObject dataJson = jso.optJSONObject("data");
            if (dataJson != null) {
                setTitle(dataJson.optString("name"));

                String photoUrl = dataJson.optString("photo_url");
                ImageHelper.getImage(getActivity(), photoUrl, new AtcodeManager.BitmapCallback() {
                    @Override
                    public void onFinishRequest(
                            Bitmap b) {
                        // Scaled to a 32dp square, for example 64 by 64 pixels at a density factor
                        // of 2.
                        b = Bitmap.createScaledBitmap(b, (int) Utilities.convertDpToPixel(32, getActivity()), (int) Utilities.convertDpToPixel(32, getActivity()), true);
                        aBar.setLogo(new BitmapDrawable(getResources(), b));
                    }
                });
            }

        } else {
            Log.d("lifecycle.chat", "not in hashmap");
        }


        aBar.setDisplayHomeAsUpEnabled(true);//boton back en actionbar
        // Color.parseColor throws on an unrecognised colour string, and the caller's catch block
        // then handles it.
        aBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AtcodeManager.headerColor)));

        listview = (ListView) v.findViewById(R.id.messageHistoryList);
        adapter = new ChatListViewAdapter(getActivity(), messages);
        listview.setAdapter(adapter);
        getUserMessages(getActivity(), mUserId);


        final Button button = (Button) v.findViewById(R.id.sendMessageButton);
        final EditText editText = (EditText) v.findViewById(R.id.message);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not connected, only a toast appears and the typed text stays in the box.
                if (IamatConnectionManager.getNetworkState() == NetworkInfo.State.CONNECTED) {
                    JSONObject message = new JSONObject();
                    try {
                        String edittextStr = editText.getText().toString();
                        // Whitespace-only input is ignored and the box is not cleared.
                        if (!edittextStr.trim().equals("")) {
                            editText.setText("");
                            message.put("to", mUserId);
                            message.put("message", edittextStr);
                            // This millisecond value is the local id that messageReceived matches
                            // to replace the pending copy.
                            message.put("_localId", System.currentTimeMillis());
                            Log.d("attendees", message.toString());

                            Message messageBeforeAck = new Message(message, true);
                            // The status flag makes the adapter show the sending label until the
                            // received copy replaces this entry.
                            messageBeforeAck.setStatusMessage(true);
                            addNewMessage(messageBeforeAck);
                            SocketSingleton.getInstance(AtcodeManager.currentAtcode).sendOrder("chat_message", message.toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "No esta conectado", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void refreshFragment() {
        // Failures are only logged, and the base refresh still runs.
        try {
            findAndInitViews(myView);
        } catch (Exception e) {
            Log.e("RefreshError", "ChatPeopleFragment", e);
        }
        super.refreshFragment();
    }

    /**
     * Adds a message to the list and notifies data set changed. Scrolls down new message.
     */
    void addNewMessage(Message m) {
        // Requires the adapter and listview to be set first, so it works only after
        // findAndInitViews has run.
        messages.add(m);
        adapter.notifyDataSetChanged();
        Log.d("chat", "size=" + messages.size());
        // scroll the ListView to the last added element
        listview.setSelection(messages.size() - 1);
    }

    private void populateChatConversation(String message, final String userID) {
        JSONObject jsonObj;
        try {

            // Clearing first makes each call replace the list. getUserMessages may call this
            // twice, once with cached data and once from the callback, and the later call wins.
            messages.clear();

            JSONArray jsonArray = new JSONArray(message);
            jsonArray = ChatManager.sortJsonArray(jsonArray);
            jsonObj = null;
            for (int i = 0; i < jsonArray.length(); i++) {

                jsonObj = jsonArray.getJSONObject(i);

                // Messages sent to the user count as mine, messages from the user do not, and any
                // others are skipped. A missing "to" or "from" key throws and ends the loop early,
                // keeping the rows added so far.
                if (jsonObj.getString("to").equals(userID)) {
                    addNewMessage(new Message(jsonObj, true));
                } else if (jsonObj.getString("from").equals(userID)) {
                    addNewMessage(new Message(jsonObj, false));
                }
            }

            // jsonObj is the last element of the sorted array, whether or not it matched this
            // user. It is null only when the array is empty.
            if (jsonObj != null) {
                Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, userID + "_TS", "" + jsonObj.getLong("time"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getUserMessages(Context context, final String userID) {
        // The returned string, which may be null, is used at once, and the callback may supply
        // data again later. Both paths go through populateChatConversation.
        String list = ChatManager.getMessages(context, new ChatManager.MessagesCallback() {
            @Override
            public void onMessages(String messagesJsonStr) {
                if (messagesJsonStr != null) {
                    populateChatConversation(messagesJsonStr, userID);
                }
            }
        });
        if (list != null) {
            populateChatConversation(list, userID);
        }
    }

    public String getFragmentTag() {
        return "ChatPeopleFragment";
    }

    public void messageReceived(JSONObject args) {
        try {
            boolean mine;
            // Payloads without a "message" key are ignored.
            if (args.has("message")) {
                // The "to" comparison ignores case here, unlike the exact match used when loading
                // history.
                if (args.getString("to").equalsIgnoreCase(mUserId)) {
                    mine = true;
                } else {
                    mine = false;
                }
                Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, mUserId + "_TS", "" + args.getLong("time"));

                Message newMessage = new Message(args, mine);
                // Removes entries whose local id matches, such as the pending copy added on send,
                // before the received copy is appended.
                for (int i = 0; i < messages.size(); i++) {
                    if (newMessage.localID.equals(messages.get(i).localID)) {
                        messages.remove(i);
                    }
                }
                addNewMessage(newMessage);


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
