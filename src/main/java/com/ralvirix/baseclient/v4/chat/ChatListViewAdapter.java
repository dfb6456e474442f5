/*
 * Supplies list rows for a shared list of Message objects. Each row uses a right-side layout for
 * the user's own messages and a left-side layout for others. The time label shows a sending notice
 * while the message is still a status message, and a formatted timestamp once it is not.
 */
package com.ralvirix.baseclient.v4.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.Message;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;

public class ChatListViewAdapter extends BaseAdapter {
	/**
	 * Held by reference: the owner adds or removes items in this same list and then calls
	 * notifyDataSetChanged to refresh the rows.
	 */
	private ArrayList<Message> mMessages;
	private Context mContext;

	public ChatListViewAdapter(Context context, ArrayList<Message> messages) {
		mContext = context;
		mMessages = messages;
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever an item is inserted or removed before
		// them.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = (Message) this.getItem(position);
		// A new row is inflated on every call, whatever convertView holds, so the holder is
		// rebuilt each time.
		ViewHolder holder = new ViewHolder();
		if (message.isMine()) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_row_right, parent, false);
		}else{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_row_left, parent, false);
		}
		holder.message = (TextView) convertView.findViewById(R.id.message_text);
		convertView.setTag(holder);
		TextView timeText = ((TextView) convertView.findViewById(R.id.time));
		if (message.isStatusMessage()) {//si doy status es que todavia no se mando
			timeText.setText(mContext.getString(R.string.sending_chat));
		} else {
			// Delivered messages show their timestamp formatted by Utilities.prettyDate.
			timeText.setText(Utilities.prettyDate(message.timestamp, mContext));
		}
		holder.message.setText(message.getMessage());
		return convertView;
	}
	
	private static class ViewHolder {
		TextView message;
	}
}
