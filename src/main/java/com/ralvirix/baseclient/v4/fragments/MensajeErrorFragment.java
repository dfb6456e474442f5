/*
 * Fragment that inflates an error layout and puts the message given to its constructor into the
 * txtMensaje text view; the page name it reports is empty.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;

public class MensajeErrorFragment extends BaseFragment {

	String _mensaje="";

	public MensajeErrorFragment(String mensaje){
		_mensaje = mensaje;

	}

	public String getFragmentTag() {
		return "fragmentMensajeError";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mensaje_error, container, false);
		TextView txtMensaje = (TextView)view.findViewById(R.id.txtMensaje);
		// A null message leaves the text view empty, because TextView treats null text as empty.
		txtMensaje.setText(_mensaje);
		return view;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}
}
