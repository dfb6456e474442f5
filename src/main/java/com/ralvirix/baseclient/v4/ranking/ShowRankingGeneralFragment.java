/*
 * Shows a general ranking for one atcode and route, using the same pattern of cached render first
 * and network refresh after. The cache is keyed per atcode only. processJSONPuntos accepts either
 * a "users" array, which simply fills the list, or a "ranking" array. With a "ranking" array, or
 * when neither array is present, an optional "me" object is drawn as a separate row in the
 * meRanking container. Each list is bound through a RankingListViewAdapter that receives the
 * fromMenu flag given at construction.
 */
package com.ralvirix.baseclient.v4.ranking;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.RankingListViewAdapter;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.ralvirix.libs.utils.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRankingGeneralFragment extends BaseFragment {
	private View myView;
	
	RankingListViewAdapter mRankingLVAdapter;
	private ListView mUsersListView;
	private TextView mNoDataTV;
	private ImageView mNoDataImage;
	String mRoute = "";
	String mAtcode = "";
	/**
	 * Passed unchanged to every adapter this fragment builds.
	 */
	boolean mFromMenu;

	public ShowRankingGeneralFragment(boolean fromMenu, String atcode, String route) {
		mFromMenu = fromMenu;
		mRoute = route;
		mAtcode = atcode;
	}

	@Override
	public String getFragmentPageName() {
		return "rankingGeneral";
	}
	
	public String getFragmentTag() {
		return "fragmentRankingGeneral";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On success the view returns early; any exception swaps in the error layout.
		try {
			myView = inflater.inflate(R.layout.ranking_list, container, false);
			findAndInitViews(myView);
			return  myView;			
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowRankingGeneralFragment",e);
		}		
		return myView;
	}

	private void findAndInitViews(View v) {
		mUsersListView = (ListView) v.findViewById(R.id.listView);
		
		mNoDataTV = (TextView) v.findViewById(R.id.noDataText);
		mNoDataImage = (ImageView) v.findViewById(R.id.noDataImage);
		
		// The key has no route, so every general ranking of the same atcode reads and writes one
		// shared cached response.
		final String argsOld = Utilities.loadStringFromSharedPrefs(getActivity(), mAtcode, "RankingInfo");
		if(argsOld != null)
			processJSONPuntos(argsOld, "");
		
		// The cached text is passed as argsOld to the second render after the response has been
		// stored.
		ApiCalls.get("atcodes/" + mAtcode + "/ranking/" + mRoute, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler(){		 		
		     @Override
		     public void onSuccess(String response){
		    	 Log.d("ranking", "response " + response);
		    	 if(response != null) {
		    		 Utilities.saveStringToSharedPrefs(getActivity(), mAtcode, "RankingInfo", response);
		    		 processJSONPuntos(response, argsOld);
		    	 }
		         super.onSuccess(response);
		     }
		     @Override
			public void onFailure(String responseBody, Throwable error){
		    	 Log.d("error","falla=" + error.toString());
		    	 super.onFailure(responseBody, error);
			}
		});
	}

	private void ShowData() {
		mNoDataTV.setVisibility(View.GONE);
		mNoDataImage.setVisibility(View.GONE);
		mUsersListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns on empty input without touching the views. Otherwise it builds or clears the adapter
	 * and binds it at the end.
	 */
	protected void processJSONPuntos(final String args, String argsOld) {
		JSONArray usersListArr;
		Log.d("ranking", "args=" + args);

		if (args == null || args.length() == 0) {
			return;
		} else {
			try {
				JSONObject argsJSON = new JSONObject(args);
				usersListArr = null;
				// In the "users" branch the visibility of the list and of the me row is not
				// changed; a non-array value keeps the previous adapter.
				if (argsJSON.has("users")) {
					Log.d("ranking", "json has users");
					usersListArr = argsJSON.optJSONArray("users");
					if (usersListArr != null) {
						mRankingLVAdapter = new RankingListViewAdapter(myView.getContext(), usersListArr, argsOld, mFromMenu);
					}
				} else {
					if(argsJSON.has("ranking")) {
						usersListArr = argsJSON.optJSONArray("ranking");
						Log.d("ranking", "" + usersListArr);
						// An empty ranking hides the list and returns before both the me row and
						// the adapter binding.
						if (usersListArr == null || usersListArr.length() == 0) {
							mUsersListView.setVisibility(View.GONE);
							return;
						} else {
							ShowData();							
						}
						mRankingLVAdapter = new RankingListViewAdapter(myView.getContext(), usersListArr, argsOld, mFromMenu);
					} else {
						// With neither key present the adapter is cleared, so the list is hidden
						// at the end.
						mRankingLVAdapter = null;
					}
					LinearLayout meRanking = 
							(LinearLayout) myView.findViewById(R.id.meRanking);
					// Each call shows one "me" row: a row from an earlier call (the cached response
					// before the network one) is removed before the new one is added.
					if (argsJSON.has("me") && meRanking != null) {
						try {
							meRanking.setVisibility(View.VISIBLE);
							JSONObject meJSON = argsJSON.getJSONObject("me");
							Log.d("ranking", meJSON.toString());
							JSONObject meData = meJSON.getJSONObject("data");
							// The me row is built only when its data has a name; otherwise the
							// container is hidden.
							if(meData.has("name")){
								LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View meRankingItem = inflater.inflate(R.layout.ranking_item_me, meRanking, false);
								
								TextView txtUserName = (TextView) meRankingItem.findViewById(R.id.userName);
								TextView txtPosition = (TextView) meRankingItem.findViewById(R.id.puesto);
								ImageView imgFoto = (ImageView) meRankingItem.findViewById(R.id.image);
								TextView txtPuntos = (TextView) meRankingItem.findViewById(R.id.puntos);

								txtUserName.setText(meData.getString("name"));

								if(meData.has("photo_url")) {
									String photoURL = meData.getString("photo_url");
									
									String circularProfileImages = myView.getContext().getString(R.string.circular_profile_images); 
									// When the resource string is "true", rounded display options
									// are used (radius 100, disk cache, anonymous avatar for an
									// empty URI); any other value uses the plain avatar fallback.
									if(circularProfileImages != null && circularProfileImages.equals("true")) {
										DisplayImageOptions options = new DisplayImageOptions.Builder()
										.displayer(new RoundedBitmapDisplayer(100))
										.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
										.showImageForEmptyUri(R.drawable.avatar_usuario_anonimo).cacheInMemory(false)
										.cacheOnDisk(true).build();
										
										ImageHelper.getImage(myView.getContext(), photoURL, imgFoto, options);
									}else {
										ImageHelper.getImage(myView.getContext(), photoURL, imgFoto, R.drawable.avatar_usuario_anonimo);
									}
								}
								if(meJSON.has("position")) {	
									String position = meJSON.getString("position");
									// A position of "-1" shows blank spaces, so "-1" gives "  "
									// and "5" gives "5".
									if(!position.equals("-1"))
										txtPosition.setText(position);
									else
										txtPosition.setText("  ");
								}
								if(meJSON.has("points")) {
									String points = meJSON.getString("points");
									// Appends the points suffix resource; without "points" the
									// field is hidden.
									txtPuntos.setText(points + myView.getContext().getString(R.string._puntos));
								}else
									txtPuntos.setVisibility(View.GONE);
								
								// Clearing first keeps one me row when both the cached and the
								// network responses are rendered.
								meRanking.removeAllViews();
								meRanking.addView(meRankingItem);
							} else {
								meRanking.setVisibility(View.GONE);
							}
												
						} catch (Exception ex) {
							Log.e("Ranking", "me", ex);
						}
					} else {
						if(meRanking != null)
						meRanking.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(mUsersListView != null) {
				if(mRankingLVAdapter != null)
					mUsersListView.setAdapter(mRankingLVAdapter);
				else
					mUsersListView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * For each entry, stores as data.atcodeTeam the first TeamItem whose _id equals one of the
	 * user's team ids, checked in the user's order. Matching stops at the first hit.
	 */
	private void preloadTeams(JSONArray rankingArray , JSONClasses.TeamItem[] atcodeTeams) {
		for (int k = 0; k < rankingArray.length(); k++) {
			JSONObject jsonContent = rankingArray.optJSONObject(k);
			JSONObject jsonData = jsonContent.optJSONObject("data");

			//join teams
			JSONArray userTeams = jsonData.optJSONArray("teams");
			boolean findTeam = false;
			if(userTeams != null && userTeams.length()>0) {
				for(int j = 0 ; j < userTeams.length() && !findTeam ; j++) {
					for (int i = 0; i < atcodeTeams.length; i++) {
						JSONClasses.TeamItem atcodeTeam = atcodeTeams[i];

						if (atcodeTeam != null && atcodeTeam._id.equals(userTeams.optString(j))) {
							try {
								Log.d("ranking.friends.team", "find atcodeTeam " + atcodeTeam);
								jsonData.put("atcodeTeam", atcodeTeam);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							findTeam = true;
							break;
						}
					}
				}
			}
		}
	}
}
