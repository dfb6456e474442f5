/*
 * Shows a poll as a list of text answers and records a vote when one is tapped. onCreateView
 * settles the arguments string, event and code, from the constructor or from saved state after
 * recreation. It then picks the SMS or normal layout and calls findAndInitViews, which builds the
 * list adapter. A click listener is installed only while the event is sh_poll2 and the answered
 * lookup returns -2. Each click re-checks that lookup and the voting window before calling vote.
 * onSaveInstanceState writes the same three strings that onCreateView reads back.
 */
package com.ralvirix.baseclient.v4.polls;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.AtcodeMultitone;
import com.ralvirix.libs.utils.JSONClasses;
import com.ralvirix.libs.utils.Utilities;

public class ShowPoll2NormalFragment extends ShowPoll2Fragment {

	public ShowPoll2NormalFragment() {
	}

	/**
	 * Only params goes into the arguments bundle. Event and code live in fields and survive
	 * recreation only through onSaveInstanceState.
	 */
	public ShowPoll2NormalFragment(String params, String event, String atcode) {
		Bundle args = new Bundle();
		args.putString("args", params);
		setArguments(args);
		this.mEvent = event;
		this.mAtcode = atcode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		try {
			mArgsString = this.getArguments().getString("args");

			// Saved state is used only when the system recreated the fragment through the empty
			// constructor, which leaves the event unset; the args string from it only when the
			// arguments have none.
			if (savedInstanceState != null && (mEvent == null || mEvent.equals(""))) {
				if (mArgsString == null || mArgsString.equals("")) {
					mArgsString		= savedInstanceState.getString("args");
				}
				mEvent			= savedInstanceState.getString("event");
				mAtcode			= savedInstanceState.getString("atcode");
			}
			
			// Called once args, event and code are settled and before mSMSPoll chooses the layout.
			onInitGSON();

			if (mSMSPoll) {
				myView = inflater.inflate(R.layout.fragment_show_poll2_normal_sms, container, false);
			} else {
				myView = inflater.inflate(R.layout.fragment_show_poll2_normal, container, false);
			}
			
			findAndInitViews(myView, mArgsString);

		} catch (Exception e) {
			// Any failure while parsing or binding swaps in the error layout, so a view is always
			// returned.
			myView = inflater.inflate(R.layout.fragment_show_error, container,
									  false);

			Log.e("CreateViewError", "ShowPollOptionsMainFragment", e);
		}

		return myView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putString("args", mArgsString);
		outState.putString("event", mEvent);
		outState.putString("atcode", mAtcode);
		
		super.onSaveInstanceState(outState);
	}
	

	@Override
	protected void findAndInitViews(View mView, String jsonOptions) {
		// The parent call runs before the answers are read from mSocketCommandShPoll2.
		super.findAndInitViews(mView, jsonOptions);

		final JSONClasses.PollAnswer[] answers = this.mSocketCommandShPoll2.answers;
		
		if (answers != null) {

			Log.d("poll2." + mQuestionId, "evento " + mEvent);
			
			Poll2NormalListAdapter pollAdapter = 
					new Poll2NormalListAdapter(getActivity(), answers, mEvent, mResult, mQuestionId);

			ListView listView = (ListView) mView.findViewById(R.id.poll2_list_container);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(pollAdapter);
			// Placed after setAdapter so the helper has the adapter's rows available.
			Utilities.setListViewHeightBasedOnChildren(listView);

			if (mEvent.equals("sh_poll2") && AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						Log.d("poll2", "click position " + position);

						// The state is re-checked at click time because the poll may have been
						// answered or closed after the listener was set. Since && binds tighter
						// than ||, a click passes when the lookup still returns -2 and either
						// voting is available with open time left, or the code's sync time has
						// finished.
						if (AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2 &&
								(mIsAvailableToVote && getCurrentOpenTime() > 0 || AtcodeMultitone.getInstance(mAtcode).isSyncTimeFinished())) {

							View poll2Status = myView.findViewById(R.id.poll2_status);
							TextView poll2StatusText = (TextView) myView.findViewById(R.id.poll2_status_text);
							ShowPoll2NormalFragment.this.vote(position);
							
							// The tapped row is disabled and marked as selected, and a sending
							// status is shown, right after vote is called.
							v.setEnabled(false);
							poll2Status.setVisibility(View.VISIBLE);
							poll2StatusText.setVisibility(View.VISIBLE);
							poll2StatusText.setText(mActivity.getString(R.string.poll2_status_sending));
							
							ImageView optionResult = (ImageView) v.findViewById(R.id.optionResult);
							optionResult.setVisibility(View.VISIBLE);
							optionResult.setImageResource(R.drawable.ico_usuario_seleccion);							
						}	
						// The SMS vote runs even when the in-app check above failed, provided the
						// answer's metadata carries both smsTo and smsMessage.
						if (!mEvent.equals("poll_final_response2")) {
							JsonObject metadata = answers[position].metadata;
							if (metadata != null && metadata.has("smsTo") && metadata.has("smsMessage")) {

								ShowPoll2NormalFragment.this.voteSMS(answers[position]);
							}
						}
					}
				});
			} else {
				Log.d("ShowPoll2NormalFragment." + mQuestionId, "Already Answered " + AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId));
			}
		}
	}
}
