/*
 * Lets the user page through the teams found in the atcode info and passes a tapped team to a
 * listener. findAndInitViews reads the "teams" array and gives it, together with the listener, to
 * a TeamPagerAdapter, which hands the listener to each page. Next and previous arrows move the
 * pager by one page, and the page-change callback shows or hides them from the selected position.
 */
package com.ralvirix.baseclient.v4.team;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseTeamFragment extends Fragment {

    /**
     * Passed on to the adapter and from there to each TeamFragment; it stays null when the empty
     * constructor is used.
     */
    TeamFragment.TeamSelectedListener mTeamSelectedListener;

    private ViewPager mPager;

    private JSONArray mTeams;

    View mView;

    /**
     * The listener is kept only in a field, not in the arguments bundle, so a fragment the system
     * recreates through the empty constructor has no listener.
     */
    public ChooseTeamFragment(TeamFragment.TeamSelectedListener teamSelectedListener){
        this.mTeamSelectedListener = teamSelectedListener;
    }

    /**
     * Empty constructor used when the system recreates the fragment.
     */
    public ChooseTeamFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("chooseteam","create");

        // Any exception during setup, such as a missing view id, replaces the layout with the
        // error layout.
        try {
            mView = inflater.inflate(R.layout.fragment_choose_team, container,
                    false);
            findAndInitViews(mView);
            Log.d("chooseteam", "teams "+this.mTeams);

        } catch (Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container,
                    false);
            Log.e("CreateViewError", "ShowAboutFragment", e);
        }
        return mView;

    }

    private void findAndInitViews(View root) {
        this.mPager = (ViewPager) mView.findViewById(R.id.team_pager);
        JSONObject atcode_info = AtcodeManager.getAtcodeInfo(getActivity());
        // A missing "teams" key or a non-array value leaves mTeams null and the pager without an
        // adapter.
        if (atcode_info.has("teams")) {
            this.mTeams = atcode_info.optJSONArray("teams");
            if (this.mTeams != null) {
                Log.d("teams.choose.pager.adapter","ok "+this.mTeams);
                TeamPagerAdapter mTeamAdapter = new TeamPagerAdapter(getActivity(),
                        getChildFragmentManager(), mTeams, mTeamSelectedListener);
                mPager.setAdapter(mTeamAdapter);
            }
        }
        final ImageView btnNext  = (ImageView) root.findViewById(R.id.btn_next_team);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = mPager.getCurrentItem();
                // Moves forward by one page with smooth scrolling, but only once teams have been
                // loaded.
                if (mTeams!=null && current<mTeams.length()) mPager.setCurrentItem(++current,true);
            }
        });
        final ImageView btnPrevious = (ImageView) root.findViewById(R.id.btn_previous_team);
        // Hidden at first because the pager starts at position 0; onPageSelected shows it later.
        btnPrevious.setVisibility(View.GONE);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = mPager.getCurrentItem();
                if (current>0) mPager.setCurrentItem(--current,true);
            }
        });
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With 3 teams, position 0 hides the previous arrow and shows the next arrow;
                // position 2 shows the previous arrow and hides the next arrow.
                if (position>0) btnPrevious.setVisibility(View.VISIBLE);
                else btnPrevious.setVisibility(View.GONE);
                if (position<mTeams.length()-1) btnNext.setVisibility(View.VISIBLE);
                else btnNext.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
