/*
 * Feeds attendees, parsed from a JSON array string, into a ListView. Each row shows name,
 * position, company and a photo, and a name filter narrows the list. The constructor fills two
 * lists with the same AttendeeData objects: arrayList keeps every entry, and
 * attendeesPopulationList is the visible subset that filter rebuilds. getView reads only the
 * visible list, and tapping a row opens that attendee's section in MainActivity.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Color;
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
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeesListViewAdapter extends BaseAdapter {
	
	private MainActivity mMainActivity;
	private JSONArray mJSONPeople;

	/**
	 * If jsonPeople does not parse, both lists start empty, so getCount returns 0 instead of
	 * throwing.
	 */
	public AttendeesListViewAdapter (MainActivity mainActivity, String jsonPeople) {
		super();
		mMainActivity = mainActivity;
		try {
			// The lists are filled only when this parse succeeds.
			mJSONPeople = new JSONArray(jsonPeople);
			populateArrayList();
		} catch (JSONException e) {
			e.printStackTrace();
			attendeesPopulationList = new ArrayList<AttendeeData>();
			arrayList = new ArrayList<AttendeeData>();
		}
		
	}
	
	
	/**
	 * Visible subset. Its null initializer runs before the constructor body, so it does not undo
	 * what populateArrayList sets.
	 */
	private List<AttendeeData> attendeesPopulationList = null;
	/**
	 * Full list; filter reads it but never changes it.
	 */
	private ArrayList<AttendeeData> arrayList;

	
	@Override
	public int getCount() {
		return attendeesPopulationList.size();
	}

	@Override
	public Object getItem(int position) {
		return attendeesPopulationList.get(position);
	} 

	@Override
	public long getItemId(int position) {
		// Always 0; rows have no stable ids.
		return 0;
	}
	
	//populate arrayList for the searches
	private void populateArrayList() {
		// _id is read at the top level and the other fields under "data"; missing keys stay null.
		// For example, {"_id":"7","data":{"position":"x"}} gives id "7", position "x" and all else
		// null. An element that is not an object is skipped through the JSONException catch.
		attendeesPopulationList = new ArrayList<AttendeeData>();
		arrayList = new ArrayList<AttendeeData>();
		
		for (int i = 0; i < mJSONPeople.length(); i++) {
			try {
				AttendeeData attendeeData = new AttendeeData();
				JSONObject jsonObject = mJSONPeople.getJSONObject(i);
	
				if (jsonObject.has("_id")) {
					attendeeData.id = jsonObject.getString("_id");
				}
				if (jsonObject.has("data")) {
					// From here on, jsonObject refers to the nested "data" object.
					jsonObject = jsonObject.getJSONObject("data");
					if (jsonObject.has("name")) {
						attendeeData.name = jsonObject.getString("name");
					}
					if (jsonObject.has("position")) {
						attendeeData.position = jsonObject.getString("position");
					}
					if (jsonObject.has("company")) {
						attendeeData.company = jsonObject.getString("company");
					}
					if (jsonObject.has("photo")) {
						attendeeData.imageid = jsonObject.getString("photo");
					}
					if (jsonObject.has("photo_url")) {
						attendeeData.photoUrl = jsonObject.getString("photo_url");
					}

				}
				
				// The same instance goes into both lists, so filtering never copies entries.
				attendeesPopulationList.add(attendeeData);
				arrayList.add(attendeeData);
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	
	

	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled, so each text view is made visible again before it may be hidden, and
		// a reused row never keeps an earlier row's GONE state.
		LinearLayout row = (LinearLayout) convertView;
		if (convertView == null) {
			row = (LinearLayout) LayoutInflater.from(mMainActivity).inflate(R.layout.people_list_item, parent, false);
		}
		
		// Captured as final for the click listener below.
		final String finalID = attendeesPopulationList.get(position).id;

		ImageView personImView = (ImageView) row.findViewById(R.id.people_icon);

		TextView nameTV = (TextView) row.findViewById(R.id.user_name);
		nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
		nameTV.setVisibility(View.VISIBLE);
		if (attendeesPopulationList.get(position).name != null)
			nameTV.setText(attendeesPopulationList.get(position).name);
		else
			nameTV.setVisibility(View.GONE);
		
		TextView positionTV = (TextView) row.findViewById(R.id.position);
		positionTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
		positionTV.setVisibility(View.VISIBLE);
		if (attendeesPopulationList.get(position).position != null)
			positionTV.setText(attendeesPopulationList.get(position).position);
		else
			positionTV.setVisibility(View.GONE);
		
		TextView countryTV = (TextView) row.findViewById(R.id.country);
		countryTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
		countryTV.setVisibility(View.VISIBLE);
		if (attendeesPopulationList.get(position).company != null) 
			countryTV.setText(attendeesPopulationList.get(position).company);
		else 
			countryTV.setVisibility(View.GONE);
		
		// Alternating shading: even positions such as 0 get alpha 8, and odd positions such as 1
		// get alpha 32.
		if (position % 2 == 0) {
			row.setBackgroundColor(Color.argb(8, 0, 0, 0));
		} else {
			row.setBackgroundColor(Color.argb(32, 0, 0, 0));
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMainActivity.showSection("attendees?id="+finalID);
			}
		});
		
		// The placeholder is set first so a recycled row does not keep the previous photo. A photo
		// id takes precedence over photo_url, and an empty URL leaves the placeholder.
		personImView.setImageResource(R.drawable.avatar_usuario_anonimo);
		if (attendeesPopulationList.get(position).imageid != null) {
			String id = attendeesPopulationList.get(position).imageid;
			AtcodeManager.getBitmapFromID(mMainActivity, id, personImView);
		} else {
			String photoURL = attendeesPopulationList.get(position).photoUrl;
			if (photoURL != null && ! photoURL.equals("")) {
				ImageHelper.getImage(mMainActivity,photoURL, personImView);
			}
		}
		return row;
	}

	// filter method
	public void filter(String charText) {
		// Both sides are lowercased with the default locale, so typing "AN" keeps entries whose
		// name contains "an". Empty text restores every entry, and entries with a null name never
		// match.
		charText = charText.toLowerCase(Locale.getDefault());
		attendeesPopulationList.clear();
		if (charText.length() == 0) {
			attendeesPopulationList.addAll(arrayList);
		} else {
			for (AttendeeData wp : arrayList) {
				if (wp.name != null && wp.name.toLowerCase(Locale.getDefault()).contains(charText)) {
					attendeesPopulationList.add(wp);
				}
			}
		}
		// Refreshes the ListView so it shows the rebuilt visible list.
		notifyDataSetChanged();
	}
	
	/**
	 * Each field stays null when its JSON key is missing; getView hides or skips that part of the
	 * row.
	 */
	class AttendeeData {
		String imageid;
		String name;
		String position;
		String company;
		String photoUrl;
		String id;
	}
	

}
