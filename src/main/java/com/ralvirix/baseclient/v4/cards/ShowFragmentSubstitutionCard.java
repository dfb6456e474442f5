/*
 * Shows a substitution card with two player panels, filled from the "first" and "second" objects
 * of the payload's "fields". Each panel gets an action image, a player photo, number, team, name,
 * position and an HTML body. The "first" panel checks each view for null, so a layout may leave
 * any of them out; the "second" panel uses its views without checks. onCreateView keeps the root
 * in myView, and refreshFragment binds again only when that root contains the second panel's body
 * view.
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

public class ShowFragmentSubstitutionCard extends BaseFragment {

    /**
     * Either the substitution layout or the error layout.
     */
    private View    myView;

    /**
     * Stores the payload under "args"; findAndInitViews reads it back on each bind.
     */
    public static ShowFragmentSubstitutionCard newInstance(String args1) {
        ShowFragmentSubstitutionCard f = new ShowFragmentSubstitutionCard();
        Bundle args = new Bundle();
        args.putString("args", args1);
        f.setArguments(args);
        Log.d("sh_card","newInstance");

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("sh_card","onCreateView");
        // Also catches a NullPointerException when the "second" panel's views are missing from the
        // layout, since that panel has no null checks.
        try {
            View rootView = null;
            rootView = inflater.inflate(R.layout.card_substitution, container, false);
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

        // The same stored string on every bind.
        String args = this.getArguments().getString("args");

        ImageView enterImage = (ImageView)v.findViewById(R.id.enter_image);
        ImageView enteringPlayer = (ImageView)v.findViewById(R.id.entering_player);

        TextView enteringNumber = (TextView) v.findViewById(R.id.entering_number);
        TextView enteringName = (TextView) v.findViewById(R.id.entering_name);
        TextView enteringTeam = (TextView) v.findViewById(R.id.entering_team);
        TextView enteringPosition = (TextView) v.findViewById(R.id.entering_position);

        WebView enteringCard = (WebView) v.findViewById(R.id.entering_card_body);

        ImageView leavingImage = (ImageView)v.findViewById(R.id.leaving_image);
        ImageView leavingPlayer = (ImageView)v.findViewById(R.id.leaving_player);

        TextView leavingNumber = (TextView) v.findViewById(R.id.leaving_number);
        TextView leavingName = (TextView) v.findViewById(R.id.leaving_name);
        TextView leavingTeam = (TextView) v.findViewById(R.id.leaving_team);
        TextView leavingPosition = (TextView) v.findViewById(R.id.leaving_position);

        WebView leavingCard = (WebView) v.findViewById(R.id.leaving_card_body);

        // One try covers both panels, so a missing key in "first" throws before "second" is read
        // and leaves the second panel untouched.
        try {

            JSONObject dataText = new JSONObject(args);
            JSONObject fields = dataText.getJSONObject("fields");

            // Every key in both objects is read with getString or getJSONObject, including "body",
            // so each one is required.
            JSONObject enteringJSON = fields.getJSONObject("first");
            String enteringActionURL = enteringJSON.getString("action");

            // Null checks let the layout leave out any view in this panel without failing the
            // bind.
            if (enterImage != null) {
                if ((enteringActionURL != null) && (!enteringActionURL.equals(""))) {
                    ImageHelper.getImage(getActivity(), enteringActionURL, enterImage);
                } else {
                    // An empty URL shows the anonymous avatar instead of the layout's default
                    // image.
                    enterImage.setImageResource(R.drawable.avatar_usuario_anonimo);
                }
            }

            String enteringPlayerURL = enteringJSON.getString("player");
            if (enteringPlayer != null) {
                if ((enteringPlayerURL != null) && (!enteringPlayerURL.equals(""))) {
                    ImageHelper.getImage(getActivity(), enteringPlayerURL, enteringPlayer);
                } else {
                    enteringPlayer.setImageResource(R.drawable.avatar_usuario_anonimo);
                }
            }

            if (enteringNumber != null) {
                enteringNumber.setText(enteringJSON.getString("number"));
            }

            if (enteringTeam != null) {
                enteringTeam.setText(enteringJSON.getString("team"));
            }

            if (enteringName != null) {
                enteringName.setText(enteringJSON.getString("name"));
            }

            if (enteringPosition != null) {
                enteringPosition.setText(enteringJSON.getString("position"));
            }

            if (enteringCard != null) {
                // "body" is read only when its WebView exists, so without that view a missing
                // "body" does not throw.
                String enteringBodyHtml = enteringJSON.getString("body");
                if (!enteringBodyHtml.equals("")) {
                    enteringCard.loadDataWithBaseURL(null, enteringBodyHtml, "text/html", "utf-8", "");
                } else {
                    enteringCard.setVisibility(View.GONE);
                }
            }


            // No null checks follow, and a missing view here throws a NullPointerException that
            // escapes this method, unlike a JSONException.
            JSONObject leavingJSON = fields.getJSONObject("second");
            String leavingURL = leavingJSON.getString("action");
            if ((leavingURL != null) && (!leavingURL.equals(""))){
                ImageHelper.getImage(getActivity(), leavingURL, leavingImage);
            } else {
                leavingImage.setImageResource(R.drawable.avatar_usuario_anonimo);
            }

            String leavingPlayerURL = leavingJSON.getString("player");
            if ((leavingPlayerURL != null) && (!leavingPlayerURL.equals(""))){
                ImageHelper.getImage(getActivity(), leavingPlayerURL, leavingPlayer);
            } else {
                leavingPlayer.setImageResource(R.drawable.avatar_usuario_anonimo);
            }

            // Four required keys; if one is missing the method stops before the body is set.
            leavingNumber.setText(leavingJSON.getString("number"));
            leavingTeam.setText(leavingJSON.getString("team"));
            leavingName.setText(leavingJSON.getString("name"));
            leavingPosition.setText(leavingJSON.getString("position"));

            // Required here, whereas other cards use optString for the body; an empty string hides
            // the WebView.
            String leavingBodyHtml = leavingJSON.getString("body");
            if (!leavingBodyHtml.equals("")) {
                leavingCard.loadDataWithBaseURL(null, leavingBodyHtml, "text/html", "utf-8", "");
            } else {
                leavingCard.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("sh_card", "json2=" + args);
    }


    @Override
    public void refreshFragment() {
        // Rebinds both sides from the stored arguments, when the card layout is shown, before the
        // base refresh.
        if (myView.findViewById(R.id.leaving_card_body) != null) {
            // myView must already be set by onCreateView, because the check above reads it without
            // a null guard.
            this.findAndInitViews(myView);
        }
        super.refreshFragment();
    }

}
