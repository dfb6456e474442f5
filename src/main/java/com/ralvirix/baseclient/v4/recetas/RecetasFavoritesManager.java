/*
 * Keeps the user's favorite recipes in static state shared across the app, keyed as "menu::id".
 * favoriteRecipesArray holds the full recipe objects and is what gets saved to shared preferences
 * under AtcodeManager.currentAtcode, while favoritedRecipesList and favoritedRecipesHashMap index
 * the same keys for lookups. loadFavoritesFromShared rebuilds all three from storage, and
 * favoriteRecipe toggles one recipe and saves at once.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.content.Context;
import android.util.Log;

import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecetasFavoritesManager {

    /**
     * Keys in "menu::id" form; isFavorited checks membership with a linear scan.
     */
    private static ArrayList<String> favoritedRecipesList = new ArrayList<String>();
    /**
     * Maps each key to the recipe JSON string captured when it was added or loaded.
     */
    public static HashMap<String,String> favoritedRecipesHashMap = new HashMap<String,String>();
    public static JSONArray favoriteRecipesArray = new JSONArray();

    public RecetasFavoritesManager(){
    }

    public static boolean isFavorited(String menu, String id) {
        return favoritedRecipesList.contains(menu+"::"+id);
    }

    public static void saveFavoritesToShared(Context context)  {
        Utilities.saveStringToSharedPrefs(context, AtcodeManager.currentAtcode,"favorite_recipes",favoriteRecipesArray.toString());
    }

    private static void processFavorites(String favorites) throws JSONException {
        // Parsing comes first, so a malformed string throws before the existing lists are cleared.
        favoriteRecipesArray = new JSONArray(favorites);
        RecetasFavoritesManager.favoritedRecipesList.clear();
        RecetasFavoritesManager.favoritedRecipesHashMap.clear();
        for (int i =0 ; i< favoriteRecipesArray.length(); i++){
            JSONObject jobj = favoriteRecipesArray.getJSONObject(i);
            String id = jobj.optString("id");
            String menu = jobj.optString("menu");
            String key = menu+"::"+id;
            // Duplicate keys in the stored array are indexed once, though the array itself keeps
            // every entry.
            if (!RecetasFavoritesManager.favoritedRecipesList.contains(key)) {
                RecetasFavoritesManager.favoritedRecipesList.add(key);
                RecetasFavoritesManager.favoritedRecipesHashMap.put(key,jobj.toString());
            }
        }
    }

    public static void loadFavoritesFromShared(Context context) {
        String favorites = Utilities.loadStringFromSharedPrefs(context, AtcodeManager.currentAtcode, "favorite_recipes");
        // null means nothing was saved yet, and the current state is left untouched.
        if (favorites!=null) {
            try {
                processFavorites(favorites);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void favoriteRecipe(final Context context,String menu, JSONObject jobj) {
        Log.d("recetas.favoriteAdd", "menu="+menu);
        String id = jobj.optString("id");
        String key = menu+"::"+id;
        // Toggle: an unknown key is added, a known one is removed.
        if (!favoritedRecipesList.contains(key)) { //ADD
            try {
                Log.d("favorites", "agrega");
                Log.d("favorites", "key="+key);
                RecetasFavoritesManager.favoritedRecipesList.add(key);
                // The map copy is serialized before "menu" is set below, so it holds the object as
                // the caller passed it.
                RecetasFavoritesManager.favoritedRecipesHashMap.put(key,jobj.toString());
                // Writes "menu" into the caller's own object so the stored entry can rebuild its
                // key on the next load.
                jobj.put("menu",menu); //agrego el menu origen
                RecetasFavoritesManager.favoriteRecipesArray.put(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else { //REMOVE
            Log.d("favorites", "quita");
            RecetasFavoritesManager.favoritedRecipesList.remove(key);
            RecetasFavoritesManager.favoritedRecipesHashMap.remove(key);
            //recreate array without selected element
            JSONArray list = new JSONArray();
            // Recomputes each entry's key and keeps only the non-matching ones, so every entry
            // with this key is dropped, duplicates included.
            for (int i =0 ; i< RecetasFavoritesManager.favoriteRecipesArray.length(); i++){
                try {
                    JSONObject jo = RecetasFavoritesManager.favoriteRecipesArray.getJSONObject(i);
                    String idi = jo.optString("id");
                    String keyi = jo.optString("menu")+"::"+idi;
                    Log.d("favorites", "key="+key);
                    Log.d("favorites", "keyi="+keyi);
                    if (!keyi.equals(key))
                        list.put(favoriteRecipesArray.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            RecetasFavoritesManager.favoriteRecipesArray = list;
        }
        // Both branches persist the whole array.
        saveFavoritesToShared(context);
    }



}
