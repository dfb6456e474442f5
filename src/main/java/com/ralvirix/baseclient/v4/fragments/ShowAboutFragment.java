/*
 * About screen fragment. It inflates a layout and fills it from the JSON returned by
 * AtcodeManager.getAtcodeInfo: the full name becomes the title and the about text is rendered as
 * HTML. It also shows the version from string resources, linkifies the info text and wires buttons
 * that open a web page or compose a support email. Seven or more taps on the logo call the
 * listener set through setDebugEnableListener. refreshFragment reruns the same view setup on the
 * stored view, so findAndInitViews must tolerate being called again.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.Date;

import org.json.JSONObject;

public class ShowAboutFragment extends BaseFragment {
	private View mView;
	/**
	 * Never reset, not even by refreshFragment, since it lives in the fragment rather than in the
	 * views.
	 */
	public int mDebugLocker = 0;

	private DebugEnableListener mDebugEnableListener;

	public String getFragmentTag() {
		return "fragmentAbout";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Any failure while filling the views, such as a missing view making a call on null, falls
		// back to the error layout instead of propagating.
		try{
			mView = inflater.inflate(R.layout.about_pop_up, container, false);
	
			findAndInitViews(mView);
	
			return mView;
		}catch(Exception ex){
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowAboutFragment", ex);
			return mView;
		}
		
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected TextView eventText;
	protected TextView iamatText;
	protected ImageView eventLogo;

	protected void findAndInitViews(View v){
			eventText = (TextView)v.findViewById(R.id.aboutEventText);
			iamatText = (TextView)v.findViewById(R.id.aboutIamatText);
			eventLogo = (ImageView)v.findViewById(R.id.clienteLogo);
			
			//////////////////////////////////////////////////////////////////////////

			TextView lblAboutTitle = (TextView)v.findViewById(R.id.lbl_about_app_title);

			JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(getActivity());

			String aboutText = atcodeInfo.optString("about");

			if(null != lblAboutTitle){
				lblAboutTitle.setText(atcodeInfo.optString("fullname"));
			}

			Log.d("about", "before: "+aboutText);
			// Newlines become <br/> because Html.fromHtml treats plain line breaks as ordinary
			// whitespace.
			aboutText = aboutText.replace("\n", "<br/>");

			Log.d("about", "after: "+aboutText);
			eventText.setText(Html.fromHtml( aboutText));
			
			//////////////////////////////////////////////////////////////////////////

			TextView txtVersion = (TextView)v.findViewById(R.id.txtVersion);
			final String packageName = getActivity().getPackageName();

			Log.d("useragent", packageName);
			
			Date now = new Date();

			Log.d("about", "pre " + iamatText.getText());

			if(null != txtVersion ){
				txtVersion.setText(getString(R.string.lbl_version) + " " + getActivity().getString(R.string.app_version));
			}
			Log.d("about", "post " + iamatText.getText());
			// Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in
			// the text clickable.
			Linkify.addLinks(iamatText, Linkify.ALL);
			
			ImageView aboutIamatLogo = (ImageView)v.findViewById(R.id.aboutIamatLogo); 
			
			aboutIamatLogo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					mDebugLocker++;
					Log.d("debugger", mDebugLocker+"");
					// For example, taps 1 to 6 only count. Tap 7 and every later tap call
					// onDebugEnable, and with no listener set they just keep counting.
					if(mDebugLocker >= 7){ //setting a seven tap limit to open debug
						if(null != mDebugEnableListener){
							mDebugEnableListener.onDebugEnable();
							Log.d("debugger", "debug listener exist");
						}
					}
				}
			});
			
			Button btnAbout = (Button)v.findViewById(R.id.btnAbout);
			Button btnSupport = (Button)v.findViewById(R.id.btnSupport);
			
			if(null != btnAbout){
				btnAbout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("http://www.vendor.example");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
			}
			if(null != btnSupport){
				btnSupport.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
	
						emailIntent.setType("text/plain");
						// The atcode is added after a plus sign in the local part of the support
						// address, so each atcode gets its own tagged address.
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"soporte+" + AtcodeManager.currentAtcode + "@vendor.example"});
	
						// The chooser lets the user pick among installed apps that handle
						// ACTION_SEND with text/plain.
						getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					}
				});
			}
			changeButtonsColor(btnAbout);
			changeButtonsColor(btnSupport);
	}
	
	
	
	/**
	 * Expects a StateListDrawable background whose current drawable is a LayerDrawable. Any other
	 * drawable type makes a cast throw ClassCastException, which the catch blocks in onCreateView
	 * and refreshFragment log.
	 */
	private void changeButtonsColor(Button btn){
		StateListDrawable bgDrawable = (StateListDrawable) btn.getBackground();
 
		LayerDrawable current = (LayerDrawable)bgDrawable.getCurrent();
	}

	@Override
	public void refreshFragment() {
		try{
			// Works on the view from onCreateView. An exception, including one from a null mView
			// when no view was created, is logged and the base refresh still runs.
			findAndInitViews(mView);
		}catch(Exception ex){
			Log.e("RefreshViewError", "ShowAboutFragment", ex);
		}
		super.refreshFragment();
	}

	/**
	 * Set a callback that will be triggered when debug is enabled (after 7 clicks in logo)
	 * @param debugEnableListener listener to be triggered
	 */
	public void setDebugEnableListener(DebugEnableListener debugEnableListener) {
		mDebugEnableListener = debugEnableListener;
	}

	public interface DebugEnableListener{
		public void onDebugEnable();
	}
}
