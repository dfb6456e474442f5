/*
 * Shows a list of video episodes from a list of media id strings. Each row gets a thumbnail, a
 * title and a subtitle. getView resets the row to placeholder text, tags it with its id and asks
 * AtcodeManager.getMedia for that media's JSON. The callback fills the row only if the row's tag
 * still matches that id. setViewsWithData splits the caption into title and subtitle, loads the
 * small splash image, and makes the row open the video and log an analytics event when tapped.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebisodioListViewAdapter extends ArrayAdapter<String> {

	private Activity mActivity;
	private ArrayList<String> mIdsArrayList;

	public WebisodioListViewAdapter(Activity eActivity, ArrayList<String> idsArrayList) {
		// The superclass gets the application context, but rows are inflated from the activity in
		// getView.
		super(eActivity.getApplicationContext(), R.layout.video_list_item, idsArrayList);
		mActivity = eActivity;
		mIdsArrayList = idsArrayList;
		Log.d("testeo", "arraylist lenght=" + idsArrayList.size());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// getting the view from the xml layout
		LinearLayout row = (LinearLayout) convertView;
		// A recycled row is reused as is; its previous text is overwritten just below before new
		// data arrives.
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			row = (LinearLayout) inflater.inflate(R.layout.video_list_item,	parent, false);
		}
		
		// getting the zones inside the row
		// all this data will be provided by a parsed JSON
		ImageView img = (ImageView) row.findViewById(R.id.image);
		TextView webisodioName = (TextView) row.findViewById(R.id.webisodioName);
		TextView webisodioSubName = (TextView) row.findViewById(R.id.webisodioSubName);

		// setting the image_dim into the new row
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The placeholder shows until the media callback fills the row. The subtitle is cleared so
		// that a recycled row does not show the old one.
		webisodioName.setText("cargando...");
		webisodioSubName.setText("");

		// iterating in the array and getting the id =)
		row.setTag(mIdsArrayList.get(position));
		// The tag is set before the request so the callback can tell whether this row still shows
		// the same id.
		getIDJSON(mIdsArrayList.get(position), webisodioName, webisodioSubName, img, row);
		return row;
	}

	private void setViewsWithData(String mediaID, TextView tv, TextView tv2, ImageView imView, View hView) {
		try {
			// Despite its name, mediaID holds the full media JSON text delivered by the callback.
			JSONObject jsonMedia = new JSONObject(mediaID);

			final String id = jsonMedia.getString("_id");

			JSONObject data = jsonMedia.getJSONObject("data");
			JSONObject splash = jsonMedia.getJSONObject("splash");
			String caption = jsonMedia.getString("caption");

			// A caption longer than five characters loses its first five characters, e.g.
			// "12345Name:Part" becomes "Name:Part". A caption of five or fewer characters is kept
			// whole.
			if (caption.length() > 5) {
				caption = caption.substring(5);
			}

			// The text before the first ":" is the title and the text after it is the subtitle,
			// e.g. "Name:Part" gives "Name" and "Part". With no colon the subtitle stays empty,
			// and anything after a second colon is not shown.
			String[] titlesArray = caption.split(":");
			if (tv != null) {
				tv.setText(titlesArray[0]);
			}
			if (tv2 != null) {
				if (titlesArray.length > 1) {
					tv2.setText(titlesArray[1]);
				}
			}

			final String videoSrc = data.getString("src");
			// The thumbnail comes from splash.small.src.
			String url = splash.getJSONObject("small").getString("src");
			Log.d("videos", "url=" + url);

			ImageHelper.getImage(mActivity, url, imView);

			// Aca intento agregar un listener al View
			hView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri datauri = null;

						datauri = Uri.parse(videoSrc);
						Log.d("videos", videoSrc);

						
						// rtsp and YouTube sources pass only the URI so the system picks a
						// handler. Any other source is typed "video/mp4" so a video player is
						// offered.
						if (videoSrc.startsWith("rtsp")) {
							intent.setData(datauri);
						} else if (videoSrc.contains("youtube")){
							intent.setData(datauri);
						} else {// No youtube
							intent.setDataAndType(datauri, "video/mp4");
						}

						// If no activity can handle the intent, startActivity throws, the catch
						// below logs it, and the analytics event is not sent.
						mActivity.startActivity(intent);

						// Enviando el id a Analytics
						GoogleAnalyticsManager.sendEventToAnalytics(mActivity,
								AtcodeManager.currentAtcode, "video_play", id);

					} catch (Exception e) {
						Log.d("Video Error", "HTML " + videoSrc);
						Log.d("errores", e.toString());
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void getIDJSON(final String id, final TextView tv, final TextView tv2,final ImageView imView,final View hView) {

		Log.d("testeo", "getIDJSON");
		AtcodeManager.getMedia(mActivity.getApplicationContext(), id,
				new AtcodeManager.MediaCallback() {
					@Override
					public void onFinishRequest(String mediaID) {
						Log.d("testeo", "getIDJSON=" + mediaID);
						// A recycled row may have been given another id while this request was
						// pending; the stale result is then dropped so it does not overwrite the
						// newer row.
						if (!id.equals(hView.getTag())) {
							return;
						}
						setViewsWithData(mediaID, tv, tv2, imView, hView);
					}
				});

	}

	/**
	 * Fetches the URL on a new thread, decodes the stream into a Bitmap, and posts setImageBitmap
	 * to a Handler bound to the calling thread. Errors are only printed.
	 */
	private void downloadImage(final String ImageURL, final ImageView imageView) {
		final Handler hnd = new Handler();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(ImageURL);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.connect();

					final Bitmap b = BitmapFactory.decodeStream(connection
							.getInputStream());

					hnd.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(b);

						}
					});

				} catch (MalformedURLException e) {

					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();

	}
}
