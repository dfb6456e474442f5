/*
 * Lists ranking users from a JSON array, one row per element, using the ranking_winner layout when
 * the "position" string is "1" and ranking_item otherwise. Each element is read leniently with opt
 * calls. "data" supplies the name, photo and team, and "position" supplies the place. The score is
 * looked up under "points", then the atcode key, then the type key. Profile photos are drawn
 * rounded or plain according to the circular_profile_images string resource. A new row is inflated
 * on every call and recycled views are ignored.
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
import com.ralvirix.libs.utils.JSONClasses;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingInteractivoAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Key inside "points" whose object holds this adapter's scores.
	 */
	private String mAtcode;
	/**
	 * Field read inside that object as the score, e.g. points {atcode: {type: "120"}} shows "120".
	 */
	private String mType;
	private JSONArray mJSONUsers;
	
	public RankingInteractivoAdapter(Context context, JSONArray users, String atcode, String type) {
		mContext = context;
		mAtcode = atcode;
		mJSONUsers = users;
		mType = type;
		// users must be non-null, since its length is read here.
		Log.d("ranking.general","array " + mJSONUsers.length());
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
	public View getView(int itemPosition, View view, ViewGroup viewGroup) {
		Log.d("ranking.general.adapter","position " + itemPosition);
		JSONObject jsonData = null;
		String strPuntos = null;
		String strPosition = null;
		// optJSONObject gives null for an out-of-range index or a non-object entry; all three
		// values then stay null and the row renders blank.
		JSONObject jsonObject = mJSONUsers.optJSONObject(itemPosition);
		if (jsonObject != null) {
			jsonData = jsonObject.optJSONObject("data");
			JSONObject puntosObject = jsonObject.optJSONObject("points");
			// has() only checks that the key exists, so the value under mAtcode must itself be an
			// object for the chained optString call to work.
			if (puntosObject != null && puntosObject.has(mAtcode)){
				strPuntos = puntosObject.optJSONObject(mAtcode).optString(mType);
			}
			// optString yields "" when "position" is absent, which the checks below treat as
			// having no place.
			strPosition = jsonObject.optString("position");
		}
		View hView;
		// Only the exact string "1" selects the winner layout.
		if (strPosition != null && strPosition.equals("1")) {
			hView = mInflater.inflate(R.layout.ranking_winner, null);
		}else{
			hView = mInflater.inflate(R.layout.ranking_item, null);
		}

		// A fresh holder is built on every call and never attached to the view, so it only groups
		// the lookups made here.
		ViewHolder holder = new ViewHolder();
		
		holder.puesto = (TextView) hView.findViewById(R.id.puesto);

		holder.img = (ImageView) hView.findViewById(R.id.image);
		holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);

		holder.name = (TextView) hView.findViewById(R.id.userName);

		holder.puntos = (TextView) hView.findViewById(R.id.puntos);
		
		holder.teamLogo = (ImageView) hView.findViewById(R.id.team_logo);

		holder.name.setText(jsonData != null ? jsonData.optString("name") : null);
		Log.d("ranking.general.adapter","name " + (jsonData != null ? jsonData.optString("name") : null));
		
		// Single-digit places get a leading space: "7" becomes " #7" and "12" becomes "#12". A
		// non-numeric position throws NumberFormatException.
		if (strPosition != null && !strPosition.equals("")){
			holder.puesto.setText((Integer.parseInt(strPosition)<10?" #":"#") + strPosition);
		}
		holder.puntos.setText(strPuntos);

		String photoURL = null;
		if (jsonData != null){
			photoURL = jsonData.optString("photo_url") ;
		}
		// A photo is requested only for a non-empty URL; otherwise the image view keeps whatever
		// its layout shows.
		if (photoURL != null && !photoURL.isEmpty()){
			String circularImages = mContext.getString(R.string.circular_profile_images);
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


		}
		// opt returns the stored object itself, so this cast works only when "atcodeTeam" holds a
		// TeamItem instance; any other non-null value throws ClassCastException.
		JSONClasses.TeamItem atcodeTeam = (JSONClasses.TeamItem) (jsonData != null ? jsonData.opt("atcodeTeam") : null);
		if (atcodeTeam != null && atcodeTeam.logo != null) {
			// The logo is loaded at "small" size, with the big team-logo placeholder in the
			// meantime.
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
