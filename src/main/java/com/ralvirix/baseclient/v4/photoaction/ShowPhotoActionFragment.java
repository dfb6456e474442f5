/*
 * Shows one photo action described by a JSON string: an optional list of media entries, a text,
 * and a button that starts the camera for that action. The JSON travels as a string in the
 * fragment arguments and is parsed in onCreateView. The parsed object is kept in mArgs and the
 * inflated view in myView, and refreshFragment later rebinds them. Parsing or binding failures
 * replace the screen with an error layout.
 */
package com.ralvirix.baseclient.v4.photoaction;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowPhotoActionFragment extends BaseFragment {

    /**
     * Argument key under which newInstance stores the raw JSON string.
     */
    public final static String ARGS = "args";

    protected Context mContext;
    protected JSONObject mArgs;
    protected View myView;

    public static ShowPhotoActionFragment newInstance(String data) {
        ShowPhotoActionFragment f = new ShowPhotoActionFragment();

        // Supply the data as an argument.
        Bundle args = new Bundle();
        // Keeping the string in the arguments bundle lets it be read back when the fragment is
        // recreated.
        args.putString(ARGS, data);
        f.setArguments(args);

        return f;
    }

    public String getFragmentPageName() {
        return "photto_action_page";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("ShowPhotoActionFragment", "onCreateView");
        try {
            // A missing argument or invalid JSON throws here, and the catch below shows the error
            // layout instead.
            String mStrArg = getArguments().getString(ARGS);

            mContext = getActivity();
            mArgs = new JSONObject(mStrArg);

            View view = inflater.inflate(R.layout.fragment_show_photo_action, container, false);
            myView = view;
            findAndInitViews(myView, mArgs, inflater);

        } catch (Exception ex) {
            // myView is overwritten so the error layout, not a partly bound screen, is returned.
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("ShowPhotoActionFragment", "onCreateView", ex);
        }

        return myView;
    }

    /**
     * Binds the list, text and button from jsonData; nothing is bound when it is null.
     */
    protected void findAndInitViews(View v, final JSONObject jsonData, LayoutInflater inflater) {

        // Cargo los datos del Photo Action
        ListView lsv = (ListView)v.findViewById(R.id.list_photo_action);

        if (jsonData != null) {
            JSONArray media = jsonData.optJSONArray("media");
            // The list is made visible only when the media array has at least one entry; otherwise
            // it keeps the layout's visibility.
            if (media != null && media.length() > 0) {
                lsv.setVisibility(View.VISIBLE);
                PhotoActionAdapter photoActionAdapter = new PhotoActionAdapter(mContext, media);
                lsv.setAdapter(photoActionAdapter);
            }

            // Seteo el texto y los botones del Photo Action

            setPhotoActionText(jsonData, v);
            setPhotoActionButton(jsonData, v);

        }

    }


    private void setPhotoActionButton (final JSONObject jsonData, View view) {
        Button btnPhotoAction = (Button)view.findViewById(R.id.btn_take_photo_action);
        btnPhotoAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The actionId, or an empty string if it is missing, is saved in shared
                // preferences under the current atcode before the camera is launched with
                // RESULT_FROM_PHOTO_ACTION; the cast requires the context to be a MainActivity.
                Utilities.saveStringToSharedPrefs(mContext, AtcodeManager.currentAtcode, "idPhotoAction", jsonData.optString("actionId"));
                ((MainActivity) mContext).camaraOnClick(MainActivity.RESULT_FROM_PHOTO_ACTION);
            }
        });
    }

    private void setPhotoActionText (final JSONObject jsonData, View view) {
        TextView txtPhotoAction = (TextView)view.findViewById(R.id.txt_photo_action);
        if (txtPhotoAction != null) {
            // optString yields an empty string when text is missing, which clears the view.
            String strText = jsonData.optString("text");
            txtPhotoAction.setText(strText);
        }
    }


    @Override
    public void refreshFragment() {
        // Rebinds the stored view and arguments before the base refresh, relying on onCreateView
        // having set mContext, myView and mArgs.
        LayoutInflater inflater =  (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        findAndInitViews(myView, mArgs, inflater);
        super.refreshFragment();
    }
}
