/*
 * Displays a given HTML string in a WebView. newInstance stores the HTML under the "args"
 * argument, onCreateView inflates the layout and loads it via findAndInitViews, and
 * refreshFragment reloads the same content into the view kept in myView.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;

public class RecetaPreparacionFragment extends BaseFragment {
    private View myView;

    public static RecetaPreparacionFragment newInstance(String args) {
        RecetaPreparacionFragment f = new RecetaPreparacionFragment();

        Bundle args2 = new Bundle();
        args2.putString("args", args);
        f.setArguments(args2);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view;
        // Any failure while inflating or loading swaps in the generic error layout so the screen
        // still gets a view.
        try {
            myView = inflater.inflate(R.layout.receta_detalle_preparacion, container, false);
            view = myView;

            findAndInitViews(myView);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            view = myView;
            Log.e("CreateViewError", "ShowTextFragment", e);
        }

        return view;
    }

    @Override
    public String getFragmentPageName() {
        return "";
    }

    protected void findAndInitViews(View v) {
        String args = getArguments().getString("args");

        WebView mWebView = (WebView) v.findViewById(R.id.receta_webview);
        // With a null base URL the HTML has no base for resolving relative links.
        mWebView.loadDataWithBaseURL(null, args, "text/html", "UTF-8", null);
    }

    @Override
    public void refreshFragment() {
        // Relies on onCreateView having set myView first.
        findAndInitViews(myView);

        super.refreshFragment();
    }
}
