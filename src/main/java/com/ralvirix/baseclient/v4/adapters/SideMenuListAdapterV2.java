package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.chat.ChatManager;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SideMenuListAdapterV2 extends SideMenuListAdapter {
	
	private static final int TYPE_ITEM 		 = 0;
    private static final int TYPE_SEPARATOR  = 1;
    private static final int TYPE_BADGE      = 2;
	

    public SideMenuListAdapterV2(FragmentActivity activity, ArrayList<String> names, HashMap<String, String> actionsHashMap) {
		super(activity, names, actionsHashMap);
	}  
	
	// Total Types
    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of TYPE_ constants (0, 1 and 2), because the list recycles
        // rows per type.
        return 3;
    }
	
    // Types of each view
	@Override
    public int getItemViewType(int position) {		
		// Any failure to read or parse the entry falls back to a regular item, so a bad entry
		// still gets a row instead of breaking the list.
		int currentObjectType = TYPE_ITEM;
		
		try{	
			String currentObject = getItem(position);
			JSONObject jsonData = new JSONObject(currentObject);
			
			// Position 0 is always the badge row, whatever its JSON says; the separator check only
			// applies from position 1 on.
			if(position == 0){
				currentObjectType = TYPE_BADGE;	
			}else if(jsonData.has("type") && jsonData.getString("type").equals("separator")){
				currentObjectType = TYPE_SEPARATOR;
			}
			
		}catch(Exception ex){
			Log.e("SideMenuListAdapterV2", "getItemViewType", ex);	
		}
		
        return currentObjectType;
    }
	
	@Override
	public int getCount() {
		return mNames.size();
	}

	@Override
	public String getItem(int position) {
		// Entries are looked up by name: mNames gives the order and mHashMap maps each name to its
		// JSON string.
		Log.d("SideMenuListAdapterV2", "getItem position " + position);
		String name = mNames.get(position);
		return mHashMap.get(name);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Inflates a fresh layout for the row's type with no parent; every call returns a new view.
	 */
	public View getRow(int position) {
		
		int type                = getItemViewType(position);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View rowView            = null;

		Log.d("SideMenu", "type " + type);
		switch(type){
		
			case TYPE_SEPARATOR:
				rowView = inflater.inflate(R.layout.side_menu_separator_item, null);		
				break;
				
			case TYPE_BADGE:
				rowView = inflater.inflate(R.layout.side_menu_badge_item, null);
				break;
				
			default:
				// Adding new item to list (regular item)
				rowView = inflater.inflate(R.layout.side_menu_list_item, null);													
				break;
		
		}
		
		return rowView;
		
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		int type     = getItemViewType(position);
		ViewHolder holder;
		
		// Only the badge row reuses convertView; every other type inflates a new row each time, so
		// a recycled row is never reused for a different type.
		if(type == TYPE_BADGE && convertView != null){
			holder = (ViewHolder)rowView.getTag(); 
		}else{
			rowView = getRow(position);
			holder  = new ViewHolder(rowView);
			rowView.setTag(holder);
		}
		
		String label = mNames.get(position);
		
		//Set User Image
		try {
			String userData = UserDataManager.getUserData(mActivity);
			
			// The "login" entry shows the stored user's name, photo and team instead of its menu
			// title, but only once user data exists.
			if(label.equals("login")  && userData != null && !userData.equals("")){
				try {
					JSONObject userJSON = new JSONObject(userData);
					
					if(userJSON.has("name")){
						label = userJSON.getString("name"); 
					}else{
						label = mActivity.getString(R.string.anonimo);
					}
					
					if(userJSON.has("photo_url")){				
						ImageHelper.getImage(mActivity, userJSON.getString("photo_url"), holder.image, R.drawable.avatar_usuario_anonimo);	
					}
					
					// These views may be missing from the layout, so each is null-checked before
					// use.
					TextView teamName           = (TextView)rowView.findViewById(R.id.team_name);
					ImageView teamLogo          = (ImageView)rowView.findViewById(R.id.team_logo);
					ImageView teamCover         = (ImageView)rowView.findViewById(R.id.profile_banner_url);
					JSONObject atcodeTeam       = findUserTeam(userJSON.optJSONArray("teams"));
					
					if(atcodeTeam != null){
						
						if(teamName != null) {
							teamName.setVisibility(View.VISIBLE);
							teamName.setText(atcodeTeam.optString("name"));
						}
						
						JSONObject logo = atcodeTeam.optJSONObject("logo"); 
						if(logo != null && teamLogo != null){
							ImageHelper.loadBaseImage(mActivity, logo, teamLogo, mActivity.getResources().getDrawable(R.drawable.placeholder), "small");
						}else{
							Log.d("menu.team", "logo is null");
						}
						
						JSONObject cover = atcodeTeam.optJSONObject("cover"); 

						if(cover != null && teamCover != null){
							ImageHelper.loadBaseImage(mActivity, cover, teamCover, mActivity.getResources().getDrawable(R.drawable.placeholder_landscape), "small", 260, 182);
						}else{
							Log.d("menu.team", "cover is null");
						}
					
					}
					
				}catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			}else{
			
				//Set Title in Item or Client Assigned or Default
				JSONObject jsonData = new JSONObject(mHashMap.get(label));
				
				//Set Title
				if(jsonData.has("title")){
					label = jsonData.getString("title");
				}else if(Utilities.mDefaultSideMenu.get(label) != null){
					label = Utilities.mDefaultSideMenu.get(label);
				}
				
				//Set Image Icon
				if (jsonData.has("img_id")) {	
					final String mediaIdString = jsonData.getString("img_id");
					Log.d("menu", label + "-" + mediaIdString );
					// The callback runs later, so it holds onto this holder; by then the row may
					// show a different position.
					final ViewHolder holder_ = holder;
					AtcodeManager.getMedia(mActivity, mediaIdString,new AtcodeManager.MediaCallback() {
						
						@Override					
						public void onFinishRequest(String mediaID) {	
							try {
								JSONObject media = new JSONObject(mediaID);
								JSONObject mediaData = media.getJSONObject("data");
	
								String id = mediaData.getString("src");												
	
								// A relative "src" is given the static media host prefix; any
								// value containing "http" is used as it is.
								if (!id.contains("http")) {
									id = "http://static.media.example/media/" + id;
								}
								ImageHelper.getImage(mActivity, id, holder_.image);
								
							} catch (JSONException e) {
								Log.d("errores",e.toString());
								e.printStackTrace();
							}
						}
					});	
					
				}else{
					Log.d("menu", label + "-NoImgID" );
					setDefaultImageSideMenu(mNames.get(position),holder.image);
				}
			
			}
			
		} catch (JSONException e) {
			Log.d("errores",e.toString());
			e.printStackTrace();
		}	
		
		// The red dot is only set for the chat entry; other rows keep whatever their layout
		// defines.
		if(mNames.get(position).equals("chat")){
			if(ChatManager.unreadMessagesUserList.size()>0){
				rowView.findViewById(R.id.redCircle).setVisibility(View.VISIBLE);
			}else{
				rowView.findViewById(R.id.redCircle).setVisibility(View.GONE);
			}
		}
		//Set Text and Color
		holder.text.setText(label);	
		// Only regular items get the configured text color; badge and separator rows keep their
		// layout colors.
		if(type == TYPE_ITEM) { holder.text.setTextColor(Color.parseColor(mTextColor)); }
			
		//Set Lines, account for line when is the custom Badge
		if(holder.topLine != null){
			// Only the first row shows its top line, so the lines between rows are never drawn
			// twice.
			if(position>0){						
				holder.topLine.setVisibility(View.GONE);
			}else{
				holder.topLine.setVisibility(View.VISIBLE);	
			}
		}
		
		if(holder.botomLine != null){ holder.botomLine.setVisibility(View.VISIBLE); }
			
		return rowView;
	}

	
	/**
	 * A team saved in preferences for the current atcode wins over the user's team list; stored
	 * text that fails to parse falls through to the lookup.
	 */
	private JSONObject findUserTeam(JSONArray teams){	
		String userTeamStr = Utilities.loadStringFromSharedPrefs(mActivity, AtcodeManager.currentAtcode, "userTeam");
		if(userTeamStr != null && !userTeamStr.equals("")){
			try{
				JSONObject userTeam = new JSONObject(userTeamStr);
				return userTeam;
			}catch(JSONException ex){
				Log.e("findUserTeam", "userTeamStr " + userTeamStr, ex);
			}
		}
		
		if(teams != null && teams.length()>0){
			Log.d("menu.team", teams.toString());
			// Returns the atcode team whose "_id" matches the earliest entry in the user's teams;
			// returns null when nothing matches.
			for(int j = 0; j < teams.length(); j++){
				JSONArray atcodeTeams = AtcodeManager.getAtcodeInfo(mActivity).optJSONArray("teams");
				if(atcodeTeams != null){
					Log.d("menu.team.atcode", atcodeTeams.toString());
					for(int i = 0; i < atcodeTeams.length(); i++){
						JSONObject object = atcodeTeams.optJSONObject(i);
						if(object != null){
							if(object.optString("_id").equals(teams.optString(j))){
								return object;
							}
						}
					}
				}
			}
		}else{
			Log.d("menu.team", "team is null");
		}
		
		return null;
	}

}
