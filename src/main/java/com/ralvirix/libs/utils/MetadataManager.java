/*
 * Fetches a JSON metadata document from the API, keeps it in memory and in shared preferences, and
 * parses it into static fields and per-atcode maps that other classes read. The public
 * getAndParseMetadataByAtcodes and getAndParseMetadataByTag build a request path and pass it to
 * getMetadata, which tries the network first. On failure it falls back to the in-memory copy, then
 * to the saved copy. A successful network response is saved and parsed before the caller's
 * callback runs, so the maps are filled by the time onFinishRequest fires. All state is static and
 * shared by every caller.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataManager {

    public static JSONClasses.Metadata mMetadataObj;
    /**
     * Starts true and changes only when parsed user data is present; optBoolean yields false if
     * the "anonymous" key is missing.
     */
    public static boolean anonymous = true;
    /**
     * Replaced as a whole on each parse by the response's "atcodes" array; getAtcodeMetadata
     * searches it.
     */
    public static JSONArray atcodesInfoReceived = new JSONArray();
    /**
     * Appended to on every parse and never cleared here, so parsing the same response twice adds
     * the same atcodes again.
     */
    public static ArrayList<String> atcodesReceived = new ArrayList<String>();
    /**
     * Written only when an atcode reports true, so once true it stays true for the process.
     */
    public static boolean limitExceeded;

    /**
     * Per-atcode maps keyed by the atcode string; parsing adds or overwrites entries but this
     * class never removes them.
     */
    public static HashMap<String, Long> atcodeNewVersion = new HashMap<>();
    public static HashMap<String, Boolean> atcodeAllowSkip = new HashMap<>();
    public static HashMap<String, Boolean> atcodeEmailRequired = new HashMap<>();
    public static HashMap<String,Boolean> atcodeLinkedInLogin = new HashMap<>();
    public static HashMap<String,Boolean> atcodeFacebookLogin = new HashMap<>();
    public static HashMap<String,Boolean> atcodeTwitterLogin = new HashMap<>();
    public static HashMap<String,Boolean> atcodeGoogleLogin = new HashMap<>();
    public static HashMap<String,String> atcodeContext = new HashMap<>();

    /**
     * Raw JSON text of the last successful network response or prefs load; null or empty means
     * nothing is cached in memory.
     */
    private static String mMetadataInfo = null;

    /**
     * Writing "" rather than leaving the old value means both fallbacks in getMetadata find
     * nothing, so the next network failure reaches the caller.
     */
    public static void clearMetadata(Context ctx){
        mMetadataInfo = null;
        Utilities.saveStringToSharedPrefs(ctx,"APP","metadata","");
    }

    /**
     * Linear scan that returns the first entry whose "atcode" matches, or null when none does or
     * the array is empty.
     */
    public static JSONObject getAtcodeMetadata (String atcode) {
        JSONObject atcodeObject = null;
        for (int i =0; i<atcodesInfoReceived.length(); i++){
            atcodeObject = atcodesInfoReceived.optJSONObject(i);
            if (atcodeObject.optString("atcode").equals(atcode)){
                return atcodeObject;
            }
        }
        return null;
    }


    /**
     * Fallback order on network failure is memory copy, then shared preferences, then the original
     * error; a success is passed through unchanged.
     */
    private static void getMetadata(String args, final Context context, final AtcodeManager.StringCallback stringCallback){

        getFromNetwork(args, context, new AtcodeManager.StringCallback() {
            @Override
            public void onFinishRequest(String result) {
                stringCallback.onFinishRequest(result);
            }

            @Override
            public void onFailureRequest(String err) {
                if (mMetadataInfo !=null && !mMetadataInfo.equals("")){
                    Log.i("lifecycle", "Metadata From Memory");
                    // The memory copy is returned without parsing again, because it was parsed
                    // when it was first stored.
                    stringCallback.onFinishRequest(mMetadataInfo);
                } else{
                    // getFromShared also parses the saved text and replaces mMetadataInfo, so the
                    // maps are filled before the callback.
                    String result = getFromShared(context);
                    if (!result.equals("")) {
                        stringCallback.onFinishRequest(result);
                    } else {
                        stringCallback.onFailureRequest(err);
                    }
                }
            }
        });

    }

    /**
     * Returns the saved metadata text after parsing it, or "" when nothing non-empty is saved.
     */
    private static String getFromShared(Context context) {
        String result = "";
        mMetadataInfo = Utilities.loadStringFromSharedPrefs(context, "APP", "metadata");
        if(mMetadataInfo != null && !mMetadataInfo.equals("")) {
            Log.i("lifecycle", "Metadata From Shared");
            parseMetadata(context, mMetadataInfo);
            result = mMetadataInfo;
        }
        return result;
    }

    private static void getFromNetwork(String args, final Context context, final AtcodeManager.StringCallback stringCallback) {
        Log.i("lifecycle.MetadataManager", "get From Network " + System.currentTimeMillis());
        ApiCalls.get(args, new AsyncHttpClientIamat.RequestParams(), new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.i("lifecycle.MetadataManager", "get From Network " + System.currentTimeMillis());
                // A null or empty body is treated as a failure, which sends getMetadata into its
                // cached fallbacks.
                if (response != null && !response.equals("")){
                    mMetadataInfo = response;
                    // Saved before parsing so a later offline call can recover this response
                    // through getFromShared.
                    Utilities.saveStringToSharedPrefs(context,"APP","metadata", mMetadataInfo);
                    Log.i("lifecycle.MetadataManager", "parse from network" + System.currentTimeMillis());

                    parseMetadata(context, response);

                    stringCallback.onFinishRequest(response);
                } else {
                    stringCallback.onFailureRequest("Error, metadata response is null or empty");
                }
            }
            @Override
            public void onFailure(String content, Throwable error){
                stringCallback.onFailureRequest(error.getMessage());
            }
        });
    }

    /**
     * The argument is appended to the path, e.g. args "abc" requests "metadata/atcodes/abc".
     */
    public static void getAndParseMetadataByAtcodes(final Context context, String args, final AtcodeManager.StringCallback stringCallback){
        getMetadata("metadata/atcodes/"+args, context, new AtcodeManager.StringCallback() {
            @Override
            public void onFinishRequest(String result) {
                stringCallback.onFinishRequest(result);
            }

            @Override
            public void onFailureRequest(String err) {
                stringCallback.onFailureRequest(err);
            }
        });
    }

    public static void getAndParseMetadataByTag(final Context context, String args, final AtcodeManager.StringCallback stringCallback){
        getMetadata("metadata/tag/"+args, context, new AtcodeManager.StringCallback() {
            @Override
            public void onFinishRequest(String result) {
                stringCallback.onFinishRequest(result);
            }

            @Override
            public void onFailureRequest(String err) {
                stringCallback.onFailureRequest(err);
            }
        });
    }

    /**
     * A JSONException stops parsing and is only logged. Fields set before the faulty entry keep
     * their new values and the rest keep their old ones. "user" is optional, but a missing
     * "atcodes" array throws.
     */
    private static void parseMetadata(Context context, String metadataBody){

        try {
            Log.i("lifecycle.MetadataManager", "parse " + System.currentTimeMillis());

            JSONObject metadataObj = new JSONObject(metadataBody);

            if(metadataObj.has("user")) {
                JSONObject user = metadataObj.getJSONObject("user");
                if (user.has("data")) {
                    JSONObject userData = user.getJSONObject("data");

                    Log.d("lifecycle.metadata", "userData " + userData.toString());

                    anonymous = userData.optBoolean("anonymous");
                    Log.d("metadata", "anonymous " + anonymous);
                    UserDataManager.setUserData(context,userData.toString());
                }
            }

            // Assigned before the loop, so getAtcodeMetadata sees the new array even if a later
            // entry fails to parse.
            atcodesInfoReceived = metadataObj.getJSONArray("atcodes");
            for (int i = 0; i < metadataObj.getJSONArray("atcodes").length(); i++) {
                JSONObject atcodeObj = metadataObj.getJSONArray("atcodes").getJSONObject(i);

                if(atcodeObj.optBoolean("limitExceeded")) {
                    limitExceeded = atcodeObj.getBoolean("limitExceeded");
                }

                // A non-empty host rewrites ApiCalls.BASE_URL for all later requests; when several
                // atcodes carry a host, the last one wins.
                if(atcodeObj.has("host")) {
                    String host = atcodeObj.getString("host");
                    if (host != null && !host.equals("")){
                        ApiCalls.BASE_URL = host;
                    }
                }

                // getString throws if "atcode" is missing, which ends the loop for this and all
                // following entries.
                String atcode = atcodeObj.getString("atcode");
                Log.d("metadata", "atcodeReceived "+ (atcode != null));
                atcodesReceived.add(atcode);
                // The whole response body, not just this entry, is saved under a prefs name equal
                // to the atcode.
                Utilities.saveStringToSharedPrefs(context, atcode, "metadata", metadataBody);

                if (atcodeObj.has("version")) {
                    Log.d("metadata", "atcodeNewVersion "+ (atcodeNewVersion != null));
                    if (atcode != null) {
                        Log.d("metadata", "atcodeReceived " + atcode);
                    }

                    // getLong throws if "version" is not numeric. The value overwrites any version
                    // stored earlier for this atcode.
                    long version = atcodeObj.getLong("version");
                    Log.d("metadata", "atcodeReceivedVersion " + version);

                    if (atcodeNewVersion.containsKey(atcode)) {
                        atcodeNewVersion.put(atcode, version);
                    } else {
                        atcodeNewVersion.put(atcode, version);
                    }
                }

                // Each flag defaults to false when absent. Atcodes without this object keep
                // whatever flags an earlier parse left.
                if (atcodeObj.has("requiredSocialLogin")) {
                    JSONObject requiredSocialLogin = atcodeObj.getJSONObject("requiredSocialLogin");



                    atcodeFacebookLogin.put(atcode , requiredSocialLogin.optBoolean("facebook"));
                    atcodeTwitterLogin.put(atcode, requiredSocialLogin.optBoolean("twitter"));
                    atcodeGoogleLogin.put(atcode, requiredSocialLogin.optBoolean("google"));
                    atcodeLinkedInLogin.put(atcode, requiredSocialLogin.optBoolean("linkedin"));
                    atcodeEmailRequired.put(atcode, requiredSocialLogin.optBoolean("requiredEmail"));
                    atcodeAllowSkip.put(atcode, requiredSocialLogin.optBoolean("skip"));
                }
                if(atcodeObj.has("context")){
                    // Stored as the JSON text of the value, whether it is an object, array or
                    // primitive.
                    atcodeContext.put(atcode,atcodeObj.get("context").toString());
                }
            }
        } catch (JSONException e) {
            Log.e("getMetadata", "JSONException", e);
        }


        Log.i("lifecycle.MetadataManager", "parse done " + System.currentTimeMillis());


    }

    /**
     * ORs the Facebook, Twitter, Google, LinkedIn and required-email flags, leaving out the skip
     * flag. An atcode with only {"google":true} returns true, and an unknown atcode returns false
     * because containsKey fails for every map.
     */
    public static boolean isLoginNecessary(String atcode){
        try{

            boolean value = false;

            value|=atcodeFacebookLogin.containsKey(atcode) && atcodeFacebookLogin.get(atcode);
            value|=atcodeTwitterLogin.containsKey(atcode) && atcodeTwitterLogin.get(atcode);
            value|=atcodeGoogleLogin.containsKey(atcode) && atcodeGoogleLogin.get(atcode);
            value|=atcodeEmailRequired.containsKey(atcode) && atcodeEmailRequired.get(atcode);
            value|=atcodeLinkedInLogin.containsKey(atcode) && atcodeLinkedInLogin.get(atcode);

            return value;
        }
        catch(Exception ex){
            Log.e("isLoginNecessary","error",ex);
            return false;
        }
    }
}
