/*
 * Supplies the three tabs of a recipe detail screen from one recipe JSON object held in mJObj.
 * Pages 0 and 1 turn the "ingredientes" array and the "texto" field into HTML for
 * RecetaPreparacionFragment. Page 2 collects the recipe's video links through getVideoList and
 * passes their ids to ShowYoutubeListFragment as a JSON configuration string. getPageTitle labels
 * the same three positions.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.fragments.ShowTextFragment;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecetaDetallePagerAdapter extends FragmentStatePagerAdapter {

    JSONObject mJObj;

    public RecetaDetallePagerAdapter(FragmentManager fm, JSONObject jObj) {
        super(fm);
        mJObj = jObj;
    }

    /**
     * Walks the keys video1, video2 and so on while they exist, and joins the "v" query parameter
     * of each URL with commas: two videos give "idA,idB", none gives an empty string.
     */
    private String getVideoList(JSONObject jObject) throws JSONException {
        String video = "video1";
        String videosList = "";
        int j=1;
        while (mJObj.has(video)) {
            String actualVideo = Uri.parse(jObject.getString(video)).getQueryParameter("v");
            videosList += (actualVideo +",");
            Log.d("recetas","video="+video);
            // Swaps the trailing number for the next one, so "video9" becomes "video10" and
            // "video10" becomes "video11".
            video = video.replace(""+j,""+(j+1));
            j++;
        }
        if (videosList.length() > 0)
            videosList = videosList.substring(0, videosList.length() - 1); //this remove last "," element
        Log.d("recetas","videoList="+videosList);
        return videosList;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment;
        switch (position) {
            case 0:
                String ingredientes = "";
                JSONArray jsonArray = mJObj.optJSONArray("ingredientes");
                if (jsonArray!=null) {
                    for (int j=0; j<jsonArray.length();j++) {
                        String ingrediente = jsonArray.optString(j);
                        // Lines containing a colon are treated as group headers and wrapped in
                        // bold blue text with a line break before and after.
                        if (ingrediente.contains(":"))
                            ingrediente = "<br><span style=\"color:#62A2C8;font-weight: bold;\">" + ingrediente + "</span><br>";
                        // Every line, header or not, ends with a line break; a missing array
                        // leaves the page empty.
                        ingredientes += (ingrediente+"<br>");
                    }
                }
                fragment = RecetaPreparacionFragment.newInstance(ingredientes);
                break;
            case 1:
                // optString returns an empty string for a missing "texto", leaving only the
                // header.
                String preptext = mJObj.optString("texto");
                String prepHeader = "<span style=\"color:#62A2C8;font-weight: bold;font-weight: bold;\">Modo de preparación</span>";
                fragment = RecetaPreparacionFragment.newInstance(prepHeader+preptext);
                break;
            case 2:
                try {
                    // Builds {"apiType":"videos","parameters":{"id":"<comma-separated ids>"}} as
                    // the configuration string for the video list.
                    JSONObject jObj = new JSONObject();
                    jObj.put("apiType", "videos");
                    JSONObject suma = new JSONObject();
                    String videoList = getVideoList(mJObj);
                    suma.put("id", videoList);
                    jObj.put("parameters", suma);
                    fragment = ShowYoutubeListFragment.newInstance(jObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error this page's fragment is null.
                    fragment = null;
                }
                break;
            default:
                // Reached only for positions beyond the three counted pages.
                fragment = ShowTextFragment.newInstance("4");
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the positions handled in getItem and getPageTitle.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = "";
        switch (position) {
            case 0:
                title = "INGREDIENTES";
                break;
            case 1:
                title = "PREPARACION";
                break;
            case 2:
                title = "VIDEOS";
                break;
        }
        return title;
    }
}
