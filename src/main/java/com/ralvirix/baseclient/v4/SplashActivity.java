/*
 * Start-up screen that finds an atcode, loads its metadata and atcode data, then either opens
 * MainActivity or shows the login buttons the metadata allows. The atcode comes from the atcode
 * string resource or, when that is empty, from the launching Intent's "atCode" extra. After
 * metadata arrives, AtcodeMultitone either refreshes the atcode from the server or loads it, and
 * atcodeCallback then has AtcodeManager parse it before onAtcodeLoaded decides where to go.
 * Facebook, Twitter and LinkedIn logins all end in registerUserCallback, and a Facebook session
 * also reports through uiHelper, which each lifecycle override feeds. The isActivityOpened flag
 * makes showMain start MainActivity at most once.
 */
package com.ralvirix.baseclient.v4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.AtcodeMultitone;
import com.ralvirix.libs.utils.JSONClasses;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

public class SplashActivity extends FragmentActivity {
	
	/**
	 * Built in onCreate and forwarded every lifecycle call below, so the Facebook session can
	 * open, close and restore across activity events.
	 */
	protected UiLifecycleHelper uiHelper;
	/**
	 * Set on the first showMain call and never reset, so later calls from the skip button,
	 * Facebook or registration callbacks are ignored.
	 */
	protected boolean isActivityOpened = false;
	String currentAtcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("StateMachine","onCreate SplashActivity");
		super.onCreate(savedInstanceState);
		
