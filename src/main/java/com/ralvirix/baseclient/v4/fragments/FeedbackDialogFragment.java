/*
 * Dialog that asks the user a question, reads the typed reply from an EditText and, on the send
 * button, passes AtcodeManager.currentAtcode, the question and the reply to ApiCalls.sendUserMsg.
 * The question comes from the one-argument constructor, or from a string resource when the dialog
 * is built. The success handler does nothing, and the "sending" toast appears whatever happens to
 * the request.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;

/**
 * The lint suppression allows the extra constructor. When the framework re-creates the fragment it
 * uses the no-argument constructor, so the question passed in is lost and the default resource
 * question is shown instead.
 */
@SuppressLint("ValidFragment")
public class FeedbackDialogFragment extends DialogFragment {
    private String _Pregunta ;
	EditText txtFeedback;
	
	public FeedbackDialogFragment() {
		// the default question is resolved in onCreateDialog, once the activity is attached
    }
	
    public FeedbackDialogFragment(String s) {
		_Pregunta = s;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (_Pregunta == null) {
            _Pregunta = getActivity().getString(R.string.feedback_default_question);
        }

        // Use the Builder class for convenient dialog construction
        
    	txtFeedback = new EditText(getActivity());
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(_Pregunta ).setView(txtFeedback)
        .setTitle(R.string.app_name)
        		.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Aqui se envia a la web service el mensaje
                	   String msgRecibido = txtFeedback.getText().toString();
                	   
                	   // An exception thrown while starting the request is only logged, so the
                	   // dialog still closes and the toast still appears.
                	   try{
                			ApiCalls.sendUserMsg(AtcodeManager.currentAtcode, _Pregunta, msgRecibido, new AsyncHttpClientIamat.AsyncHttpResponseHandler(){

        						@Override
        						public void onSuccess(String string) {
        						}
                		   
                	   		});
	                   }catch(Exception ex){
	                	   Log.e("FeedbackDialogFragment", ex.toString());
	                   }
                	   Toast.makeText(getActivity(), R.string.sending, Toast.LENGTH_LONG).show();

                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User cancelled the dialog
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
