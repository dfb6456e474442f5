/*
 * Static helpers that sign a user in to Twitter through twitter4j OAuth, then reply, retweet,
 * favorite and search as that user, plus small helpers for a post dialog and clickable links.
 * Login must run in order. connectTwitter stores a request token and opens TwitterLoginActivity
 * with its authorization URL. Then a twitterCallback overload trades the verifier for an access
 * token, saves it in the "twitter_oauth" preferences and builds a profile JSON. The static
 * mTwitter is shared by every method, and getTwitterInstance rebuilds it from the saved token when
 * needed.
 */
package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ralvirix.baseclient.v4.adapters.PostDialog;
import com.ralvirix.baseclient.v4.adapters.TwitterLoginActivity;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {
	
	public static int TWITTER_ACTIVITY_RESULT = 10;
	public static final String IEXTRA_AUTH_URL = "auth_url";
	public static final String OAUTH_VERIFIER = "oauth_verifier";
	public static final String OAUTH_TOKEN = "oauth_token";
	
	/**
	 * Preferences file that twitterCallback writes and getTwitterAux reads; the token is saved
	 * under OAUTH_TOKEN, and its secret and a connected flag under the two keys below.
	 */
	public static final String TWITTER_PREF_NAME = "twitter_oauth";
	public static final String TWITTER_PREF_KEY_CONNECTED = "connected";
	public static final String TWITTER_PREF_KEY_SECRET = "oauth_token_secret";
	
	/**
	 * Client shared by all methods; connectTwitter and getTwitterAux replace it, and
	 * twitterCallback installs the access token on it.
	 */
	private static Twitter mTwitter = null;
	/**
	 * Written by connectTwitter and read by twitterCallback, so both must run in the same process
	 * and in that order.
	 */
	private static RequestToken mRequestToken = null;
	public static final String CALLBACK_URL = "myapp://oauth";;
	
	private static AccessToken mTwitterToken;
	
	/**
	 * Blocks on the network, so call it off the main thread; a TwitterException is only printed,
	 * so the caller gets no sign that the reply failed.
	 */
	public static void twitterReply(Activity acticity,long inReplyToStatusId,String text) {
		Twitter twitter = getTwitterInstance(acticity);
		StatusUpdate stat = new StatusUpdate(text);
		stat.setInReplyToStatusId(inReplyToStatusId);
		try {
			twitter.updateStatus(stat);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as twitterReply: a blocking call whose failure is only printed.
	 */
	public static void twitterRetwit(Activity activity, long idOfStatusToRetweet) {
		Twitter twitter = getTwitterInstance(activity);
		try {
			twitter.retweetStatus(idOfStatusToRetweet);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}
	
	public static void twitterFavorite(Activity activity, long id) {
		Twitter twitter = getTwitterInstance(activity);
		
		// Logs only whether the current client has authorization enabled; the favorite is
		// attempted either way.
		if (twitter.getAuthorization().isEnabled())
			Log.d("testeo","Esta autorizado");
		else Log.d("testeo","NO Esta autorizado");
		
		try {
			twitter.createFavorite(id);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shortcut with a fixed reply title and no extra data.
	 */
	public static void createShareDialog (Context context,String text2post, PostDialog.PostDialogCallBack pdc, int icon) {
		createShareDialog(context,text2post,pdc,"Responder a twit",null, icon);
	}
	
	/**
	 * pdc and data are handed to PostDialog unchanged; the dialog is shown at once.
	 */
	public static void createShareDialog (Context context,String text2post, PostDialog.PostDialogCallBack pdc, String dialogTitle, String data, int icon) {
		Log.d("createShareDialog","dialogTitle "+dialogTitle);
		Log.d("createShareDialog","text2post "+text2post);
		PostDialog pd = new PostDialog(context,dialogTitle,text2post,data, icon, pdc);
		pd.show();
	}
	
	/**
	 * The URL is parsed only when the view is tapped; the intent opens it in whatever app handles
	 * ACTION_VIEW.
	 */
	public static void linkToWeb(View tv, final String url, final Activity activity) {
		tv.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
		        activity.startActivity(intent);
		    }
		});
	}
	
	// AsyncTask
    public static class TwitterSearchTask extends AsyncTask<String, String, List<twitter4j.Status>> {
    	Activity mActivity;
    	int mPage;
    	/**
    	 * Runs search off the main thread with the page given here and the keyword as the first
    	 * execute argument; the tweets, or null on failure, reach only onPostExecute, which just
    	 * calls super.
    	 */
    	public TwitterSearchTask(Activity activity, int page) {
    		super();
    		mActivity = activity;
    		mPage = page;
    	}
    	
		@Override
		protected List<twitter4j.Status> doInBackground(String... params) {
			List<twitter4j.Status> tweets = null;
			try {
				// Only params[0] is read; any further arguments are ignored.
				tweets = search(params[0],mActivity,mPage);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return tweets;
		}
		@Override
		protected void onPostExecute(List<twitter4j.Status> result) {
			super.onPostExecute(result);
	    }
    }
    
    // search Twitter APIs for results using the keyword, and return a list of the search results
    public static List<twitter4j.Status> search(String keyword, Activity activity,int page) throws TwitterException {
    	// Pages are counted from 1. For page=3 the loop runs for i=1 and i=2, making two nextQuery
    	// searches after the first. It stops early when hasNext is false, so a page past the end
    	// returns the last available page.
    	Twitter twitter = getTwitterInstance(activity);
    	Query query = new Query(keyword);
    	// Logs the query's default count; no count is set here.
    	Log.d("Twitter","getCount "+query.getCount());
    	QueryResult result = twitter.search(query);
    	for (int i = 1; i < page && result.hasNext(); i++) {
    		result = twitter.search(result.nextQuery());
    	}
    	Log.d("Twitter","Size "+result.getTweets().size());
    	return result.getTweets();
    }
    
	public static AccessToken getTwitterToken() {
		return mTwitterToken;
	}
	
	public static void setTwitterToken(AccessToken twitterToken) {
		mTwitterToken = twitterToken;
	}
	
	/**
	 * Exists because connectTwitter fetches the request token over the network, which must not run
	 * on the main thread.
	 */
	public static class ConnectTwitterTask extends AsyncTask<Void,Void,Void> {
    	Activity mActivity;
    	public ConnectTwitterTask(Activity activity) {
    		mActivity = activity;
    	}
		@Override
		protected Void doInBackground(Void... params) {
			connectTwitter(mActivity);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
	    }
    }
	
	
	/**
	 * Builds a new client from the consumer key and secret in resources, gets a request token
	 * bound to CALLBACK_URL, and opens the login screen with its authorization URL. On failure it
	 * only logs, and no screen opens.
	 */
	public static void connectTwitter(Activity context) {
		
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		
		String twitter_key = context.getString(R.string.twitter_key);
		String twitter_secret = context.getString(R.string.twitter_secret);
		
		Configuration conf = confbuilder.setOAuthConsumerKey(twitter_key)
                .setOAuthConsumerSecret(twitter_secret).build();
		
		mTwitter = new TwitterFactory(conf).getInstance();
		
		// Clears any access token so the request-token step runs with only the consumer
		// credentials.
		mTwitter.setOAuthAccessToken(null);
		try {
			mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
			
			Intent intent = new Intent(context, TwitterLoginActivity.class);
			intent.putExtra(IEXTRA_AUTH_URL, mRequestToken.getAuthorizationURL());
			// Started with request code 0.
			context.startActivityForResult(intent,0);
			
		} catch (TwitterException e) {
			Log.e("connectTwitter", e.getMessage());
		}
        
    }
	
	/**
	 * Finishes the login after connectTwitter, using the same process's mTwitter and
	 * mRequestToken. The Handler binds to the calling thread, so call this from a thread with a
	 * Looper, such as the main thread; registerSocialNet, or the callback's onFailureRequest when the
	 * exchange or the user lookup fails, then runs there.
	 */
	public static void twitterCallback(final Context context, final String OauthVerifier,final String atcode, final AtcodeManager.StringCallback callback) {
		final android.os.Handler hnd = new android.os.Handler();
		final JSONObject js = new JSONObject();	
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					// Uses the request token kept by connectTwitter; any TwitterException from
					// here on goes to the failure branch below.
					AccessToken at = mTwitter.getOAuthAccessToken(mRequestToken, OauthVerifier);
					
					// commit writes synchronously, which is acceptable on this worker thread;
					// getTwitterAux later rebuilds the client from these values.
					SharedPreferences pref = context.getSharedPreferences(TWITTER_PREF_NAME, 0);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(OAUTH_TOKEN, at.getToken());
					editor.putString(TWITTER_PREF_KEY_SECRET, at.getTokenSecret());
					editor.putBoolean(TWITTER_PREF_KEY_CONNECTED, true);
					editor.commit();
						
					UserDataManager.LogInTwitter(context.getApplicationContext());
					
					// Installing the token on the shared client makes showUser and every later
					// call act as this user.
					setTwitterToken(new AccessToken(at.getToken(), at.getTokenSecret()));
					mTwitter.setOAuthAccessToken(getTwitterToken());
					
					long tweetId = getTwitterToken().getUserId();
					User user = mTwitter.showUser(tweetId);
					
					// Sent before the profile JSON is built, so the event is recorded even when a
					// JSONException follows.
					GoogleAnalyticsManager.sendEventToAnalytics(context, atcode, "social_login", "twitter");
					
					try {
						
						// The id is stored both as a number and as a string.
						js.put("id", tweetId);
						js.put("id_str", "" + tweetId);
						js.put("name", user.getName());
						js.put("screen_name", user.getScreenName());
						js.put("description", user.getDescription());
						js.put("profile_image_url", user.getOriginalProfileImageURL());
						
						hnd.post(new Runnable() {
							
							@Override
							public void run() {
								UserDataManager.registerSocialNet("twitter", js, null, context, callback);							
							}
						});
				
					} catch (JSONException e) {
						// On a JSONException, neither registerSocialNet nor the failure callback
						// runs.
						e.printStackTrace();
					}
					
				} catch (final TwitterException e) {
					e.printStackTrace();
					hnd.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailureRequest(e.toString());
						}
					});
				}
			}
		}).start();

	}
	
	/**
	 * Same flow as the other overload, but the callback is invoked on the worker thread, not the
	 * caller's thread. A null callback is allowed.
	 */
	public static void twitterCallback(final Context context, final String OauthVerifier,final String atcode, final UserDataManager.SocialLoginCallback callback) {
		final JSONObject js = new JSONObject();	
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					AccessToken at = mTwitter.getOAuthAccessToken(mRequestToken, OauthVerifier);
					
					SharedPreferences pref = context.getSharedPreferences(TWITTER_PREF_NAME, 0);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(OAUTH_TOKEN, at.getToken());
					editor.putString(TWITTER_PREF_KEY_SECRET, at.getTokenSecret());
					editor.putBoolean(TWITTER_PREF_KEY_CONNECTED, true);
					editor.commit();
						
					UserDataManager.LogInTwitter(context.getApplicationContext());
					
					setTwitterToken(new AccessToken(at.getToken(), at.getTokenSecret()));
					mTwitter.setOAuthAccessToken(getTwitterToken());
					
					// The user id comes from the stored token and feeds the showUser lookup for
					// the profile fields.
					long tweetId = getTwitterToken().getUserId();
					User user = mTwitter.showUser(tweetId);
					
					GoogleAnalyticsManager.sendEventToAnalytics(context, atcode, "social_login", "twitter");
					
					try {
						
						js.put("id", tweetId);
						js.put("id_str", "" + tweetId);
						js.put("name", user.getName());
						js.put("screen_name", user.getScreenName());
						js.put("description", user.getDescription());
						js.put("profile_image_url", user.getOriginalProfileImageURL());
						
						// Receives the profile JSON and the network name directly on the worker
						// thread.
						if (callback != null) {
							callback.onFinishRequest(js, "twitter");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} catch (TwitterException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onFailureRequest(e.toString());
					}
				}
			}
		}).start();

	}
	
	/**
	 * Reads the saved token and secret, defaulting each to an empty string when absent, and builds
	 * a fresh client with them. mTwitter is replaced either way, but it is returned only when its
	 * authorization is enabled; otherwise the result is null.
	 */
	public static Twitter getTwitterAux(Activity activity) {
				
		SharedPreferences twitterSharedPref = activity.getApplicationContext()
    			.getSharedPreferences(TWITTER_PREF_NAME, 0);
		
		String tokenTw = twitterSharedPref.getString(OAUTH_TOKEN, "");
    	String secretTw = twitterSharedPref.getString(TWITTER_PREF_KEY_SECRET, "");
		
    	AccessToken twitterToken = new AccessToken(tokenTw, secretTw);
		
		// create the twitter4j factory
		TwitterFactory factory = new TwitterFactory();
		// Default factory configuration; the consumer credentials are set on the instance below
		// instead.
		mTwitter = factory.getInstance();
		
		// pass our credentials
		String twitter_key = activity.getString(R.string.twitter_key);
		String twitter_secret = activity.getString(R.string.twitter_secret);
		mTwitter.setOAuthConsumer(twitter_key, twitter_secret);
		mTwitter.setOAuthAccessToken(twitterToken);
		
		if (mTwitter.getAuthorization().isEnabled())
			return mTwitter;
		return null;
	}
	
	/**
	 * Reuses the shared client while its authorization is enabled. When the client is missing or
	 * unauthorized, it falls back to getTwitterAux, so the result can be null.
	 */
	public static Twitter getTwitterInstance(Activity activity) {
		if (mTwitter != null) {
			if (mTwitter.getAuthorization().isEnabled())
				return mTwitter;
			return getTwitterAux(activity);
		}
		return getTwitterAux(activity);
    }
}
