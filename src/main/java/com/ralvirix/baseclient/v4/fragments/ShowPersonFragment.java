/*
 * Shows one person's details from the JSON text passed to newInstance under "person".
 * findAndInitViews parses that text on every call and fills the chat button, photo, name,
 * position, company and bio, hiding each view whose key is absent. The same method runs from
 * onCreateView and from refreshFragment on the stored view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPersonFragment extends BaseFragment {
	
	private View myView;

	//recibe como argumentos el usuario en formato JSONObject
	public static ShowPersonFragment newInstance(String args) {
		// The caller must pass a JSON object as text; it is parsed only when the views are set up.
		ShowPersonFragment f = new ShowPersonFragment();
		Bundle fArgs = new Bundle();
		fArgs.putString("person", args);
		f.setArguments(fArgs);
		return f;
	}
	
	public String getFragmentTag() {
		return "fragmentPerson";  
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v;
		
		try{
			v = inflater.inflate(R.layout.fragment_show_person_detail, container, false);
			// Kept before setup so refreshFragment can re-fill the same views. After a failure it
			// points to the error layout instead.
			myView = v;
			findAndInitViews(v);
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPersonFragment", e);
			v = myView;
		}
		
		return v;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}
	
	protected void findAndInitViews(View v){
		try {
			// If the person text is not valid JSON, the catch at the end is reached before any
			// view is changed, so the layout keeps its defaults.
			final JSONObject jsonObject = new JSONObject(getArguments().getString("person"));
			//////////////Boton Chat/////////////
			Button chatButton=(Button) v.findViewById(R.id.chat);
			// optBoolean is false when "chat" is missing, so the button is shown only for an
			// explicit true.
			if (jsonObject.optBoolean("chat")){
				chatButton.setVisibility(View.VISIBLE);
				chatButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//dirigirme a la pagina del chat
						String userID = jsonObject.optString("userID");
						((MainActivity)getActivity()).showSection("chat?userid="+userID);
					}
				});
			} else {
				// The button is hidden explicitly, so a refresh with chat off also clears an
				// earlier visible state.
				chatButton.setVisibility(View.GONE);
			}
			//////////////Foto/////////////
			
			ImageView personImView = (ImageView) v.findViewById(R.id.people_icon);
			
			// A "photo" id is loaded through AtcodeManager. Otherwise a non-empty "photo_url" is
			// fetched through ImageHelper with the anonymous avatar drawable as its placeholder.
			// With neither key, the image view keeps its layout default.
			if (jsonObject.has("photo")){
				String id = jsonObject.getString("photo");
				
				AtcodeManager.getBitmapFromID(getActivity(), id, personImView);
			} else {
				String photoURL = jsonObject.optString("photo_url");
				if (photoURL!=null && !photoURL.equals(""))
					ImageHelper.getImage(getActivity(), photoURL, personImView, R.drawable.avatar_usuario_anonimo);
			}
			
			//////////////Name/////////////       
			TextView nameTV = (TextView) v.findViewById(R.id.user_name);
			if (jsonObject.has("name")){
				nameTV.setText(jsonObject.getString("name"));
			} else {
				nameTV.setVisibility(View.GONE);
			}
			
			//////////////Position/////////////
			TextView positionTV = (TextView) v.findViewById(R.id.position);
			if (jsonObject.has("position")){
				positionTV.setText(jsonObject.getString("position"));
			} else {
				positionTV.setVisibility(View.GONE);
			}
			//////////////Country/city/////////////
			TextView countryTV = (TextView) v.findViewById(R.id.country);
			// The "company" value goes into the view whose id is country.
			if (jsonObject.has("company")){
				countryTV.setText(jsonObject.getString("company"));
			} else {
				countryTV.setVisibility(View.GONE);
			}
			
			//////////////Bio/////////////
			TextView bioTV = (TextView) v.findViewById(R.id.bio);
			// bodyTextColor must be a colour string Color.parseColor accepts. Otherwise it throws
			// IllegalArgumentException, which the JSONException catch does not handle.
			bioTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
			if (jsonObject.has("bio")){
				bioTV.setText(jsonObject.getString("bio"));
			} else {
				bioTV.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Re-parses the arguments and re-binds the chat listener before the base refresh.
	 */
	@Override
	public void refreshFragment(){
		findAndInitViews(myView);
		
		super.refreshFragment();
	}

}
