/*
 * Shows a question taken from the "msg" argument, a field for the user's answer, and buttons to
 * clear or send it. Sending passes the current atcode, the question text and the answer to
 * ApiCalls.sendUserMsg, with a progress dialog shown until the asynchronous handler responds.
 * Success clears the field. Success and failure each slide in a notification bar and hide it 2
 * seconds later, and an exception thrown by the call itself shows the same error bar.
 * refreshFragment reruns the binding on the stored view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONObject;

/**
 * Lets the user answer a question (the "msg" argument) and sends the
 * feedback for the current atcode.
 */
public class ShowFeedbackFragment extends BaseFragment {


	protected LinearLayout menuTopBar;

	/**
	 * Captured from getActivity on each bind; the response handlers and the delayed hides load
	 * their animations from it rather than calling getActivity.
	 */
	protected Context context;
	private EditText mEditText; // Edit text view for feedback entry.
	private TextView mTextView;
	protected JSONObject mFragmentJSONArgs;

	@Override
	public String getFragmentPageName()
	{
		return "";
	}

	public String getFragmentTag(){
		return "fragmentFeedback";
	}

	/**
	 * Set as soon as the feedback layout inflates, even if binding then fails and the error layout
	 * is returned. The response handlers find the notification bars in it, and refreshFragment
	 * rebinds it.
	 */
	private View myView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		try {
			myView = inflater.inflate(R.layout.fragment_show_feedback, container, false);
			findAndInitViews(myView);
			v = myView;
		}
		catch (Exception e){
			v = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowFeedbackFragment", e);
		}
		return v;
	}

	/**
	 * Without arguments, the question keeps its layout text and colour, but both buttons are still
	 * wired.
	 */
	protected void findAndInitViews(View v) {
		context = getActivity();

		menuTopBar = (LinearLayout) v.findViewById(R.id.menuContainer_ref);
		Bundle args = getArguments();

		mEditText = (EditText) v.findViewById(R.id.txtFeedback);
		mTextView = (TextView) v.findViewById(R.id.txtQuestion);

		if (args != null){
			mTextView.setText(args.getString("msg"));
			// The colour resource is the default, and a non-empty bodyTextColor such as "#333333"
			// overrides it through Color.parseColor.
			int defColor = getResources().getColor(R.color.feedback_question_text);
			if (AtcodeManager.bodyTextColor != null && !AtcodeManager.bodyTextColor.equals(""))
				defColor = Color.parseColor(AtcodeManager.bodyTextColor);
			mTextView.setTextColor(defColor);

		}

		View btnClearFeedback = v.findViewById(R.id.btn_clear_feedback);
		btnClearFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mEditText.setText("");
			}
		});

		Button btn = (Button) v.findViewById(R.id.btnSendFeeback);
		View.OnClickListener ckc = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String feedback = mEditText.getText().toString();
				// An empty answer does nothing at all: no dialog and no request. Whitespace-only
				// text is still sent.
				if (!feedback.equals(""))
				{
					// The dialog is determinate and cancelable. Cancelling it does not stop the
					// request, and each outcome dismisses it.
					final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.sending), false, true);
					// Read from the view, so the text sent is what the user sees, including the
					// layout's default when no "msg" was given.
					String question = mTextView.getText().toString();
					try {

						ApiCalls.sendUserMsg(AtcodeManager.currentAtcode,
								question, feedback,
								new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(String response) {
										dialog.dismiss();
										// Only success clears the answer; after a failure the text
										// stays so it can be sent again.
										mEditText.setText("");
										Animation slideUp = AnimationUtils
												.loadAnimation(
														context,
														R.anim.slide_up_feedback_notification_bar);

										final View sentSuccess = myView
												.findViewById(R.id.feedback_sent_success);
										sentSuccess.setVisibility(View.VISIBLE);
										sentSuccess
												.setAnimation(slideUp);

										Handler hnd = new Handler();
										// After 2000 ms the bar slides down and is hidden again.
										hnd.postDelayed(new Runnable() {

											@Override
											public void run() {

												Animation slideDown = AnimationUtils
														.loadAnimation(
																context,
																R.anim.slide_down_feedback_notification_bar);
												sentSuccess
														.setAnimation(slideDown);
												sentSuccess
														.setVisibility(View.GONE);
											}

										}, 2000);
									}

									@Override
									public void onFailure(String responseBody, Throwable error) {
										Log.e("sendUserMsg", "onFailure "
												+ responseBody, error);
										dialog.dismiss();
										Animation slideUp = AnimationUtils
												.loadAnimation(
														context,
														R.anim.slide_up_feedback_notification_bar);

										final View sentError = myView
												.findViewById(R.id.feedback_sent_error);

										sentError.setVisibility(View.VISIBLE);
										sentError
												.setAnimation(slideUp);

										Handler hnd = new Handler();
										hnd.postDelayed(new Runnable() {

											@Override
											public void run() {

												Animation slideDown = AnimationUtils
														.loadAnimation(
																context,
																R.anim.slide_down_feedback_notification_bar);
												sentError
														.setAnimation(slideDown);
												sentError
														.setVisibility(View.GONE);
											}

										}, 2000);

									}

								});

					}
					catch (Exception ex){
						// Handles exceptions thrown synchronously by sendUserMsg and shows the
						// same error bar as an asynchronous failure.
						Log.e("ShowFeedbackFragment", "sendUserMsg", ex);
						dialog.dismiss();
						Animation slideUp = AnimationUtils
								.loadAnimation(
										getActivity(),
										R.anim.slide_up_feedback_notification_bar);

						final View sentError = myView
								.findViewById(R.id.feedback_sent_error);

						sentError.setVisibility(View.VISIBLE);
						sentError
								.setAnimation(slideUp);

						Handler hnd = new Handler();
						hnd.postDelayed(new Runnable() {

							@Override
							public void run() {

								Animation slideDown = AnimationUtils
										.loadAnimation(
												context,
												R.anim.slide_down_feedback_notification_bar);
								sentError
										.setAnimation(slideDown);
								sentError
										.setVisibility(View.GONE);
							}

						}, 2000);

					}
				}
			}
		};
		btn.setOnClickListener(ckc);
	}


	@Override
	public void refreshFragment() {
		try {
			// Before onCreateView has run, myView is null and binding throws; the exception is
			// logged and the base refresh still runs.
			findAndInitViews(myView);
		}
		catch (Exception e){
			Log.e("RefreshError", "ShowFeedbackFragment", e);
		}
		super.refreshFragment();
	}

}
