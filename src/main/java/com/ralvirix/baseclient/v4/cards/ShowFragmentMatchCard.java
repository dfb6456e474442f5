/*
 * Shows a match card from the JSON string passed to newInstance. The payload's "fields" object
 * supplies the header, title and text, two team logos, an action image and an optional HTML body
 * for a WebView. onCreateView keeps the root in myView. refreshFragment binds it again from the
 * stored arguments, and logs any failure so that the base refresh still runs.
 */
package com.ralvirix.baseclient.v4.cards;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragmentMatchCard extends BaseFragment {

    /**
     * Card or error layout from onCreateView; refreshFragment binds against it.
     */
    private View        myView;

    public ShowFragmentMatchCard() {
    }

    /**
     * The JSON string goes into the arguments bundle under "args", where each bind reads it.
     */
    public static ShowFragmentMatchCard newInstance(String args1) {

        ShowFragmentMatchCard f = new ShowFragmentMatchCard();
        Bundle args = new Bundle();
        args.putString("args", args1);
        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("sh_card", "onCreateView");
        // Exceptions other than JSONException, e.g. from missing arguments, switch to the error
        // layout.
        try {
            View rootView = null;
            rootView = inflater.inflate(R.layout.card_match, container, false);
            myView = rootView;
            findAndInitViews(rootView);
            return rootView;
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowTextFragment", e);
            return myView;
        }
    }

    @Override
    public String getFragmentPageName() {
        return "";
    }

    protected void findAndInitViews(View v) {
        String args = this.getArguments().getString("args");

        TextView txtHeader = (TextView)v.findViewById(R.id.txtHeader);
        TextView txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        TextView txtText = (TextView)v.findViewById(R.id.txtText);

        ImageView imgAction = (ImageView)v.findViewById(R.id.imgAction);
        ImageView imgTeam1Logo = (ImageView)v.findViewById(R.id.imgTeam1Logo);
        ImageView imgTeam2Logo = (ImageView)v.findViewById(R.id.imgTeam2Logo);

        WebView cardBody = (WebView)v.findViewById(R.id.cardBody);

        // Header, text and title are set first; a missing key throws and stops every later step,
        // including the images and body.
        try {
            JSONObject dataText = new JSONObject(args);
            JSONObject fields = dataText.getJSONObject("fields");

            txtHeader.setText(fields.getString("header"));
            txtText.setText(fields.getString("text"));
            txtTitle.setText(fields.getString("title"));

            String url1 = fields.getString("logo1");
            if ((url1 != null) && (!url1.equals(""))){
                ImageHelper.getImage(getActivity(), url1, imgTeam1Logo);
            }

            String url2 = fields.getString("logo2");
            if ((url2 != null) && (!url2.equals(""))){
                ImageHelper.getImage(getActivity(), url2, imgTeam2Logo);
            }

            // "action" is required here because getString throws when it is absent, while "body"
            // below is optional.
            String urlAction = fields.getString("action");
            if ((urlAction != null) && (!urlAction.equals(""))){
                ImageHelper.getImage(getActivity(), urlAction, imgAction);
            }

            // optString gives "" for a missing body, which hides the WebView instead of loading
            // empty HTML.
            String bodyHtml = fields.optString("body");
            if (!bodyHtml.equals("")) {
                // A null base URL makes the WebView load the HTML as standalone content, with
                // "utf-8" as its encoding.
                cardBody.loadDataWithBaseURL(null, bodyHtml, "text/html", "utf-8", "");
            } else {
                cardBody.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("sh_card", "json2=" + args);
    }

    @Override
    public void refreshFragment() {
        // Failures are logged and swallowed so that super.refreshFragment() always runs.
        try {
            this.findAndInitViews(myView);
        } catch (Exception e) {
            Log.e("RefreshError", "ShowFragmentMatchCard", e);
        }
        super.refreshFragment();
    }
}
