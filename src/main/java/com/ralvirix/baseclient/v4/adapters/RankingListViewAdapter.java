/*
 * Renders ranking rows like the interactive adapter, but reads each element with strict JSON
 * getters inside one try block. The atcode is taken from AtcodeManager.currentAtcode when the
 * adapter is built. With fromMenu set, "points" is read as a plain value; otherwise the score is
 * points, then atcode, then "total". A JSON failure is logged and leaves every later value null,
 * so the row still renders with whatever was read before the failure. The photo URL is always
 * passed to the image loader, rounded or plain per the circular_profile_images resource.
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
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingListViewAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private Context mContext;
	private JSONArray mJSONUsers;
	/**
	 * True selects the flat "points" value; false selects the nested per-atcode "total".
	 */
	private boolean fromMenu;
	private String mAtcode;
	
	public RankingListViewAdapter(Context context, JSONArray users, String param, boolean fromMenu) {
        mContext = context;
        this.fromMenu = fromMenu;
		// Read once here, so a later change to currentAtcode does not affect this adapter.
		mAtcode = AtcodeManager.currentAtcode;

        mJSONUsers = users;
		// users must be non-null, since its length is read here.
		Log.d("ranking.general","array " + mJSONUsers.length());
        mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return mJSONUsers.length();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int itemPosition, View view, ViewGroup arg2) {
		Log.d("ranking.general.adapter","position " + itemPosition);
		JSONObject jsonData = null;
		String strPuntos = null;
		String strPosition = null;
		// Order matters: if "data" is missing, points and position both stay null. If points lacks
		// the atcode key, position stays null even when present, so the row uses ranking_item with
		// no place shown.
		try {
			JSONObject jsonObject = mJSONUsers.getJSONObject(itemPosition);
			jsonData = jsonObject.getJSONObject("data");
			if (fromMenu) {
				// getString converts a numeric JSON value to text, e.g. 150 becomes "150".
				strPuntos = jsonObject.getString("points");
				strPosition = jsonObject.getString("position");
			}else{
				strPuntos = jsonObject.getJSONObject("points").getJSONObject(mAtcode).getString("total");
				strPosition = jsonObject.getString("position");
			}
		} catch (JSONException e1) {
			Log.e("ranking", "puntos JSONException" + e1.toString());
		}
		View hView;
		// Only the exact string "1" selects the winner layout.
		if (strPosition != null && strPosition.equals("1")) {
			hView = mInflater.inflate(R.layout.ranking_winner, null);
		}else{
			hView = mInflater.inflate(R.layout.ranking_item, null);
		}

		ViewHolder holder = new ViewHolder();
		
		holder.puesto = (TextView) hView.findViewById(R.id.puesto);

		holder.img = (ImageView) hView.findViewById(R.id.image);
		holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);

		holder.name = (TextView) hView.findViewById(R.id.userName);

		holder.puntos = (TextView) hView.findViewById(R.id.puntos);
		
		holder.teamLogo = (ImageView) hView.findViewById(R.id.team_logo);

		holder.name.setText(jsonData != null ? jsonData.optString("name") : null);
		Log.d("ranking.general.adapter","name " + (jsonData != null ? jsonData.optString("name") : null));
		
		if (strPosition != null && !strPosition.equals("")){
			// Single-digit places get a leading space: "3" becomes " #3" and "10" becomes "#10". A
			// non-numeric position throws NumberFormatException.
			holder.puesto.setText((Integer.parseInt(strPosition)<10?" #":"#") + strPosition);
		}
		holder.puntos.setText(strPuntos);

		// The URL is "" when "photo_url" is absent and null when data was not read; unlike the
		// interactive adapter, both are still passed to the loader below.
		String photoURL = jsonData != null ? jsonData.optString("photo_url") : null;

		/**
		 * Circular profile Images
		 */

		String circularImages = mContext.getString(R.string.circular_profile_images);
		// Only the exact resource value "true" selects the rounded displayer.
		if (circularImages != null &&
				circularImages.equals("true")) {

			// Rounded corners of radius 100, disk cache only, and the anonymous avatar for an
			// empty URI.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(100))
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.showImageForEmptyUri(R.drawable.avatar_usuario_anonimo)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.build();

			ImageHelper.getImage(mContext, photoURL, holder.img, options);
		}else{
			ImageHelper.getImage(mContext, photoURL, holder.img, R.drawable.avatar_usuario_anonimo);
		}

		// opt returns the stored object itself, so the cast works only when "atcodeTeam" holds a
		// TeamItem instance; any other non-null value throws ClassCastException.
		JSONClasses.TeamItem atcodeTeam = (JSONClasses.TeamItem) (jsonData != null ? jsonData.opt("atcodeTeam") : null);
		if (atcodeTeam != null && atcodeTeam.logo != null) {
			ImageHelper.loadBaseImage(mContext, atcodeTeam.logo , 
					holder.teamLogo, mContext.getResources().getDrawable(R.drawable.placeholder_teamlogo_big), "small");
		}

		return hView;
	}
	
	
	class ViewHolder {
		ImageView img;
		ImageView teamLogo;

		TextView name;
		TextView puesto;
		TextView puntos;
	}
	
}
