/*
 * Shows a period ranking, and in menu mode also a toggle to a list of recent winners.
 * findAndInitViews binds the views and branches on the "menu" argument. In menu mode it first
 * renders the period ranking cached in shared preferences, then requests the period ranking and
 * the last 20 entries from the API; each response is cached and passed to processJSONPuntos or
 * processJSONLast. Otherwise it hides the title and renders the "args" string directly. The two
 * parsers build the two adapters and set the two has-data flags, which the toggle's click handler
 * uses to pick what the single list view shows.
 */
package com.ralvirix.baseclient.v4.fragments;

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
import com.ralvirix.baseclient.v4.adapters.RankingListViewAdapterV2;
import com.ralvirix.baseclient.v4.adapters.RankingPorDiaListViewAdapter;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowRankingFragmentV2 extends BaseFragment
{
    private TextView  mRankingTV, mNoDataTV;
    private ListView  mUsersListView;
    private ImageView mNoDataImage;
    private View   myView;
    /**
     * Read from the "menu" argument, which newInstance does not set, so getBoolean gives false
     * unless the key is added to the arguments elsewhere. It is also passed to both adapters.
     */
    private boolean fromMenu;
    RankingListViewAdapterV2    mRankingLVAdapter;
    RankingPorDiaListViewAdapter mRankingPorDiaLVAdapter;
    boolean rankingPeriodHasData = false;
    boolean rankingLastHasData = false;
    /**
     * True while the period ranking is on screen; each toggle tap flips it.
     */
    boolean rankingDeHoy = true;

    /**
     * Only "args" is stored, so a fragment made here alone runs in non-menu mode.
     */
    public static ShowRankingFragmentV2 newInstance(String args1)
    {
        ShowRankingFragmentV2 f = new ShowRankingFragmentV2();
        Bundle args = new Bundle();
        args.putString("args", args1);
        f.setArguments(args);
        return f;
    }

    public String getFragmentTag()
    {
        return "fragmentRankingV2";
    }


    @Override public View onCreateView(LayoutInflater inflater,
                                              ViewGroup container,
                                              Bundle savedInstanceState)
    {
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

    /**
     * Builds the winners adapter from "users", or else from "rankings", passing the raw JSON text
     * to the adapter. It never touches the list view; that adapter is shown only through the
     * toggle.
     */
    protected void processJSONLast(String args)
    {
        Log.d("ranking", "args last = " + args);

        try {
            JSONObject argsJSON = new JSONObject(args);

            if (argsJSON.has("users"))
            {
                String usersListArr = argsJSON.getString("users");

                mRankingPorDiaLVAdapter
                        = new RankingPorDiaListViewAdapter(myView.getContext(),
                        usersListArr, fromMenu);
                rankingLastHasData = true;

            } else if (argsJSON.has("rankings"))
            {
                String rankingsListArr = argsJSON.getString("rankings");
                Log.d("rankings", rankingsListArr);
                // An empty "rankings" string leaves the adapter and rankingLastHasData exactly as
                // they were.
                if (rankingsListArr == null || rankingsListArr.length() == 0)
                {

                } else
                    {
                        mRankingPorDiaLVAdapter
                                = new RankingPorDiaListViewAdapter(myView.getContext(),
                                rankingsListArr, fromMenu);
                        rankingLastHasData = true;

                    }

            } else
            {
                // When neither key is present the adapter is cleared, but rankingLastHasData keeps
                // its earlier value.
                mRankingPorDiaLVAdapter = null;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * argsOld travels with the new data into the adapter. The cache and non-menu paths pass "",
     * while the network path passes the string that was cached before the response arrived.
     */
    protected void processJSONPuntos(String args,String argsOld)
    {
        Log.d("ranking","args="+args);
        if (args == null || args.length()==0)
        {
            mNoDataTV.setVisibility(View.VISIBLE);
            mNoDataImage.setVisibility(View.VISIBLE);
            mUsersListView.setVisibility(View.GONE);
        }
        else
            {
                try {
                    JSONObject argsJSON = new JSONObject(args);

                    if (argsJSON.has("users"))
                    {
                        Log.d("ranking","json has users");
                        String usersListArr = argsJSON.getString("users");

                        mRankingLVAdapter
                                = new RankingListViewAdapterV2(myView.getContext(),
                                usersListArr,argsOld, fromMenu);
                        rankingPeriodHasData = true;

                    } else if (argsJSON.has("ranking"))
                    {
                        String usersListArr = argsJSON.getString("ranking");

                        Log.d("ranking",usersListArr);
                        // Text of four characters or fewer counts as no data. For example "[]" (2)
                        // or "null" (4) shows the no-data views, and the early return leaves the
                        // adapter field and rankingPeriodHasData as they were.
                        if (usersListArr == null || usersListArr.length() <= 4)
                        {
                            mNoDataTV.setVisibility(View.VISIBLE);
                            mNoDataImage.setVisibility(View.VISIBLE);
                            mUsersListView.setVisibility(View.GONE);
                            return;

                        } else
                        {
                            mRankingLVAdapter
                                    = new RankingListViewAdapterV2(myView.getContext(),
                                    usersListArr, argsOld, fromMenu);
                            rankingPeriodHasData = true;
                        }

                    } else
                    {
                        // With neither "users" nor "ranking", the adapter is cleared, so the list
                        // is hidden below.
                        mRankingLVAdapter = null;
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (mUsersListView != null)
                {
                    // With an adapter, the no-data views are hidden again. This undoes an empty
                    // state shown earlier, for instance by an empty cached render followed by a
                    // network reply that has data.
                    if (mRankingLVAdapter != null)
                    {
                        mNoDataTV.setVisibility(View.GONE);
                        mNoDataImage.setVisibility(View.GONE);
                        mUsersListView.setVisibility(View.VISIBLE);
                        mUsersListView.setAdapter(mRankingLVAdapter);
                    } else
                        {
                            mUsersListView.setVisibility(View.GONE);
                        }
                }
            }

    }

    protected void findAndInitViews(View v)
    {
        // Applied to the title and no-data text. parseColor throws IllegalArgumentException on an
        // unparseable value, and onCreateView catches that and shows the error layout.
        int defColor     = Color.parseColor(AtcodeManager.bodyTextColor);

        mRankingTV    = (TextView)  v.findViewById(R.id.rankingText);
        mRankingTV.setVisibility(View.VISIBLE);

        mUsersListView    = (ListView)v.findViewById(R.id.listView);
        mUsersListView.setVisibility(View.VISIBLE);
        mNoDataTV     = (TextView)  v.findViewById(R.id.noDataText);
        mNoDataTV.setVisibility(View.GONE);
        mNoDataImage  = (ImageView) v.findViewById(R.id.noDataImage);
        mNoDataImage.setVisibility(View.GONE);

        mRankingTV.setTextColor(defColor);
        mNoDataTV.setTextColor(defColor);

        String args   = getArguments().getString("args");
        fromMenu = getArguments().getBoolean("menu");
        Log.d("ranking","fromMenu " + fromMenu);

        if (fromMenu)
        {
             final TextView rankingToggle = (TextView) v.findViewById(
                    R.id.rankingToggle);
            if (rankingToggle != null)
            {
                rankingToggle.setOnClickListener(new View.OnClickListener()
                {

                    // Each tap flips rankingDeHoy and swaps the list's adapter: from true the
                    // winners adapter is shown, and from false the period one. The matching
                    // has-data flag chooses between the list and the no-data views, so a tap
                    // before the "last" reply arrives shows no data.
                    @Override public void onClick(View v)
                    {
                        if (rankingDeHoy)
                        {
                            rankingDeHoy = false;

                            rankingToggle.setText("Ver ranking semanal");
                            if (mRankingTV != null)
                            {
                                mRankingTV.setText("Ganadores por semana");
                            }

                            if (rankingLastHasData)
                            {
                                mNoDataTV.setVisibility(View.GONE);
                                mNoDataImage.setVisibility(View.GONE);
                                mUsersListView.setVisibility(View.VISIBLE);
                                mUsersListView.setAdapter(mRankingPorDiaLVAdapter);
                            } else
                                {
                                    mNoDataTV.setVisibility(View.VISIBLE);
                                    mNoDataImage.setVisibility(View.VISIBLE);
                                    mUsersListView.setVisibility(View.GONE);
                                }
                        } else
                            {
                                rankingDeHoy = true;

                                rankingToggle.setText("Ver ganadores por semana");
                                if (mRankingTV != null)
                                {
                                    mRankingTV.setText("Ranking Semanal");
                                }

                                if (rankingPeriodHasData)
                                {
                                    mNoDataTV.setVisibility(View.GONE);
                                    mNoDataImage.setVisibility(View.GONE);
                                    mUsersListView.setVisibility(View.VISIBLE);
                                    mUsersListView.setAdapter(mRankingLVAdapter);
                                } else
                                    {
                                        mNoDataTV.setVisibility(View.VISIBLE);
                                        mNoDataImage.setVisibility(View.VISIBLE);
                                        mUsersListView.setVisibility(View.GONE);
                                    }
                            }
                    }
                });

            }

            // The period response cached under "RankingInfo" for the current atcode is rendered
            // straight away, before any reply, and it is skipped when nothing has been saved.
            final String argsOld = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "RankingInfo");

            if (argsOld != null){
                processJSONPuntos(argsOld,"");
            }
            // Replies arrive asynchronously and may come in either order. A successful period
            // reply overwrites the cache and is rendered with the earlier cached string as
            // argsOld, while failures are only logged.
            ApiCalls.get("atcodes/" + AtcodeManager.currentAtcode + "/ranking/period", null, new AsyncHttpClientIamat.AsyncHttpResponseHandler()
            {
                @Override public void onFailure(String responseBody, Throwable error)
                {
                    Log.d("error", "falla=" + error.toString());
                    super.onFailure(responseBody, error);
                }

                @Override public void onSuccess(String response)
                {

                    Log.d("ranking", "response " + response);

                    if (response != null) {
                        Utilities.saveStringToSharedPrefs(ShowRankingFragmentV2.this.getActivity(), AtcodeManager.currentAtcode, "RankingInfo", response);
                        processJSONPuntos(response,argsOld);
                    }
                    super.onSuccess(response);
                }
            });

            // A successful reply is cached under "RankingInfoLast" and only builds the winners
            // adapter; it appears when the toggle is used.
            ApiCalls.get("atcodes/" + AtcodeManager.currentAtcode + "/ranking/last/20", null, new AsyncHttpClientIamat.AsyncHttpResponseHandler()
            {
                @Override public void onFailure(String responseBody, Throwable error)
                {
                    Log.d("error", "falla=" + error.toString());
                    super.onFailure(responseBody, error);
                }

                @Override public void onSuccess(String response)
                {

                    Log.d("ranking", "response last " + response);

                    if (response != null) {
                        Utilities.saveStringToSharedPrefs(ShowRankingFragmentV2.this.getActivity(), AtcodeManager.currentAtcode, "RankingInfoLast", response);
                        processJSONLast(response);

                    }
                    super.onSuccess(response);


                }
            });


        }
        else
            {
                // Non-menu mode hides the title and its line, sends no requests, and renders the
                // argument string with an empty argsOld.
                LinearLayout title = (LinearLayout) v.findViewById(R.id.layoutTitle);
                LinearLayout titleLine = (LinearLayout) v.findViewById(
                        R.id.rankingTitleLine);
                title.setVisibility(View.GONE);
                titleLine.setVisibility(View.GONE);
                processJSONPuntos(args,"");
            }

    }



    @Override public void refreshFragment()
    {
        // Reruns all of findAndInitViews, so in menu mode both requests are sent again and a new
        // click listener replaces the toggle's old one.
        findAndInitViews(myView);
        super.refreshFragment();
    }
}
