/*
 * Builds ranking rows from a JSON string and computes each user's place itself rather than reading
 * a "position" field. calcPuestos runs once in the constructor: tied scores share a place, and a
 * lower score gets its index plus one. getView uses that place both for the label and for choosing
 * ranking_winner, so every user tied for first gets the winner layout. The team logo comes from
 * matching the user's "teams" ids against the "teams" array returned by
 * AtcodeManager.getAtcodeInfo.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingListViewAdapterV2 extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private Context mContext;
	private JSONArray mJSONUsers;
	private boolean fromMenu;
	/**
	 * Holds one place per user, index-aligned with mJSONUsers.
	 */
	private int mPuestos[];
	private String mAtcode;
	
	public RankingListViewAdapterV2(Context context, String users, String param, boolean fromMenu) {
		mContext = context;
      	this.fromMenu = fromMenu;
    	mAtcode = AtcodeManager.currentAtcode;

    	try {
			// users must parse as a JSON array, because calcPuestos reads its length right after.
			mJSONUsers = new JSONArray(users);
			mPuestos = new int[mJSONUsers.length()];
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mInflater = LayoutInflater.from(mContext);

		// Places assume the array is already ordered by descending score.
		calcPuestos();
	}
	
	// Users with equal points share the same place
	private void calcPuestos(){
		// For an empty array nothing is computed and mPuestos stays at length zero.
		int cant = mJSONUsers.length();
		if (cant >= 1){
			mPuestos = new int[cant];
			mPuestos[0]=1;
			// If the first user's score cannot be read, the exception is swallowed and the score
			// counts as "0".
			String strPuntos = "0";
			try {
				JSONObject jsonObject = mJSONUsers.getJSONObject(0);
				if (fromMenu) {
					strPuntos = jsonObject.getString("points");
				}else{
					strPuntos = jsonObject.getJSONObject("points").getJSONObject(mAtcode).getString("total");
					Log.d("ranking", "strPoints " + strPuntos );
				}
			} catch (JSONException e) {}
			// A non-numeric score for the first user throws NumberFormatException out
			// of the constructor.
			int lastPuntos = Integer.parseInt(strPuntos);
			// Trace for scores 50, 50, 40, 40, 30: i=1 ties and copies 1, i=2 is lower and gets 3,
			// i=3 ties and copies 3, i=4 gets 5, giving places 1, 1, 3, 3, 5.
			for (int i=1; i<cant; i++){
				strPuntos = "0";
				try {
					JSONObject jsonObject = mJSONUsers.getJSONObject(i);
					if (fromMenu) {
						strPuntos = jsonObject.getString("points");
					}else{
						strPuntos = jsonObject.getJSONObject("points").getJSONObject(mAtcode).getString("total");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Unreadable scores count as "0", but a non-numeric string throws
				// NumberFormatException out of the constructor.
				int puntos = Integer.parseInt(strPuntos);
				// Only a strictly lower score starts a new place; an equal or higher score copies
				// the previous one.
				if (puntos < lastPuntos) {
					mPuestos[i] = (i+1);
				}else{
					mPuestos[i] = mPuestos[i-1];
				}
				lastPuntos = puntos;
			}
		}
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
	public View getView(int position, View view, ViewGroup arg2) {
		// Starts as an empty object so the field reads below need no null check.
		JSONObject jsonData = new JSONObject();
		String strPuntos = null;
		try {
			JSONObject jsonObject = mJSONUsers.getJSONObject(position);
			jsonData = jsonObject.getJSONObject("data");
			if (fromMenu) {
				strPuntos = jsonObject.getString("points");
			}else{
				strPuntos = jsonObject.getJSONObject("points").getJSONObject(mAtcode).getString("total");
			}
		} catch (JSONException e1) {
			Log.e("ranking", "puntos JSONException" + e1.toString());
		}
		View hView;
		// The winner layout follows the computed place, so every user tied for first gets it.
		if (mPuestos[position] == 1) {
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

		// A missing data object leaves jsonData empty, so reading its fields fails with a
		// JSONException caught here.
		try {
			holder.name.setText(jsonData.optString("name"));
			// Unlike the other ranking adapters, no leading space is added for single-digit
			// places.
			holder.puesto.setText("#" + mPuestos[position]);
			holder.puntos.setText(strPuntos);

			// getString throws when "photo_url" is missing, which also skips the team logo; the
			// name, place and points are already set by then.
			String photoURL = jsonData.getString("photo_url") ;
			ImageHelper.getImage(mContext, photoURL, holder.img, R.drawable.avatar_usuario_anonimo);
			
			JSONArray userTeamsJO = jsonData.optJSONArray("teams");
			if (userTeamsJO != null && userTeamsJO.length() > 0) {
				Log.d("ranking.teams.user", userTeamsJO.toString());
				boolean findTeam=false;
				for (int j = 0; j < userTeamsJO.length() && !findTeam; j++) {
					// The atcode info is fetched again on each outer iteration until a team
					// matches.
					JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(mContext);
					JSONArray atcodeTeams = atcodeInfo.optJSONArray("teams");
					if (atcodeTeams!= null) {
						Log.d("badge.teams.atcode", atcodeTeams.toString());
						for (int i = 0; i< atcodeTeams.length() ; i++){
							JSONObject atcodeTeamObj = atcodeTeams.optJSONObject(i);

							if(atcodeTeamObj != null && atcodeTeamObj.optString("_id").equals(userTeamsJO.optString(j))){
								JSONObject jsonLogo = atcodeTeamObj.optJSONObject("logo");
								if (jsonLogo != null) {
									ImageHelper.loadBaseImage(mContext, jsonLogo, holder.teamLogo, mContext.getResources().getDrawable(R.drawable.placeholder), "small");
								}
								// findTeam stops the outer loop after the first matching team,
								// even when that team has no logo; the break ends the inner loop.
								findTeam=true;
								break;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.d("ranking", "exception json" + e.toString());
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
