package com.ralvirix.libs.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class store all user data in SharedPreferences
 */

public class UserDataManager {
    private static String userData = null;
    private static JSONObject userDataJson;
    private static Boolean isFacebookConnected = null;
    private static Boolean isTwitterConnected = null;
    private static Boolean isLinkedInConnected = null;
    private static String userPoints;


    public static String userPosition, userID, userBio, userEmail, userPhotoURL, userTwitter, userName, userCompany, userGender;
    public static String userRankingPos, userTwitterBanner;
    /**
     * @return the user points, loaded from shared prefs when not cached.
     */
    public static String getUserPoints(Context context, String atcode) {
        // An empty string counts as not cached, so a stored "" is read from shared prefs again on
        // every call.
        if (userPoints == null || userPoints.equals("")) {
            userPoints = Utilities.loadStringFromSharedPrefs(context, atcode, "userPoints");
        }
        return userPoints;
    }

    /**
     * Save user points on shared prefs
     * @param context
     * @param atcode
     * @param points
     */
    public static void setUserPoints(Context context, String atcode, String points) {
        // The cache is updated before the write, so later reads in this process see the new value
        // whatever the save does.
        userPoints = points;
        Utilities.saveStringToSharedPrefs(context, atcode, "userPoints", points);

    }

    /**
     * Gets a value from the passed json object. if the json does not have the requested parameter, it
     * returns a null
     *
     * @param jobj      the JSONObject
     * @param parameter the name of the field to extract
     * @return the value for parameter or null if not exists
     * @throws JSONException
     */
    public static String getJSONString(JSONObject jobj, String parameter) throws JSONException {
        // A missing key gives null rather than an exception. A key present with a non-string value
        // is returned in string form by getString.
        return jobj.has(parameter) ? jobj.getString(parameter) : null;
    }

    /**
     * @return true if the user is anonymous or there is no user data
     */
    public static boolean isAnonymous(Context context) {
        // This stays false unless the data parses and "anonymous" is false or absent. No data and
        // a parse failure both count as anonymous.
        boolean userDataFlag = false;

        String mUserData = getUserData(context);
        if (mUserData != null && !mUserData.equals("")) {
            try {
                JSONObject userData = new JSONObject(mUserData);
                userDataFlag = !userData.optBoolean("anonymous");
            } catch (Exception ex) {
                Log.e("UserDataManager", "isAnonymous", ex);
            }
        }
        // The result is inverted: a missing or unreadable payload and "anonymous": true both
        // return true.
        return !userDataFlag;
    }

    /**
     * Static convention: we just assign the user data in static variables when the user data change (logIn /logOut)
     *
     * @throws JSONException
     */
    public static void parseUserJSON() throws JSONException {
        // userDataJson must already be set; setUserData assigns it just before calling this.
        // Fields whose keys are missing become null, overwriting the previous values.
        userID = getJSONString(userDataJson, "id");
        userPosition = getJSONString(userDataJson, "position");
        userBio = getJSONString(userDataJson, "bio");
        userEmail = getJSONString(userDataJson, "email");
        userPhotoURL = getJSONString(userDataJson, "photo_url");
        userTwitter = getJSONString(userDataJson, "twitter");
        userName = getJSONString(userDataJson, "name");
        userCompany = getJSONString(userDataJson, "company");
        userGender = getJSONString(userDataJson, "gender");
    }

