/*
 * Shows one video's thumbnail and caption from a JSON string given as fragment arguments. When
 * that JSON has an id, the media JSON for the id and atcode is fetched, its "bigscreen" thumbnail
 * is loaded into the image, and tapping the image hands the caption and three source URLs to a
 * registered listener. The fragment must be built through newInstance, because setup reads both
 * argument keys.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowVideoFragment extends BaseFragment {

	/**
	 * Create a new instance of ShowVideoFragment, providing the media args
	 * JSON and the atcode as arguments.
	 */
	public static ShowVideoFragment newInstance(String args, String atcode) {
		// The keys "args" and "atcode" are the ones findAndInitViews reads back.
		ShowVideoFragment f = new ShowVideoFragment();
		Bundle args1 = new Bundle();
		args1.putString("args", args);
		args1.putString("atcode", atcode);
		f.setArguments(args1);
		return f;
	}

	/**
	 * May be null, in which case image taps do nothing.
	 */
	OnVideoPlayListener mOnVideoPlayListener;
	protected ProgressBar mProgressBar;
	protected ImageView mImage;
	protected String mAtcode;
	private View myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View v = inflater.inflate(R.layout.fragment_show_video, container, false);
			myView = v;
			findAndInitViews(v);
			return v;
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowVideoFragment", e);
			return myView;
		}
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected void findAndInitViews(View v) {
		mImage = (ImageView) v.findViewById(R.id.videoImage);
		// Read before the request below, because gethtml sends mAtcode.
		mAtcode = getArguments().getString("atcode");
		try {

			JSONObject args = new JSONObject(getArguments().getString("args"));
			// With no id no request is made, so the image gets no thumbnail and no click listener.
			if (args.has("id"))
				gethtml(args.getString("id"));

			// optString gives an empty string when "text" is absent, leaving the caption blank.
			String caption = args.optString("text");

			TextView txtCaption = (TextView) v.findViewById(R.id.caption);
			txtCaption.setText(caption);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setOnVideoPlayListener(OnVideoPlayListener listener) {
		mOnVideoPlayListener = listener;
	}

	private void gethtml(String htmlID) {
		AtcodeManager.getMediaJsonFromServer(getActivity(), mAtcode, htmlID, new AtcodeManager.MediaCallback() {
			
			@Override
			public void onFinishRequest(String response) {
				try {
					// A response without "data" or "splash" throws here, is caught below, and
					// leaves the image without a thumbnail or click listener; "splash.base" is
					// read with optJSONObject, which gives null when absent.
					JSONObject jsonMedia = new JSONObject(response);
					JSONObject data = jsonMedia.getJSONObject("data");
					JSONObject baseThumb = jsonMedia.getJSONObject("splash").optJSONObject("base");
					
					// Each absent source key becomes an empty string, not null, when handed to the
					// listener.
					final String url = data.optString("src");
					final String hls = data.optString("src_hls");
					final String rtsp = data.optString("src_rtsp");
					final String caption = jsonMedia.optString("caption");
					final String imageUrl = ImageHelper.getURLfromBaseImage(baseThumb, "bigscreen");

					// Caches the thumbnail on disk but not in memory, and lets the loader
					// downsample by powers of two.
					DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(false).cacheOnDisk(true).build();
					ImageHelper.getImage(getActivity(), imageUrl, mImage, imageOptions);

					mImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mOnVideoPlayListener != null)
								mOnVideoPlayListener.OnVideoPlay(caption, url, hls, rtsp);
						}

					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void refreshFragment() {
		// Re-reads the arguments and requests the media JSON again, adding a new click listener on
		// success.
		findAndInitViews(myView);
		super.refreshFragment();
	}

	public interface OnVideoPlayListener {
		public abstract void OnVideoPlay(String caption, String url, String hls, String rtsp);
	}

}
