/*
 * Lists one row per day from a JSON array string, always inflating a fresh ranking_dia_item. Each
 * row shows a date formatted from the element's "timestamp" by getDate. When fromMenu is set, it
 * also shows the name and photo from the first entry of that element's "ranking" array.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingPorDiaListViewAdapter extends BaseAdapter {

	
	private LayoutInflater mInflater;
	private Context mContext;
	private JSONArray mJSONUsers;
	private boolean fromMenu;
	
	public RankingPorDiaListViewAdapter(Context context, String users, boolean fromMenu){
		mContext = context;
        this.fromMenu = fromMenu;
		try {
			// users must parse as a JSON array, since getCount reads its length.
			mJSONUsers = new JSONArray(users);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        mInflater = LayoutInflater.from(mContext);
	}
	
	
	@Override
	public int getCount() {
		return mJSONUsers.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		JSONObject userJson = null;
		JSONObject jsonData = null;
		try {
			userJson = mJSONUsers.getJSONObject(position);
			Log.d("ranking","position " + position);
			Log.d("ranking","jsonObject " + userJson);
			// Outside the menu, jsonData stays null, so the name and photo lines below are skipped
			// and those fields stay empty.
			if (fromMenu) {
				JSONArray ranking = userJson.getJSONArray("ranking");
				// Only the first entry is used; an empty "ranking" array throws, the exception is
				// caught below, and the name and photo stay blank.
				JSONObject primero = ranking.getJSONObject(0);
				jsonData = primero.getJSONObject("data");
				Log.d("ranking","primero del dia " + jsonData.toString());
			}
		} catch (JSONException e1) {
			Log.e("ranking", e1.toString());
		}
		View hView;
		hView = mInflater.inflate(R.layout.ranking_dia_item, null);

		ViewHolder holder = new ViewHolder();
		
		holder.fecha = (TextView) hView.findViewById(R.id.txtFecha);

		holder.img = (ImageView) hView.findViewById(R.id.image);
		holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);

		holder.name = (TextView) hView.findViewById(R.id.userName);

		Log.d("ranking","userName " + (holder.name != null) );

		try {
			if (userJson != null) {
				// The timestamp goes straight into new Date(long), so it must be in milliseconds
				// since the epoch. A missing "timestamp" throws and skips the name and photo as
				// well.
				holder.fecha.setText(getDate(userJson.getLong("timestamp")));
			}
				
			if (jsonData != null) {
				// A missing "name" throws before the photo is requested.
				holder.name.setText(jsonData.getString("name"));

				String photoURL = jsonData.getString("photo_url") ;
	            ImageHelper.getImage(mContext, photoURL, holder.img);
			}

		} catch (JSONException e) {
			Log.d("testeo", "exception json" + e.toString());
		}

		return hView;
	}
	
    private String getDate(long timeStamp){

        // "-" is what the caller gets if formatting throws.
        String date = "-";
        try{
            // With no Locale given, the month abbreviation follows the device default, e.g.
            // "05-Mar".
            DateFormat sdf = new SimpleDateFormat("dd-MMM");
            Date netDate = (new Date(timeStamp));
            date = sdf.format(netDate);            
        }
        catch(Exception ex){
            return date;
        }
        return date;
    }
	
	class ViewHolder {
		ImageView img;
		TextView name;
		TextView fecha;
	}
	
}
