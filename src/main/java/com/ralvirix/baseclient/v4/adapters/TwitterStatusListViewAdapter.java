/*
 * Binds a list of twitter4j statuses to list rows and gives each row working reply, retweet and
 * favorite buttons. getView inflates the row layout, fills a ViewHolder and reads the status at
 * that position. For a retweet it shows who retweeted it and then renders the original status
 * instead. Each button first checks the Twitter connection. If the user is connected, the network
 * call runs on a new thread, and a Handler made in getView posts the confirmation toast back to
 * that thread.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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

import java.util.Date;
import java.util.List;

import twitter4j.MediaEntity;
import twitter4j.Status;

public class TwitterStatusListViewAdapter extends BaseAdapter {

	private Activity mainActivity;
	private List<Status> mTweets;
	/**
	 * Set once from data.size() in the constructor, so items added to or removed from the list
	 * later do not change getCount.
	 */
	private int mCantidad;
	private Context mContext;
	private LayoutInflater mInflater;

	public TwitterStatusListViewAdapter(Activity activity, final List<Status> data) {

		mCantidad = data.size();
		mTweets = data;
		mainActivity = activity;
		// With a null activity, mContext and mInflater stay null, and getView then returns null
		// for every position.
		if (mainActivity != null) {
			mContext = activity.getApplicationContext();
			mInflater = LayoutInflater.from(mContext);
		}

	}

	@Override
	public int getCount() {
		return mCantidad;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = null;
		// Without an inflater no row is built and the method falls through to return null.
		if (mInflater != null) {

			// Inflate the layout
			view = mInflater.inflate(R.layout.twitter_list_item, null);
			final ViewHolder holder = new ViewHolder();

			holder.icon = (ImageView) view.findViewById(R.id.twitter_icon);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.name = (TextView) view.findViewById(R.id.twitter_user_name);
			holder.screenname = (TextView) view
					.findViewById(R.id.twitter_screen_name);
			holder.createdAt = (TextView) view.findViewById(R.id.horaTwit);
			holder.layoutContainer = (LinearLayout) view
					.findViewById(R.id.twitter_list_texts_container);
			holder.picture = (ImageView) view.findViewById(R.id.twitter_image);
			holder.reply = (TextView) view.findViewById(R.id.reply);
			holder.retwit = (TextView) view.findViewById(R.id.retwitt);
			holder.favorite = (TextView) view.findViewById(R.id.favorite);
			holder.retweetedBy = (TextView) view.findViewById(R.id.retweetedBy);

			// Set Fonts
			holder.name.setTypeface(AtcodeManager.fontFace);
			holder.screenname.setTypeface(AtcodeManager.fontFace);
			holder.createdAt.setTypeface(Typeface.DEFAULT_BOLD);

			// Set Colors
			int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
			holder.name.setTextColor(defColor);
			holder.screenname.setTextColor(defColor);
			holder.createdAt.setTextColor(defColor);

			// Cargando los datos del status
			Status tweet = getTweets().get(position);

			// Retwitted
			if (tweet.isRetweet()) {
				// The retweeter's name is read here, before tweet is replaced by the original
				// status below.
				holder.retweetedBy.setVisibility(View.VISIBLE);
				holder.retweetedBy.setText("Retwitteado por "
						+ tweet.getUser().getName());
				// From here on the id, screen name, avatar, text, date and media all come from the
				// original status, not from the retweet wrapper.
				tweet = tweet.getRetweetedStatus();
				Log.d("Retwit", tweet.toString());
			}
			// Captured as final locals so the click listeners act on this row's status, not on
			// whatever the variables hold later.
			final long status_id_str = tweet.getId();
			final String screen_name = "@" + tweet.getUser().getScreenName();
			// The Handler is bound to the thread running getView, so background threads use it to
			// show toasts on that thread.
			final Handler hnd = new Handler();

			// Reply
			holder.reply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// When not connected, only the connect task runs and no reply dialog opens;
					// the user has to tap again after connecting.
					if (!UserDataManager.IsTwitterConnected(mainActivity
							.getApplicationContext())) {
						new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
					} else {

						// The dialog is prefilled with the mention plus a space, e.g. "@jack ", so
						// the reply starts by addressing the author.
						TwitterHelper.createShareDialog(mainActivity,
								screen_name + " ",
								new PostDialog.PostDialogCallBack() {
									@Override
									public void onFinishEditDialog(
											final String inputText,
											final String mediaID) {

										// The dialog callback starts a new thread for the network
										// call; the "reply sent" toast is posted only after
										// twitterReply returns.
										new Thread(new Runnable() {

											@Override
											public void run() { // Este metodo
																// se ejecuta
																// cuando el
																// usuario
																// completo el
																// Resply
																// Dialog
												TwitterHelper.twitterReply(
														mainActivity,
														status_id_str,
														inputText);
												hnd.post(new Runnable() {
													@Override
													public void run() {
														if (mContext != null) {
															Toast.makeText(
																	mContext,
																	R.string.twitter_reply_sent,
																	Toast.LENGTH_SHORT)
																	.show();

														}
													}
												});

											}
										}).start();
									}
								}, R.drawable.sharetw);

					}
				}
			});

			// Retwit
			holder.retwit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (!UserDataManager.IsTwitterConnected(mainActivity
							.getApplicationContext())) {
						new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
					} else {
						// One toast appears before the thread starts and a second is posted once
						// twitterRetwit returns.
						if (mContext != null) {
							Toast.makeText(mContext,
									R.string.twitter_before_retweet,
									Toast.LENGTH_SHORT).show();
						}

						new Thread(new Runnable() {

							@Override
							public void run() {
								TwitterHelper.twitterRetwit(mainActivity,
										status_id_str);
								hnd.post(new Runnable() {
									@Override
									public void run() {
										if (mContext != null) {
											Toast.makeText(mContext,
													R.string.twitter_retweet_sent,
													Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}).start();

					}

				}
			});

			// Favorite
			holder.favorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!UserDataManager.IsTwitterConnected(mainActivity
							.getApplicationContext())) {
						new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
					} else {
						// Same flow as retweet: an immediate "adding" toast, then a confirmation
						// after twitterFavorite returns on the worker thread.
						Toast.makeText(mContext, R.string.twitter_adding_favorite, Toast.LENGTH_SHORT).show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								TwitterHelper.twitterFavorite(mainActivity,
										status_id_str);
								hnd.post(new Runnable() {
									@Override
									public void run() {
										if (mContext != null) {
											Toast.makeText(mContext,
													R.string.twitter_favorite_added,
													Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}).start();

					}

				}
			});

			// Cargando Foto de Usuario
			String iconURL = tweet.getUser().getBiggerProfileImageURLHttps();
			Log.d("TestImage", "profile_image_url_https " + iconURL);
			ImageView iconTw = holder.icon;
			// ImageHelper is given the larger HTTPS profile image URL and the row's icon view.
			ImageHelper.getImage(mContext, iconURL, iconTw);

			// Nombre Usuario
			String name = tweet.getUser().getName();
			holder.name.setText(name);
			TwitterHelper.linkToWeb(holder.name,
					"https://twitter.com/" + screen_name.substring(1), mainActivity);

			// screen_name
			holder.screenname.setText(screen_name);
			TwitterHelper.linkToWeb(holder.screenname,
					"https://twitter.com/" + screen_name.substring(1), mainActivity);

			// Array Texts
			holder.layoutContainer.removeAllViews();
			// The container is emptied before Utilities adds the text views built from the status
			// text.
			Utilities.addTwitterTextViewToContainer(mainActivity,
					holder.layoutContainer, tweet.getText());

			// Created at
			Date date = tweet.getCreatedAt();
			// With no creation date the time view keeps its layout text; if prettyDate returns
			// null, the locale date string is shown instead.
			if (date != null) {
				String prettyDate = Utilities.prettyDate(date.getTime(),
						mainActivity);
				if (prettyDate != null) {
					holder.createdAt.setText(prettyDate);
				} else {
					holder.createdAt.setText(date.toLocaleString());
				}
			}

			// Twit Images
			holder.picture.setVisibility(View.GONE);

			// The picture starts hidden and is shown only for media of type "photo". Every photo
			// loads into the same view, so with two photos the second one's URL is both the image
			// and the link target.
			if (tweet.getMediaEntities().length > 0) {
				for (MediaEntity media : tweet.getMediaEntities()) {
					if (media.getType().equalsIgnoreCase("photo")) {
						String pictureURL = media.getMediaURL();
						Log.d("TestImage", "pictureURL " + pictureURL);

						ImageView pictureTw = holder.picture;
						ImageHelper.getImage(mContext, pictureURL, pictureTw);
						
						holder.picture.setVisibility(View.VISIBLE);
						Log.d("TestImage",
								"Visibility " + holder.picture.getVisibility());
						TwitterHelper
								.linkToWeb(holder.picture, pictureURL, mainActivity);

					}
				}
			} // End Twitter Images
		}

		return view;
	}

	public List<Status> getTweets() {
		return mTweets;
	}

	/**
	 * Holds the views of a single row; a new one is made on each getView call.
	 */
	class ViewHolder {
		TextView retweetedBy;
		ImageView icon;
		TextView reply;
		TextView retwit;
		TextView favorite;
		TextView name;
		TextView screenname;
		TextView createdAt;
		LinearLayout layoutContainer;
		ImageView picture;

	}
}
