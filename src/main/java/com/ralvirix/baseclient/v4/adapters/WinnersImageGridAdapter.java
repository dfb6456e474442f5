/*
 * Shows a grid of winner pictures from a JSON array string. Each element's "img" URL is loaded
 * into a square cell whose size is fixed once in the constructor.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class WinnersImageGridAdapter extends BaseAdapter {

	private Context mContext;
	private int winnersImageSize;
	private JSONArray mJSONWinners;

	public WinnersImageGridAdapter(Context c, String winners) {
		mContext = c;
		try {
			// On invalid JSON the grid is empty.
			mJSONWinners = new JSONArray(winners);
		} catch (JSONException e) {
			e.printStackTrace();
			mJSONWinners = new JSONArray();
		}
		// The square side is 1.5 times the pixel size of 48dp, which is 72dp in pixels, for every
		// image and frame.
		winnersImageSize = (int) (1.5f*Utilities.convertDpToPixel(48, mContext));
	}

	public int getCount() {
		return mJSONWinners.length();
	}

	public Object getItem(int position) {
		Object obj = null;
		try {
			// Returns the element's string form, or null when the position can't be read.
			return mJSONWinners.get(position).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout vi = (LinearLayout) convertView;
		if (convertView == null) {
			vi = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.ranking_grid_item, parent, false);
		}

		ImageView imageView = (ImageView) vi.findViewById(R.id.image);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The image and its frame get the same square size on each bind, so recycled cells stay
		// uniform.
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(winnersImageSize, winnersImageSize));

		ImageView imageFrame = (ImageView) vi.findViewById(R.id.image_frame);
		imageFrame.setLayoutParams(new RelativeLayout.LayoutParams(winnersImageSize, winnersImageSize));

		try {
			// Each element must be an object with an "img" string. Otherwise no load starts and
			// the cell keeps whatever picture its recycled view showed.
			String url = mJSONWinners.getJSONObject(position).getString("img");
			ImageView winPic = (ImageView) vi.findViewById(R.id.image);
			if (winPic != null) {
				ImageHelper.getImage(mContext, url, winPic);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vi;
	}
}
