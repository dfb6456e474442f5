/*
 * Gives a ViewPager one TeamFragment for each element of the teams array and passes the shared
 * selection listener to each. Elements that are not JSON objects get a text page reading "NO DATA"
 * instead. As a FragmentStatePagerAdapter, it can drop pages that are off screen and create them
 * again through getItem.
 */
package com.ralvirix.baseclient.v4.team;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.ralvirix.baseclient.v4.fragments.ShowTextFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamPagerAdapter extends FragmentStatePagerAdapter {

	JSONArray mTeams;
	Context mContext;
    TeamFragment.TeamSelectedListener mTeamSelectedListener;

	/**
	 * This constructor leaves the listener null until setTeamSelectedListener is called.
	 */
	public TeamPagerAdapter(Context context, FragmentManager fm, JSONArray teams) {
		super(fm);
		this.mTeams = teams;
        Log.d("teams.adapter.new","teams "+this.mTeams);
		this.mContext = context;
	}
    public TeamPagerAdapter(Context context, FragmentManager fm, JSONArray teams, TeamFragment.TeamSelectedListener mTeamSelectedListener) {
        super(fm);
        this.mTeams = teams;
        Log.d("teams.adapter.new","teams "+this.mTeams);
        this.mContext = context;
        this.mTeamSelectedListener = mTeamSelectedListener;
    }

	@Override
	public Fragment getItem(int position) {

        Fragment f;

        // optJSONObject returns null for an element that is not an object, which selects the
        // placeholder page.
        JSONObject actualTeam = this.mTeams.optJSONObject(position);
        Log.d("teams.adapter","teams "+this.mTeams);

		if (actualTeam!=null) {
            Log.d("teams.adapter","getitem"+position);
            TeamFragment teamFragment = new TeamFragment(actualTeam);
            teamFragment.setTeamSelectedListener(mTeamSelectedListener);

            f = teamFragment;
        }
		else
		{
			f = ShowTextFragment.newInstance("NO DATA");
		}
		return f;

	}

	@Override
	public int getCount() {
		// Counts every element, including those shown as the placeholder page.
		return this.mTeams.length();
	}

    /**
     * Only pages that getItem creates afterwards receive the new listener; existing pages keep the
     * listener they were given.
     */
    public void setTeamSelectedListener(TeamFragment.TeamSelectedListener teamSelectedListener) {
        Log.d("team.adapter.setlistener", "teamSelectedListener: "+(teamSelectedListener!=null));
        this.mTeamSelectedListener = teamSelectedListener;
    }
}
