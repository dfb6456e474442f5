package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows LinkedIn's authorization page (extra IEXTRA_AUTH_URL). When LinkedIn sends the browser to
 * LinkedInHelper.CALLBACK_URL, the activity returns LINKEDIN_ACTIVITY_RESULT with the "code" and
 * "state" it carries; a refusal returns RESULT_CANCELED.
 */
public class LinkedLoginActivity extends Activity {

	/** Differs from Twitter's result (10) and the platform's, since callers test resultCode. */
	public static final int LINKEDIN_ACTIVITY_RESULT = 11;
	public static final String IEXTRA_AUTH_URL = "auth_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_login);
		WebView webView = (WebView) findViewById(R.id.login_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Other pages load in the WebView as usual. The redirect to CALLBACK_URL is caught
				// and never loaded.
				if (!url.startsWith(LinkedInHelper.CALLBACK_URL)) {
					return false;
				}
				Uri uri = Uri.parse(url);
				String code = uri.getQueryParameter("code");
				// A redirect without a code (a refusal) cancels. The state goes back unchecked;
				// LinkedInHelper compares it.
				if (code == null) {
					setResult(RESULT_CANCELED);
				} else {
					setResult(LINKEDIN_ACTIVITY_RESULT, new Intent().putExtra("code", code)
							.putExtra("state", uri.getQueryParameter("state")));
				}
				finish();
				return true;
			}
		});
		// The URL comes from the starting intent, as built by LinkedInHelper.connectLinkedIn.
		webView.loadUrl(getIntent().getStringExtra(IEXTRA_AUTH_URL));
	}
}
