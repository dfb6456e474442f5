/*
 * Lists the recipes of one menu as rows with title, text, category, rating, image and a favorite
 * marker, backed by a JSON array that grows page by page through addRecetas. Tapping a row caches
 * that recipe in shared preferences under a URL built from MainActivity.RECETAS_URL and then asks
 * MainActivity to show the recipe detail section.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecetasListViewAdapter extends BaseAdapter {

    Activity mActivity;
    JSONArray mRecetasList;
    /**
     * Used for favorite lookups and as the fallback menu when an item carries none.
     */
    String mMenu;

    public RecetasListViewAdapter(Activity activity, JSONArray jArray,String menu) {
        mActivity = activity;
        mRecetasList = jArray;
        mMenu = menu;
    }

    @Override
    public int getCount() {
        return mRecetasList.length();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view argument is not reused.
        RelativeLayout row = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.recetas_section_item,viewGroup,false);

        TextView title = (TextView) row.findViewById(R.id.recetas_seccion_title);
        TextView text = (TextView) row.findViewById(R.id.recetas_seccion_texto);
        TextView categoria = (TextView) row.findViewById(R.id.nombre_categoria);
        ImageView image = (ImageView) row.findViewById(R.id.recetas_section_image);
        TextView clasificacion = (TextView) row.findViewById(R.id.recetas_clasificacion);
        final ImageView favorite = (ImageView) row.findViewById(R.id.receta_favorite);

        try {
            //get object
            final JSONObject jobj = mRecetasList.getJSONObject(i);
            //format
            text.setText(Html.fromHtml(jobj.optString("texto")));
            title.setText(Html.fromHtml(jobj.optString("titulo")));
            categoria.setText(Html.fromHtml(jobj.optString("nombrecategoria")));
            // The rating gets a trailing "x", so 4 becomes "4x" and a missing value shows just
            // "x".
            clasificacion.setText(jobj.optString("calificacion")+"x");
            // isNull is true for a missing key as well as JSON null, so such rows keep the
            // layout's default image.
            if (!jobj.isNull("imagen"))
                ImageHelper.getImage(mActivity, jobj.getString("imagen"), image, R.drawable.placeholder);
            //check fav
            final String recetaID = jobj.optString("id");
            // Reads RecetasFavoritesManager's static list, which must already be loaded for the
            // marker to be right.
            if (RecetasFavoritesManager.isFavorited(mMenu,recetaID))
                favorite.setVisibility(View.VISIBLE);
            else
                favorite.setVisibility(View.GONE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String menu = jobj.optString("menu");
                    // An item's own "menu" wins; an empty one falls back to this list's menu.
                    if (menu.equals("")) //recibo menu de adentro?
                        menu = mMenu; //si no tengo adentro le paso el padre
                    String url = MainActivity.RECETAS_URL+"?menu="+menu+"&id="+recetaID;
                    JSONArray jArray = new JSONArray();
                    jArray.put(jobj);
                    // Stores the tapped recipe as a one-element array keyed by the detail URL,
                    // before the section is shown with the same menu and id.
                    Utilities.saveStringToSharedPrefs(mActivity, AtcodeManager.currentAtcode,url, jArray.toString());
                    Log.d("recetaDetalle","receta: "+jobj);
                    ((MainActivity)mActivity).showSection("recipes?menu="+menu+"&id="+recetaID);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Alternates two background shades by even and odd position.
        if (i%2 == 0)
            row.setBackgroundColor(Color.parseColor("#F0F0EB"));
        else
            row.setBackgroundColor(Color.parseColor("#F6F5EF"));
        return row;
    }

    public void addRecetas(JSONArray arrayResult, int actualPage, int perPage) {

        // Appends only when the list holds no more than the items of earlier pages; with perPage
        // 10, page 3 is added when the list has at most 20 items, while a repeated page 2 arriving
        // after 20 items are present is ignored since 20 > 10.
        if (mRecetasList.length() <= ((actualPage-1)*perPage)) {
            for (int i=0; i<arrayResult.length();i++)
                try {
                    mRecetasList.put(arrayResult.get(i));
                } catch (JSONException e) {
                    // An entry that cannot be read is logged and skipped while the rest are still
                    // appended.
                    Log.e("RecetasListAdapter", "error getting "+i, e);
                }
            // The list view is refreshed only when the page was accepted.
            notifyDataSetChanged();
        }

    }
}
