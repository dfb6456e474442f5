/*
 * Tracks a cache id and timestamp per content section in shared preferences, plus a comma-joined
 * list of known sections under CONTENT_CACHE_BASE. setContext must run before any other call, and
 * cleanSecciones before setCacheID, because it creates the in-memory section list.
 */
package com.ralvirix.eltrecetv.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CacheController {
    private static Context context;
    private static List<String> Secciones;
    public static void setContext(Context contexto) {
        context = contexto;
    }

    @SuppressLint("CommitPrefEdits" )
    public static void cleanSecciones() {
        SharedPreferences settings = context.getSharedPreferences(Const.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String lista = settings.getString(Const.CONTENT_CACHE_BASE, "");
        // Reads the stored list, e.g. "home,vivo", and removes both keys of each listed section;
        // commit writes synchronously before the list is reset.
        for (String section : lista.split(",")) {
            editor.remove(Const.CONTENT_TIMESTAMP_BASE + section);
            editor.remove(Const.CONTENT_CACHE_BASE+section);
        }
        editor.commit();

        Secciones=new ArrayList<>();

    }
    public static String getCacheID(String section)
    {
        SharedPreferences settings = context.getSharedPreferences(Const.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns an empty string for a section never stored.
        return settings.getString(Const.CONTENT_CACHE_BASE+section,"");
    }
    public static void setCacheID(String section,String CacheID,String timestamp)
    {
        if (!Secciones.contains(section))
            Secciones.add(section);
        SharedPreferences settings = context.getSharedPreferences(Const.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Const.CONTENT_TIMESTAMP_BASE + section, timestamp);
        editor.putString(Const.CONTENT_CACHE_BASE+section, CacheID);
        // Rewrites the list from the in-memory sections, so only sections set since the last
        // cleanSecciones appear in it.
        editor.putString(Const.CONTENT_CACHE_BASE,TextUtils.join(",",Secciones));
        editor.apply();
    }
}
