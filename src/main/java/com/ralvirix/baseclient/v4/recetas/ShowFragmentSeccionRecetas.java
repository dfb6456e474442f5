/*
 * Shows a paged list of recipes for the menu and section passed as arguments, or the favorite
 * recipes when both are absent. On view creation, findAndInitViews builds a header container for
 * the progress spinner and asks getRecetas for page 1. getRecetas shows any cached copy at once,
 * then fetches from the network and feeds the result to populateViews again. populateViews reads
 * the page count from the first element's "paginas" value and adds or removes a "load more"
 * footer. It then creates the adapter for the first data or appends later pages. actualPage is
 * shared by the footer tap, the failure rollback and the append offset.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;

public class ShowFragmentSeccionRecetas extends BaseFragment {

    protected ListView mRecetasListView;

    public RecetasListViewAdapter mAdapter;

    LinearLayout mCustomHeaders;
    View loadMoreView;

    LinearLayout mLayoutNoData;
    TextView mTextNodata;

    /**
     * Used only for the append offset and the scroll target; it is not sent in the request URL.
     */
    final int perPage = 10;
    /**
     * One-based page index. A footer tap advances it, a failed fetch with no cached copy rolls it
     * back, and findAndInitViews resets it.
     */
    int actualPage = 1;
    private View myView;

    /**
     * getURI and getMenu later read both values from the arguments; a null section and a null menu
     * together select favorites mode.
     */
    public static ShowFragmentSeccionRecetas newInstance(String menu, String seccion) {

        ShowFragmentSeccionRecetas f = new ShowFragmentSeccionRecetas();

        Bundle args = new Bundle();
        args.putString("menu", menu);
        args.putString("seccion", seccion);
        f.setArguments(args);
        return f;
    }

    @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container,
               Bundle savedInstanceState) {

           // myView is assigned before findAndInitViews runs, because that method looks up the
           // list view through myView rather than its parameter.
           try{ myView = inflater.inflate(R.layout.recetas_seccion, container, false);

               findAndInitViews(myView);
           }catch(Exception ex){
               myView = inflater.inflate(R.layout.fragment_show_error, container, false);
               Log.e("CreateViewError","ShowTextFragment",ex);
           }
           return myView;

    }

    private void populateViews(String data) {

           try{
           JSONArray recetasArr = new JSONArray(data);
           // An empty array makes getJSONObject(0) throw; the catch below logs it and leaves the
           // list unchanged.
           int total = recetasArr.getJSONObject(0).getInt("paginas");
           // The footer count check keeps the footer from being added twice. With paginas 3 on
           // page 1, the footer is added; once page 3 is loaded, 3 <= 3 removes it below.
           if (total>actualPage && mRecetasListView.getFooterViewsCount()==0){
               LayoutInflater inflater =  (LayoutInflater) getActivity()
                                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                loadMoreView = inflater.inflate(
                                   R.layout.youtube_more_list_item,
                                    mRecetasListView, false);
                loadMoreView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The page number is advanced before the request and is rolled back if
                        // the request fails with no cached copy shown.
                        actualPage++;
                        String url = getURI(actualPage);
                        if (url!=null)getRecetas(url);

                    }
                });
                mRecetasListView.addFooterView(loadMoreView);
                Log.d("ShowYoutubeListFragment", "more item added to footer");
           }

               if (total<=actualPage && mRecetasListView.getFooterViewsCount()>0 && loadMoreView!=null)
                   mRecetasListView.removeFooterView(loadMoreView);


                 // The adapter is created only while the fragment is attached. If it stays null,
                 // the list is hidden at the end.
                 if (mAdapter==null){
                     if (isAdded()){
                         mAdapter = new RecetasListViewAdapter(getActivity(),recetasArr,getArguments().getString("menu"));
                         mRecetasListView.setAdapter(mAdapter);
                     }
                 }
                 else
                 {
                     // Later data is appended, and the list scrolls to the first row of the new
                     // page: page 2 gives (2-1)*10 = 10. When a cached copy was already shown, the
                     // network copy of the same page also arrives here.
                     mAdapter.addRecetas(recetasArr,actualPage,perPage);
                     mRecetasListView.smoothScrollToPosition((actualPage-1)*perPage);
                 }

           if (mAdapter==null) mRecetasListView.setVisibility(View.GONE);
           }catch (Exception e){
               Log.e("ShowFragmentSeccionRecetas", "populateView", e);
           }
    }

    /**
     * With a section, the URL has both menu and section; with only a menu, it has just the menu;
     * with neither, it returns null. String concatenation writes a null menu as the text "null".
     */
    private String getURI(int pagina) {
        String seccion = getArguments().getString("seccion");
        String menu = getArguments().getString("menu");
        String urlaux =  null;
        if (seccion!=null) urlaux = MainActivity.RECETAS_URL+"?menu="+menu+"&seccion="+seccion+"&pagina="+pagina;
        else if (menu!=null) urlaux = MainActivity.RECETAS_URL+"?menu="+menu+"&pagina="+pagina;
        return urlaux;
    }

    /**
     * Shows any cached response for the URL at once, then refreshes from the network and caches
     * the result under the current atcode. A failure removes the progress bar.
     */
    private void getRecetas(final String url) {
        // The spinner is added before the cache lookup so it stays up until the network call ends.
        addProgress();
        final String str = Utilities.loadStringFromSharedPrefs(getActivity(),
                AtcodeManager.currentAtcode, url);
        if (str != null) {
            populateViews(str);
        }
        ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                // The response is cached under the current atcode and the URL before it is shown,
                // so the next visit can display it at once.
                Utilities.saveStringToSharedPrefs(getActivity(),
                        AtcodeManager.currentAtcode, url, response);

                populateViews(response);
                hideProgress();
            }

            @Override
            public void onFailure(String content, Throwable error) {
                Log.e("ShowFragmentSeccionRecetas", "getRecetas", error);
                // A page that was never shown is requested again on the next tap.
                if (str == null && actualPage > 1) actualPage--;
                hideProgress();
            }
        });
    }

    /**
     * Each call adds one more spinner to the header; hideProgress clears every child at once.
     */
    private void addProgress() {
        ProgressBar progressBar = new ProgressBar(getActivity(), null,
                android.R.attr.progressBarStyleLarge);
        mCustomHeaders.addView(progressBar);
    }

    private void hideProgress() {
        mCustomHeaders.removeAllViews();
    }

    protected void findAndInitViews(View root) {

        // The header container is built in code and added to the list as a header, so the spinner
        // appears above the rows.
        mCustomHeaders = new LinearLayout(getActivity());
        mCustomHeaders.setOrientation(LinearLayout.VERTICAL);

        mTextNodata = (TextView) root.findViewById(R.id.txt_no_data);

        mLayoutNoData = (LinearLayout) root.findViewById(R.id.layout_no_data);
        mLayoutNoData.setVisibility(View.GONE);

        mRecetasListView = (ListView) myView.findViewById(R.id.recetas_list);

        mRecetasListView.addHeaderView(mCustomHeaders);

        // Resetting the page and the adapter means a recreated view starts at page 1 and
        // populateViews builds a new adapter for the new list view.
        actualPage = 1;
        String url = getURI(actualPage);
        mAdapter=null;
        if (url!=null) getRecetas(url);
        else{
            // In favorites mode no request is made, and an empty favorites array shows the no-data
            // message instead.
            if (RecetasFavoritesManager.favoriteRecipesArray.length()<1){
                mTextNodata.setText("Ud no tiene ninguna receta favorita por el momento");
                mLayoutNoData.setVisibility(View.VISIBLE);
            }
            else {
                // Favorites go through the same JSON text path, so their first element must also
                // carry "paginas".
                populateViews(RecetasFavoritesManager.favoriteRecipesArray.toString());
                mLayoutNoData.setVisibility(View.GONE);
            }
        }


    }

    public String getMenu() {
        return getArguments().getString("menu");
    }
    @Override
    public String getFragmentPageName() {

        return "";
    }

    public String getFragmentTag() {

        return "ShowRecetasSectionTag";
    }

    @Override
    public boolean searchImplemented() {
        return true;
    }
}
