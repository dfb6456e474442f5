/*
 * Shows a team card from the JSON string passed to newInstance. The payload's "fields" object
 * supplies the team name, a team image and a flag image, and two optional HTML blocks, info and
 * body, for WebViews. Every key is read with optString, so a missing key gives an empty value and
 * never ends the bind early. onCreateView keeps the root in myView, and refreshFragment binds
 * against it again.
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

public class ShowFragmentTeamCard extends BaseFragment {

    /**
     * Root from onCreateView, either the card or the error layout.
     */
    private View    myView;

    /**
     * Puts the payload in the arguments bundle under "args" for each later bind.
     */
    public static ShowFragmentTeamCard newInstance(String args1) {
        ShowFragmentTeamCard f = new ShowFragmentTeamCard();
        Bundle args = new Bundle();
        args.putString("args", args1);
        f.setArguments(args);
        Log.d("sh_card","newInstance");

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("sh_card","onCreateView");
        // Inflation failures and non-JSON exceptions switch to the error layout.
        try {
            View rootView = null;
            rootView = inflater.inflate(R.layout.card_team,
                    container, false);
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

    protected void findAndInitViews(View v){

        // Read from the arguments on each bind.
        String args = this.getArguments().getString("args");

        TextView team = (TextView) v.findViewById(R.id.team_name);

        ImageView imageLogo = (ImageView)v.findViewById(R.id.team_logo);
        ImageView flagLogo = (ImageView)v.findViewById(R.id.team_flag);

        WebView   teamInfo = (WebView)v.findViewById(R.id.team_info);
        WebView   cardBody = (WebView)v.findViewById(R.id.card_body);

        try {

            // Only invalid JSON or a missing or non-object "fields" throws here; every later read
            // uses optString and yields "" for an absent key.
            JSONObject dataText = new JSONObject(args);

            JSONObject fields = dataText.getJSONObject("fields");
            Log.d("sh_card","fiels arrived="+fields);
            // A missing "team" key shows an empty name rather than stopping the bind.
            team.setText(fields.optString("team"));

            // Images are null-checked and hidden when their URL is empty, whereas the player cards
            // show an avatar placeholder instead.
            if (imageLogo != null) {
                String urlImage = fields.optString("image");
                if ((urlImage != null) && (!urlImage.equals(""))) {
                    ImageHelper.getImage(getActivity(), urlImage, imageLogo);
                } else {
                    imageLogo.setVisibility(View.GONE);
                }
            }

            if (flagLogo != null) {
                String urlLogo = fields.optString("logo");
                if ((urlLogo != null) && (!urlLogo.equals(""))) {
                    ImageHelper.getImage(getActivity(), urlLogo, flagLogo);
                } else {
                    flagLogo.setVisibility(View.GONE);
                }
            }

            // The info and body WebViews are used without null checks; each one is hidden when its
            // HTML is empty.
            String infoHtml = fields.optString("info");
            if (!infoHtml.equals("")) {
                teamInfo.loadDataWithBaseURL(null, infoHtml, "text/html", "utf-8", "");
            } else {
                teamInfo.setVisibility(View.GONE);
            }

            String bodyHtml = fields.optString("body");
            if (!bodyHtml.equals("")) {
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
        // No catch here, so an exception from binding propagates and skips
        // super.refreshFragment().
        this.findAndInitViews(myView);
        super.refreshFragment();
    }
}
