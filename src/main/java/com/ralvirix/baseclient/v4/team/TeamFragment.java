/*
 * Shows one team's name, connected count and logo, and reports a tap on the logo to a listener.
 * The team comes in through the constructor and the listener through setTeamSelectedListener.
 * TeamPagerAdapter sets both before the view is created. Neither is kept in the arguments bundle.
 * A fragment built with the empty constructor therefore has a null team, leaves its views unfilled
 * and attaches no tap handler.
 */
package com.ralvirix.baseclient.v4.team;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;

import org.json.JSONObject;

public class TeamFragment extends Fragment {

    /**
     * Only the JSONObject overload is called in this code.
     */
    public interface TeamSelectedListener{
        void onTeamSelected(JSONObject team);
        void onTeamSelected(JSONClasses.TeamItem team);
    }

     JSONObject mTeam;
     private TeamSelectedListener mTeamSelectedListener;

    public TeamFragment(JSONObject team){
        this.mTeam = team;
    }
    public TeamFragment(){
    }

    /**
     * The click handler reads this field at tap time, so a listener set after the view exists
     * still takes effect.
     */
    public void setTeamSelectedListener(TeamSelectedListener listener){
        Log.d("team.set.listener", "listener: " + (listener != null));
        mTeamSelectedListener = listener;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.team_fragment, container, false);
            findAndInitViews(v);
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowRankingFragment", e);
        }
        return v;
    }

    private void findAndInitViews(View v) {

        // Errors here are only logged, so the inflated layout is still returned, possibly only
        // partly filled.
        try{
            final ImageView teamLogo = (ImageView) v
                    .findViewById(R.id.teamLogo);

            TextView teamName = (TextView) v.findViewById(R.id.teamName);

            TextView teamAmount = (TextView) v.findViewById(R.id.teamAmount);
            String name = "";
            int amount = 0;
            if (mTeam!=null){

                // optString and optInt give an empty string and 0 when the keys are missing, so
                // the text shows "0" followed by the connected label.
                name = mTeam.optString("name");
                Log.d("team.adapter.name", name);
                amount = mTeam.optInt("amount");
                teamName.setText(name.toUpperCase());
                teamAmount.setText(amount+" "+getString(R.string.team_fragment_conectados));
                JSONObject logo = mTeam.optJSONObject("logo");
                if (logo!=null){
                    // The logo is loaded into teamLogo with the large team placeholder, and
                    // "small" is passed as the size key.
                    ImageHelper.loadBaseImage(
                            getActivity(),
                            logo,
                            teamLogo,
                            getResources().getDrawable(
                                    R.drawable.placeholder_teamlogo_big),
                            "small");
                }

                JSONObject cover = mTeam.optJSONObject("cover");
                if (cover!=null){
                    ImageHelper.loadBaseImage(
                            getActivity(),
                            cover,
                            null,
                            getResources().getDrawable(
                                    R.drawable.placeholder_teamlogo_big),
                            "small");
                }
                // The tap handler is attached only when a team is present; with no listener set, a
                // tap is just logged.
                teamLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("team.selected", mTeam.toString());
                        Log.d("team.selected", "mTeamSelectedListener " + (mTeamSelectedListener != null));
                        if (mTeamSelectedListener!=null)
                            mTeamSelectedListener.onTeamSelected(mTeam);
                    }
                });


            }
        }catch (Exception e){
            Log.e("TeamFragment", "findAndInitViews", e);
        }
    }
}
