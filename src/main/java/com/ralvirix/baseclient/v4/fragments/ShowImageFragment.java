/*
 * Shows an image described by a JSON "args" string, which Gson parses into SocketCommandShImg. It
 * picks one of three size names by screen width and can add a caption. A click listener passes the
 * image's Base to an optional OnImageClickListener. findAndInitViews does this work both when the
 * view is created and on refreshFragment. The URL returned by ImageHelper.loadBaseImage and the
 * caption text are kept for the share getters.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;

public class ShowImageFragment extends BaseFragment {

	protected boolean isUrl;
	protected String base64Image, mImageID;

	protected ImageView recievedImage;

	private OnImageClickListener mOnImageClickListener;

	private View myView;

	protected boolean mFullScreen = false;

	JSONClasses.SocketCommandShImg mSocketCommandShImg;

	String mURL;
	String mImageText;

	public static ShowImageFragment newInstance(String args) {

		ShowImageFragment s = new ShowImageFragment();
		Bundle b = new Bundle();
		b.putString("args", args);
		s.setArguments(b);
		return s;
	}

	/**
	 * Returns the display width in pixels. From API 17 it uses getRealSize, which includes system
	 * decorations; from API 13 it uses getSize; before that it uses getWidth. The int width is
	 * widened to float.
	 */
	private static float set_screenWidth(Context contexto) {
		int ancho;
		Point size = new Point();
		WindowManager wm = (WindowManager) contexto
				.getSystemService(Context.WINDOW_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			wm.getDefaultDisplay().getRealSize(size);
			ancho = size.x;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				wm.getDefaultDisplay().getSize(size);
				ancho = size.x;
			} else {
				Display display = wm.getDefaultDisplay();
				ancho = display.getWidth();
			}
		}
		return (ancho);
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v;

		try {
			v = inflater.inflate(R.layout.fragment_show_image, container, false);
			myView = v;
			findAndInitViews(v);

		} catch (Exception e) {
			v = inflater.inflate(R.layout.fragment_show_error, container, false);
			myView = v;
			Log.e("CreateViewError", "ShowImageFragment", e);

		  }

		return v;
	}

	/**
	 * Runs on creation and on refresh. With no "args" argument it only looks up the image view.
	 */
	protected void findAndInitViews(View v) {

		recievedImage = (ImageView) v.findViewById(R.id.sh_main_image);

		String jsonArgs = null;

		if (getArguments() != null) {
			jsonArgs = getArguments().getString("args");
		}

		if (jsonArgs != null) {

			Gson gson = new GsonBuilder().create();
			mSocketCommandShImg = gson.fromJson(jsonArgs,
					JSONClasses.SocketCommandShImg.class);

			String sizeToRetrieve = "";


			// Starting at 999 lets the first candidate win unless it is 999 px or more away.
			int maxDiff = 999;
			// Pick the image size closest to the available screen width
			int screenSize = (int) set_screenWidth(getContext()) - (int) getResources().getDimension(R.dimen.show_image_size_margins);

			int diff = Math.abs(720 - screenSize);
			if (diff < maxDiff) {
				sizeToRetrieve = "bigscreen";
				maxDiff = diff;
			}
			diff = Math.abs(640 - screenSize);
			if (diff < maxDiff) {
				sizeToRetrieve = "medium";
				maxDiff = diff;
			}
			diff = Math.abs(320 - screenSize);
			if (diff < maxDiff) {
				sizeToRetrieve = "small";
				maxDiff = diff;
			}

			// Without a base, no image is loaded and mURL keeps its earlier value, which is null
			// on the first run.
			if (mSocketCommandShImg.base!=null) {
                mURL=ImageHelper.loadBaseImage(getActivity(),mSocketCommandShImg.base, recievedImage, ContextCompat.getDrawable(getContext(),R.drawable.placeholder),sizeToRetrieve);

			}

			String text = mSocketCommandShImg.text;

			// The caption is shown only when it is non-empty. Otherwise mImageText keeps its
			// earlier value.
			if (text != null && !text.equals("")) {
				TextView title = (TextView) v.findViewById(R.id.imageText);
				if (title != null) {
					title.setText(text);
					title.setVisibility(View.VISIBLE);
				}
				mImageText = text;

			}

			// The listener is set again on every call. It reads mOnImageClickListener when the
			// click happens, so a listener set after creation still works.
			recievedImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mOnImageClickListener != null
							&& mSocketCommandShImg.base != null) {
						mOnImageClickListener
								.OnImageClick(mSocketCommandShImg.base);
					}

				}
			});

		}


	}

	public void setOnImageClickListener(
			OnImageClickListener onImageClickListener) {
		mOnImageClickListener = onImageClickListener;
	}

	public interface OnImageClickListener {
		public void OnImageClick(JSONClasses.Base base);
	}

	/**
	 * Re-parses the arguments and reloads the image into the view built in onCreateView, then runs
	 * the base refresh.
	 */
	@Override
	public void refreshFragment() {
		findAndInitViews(myView);
		super.refreshFragment();
	}

	@Override
	public String getShareImageURL() {
		return mURL;
	}

	@Override
	public String getShareCaption() {
		return mImageText;
	}

	@Override
	public boolean canShareContent() {
		return true;
	}

}
