/*
 * Shows people from a JSON array as a grid of cards and filters them by text. Each card has an
 * HTML-formatted name, position and company, plus a photo. The constructor parses the array and
 * copies each person into a PeopleData. arrayList keeps all of them, while peoplePopulationList
 * holds the ones shown; filter rebuilds that list and then notifies the view. getView reads only
 * the shown list, loads the photo in two steps (media lookup, then image download), and opens the
 * person's section when the photo is tapped.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Color;
import android.text.Html;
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
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleImageGridAdapter extends BaseAdapter{
	
    /**
     * The people currently shown. getCount, getItem and getView read this list, and filter
     * replaces its contents.
     */
    private List<PeopleData> peoplePopulationList = null;
    /**
     * Every parsed person, kept unchanged as the source that filter selects from.
     */
    private ArrayList<PeopleData> arrayList;
    private MainActivity mMainActivity;
    private JSONArray mJSONPeople;
	public PeopleImageGridAdapter(MainActivity mainActivity, String people) {
		super();
		mMainActivity=mainActivity;
		try {
			mJSONPeople=new JSONArray(people);
			populateArrayList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	private void populateArrayList(){
		peoplePopulationList = new ArrayList<PeopleData>();
        arrayList=new ArrayList<PeopleData>();
		// An entry that fails to read is printed and skipped, so a bad record drops only that
		// person.
		for (int i = 0; i < mJSONPeople.length(); i++) 
		{
			try {
				PeopleData peopleData=new PeopleData();
				JSONObject jsonObject1=mJSONPeople.getJSONObject(i);
				
				peopleData.speakerText=getSpeakerText(jsonObject1);
				    	  
				if (jsonObject1.has("_id"))
					peopleData.id=jsonObject1.getString("_id");	
				
				if (jsonObject1.has("photo"))
					peopleData.imageid=jsonObject1.getString("photo");	
				
				peoplePopulationList.add(peopleData);
				arrayList.add(peopleData);
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}   	
		}
	}

	@Override
	public int getCount() {
		return peoplePopulationList.size();
	}

	@Override
	public Object getItem(int position) {
		return peoplePopulationList.get(position);
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a new card on each call and writes the prepared HTML label. It then starts the
	 * photo lookup; the image lands in personImView when the media callback returns.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup container) {

		LinearLayout row = (LinearLayout)LayoutInflater.from(mMainActivity)
                .inflate(R.layout.people_grid_item, container, false);

		final String speakerText=peoplePopulationList.get(position).speakerText; 
    	
    	TextView nameTV=(TextView)row.findViewById(R.id.speaker_name);
    	nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));

    	nameTV.setText(Html.fromHtml(speakerText));
			
		   
		final ImageView personImView=(ImageView) row.findViewById(R.id.image);
		
		
		personImView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// String concatenation turns a missing _id into "people?id=null".
				mMainActivity.showSection("people?id="+peoplePopulationList.get(position).id);
			}
		});

		String photoId=peoplePopulationList.get(position).imageid;
		AtcodeManager.getMedia(mMainActivity, photoId, new AtcodeManager.MediaCallback() {
			
			@Override
			public void onFinishRequest(String mediaID) {
				// The media response has to hold data.src. A src without "http" gets the
				// media_base_url string prepended, so "/img/a.jpg" becomes that base plus
				// "/img/a.jpg". A malformed response is logged, and the image view is left as it
				// was.
				try {
					JSONObject jsonObj=new JSONObject(mediaID);
					jsonObj=jsonObj.getJSONObject("data");
					String url=jsonObj.getString("src");
					if (!url.contains("http"))
						url=mMainActivity.getString(R.string.media_base_url)+url;
					ImageHelper.getImage(mMainActivity, url, personImView, R.drawable.placeholder);
						    	  
				} catch (JSONException e) {
					Log.d("errores", e.toString());
					e.printStackTrace();
				}
			}
		});

		

		
		
		
		return row;
	}

	/**
	 * Builds the same card straight from mJSONPeople by position, so filtering does not apply
	 * here. It reads "photo" with getString, so a person without a photo gets no image request,
	 * and the exception is printed.
	 */
	public View getViewOld(int position, View convertView, ViewGroup container) {

		LinearLayout row = (LinearLayout)LayoutInflater.from(mMainActivity)
                .inflate(R.layout.people_grid_item, container, false);
		try {
			
			final JSONObject jsonObject=mJSONPeople.getJSONObject(position);
			String speakerText=getSpeakerText(jsonObject);

    	
	    	TextView nameTV=(TextView)row.findViewById(R.id.speaker_name);
	    	nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));

	    	nameTV.setText(Html.fromHtml(speakerText));
			
			   
			final ImageView personImView=(ImageView) row.findViewById(R.id.image);
			
			
			personImView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mMainActivity.showSection("people?id="+jsonObject.optString("_id"));
				}
			});

			String photoId=jsonObject.getString("photo");
			AtcodeManager.getMedia(mMainActivity, photoId, new AtcodeManager.MediaCallback() {
				
				@Override
				public void onFinishRequest(String mediaID) {
					try {
						JSONObject jsonObj=new JSONObject(mediaID);
						jsonObj=jsonObj.getJSONObject("data");
						String url=jsonObj.getString("src");
						if (!url.contains("http"))
							url=mMainActivity.getString(R.string.media_base_url)+url;
						ImageHelper.getImage(mMainActivity, url, personImView, R.drawable.placeholder);
							    	  
					} catch (JSONException e) {
						Log.d("errores", e.toString());
						e.printStackTrace();
					}
				}
			});

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return row;
	}

	/**
	 * Builds the HTML label from whichever of name, position and company exist, in that order,
	 * each ending with a line break. Name A with company C gives "<b>A</b><br/>C<br/>", and no
	 * fields give an empty string.
	 */
	private String getSpeakerText(JSONObject jsonObject) throws JSONException {
		StringBuilder sbSpeaker=new StringBuilder();

		if (jsonObject.has("name")){
			String name=jsonObject.getString("name");
			   
			sbSpeaker.append("<b>").append(name).append("</b><br/>");
		}
		
		if (jsonObject.has("position")){
			String position=jsonObject.getString("position");
			   
			sbSpeaker.append(position).append("<br/>");
		}
		
		if (jsonObject.has("company")){
			String company=jsonObject.getString("company");
			   
			sbSpeaker.append(company).append("<br/>");
		}
		
		return sbSpeaker.toString();
	}
	
    /**
     * Matching ignores case in the default locale and runs over the HTML label with its tags, so
     * "br" matches every person with at least one field. Empty text restores the full list.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        peoplePopulationList.clear();
        if (charText.length() == 0) {
            peoplePopulationList.addAll(arrayList);
        } 
        else 
        {
            for (PeopleData wp : arrayList) 
            {
                if (wp.speakerText.toLowerCase(Locale.getDefault()).contains(charText)) 
                {
                	peoplePopulationList.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }
	/**
	 * Per-person data prepared once at construction. speakerText is the HTML label that is both
	 * shown and searched.
	 */
	class PeopleData{
		String id;
		String imageid;
		String speakerText;
		String photoUrl;
	}
}
