/*
 * Builds the home screen from the current atcode's JSON: every entry of its "widgets" array
 * becomes a view in one vertical container, in array order. RSS lists and tweet lists first show
 * data cached on the device and then are replaced when the network answer arrives. HTML blocks are
 * added only when their media request returns. The container reference set in findAndInitViews is
 * the shared state that every loader, synchronous or callback-driven, writes into, so it must
 * exist before parsing starts. refreshFragment runs the same build again on the kept root view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.ImageSliderAdapter;
import com.ralvirix.baseclient.v4.adapters.PostDialog;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowNewHomeFragment extends BaseFragment {
	
	static int id = 1;
	ViewPager[] imagesVP;
	
	/**
	 * Set by findAndInitViews; every widget view is added here, including from callbacks that run
	 * after onCreateView has returned.
	 */
	private LinearLayout mContainerLLO = null;
	
	/**
	 * Kept so refreshFragment can rebuild the widgets on the same root without inflating again.
	 */
	View mView;
	
	/**
	 * Parses the "created_at" text of a tweet; Locale.US makes the English day and month names
	 * parse whatever the device language is.
	 */
	private SimpleDateFormat parser = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

	public String getFragmentTag() {
		return "fragmentHome";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any exception from inflating or from building the widgets falls back to the error
		// layout, so one bad widget can leave the whole home screen on the error view.
		try{
			mView = inflater.inflate(R.layout.fragment_show_home, container, false);
			findAndInitViews(mView);
	    	return mView;
		}catch(Exception e){
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowNewHomeFragment", e);
			return mView;
		}
    }
	
	@Override
	public void onPause() {
		Log.d("fragment", "new home fragment paused");
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		Log.d("fragment", "new home fragment destroyed");
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("fragment", "new home fragment destroyed view");
	}
	
	@Override
	public void onDetach() {
		Log.d("fragment", "new home fragment detached");
		super.onDetach();
	}
	
	@Override
	public void onStop() {
		Log.d("fragment", "new home fragment stoped");
		super.onStop();
	}
	
	/**
	 * Collects media ids whose "tags" match any requested tag, ignoring case. Media without "tags"
	 * are skipped. An empty tag list gives an empty result. An id is added once per matching tag
	 * pair, so a media item tagged "a" and "b" with both requested appears twice. It throws if a
	 * matching item has no "id".
	 */
	private ArrayList<String> getHomeSliderData(JSONArray mediaJSON,ArrayList<String> tagsArray) throws JSONException {
		ArrayList<String> array = new ArrayList<String>();
		for(int j = 0; j < mediaJSON.length(); j++){
			JSONObject mediaAux = mediaJSON.getJSONObject(j);
			if( mediaAux.has("tags") ){
				JSONArray tags = mediaAux.getJSONArray("tags");
				for(int k=0;k<tags.length();k++){
					String tag = tags.getString(k);
					for (int z = 0; z < tagsArray.size(); z++) {
						if( tag.equalsIgnoreCase(tagsArray.get(z)) ){
							array.add(mediaAux.getString("id"));
						}
					}
				}
			}
		}
		return array;
	}
	
	public int findId(View parentView){
		View v = parentView.findViewById(id);
	    while(v != null){
	        v = parentView.findViewById(++id);
	    }
	    return id++;
	}
	
	/**
	 * Fills one inflated row and makes a click open the matching section. For example, widget 2,
	 * item 0 opens "home?widgetIndex=2&rssItemPosition=0".
	 */
	private void setItem(RssReader.RssItem rssItem, LinearLayout featuredRow, final int widgetIndex, final int rssItemPosition) {
		TextView title = (TextView) featuredRow.findViewById(R.id.rss_title);
		TextView description = (TextView) featuredRow.findViewById(R.id.rss_description);
		TextView pubDate = (TextView) featuredRow.findViewById(R.id.rss_pub_date);
		ImageView image = (ImageView) featuredRow.findViewById(R.id.rss_image);
		
		ImageHelper.getImage(getActivity(), rssItem.getImageURL(), image, R.drawable.placeholder_landscape);
		
		pubDate.setText(rssItem.getPubDate());
		title.setText(rssItem.getTitle());
		// The description is rendered as HTML markup, not shown as raw text.
		description.setText(Html.fromHtml(rssItem.getDescription()));
		
		featuredRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showSection("home?widgetIndex=" + widgetIndex + "&rssItemPosition=" + rssItemPosition);
			}
		});
	}
	
	/**
	 * Clears the list and shows min(count, items) rows, where the first featured rows use the
	 * featured layout. With 10 items, count 5 and featured 2, it shows 2 featured rows and 3 plain
	 * ones. A count of 0, which optInt gives when "total" is missing, shows nothing.
	 */
	private void populateRssItems(ArrayList<RssReader.RssItem> rssItems, LinearLayout llo, int count, int featured, int widgetIndex){
		llo.removeAllViews();
		int cant = rssItems.size();
		
		if(count < rssItems.size())
			cant = count;
		
		for (int i = 0; i < cant; i++) {
			// Once the fragment is detached there is no activity to inflate with, so the remaining
			// rows are skipped.
			Activity act = getActivity();
			if (act != null) {
				LinearLayout featuredRow;
				if(i < featured)
					featuredRow = (LinearLayout) act.getLayoutInflater().inflate(R.layout.rss_featured_list_item, null);
				else
					featuredRow = (LinearLayout) act.getLayoutInflater().inflate(R.layout.rss_list_item, null);
				setItem(rssItems.get(i), featuredRow, widgetIndex, i);
				llo.addView(featuredRow);
			}
		}
	}
	
	/**
	 * Fetches a feed off the main thread and redraws the same list with the fresh items. The
	 * reader already holds the URL and does the fetch itself.
	 */
	private class GetRssFeed extends AsyncTask<String, Void, ArrayList<RssReader.RssItem>> {

		RssReader rssReader;
		int count;
		int featured;
		LinearLayout llo;
		int widgetIndex;
		
		public GetRssFeed(RssReader rssReader, int count, int featured, LinearLayout llo, int widgetIndex) {
			this.rssReader = rssReader;
			this.count = count;
			this.featured = featured;
			this.llo = llo;
			this.widgetIndex = widgetIndex;
		}
		
		@Override
		protected ArrayList<RssReader.RssItem> doInBackground(String... params) {
			try {
				Log.d("rss.get", "parsing");
				return rssReader.parseRss(getActivity());

			} catch (Exception e) {
				Log.e("rss", "parse rss", e);
			}
			// A null result tells onPostExecute to leave the rows already drawn from the cache in
			// place.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<RssReader.RssItem> itemList) {
			Log.d("rss", "progress gone");
			if(itemList != null){
				// populateRssItems clears the list first, so the network items replace the cached
				// ones instead of adding to them.
				populateRssItems(itemList, llo, count, featured, widgetIndex);
				Log.d("rss", "updated");
			}else{
				Log.e("rss", "no encuentra feeds");
			}
		}

	}
	
	/**
	 * Draws any cached copy of the feed at once, then always starts a network refresh that redraws
	 * the same list.
	 */
	private void populateRssLLO(LinearLayout llo, String url, int count, int featured, int widgetIndex){
		RssReader rssReader = new RssReader(url);
		String savedRss = rssReader.getCachedItems(getActivity());
		
		if (savedRss != null) {
			ArrayList<RssReader.RssItem> rssItems = rssReader.parseRss(savedRss);
			populateRssItems(rssItems, llo, count, featured, widgetIndex);
		}
		new GetRssFeed(rssReader, count, featured, llo, widgetIndex).execute(new String[] { url });
	}
	
	private void parseJSON(View v){
		try {
			JSONObject jsonAtcode = AtcodeManager.getAtcodeInfo(getActivity());
			JSONArray widgetsJSON = jsonAtcode.getJSONArray("widgets");
			//SEE WIDGETS
			Log.d("home.atcode", "" + jsonAtcode.optString("fullname") );
			Log.d("home.widgets", widgetsJSON.toString() );
			JSONArray mediaJSON = jsonAtcode.getJSONArray("media");
			
			// Types are matched ignoring case, and unknown types add nothing. A JSONException in
			// any widget stops the loop, so the widgets after it are not built.
			for (int i = 0; i < widgetsJSON.length(); i++) {
				JSONObject iWidget = widgetsJSON.getJSONObject(i);
				String type = iWidget.getString("type");
				
				Log.d("newhome","type=" + type);
				
				if( type.equalsIgnoreCase ("rss") ){
					LinearLayout rssLLO = new LinearLayout(getActivity());
					ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
					rssLLO.setLayoutParams(lp);
					rssLLO.setOrientation(LinearLayout.VERTICAL);
					mContainerLLO.addView(rssLLO);
					// The widget's position i is passed on so a row click can name its widget in
					// the section string.
					populateRssLLO(rssLLO,iWidget.optString("url"),iWidget.optInt("total"),iWidget.optInt("featured"),i);
				}
				
				if( type.equalsIgnoreCase ("home-slider") ){
					ArrayList<String> tags = new ArrayList<String>();
					if( iWidget.has("tags") ){
						JSONArray tagsArray = iWidget.getJSONArray("tags");
						for (int k = 0; k < tagsArray.length(); k++) {
							tags.add( tagsArray.getString(k) );
						}
					}
					// The pager is added at once in widget order; its adapter loads the images for
					// the collected ids.
					final ArrayList<String> mImagesIDs = getHomeSliderData(mediaJSON,tags);
					ViewPager imagesVP = new ViewPager(getActivity());
					imagesVP.setAdapter(new ImageSliderAdapter(getActivity(), mImagesIDs,imagesVP));
					mContainerLLO.addView(imagesVP);
					
				}
				if( type.equalsIgnoreCase ("featuredTweet") ){
					Log.d("newhome","entra a featuredtweet");
					// A non-numeric "amount" throws NumberFormatException, which the JSONException
					// handler below does not catch. During onCreateView it reaches the fallback to
					// the error layout. The parsed amount is only logged by loadFeaturedTweet.
					loadFeaturedTweet(Integer.parseInt(widgetsJSON.getJSONObject(i).getString("amount")));
				}
				if( type.equalsIgnoreCase ("html") ){
					final String htmlID = widgetsJSON.getJSONObject(i).getString("media_id");
					Log.d("home.mediaid",htmlID);
					if(htmlID!=null){
						loadHTML(htmlID);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The raw array string is stored as the list's tag so that late media answers can tell whether
	 * this list is still the current one. Each entry's "_id" is fetched separately, and par is
	 * true for even indexes.
	 */
	private void parseTweetJSON(String twitsArray, LinearLayout twitterListView) {
		try {
			JSONArray featuredTweets = new JSONArray(twitsArray);
			int lenght = featuredTweets.length();
			twitterListView.setTag(twitsArray);
				
			for (int i = 0; i < lenght; i++) {
				String mediaId = featuredTweets.getJSONObject(i).getString("_id");
				loadTwitFromMediaId(twitterListView, mediaId, i % 2 == 0);
			}
		} catch (JSONException e) {
			Log.e("HomeTweets", "parseTweetJSON " + e.getMessage());
		}
	}

	/**
	 * The tweet is read from data.original of the media response. Rows are added in the order the
	 * requests complete, not necessarily the array order. A response that arrives after the list
	 * was replaced (the cached list by the network one) adds no row.
	 */
	private void loadTwitFromMediaId(final LinearLayout twitterListView, final String mediaId, final boolean par) {
		// This captures the tag current at request time; the callback compares by identity, so any
		// later setTag with a different String object makes this answer stale.
		final Object list = twitterListView.getTag();
		AtcodeManager.getMedia(getActivity(), mediaId, new AtcodeManager.MediaCallback() {
			@Override
			public void onFinishRequest(String mediaJson) {
				try {
					JSONObject twitJsonObject = new JSONObject(mediaJson).getJSONObject("data").getJSONObject("original");
					
					if (list == twitterListView.getTag())
						addTwitToListView(twitterListView, twitJsonObject, par );
					
				} catch (JSONException e) {
					Log.e("HomeTweets", "loadTwitFromMediaId " + e.getMessage());
				}
			}

		});
	}

	/**
	 * Any failure while inflating or filling the row, including a missing activity after detach,
	 * is logged and that tweet is left out.
	 */
	private void addTwitToListView(LinearLayout twitterListView, JSONObject twitJsonObject,boolean par) {
		
		try{
			LinearLayout twitterListItem = (LinearLayout) View.inflate(getActivity(), R.layout.twitter_list_item,null);
			parseTwit(twitterListItem, twitJsonObject);
			twitterListView.addView(twitterListItem);
		}catch(Exception e){
			Log.e("parseTwit error","not anymore here. " + e.toString());
		}
		
	}

	/**
	 * The list is added to the container before any data arrives, so its place follows widget
	 * order even though rows come later. Cached tweets are drawn first, then the network list
	 * replaces them.
	 */
	private void loadFeaturedTweet(int amount) {
		Log.d("HomeTweets", "amount=" + amount);

		final LinearLayout twitterListView = new LinearLayout(getActivity());
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		twitterListView.setLayoutParams(lp);
		twitterListView.setOrientation(LinearLayout.VERTICAL);
		mContainerLLO.addView(twitterListView);
		twitterListView.removeAllViews();
		twitterListView.removeAllViewsInLayout();
		// The cache is kept per atcode under the "twitterFeedHome" key in shared preferences.
		String dataOffline = loadTwiterFeeds();
		if ( dataOffline != null) {
			Log.d("HomeTweets", "dataOffline " + dataOffline);
			parseTweetJSON(dataOffline,twitterListView);
		}
		try {
			Log.d("HomeTweets", "getMediaTweets");
			// On success the response is saved before drawing, so the next build starts from this
			// list.
			ApiCalls.getMediaTweets(AtcodeManager.currentAtcode, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
				@Override
				public void onFailure(String responseBody, Throwable error) {
					// On failure nothing is cleared, so the cached rows stay on screen.
					Log.d("HomeTweets", "falla=" + error.toString());
					super.onFailure(responseBody, error);
				}

				@Override
				public void onSuccess(String response) {
					if (response != null) {
						Log.d("HomeTweets", response );
						if (response != null) {
							saveTwiterFeeds(response);
							// Clearing and then re-tagging with the new response string makes
							// media answers still pending from the cached pass fail the tag check
							// in loadTwitFromMediaId.
							twitterListView.removeAllViews();
							twitterListView.removeAllViewsInLayout();
							parseTweetJSON(response,twitterListView);
						}
					}
				}
			});
		} catch (ClientProtocolException e) {
			Log.e("HomeTweets", "loadFeaturedTweet " + e.getMessage());
		} catch (IOException e) {
			Log.e("HomeTweets", "loadFeaturedTweet " + e.getMessage());
		}

	}
	/**
	 * The WebView is created now but added to the container only when the media answer arrives.
	 * HTML blocks can therefore end up below widgets that follow them in the array. JavaScript is
	 * disabled.
	 */
	private void loadHTML(final String htmlID) {
		final WebView wv = new WebView(getActivity());
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.getSettings().setJavaScriptEnabled(false);
		wv.setBackgroundColor(Color.TRANSPARENT);
		AtcodeManager.getMedia(getActivity(), htmlID, new AtcodeManager.MediaCallback() {
			@Override
			public void onFinishRequest(String mediaID) {
				try {
					String recievedHtml = new JSONObject(mediaID).getJSONObject("data").getString("html");
					if(recievedHtml!=null){
						// Only this exact text is removed; a variant such as "min-height:100%;"
						// without the space is left in place.
						recievedHtml=recievedHtml.replace("min-height: 100%;", "");
						// The HTML loads with no base URL, so relative links and images in it
						// cannot be resolved against a server.
						wv.loadDataWithBaseURL(null, recievedHtml, "text/html","utf-8", "");
          				mContainerLLO.addView(wv);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		});
	}

	/**
	 * The container must be set before parseJSON, which adds every widget view to it. It is
	 * emptied first, so a refresh replaces the widgets.
	 */
	protected void findAndInitViews(View v) {
		mContainerLLO = ((LinearLayout) v.findViewById(R.id.padding_layout));
		if (mContainerLLO != null) {
			mContainerLLO.removeAllViews();
			parseJSON(mView);
		}
	}

	@Override
	public String getFragmentPageName() {
		return "homePage";
	}
	
	/**
	 * Fills a tweet row. An object that has "event" wraps the tweet in "data". The tweet must have
	 * "id_str", "user" and "text", or a JSONException ends the fill with the row partly set.
	 */
	private void parseTwit(LinearLayout llo,final JSONObject jsonObject){
		JSONObject objectTweet = jsonObject;
		try {
			if(jsonObject.has("event")){
				objectTweet = jsonObject.getJSONObject("data");
			}
		
			final String status_id_str = objectTweet.getString("id_str");
		
			JSONObject user = objectTweet.getJSONObject("user");
			final String screen_name = "@" + user.getString("screen_name");
			// This handler binds to the thread running parseTwit; the worker threads below post
			// their result toasts back through it.
			final Handler hnd = new Handler();
			
			ImageView icon
				 		= (ImageView)llo.findViewById(R.id.twitter_icon);
		        		 icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			TextView name 	= (TextView)llo.findViewById(R.id.twitter_user_name);
			TextView screenname = (TextView)llo.findViewById(R.id.twitter_screen_name);
			LinearLayout lloContainer 
						=	(LinearLayout)llo.findViewById(R.id.twitter_list_texts_container);
			ImageView picture
						= (ImageView)llo.findViewById(R.id.twitter_image);
			TextView reply = (TextView)llo.findViewById(R.id.reply);
			TextView retwit = (TextView)llo.findViewById(R.id.retwitt);
			TextView favorite = (TextView)llo.findViewById(R.id.favorite);
			TextView createdAt = (TextView)llo.findViewById(R.id.horaTwit);
			//seteando fontfamily
			name.setTypeface(AtcodeManager.fontFace);
			screenname.setTypeface(AtcodeManager.fontFace);
			createdAt.setTypeface(AtcodeManager.fontFace);
			
			//seteando color de texto
			int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
			name.setTextColor(defColor);
		    createdAt.setTextColor(defColor);
			screenname.setTextColor(defColor);
		    
		    // Each action button first checks for a Twitter connection. Without one, it starts the
		    // connect task instead of acting.
		    reply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!UserDataManager
					.IsTwitterConnected(getActivity().getApplicationContext())){
						new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
					}else{						
						TwitterHelper.createShareDialog(getActivity(), screen_name + " ", 
								new PostDialog.PostDialogCallBack() {
								
								@Override
								public void onFinishEditDialog(final String inputText, String mediaID) {
									// The worker keeps the activity, as the screen may be left
									// before it runs.
									final Activity act = getActivity();
									// The network reply runs off the main thread; the toast is
									// shown only if the fragment still has an activity when the
									// post runs.
									new Thread( new Runnable() {
										@Override
										public void run() {
											TwitterHelper.twitterReply(act,Long.parseLong(status_id_str), inputText);
											hnd.post(new Runnable() {	
												@Override
												public void run() {
													if (getActivity() != null) Toast.makeText(getActivity(), R.string.twitter_reply_sent, Toast.LENGTH_SHORT).show();												}
											});
										}
									}).start();					
								}
								
						}
						, R.drawable.sharetw);
					}
				}
			});
		    
		    retwit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!UserDataManager
					.IsTwitterConnected(getActivity().getApplicationContext())){
						new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
					}else{	
						// One toast is shown before the retweet starts and another after it
						// finishes.
						Toast.makeText(getActivity(), R.string.twitter_before_retweet, Toast.LENGTH_SHORT).show();									
						final Activity act = getActivity();
						new Thread( new Runnable() {
							@Override
							public void run() {
								TwitterHelper.twitterRetwit(act, Long.parseLong(status_id_str));
								hnd.post(new Runnable() {	
									@Override
									public void run() {
										if (getActivity() != null) Toast.makeText(getActivity(), R.string.twitter_retweet_sent, Toast.LENGTH_SHORT).show();												}
								});
							}
						}).start();					
						
					}
				}
			});
		    
		    favorite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!UserDataManager
					.IsTwitterConnected(getActivity().getApplicationContext())){
						new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
					}else{	
						
						Toast.makeText(getActivity(), R.string.twitter_adding_favorite, Toast.LENGTH_SHORT).show();
						final Activity act = getActivity();
						new Thread( new Runnable() {
							@Override
							public void run() {
								TwitterHelper.twitterFavorite(act, Long.parseLong(status_id_str));
								hnd.post(new Runnable() {	
									@Override
									public void run() {
										if (getActivity() != null) Toast.makeText(getActivity(), R.string.twitter_favorite_added, Toast.LENGTH_SHORT).show();												}
								});
							
							}
						}).start();					
						
					}
				}
			});

				// Without an https profile image URL, the icon keeps whatever the layout gives it.
				if (user.has("profile_image_url_https")) {
					String iconURL = user.getString("profile_image_url_https");
					ImageHelper.getImage(getActivity(), iconURL,icon);
				}
				Date date = null;
				// If parsing fails, date stays null and the time view keeps its layout text.
				try {
					date = parser.parse(objectTweet.getString("created_at"));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
		         if(date != null){
		        	 // When prettyDate returns null, the device-locale date text is shown instead.
		        	 String prettyDate = Utilities.prettyDate(date.getTime(), getActivity());
		        	 if (prettyDate != null)
		        		 createdAt.setText(prettyDate);
		        	 else
		        		 createdAt.setText(date.toLocaleString());
		         }
				name.setText(user.getString("name"));
				screenname.setText(screen_name);
				Utilities.addTwitterTextViewToContainer(getActivity(), lloContainer, objectTweet.getString("text") );
				
				// Each photo in entities.media loads into the same single picture view. When
				// "entities" is absent the picture is hidden; when it is present without a photo
				// the view is left as inflated.
				if(objectTweet.has("entities")){
					
					JSONObject entity = objectTweet.getJSONObject("entities");
					if (entity.has("media")) {
						JSONArray media = entity.getJSONArray("media");
						for(int i=0;i<media.length();i++){
                            JSONObject mediaItem = media.getJSONObject(i);
                            if (mediaItem.getString("type").equalsIgnoreCase("photo")) {
                                String pictureURL = mediaItem.getString("media_url");
                                ImageHelper.getImage(getActivity(), pictureURL,picture);
                            }
                        }
					}
                  }else{
                        picture.setVisibility(View.GONE);
                  }
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("testeo","shownewhome: error leyendo json twitter feed " + objectTweet.toString());
		}	
		
	}
	protected void saveTwiterFeeds(String data) {
		
	    Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "twitterFeedHome", data);
	}
	protected String loadTwiterFeeds() {
	    return 	Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "twitterFeedHome");
	}
	
	/**
	 * The rebuild clears the container and re-runs every widget loader, including new network
	 * requests.
	 */
	@Override
	public void refreshFragment() {
		findAndInitViews(mView);
		super.refreshFragment();
	}
	
}