		// facebookCallback is a field initializer, so it already exists here; uiHelper must be
		// created before its onCreate is forwarded.
		uiHelper = new UiLifecycleHelper(this, facebookCallback);
	    uiHelper.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_splash);	
		
		// Runs after setContentView because showMensaje looks up layoutMensaje and silently does
		// nothing when the view is not found.
		showMensaje(getString(R.string.loading));
		
		// Revisar el atcode
	    String atcode = getString(R.string.atcode);
	    
	    Log.d("lifecycle", "atcode in string at SplashActivity " + atcode);
	    
	    // The resource value wins; the Intent extra is read only when the resource is null or
	    // empty.
	    if (atcode == null || atcode.equals("")) { // Check if it comes in the Intent
		    Bundle extras = getIntent().getExtras(); 
			atcode = (extras == null) ? null : extras.getString("atCode");
	    }
    	Log.d("lifecycle", "atcode in SplashActivity " + atcode);
	    // With no atcode from either source nothing is requested and the loading message stays;
	    // the subclass handles that case.
	    if (atcode != null && !atcode.equals("")) {
	    	// Get metadata and atcode info from Web Service
	    	currentAtcode = atcode;
	    	
	    	Log.i("lifecycle", "atcode " + atcode + " " + System.currentTimeMillis());

			// The API client is initialised before the first request below.
			ApiCalls.initClient(getApplicationContext());
			
			Log.i("lifecycle", "luego de apicalls " + System.currentTimeMillis());

			getMetadataAndAtcodeInfo(atcode);
	    }
	}
	
	protected void getMetadataAndAtcodeInfo(final String atcode){
		// Stored again here because the subclass calls this method directly with a built atcode,
		// and atcodeCallback later reads currentAtcode rather than its argument.
		currentAtcode = atcode;
	    MetadataManager.getAndParseMetadataByAtcodes(this, atcode, new AtcodeManager.StringCallback(){
			@Override
			public void onFinishRequest(String response) {
	
				Log.i("lifecycle.SplashActivity",
						"getAndParseMetadataByAtcodes callback in splashactivity " + System.currentTimeMillis());
	
				// Runs only after metadata for the atcode is parsed; both branches report back
				// through atcodeCallback.
				boolean atcodeIsOld = AtcodeManager.atcodeIsOld(getApplicationContext(), atcode);
	
				Log.d("lifecycle.SplashActivity", "atcodeIsOld " + atcodeIsOld + " " + System.currentTimeMillis());
	
				if(atcodeIsOld){
					AtcodeMultitone.getInstance(atcode).updateAtcodeFromServer(getApplicationContext(), atcodeCallback) ;
				} else {
					AtcodeMultitone.getInstance(atcode).getAtcode(getApplicationContext(), atcodeCallback) ;
				}
			}
	
			@Override
			public void onFailureRequest(String failure) {
				 showMensaje(getString(R.string.there_was_an_error_please_try_again));
			}
	    });
	}
	
	protected void onAtcodeLoaded(String atcode){
		// A logged-in user, or metadata saying login is not required, goes straight to
		// MainActivity; anyone else gets the login views.
		if (userIsLogged() || !MetadataManager.isLoginNecessary(atcode)) {
			Log.d("lifecycle.Splash", "userIsLogged || !isLoginNecessary " + System.currentTimeMillis());
			showMain();
		} else {
			Log.d("lifecycle.Splash", "show Login");
			showLogin(atcode);
		}
	}
	
	public void showLogin(String atcode) {
		// When offline the login layout stays hidden and only the offline message shows.
		if (!Utilities.isOnline(this)) {
			showMensaje(getString(R.string.offline_error));
		} else {
			
			hideMensaje();
			initLoginViews(atcode);
			 
			((LinearLayout) findViewById(R.id.layoutLogin)).setVisibility(View.VISIBLE);
		}
	}
  
	private boolean userIsLogged() {
		// The logged flag alone is not enough; stored user data must also be present.
		return UserDataManager.isLogged(this) && UserDataManager.getUserData(this) != null;
	}
	
	protected void onRegisterUser(){
		// Registration leads to MainActivity only once atcode info is stored; otherwise the
		// loading message shows and nothing else is started here.
		if (AtcodeManager.getAtcodeInfo(this) != null) {
			
			Log.d("splash", "showMain on registerUserCallback");
			showMain();
			
		} else{
			Log.w("lifecycle", "atcode null after registeruser " + System.currentTimeMillis());
			showMensaje(getString(R.string.loading));
		}
	}
	
	protected void showMensaje(String mensaje){
		View layoutMensaje = findViewById(R.id.layoutMensaje);
		if (layoutMensaje != null) {
			layoutMensaje.setVisibility(View.VISIBLE);
			TextView txtMensaje = (TextView) findViewById(R.id.txtMensaje);
			txtMensaje.setText(mensaje);
		}
	}
	
	protected void hideMensaje(){
		View layoutMensaje = findViewById(R.id.layoutMensaje);
		if (layoutMensaje != null) {
			layoutMensaje.setVisibility(View.GONE);
		}
	}
	
	protected void initLoginViews(final String atcode){
		LoginButton lb = (LoginButton) findViewById(R.id.facebook_login);
		// containsKey is checked first, so an atcode missing from the map hides the button. The
		// same pattern decides the Twitter, LinkedIn and skip buttons below.
		if (MetadataManager.atcodeFacebookLogin.containsKey(atcode) &&
			MetadataManager.atcodeFacebookLogin.get(atcode)){
			
			/*
             * Setup FB connection
             */
			lb.setReadPermissions(FacebookHelper.READ_PERMISSIONS);
			lb.setVisibility(View.VISIBLE);
		}else {
			lb.setVisibility(View.GONE);
		}
		
		/*
         * Setup Twitter connection
         */
		final Button twitterButton = (Button) findViewById(R.id.twitter_login);
		// The tap starts the connect task; the result is handled in onActivityResult when its code
		// is TwitterHelper.TWITTER_ACTIVITY_RESULT.
		twitterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
                
				// Disabled so a second tap cannot start another task; nothing in this class
				// enables it again.
				twitterButton.setEnabled(false);
				showWaitDialog();
				new TwitterHelper.ConnectTwitterTask(SplashActivity.this).execute();
			}
		});
		if (MetadataManager.atcodeTwitterLogin.containsKey(atcode) &&
			MetadataManager.atcodeTwitterLogin.get(atcode)){
			
			twitterButton.setVisibility(View.VISIBLE);
		}else{
			twitterButton.setVisibility(View.GONE);
		}
		
		/*
         * Setup LinkedIn connection
         */
		final Button linkedInButton = (Button) findViewById(R.id.linkedin_login);
		linkedInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
                
				linkedInButton.setEnabled(false);
				showWaitDialog();
				new LinkedInHelper.ConnectLinkedInTask(SplashActivity.this).execute();
			}
		});
		if (MetadataManager.atcodeLinkedInLogin.containsKey(atcode) &&
			MetadataManager.atcodeLinkedInLogin.get(atcode)){
			
			linkedInButton.setVisibility(View.VISIBLE);
		}else{
			linkedInButton.setVisibility(View.GONE);
		}
		
		// The listener is attached whatever the metadata says; only visibility decides whether
		// skipping is offered.
		Button skip = (Button) findViewById(R.id.saltear_login);
		setSkipButtonClick(skip);
		if (MetadataManager.atcodeAllowSkip.containsKey(atcode) &&
				MetadataManager.atcodeAllowSkip.get(atcode)){
				
			skip.setVisibility(View.VISIBLE);
		}else{
			skip.setVisibility(View.GONE);
		}
	}
	
	public void setSkipButtonClick(Button skip) {
		skip.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Disabled on the first tap; showMain is guarded by isActivityOpened as well.
				v.setEnabled(false);
				showMain();
			}
		});
	}
	
	public void showMain(){
		if (!isActivityOpened) {
			isActivityOpened= true;
			Intent mainIntent = new Intent().setClass(SplashActivity.this,MainActivity.class);
			
			Intent intent = getIntent();
			 
			Uri data = intent.getData();
			 
			Log.d("deeplinking", "splashactivity uri=" + data);
			 
			// Copying the launching Intent's extras and data URI passes deep-link data on to
			// MainActivity.
			mainIntent.putExtras(intent);
			mainIntent.setData(data);
			
			 
			 
			Log.i("lifecycle", "showMain start main " + System.currentTimeMillis());
			
			startActivity(mainIntent);
			
			Log.d("splash", "showMain finish");
			
			// The wait dialog from a login flow is dismissed before this activity finishes.
			dismissWaitDialog();
			
			this.finish();
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must pick a button, and both end this activity;
	 * OK first opens a web page for the atcode in a browser.
	 */
	protected void canNotGoOn(Context context, final String atcode, String title, String message) {
	    new AlertDialog.Builder(context)
	        .setTitle(title)
	        .setMessage(message)
	        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which) {
	            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://get.atcode.example/" + atcode)));
	            	SplashActivity.this.finish();
	            }
	        })
	        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which) {
	            	SplashActivity.this.finish();
	            }
	        })
	        .setCancelable(false)
	        .show();
	}

	/**
	 * Shared by the Facebook, Twitter and LinkedIn paths as the end of user registration.
	 */
	protected AtcodeManager.StringCallback registerUserCallback = new AtcodeManager.StringCallback(){
		@Override
		public void onFinishRequest(String response) {

			Log.i("lifecycle", "register user callback on splash " + System.currentTimeMillis());
			
			onRegisterUser();
		}
        
        @Override
        public void onFailureRequest(String failure) {
        	// Failure closes the wait dialog and shows the failure text as given; on success
        	// showMain dismisses it instead.
        	dismissWaitDialog();
            showMensaje(failure);
        }
	};

	/**
	 * FACEBOOK
	 */
	protected Session.StatusCallback facebookCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state,Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	// A 403 response means the app version is outdated
	AtcodeMultitone.AtcodeCallback atcodeCallback = new AtcodeMultitone.AtcodeCallback() {
		// Called by AtcodeMultitone both after a server refresh and after a plain load.
		@Override
		public void onFinishRequest(JSONClasses.Atcode atcode) {
			// Uses the atcode this activity requested, not the parsed object passed in. AtcodeManager,
			// which MainActivity reads, takes it with its styles and current event first.
			AtcodeManager.getAndParseAtcode(getApplicationContext(), currentAtcode, new AtcodeManager.StringCallback() {
				@Override
				public void onFinishRequest(String response) {
					onAtcodeLoaded(currentAtcode);
				}

				@Override
				public void onFailureRequest(String failure) {
					showMensaje(getString(R.string.there_was_an_error_please_try_again));
				}
			});
		}

		@Override
		public void onFailureRequest(String failure) {
			Log.e("lifecycle", "failure: " + failure);
			// The failure is matched as the exact string "403"; any other failure shows the
			// generic retry message.
			if (failure.equals("403")) {
				canNotGoOn(SplashActivity.this, currentAtcode,
						getString(R.string.actualizacion_de_version_title),
						getString(R.string.actualizacion_de_version_message));
			} else {
				showMensaje(getString(R.string.there_was_an_error_please_try_again));
			}
		}
	};
	
	private void onSessionStateChange(final Session session, SessionState state,
			Exception exception) {
		
		Log.i("lifecycle.splash", "onSessionStateChange");
		
		// Only opened and closed states act; any other state is ignored.
		if (state.isOpened()) {
			Log.i("lifecycle.splash", "state is opened");
			UserDataManager.LogInFacebook(this);
			
			// An anonymous user still has to be registered from the Facebook profile; when offline
			// nothing happens and no message is shown.
			if(UserDataManager.isAnonymous(this)){
				
				if (Utilities.isOnline(this)){
					Log.i("lifecycle", "makeMeRequest");
					showWaitDialog();
					FacebookHelper.makeMeRequest(session, SplashActivity.this, registerUserCallback, AtcodeManager.currentAtcode);
				}
			}else {
				Log.i("lifecycle", "showMain onSessionStateChange");
				// A user who is not anonymous reaches MainActivity only if atcode info is already
				// stored; otherwise this call does nothing.
				if (AtcodeManager.getAtcodeInfo(this) != null) {
					showMain();
				}
			} 
		} else if (state.isClosed()) { 
			Log.i("lifecycle.splash", "state is closed");
			if (exception != null) {
				Log.e("lifecycle", "exception", exception);
			}
			// Uses AtcodeManager.currentAtcode, not this activity's currentAtcode field, to
			// rebuild the login views.
			UserDataManager.LogOutFacebook(getApplicationContext());
			showLogin(AtcodeManager.currentAtcode);
		}
	}
	
	@Override
	public void onResume() {
		Log.i("StateMachine","onResume SplashActivity");
		super.onResume();
		uiHelper.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("StateMachine","onActivityResult SplashActivity");
		super.onActivityResult(requestCode, resultCode, data);
		
		uiHelper.onActivityResult(requestCode, resultCode, data);
		
		// The result code, not the request code, picks the network: Twitter reads the
		// "oauth_verifier" extra and LinkedIn gets the whole Intent, both with
		// registerUserCallback.
		if (resultCode == TwitterHelper.TWITTER_ACTIVITY_RESULT){
			TwitterHelper.twitterCallback(this, data.getExtras().getString("oauth_verifier"), 
					AtcodeManager.currentAtcode, registerUserCallback);
		} else if (resultCode == LinkedLoginActivity.LINKEDIN_ACTIVITY_RESULT){
			LinkedInHelper.linkedInCallback(this, data, AtcodeManager.currentAtcode, registerUserCallback);
		}
		
	}
	
	@Override
	public void onPause() {
		Log.i("StateMachine","onPause SplashActivity");
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
		Log.i("StateMachine","onDestroy SplashActivity");
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i("StateMachine","onSaveInstanceState SplashActivity");
		super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	// ===========================================================
    // Class Methods - Dialogs
    // ===========================================================


	static ProgressDialog mProgressDialog;
	
	/**
	 * mProgressDialog is static, so each call replaces the one reference shared by every instance
	 * of this class and its subclass. The dialog can be cancelled by the user.
	 */
	private void showWaitDialog() {
		mProgressDialog = ProgressDialog.show(this, "",this.getString(R.string.wait));
		mProgressDialog.setCancelable(true);
		
		Log.d("dialog", "show wait dialog");
	}
	
	/*
	 * 
	 *  Hide dialog
	 */
	public void dismissWaitDialog(){
		Log.d("dialog", "mProgressDialog " + (mProgressDialog != null));
		// The reference is not cleared after dismiss, so later calls dismiss the same dialog
		// again.
		if (mProgressDialog != null){
			Log.d("dialog", "dismiss wait dialog");
			mProgressDialog.dismiss();
		}
	}

}
