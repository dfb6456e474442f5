/*
 * Shows one recipe. It builds a URL from the "menu" and "id" arguments and fills the views at once
 * from a copy cached in shared preferences, if one exists. It then fetches the same URL, caches
 * the response and fills the views again. populateViews parses the recipe into recetaJObj, which
 * the favorite click handler, getRecetaJSON and getShareURL read later. The favorite label and the
 * top icon are set from RecetasFavoritesManager.isFavorited for the menu and id pair. onCreateView
 * inflates myView before findAndInitViews runs, and populateViews needs that view in place.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragmentRecetaDetalle extends BaseFragment{

    private View myView;

    /**
     * Parsed recipe. It stays null until populateViews parses a response, and it is replaced on
     * each later parse.
     */
    JSONObject recetaJObj;


    /**
     * Set from "titulo" on each successful parse and empty until then.
     */
    String mRecetaName="";

    @Override
    public String getFragmentPageName() {
        // The page name ends with the URL that findAndInitViews requests. For example, menu
        // "faciles" and id "12" give "receta-detalle-" + RECETAS_URL + "?menu=faciles&id=12". If
        // reading the arguments throws, only the prefix "receta-detalle-" is returned.
        String url = "";
        try {
            String menu = getArguments().getString("menu");
            String recetaID = getArguments().getString("id");
            url = MainActivity.RECETAS_URL + "?menu=" + menu + "&id=" + recetaID;
        } catch (Exception ex){
            Log.e("ShowFragmentRecetaDetalle", "getFragmentPageName", ex);
        }
        return "receta-detalle-" + url;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An exception that escapes findAndInitViews (populateViews only catches JSONException)
        // replaces the recipe layout with the error layout.
        try {
            myView = inflater.inflate(R.layout.fragmento_receta, container, false);
            findAndInitViews(myView);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
        }
        return myView;
    }
    public String getMenu(){
        return getArguments().getString("menu");
    }

    /**
     * Sets the top icon's visibility from the favorite state: gone when favorited, visible
     * otherwise. Failures such as a null recetaJObj before loading are logged, and the current
     * value, possibly null, is still returned.
     */
    public JSONObject getRecetaJSON() {
        try {
            ImageView imageFav = (ImageView) myView.findViewById(R.id.fav_top_icon);
            String favID=getArguments().getString("menu");
            if (RecetasFavoritesManager.isFavorited(favID, recetaJObj.optString("id"))) {
                imageFav.setVisibility(View.GONE);
            } else {
                imageFav.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex){
            Log.e("ShowFragmentRecetaDetalle", "getRecetaJSON", ex);
        }
        return recetaJObj;
    }

    private void populateViews(String recetaStr){
        Log.d("receta.detalle.populate", "receta=" + recetaStr);
        try {
            // The response must be a JSON array with the recipe as its first element. An empty
            // array throws JSONException, which skips the rest of this method and leaves
            // recetaJObj and the views as they were.
            recetaJObj = new JSONArray(recetaStr).getJSONObject(0);
            mRecetaName = recetaJObj.optString("titulo");
            ImageView image = (ImageView) myView.findViewById(R.id.receta_image);
            TextView title = (TextView) myView.findViewById(R.id.receta_title);
            final TextView favoriteAdd = (TextView) myView.findViewById(R.id.receta_add_favorite);
            final ImageView imageFav = (ImageView) myView.findViewById(R.id.fav_top_icon);

            String menu = getArguments().getString("menu");
            String recetaId = recetaJObj.optString("id");
            Log.d("recetaDetalle", "menu " + menu + " - id " + recetaId);
            // Sets the initial label and top icon from the stored favorite state for this menu and
            // recipe id.
            if (RecetasFavoritesManager.isFavorited(menu, recetaId)) {
                favoriteAdd.setText("Quitar de favoritos");
                imageFav.setVisibility(View.VISIBLE);
            } else {
                favoriteAdd.setText("Agregar a favoritos");
                imageFav.setVisibility(View.GONE);
            }

            favoriteAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label is chosen from the state read before favoriteRecipe runs, and the
                    // top icon is not changed on this path.
                    if (RecetasFavoritesManager.isFavorited(ShowFragmentRecetaDetalle.this.getArguments().getString("menu"), ShowFragmentRecetaDetalle.this.recetaJObj.optString("id")))
                        favoriteAdd.setText("Agregar a favoritos");
                    else favoriteAdd.setText("Quitar de favoritos");
                    RecetasFavoritesManager.favoriteRecipe(getActivity(), getArguments().getString("menu"), ShowFragmentRecetaDetalle.this.recetaJObj);
                }
            });

            ViewPager viewpager = (ViewPager) myView.findViewById(
                    R.id.receta_detalle_viewpager);
            // Each call builds a fresh adapter over the whole recipe object, so a network response
            // replaces the pages built from the cached copy.
            RecetaDetallePagerAdapter adapter = new RecetaDetallePagerAdapter(getChildFragmentManager(), recetaJObj);

            // The adapter is never null at this point. isAdded keeps a late response from
            // attaching pages to a fragment that is no longer attached.
            if (adapter != null && isAdded()) {
                viewpager.setAdapter(adapter);
            }
            title.setText(Html.fromHtml(recetaJObj.optString("titulo")));

            // The image spans the full screen width, and its height is 65% of that width. For
            // example, a width of 1080 gives (int)(702.0) = 702.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MainActivity.mScreenWidth, (int) (0.65 * MainActivity.mScreenWidth));
            image.setLayoutParams(lp);
            // getString throws if "imagen" is missing. The catch then skips only the image load,
            // because the title and favorite views are already set.
            ImageHelper.getImage(getActivity(), recetaJObj.getString("imagen"), image, R.drawable.placeholder);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void findAndInitViews(View v) {
        String menu = getArguments().getString("menu");
        String recetaID = getArguments().getString("id");
        final String url = MainActivity.RECETAS_URL + "?menu=" + menu + "&id=" + recetaID;

        // The cache key is the current atcode plus the full request URL, so each menu and id pair
        // has its own cached copy.
        String recetaStr = Utilities.loadStringFromSharedPrefs(getActivity(),AtcodeManager.currentAtcode, url );
        if (recetaStr!= null) {
            populateViews(recetaStr);
        }

        ApiCalls.getExternalUrl( url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // A response that arrives after the fragment has left its activity is dropped
                // without being cached or shown.
                if (getActivity() == null) {
                    return;
                }
                Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url, response);
                populateViews(response);
            }
            @Override
            public void onFailure(String responseBody, Throwable error) {
            }

        });
    }

    public String getFragmentTag() {
        return "ShowRecetaDetalleTag";
    }

    @Override
    public boolean canShareContent() {
        return true;
    }

    @Override
    public String getShareURL() {
        // Empty until a recipe has been parsed.
        return recetaJObj != null? recetaJObj.optString("url"): "";
    }
}
