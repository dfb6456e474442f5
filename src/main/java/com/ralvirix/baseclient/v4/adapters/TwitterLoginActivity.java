/*
 * Loads the Twitter authorization URL from the intent into a WebView. Navigation to the callback
 * URL is intercepted instead of loaded and turned into the activity result, and then the activity
 * closes.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;

/**
 * Shows Twitter's authorization page (extra TwitterHelper.IEXTRA_AUTH_URL). When Twitter sends the
 * browser to TwitterHelper.CALLBACK_URL, the activity returns TWITTER_ACTIVITY_RESULT with the
 * "oauth_verifier" it carries; a refusal returns RESULT_CANCELED.
 */
public class TwitterLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_login);
		WebView webView = (WebView) findViewById(R.id.login_webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL returns false, so the WebView loads it normally.
				if (!url.startsWith(TwitterHelper.CALLBACK_URL)) {
					return false;
				}
				String verifier = Uri.parse(url).getQueryParameter(TwitterHelper.OAUTH_VERIFIER);
				// A callback URL without oauth_verifier is reported as RESULT_CANCELED.
				if (verifier == null) {
					setResult(RESULT_CANCELED);
				} else {
					setResult(TwitterHelper.TWITTER_ACTIVITY_RESULT, new Intent().putExtra(TwitterHelper.OAUTH_VERIFIER, verifier));
				}
				finish();
				// Returning true keeps the WebView from trying to load the callback URL.
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra(TwitterHelper.IEXTRA_AUTH_URL));
	}
}
