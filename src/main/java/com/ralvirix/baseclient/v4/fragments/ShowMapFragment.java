/*
 * Shows a title, a description and a thumbnail read from a JSON "args" string, styling the text
 * with AtcodeManager's colour and font. The description goes both into a TextView and, wrapped
 * with font and colour, into a WebView. Tapping the thumbnail opens MainActivity's Google map.
 * findAndInitViews runs on creation and again on refresh.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowMapFragment extends BaseFragment {

	protected TextView descripcionMiniMapa, tituloEvento;
	protected WebView descripcionMiniMapaWeb;
	protected Context context;
	protected LinearLayout menuTopBar;

	protected ImageView miniMapaImage;
	protected JSONObject mFragmentJSONArgs;
	private View myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;

		try {
			v = inflater.inflate(R.layout.fragment_show_map, container, false);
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
		context = getActivity();

		tituloEvento = (TextView) v.findViewById(R.id.miniMapaTitulo);

		descripcionMiniMapa = (TextView) v.findViewById(R.id.miniMapaDescricion);
		descripcionMiniMapaWeb = (WebView) v.findViewById(R.id.miniMapaDescricionWeb);

		miniMapaImage = (ImageView) v.findViewById(R.id.miniMapaImage);
		menuTopBar = (LinearLayout) v.findViewById(R.id.menuContainer_ref);

		// If parsing fails, mFragmentJSONArgs keeps its earlier value, which is null on the first
		// run. The title lookup below then throws a NullPointerException, which is not caught
		// here, so onCreateView falls back to the error layout.
		try {

			mFragmentJSONArgs = new JSONObject(getArguments().getString("args"));

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		String tmpTitle;
		try {
			// A missing "title" key throws JSONException, which only skips setting the title.
			tmpTitle = mFragmentJSONArgs.getString("title");
			if (tmpTitle != null) {
				tituloEvento.setText(tmpTitle);
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
				// That is not caught here and ends in the error layout.
				int color = Color.parseColor(AtcodeManager.bodyTextColor);
				tituloEvento.setTextColor(color);
				tituloEvento.setTypeface(AtcodeManager.fontFace);

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			String  tmpDescription = mFragmentJSONArgs.getString("description");

			if (tmpDescription != null) {
				descripcionMiniMapa.setText(tmpDescription);
				descripcionMiniMapa.setTypeface(AtcodeManager.fontFace);

				// A transparent background lets the layout behind the WebView show through.
				descripcionMiniMapaWeb.setBackgroundColor(0);

				tmpDescription=Utilities.addFontandColor2Webview(tmpDescription, AtcodeManager.bodyTextColor, AtcodeManager.textFont);
				// The HTML is loaded with a null base URL.
				descripcionMiniMapaWeb.loadDataWithBaseURL(null, tmpDescription , "text/html","utf-8", "");

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The tap opens the Google map page with an empty string as its argument.
		miniMapaImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				((MainActivity) getActivity()).openGoogleMap(new String());

			}
		});

		try {
			// A missing "image" key skips only the thumbnail load.
			String imageID = mFragmentJSONArgs.getString("image");
			Log.d("mapas", "imageid " + imageID);
			AtcodeManager.getBitmapFromID(getActivity(), imageID, miniMapaImage);
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	@Override
	public void refreshFragment() {
		// Re-binds to the view made in onCreateView.
		try {
			findAndInitViews(myView);
		} catch (Exception e) {
			Log.e("RefreshError", "ShowMapFragment", e);
		}
		super.refreshFragment();
	}

	public String getFragmentTag() {
		return "fragmentMap";
	}
}
