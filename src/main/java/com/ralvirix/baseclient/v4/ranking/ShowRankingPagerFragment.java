/*
 * Builds a ranking screen whose tabs come from a JSON "types" array passed in the fragment
 * arguments. onCreateView inflates the layout, tints the text views with the body text color from
 * AtcodeManager, reads the array through getParameters and hands it to a RankingPagerAdapter
 * backed by the child fragment manager. It then calls ShowData to reveal the pager and hide the
 * no-data views.
 */
package com.ralvirix.baseclient.v4.ranking;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRankingPagerFragment extends BaseFragment {
    private TextView mRankingTV;
    private ImageView mNoDataImage;
    private TextView mNoDataTV;
    protected ViewPager mPager;

    @Override
    public String getFragmentPageName() {
        return "ranking";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_show_ranking_pager, container, false);
        // Color.parseColor throws IllegalArgumentException when the configured string is not a
        // recognizable color, so view creation fails on such a value.
        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
        mRankingTV = (TextView) v.findViewById(R.id.rankingText);
        mNoDataTV = (TextView) v.findViewById(R.id.noDataText);
        mNoDataImage = (ImageView) v.findViewById(R.id.noDataImage);
        mRankingTV.setTextColor(defColor);
        mNoDataTV.setTextColor(defColor);

        JSONArray rankingsArray = getParameters();

        // The child fragment manager keeps the page fragments nested under this fragment's
        // lifecycle.
        RankingPagerAdapter adapter = new RankingPagerAdapter(getChildFragmentManager(),
                getActivity(),
                rankingsArray);
        mPager = (ViewPager) v.findViewById(R.id.rankingPager);
        mPager.setAdapter(adapter);
        // All three callbacks are empty, so page changes trigger no extra work here.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // This call must come after mPager is assigned above, because ShowData changes its
        // visibility.
        ShowData();
        return v;
    }

    /**
     * This retrieves information from fragment holding all information passed
     * using <code>fragment.setArguments(Bundle)</code>.
     *
     * @return the "types" array from the "parameters" argument, or an empty array
     */
    private JSONArray getParameters() {
        JSONArray array;
        Bundle args = getArguments();
        // With no arguments or no "parameters" key the result is an empty array, so the adapter
        // receives zero types.
        if (args == null || !args.containsKey("parameters")) {
            array = new JSONArray();
        }
        else  {
            String parameters = args.getString("parameters");
            // A null or empty string falls back to a single default "General" type, so the pager
            // still shows one tab.
            if (parameters == null || parameters.equals("")) {
                parameters = "{ \"types\" : [ { \"name\" : \"General\", \"type\" : \"normal\", \"route\" : \"period\" } ] }";
            }
            try {
                JSONObject params = new JSONObject(parameters);
                // optJSONArray returns null when "types" is missing or is not an array, and in
                // that case this method returns null rather than an array.
                array = params.optJSONArray("types");
            } catch (JSONException e) {
                // Malformed JSON is logged together with the raw string and replaced by an empty
                // array.
                Log.e("ranking", "pager.parameters."+parameters, e);
                array = new JSONArray();
            }
        }
        return array;
    }

    /**
     * Shows the list and hides the other
     * views.
     */
    private void ShowData() {
        // Nothing in this class shows the no-data text or image, so after creation the pager is
        // always the visible content.
        mRankingTV.setVisibility(View.VISIBLE);
        mNoDataTV.setVisibility(View.GONE);
        mNoDataImage.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
    }

    public String getFragmentTag() {
        return "rankingPagerFragmentTag";
    }
}
