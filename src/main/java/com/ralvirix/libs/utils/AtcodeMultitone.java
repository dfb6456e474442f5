/*
 * Keeps one object per atcode name and loads that atcode's parsed description for callers: first
 * from memory, then from the "atcodeinfo" shared-prefs entry, and finally from the server, whose
 * reply is parsed and saved back to prefs. Parsing uses Gson for the whole object and then
 * rebuilds the "menu" list so ranking entries get their own item type. IsOld compares the version
 * stored in prefs with the one MetadataManager.atcodeNewVersion reports, and a successful server
 * load writes that newer version, so a load must follow an IsOld check for the check to settle. A
 * lazily created SyncTime gives the server clock offset, and two thin calls save and read per-user
 * settings for the atcode.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvirix.libs.SyncTime;
import com.ralvirix.libs.models.Menu;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtcodeMultitone {

    private String atcodeName = "UNDEFINED";
    /**
     * Static registry keyed by atcode name, living for the whole process; every caller asking for
     * the same name shares one object and its cached mAtcodeObj.
     */
    private static HashMap<String,AtcodeMultitone> instances = new HashMap<String,AtcodeMultitone>();
    /**
     * Parsed atcode held in memory; null until a cache or server load succeeds, after which
     * getAtcode no longer reads prefs or the network.
     */
    private JSONClasses.Atcode mAtcodeObj;
    private SyncTime mSyncTime;

    private AtcodeMultitone(String atcode) {
        this.atcodeName = atcode;
    }

    public static AtcodeMultitone getInstance(String atcode) {
        // A key mapped to null is also replaced, so this never hands back null.
        if(!instances.containsKey(atcode) || instances.get(atcode) == null)
            instances.put(atcode, new AtcodeMultitone(atcode));

        return instances.get(atcode);
    }

    //region GetAtcode + Metadata
    public boolean isLoaded() {
        return mAtcodeObj != null;
    }

    /**
     * Reports either the parsed atcode or a text reason; the failure text may be a Throwable
     * message or a fixed message from getAtcodeFromServer.
     */
    public interface AtcodeCallback {
        void onFinishRequest(JSONClasses.Atcode atcode);
        void onFailureRequest(String failure);
    }

    public void getAtcode(final Context context, final AtcodeCallback atcodeCallback){
        {
            // Lookup order is memory, then prefs, then network; on a hit the callback runs before
            // getAtcode returns, otherwise it runs later from the HTTP response.
            if(mAtcodeObj == null)
            {
                mAtcodeObj = getAtcodeFromCache(context);
            }
            if(mAtcodeObj != null) {
                Log.i("lifecycle", "AtcodeInfo From Shared");
                atcodeCallback.onFinishRequest(mAtcodeObj);
            }
            else
            {
                getAtcodeFromServer(context, atcodeCallback);
            }
        }
    }

    /**
     * Only reads and parses; it does not store the result in mAtcodeObj, that is left to
     * getAtcode.
     */
    public JSONClasses.Atcode getAtcodeFromCache(Context context){
        JSONClasses.Atcode ret = null;
        //Cargar el atcode del cache
        String atcodeInShared = Utilities.loadStringFromSharedPrefs(context, atcodeName, "atcodeinfo");
        // A missing or empty entry counts as nothing cached and yields null.
        if (atcodeInShared != null && !atcodeInShared.equals("")) {
            ret = parseJSON(atcodeInShared);
        }
        return ret;
    }

    /**
     * Returns null when Gson fails on the whole string; if a later step throws, the exception is
     * logged and the partly filled object is still returned.
     */
    private JSONClasses.Atcode parseJSON(String jAtcode) {
        JSONClasses.Atcode atcode = null;

        try {
                Gson gson = new GsonBuilder().create();
                atcode = gson.fromJson(jAtcode, JSONClasses.Atcode.class);

                JsonParser jParser = new JsonParser();
                // The "menu" array is read a second time with the tree parser so each element can
                // be mapped to a type chosen by its id.
                JsonArray jArray = jParser.parse(jAtcode).getAsJsonObject().getAsJsonArray("menu");

                try {
                    atcode.menuArray = new JSONObject(jAtcode).optJSONArray("menu");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Replaces whatever list Gson built, so only this loop decides the menu item
                // types.
                atcode.menu = new ArrayList<>();
                for (int i = 0; i < jArray.size(); i++) {
                    JsonObject jObject = jArray.get(i).getAsJsonObject();

                    // Example: [{"id":"ranking"},{"id":5}] gives a RankingMenuItem, then a plain
                    // MenuItem; the primitive check keeps object or array ids away from
                    // getAsString.
                    if (jObject.get("id").isJsonPrimitive() && jObject.get("id").getAsString().equals("ranking")) {
                        Menu.MenuItem rankingItem = gson.fromJson(jObject, Menu.RankingMenuItem.class);
                        atcode.menu.add(rankingItem);
                    } else {
                        Menu.MenuItem rankingItem = gson.fromJson(jObject, Menu.MenuItem.class);
                        atcode.menu.add(rankingItem);
                    }
                }
            }
            catch (Exception ex) {
                Log.e("AtcodeMultitone","parseJON "+ atcodeName, ex);
            }
        return atcode;
    }

    /**
     * Stored version parsing: missing, empty or unparsable gives 0; no entry in MetadataManager
     * also gives 0. Example: stored "3", metadata 5 → true; nothing stored and no metadata → 0 > 0
     * → false.
     */
    public boolean IsOld(Context context){
        String currentVersionStr = Utilities.loadStringFromSharedPrefs(context, atcodeName, "version");
        Log.d("AtcodeManager", "atcodeIsOld.currentVersionStr "+currentVersionStr);
        long currentVersion = 0;
        if(currentVersionStr != null && !currentVersionStr.equals("")) {
            try {
                currentVersion = Long.parseLong(currentVersionStr);
                Log.d("AtcodeManager", "atcodeIsOld.currentVersion "+currentVersion);
            }
            catch (Exception ex){
                Log.e("AtcodeManager", "atcodeIsOld.onFinishRequest.currentVersionStr "+ currentVersionStr, ex);
            }
        }
        long atcodeNewVersion = 0;
        if(MetadataManager.atcodeNewVersion != null){
            Log.d("AtcodeManager", "atcodeIsOld not null");
            if(MetadataManager.atcodeNewVersion.containsKey(atcodeName))
            {
                Log.d("AtcodeManager", "atcodeIsOld contains");
                atcodeNewVersion = MetadataManager.atcodeNewVersion.get(atcodeName);
            }
            Log.d("AtcodeManager", "atcodeIsOld atcodeNewVersion "+atcodeNewVersion);
        }

        return atcodeNewVersion > currentVersion;
    }

    /**
     * Forces a network load; on failure it falls back to getAtcode, which serves memory or prefs,
     * or, if neither exists, tries the server once more with the caller's callback.
     */
    public void updateAtcodeFromServer(final Context context, final AtcodeCallback atcodeCallback){
        Log.i("lifecycle", "AtcodeInfo from Network "+atcodeName);
        getAtcodeFromServer(context, new AtcodeCallback() {
            @Override
            public void onFinishRequest(JSONClasses.Atcode atcode) {
                atcodeCallback.onFinishRequest(atcode);
            }

            @Override
            public void onFailureRequest(String failure) {
                Log.e("updateAtcodeFromServer", "failure: "+failure);
                getAtcode(context, atcodeCallback);
            }
        });
    }

    private void getAtcodeFromServer(final Context context, final AtcodeCallback atcodeCallback) {
        // Sent to "atcode/<name>"; the raw body is both parsed and, if parsing succeeds, stored
        // verbatim.
        ApiCalls.get("atcode/"+atcodeName, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String response) {
                Log.i("lifecycle", "callback AtcodeInfo from Network");
                Log.d("getAtcodeDataFromServer", "response: "+response);
                if(response != null && !response.equals("")){
                    // An unparsable body is reported as a failure and is not cached.
                    JSONClasses.Atcode atcode = parseJSON(response);
                    if(atcode == null){
                        atcodeCallback.onFailureRequest("Error, atcode response is not valid JSON");
                        return;
                    }
                    // Raw text is saved only after parsing succeeds, then the in-memory copy is
                    // swapped in.
                    Utilities.saveStringToSharedPrefs(context, atcodeName, "atcodeinfo", response);
                    mAtcodeObj = atcode;

                    // Recording the metadata version makes IsOld false until metadata reports a
                    // higher one; without a metadata entry the stored version is left as it was.
                    if(MetadataManager.atcodeNewVersion != null && MetadataManager.atcodeNewVersion.containsKey(atcodeName)) {
                        Utilities.saveStringToSharedPrefs(context, atcodeName, "version", String.valueOf(MetadataManager.atcodeNewVersion.get(atcodeName)));
                    }

                    atcodeCallback.onFinishRequest(mAtcodeObj);
                }
                else{
                    atcodeCallback.onFailureRequest("Error, atcode response is null or empty");
                }
            }

            @Override
            public void onFailure(String content, Throwable error) {
                atcodeCallback.onFailureRequest(error.getMessage());
            }

        });
    }
    //endregion

    //region SyncTime

    public void Sync(Context context){

        // Sync, getServerOffset and isSyncTimeFinished share this one lazily created SyncTime, so
        // any of them may be called first.
        if(mSyncTime == null)
            mSyncTime = new SyncTime();

        mSyncTime.Sync(context, atcodeName);
    }

    public long getServerOffset(Context context) {

        if(mSyncTime == null)
            mSyncTime = new SyncTime();

        return mSyncTime.getServerOffset(context,atcodeName);
    }

    public boolean isSyncTimeFinished(){

        if(mSyncTime == null)
            mSyncTime = new SyncTime();

        return mSyncTime.syncTimeFinished;
    }

    //endregion

    //region Settings

    public void saveUserSettingsToServer(String key, JSONArray value, AsyncHttpClientIamat.AsyncHttpResponseHandler callback){
        // Body is {"value": [...]} sent as UTF-8 JSON to "user/atcode/<name>/settings/<key>"; if
        // building it throws, the error is only printed and the callback is never called.
        JSONObject content = new JSONObject();
        try {
            content.put("value", value);
            HttpEntity entity;
            entity = new StringEntity(content.toString(), "UTF-8");
            ApiCalls.post("user/atcode/"+atcodeName+"/settings/"+key, entity, "application/json", callback);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }

    }

    public void loadUserSettingsFromServer(String key, AsyncHttpClientIamat.AsyncHttpResponseHandler callback){

        // Same path as the save call; the handler receives the raw response untouched.
        ApiCalls.get("user/atcode/"+atcodeName+"/settings/"+key, null, callback);

    }
    //endregion
}
