/*
 * Shows a list of log lines in one TextView, each line followed by a newline. The list is held by
 * reference, either the one passed to the constructor or MainActivity.logMessages. refreshFragment
 * rebuilds the text from the list's current contents.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;

import java.util.ArrayList;

public class ShowLogFragment extends BaseFragment  {
	ArrayList<String> mLog;
	View mView;

	public ShowLogFragment(ArrayList<String> Log) {
		mLog = Log;
	}

	/**
	 * The no-argument constructor shares MainActivity's static log list.
	 */
	public ShowLogFragment() {
		mLog = MainActivity.logMessages;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;

		try  {
			v = inflater.inflate(R.layout.fragment_show_log, container, false);
			mView = v;
			findAndInitViews(v);

		} catch (Exception e) {

			v = inflater.inflate(R.layout.fragment_show_error, container, false);

		}


		return v;
	}

	@Override
	public void refreshFragment() {
		// Skips the rebuild until onCreateView has stored a view.
		if (mView!=null) {
			findAndInitViews(mView);
		}
	}



	protected void findAndInitViews(View v) {

		String texto ="";

		// An empty list gives empty text.
		for (String s:mLog){
			texto+=s+"\n";
		}

		TextView txt = (TextView)v.findViewById(R.id.sh_text_recieved);
		txt.setText(texto);

	}
	
	public String getFragmentTag() {
		return "LOG_FRAGMENT";
	}

}
