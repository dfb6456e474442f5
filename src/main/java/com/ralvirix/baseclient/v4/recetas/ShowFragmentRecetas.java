/*
 * Shows a grid of recipes for the menu given by the "seccion" argument. The grid fills from the
 * cached response first, then from the network, and the response is cached. Each populateViews
 * call builds a new adapter over the whole array, so the network result replaces the cached grid.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class ShowFragmentRecetas extends BaseFragment {

    private View myView;

    public RecetasGridViewAdapter mImageGridAdapter;
    protected GridView mRecetasGridView;


    /**
     * seccion becomes the "menu" query parameter of the request URL.
     */
    public static ShowFragmentRecetas newInstance(String seccion) {
        ShowFragmentRecetas f = new ShowFragmentRecetas();

        Bundle args = new Bundle();
        args.putString("seccion", seccion);
        f.setArguments(args);

        return f;
    }

    @Override
    public String getFragmentPageName() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            myView = inflater.inflate(R.layout.fragment_recetas, container, false);
            findAndInitViews(myView);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            // The log tag and message do not name this class, so look for "CreateViewError" when
            // tracing failures here.
            Log.e("CreateViewError", "ShowTextFragment", e);
        }

        return myView;
    }

    private void populateViews(String recetasStr){
        try {
            // A response that is not a JSON array throws JSONException, and the previous grid
            // stays in place.
            JSONArray recetasArr = new JSONArray(recetasStr);
            mImageGridAdapter = new RecetasGridViewAdapter(getActivity(), recetasArr);


            mRecetasGridView=(GridView) myView.findViewById(R.id.recetas_grid);
            // The adapter was just constructed, so the else branch does not run. isAdded keeps a
            // late response from touching a detached fragment.
            if (mImageGridAdapter != null ) {
                if (isAdded()) {
                    mRecetasGridView.setAdapter(mImageGridAdapter);
                }
            } else{
                mRecetasGridView.setVisibility(View.GONE);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    protected void findAndInitViews(View v) {
        // For example, seccion "tortas" requests RECETAS_URL + "?menu=tortas". The same string is
        // the cache key.
        final String url = MainActivity.RECETAS_URL + "?menu=" + getArguments().getString("seccion");

        String recetasStr = Utilities.loadStringFromSharedPrefs(getActivity(),AtcodeManager.currentAtcode, url );
        if (recetasStr!= null) {
            populateViews(recetasStr);
        }

        ApiCalls.getExternalUrl( url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url, response);
                populateViews(response);
            }
            // A failed request leaves whatever the cache produced, or an empty grid, and shows no
            // message.
            @Override
            public void onFailure(String responseBody, Throwable error) {
            }

        });
    }

    public String getFragmentTag() {
        return "ShowRecetasTag";
    }
}
