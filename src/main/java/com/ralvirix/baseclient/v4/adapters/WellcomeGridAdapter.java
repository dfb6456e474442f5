/*
 * Fills a grid with one cell per media id. Each cell asks AtcodeManager for its media JSON, drops
 * the answer if the cell now holds another id, and otherwise setViewsWithData shows the media's
 * image and makes a tap play its video in an external player. getView passes null for both text
 * views, so only the image and the click are set from here.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WellcomeGridAdapter extends ArrayAdapter<String>{
	
	private Activity mActivity;

	private ArrayList<String> mIdsArrayList=null;

	public WellcomeGridAdapter(Activity activity, ArrayList<String> ids){
		super(activity.getApplicationContext(), R.layout.people_grid_item,
				ids);
		this.mActivity = activity;
		this.mIdsArrayList = ids;
		Log.d("testeo", "arraylist lenght="+ids.size());
	}
	
	@Override
	public int getCount() {
		// The count is the size of the id list held here, so each id gives one cell.
		return mIdsArrayList.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled cells are reused as-is; each cell is tagged with its current id so a late
		// response for an earlier position is ignored.
		LinearLayout vi = (LinearLayout) convertView;
		if (convertView == null) {
			vi = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.people_grid_item, parent, false);
		}

		vi.setTag(mIdsArrayList.get(position));
		ImageView personImView = (ImageView) vi.findViewById(R.id.image);

		// A request goes out on every bind, including each time a recycled cell is rebound while
		// scrolling.
		getIDJSON(mIdsArrayList.get(position), null, null, personImView, vi);

		return vi;

	}

	private void getIDJSON(final String mediaID, final TextView tv, final TextView tv2, final ImageView imView, final View hView) {
		
		Log.d("testeo", "getIDJSON");
		AtcodeManager.getMedia(mActivity.getApplicationContext(), mediaID, new AtcodeManager.MediaCallback() {

			@Override
			public void onFinishRequest(String response) {
				
				Log.d("testeo", "getIDJSON="+response);
				if (!mediaID.equals(hView.getTag())) {
					return;
				}
				setViewsWithData(response, tv, tv2, imView, hView);
				
			}
		});

	}

	private void setViewsWithData(String jsonString, final TextView tv, final TextView tv2, ImageView imView, View hView) {

		try {
			JSONObject jsonMedia = new JSONObject(jsonString);
			final String id = jsonMedia.getString("_id");
			JSONObject data = jsonMedia.getJSONObject("data");
			JSONObject splash = jsonMedia.getJSONObject("splash");

			String caption = jsonMedia.getString("caption");
			// Captions longer than five characters lose their first five before being split on
			// colons. For example, "12345Goal:Replay" becomes "Goal:Replay", giving the title
			// "Goal" and the subtitle "Replay".
			if (caption.length()>5) {
				caption = caption.substring(5);
			}

			String[] titlesArray=caption.split(":");

			if (tv!=null) tv.setText(titlesArray[0]);
			if (tv2!=null && titlesArray.length>1) tv2.setText(titlesArray[1]);
			

			final String videoSrc = data.getString("src");
			String url = splash.getJSONObject("small").getString("src");
			Log.d("videos","url="+url);
			// A drawable named media_ plus the id inside the app wins over the download.
			// getIdentifier returns 0 when no such drawable exists, so the small splash image is
			// fetched instead.
			int rsID = mActivity.getResources().getIdentifier("media_"+id, "drawable", mActivity.getPackageName());
			Log.d("medias", "identifier="+rsID);
			if (rsID>0) {
				imView.setImageResource(rsID);
			} else {
				ImageHelper.getImage(mActivity, url, imView);
			}

			// The listener is replaced on every bind, so a recycled cell plays the video of its
			// latest id.
			hView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						Uri datauri = Uri.parse(videoSrc);
						intent.setDataAndType(datauri, "video/mp4");
						// The result comes back to the activity under
						// MainActivity.WELLCOME_VIDEO_REQUEST_CODE, and the play event is reported
						// with the media id.
						mActivity.startActivityForResult(intent,MainActivity.WELLCOME_VIDEO_REQUEST_CODE);
						GoogleAnalyticsManager.sendEventToAnalytics(mActivity, AtcodeManager.currentAtcode, "video_play", id);
					} catch (Exception e) {
						Log.d("errores", e.toString());
					}
				}
			});

		} catch (JSONException e) {
			// A missing key or a malformed response stops binding where it failed, so any view not
			// yet reached keeps what it showed before.
			e.printStackTrace();
		}
	}

}
