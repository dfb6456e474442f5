/*
 * An ad fragment whose tap opens url_click_through from the parsed ad command with an ACTION_VIEW
 * intent. newInstance stores the raw JSON under "args", which the base class parses.
 */
package com.ralvirix.baseclient.v4.ads;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Ad image that opens its click-through URL when tapped.
 */
public class ShowAdImageLinkFragment extends ShowAdImageFragment {

	public static ShowAdImageLinkFragment newInstance(String args) {
		ShowAdImageLinkFragment f = new ShowAdImageLinkFragment();
		Bundle args2 = new Bundle();
		args2.putString("args", args);
		f.setArguments(args2);
		return f;
	}

	@Override
	protected void onAdClick() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(mSocketCommandShAd.url_click_through));
		startActivity(i);
	}
	
}
