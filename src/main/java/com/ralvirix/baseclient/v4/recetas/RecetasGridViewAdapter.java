/*
 * Renders recipe sections as a grid of half-screen-wide tiles built from a JSON array. Each tile
 * shows a name, an image and a colored label, and a tap asks MainActivity to open that section.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecetasGridViewAdapter extends BaseAdapter {

    JSONArray mRecetas;
    Activity mActivity;

    public RecetasGridViewAdapter(Activity activity, JSONArray recetas) {
        this.mRecetas = recetas;
        this.mActivity = activity;
    }
    @Override
    public int getCount() {
        return mRecetas.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the JSON object.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call; the recycled view argument is not reused.
        LinearLayout row = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.recetas_item,viewGroup,false);

        ImageView image = (ImageView) row.findViewById(R.id.receta_image);
        TextView text = (TextView) row.findViewById(R.id.receta_text);
        RelativeLayout textBackground = (RelativeLayout) row.findViewById(R.id.receta_text_background);
        // Label colors repeat every four positions and positions 0 and 3 share the same green, so
        // position 4 (4 % 4 = 0) is green again.
        switch (i%4) {
            case 0:
                textBackground.setBackgroundColor(Color.parseColor("#90B34B"));
                break;
            case 1:
                textBackground.setBackgroundColor(Color.parseColor("#D67B32"));
                break;
            case 2:
                textBackground.setBackgroundColor(Color.parseColor("#4196BC"));
                break;
            case 3:
                textBackground.setBackgroundColor(Color.parseColor("#90B34B"));
                break;
            default:
                break;
        }

        LinearLayout llo = (LinearLayout) row.findViewById(R.id.recetas_container);

        // Tile is half the screen width and 1.1 times that tall; a 1080-pixel-wide screen gives
        // 540 by 594 pixels.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(MainActivity.mScreenWidth/2,
                (int) ((1.1*MainActivity.mScreenWidth)/2));
        llo.setLayoutParams(lp);

        try {
            final JSONObject jobj = mRecetas.getJSONObject(i);
            text.setText(jobj.optString("nombre"));
            String url =jobj.optString("imagen");
            final String id1  = jobj.optString("id");
            // Spaces in the image URL are percent-encoded before the loader receives it.
            url = url.replace(" ","%20");
            ImageHelper.getImage(mActivity,url,image, R.drawable.placeholder);
            // Opens the section route with menu "recetas" and the tapped item's id.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)mActivity).showSection("recipes?menu=recetas&seccion="+id1);
                }
            });
        } catch (JSONException e) {
            // A bad entry leaves the tile with its default text and image.
            e.printStackTrace();
        }
        return row;
    }

}
