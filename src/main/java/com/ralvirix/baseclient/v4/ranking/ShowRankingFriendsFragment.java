/*
 * Shows a friends ranking for one atcode and route. findAndInitViews runs on view creation and
 * again on refresh. It first renders any cached response from shared preferences, then fetches the
 * ranking from the API and, on success, caches the response and renders it again.
 * processJSONPuntos parses the "ranking" array, lets preloadTeams attach each user's matching
 * atcode team to their data, and binds a RankingFriendsListViewAdapter. The same setup shows an
 * invite button when a Facebook session is open, and otherwise a login button, but only if the
 * atcode enables Facebook login. The invite button opens a fullscreen app-request dialog.
 */
package com.ralvirix.baseclient.v4.ranking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.ralvirix.baseclient.v4.FacebookHelper;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRankingFriendsFragment extends BaseFragment {
	private View myView;
	/**
	 * Static, so one dialog reference is shared by every instance of this fragment.
	 */
	static ProgressDialog mProgressDialog;
	String mAtcode = "";
	Activity mActivity;
	WebDialog dialog;
	/**
	 * dialogParams and dialogAction hold the request of the dialog currently shown and are cleared
	 * when it completes.
	 */
	Bundle dialogParams;
	String dialogAction;
	String mRoute = "";

	RankingFriendsListViewAdapter mRankingLVAdapter;
	private ListView mUsersListView;
	private TextView mNoDataTV;
	private ImageView mNoDataImage;

	/**
	 * The route is used both in the API path and in the cache key.
	 */
	public ShowRankingFriendsFragment(String atcode, String route) {
		mRoute = route;
		mAtcode = atcode;
	}

	public String getFragmentTag() {
		return "fragmentFriendsRanking";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any exception while wiring the views replaces the whole page with the error layout.
		try {
			myView = inflater.inflate(R.layout.ranking_social_list, container, false);

			findAndInitViews(myView);

		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowRankingFragment", e);
		}

		return myView;
	}

	@Override
	public String getFragmentPageName() {
		return "rankingPage";
	}

	/**
	 * argsOld is the cached text, handed on to the adapter. Empty or null input hides the list and
	 * leaves the adapter field untouched.
	 */
	private void processJSONPuntos(final String args, String argsOld) {
		Log.d("ranking.friends", "args=" + args);

		if (args == null || args.length() == 0) {
			mUsersListView.setVisibility(View.GONE);
		} else {
			try {
				JSONObject observed = new JSONObject(args);
				JSONArray rankingArray = null;
				rankingArray = observed.optJSONArray("ranking");
				if (rankingArray == null || rankingArray.length() == 0) {
					mUsersListView.setVisibility(View.GONE);
					return;
				}
				// Only the first entry decides visibility: if its data has "anonymous" true, the
				// no-data text and image keep their current state instead of being hidden.
				JSONObject rankingObj = rankingArray.getJSONObject(0);
				if (rankingObj != null) {
					JSONObject data = rankingObj.optJSONObject("data");
					if (data != null) {
						if (!data.optBoolean("anonymous")) {
							ShowData();
						}
					}
				}

				// Must run before the adapter is built, because the adapter reads the "atcodeTeam"
				// this step writes into each entry.
				preloadTeams(rankingArray);

				Log.d("ranking.friends", "with teams " + rankingArray);
				mRankingLVAdapter = new RankingFriendsListViewAdapter(myView.getContext(), rankingArray, argsOld);
			} catch (JSONException e) {
				Log.e("ranking.friends", "processJSONPuntos", e);
			}

			// When parsing fails, the adapter from an earlier call is rebound; the list is hidden
			// only if no call has produced one yet.
			if (mUsersListView != null) {
				if (mRankingLVAdapter != null)
					mUsersListView.setAdapter(mRankingLVAdapter);
				else
					mUsersListView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Edits rankingArray in place. For each user, the first id in the user's own "teams" order
	 * that matches an atcode team "_id" is stored as data.atcodeTeam. For example, user teams
	 * ["b","a"] with atcode teams a and b give team b. If the atcode info has no "teams" array,
	 * nothing changes.
	 */
	private void preloadTeams(JSONArray rankingArray) {
		//get atcode teams
		JSONArray atcodeTeams = AtcodeManager.getAtcodeInfo(mActivity).optJSONArray("teams");
		if(atcodeTeams != null){
			for (int k = 0; k < rankingArray.length(); k++) {
				JSONObject jsonContent = rankingArray.optJSONObject(k);
				JSONObject jsonData = jsonContent.optJSONObject("data");

				//join teams
				JSONArray userTeams = jsonData != null ? jsonData.optJSONArray("teams") : null;
				boolean findTeam = false;
				if(userTeams != null && userTeams.length()>0) {
					// The !findTeam test ends the outer loop after a match, and break ends the
					// inner one, so at most one team is attached.
					for(int j = 0 ; j < userTeams.length() && !findTeam ; j++) {
						for (int i = 0; i < atcodeTeams.length(); i++) {
							JSONObject atcodeTeamJSON = atcodeTeams.optJSONObject(i);

							if (atcodeTeamJSON != null && atcodeTeamJSON.optString("_id").equals(userTeams.optString(j))) {
								try {
									Log.d("ranking.friends.team", "find atcodeTeam " + atcodeTeamJSON);
									jsonData.put("atcodeTeam", atcodeTeamJSON);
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

	private void ShowData() {
		mNoDataTV.setVisibility(View.GONE);
		mNoDataImage.setVisibility(View.GONE);
		mUsersListView.setVisibility(View.VISIBLE);
	}

	/**
	 * The dialog is cancelable, so the user can close it before the request finishes.
	 */
	public void showWaitDialog(String message) {
		mProgressDialog = ProgressDialog.show(mActivity, "", message);
		mProgressDialog.setCancelable(true);
		Log.d("dialog", "show wait dialog");
	}

	/**
	 * Errors thrown by dismiss are logged and not propagated.
	 */
	public void dismissWaitDialog() {
		Log.d("dialog", "mProgressDialog " + (mProgressDialog != null));
		try {
			if (mProgressDialog != null) {
				Log.d("dialog", "dismiss wait dialog");
				mProgressDialog.dismiss();
			}
		} catch (Exception ex) {
			Log.e("MainActivity", "dismissWaitDialog", ex);
		}
	}

	protected void findAndInitViews(View v) {
		mUsersListView = (ListView) v.findViewById(R.id.listView);

		mNoDataTV = (TextView) v.findViewById(R.id.noDataText);
		mNoDataImage = (ImageView) v.findViewById(R.id.noDataImage);

		mActivity = getActivity();

		// The cache lives under the atcode with key "RankingInfo" plus route, so each friends
		// route keeps its own entry.
		final String argsOld = Utilities.loadStringFromSharedPrefs(getActivity(), mAtcode, "RankingInfo" + mRoute);
		if (argsOld != null) {
			// The cached copy is drawn first with an empty argsOld, so the page shows data before
			// the network answers.
			processJSONPuntos(argsOld, "");
		}
		ApiCalls.get("atcodes/" + mAtcode + "/ranking/" + mRoute, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Log.d("ranking.friends", "response " + response);
				if (response != null) {
					// The raw response is stored before rendering, so the next open shows it even
					// if rendering fails.
					Utilities.saveStringToSharedPrefs(getActivity(), mAtcode, "RankingInfo" + mRoute, response);
					processJSONPuntos(response, argsOld);
				}
				// The wait dialog is dismissed on both success and failure.
				dismissWaitDialog();
			}

			@Override
			public void onFailure(String responseBody, Throwable error) {
				Log.e("ranking.friends", responseBody, error);
				dismissWaitDialog();
			}
		});

		Session session = Session.getActiveSession();

		View invite = v.findViewById(R.id.invite);
		LoginButton facebookLogin = (LoginButton) v.findViewById(R.id.facebook_login);

		if (session != null && session.isOpened()) {
			facebookLogin.setVisibility(View.GONE);
			invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendChallenge();
				}
			});
		} else {
			invite.setVisibility(View.GONE);
			// containsKey is checked first because get would return a null Boolean, and unboxing
			// it throws; only a stored true shows the login button.
			if(MetadataManager.atcodeFacebookLogin.containsKey(mAtcode) && MetadataManager.atcodeFacebookLogin.get(mAtcode)){
				facebookLogin.setReadPermissions(FacebookHelper.READ_PERMISSIONS);
				facebookLogin.setVisibility(View.VISIBLE);
			}else{
				facebookLogin.setVisibility(View.GONE);
			}
		}

	}

	@SuppressWarnings("unused")
	private void sendDirectedInvite(List<String> invitableTokens) {
		Bundle params = new Bundle();
		params.putString("message", "");
		params.putString("to", TextUtils.join(",", invitableTokens));

		showDialogWithoutNotificationBar("apprequests", params);
	}

	private void sendChallenge() {
		Bundle params = new Bundle();
		params.putString("message", "Bajate la app oficial");

		showDialogWithoutNotificationBar("apprequests", params);
	}

	/**
	 * Builds the dialog, sets the fullscreen flag on its window before show, and records action
	 * and params until the completion listener clears them.
	 */
	private void showDialogWithoutNotificationBar(String action, Bundle params) {
		dialog = (new WebDialog.Builder(getActivity(), Session.getActiveSession(), action, params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						dialog = null;
						dialogAction = null;
						dialogParams = null;
					}
				}).build();
		Window dialog_window = dialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialogAction = action;
		dialogParams = params;
		dialog.show();
	}

	@Override
	public void refreshFragment() {
		// Re-runs the whole setup on the existing view: cached render, a new request and the
		// Facebook buttons, before the base refresh.
		findAndInitViews(myView);
		super.refreshFragment();
	}
}
