/*
 * Shows the outcome of a question: its title, the correct answer and a grid of winners.
 * newInstance stores a JSON string in the arguments, and findAndInitViews parses it on view
 * creation and again on each refreshFragment, styling every text view with the shared font and
 * body color from AtcodeManager.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.WinnersImageGridAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowWinnersFragment extends BaseFragment {

	protected GridView mWinnersGridView;
	protected WinnersImageGridAdapter mImageGridAdapter;
	protected String mPregunta;
	protected String mRespuesta;

	private View mView;

	/**
	 * Stores the JSON unparsed under "args"; its keys title, correct_answer and winners are read
	 * later and each one is optional.
	 */
	public static ShowWinnersFragment newInstance(String jsonArgs) {
		ShowWinnersFragment f = new ShowWinnersFragment();

		Bundle args = new Bundle();
		args.putString("args", jsonArgs);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Failures while filling views, including an unparsable AtcodeManager.bodyTextColor
		// (Color.parseColor throws IllegalArgumentException) or arguments not set through
		// newInstance, fall back to the error layout.
		try {

			mView = inflater.inflate(R.layout.fragment_show_winners,
					container, false);
			findAndInitViews(mView);

		} catch (Exception e) {
			mView = inflater
					.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowWinnersFragment", e);
		}
		return mView;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	/**
	 * Each field is overwritten only when its key is present, so on refresh a missing title or
	 * answer keeps the earlier value. A JSONException stops parsing midway, and mImageGridAdapter
	 * then keeps what it held before, which is null on the first call.
	 */
	protected void findAndInitViews(View view) {

		String args = getArguments().getString("args");
		Log.d("vivo", args);

		try {
			JSONObject argsJSON = new JSONObject(args);
			if (argsJSON.has("title")) {
				mPregunta = argsJSON.getString("title");
			}
			if (argsJSON.has("correct_answer")) {
				mRespuesta = argsJSON.getString("correct_answer");
			}
			if (argsJSON.has("winners")) {
				// The winners value reaches the adapter as a raw string, whether the JSON holds an
				// array or text there.
				String winnersarr = argsJSON.getString("winners");
				mImageGridAdapter = new WinnersImageGridAdapter(getActivity(),
						winnersarr);
			} else {
				mImageGridAdapter = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mWinnersGridView = (GridView) view.findViewById(R.id.winnersGridView);
		// Without a winners key the grid is hidden rather than shown empty.
		if (mImageGridAdapter != null) {
			mWinnersGridView.setAdapter(mImageGridAdapter);
			Utilities.setGridViewHeightBasedOnChildren(mWinnersGridView, 4);
		} else {
			mWinnersGridView.setVisibility(View.GONE);
		}

		TextView preguntaTV = (TextView) view
				.findViewById(R.id.pollQuestion);
		TextView correctAnswerTV = (TextView) view
				.findViewById(R.id.correctAnswer);
		TextView correctAnswerValueTV = (TextView) view
				.findViewById(R.id.correctAnswerValue);
		// whoAnswerTV keeps the text from its layout; only the font and color below are applied to
		// it.
		TextView whoAnswerTV = (TextView) view.findViewById(R.id.whoAnswer);

		preguntaTV.setTypeface(AtcodeManager.fontFace);
		correctAnswerTV.setTypeface(AtcodeManager.fontFace);
		correctAnswerValueTV.setTypeface(AtcodeManager.fontFace);
		whoAnswerTV.setTypeface(AtcodeManager.fontFace);

		preguntaTV.setText(mPregunta);
		correctAnswerTV.setText("Respuesta Correcta: ");
		correctAnswerValueTV.setText(mRespuesta);

		int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
		preguntaTV.setTextColor(defColor);
		correctAnswerTV.setTextColor(defColor);
		correctAnswerValueTV.setTextColor(defColor);
		whoAnswerTV.setTextColor(defColor);

	}

	@Override
	public void refreshFragment() {

		findAndInitViews(mView);
		super.refreshFragment();

	}

}
