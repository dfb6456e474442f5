/*
 * Gives an app one shared entry point to this library's metadata, real-time socket and cached
 * atcode data. getInstance builds the single instance and sets up the API client once. init or
 * initByAtcode then loads metadata, and connect fetches the atcode, refreshing it from the server
 * when IsOld says so, before starting its socket. Socket "change_context" events store their
 * "args" string in MetadataManager.atcodeContext, which getContext later parses, and they also
 * reach the one listener set through setOnContextChangeListener. LogOut tears down sessions,
 * sockets and stored metadata.
 */
package com.ralvirix.libs.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Iamat {

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static Iamat instance = null;
    /**
     * One listener is shared by every atcode; a later call to setOnContextChangeListener replaces
     * it, and passing null turns notifications off.
     */
    OnContextChangeListener mOnContextChangeListener = null;

    /**
     * The context is used only on the first call, when it sets up the API client; later calls
     * ignore it and return the same instance.
     */
    public static Iamat getInstance(Context context) {
        if (instance == null) {
            instance = new Iamat(context);
        }
        return instance;
    }

    private Iamat(Context context) {
        ApiCalls.initClient(context);
    }

    /**
     * Wraps the caller's InitCallback in a StringCallback: success drops the result string and
     * calls onFinish, and failure passes the string to onFailure. A null callback is allowed, and
     * the request still runs.
     */
    public void init(Context mContext, String tag, final InitCallback callback) {
        MetadataManager.getAndParseMetadataByTag(mContext, tag, new AtcodeManager.StringCallback() {
            @Override
            public void onFinishRequest(String result) {
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onFailureRequest(String result) {
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        });
    }

    /**
     * Inicializa los metadatos a nivel general.
     * @param mContext  el contexto general de la app
     * @param atcode es el atcode-s del que se quieren descargar los metadatos.
     * @param callback recibe onFinish cuando los metadatos son correctamente descargados, u onFailure si falla la descarga
     */
    public void initByAtcode(Context mContext,  final String atcode, final InitCallback callback) {
        // Same adapter as in init, and the success string is discarded here too.
        MetadataManager.getAndParseMetadataByAtcodes(mContext, atcode,new AtcodeManager.StringCallback() {
            @Override
            public void onFinishRequest(String result) {
              if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onFailureRequest(String result) {
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        });
    }
    /**
     * Stops the socket of this atcode for the given activity name, the same name that was passed
     * to connect.
     */
    public void stop(final String atcode, String activityName) {
        SocketSingleton.getInstance(atcode).stop(activityName);
    }

    /**
     * The socket is started only once the atcode is available. onFinish is called right after the
     * two event handlers are registered, without waiting for the "Subscribed" event.
     */
    public void connect(final Activity activity, final String atcode, final String activityName, final ConnectCallback callback) {
        final AtcodeMultitone.AtcodeCallback atcodeCallback = new AtcodeMultitone.AtcodeCallback() {
            @Override
            public void onFinishRequest(JSONClasses.Atcode atcodeObj) {
                SocketSingleton.getInstance(atcode).start(activityName);
                // After a "Subscribed" event, a Handler created on the UI thread waits 20000 ms
                // and then calls Sync with the activity.
                SocketSingleton.getInstance(atcode).setEventReceiver("Subscribed", new SocketSingleton.EventReceivedCallback() {
                    @Override
                    public void onEventReceived(final String eventResult) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AtcodeMultitone.getInstance(atcode).Sync(activity);
                                    }
                                }, 20000);
                            }
                        });
                    }
                });
                SocketSingleton.getInstance(atcode).setEventReceiver("change_context", new SocketSingleton.EventReceivedCallback() {
                    @Override
                    public void onEventReceived(final String eventResult) {
                        try {
                            // Only the "args" member of the event is stored, as a string.
                            // optString gives "" when it is missing, and a malformed event is
                            // logged and not stored.
                            JSONObject context = new JSONObject(eventResult);
                            String args = context.optString("args");
                            MetadataManager.atcodeContext.put(atcode, args);
                        } catch (JSONException e) {
                            Log.e("change_context", eventResult, e);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // One second after the event the listener field is read again, so
                                // a listener set or cleared in that window is the one used. It
                                // receives the whole event object, not just "args".
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("context", "on context changed post");
                                        if (mOnContextChangeListener != null) {
                                            try {
                                                JSONObject context = new JSONObject(eventResult);
                                                Log.d("context", "on context changed post listener ok");
                                                mOnContextChangeListener.OnChange(atcode, context);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }, 1000);
                            }
                        });
                    }
                });
                if (callback != null) {
                    callback.onFinish(atcode);
                }

            }

            @Override
            public void onFailureRequest(String result) {
                if (callback != null) callback.onFailure(result);
            }
        };
        // IsOld picks the source: a stale atcode is fetched again from the server, otherwise
        // getAtcode is used. Both paths end in atcodeCallback.
        boolean atcodeIsOld = AtcodeMultitone.getInstance(atcode).IsOld(activity);
        if (atcodeIsOld) {
            AtcodeMultitone.getInstance(atcode).updateAtcodeFromServer(activity, atcodeCallback);
        }
        else{
            AtcodeMultitone.getInstance(atcode).getAtcode(activity, atcodeCallback);
        }

    }

    /**
     * Returns the first menu entry whose "id" equals itemID. If the atcode is not loaded or no
     * entry matches, a new empty JSONObject is returned, so callers never get null from a miss.
     */
    public JSONObject getMenuItem(Context context, String atcodeName, String itemID) {
        if (AtcodeMultitone.getInstance(atcodeName).isLoaded()) {
            JSONClasses.Atcode atcode = AtcodeMultitone.getInstance(atcodeName).getAtcodeFromCache(context);
            JSONArray menu = atcode.menuArray;
            for (int i = 0; i < menu.length(); i++) {
                JSONObject item = menu.optJSONObject(i);
                if (item.optString("id").equals(itemID)) {
                    return item;
                }
            }
        }
        return new JSONObject();

    }
    /**
     * Returns the cached atcode's menuArray itself, or a new empty JSONArray while the atcode is
     * not loaded.
     */
    public JSONArray getMenu(Context ctx,String atcode){
        JSONArray result;
        if (AtcodeMultitone.getInstance(atcode).isLoaded()) {
            JSONClasses.Atcode atcodeObject = AtcodeMultitone.getInstance(atcode).getAtcodeFromCache(ctx);
            result = atcodeObject.menuArray;
        }else{
            result = new JSONArray();
        }
        return result;
    }

    /**
     * Same pattern as getMenu: the cached people array, or a zero-length array before loading.
     */
    public JSONClasses.People[] getPeople(Context ctx,String atcode){
        JSONClasses.People[] result;
        if (AtcodeMultitone.getInstance(atcode).isLoaded()) {
            JSONClasses.Atcode atcodeObject = AtcodeMultitone.getInstance(atcode).getAtcodeFromCache(ctx);
            result = atcodeObject.people;
        }else{
            result = new JSONClasses.People[0];
        }
        return result;
    }

    public void setOnContextChangeListener(OnContextChangeListener listener) {
        this.mOnContextChangeListener = listener;
    }

    /**
     * Order: the three social sign-outs, a server logout, stopping every socket registered under
     * activityRegister, clearing stored metadata, then calling removeExpressSID on the shared
     * client.
     */
    public void LogOut(Context context, String activityRegister) {
        UserDataManager.LogOutFacebook(context);
        UserDataManager.LogOutTwitter(context);
        UserDataManager.LogOutLinkedIn(context);
        ApiCalls.getLogout();
        SocketSingleton.stopAll(activityRegister);
        MetadataManager.clearMetadata(context);
        ApiCalls.mClient.removeExpressSID();
        Log.i("lifecycle", "logout");
    }

    /**
     * Parses the "args" string that connect stored for this atcode. A missing entry and text that
     * is not a JSON object both yield an empty JSONObject; the second case is logged first.
     */
    public JSONObject getContext(String atcode) {
        if (MetadataManager.atcodeContext.containsKey(atcode)) {
            String contexto = MetadataManager.atcodeContext.get(atcode);
            JSONObject json;
            try {
                json = new JSONObject(contexto);
            } catch (JSONException e) {
                Log.e("getContext", atcode + " " + contexto, e);
                json = new JSONObject();
            }
            return json;
        }
        return new JSONObject();
    }

    public interface OnContextChangeListener {
        void OnChange(String atcode, JSONObject context);
    }

    public interface ConnectCallback {
        void onFinish(String atcode);

        void onFailure(String message);
    }

    public interface InitCallback {
        void onFinish();

        void onFailure(String message);
    }

    /**
     * Delegates to the HistoryManager for this atcode and context, and results arrive through cb.
     */
    public void getMarkerHistory(Context mCtx, final String mAtcode, String id, String mimeType, HistoryManager.HistoryCallback cb) {
        HistoryManager.getInstance(mAtcode, mCtx).updateMarkerHistory(id, mimeType, cb);
    }

}
