/*
 * Shows a plan page: a description and an image whose id comes from the "args" JSON in the
 * fragment arguments. The image is fetched at "original" size through a callback. Once it arrives,
 * it is displayed, saved to external storage, and a tap opens the saved file in an external image
 * viewer through an ACTION_VIEW intent.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPlanFragment extends BaseFragment {

	/**
	 * Set at the start of each findAndInitViews call.
	 */
	protected Context context;

	/**
	 * Parsed from the "args" string each time the views are set up.
	 */
	protected JSONObject mFragmentJSONArgs;

	// Minimapa

	protected TextView descripcionMiniMapa;

	protected ImageView miniMapaImage;

	protected WebView descripcionMiniMapaWeb;

	protected LinearLayout menuTopBar;

	protected TextView tituloEvento;
	private View myView;
	
	public String getFragmentTag() {
		return "fragmentPlan"; 
	} 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;
		try {
			v = inflater.inflate(R.layout.fragment_show_plan, container, false);
			// Only set on success, so after a failed inflate refreshFragment works on a null view
			// and its own catch logs the error.
			myView = v;
			findAndInitViews(v);
		} catch (Exception e) {
			v = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowMapFragment", e);
		}
		return v;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected void findAndInitViews(View v) {
		context = this.getActivity();

		descripcionMiniMapa = ((TextView) v.findViewById(R.id.miniMapaDescricion));
		miniMapaImage = ((ImageView) v
				.findViewById(R.id.miniMapaImage));

		menuTopBar = ((LinearLayout) v.findViewById(R.id.menuContainer_ref));

		try {
			// On a parse failure this keeps its earlier value, which is null on the first call.
			mFragmentJSONArgs = new JSONObject(getArguments().getString("args"));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			// getString throws when "description" is missing; the catch leaves the text view as
			// laid out.
			String description = mFragmentJSONArgs.getString("description");
			if (description != null) {
				descripcionMiniMapa.setText(description);

				descripcionMiniMapa.setTypeface(AtcodeManager.fontFace);

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			final String imageId = mFragmentJSONArgs.getString("image");
			Log.d("mapas", "imageid " + imageId);
			// The callback runs after the request completes, so the click listener exists only
			// once a bitmap has loaded.
			AtcodeManager.getBitmapFromID(getActivity(), imageId, "original",
					new AtcodeManager.BitmapCallback() {

						@Override
						public void onFinishRequest(Bitmap bitmap) {
							if (bitmap != null) {
								miniMapaImage.setImageBitmap(bitmap);
								Log.d("PLAN", "w" + bitmap.getWidth());
								Log.d("PLAN", "h" + bitmap.getHeight());
								// The file is named from the image id, e.g. id "42" becomes
								// plan_42.jpg. planPath is captured for the click handler.
								final String planPath= ImageHelper.saveImageToExternalStorage(bitmap, "Iamat/temp", "plan_"+imageId+".jpg");
								miniMapaImage.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										intent.setAction(android.content.Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(new File(planPath)), "image/*");
										startActivity(intent);
									}
								});
								

							}
						}
					});
		} catch (Exception e) {
			// Catches any failure here, such as a missing "image" key, and only logs it.
			Log.e("PLANO", "image", e);
		}
	}
	
	@Override
	public void refreshFragment(){	
		// Wrapped so a refresh failure is logged while the base refresh still runs.
		try {
			findAndInitViews(myView);
		} catch (Exception e) {
			Log.e("RefreshError", "ShowPlanFragment", e);
		}

		super.refreshFragment();
	}

}
