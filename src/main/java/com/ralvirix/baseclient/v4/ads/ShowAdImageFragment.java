/*
 * Builds an ad screen from the JSON in the "args" argument. Gson turns it into a
 * SocketCommandShAd, the image comes from its base or url_img field, optional text is shown in the
 * body text colour, and the ad's tracking URL is requested. A tap on the image calls onAdClick,
 * which each subclass implements. Any exception while building the views swaps in the error
 * layout.
 */
package com.ralvirix.baseclient.v4.ads;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Shows an ad image described by the JSON in the "args" argument.
 * Subclasses decide what a click on the image does.
 */
public abstract class ShowAdImageFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * This is the parsed ad command. It stays null when there are no arguments, and subclasses
	 * read it on click.
	 */
	JSONClasses.SocketCommandShAd mSocketCommandShAd;
	
	/**
	 * It is only set when the image comes from base, and it is what getShareImageURL returns.
	 */
	String mURL;
	String mImageText;
	
	protected ImageView recievedImage;
	private View myView;

	public String getFragmentPageName(){
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		try {			
			view = inflater.inflate(R.layout.fragment_show_ad, container, false);
			myView = view;
			findAndInitViews(view);
		} catch (Exception e) {
			// This also covers failures inside findAndInitViews, such as a colour string that
			// Color.parseColor rejects.
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			view = myView;
			Log.e("CreateViewError", "ShowImageFragment", e);
		}

		

		return view;
	}

	protected void findAndInitViews(View v) {
		recievedImage = (ImageView) v.findViewById(R.id.sh_main_image);
		ScrollView scrollView = (ScrollView)v.findViewById(R.id.scrollview_container);
		makeMyScrollSmart(scrollView);
		String args = null;
		if (getArguments()!=null){
			args = getArguments().getString("args");
		}
		if (args!=null) {
		
			Gson gson = new GsonBuilder().create();
			
			mSocketCommandShAd = gson.fromJson(args, JSONClasses.SocketCommandShAd.class);
			// A base image takes priority over url_img. An ad with only url_img leaves mURL
			// unchanged, so sharing gets no image URL from it.
			if (mSocketCommandShAd.base != null) {
				mURL = ImageHelper.loadBaseImage(getActivity(), mSocketCommandShAd.base, recievedImage, getResources().getDrawable(R.drawable.placeholder), "medium");
			} else {
				if (mSocketCommandShAd.url_img!=null) {
					DisplayImageOptions options = new DisplayImageOptions.Builder().
							imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).
							showImageForEmptyUri(R.drawable.placeholder).
							cacheInMemory(true).
							cacheOnDisk(true).
							build();

					ImageHelper.getImage(getActivity(), mSocketCommandShAd.url_img, recievedImage, options);
				}
			}
			String texto = mSocketCommandShAd.text;
			// Empty or absent text leaves the caption view and mImageText untouched.
			if (texto!=null && !texto.equals("")) {
				TextView imageText = (TextView) v.findViewById(R.id.imageText);
				if (imageText != null) {
					imageText.setText(texto);
					imageText.setVisibility(View.VISIBLE);
					if (AtcodeManager.bodyTextColor!=null && !AtcodeManager.bodyTextColor.equals("")) {
						imageText.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));						
					}
				}
				mImageText = texto;
			}

			recievedImage.setOnClickListener(this);

			//send TRACK
			ApiCalls.getExternalUrl(mSocketCommandShAd.url_track, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler());
			
		}
	}

	@Override
	public void refreshFragment() {
		// Re-running setup reloads the image and text and sends the tracking request again.
		findAndInitViews(myView);
		super.refreshFragment();
	}

	public String getShareImageURL(){
		return mURL;
	}
	public String getShareCaption() {
		return mImageText;
	}

	public boolean canShareContent() {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only clicks on the main image reach onAdClick.
		if (id == R.id.sh_main_image) {
			onAdClick();
		}
	}
	
	protected abstract void onAdClick();
}
