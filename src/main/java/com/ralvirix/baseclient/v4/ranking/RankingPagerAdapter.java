/*
 * Supplies the pages of a swipeable ranking pager, one per element of a JSON array of ranking
 * descriptors. For each page, getItem reads "type", "route" and "atcode" and creates a friends
 * fragment when the type is "social", or a general ranking fragment for any other type.
 * getPageTitle takes the tab text from the same element's "name".
 */
package com.ralvirix.baseclient.v4.ranking;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The state pager base creates page fragments on demand through getItem, so fragments are built
 * lazily per position.
 */
public class RankingPagerAdapter extends FragmentStatePagerAdapter {
    Context mContext;
    JSONArray mRankingsArray;

    public RankingPagerAdapter(FragmentManager fm, Context context, JSONArray rankingsArray) {
        super(fm);
        mContext = context;
        mRankingsArray = rankingsArray;
    }


    @Override
    public Fragment getItem(int i) {
        BaseFragment fragment = null;
        // optJSONObject yields null when the element is not an object, and that case falls to the
        // general "period" ranking of the current atcode.
        JSONObject ranking = mRankingsArray.optJSONObject(i);
        if(ranking != null) {
            String type = ranking.optString("type");
            String route = ranking.optString("route");
            String atcode = ranking.optString("atcode");

            //Ranking for this app
            if (atcode.equals("")) {
                atcode = AtcodeManager.currentAtcode;
            }

            // Only "social" selects the friends page; a missing or unknown type, read as "",
            // selects the general page.
            if (type.equals("social")) {
                //create the friends fragment
                fragment = new ShowRankingFriendsFragment(atcode, route);
            } else {
                //create the general fragment
                fragment = new ShowRankingGeneralFragment(true, atcode, route);
            }
        }else {
            fragment = new ShowRankingGeneralFragment(true, AtcodeManager.currentAtcode, "period");
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mRankingsArray.length();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        JSONObject ranking = mRankingsArray.optJSONObject(position);
        if(ranking != null) {
            // A name-less descriptor yields an empty title rather than the "General" fallback,
            // which applies only to non-object elements.
            return ranking.optString("name");
        }

        return "General";
    }
}
