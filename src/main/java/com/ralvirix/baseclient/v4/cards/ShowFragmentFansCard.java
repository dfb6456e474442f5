/*
 * Shows a fans card built from a JSON string handed to newInstance. It reads a header, two fan
 * counts and two team logos from the payload's "fields" object. It then finds the user's team,
 * either from a saved preference for the current atcode or by matching the user's team ids against
 * the atcode info's teams, and shows the OK marker beside whichever side has that team's id.
 * onCreateView keeps the inflated root in myView, and refreshFragment later binds against it again
 * from the same arguments.
 */
package com.ralvirix.baseclient.v4.cards;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragmentFansCard extends BaseFragment {

    /**
     * Root returned by onCreateView: the card layout, or the error layout if inflating or binding
     * threw; refreshFragment binds against whichever it holds.
     */
    private View        myView;

    public ShowFragmentFansCard() {
    }

    /**
     * Stores the raw JSON string in the arguments bundle under "args", and every bind reads it
     * back from there; a fragment built with the bare constructor has no arguments, and
     * getArguments() then returns null.
     */
    public static ShowFragmentFansCard newInstance(String args1) {

        ShowFragmentFansCard f = new ShowFragmentFansCard();
        Bundle args = new Bundle();
        args.putString("args", args1);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("sh_card", "onCreateView");
        // Any exception from inflating or binding, such as a NullPointerException from missing
        // arguments, swaps in the error layout. A JSONException is caught inside findAndInitViews,
        // so a malformed payload leaves the card partly filled instead.
        try {
            View rootView = null;
            rootView = inflater.inflate(R.layout.card_fans, container, false);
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

        // Read again on each bind, so a refresh shows the same payload that the fragment was
        // created with.
        String args = this.getArguments().getString("args");

        TextView txtHeader = (TextView)v.findViewById(R.id.txtHeader);
        TextView txtTeam1Qty = (TextView)v.findViewById(R.id.txtTeam1Qty);
        TextView txtTeam2Qty = (TextView)v.findViewById(R.id.txtTeam2Qty);
        ImageView imgTeam1Logo = (ImageView)v.findViewById(R.id.imgTeam1Logo);
        ImageView imgTeam2Logo = (ImageView)v.findViewById(R.id.imgTeam2Logo);
        ImageView imgTeam1LogoOK = (ImageView)v.findViewById(R.id.imgTeam1LogoOK);
        ImageView imgTeam2LogoOK = (ImageView)v.findViewById(R.id.imgTeam2LogoOK);

        // Steps run in order, and the first missing key throws and skips the rest. For example, a
        // missing "fansQty2" leaves the header and the first count set but no logos and no marker.
        try {
            JSONObject dataText = new JSONObject(args);

            JSONObject fields = dataText.getJSONObject("fields");

            txtHeader.setText(fields.getString("header"));
            // org.json's getInt also accepts a numeric string, so "12" and 12 both display as 12.
            txtTeam1Qty.setText(String.valueOf(fields.getInt("fansQty1")));
            txtTeam2Qty.setText(String.valueOf(fields.getInt("fansQty2")));

            // getString throws on a missing key rather than returning null; the empty check leaves
            // the layout's default image in place when the URL is blank.
            String url1 = fields.getString("logo1");
            if ((url1 != null) && (!url1.equals(""))){
                ImageHelper.getImage(getActivity(), url1, imgTeam1Logo);
            }

            String url2 = fields.getString("logo2");
            if ((url2 != null) && (!url2.equals(""))){
                ImageHelper.getImage(getActivity(), url2, imgTeam2Logo);
            }

            JSONObject userJSON = UserDataManager.getUserDataJson(getActivity());
            // optJSONArray returns null when "teams" is absent or not an array; findUserTeam
            // handles that case.
            JSONArray userTeams = userJSON.optJSONArray("teams");

            // Get the team with the current atcode
            JSONObject atcodeTeam = findUserTeam(userTeams);

            // Read after the team lookup, so a missing id skips only the marker step.
            String team1Id = fields.getString("team1Id");
            String team2Id = fields.getString("team2Id");

            // The user may have no team
            if (atcodeTeam != null) {
                // Team 1 is checked first, so it wins if both ids match. This code only ever makes
                // a marker visible; hiding it is left to the layout.
                if (team1Id.equals(atcodeTeam.optString("_id"))) {
                    imgTeam1LogoOK.setVisibility(View.VISIBLE);
                } else if (team2Id.equals(atcodeTeam.optString("_id"))){
                    imgTeam2LogoOK.setVisibility(View.VISIBLE);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Logs the payload whether or not parsing succeeded.
        Log.d("sh_card", "json2=" + args);
    }


    /**
     * A valid saved "userTeam" object for the current atcode is returned as is; if it fails to
     * parse, the search runs instead. The search walks the user's team ids in order and returns
     * the first atcode team whose "_id" matches. For example, user teams ["a","b"] against atcode
     * teams [{_id:"b"},{_id:"a"}] returns {_id:"a"}. Returns null when the user has no teams or
     * nothing matches.
     */
    private JSONObject findUserTeam(JSONArray teams) {
        String userTeamStr = Utilities.loadStringFromSharedPrefs(getActivity(),AtcodeManager.currentAtcode, "userTeam");
        if ((userTeamStr != null)&&(!userTeamStr.equals(""))) {
            try {
                return new JSONObject(userTeamStr);
            } catch (JSONException ex) {
                Log.e("findUserTeam", "userTeamStr " + userTeamStr, ex);
            }
        }

        // check the user has team
        if ((teams !=null)&&(teams.length() > 0)) {
            Log.d("menu.team", teams.toString());

            for (int j = 0; j < teams.length(); j++) {
                // find each user team in current atcode info
                JSONArray atcodeTeams = AtcodeManager.getAtcodeInfo(getActivity()).optJSONArray("teams");
                if (atcodeTeams != null) {
                    Log.d("menu.team.atcode", atcodeTeams.toString());

                    for (int i = 0; i < atcodeTeams.length(); i++) {
                        // optJSONObject returns null for entries that aren't objects, and those
                        // entries are skipped.
                        JSONObject object = atcodeTeams.optJSONObject(i);
                        if (object != null) {
                            if (object.optString("_id").equals(teams.optString(j))) {
                                return object;
                            }
                        }
                    }
                }
            }
        }
        else {
            Log.d("menu.team","team is null");
        }
        return null;
    }


    @Override
    public void refreshFragment() {
        // Unlike onCreateView, nothing here catches an exception from binding, so such an
        // exception also skips the base refresh.
        this.findAndInitViews(myView);
        super.refreshFragment();
    }

}
