/*
 * Turns a JSON array of tweets, given as a string, into rows for an Android list. The constructor
 * parses the string once and keeps the array and its length. getView then inflates a row for a
 * position and fills it from that tweet: name, handle, text, date and an optional photo. It also
 * wires the reply, retweet and favorite buttons. Each button first checks whether the user is
 * connected to Twitter and, if not, starts the connect task; otherwise the network call runs on a
 * new thread and a Handler posts a result toast back.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterListViewAdapter extends BaseAdapter {
	private Context mContext;
	private Activity mainActivity;
	private JSONArray mJArray;
	private int mCantidad;
	private LayoutInflater mInflater;
	/**
	 * The pattern matches Twitter's created_at layout: weekday, month, day, time, numeric zone,
	 * year. Locale.US keeps the English day and month names parseable whatever the device locale
	 * is.
	 */
	private SimpleDateFormat parser = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

	/**
	 * Groups the views of one row. getView builds a new holder on each call and does not attach it
	 * to the row as a tag.
	 */
	class ViewHolder {
		ImageView icon;
		TextView createdAt;
		TextView name;
		TextView screenname;
		LinearLayout layoutContainer;
		ImageView picture;

		TextView reply;
		TextView retwit;
		TextView favorite;

	}

	/**
	 * If jsonTwits is not a JSON array, the exception is only printed and mCantidad stays 0, so
	 * getCount reports no rows. The inflater uses the application context, while the activity
	 * itself is kept for dialogs, the connect task and links.
	 */
	public TwitterListViewAdapter(Activity contexto, String jsonTwits) {

		try {
			mJArray = new JSONArray(jsonTwits);
			mCantidad = mJArray.length();
			Log.d("testeo", "cantidad=" + mCantidad);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mainActivity = contexto;
		mContext = contexto.getApplicationContext();
		mInflater = LayoutInflater.from(mContext);

	}

	public int getCount() {

		return mCantidad;

	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {


		// A new row is inflated on every call; the convertView passed in is replaced rather than
		// reused.
		convertView = mInflater.inflate(R.layout.twitter_list_item, null);


		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView)convertView.findViewById(R.id.twitter_icon);
		holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

		holder.name = (TextView)convertView.findViewById(R.id.twitter_user_name);
		holder.screenname = (TextView)convertView.findViewById(R.id.twitter_screen_name);
		holder.createdAt = (TextView)convertView.findViewById(R.id.horaTwit);
		holder.layoutContainer = (LinearLayout)convertView.findViewById(R.id.twitter_list_texts_container);
		holder.picture = (ImageView)convertView.findViewById(R.id.twitter_image);
		holder.reply = (TextView)convertView.findViewById(R.id.reply); 
		holder.retwit = (TextView)convertView.findViewById(R.id.retwitt);
		holder.favorite = (TextView)convertView.findViewById(R.id.favorite);

		holder.name.setTypeface(AtcodeManager.fontFace);
		holder.screenname.setTypeface(AtcodeManager.fontFace);		


		// bodyTextColor must be in a form Color.parseColor accepts, such as "#RRGGBB". An
		// IllegalArgumentException from it is not caught by the JSONException handler below.
		int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
		holder.name.setTextColor(defColor);
		holder.screenname.setTextColor(defColor);

		JSONObject tweet = null;


		try {
			tweet = mJArray.getJSONObject(position);



			// For a retweet the row shows the original tweet, so its id and user are the ones the
			// three buttons act on.
			if (tweet.has("retweeted_status")) {
				tweet = tweet.getJSONObject("retweeted_status");
			} 

			// Objects carrying "event" hold the tweet under "data". This check runs after the
			// retweet unwrap.
			if (tweet.has("event")) {
				//Star Event
				tweet = tweet.getJSONObject("data");
			}

			// The id and the handle are final so the click listeners below can capture them.
			final String status_id_str = tweet.getString("id_str");


			JSONObject user = tweet.getJSONObject("user");
			final String screen_name = "@" + user.getString("screen_name");

			// The Handler binds to the looper of the thread calling getView, so toasts posted from
			// the worker threads run on that thread.
			final Handler hnd = new Handler();			

			holder.reply.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if( !  UserDataManager.IsTwitterConnected(mainActivity.getApplicationContext() ) ){
						//Call connect to twitter
						new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
					}
					else{
						//When twitter is connected
						PostDialog.PostDialogCallBack listener = new PostDialog.PostDialogCallBack() {
							
							@Override
							public void onFinishEditDialog(final String inputText, final String mediaID) {
								

								
								Thread t = new Thread(new Runnable() {

									@Override
									public void run() {
										
										// Long.parseLong throws NumberFormatException if id_str is
										// not numeric. The toast is posted only after twitterReply
										// returns without throwing.
										TwitterHelper.twitterReply(mainActivity, Long.parseLong (status_id_str), inputText);
																				
										hnd.post(new Runnable() {									
											public void run() {
												Toast.makeText(mContext, R.string.twitter_reply_sent, Toast.LENGTH_SHORT).show();
											}
										});
										
										
									}
								});
								t.start();
							}
						};
						
						
						// The dialog is prefilled with the handle plus a space, for example "@name
						// ". The listener above runs when editing finishes.
						TwitterHelper.createShareDialog(mainActivity, screen_name + " ", listener, R.drawable.sharetw);
						


					}
				}
			});

			holder.retwit.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {


					if( !  UserDataManager.IsTwitterConnected(mainActivity.getApplicationContext() ) ){
						//Do twitter auth
						new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
					}
					else{

						// This toast shows before the worker starts; the second one is posted
						// after twitterRetwit returns.
						Toast.makeText(mContext, R.string.twitter_before_retweet, Toast.LENGTH_SHORT).show();

						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {

								TwitterHelper.twitterRetwit(mainActivity, Long.parseLong (status_id_str));

									hnd.post(new Runnable() {
										
										public void run() {
											Toast.makeText(mContext, R.string.twitter_retweet_sent, Toast.LENGTH_SHORT).show();
										}
									});															
								
								
							}
						});

						t.start();

					}
				}
			});
			holder.favorite.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if( !  UserDataManager.IsTwitterConnected(mainActivity.getApplicationContext() ) ){
						new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
					}
					else{
						Toast.makeText(mContext, R.string.twitter_adding_favorite, Toast.LENGTH_SHORT).show();

						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {								

								TwitterHelper.twitterFavorite(mainActivity, Long.parseLong (status_id_str));								

								hnd.post(new Runnable() {									
									public void run() {
										Toast.makeText(mContext, R.string.twitter_favorite_added, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});

						t.start();
					}
				}
			});


			// The avatar is loaded only when the https URL field exists; otherwise the icon keeps
			// whatever the freshly inflated layout gives it.
			if (user.has("profile_image_url_https")){

				String iconURL = user.getString("profile_image_url_https");			
				Log.d("TestImage", "profile_image_url_https " + iconURL);			
				ImageView iconTw = holder.icon;
				ImageHelper.getImage(mContext, iconURL, iconTw, R.drawable.placeholder);
			}


			String name = user.getString("name");
			holder.name.setText(name);

			TwitterHelper.linkToWeb(holder.name, "https://twitter.com/" + screen_name.substring(1), mainActivity);


			holder.screenname.setText(screen_name);
			TwitterHelper.linkToWeb(holder.screenname, "https://twitter.com/" + screen_name.substring(1), mainActivity);

			// The container is emptied before the tweet text view is added, so only one text view
			// is in it.
			holder.layoutContainer.removeAllViews();
			Utilities.addTwitterTextViewToContainer(mainActivity, holder.layoutContainer, tweet.getString("text"));


			try {
				// A ParseException is handled here, leaving the date blank while the rest of the
				// row is filled. A missing created_at still throws JSONException to the outer
				// catch.
				Date d = parser.parse(tweet.getString("created_at"));
				if (d != null) {
					String prettyDate = Utilities.prettyDate(d.getTime(), mainActivity);
					// If prettyDate returns null, the row falls back to the Date's locale string.
					if(prettyDate != null){
						holder.createdAt.setText(prettyDate);
					}else{
						holder.createdAt.setText(d.toLocaleString());
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}



			// The picture stays hidden unless a media item of type photo is found. With several
			// photos, each loads into the same view, so the last URL wins for both the image and
			// its link.
			holder.picture.setVisibility(View.GONE);
			if (tweet.has("entities")) {

				JSONObject entity = tweet.getJSONObject("entities");

				if (entity.has("media")) {
					JSONArray media = entity.getJSONArray("media");

					for (int i = 0; i < media.length(); i++) {

						JSONObject mediaItem = media.getJSONObject(i);

						if (mediaItem.getString("type").equalsIgnoreCase("photo")) {

							String pictureURL = mediaItem.getString("media_url");
							Log.d("TestImage", "pictureURL " + pictureURL);
							ImageView media_imageView = holder.picture;
							ImageHelper.getImage(mContext, pictureURL, media_imageView, R.drawable.placeholder_vid_2x);

							holder.picture.setVisibility(View.VISIBLE);
							Log.d("TestImage", "Visibility " + holder.picture.getVisibility());

							TwitterHelper.linkToWeb(holder.picture, pictureURL, mainActivity);


						}
					}
				}
			}
		} catch (JSONException e) {

			// The row is still returned, holding whatever fields were set before the failing key.
			e.printStackTrace();
			// tweet is null here if getJSONObject(position) itself threw.
			Log.d("testeo", "error leyendo json twitter feed "+ tweet.toString());
		} 

		return convertView;
	}
}
