/*
 * Searches one menu's recipes for the "search" argument, one page at a time. searchRecetas encodes
 * the query into a URL with the page number. getRecetas shows any cached copy, puts a spinner in
 * the list header and fetches the page. populateViews shows the no-results state, adds or removes
 * the "load more" footer from the "paginas" count, and replaces the adapter with that page's
 * array. actualPage is shared by the footer tap, populateViews and the failure handler.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShowFragmentRecetasSearch extends BaseFragment {

    private View myView;

    public RecetasListViewAdapter mAdapter;

    protected ListView mRecetasListView;

    final int perPage = 10;
    /**
     * The page number starts at 1. A footer tap increments it, and a failed request with no cached
     * copy decrements it.
     */
    int actualPage = 1;
    /**
     * mCustomHeaders is the list's header row, which holds the progress spinners and any
     * no-results text.
     */
    LinearLayout mCustomHeaders,mLayoutNoData;
    View loadMoreView;
    TextView mTextNodata;
    public static ShowFragmentRecetasSearch newInstance(String menu, String searchstr) {
        ShowFragmentRecetasSearch f = new ShowFragmentRecetasSearch();

        Bundle args = new Bundle();
        args.putString("menu", menu);
        args.putString("search", searchstr);
        f.setArguments(args);

        return f;
    }

    @Override
    public String getFragmentPageName() {
        return "";
    }
    /**
     * Each call adds another large spinner to the header.
     */
    private void addProgress(){
        ProgressBar pgb = new ProgressBar(getActivity(),null,android.R.attr.progressBarStyleLarge);
        mCustomHeaders.addView(pgb);
    }
    /**
     * Removes every child of the header, both spinners and no-results text.
     */
    private void hideProgress(){
        mCustomHeaders.removeAllViews();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            myView = inflater.inflate(R.layout.recetas_seccion, container, false);

            findAndInitViews(myView);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowTextFragment", e);
        }

        return myView;
    }
    private void addShowMore(){
        // Runs only while attached. Each footer tap moves to the next page and searches again with
        // the same search argument.
        if (isAdded()) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadMoreView = inflater.inflate(R.layout.youtube_more_list_item, mRecetasListView, false);
            loadMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actualPage++;
                    searchRecetas(getArguments().getString("search"), actualPage);
                }
            });
            mRecetasListView.addFooterView(loadMoreView);
            Log.d("ShowYoutubeListFragment", "more item added to footer");
        }
    }

    private void populateViews(String response){
        Log.d("search", "search =" + response);
        try {
            JSONArray recetasArr = new JSONArray(response);
            Log.d("search","size =" + recetasArr.length());
            Log.d("search","size2=" + recetasArr.length());
            // With an empty array, the no-results message appears as a toast, in the header and in
            // the no-data panel.
            if (recetasArr.length()==0){
                if (isAdded()) {
                    Toast.makeText(getActivity(), "No se han encontrado resultados", Toast.LENGTH_LONG).show();
                    TextView tv = new TextView(getActivity());
                    tv.setText("No se han encontrado resultados");
                    mCustomHeaders.addView(tv);
                    mTextNodata.setText("Sin recetas");
                    mLayoutNoData.setVisibility(View.VISIBLE);
                }
            } else {
                mLayoutNoData.setVisibility(View.GONE);
            }
            // The total page count comes from "paginas" on the first result. With an empty array
            // this throws JSONException, so the footer and adapter are left untouched. For
            // example, with paginas 3 the footer is added on page 1, and it is removed once page 3
            // loads.
            int total = recetasArr.getJSONObject(0).getInt("paginas");
            if (total>actualPage &&  mRecetasListView.getFooterViewsCount()==0){
                addShowMore();
            }
            if (total<=actualPage &&  mRecetasListView.getFooterViewsCount()>0){
                if (loadMoreView!=null)mRecetasListView.removeFooterView(loadMoreView);
            }
            // Both branches build an adapter from this page's results alone, so the list shows the
            // latest page rather than a running total.
            if (mAdapter==null) {
                if (isAdded()) {
                    mAdapter = new RecetasListViewAdapter(getActivity(), recetasArr, getArguments().getString("menu"));
                    mRecetasListView.setAdapter(mAdapter);
                }
            }else {
                mAdapter = new RecetasListViewAdapter(getActivity(), recetasArr, getArguments().getString("menu"));
                mRecetasListView.setAdapter(mAdapter);
            }

            if (mAdapter == null) {
                mRecetasListView.setVisibility(View.GONE);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void searchRecetas(String searchStr, int pagina){
        String menu = getArguments().getString("menu");
        // If there is no "menu" argument, no request is made and no spinner is added.
        if (menu!=null){
            String urlSearch;
            try {
                // URLEncoder turns spaces into "+", so these are rewritten as "%20". For example,
                // "pollo al horno" becomes "pollo%20al%20horno".
                urlSearch = URLEncoder.encode(searchStr, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                urlSearch = searchStr.replaceAll(" ","%20");
            }
            // For example, menu "faciles", search "sopa" and page 2 give RECETAS_URL +
            // "?menu=faciles&search=sopa&pagina=2". The same string is the cache key.
            String urlaux = MainActivity.RECETAS_URL + "?menu=" + menu + "&search=" + urlSearch + "&pagina=" + pagina;
            getRecetas(urlaux);
        }
    }

    private void getRecetas(String url){
        // The cache key includes the page number, so each page is cached separately.
        final String urlCached = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url);
        // A spinner is added for every request and removed when the request finishes.
        addProgress();
        if (urlCached != null) {
            populateViews(urlCached);
        }
        final String finalUrl = url;

        ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // The response is cached and shown before the header is cleared.
                Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, finalUrl,response);
                populateViews(response);
                hideProgress();

            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
                // A page that was never shown is requested again on the next tap.
                if (urlCached == null && actualPage > 1) actualPage--;
                // The page counter is adjusted first, even if the fragment has already been
                // detached.
                if (!isAdded()) return;
                hideProgress();
                Toast.makeText(getActivity(), "No se han podido cargar las recetas", Toast.LENGTH_LONG).show();
            }
        });
    }


    protected void findAndInitViews(View v) {
        // The header is added before populateViews sets any adapter.
        mCustomHeaders = new LinearLayout(getActivity());
        mCustomHeaders.setOrientation(LinearLayout.VERTICAL);
        mRecetasListView= (ListView)myView.findViewById(R.id.recetas_list);
        mRecetasListView.addHeaderView(mCustomHeaders);

        mTextNodata = (TextView) v.findViewById(R.id.txt_no_data);
        mLayoutNoData = (LinearLayout) v.findViewById(R.id.layout_no_data);
        // The no-data panel stays hidden until a search returns an empty array.
        mLayoutNoData.setVisibility(View.GONE);
        // Each new fragment starts its search at page 1.
        searchRecetas(getArguments().getString("search"), 1);

    }

    public String getFragmentTag() {
        return "ShowRecetasSearch";
    }
}
