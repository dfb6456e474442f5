/*
 * Start-up screen for builds with no fixed atcode: when neither the resource nor the Intent
 * supplies one, it loads metadata for the atcode_tag resource and then picks an atcode. A choice
 * saved in shared preferences under that tag is reused; otherwise ChooseAtcodeDialogFragment asks
 * the user. The choice gets the prefix and suffix resources added and, if metadata listed it, is
 * saved and passed to the inherited getMetadataAndAtcodeInfo.
 */
package com.ralvirix.baseclient.v4;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.fragments.ChooseAtcodeDialogFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.Utilities;

public class SplashActivityChoseAtcode extends SplashActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent already starts loading when it finds an atcode; the lookup below repeats the
		// same rule and only acts when it finds none, so one request runs.
		super.onCreate(savedInstanceState);
		
	    String atcode = getString(R.string.atcode);
    	Log.d("lifecycle", "atcode in SplashActivityChoseAtcode " + atcode);
	    if (atcode == null || atcode.equals("")) { // Verifico en string
	    	Bundle extras = getIntent().getExtras(); // Chequeo en el intent
	    	if (extras == null) {
	    		atcode = null;
	    	} else {
	    		atcode = extras.getString("atCode");
	    		// Only an atcode from the Intent is stored here; SplashActivity passes
	    		// AtcodeManager.currentAtcode to its login callbacks.
	    		AtcodeManager.currentAtcode = atcode;
	    	}
	    }
	    if (atcode == null || atcode.equals("")) { // Pedimos la lista de atcodes
	    	String atcodeTag =  getString(R.string.atcode_tag);
	    	
	    	Log.i("lifecycle", "atcode tag " + atcodeTag + " " + System.currentTimeMillis());

			ApiCalls.initClient(getApplicationContext());
			
			MetadataManager.getAndParseMetadataByTag(getApplicationContext(), atcodeTag, metadataTagCallback);
		}
	}
	
	public void chooseAtcode(String atcodeTag){
		// The saved choice is the short code without prefix and suffix, keyed by the tag.
		String choosenAtcode = Utilities.loadStringFromSharedPrefs(this, atcodeTag, "chosen-atcode");
		if(choosenAtcode == null || choosenAtcode.equals("")){
			Log.d("lifecycle", "chosen atcode not in cache " + System.currentTimeMillis());
			
			ChooseAtcodeDialogFragment atcodeDialog = new ChooseAtcodeDialogFragment(getString(R.string.atcode_choose_title), chooseDialogCallback);
			atcodeDialog.show(getSupportFragmentManager(), "TAG_ATCODE");
		}else{
			// A saved choice goes through the same callback as a dialog choice, so it is checked
			// against the received atcodes again.
			chooseDialogCallback.onFinishRequest(choosenAtcode);
		}
	}

	AtcodeManager.StringCallback metadataTagCallback = new AtcodeManager.StringCallback(){
		@Override
		public void onFinishRequest(String metadataString) {

			Log.i("lifecycle", "metadata online callback " + System.currentTimeMillis());
			
			String atcodeTag =  getString(R.string.atcode_tag);
			chooseAtcode(atcodeTag);
		}
				    
		@Override
		public void onFailureRequest(String failure) {
			 Log.e("lifecycle", "metadata online callback error " + failure);
			 showMensaje(getString(R.string.there_was_an_error_please_try_again));
		}
	};
	
	protected AtcodeManager.StringCallback chooseDialogCallback = new AtcodeManager.StringCallback(){
		@Override
		public void onFinishRequest(String choosenAtcode) {
			
			String prefijo = getString(R.string.atcode_prefix);
	    	String sufijo = getString(R.string.atcode_suffix);
	    	
			// For example, a prefix "p-", a choice "7" and a suffix "-x" give "p-7-x".
			String fullAtcode = prefijo + choosenAtcode + sufijo;
			
			Log.d("lifecycle", "fullAtcode " + fullAtcode);

			// Only atcodes listed by the tag metadata are accepted.
			if (MetadataManager.atcodesReceived.contains(fullAtcode)){
				String atcodeTag =  getString(R.string.atcode_tag);
				// Guardar atcode seleccionado
				Utilities.saveStringToSharedPrefs(getApplicationContext(), atcodeTag, "chosen-atcode", choosenAtcode);	
				
				// Preferences keep the short choice, while the request uses the full atcode.
				getMetadataAndAtcodeInfo(fullAtcode);
			} else {
				// An unknown atcode saves nothing, shows a toast and closes the activity.
				Toast.makeText(getApplicationContext(), getString(R.string.atcode_choose_fail), Toast.LENGTH_LONG).show();
				finish();
			}			
		}
		        
		@Override
		public void onFailureRequest(String failure) {
			showMensaje(failure);
		}
	};

}
