/*
 * Shows an RSS feed as a list, filling it at once from a cached copy if one exists and then
 * fetching the feed again in the background. The feed URL and section name come from the arguments
 * set by newInstance. findAndInitViews reads them, fills the list from the RssReader cache and
 * starts a GetRssFeed task. The task's result either creates the adapter or hands the new items to
 * the existing one. refreshFragment repeats the whole sequence on the same view, with a new
 * RssReader and a new task each time.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.RssListViewAdapter;

import java.util.ArrayList;

public class ShowRssFeedFragment extends BaseFragment {

    private ListView mList;
    protected String textToShow;
    RssListViewAdapter adapter;
    RssReader rssReader;
    String mSectionName = "";
    ProgressBar mProgressBar;
    TextView mProgressText;
    private View myView;

    /**
     * The "args" key holds the feed URL, and "sectionName" is passed on to the list adapter.
     */
    public static ShowRssFeedFragment newInstance(String args1, String sectionName) {
        ShowRssFeedFragment f = new ShowRssFeedFragment();
        Bundle args = new Bundle();
        args.putString("args", args1);
        args.putString("sectionName", sectionName);
        f.setArguments(args);
        return f;
    }

    public String getFragmentTag() {
        return "fragmentRSSFeed";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        // On any exception the error layout is shown and kept as myView, so a refresh then runs on
        // that layout.
        try {
            view = inflater.inflate(R.layout.fragment_show_rss, container, false);
            myView = view;
            findAndInitViews(view);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            view = myView;
            Log.e("CreateViewError", "ShowTextFragment", e);
        }
        return view;

    }

    @Override
    public String getFragmentPageName() {
        return "RSS-" + mTitle;
    }

    protected void findAndInitViews(View v) {
        final String url = getArguments().getString("args");
        mSectionName = getArguments().getString("sectionName");
        Log.d("rss", "url=" + url);

        mList = (ListView) v.findViewById(R.id.rss_listview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.rss_progress_bar);
        mProgressText = (TextView) v.findViewById(R.id.rss_progress_text);

        // The progress views appear even when the cache fills the list, and stay until the
        // background task finishes.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.VISIBLE);


        rssReader = new RssReader(url);
        // A null result means nothing is cached. Cached text goes through the same parseRss as
        // fresh data, so both paths produce the same item type.
        String savedRss = rssReader.getCachedItems(getActivity());
        if (savedRss != null) {
            Log.d("rss.get", "items de cache");
            ArrayList<RssReader.RssItem> rssItems = rssReader.parseRss(savedRss);
            adapter = new RssListViewAdapter((MainActivity) getActivity(), rssItems, mSectionName);
            mList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // A new task starts on every call, including each refresh.
        GetRssFeed getFeed = new GetRssFeed();
        getFeed.execute(url);



    }

    @Override
    public void refreshFragment() {

        try {
            // Errors during a refresh are logged, and super.refreshFragment still runs.
            findAndInitViews(myView);
        } catch (Exception e) {
            Log.e("RefreshError", "ShowRssFeedFragment", e);
        }
        super.refreshFragment();
    }

    /**
     * Parses the feed off the main thread; onPostExecute then updates the views on the main
     * thread.
     */
    private class GetRssFeed extends AsyncTask<String, Void, ArrayList<RssReader.RssItem>> {


        @Override
        protected ArrayList<RssReader.RssItem> doInBackground(String... params) {
            // Stays null when parsing throws, and onPostExecute treats null as a failed update.
            ArrayList<RssReader.RssItem> list = null;
            try {
                Log.d("rss.get", "parsing");
                list = rssReader.parseRss(getActivity());
            } catch (Exception e) {
                Log.e("rss", "parse rss", e);
            }
            return list;

        }




        @Override
        protected void onPostExecute(ArrayList<RssReader.RssItem> itemList) {
            mProgressBar.setVisibility(View.GONE);
            Log.d("rss", "progress gone");
            // With no list, the failure message is shown in the progress text, and any cached
            // items already in the list remain.
            if (itemList != null) {
                mProgressText.setVisibility(View.GONE);
                // The adapter is missing only when no cache was shown, so it is created here;
                // otherwise the fresh items go to the existing adapter through setRssNewItems.
                if (mList.getAdapter() == null) {
                    Log.d("rss", "adapter null " + itemList.size());
                    adapter = new RssListViewAdapter((MainActivity)getActivity(), itemList, mSectionName);
                    mList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else {

                    Log.d("rss", "adapter exists " + itemList.size());

                    adapter.setRssNewItems(itemList);
                }
                Log.d("rss", "updated");
            } else {
                Log.e("rss", "no encuentra feeds");
                mProgressText.setVisibility(View.VISIBLE);
                mProgressText.setText("Fallo actualizacion. Verifique su conexi\u00f3n");
            }


        }
    }

}
