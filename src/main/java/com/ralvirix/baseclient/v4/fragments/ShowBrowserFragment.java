package com.ralvirix.baseclient.v4.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowBrowserFragment extends BaseFragment {

	protected String mRecievedHtml;
	protected String mRecievedMediaID;
	protected String mRecievedHistoryID;
	protected WebView webView;
	protected ProgressBar mProgressBar;
	
	private View myView;
	
	/**
	 * args1 is expected to be a JSON object string; it is stored under "args" and parsed by
	 * findAndInitViews on every create or refresh.
	 */
	public static ShowBrowserFragment newInstance(String args1) {
		ShowBrowserFragment f = new ShowBrowserFragment();

		Bundle args = new Bundle();
		args.putString("args", args1);
		f.setArguments(args);

		return f;
	}
	
	public String getFragmentTag() {
	       return "fragmentBrowser";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View ret;
		
		try {
			
			myView = inflater.inflate(R.layout.fragment_show_browser, container, false);
			
			findAndInitViews(myView);
			ret = myView;
			
		} catch (Exception e) {
			
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			
			Log.e("CreateViewError", "ShowBrowserFragment", e);
			
			ret = myView;
		}

		
		return ret;
		
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected void findAndInitViews(View mView) {
		
		try {
			// A parse failure is only printed, so the fields keep whatever earlier calls left in
			// them.
			JSONObject args = new JSONObject(getArguments().getString("args"));
			mRecievedHistoryID = null;
			if (args.has("historyId")) {
				mRecievedHistoryID = args.getString("historyId");
			}
			if (args.has("html")) {
				mRecievedHtml = args.getString("html");	
			} else {
				mRecievedHtml = null;
				mRecievedMediaID = args.getString("_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mProgressBar = (ProgressBar)mView.findViewById(R.id.browserProgressBar);
		
		webView = (WebView) mView.findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		
	    // Caches are split by atcode, for example <cacheDir>/Iamat/abc/webviewcache for atcode
	    // abc; the directory is created first when absent.
	    String CACHE_PATH = getActivity().getCacheDir().toString() + "/Iamat/" + AtcodeManager.currentAtcode + "/webviewcache";

	    File dir = new File(CACHE_PATH);
	    if(!dir.exists()) {
	        dir.mkdirs();
	    }

	    webView.getSettings().setAppCachePath(CACHE_PATH);
	    webView.getSettings().setAppCacheEnabled(true);
	    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // use cached content when available
	    
	    
	    WebSettings webSettings = webView.getSettings();
		
		// Enable Javascript
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setDefaultTextEncodingName("utf-8");
		
		if (mRecievedHtml == null) {
			if (mRecievedMediaID != null) {

				AtcodeManager.getMedia(getActivity(), mRecievedMediaID, new AtcodeManager.MediaCallback() {

					@Override
					public void onFinishRequest(String media) {
						try {
							JSONObject htmlJSON = new JSONObject(media);
							// The media response must contain data.html; the HTML is loaded inside
							// the callback, once the request finishes.
							mRecievedHtml = htmlJSON.getJSONObject("data").getString("html");
							
							mRecievedHtml = Utilities.addFontandColor2Webview(mRecievedHtml,  AtcodeManager.bodyTextColor , AtcodeManager.textFont);
							webView.loadDataWithBaseURL(null, mRecievedHtml, "text/html", "utf-8", "");
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			}

		} else {
			
			mRecievedHtml = Utilities.addFontandColor2Webview(mRecievedHtml,  AtcodeManager.bodyTextColor , AtcodeManager.textFont);
			webView.loadDataWithBaseURL(null, mRecievedHtml, "text/html", "utf-8", "");
			
		}
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Returning true tells the WebView the app handled the URL; false, used for every
				// non-meli URL, lets the WebView load it itself.
				boolean procesado = false;
				
				if (url.startsWith("meli://")) {
					try {
						
						Intent meliIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(meliIntent); 
						
						try {

							GoogleAnalyticsManager.sendEventToAnalytics(getActivity(), AtcodeManager.currentAtcode, "meli_intent", url);
							((MainActivity)getActivity()).sendStatsToServer("meli_intent", url);

						} catch (Exception er) {
							Log.e("ShowBrowserFragment.urlOverride", "error sending meli_intent to stats", er);
						}

						procesado = true;
						
					} catch (ActivityNotFoundException e) {
						Log.e("ShowBrowserFragment.urlOverride", "error", e);
						
						Intent meliIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mercadolibre")); 
						try {
							startActivity(meliIntent); 
						} catch (ActivityNotFoundException e2) {
							Log.e("ShowBrowserFragment.urlOverride", "error", e2);
						}
						
						try {

							GoogleAnalyticsManager.sendEventToAnalytics(getActivity(), AtcodeManager.currentAtcode, "meli_app_store", url);
							((MainActivity)getActivity()).sendStatsToServer("meli_app_store", url);
							
						} catch (Exception er) {
							Log.e("ShowBrowserFragment.urlOverride", "error sending meli_intent to stats", er);
						}
						
						procesado = true;
						
						
					} catch (Exception e) {
						Log.e("ShowBrowserFragment.urlOverride", "error", e);
						procesado = false;
					}
				}

				return procesado;
				
			}
		});

	}

	@Override
	public void refreshFragment() {
		try {
			findAndInitViews(myView);
		} catch (Exception e) {
			Log.e("RefreshError", "ShowBrowserFragment", e);
		}
		super.refreshFragment();
	}


}
