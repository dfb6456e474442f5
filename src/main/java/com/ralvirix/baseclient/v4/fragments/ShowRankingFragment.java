/*
 * Shows a ranking screen built from a JSON string handed in when the fragment is created.
 * findAndInitViews reads the fragment's "data", "atcode" and "time" arguments, binds the views,
 * formats the time and passes the JSON to processJSONPuntos. That method fills the list from the
 * "users" array through RankingInteractivoAdapter, and builds a separate row for the current user
 * from the "me" object inside the meRanking container. onCreateView runs this on a fresh view, and
 * refreshFragment runs it again on the same view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.RankingInteractivoAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRankingFragment extends BaseFragment
{
    /**
     * Atcode read from the arguments; it is handed to the list adapter together with the ranking
     * type.
     */
    private String    mAtcode;
    private TextView  mRankingTV, mNoDataTV;
    private ListView  mUsersListView;
    private ImageView mNoDataImage;
    private View   myView;
    private TextView mTime;
    /**
     * Set only when the JSON has "users", so a refresh whose JSON lacks that key keeps the adapter
     * from the earlier pass.
     */
    RankingInteractivoAdapter mRankingLVAdapter;
    private View mMeRankingItem;
    boolean rankingPeriodHasData = false;

    /**
     * The Bundle keys written here are the ones findAndInitViews reads back; time is a long that
     * goes to Utilities.prettyDate.
     */
    public static ShowRankingFragment newInstance(String data, String atcode,long time)
    {
        ShowRankingFragment f = new ShowRankingFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putString("atcode", atcode);
        args.putLong("time", time);
        f.setArguments(args);
        return f;
    }

    public String getFragmentTag()
    {
        return "fragmentRanking";
    }


    @Override public View onCreateView(LayoutInflater inflater,
                                              ViewGroup container,
                                              Bundle savedInstanceState)
    {
        // Any exception thrown while inflating or binding, including from processJSONPuntos
        // outside its own catches, swaps in the error layout, so a view is still returned.
        try
        {
            myView  = inflater.inflate(R.layout.fragment_show_ranking,container, false);
            findAndInitViews(myView);
        }
        catch(Exception e)
        {
            myView  = inflater.inflate(R.layout.fragment_show_error,container, false);
            Log.e("CreateViewError","ShowRankingFragment",e);
        }

        return myView;
    }

    @Override public String getFragmentPageName()
    {
        return "rankingPage";
    }

    protected void processJSONPuntos(String args)
    {
        Log.d("ranking","args="+args);
        // Null or empty data shows the no-data text and image and hides the list, and nothing is
        // parsed.
        if (args == null || args.length()==0)
        {
            mNoDataTV.setVisibility(View.VISIBLE);
            mNoDataImage.setVisibility(View.VISIBLE);
            mUsersListView.setVisibility(View.GONE);
        }
        else
        {
            try
            {
                JSONObject argsJSON = new JSONObject(args);
                if (argsJSON.has("users"))
                {

                    Log.d("ranking","json has users");
                    // optJSONArray yields null when "users" is not an array, and optString gives
                    // "" when "type" is absent; both values go straight to the adapter.
                    JSONArray usersListArr = argsJSON.optJSONArray("users");
                    mRankingLVAdapter = new RankingInteractivoAdapter(
                            getActivity(), usersListArr,this.mAtcode,argsJSON.optString("type"));
                    rankingPeriodHasData = true;
                }

                // The container is looked up on myView, so a view inflated from the ranking layout
                // must already be held.
                LinearLayout meRanking  =  (LinearLayout)myView.findViewById(R.id.meRanking);
                if (argsJSON.has("me"))
                {
                    // This inner catch keeps a malformed "me" block from aborting the method, so
                    // the list is still bound below; the error is only logged.
                    try
                    {
                        meRanking.setVisibility(View.VISIBLE);
                        JSONObject meJSON = argsJSON.getJSONObject("me");
                        Log.d("ranking", meJSON.toString());

                        JSONObject meData = meJSON.getJSONObject("data");
                        // A "me" object whose data has no "name" hides the whole row.
                        if (!meData.has("name")) meRanking.setVisibility(View.GONE);
                        else {


                            LayoutInflater inflater = (LayoutInflater) getActivity()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated without attaching, so the row joins the container only
                            // through addView below.
                            View meRankingItem
                                    = inflater.inflate(R.layout.ranking_item_me, (ViewGroup) meRanking, false);


                            TextView txtUserName  = (TextView)meRankingItem.findViewById(R.id.userName);
                            TextView txtPosition  = (TextView)meRankingItem.findViewById(R.id.puesto);
                            ImageView  imgFoto    = (ImageView)meRankingItem.findViewById(R.id.image);
                            TextView   txtPuntos  = (TextView)meRankingItem.findViewById(R.id.puntos);

                            txtUserName.setText(meData.getString("name"));
                            if (meData.has("photo_url"))
                            {
                                String photoURL = meData.getString("photo_url");
                                ImageHelper.getImage(myView.getContext(), photoURL, imgFoto, R.drawable.placeholder);

                            }
                            if (meJSON.has("position")){
                            String position  = meJSON.getString("position");

                            // The position "-1" is shown as blank spaces: "3" displays "3", "-1"
                            // displays "  ".
                            if (!position.equals("-1")) {
                               txtPosition.setText(position);
                            }else {
                                txtPosition.setText("  ");
                            }

                            }

                            if (meJSON.has("points")) {
                                String points    = meJSON.getString("points");
                                // The points text is followed directly by the _puntos string
                                // resource, so "120" becomes "120" plus that suffix.
                                txtPuntos.setText(points+myView.getContext()
                                        .getString(R.string._puntos));
                            }else {
                                txtPuntos.setVisibility(View.GONE);
                            }

                            // refreshFragment runs this again on the same view, so the row added
                            // by an earlier pass is removed before the new one is appended.
                            if (mMeRankingItem != null) meRanking.removeView(mMeRankingItem);
                            mMeRankingItem = meRankingItem;
                            meRanking.addView(meRankingItem);

                        }
                    }
                    catch(Exception ex)
                    {
                        Log.e("Ranking","me",ex);
                    }
                }else  {
                    meRanking.setVisibility(View.GONE);
                }


            } catch (JSONException e)
            {
                // A parse failure is only printed; the list step below still runs with whatever
                // adapter the field holds.
                e.printStackTrace();
            }

            if ( mUsersListView != null)
            {
                if ( mRankingLVAdapter != null)
                {
                    mUsersListView.setAdapter(mRankingLVAdapter);
                    // The list's height is set from its children once the adapter is in place.
                    Utilities.setListViewHeightBasedOnChildren(mUsersListView);
                }
                else
                {
                    // Without an adapter the list is hidden, and the no-data views stay as
                    // findAndInitViews left them.
                    mUsersListView.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void findAndInitViews(View v)
    {
        Color.parseColor(AtcodeManager.bodyTextColor);

        mRankingTV    = (TextView)  v.findViewById(R.id.rankingText);
        mRankingTV.setVisibility(View.VISIBLE);

        mUsersListView    = (ListView)v.findViewById(R.id.listView);
        mUsersListView.setVisibility(View.VISIBLE);
        mNoDataTV     = (TextView)  v.findViewById(R.id.noDataText);
        mNoDataTV.setVisibility(View.GONE);
        mNoDataImage  = (ImageView) v.findViewById(R.id.noDataImage);
        mNoDataImage.setVisibility(View.GONE);
        mTime = (TextView) v.findViewById(R.id.rankingTime);

        String data   = getArguments().getString("data");
        this.mAtcode  = getArguments().getString("atcode");

        // A failure while formatting the time is logged and does not stop the data from being
        // processed.
        try {
            Long time = getArguments().getLong("time");
            String preetyTime = Utilities.prettyDate(time, getActivity());
            mTime.setText(preetyTime);
        }catch (Exception e){
            Log.e("ranking", "error en time", e);
        }
        processJSONPuntos(data);
    }

    @Override public void refreshFragment()
    {
        // Rebinding is skipped when myView has no R.id.listView child, which keeps
        // findAndInitViews from working on a view that lacks the ranking widgets.
        if (myView.findViewById(R.id.listView) != null) findAndInitViews(myView);
        super.refreshFragment();
    }
}
