/*
 * Shows a compact recipe card for the "menu" and "id" arguments, loading first from the
 * shared-preferences cache and then from the network. The parsed recipe is local to populateViews
 * and is not kept. Tapping the card asks MainActivity to open the "recipes" section for the same
 * menu and id.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ShowFragmentRecetaDetalleVivo extends BaseFragment {
    private View myView;
    /**
     * The seccion value is stored under the "id" key, which findAndInitViews and the click handler
     * read back.
     */
    public static ShowFragmentRecetaDetalleVivo newInstance(String menu, String seccion) {
        ShowFragmentRecetaDetalleVivo f = new ShowFragmentRecetaDetalleVivo();

        Bundle args = new Bundle();
        args.putString("menu", menu);
        args.putString("id", seccion);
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
            myView = inflater.inflate(R.layout.receta_vivo, container, false);
            findAndInitViews(myView);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
        }

        return myView;
    }

    private void populateViews(String recetaStr){
        try {
            // Reads the first element of the response array. An empty array throws JSONException,
            // and the views keep their previous contents.
            JSONObject recetaJObj = new JSONArray(recetaStr).getJSONObject(0);

            ImageView image = (ImageView) myView.findViewById(R.id.receta_image);
            TextView title = (TextView) myView.findViewById(R.id.receta_title);
            TextView texto = (TextView) myView.findViewById(R.id.receta_texto);
            TextView calificacion = (TextView) myView.findViewById(R.id.receta_calificacion);
            LinearLayout container = (LinearLayout) myView.findViewById(R.id.receta_vivo_container);

            // fromHtml followed by toString drops any HTML styling, so the title appears as
            // upper-cased plain text.
            title.setText(Html.fromHtml(recetaJObj.optString("titulo")).toString().toUpperCase());
            // Same sizing as the detail image: full screen width, with a height of 65% of that
            // width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MainActivity.mScreenWidth, (int) (0.65 * MainActivity.mScreenWidth));
            image.setLayoutParams(lp);
            // isNull is true both for a JSON null and for a missing key, so the image load is
            // skipped in either case.
            if (!recetaJObj.isNull("imagen"))
                ImageHelper.getImage(getActivity(), recetaJObj.getString("imagen"), image, R.drawable.placeholder);
            texto.setText(Html.fromHtml(recetaJObj.optString("texto")));

            // For example, a "calificacion" of "4" displays "4X", and a missing value displays
            // just "X".
            calificacion.setText(recetaJObj.optString("calificacion") + "X");

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arguments are read when the card is tapped. The host must be a
                    // MainActivity, because of the cast on the next statement, which passes
                    // "recipes?menu=…&id=…".
                    String menu = ShowFragmentRecetaDetalleVivo.this.getArguments().getString("menu");
                    String recetaID = ShowFragmentRecetaDetalleVivo.this.getArguments().getString("id");
                    ((MainActivity)getActivity()).showSection("recipes?menu=" + menu + "&id=" + recetaID);
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    protected void findAndInitViews(View v) {
        String menu = getArguments().getString("menu");
        String recetaID = getArguments().getString("id");
        final String url = MainActivity.RECETAS_URL + "?menu=" + menu + "&id=" + recetaID;

        // Cached text for this exact URL is shown before the network request starts.
        String recetaStr = Utilities.loadStringFromSharedPrefs(getActivity(),AtcodeManager.currentAtcode, url );
        if (recetaStr!= null) {
            populateViews(recetaStr);
        }

        ApiCalls.getExternalUrl( url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Once the fragment is detached, the response is neither cached nor shown.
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
        return "ShowRecetaDetalleVivoTag";
    }
}