    /**
     * Registers the user with the given social network data
     *
     * @param socialNet social network name
     * @param context   context
     */
    public static void registerSocialNet(String socialNet, JSONObject socialNetData, JSONObject identityProvider, final Context context,
                                         final AtcodeManager.StringCallback callback) {
        Log.d("lifecycle", "registerSocialNet " + System.currentTimeMillis());

        //Saving the data into sharedprefs
        if (socialNet != null) {
            // A non-null argument is saved for later calls; a null one falls back to the last
            // saved value under the same key.
            Utilities.saveStringToSharedPrefs(context, "APP", "RegisteredSocialNet", socialNet);
        } else {
            // Get data saved before
            socialNet = Utilities.loadStringFromSharedPrefs(context, "APP", "RegisteredSocialNet");
        }
        if (socialNetData != null) {
            Utilities.saveStringToSharedPrefs(context, "APP", "RegisteredSocialNetData", socialNetData.toString());
        } else {
            // Get data saved before
            try {
                String socialNetDatastr = Utilities.loadStringFromSharedPrefs(context, "APP", "RegisteredSocialNetData");
                 // If nothing was saved, parsing the loaded value can fail. The failure is only
                 // logged and socialNetData stays null.
                 socialNetData = new JSONObject(socialNetDatastr);
            } catch (JSONException e) {
                Log.e("UserDataManager", "socialNetData", e);
            }
        }

        // This only logs. The registration request below is still sent with whatever values are
        // null.
        if (socialNetData == null || socialNet == null) {
            Log.e("registerSocialNet", "faltan los datos para registrar");
        }

        //Register the user to the DB
        Log.d("lifecycle", "get registerUser " + System.currentTimeMillis());
        ApiCalls.registerUser(socialNet, socialNetData, identityProvider, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.d("lifecycle", "callback de registerUser " + System.currentTimeMillis());
                if (response != null) {
                    try {
                        JSONObject jobj = new JSONObject(response);
                        // Only the "data" object is stored as user data. If it is missing, the
                        // exception skips the callback.
                        setUserData(context, jobj.getJSONObject("data").toString());
                        if (callback != null) {
                            // The callback receives the whole raw response, not the stored "data"
                            // object, and runs only after setUserData.
                            callback.onFinishRequest(response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public interface SocialLoginCallback {
        void onFinishRequest(JSONObject socialNetData, String token);
        void onFailureRequest(String failure);
    }

    /**
     * @param context : the current context
     * @return return the current user data.
     */
    public static String getUserData(Context context) {

        // Only null triggers a reload, so a cached "" written by ClearData is returned without
        // touching shared prefs.
        if (userData == null) {
            userData = Utilities.loadStringFromSharedPrefs(context, "APP", "userData");
        }
        return userData;
    }

    /**
     * @param context : the current context
     * @return user data on JSONObject format, parsed from the user data json string.
     */
    public static JSONObject getUserDataJson(Context context) {

        // The parsed object is cached separately from the string. A failed parse leaves it null,
        // so the next call tries again.
        if (userDataJson == null) {
            String mUserData = getUserData(context);
            try {
                userDataJson = new JSONObject(mUserData);
            } catch (Exception ex) {
                Log.e("UserDataManager", "getUserDataJson.mUserData " + mUserData, ex);
            }
        }
        return userDataJson;
    }


    /**
     * @param context    : your current context
     * @param pUserData: String json with the user data
     */
    public static void setUserData(Context context, String pUserData) {
        Log.d("UserDataManager", "setUserData " + pUserData);
        // The string is cached and saved before parsing, so invalid JSON is still persisted.
        // userDataJson then keeps its previous value.
        userData = pUserData;
        Utilities.saveStringToSharedPrefs(context, "APP", "userData", pUserData);
        try {
            userDataJson = new JSONObject(pUserData);
            // The static fields are refreshed only when the string parses as a JSON object.
            parseUserJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true if there is at least one social network connected
     */
    public static boolean isLogged(Context context) {
        // Short-circuits: the later flags are not loaded from shared prefs once an earlier one is
        // true.
        return IsFacebookConnected(context)
                || IsTwitterConnected(context)
                || IsLinkedInConnected(context);
    }

    /**
     * logout from twitter requested
     */
    public static void LogOutTwitter(Context context) {
        // The flag is cleared before the check below, so the user data is wiped only when all
        // three networks are now disconnected.
        isTwitterConnected = false;
        Utilities.saveBooleanToSharedPrefs(context, "APP", "isTwitterConnected", false);
        if (!(IsFacebookConnected(context) || IsTwitterConnected(context) || IsLinkedInConnected(context))) {
            ClearData(context);
        }
    }

    /**
     * logout from facebook requested
     */
    public static void LogOutFacebook(Context context) {
        // The same rule as LogOutTwitter: this network is cleared first, then the data is wiped
        // only if no network remains.
        isFacebookConnected = false;
        Utilities.saveBooleanToSharedPrefs(context, "APP", "isFacebookConnected", false);
        if (!(IsFacebookConnected(context) || IsTwitterConnected(context) || IsLinkedInConnected(context))) {
            ClearData(context);
        }
    }

    /**
     * logout from linkedin requested
     */
    public static void LogOutLinkedIn(Context context) {
        // The same rule as the other logouts: the data is wiped only when all three flags are
        // false.
        isLinkedInConnected = false;
        Utilities.saveBooleanToSharedPrefs(context, "APP", "isLinkedInConnected", false);
        if (!(IsFacebookConnected(context) || IsTwitterConnected(context) || IsLinkedInConnected(context))) {
            ClearData(context);
        }
    }

    /**
     * login facebook requested
     */
    public static void LogInFacebook(Context context) {
        Log.d("UserDataManager", "LogInFacebook");
        // Logging in only sets the flag; user data is written separately, for example by
        // registerSocialNet.
        isFacebookConnected = true;
        Utilities.saveBooleanToSharedPrefs(context, "APP", "isFacebookConnected", isFacebookConnected);
    }

    /**
     * login twitter requested
     */
    public static void LogInTwitter(Context context) {
        Log.d("UserDataManager", "LogInTwitter");
        isTwitterConnected = true;
        Utilities.saveBooleanToSharedPrefs(context, "APP", "isTwitterConnected", isTwitterConnected);
    }

    /**
     * loginlinkedin requested
     */
    public static void LogInLinkedIn(Context context) {
        Log.d("UserDataManager", "LogInLinkedIn");
        isLinkedInConnected = true;
        Utilities.saveBooleanToSharedPrefs(context, "APP", "isLinkedInConnected", isLinkedInConnected);
    }

    /**
     * clear userdata from shared prefs
     */
    private static void ClearData(Context context) {
        Log.d("userdata", "clear data ");
        // Setting the cache to null makes the next getUserData reload the "" saved below.
        userData = null;
        userDataJson = null;
        userID = userPosition = userBio = userEmail = userPhotoURL = userTwitter = userName = userCompany = userGender = null;
        userRankingPos = userTwitterBanner = null;
        Utilities.saveStringToSharedPrefs(context, "APP", "userData", "");
    }

    /**
     * @return true if the user is connected with Facebook
     */
    public static boolean IsFacebookConnected(Context context) {
        Log.d("UserDataManager", "IsFacebookConnected.isFacebookConnected "+isFacebookConnected);
        // null means not loaded yet. The flag defaults to false when shared prefs hold no value.
        if (isFacebookConnected == null) {
            isFacebookConnected = Utilities.loadBooleanFromSharedPrefs(context, "APP", "isFacebookConnected", false);
            Log.d("UserDataManager", "IsFacebookConnected.isFacebookConnected on shared "+isFacebookConnected);

        }
        return isFacebookConnected;
    }

    /**
     * @return true if the user is connected with Twitter
     */
    public static boolean IsTwitterConnected(Context context) {
        Log.d("UserDataManager", "IsTwitterConnected.isTwitterConnected "+isTwitterConnected);

        // Lazily loaded like the Facebook flag: null until the first read, false by default.
        if (isTwitterConnected == null) {
            isTwitterConnected = Utilities.loadBooleanFromSharedPrefs(context, "APP", "isTwitterConnected", false);
            Log.d("UserDataManager", "IsTwitterConnected.isTwitterConnected on shared "+isTwitterConnected);

        }
        return isTwitterConnected;
    }

    /**
     * @return true if the user is connected with Linkedin
     */
    public static boolean IsLinkedInConnected(Context context) {
        Log.d("UserDataManager", "IsLinkedInConnected.isLinkedInConnected "+isLinkedInConnected);

        // Lazily loaded like the other flags: null until the first read, false by default.
        if (isLinkedInConnected == null) {
            isLinkedInConnected = Utilities.loadBooleanFromSharedPrefs(context, "APP", "isLinkedInConnected", false);
            Log.d("UserDataManager", "IsLinkedInConnected.isLinkedInConnected on shared "+isLinkedInConnected);

        }
        return isLinkedInConnected;
    }

    /**
     * @param context
     * @param idTeam
     */
    public static void addTeamToUser(Context context, String idTeam) {
        try {
            String sUserData = getUserData(context);
            JSONObject userData;
            // With no stored user data, the team is stored in a new object that holds only
            // "teams".
            if (sUserData != null && ! sUserData.equals(""))
                 userData = new JSONObject(sUserData);
            else
                userData = new JSONObject();
            JSONArray userTeams = new JSONArray();
            userTeams.put(idTeam);
            // This replaces any existing "teams" array, so the user always ends up with exactly
            // this one team.
            userData.put("teams", userTeams);
            // Routing through setUserData persists the result and refreshes the parsed fields.
            setUserData(context, userData.toString());
        } catch (JSONException e) {
            Log.e("onboard", "add team to user", e);
        }
    }
}
