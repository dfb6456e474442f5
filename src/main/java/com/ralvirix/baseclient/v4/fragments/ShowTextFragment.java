/*
 * Shows a text passed in as a single argument string, which may be JSON for SocketCommandShText or
 * plain text. findAndInitViews parses it each time it runs: once from onCreateView and again from
 * refreshFragment on the same view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.JSONClasses;

public class ShowTextFragment extends BaseFragment {

    protected TextView shTextCommand;
    JSONClasses.SocketCommandShText mSocketCommandShText;
    private View myView;

    public static ShowTextFragment newInstance(String args1) {
        ShowTextFragment f = new ShowTextFragment();
        Bundle args = new Bundle();
        args.putString("args", args1);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        try {
            view = inflater.inflate(R.layout.fragment_show_text, container, false);
            myView = view;
            findAndInitViews(view);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            view = myView;
            Log.e("CreateViewError", "ShowTextFragment", e);
        }
        return view;

    }

    @Override
    public String getFragmentPageName() { return "";}

    protected void findAndInitViews(View v) {
        String args = getArguments().getString("args");
        Gson gson = new GsonBuilder().create();
        String text;
        try {
            // For {"text":"Hi"} the parsed text "Hi" is shown. For plain Hi, Gson throws because
            // it expects an object, so the raw string is shown. An empty string makes Gson return
            // null, and reading .text then throws into the same fallback.
            mSocketCommandShText = gson.fromJson(args, JSONClasses.SocketCommandShText.class);
            text = mSocketCommandShText.text;
        } catch (Exception e) {
            text = args;
            Log.d("socket", "text without json format");
        }
        ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollview_container);
        // The scroll container is optional in the layout and is set up only when present.
        if (scrollView != null) {
            makeMyScrollSmart(scrollView);
        }

        shTextCommand = (TextView) v.findViewById(R.id.sh_text_recieved);
        shTextCommand.setText(text);
        // Uses the shared typeface held by AtcodeManager, read on every call.
        shTextCommand.setTypeface(AtcodeManager.fontFace);
    }

    @Override
    public void refreshFragment() {
        // Re-reads the same arguments, so a refresh redraws the same text on the existing view.
        findAndInitViews(myView);
        super.refreshFragment();
    }
}
