/*
 * Lists people as rows showing name, position, company and photo, reading each row from the parsed
 * JSON array on demand. Rows alternate their background shade and open the person's section when
 * tapped. Photos come either from a media id through AtcodeManager or from a direct URL through
 * ImageHelper.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of people backed directly by the JSON array. If parsing fails, the list is empty.
 */
public class PeopleListViewAdapter extends BaseAdapter {
    private JSONArray mJSONPeople;
    private LayoutInflater mInflater;
    private MainActivity mMainActivity;
       
    public PeopleListViewAdapter(MainActivity mainActivity, String people ) {
        mMainActivity=mainActivity;
        try {
				mJSONPeople=new JSONArray(people);
	            
		} catch (JSONException e) {
				e.printStackTrace();
				mJSONPeople=new JSONArray();
		}

    }
 
    public int getCount() {
        return mJSONPeople.length();
    }
 
    /**
     * Returns the entry's JSON text rather than the object itself, or null if the index cannot be
     * read.
     */
    @Override
    public Object getItem(int position) {
    	Object obj = null;
		try {
			obj = mJSONPeople.get(position).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return obj;
    }
 
    @Override
    public long getItemId(int position) {
        return 0;
    }
 
    /**
     * Inflates a new row on each call. An entry may wrap its fields in a "data" object, which is
     * unwrapped first, so the fields, the _id used on tap and the photo all come from the inner
     * object.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	LinearLayout row = (LinearLayout)LayoutInflater.from(mMainActivity)
                .inflate(R.layout.people_list_item, parent, false);
        
        try {
			JSONObject jsonObject;
			jsonObject = mJSONPeople.getJSONObject(position);
			
			
			if(jsonObject.has("data")){
			       jsonObject=jsonObject.getJSONObject("data");
			}
			
			final JSONObject finalJSONObject=jsonObject;
	    	ImageView personImView=(ImageView) row.findViewById(R.id.people_icon);
			
	    	TextView nameTV=(TextView)row.findViewById(R.id.user_name);
	    	nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
	    	// Each of name, position and company is hidden when its key is missing; company is
	    	// written into the view with the id country.
	    	if (jsonObject.has("name"))
				nameTV.setText(jsonObject.getString("name"));
	    	else
	    		nameTV.setVisibility(View.GONE);
	    	
	    	TextView positionTV=(TextView)row.findViewById(R.id.position);
	    	positionTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
	    	if (jsonObject.has("position"))
	    		positionTV.setText(jsonObject.getString("position"));
	    	else
	    		positionTV.setVisibility(View.GONE);
	    	
	    	TextView countryTV=(TextView)row.findViewById(R.id.country);
	    	countryTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
	    	if (jsonObject.has("company"))
	    		countryTV.setText(jsonObject.getString("company"));
	    	else
	    		countryTV.setVisibility(View.GONE);
	    	
			// Even rows are fully transparent, and odd rows get black at alpha 32 of 255, about
			// 12.5%. A three-row list therefore shows clear, shaded, clear.
			if ((position) % 2 == 0) {
	            // Even-row color
	            row.setBackgroundColor(Color.argb(0, 0, 0, 0));
	      
	        } else {
	            // Odd-row color   
	            row.setBackgroundColor(Color.argb(32, 0, 0, 0));
	            
}			
			row.setOnClickListener(new View.OnClickListener() {
					 
						public void onClick(View v) {
									// optString gives an empty string for a missing _id, so the
									// section becomes "people?id=" with nothing after it.
									mMainActivity.showSection("people?id="+finalJSONObject.optString("_id"));
						}
					});
	    	
			// A "photo" media id takes priority; otherwise a non-empty "photo_url" is loaded
			// directly. With neither, the image view keeps its layout content.
			if (jsonObject.has("photo")){
				String id=jsonObject.getString("photo");
				AtcodeManager.getBitmapFromID(mMainActivity, id, personImView);		    	
			}
			else{
				String photoURL=jsonObject.optString("photo_url");
				if (photoURL!=null && !photoURL.equals("")){
					ImageHelper.getImage(mMainActivity, photoURL, personImView);
				}
			}
	    	
    	} catch (JSONException e) {
			// A read failure is printed, and the row is returned as far as it was filled.
			e.printStackTrace();
		}    	
        
 
        return row;
    }
 
 
}
