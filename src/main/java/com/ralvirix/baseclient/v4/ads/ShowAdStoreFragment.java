/*
 * An ad fragment whose tap reports the click-through URL and then tries to open the advertised app
 * from the ad's android block. If that fails, it falls back to a store details page built from
 * id_store.
 */
package com.ralvirix.baseclient.v4.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.JSONClasses;

/**
 * Ad image that opens the advertised Android app when tapped,
 * falling back to its store page when the app can't be opened.
 */
public class ShowAdStoreFragment extends ShowAdImageFragment {

	public static ShowAdStoreFragment newInstance(String args) {
		ShowAdStoreFragment f = new ShowAdStoreFragment();
		Bundle args2 = new Bundle();
		args2.putString("args", args);
		f.setArguments(args2);
		return f;
	}

	@Override
	protected void onAdClick() {
		String args = null;
		if (getArguments()!=null){
			args = getArguments().getString("args");
		}
		if (args!=null) {
		
			Gson gson = new GsonBuilder().create();
			
			// The same args are parsed again as the app-store type to reach the android block. The
			// click-through URL comes from the command the base class parsed.
			JSONClasses.SocketCommandShAdAppStore socketCommandShAd = gson.fromJson(args, JSONClasses.SocketCommandShAdAppStore.class);
			
			//sendClickThroughUrl
			ApiCalls.getExternalUrl(mSocketCommandShAd.url_click_through, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String response) {
					Log.e("Ads.onAdClick", "response "+response);
				};
				
				@Override
				public void onFailure(String responseBody, Throwable error) {
					Log.e("Ads.onAdClick", "body "+responseBody, error);
				}
			});
			
			//open Store
			if (socketCommandShAd.android!=null){
				try{
					Intent adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(socketCommandShAd.android.app_uri));
					startActivity(adIntent);
				} catch (ActivityNotFoundException ex) {
					  Log.e("ShowAdStoreFragment.ActivityNotFoundException", "error", ex);
					  // Fallback when nothing handles app_uri; a missing store app is caught
					  // and logged here.
					  Intent adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+socketCommandShAd.android.id_store));
					  try {
						  startActivity(adIntent);
					  } catch (ActivityNotFoundException ex2) {
						  Log.e("ShowAdStoreFragment.ActivityNotFoundException", "error", ex2);
					  }
			    } catch (Exception ex) {
					  Log.e("ShowAdStoreFragment.StoreException", "error", ex);
			    }
			}
		}
	}
}
