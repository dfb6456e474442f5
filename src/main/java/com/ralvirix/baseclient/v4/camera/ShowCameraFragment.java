/*
 * A fragment whose single button asks the hosting MainActivity to open the camera with request
 * code RESULT_FROM_CAMERA. It also reports its tag and its analytics page name.
 */
package com.ralvirix.baseclient.v4.camera;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;

/**
 * The "uploadMedia" section: a button that opens the camera; MainActivity uploads the photo when
 * the camera returns.
 */
public class ShowCameraFragment extends BaseFragment {

	public String getFragmentTag() {
		return "fragmentCamera";
	}

	@Override
	public String getFragmentPageName() {
		return "upload_media_page";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		try {
			view = inflater.inflate(R.layout.fragment_show_camera, container, false);
			Button btnTakePhoto = (Button) view.findViewById(R.id.btn_take_photo);
			// The host activity must be MainActivity; the cast in the listener assumes it.
			btnTakePhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) getActivity()).camaraOnClick(MainActivity.RESULT_FROM_CAMERA);
				}
			});
		} catch (Exception ex) {
			// Any failure while inflating or wiring the button shows the error layout instead of
			// this screen.
			view = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("ShowCameraFragment", "onCreateView", ex);
		}
		return view;
	}
}
