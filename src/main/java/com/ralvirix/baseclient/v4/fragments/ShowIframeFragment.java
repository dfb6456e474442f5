/*
 * Loads a URL into a WebView with JavaScript enabled. It can show MainActivity's wait dialog until
 * loading reaches 100 percent, and on a load error it shows a bundled asset error page instead.
 * newInstance stores the URL under "url" and turns the dialog off, and findAndInitViews reads the
 * URL while onCreateView runs.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;

public class ShowIframeFragment extends BaseFragment {


	/**
	 * Decides whether the wait dialog is shown and later dismissed. Only the constructors set it.
	 */
	boolean showProgress=true;

	public ShowIframeFragment () {
		showProgress=true;
	}

	public ShowIframeFragment (boolean show) {
		showProgress=show;
	}

	public static ShowIframeFragment newInstance(String args) {
		// Instances built here never show the wait dialog.
		ShowIframeFragment f = new ShowIframeFragment(false);
		Bundle b = new Bundle();
		b.putString("url", args);
		f.setArguments(b);
		return f;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	public String getFragmentTag() {
		return "fragmentIFrame";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;

		// Any exception during inflation or WebView setup falls back to the error layout.
		try {
			v = inflater.inflate(R.layout.fragment_show_iframe, container, false);
			findAndInitViews(v);

		} catch (Exception e) {
			v = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowIframeFragment", e);

		}

		return v;
	}

	private void findAndInitViews(View v) {

		String url = getArguments().getString("url");
		// With a null URL nothing is loaded and the inflated layout is returned as it is.
		if (url != null && url != null) {
			Log.d("ShowIframeFragment", "url "+url);
			final WebView webView = (WebView) v.findViewById(R.id.webView);
			if (showProgress) {
				((MainActivity) getActivity()).showWaitDialog( getString(R.string.loading));
			}

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultTextEncodingName("utf-8");

			// Progress callbacks can arrive after the fragment is detached, so getActivity() is
			// checked for null before the dialog is dismissed.
			webView.setWebChromeClient(new WebChromeClient(){
				public void onProgressChanged(WebView view, int progress) {
					// Once the page is fully loaded, show it and close the wait dialog
					if (progress == 100) {
						// The WebView is made visible only here, when progress reaches 100.
						webView.setVisibility(View.VISIBLE);
						if (showProgress) {
							try {
								FragmentActivity act = getActivity();
								if (act != null) {
									((MainActivity) act).dismissWaitDialog();
								}
							} catch (Exception e) {
								Log.e("ShowIframeFragment", "onProgressChanged",e);
							}
						}
					}
				}
			});

			webView.setWebViewClient(new WebViewClient(){
				// Any load error replaces the page with the asset error page.
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					webView.loadUrl("file:///android_asset/myerrorpage.html");
				}});

			webView.loadUrl(url);

		}

	}
}
