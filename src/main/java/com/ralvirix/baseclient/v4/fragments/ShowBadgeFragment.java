/*
 * Shows the current user's badge: name, position, company, email and photo read from the stored
 * user JSON, a points count, and Twitter, LinkedIn and Facebook login buttons. onCreateView
 * inflates the badge layout and runs findAndInitViews. findAndInitViews wires the buttons and ends
 * in parseJSONandSetViews, which fills the labels and starts the points request. refreshFragment
 * reruns the same setup on the kept view. Email edits go through a dialog that validates the
 * address, sends it to the server and, on success, patches the stored user JSON. Logging out is
 * handed to a LogOutListener supplied from outside.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.ralvirix.baseclient.v4.FacebookHelper;
import com.ralvirix.baseclient.v4.LinkedInHelper;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowBadgeFragment extends BaseFragment {

	protected Button twitterButton;
	protected Button linkedInButton;

	protected TextView usersName;
	protected TextView usersPosition;
	protected TextView usersCompany;
	protected TextView usersEmail;

	protected ImageView usersImage;
	
	protected LinearLayout menuTopBar;
	protected LinearLayout infoContainer;
	
	/**
	 * Root view kept after onCreateView so refreshFragment, parseJSONandSetViews and setPoints can
	 * look up child views again; after a failed setup it holds the error layout instead.
	 */
	private View mView;
	
	public String getFragmentTag() {
	       return "fragmentBadge";
	}

	/**
	 * Callback the host registers through setLogOutListener; btnLogout calls it only when one is
	 * set, so with no listener the button does nothing.
	 */
	public interface LogOutListener {
		public void onLogOut();
	}
	
	LogOutListener mLogOutListener;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Any exception thrown while inflating or wiring the badge swaps in the error layout, so a
		// bad setup shows an error screen instead of crashing the host.
		try {
			mView = inflater.inflate(R.layout.fragment_show_badge, container, false);
			findAndInitViews(mView);
			return mView;
		} catch (Exception e) {
			
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowBadgeFragment", e);
			return mView;
		}

	}
	
	
	/**
	 * Prefills the input with actualEmail, which stays empty when it is null. On Ok an invalid
	 * address only shows a toast and the dialog closes without a request. A valid one is sent with
	 * ApiCalls.updateEmail; its success callback records an event, updates the label and writes
	 * the new address into the stored user JSON.
	 */
	private void popEditEmail(String actualEmail) {


		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Editar email");

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		alert.setView(input);

		
		if (actualEmail != null) {
			input.setText(actualEmail);
		}
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				final String myemail = input.getText().toString();

				if (!Utilities.validEmail(myemail)) {
					Toast.makeText(getActivity(), "email no valido", Toast.LENGTH_SHORT).show();
				} else {

					final Context appContext = getActivity().getApplicationContext();

					ApiCalls.updateEmail(AtcodeManager.currentAtcode, myemail, new AsyncHttpClientIamat.AsyncHttpResponseHandler(){
						@Override
						public void onSuccess(String response) {

							trackEvent(AtcodeManager.currentAtcode, "email", "register-email");
							
							if (usersEmail != null) {
								usersEmail.setText(myemail);
							}

							// The callback can run after the fragment has been detached, so the
							// application context is taken before the request starts.
							String userData = UserDataManager.getUserData(appContext);

							JSONObject userJSON;
							try {

								userJSON =  new JSONObject(userData);

								// The stored JSON is changed only when it already has an email
								// key; data without that key is left as it was.
								if (userJSON.has("email")) {

									userJSON.put("email", myemail);
									UserDataManager.setUserData(appContext, userJSON.toString());
								
								}

							} catch (JSONException e) {
								// A parse failure is only logged: the label above already shows
								// the new address, while the stored copy keeps the old one.
								Log.e("ShowBadgeFragment.updateEmail", myemail, e);
							}

						}
					});

				} 


			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});

		alert.show();

	}

	@Override
	public String getFragmentPageName() {
		return "badgePage";
	}

	/**
	 * Each social button starts visible only when its per-atcode flag in MetadataManager is true.
	 * The anonymous check near the end runs after those flags, so for a non-anonymous user it
	 * hides all three buttons and shows btnLogout. Must run after inflation, because
	 * parseJSONandSetViews writes into the views looked up here.
	 */
	protected void findAndInitViews(View mView) {
		
		LoginButton facebookButton = (LoginButton) mView.findViewById(R.id.facebook_login);

		if (MetadataManager.atcodeFacebookLogin.get(AtcodeManager.currentAtcode)){
		
			Session session = Session.getActiveSession();
			
			// Read permissions are set only when there is no open Facebook session.
			if (session == null || session.isClosed()) {				
				facebookButton.setReadPermissions(FacebookHelper.READ_PERMISSIONS);
			}
			
			facebookButton.setVisibility(View.VISIBLE);
			
		} else {
			facebookButton.setVisibility(View.GONE);
		}

		
		usersEmail = (TextView) mView.findViewById(R.id.txtMail);
		
		ImageView iconEditMail = (ImageView) mView.findViewById(R.id.iconEditMail);  
		
		if (iconEditMail != null) {
			iconEditMail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					String myemail = null;
					
					if (usersEmail != null) {
						myemail = usersEmail.getText().toString();
					}
					
					popEditEmail(myemail);
				}
				
			});
		}
		
		twitterButton = (Button) mView.findViewById(R.id.twitter_login);

		if (MetadataManager.atcodeTwitterLogin.get(AtcodeManager.currentAtcode)) {
			twitterButton.setVisibility(View.VISIBLE);
		}
		else {
			twitterButton.setVisibility(View.GONE);
		}

		// The label reads log out when Twitter is connected, but the click handler below acts only
		// when it is not connected, so tapping while connected does nothing here.
		if (UserDataManager.IsTwitterConnected(getActivity().getApplicationContext())) {
			Log.d("badge", "twitter is connected");
			twitterButton.setText(getString(R.string.log_out));
		} else {
			Log.d("badge", "twitter is connected");
			twitterButton.setText(getString(R.string.log_in_twitter));
		}

		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Context context = getActivity().getApplicationContext();

				if (!UserDataManager.IsTwitterConnected(context)) {
					Log.d("badge","twitter click to log in");
					// The button is disabled and a wait dialog shown before the connect task
					// starts, which blocks a second tap while the task runs.
					twitterButton.setEnabled(false);
					((MainActivity)getActivity()).showWaitDialog(getString(R.string.wait));
					new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
				}
			}
		});

		linkedInButton = (Button) mView.findViewById(R.id.linkedin_login);

		if (MetadataManager.atcodeLinkedInLogin.get(AtcodeManager.currentAtcode)) {
			linkedInButton.setVisibility(View.VISIBLE);
		}
		else {
			linkedInButton.setVisibility(View.GONE);
		}

		if (!UserDataManager.IsLinkedInConnected(getActivity().getApplicationContext())) {
			linkedInButton.setText(getString(R.string.log_in_linkedin));
		} else {
			linkedInButton.setText(getString(R.string.log_out));
		}

		linkedInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Context context =  getActivity().getApplicationContext();

				// Same pattern as Twitter: only an unconnected account starts ConnectLinkedInTask,
				// after disabling the button and showing the wait dialog.
				if (!UserDataManager.IsLinkedInConnected(context)) {
					linkedInButton.setEnabled(false);
					((MainActivity)getActivity()).showWaitDialog(getString(R.string.wait));
					new LinkedInHelper.ConnectLinkedInTask(getActivity()).execute();
				}
			}
		});

		Button btnLogout = (Button)mView.findViewById(R.id.btnLogout);
		
		btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (mLogOutListener != null) {
					mLogOutListener.onLogOut();
				}
				
			}
		});

		Color.parseColor(AtcodeManager.bodyTextColor);

		usersImage = (ImageView) mView.findViewById(R.id.usersPhotoBase64);
		usersImage.setVisibility(View.VISIBLE);

		usersName = (TextView) mView.findViewById(R.id.personaNombre);
		usersName.setVisibility(View.VISIBLE);

		usersPosition = (TextView) mView.findViewById(R.id.personaPuesto);

		usersCompany = (TextView) mView.findViewById(R.id.personaCompania);

		infoContainer = (LinearLayout)mView.findViewById(R.id.badgeDataContainer);
		
		
		// Check if usr is anonymous
		if (!UserDataManager.isAnonymous(getActivity())) {
			twitterButton.setVisibility(View.GONE);
			linkedInButton.setVisibility(View.GONE);
			facebookButton.setVisibility(View.GONE);
			btnLogout.setVisibility(View.VISIBLE);		
		}

		// Called last because it fills usersName, usersEmail, usersImage and infoContainer, all
		// looked up above.
		parseJSONandSetViews();
		

	}
	
	public void setLogOutListener(LogOutListener l) {
		mLogOutListener = l;
		
	}

	// Parses user given JSON and adds information to views
	private void parseJSONandSetViews() {

		Log.d("badge", "entra a parse");
		
		// A null value here means no user data is stored, which selects the not-logged branch at
		// the end.
		String userData = UserDataManager.getUserData(getActivity().getApplicationContext());

		// Cleared before refilling so repeated refreshes do not stack labels that addUserData
		// appends to this container.
		infoContainer.removeAllViews();
		
		// The points request starts whether or not user data exists.
		setPoints();
		
		if (userData != null) {

			JSONObject userJSON;
			try {

				userJSON =  new JSONObject(userData);

				if (userJSON.has("name")) {
					usersName.setText(userJSON.getString("name"));
				}

				if (userJSON.has("position")) {
					usersPosition.setText(userJSON.getString("position"));
				}

				if (userJSON.has("company")) {
					usersCompany.setText(userJSON.getString("company"));
				}
				
				Log.d("badge", "entra a email");
				if (userJSON.has("email")) {
					
					String emailstr = userJSON.getString("email");
					Log.d("badge", "email="+emailstr);
					// An empty stored email shows a prompt to enter one instead of a blank label;
					// a missing email key shows the email_not_found string instead.
					if (emailstr == null || emailstr.equals("")) {
						usersEmail.setText("Ingresar email");
					} else {
						usersEmail.setText(emailstr);
					}
				}
				else {
					usersEmail.setText(R.string.email_not_found);
				}

				// optString yields an empty string for a missing key, so the photo is fetched only
				// when a non-empty URL is present; ImageHelper gets the placeholder drawable.
				String photoURL = userJSON.optString("photo_url");

				if (photoURL != null && !photoURL.equals("")) {
					ImageHelper.getImage(getActivity(), photoURL, usersImage, R.drawable.placeholder);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}


		} else {
			
			View badgeNotLogged = mView.findViewById(R.id.badge_not_loged);
			View badgeLogged = mView.findViewById(R.id.badge_logged);


			// With no stored user, the not-logged section replaces the logged one when the layout
			// contains it.
			if (badgeNotLogged != null) {
				badgeNotLogged.setVisibility(View.VISIBLE);
				badgeLogged.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void refreshFragment() {
		try {
			findAndInitViews(mView);
		} catch (Exception e) {
			Log.e("RefreshError", "ShowBadgeFragment", e);
		}
		super.refreshFragment();
	}
	
	/**
	 * Appends one "text1: text2" label to infoContainer with a 10dp top margin, converted to
	 * pixels for the current screen, using the atcode font.
	 */
	private void addUserData(Context context, String text1, String text2) {

		TextView label = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, (int)Utilities.convertDpToPixel(10, getActivity()), 0, 0);
		label.setLayoutParams(lp);
		label.setText(text1 + ": " + text2);
		label.setTypeface(AtcodeManager.fontFace);
		infoContainer.addView(label);


	}

	/**
	 * Shows the cached points for the current atcode at once, then requests fresh points from
	 * "user/points/<atcode>/<points_url>". For atcode abc and points_url x the path is
	 * "user/points/abc/x". On success it stores the new value and updates the same TextView.
	 */
	private void setPoints() {
		
		final TextView tv = (TextView) mView.findViewById(R.id.tuspuntos);
		tv.setTypeface(AtcodeManager.fontFace);
		
		String userPoints = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "userPoints");

		if (userPoints != null) {
			
			String puntosStr = "Tus puntos: ";
			tv.setText(puntosStr + userPoints);
		}
		
		String pointsUrl = getActivity().getString(R.string.points_url);

		if (pointsUrl == null) {
			pointsUrl = "";
		}

		// Trae los puntos en base al atcode y una url de puntos
		ApiCalls.get("user/points/"+ AtcodeManager.currentAtcode + "/" + pointsUrl, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {

				if (response != null) {

					try {
						
						JSONObject pointsJSON = new JSONObject(response);
						// A response without a points key throws here; the catch leaves the cached
						// value on screen.
						String points = pointsJSON.getString("points");
						
						UserDataManager.setUserPoints(getActivity(), AtcodeManager.currentAtcode, points);
						
						String puntosStr = "Tus puntos: ";

						tv.setText(puntosStr + points);
					
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		});
	}

	



}
