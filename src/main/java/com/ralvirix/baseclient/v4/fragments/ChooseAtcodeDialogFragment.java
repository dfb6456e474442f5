package com.ralvirix.baseclient.v4.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

/**
 * Asks for the atcode to use, without its prefix and suffix. OK hands the typed code to the
 * callback's onFinishRequest; Cancel calls onFailureRequest.
 * The lint check is suppressed because of the constructor that takes the title and callback.
 */
@SuppressLint("ValidFragment")
public class ChooseAtcodeDialogFragment extends DialogFragment {
	private String mTitle;
	private AtcodeManager.StringCallback mCallback;
	EditText txtAtcode;

	public ChooseAtcodeDialogFragment() {
	}

	public ChooseAtcodeDialogFragment(String title, AtcodeManager.StringCallback callback) {
		mTitle = title;
		mCallback = callback;
	}

	/**
	 * A copy that the system re-creates after a rotation has neither title nor callback. The
	 * re-created activity asks again with a dialog of its own, so this copy closes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mCallback == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		txtAtcode = new EditText(getActivity());
		txtAtcode.setSingleLine();

		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitle).setView(txtAtcode)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCallback.onFinishRequest(txtAtcode.getText().toString().trim());
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCallback.onFailureRequest(getString(R.string.atcode_choose_fail));
					}
				});
		return builder.create();
	}
}
