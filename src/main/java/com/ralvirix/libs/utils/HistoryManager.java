/*
 * Keeps each atcode's event history as a JSONArray in a static in-memory map mirrored to the
 * "historyArray" shared-prefs entry, so instance and static methods see the same data. Server
 * fetches for the whole atcode, one channel or one marker go through HistoryResponseHandler, which
 * accepts an object or a bare array and keeps only events named in isHistoryEvent; the result
 * replaces the stored history. Live events from SocketSingleton are merged with
 * addElementToHistory, which removes any entry with the same historyId, appends the new one
 * stamped with server-corrected time and reports the old position. Static overloads taking a
 * Context and atcode repeat the instance logic for code that has no instance.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryManager {

    /**
     * Created lazily by whichever method needs it first; getHistoryFromCache hands out these same
     * array objects, so changing a returned array changes the cached history before it is saved.
     */
    public static HashMap<String,JSONArray> mAtcodeHistory;
    /**
     * One object per atcode; the Context passed on the first getInstance call is the one kept,
     * later contexts are ignored.
     */
    public static HashMap<String,HistoryManager> instances = new HashMap<String,HistoryManager>();
    String mAtcode;
    /**
     * Used for prefs reads and writes and for the server time offset.
     */
    Context mContext;

    private HistoryManager(String atcode, Context context) {
        this.mAtcode = atcode;
        this.mContext = context;
    }

    public static HistoryManager getInstance(String atcode, Context context) {
        if(!instances.containsKey(atcode) || instances.get(atcode) == null)
            instances.put(atcode, new HistoryManager(atcode, context));

        return instances.get(atcode);
    }

    public interface HistoryEventReceivedCallback {
        /**
         * previousIndexOfSameHistoryElement is -1 when the event's historyId was not in the
         * history yet.
         */
        void onEventReceived(JSONObject jsonCommand, int previousIndexOfSameHistoryElement);
    }

    /**
     * Each socket payload is parsed and merged into history before the callback runs; with a
     * Handler the callback is posted to that Handler's thread, otherwise it runs on the thread
     * delivering the socket event. Unparsable payloads are printed and never reach the callback.
     */
    public void setEventReceiver(final String event, final Handler hnd, final HistoryEventReceivedCallback callback ) {
        SocketSingleton.getInstance(mAtcode).setEventReceiver(event, new SocketSingleton.EventReceivedCallback(){
            @Override
            public void onEventReceived(final String eventJson){

                try {

                    final JSONObject jsonCommand = new JSONObject(eventJson);

                    // Merging first means the callback already sees the updated cache and the
                    // index the element held before it was moved to the end.
                    final int previousIndexOfSameHistoryElement = addElementToHistory(jsonCommand);

                    Log.d("socketIOTest", "HistoryManager");
                    if(hnd != null) {
                        hnd.post(new Runnable() {
                            public void run() {
                                callback.onEventReceived(jsonCommand, previousIndexOfSameHistoryElement);
                            }
                        });
                    }
                    else {
                        callback.onEventReceived(jsonCommand, previousIndexOfSameHistoryElement);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    //region History
    public interface HistoryCallback {
        void onFinishRequest(JSONArray history);
        void onFailureRequest(String failure);
    }

    /**
     * Turns a history response into a filtered JSONArray for one HistoryCallback; a new handler is
     * built per request so callbacks never mix.
     */
    class HistoryResponseHandler extends AsyncHttpClientIamat.AsyncHttpResponseHandler {

        HistoryCallback mHistoryCallback;
        public void setHistoryCallback(HistoryCallback historyCallback){
            mHistoryCallback = historyCallback;
        }

        @Override
        public void onFailure(String content, Throwable error) {
            // The failure text is the response content, not the Throwable's message.
            if(mHistoryCallback != null)
                mHistoryCallback.onFailureRequest(content);
        }

        @Override
        public void onSuccess(String response) {
            Log.d("lifecycle", "callback de getHistoryFromServer " + System.currentTimeMillis());
            if(response != null && !response.equals("")) {
                try {
                    JSONArray historiaProcesada = new JSONArray();

                    JSONArray historiaRecibida = null;
                    // Example: {"history":[{"event":"sh_img"},{"event":"chat"}]} yields
                    // [{"event":"sh_img"}]. A body starting with neither brace nor bracket skips
                    // both branches and reports success with an empty array.
                    if(response.startsWith("{")) {
                        historiaRecibida = new JSONObject(response).optJSONArray("history");
                    }
                    else if(response.startsWith("[")) {
                        historiaRecibida = new JSONArray(response);
                    }
                    if(historiaRecibida != null) {
                        for (int i = 0; i < historiaRecibida.length(); i++) {
                            JSONObject evento = historiaRecibida.getJSONObject(i);
                            // optString gives "" for an entry without "event", which matches no
                            // name, so such entries are dropped.
                            if (isHistoryEvent(evento.optString("event")))
                                historiaProcesada.put(evento);
                        }
                    }
                    if(mHistoryCallback != null){
                        mHistoryCallback.onFinishRequest(historiaProcesada);

                    }
                } catch (JSONException e) {
                    // Reached when an entry is not a JSON object or the text is malformed; the
                    // caller then gets a failure rather than a partial list.
                    Log.e("getHistoryFromServer", "response " + response, e);
                    if(mHistoryCallback != null)
                        mHistoryCallback.onFailureRequest("error processing history");
                }
            }
            else{
                if(mHistoryCallback != null)
                    mHistoryCallback.onFailureRequest("history is null or empty");
            }
        }
    }

    private void getMarkerHistoryFromServer(String marker, String commands, HistoryCallback historyCallback) {
        HistoryResponseHandler handler = new HistoryResponseHandler();
        handler.setHistoryCallback(historyCallback);

        // Uses the "atcodes/" path and sends no count limit, unlike the other two fetches;
        // commands is appended as the type query as given.
        ApiCalls.get("atcodes/" + mAtcode + "/history/marker/"+marker+"?type=" + commands, null, handler);
    }

    private void getChannelHistoryFromServer(String channel, String commands, int maxCant, HistoryCallback historyCallback) {
        HistoryResponseHandler handler = new HistoryResponseHandler();
        handler.setHistoryCallback(historyCallback);

        // maxCant is the number of latest entries asked for, placed in the path.
        ApiCalls.get("atcode/"+ mAtcode +"/channels/"+channel+"/history/till/now/"+maxCant+"?type=" + commands, null, handler);
    }

    private void getHistoryFromServer(String commands, int maxCant, HistoryCallback historyCallback) {
        HistoryResponseHandler handler = new HistoryResponseHandler();
        handler.setHistoryCallback(historyCallback);

        ApiCalls.get("atcode/"+ mAtcode +"/history/till/now/"+maxCant+"?type=" + commands, null, handler);
    }

    /**
     * Asks for the 25 latest entries; on success the cached history is replaced wholesale, not
     * merged, before the caller is told; on failure the cache stays as it was.
     */
    public void updateHistory(String commands, final HistoryCallback historyCallback) {

        getHistoryFromServer(commands, 25, new HistoryCallback() {
            @Override
            public void onFinishRequest(JSONArray history) {
                setHistory(history);
                historyCallback.onFinishRequest(history);
            }

            @Override
            public void onFailureRequest(String failure) {
                historyCallback.onFailureRequest(failure);
            }
        });
    }

    /**
     * Same as updateHistory but limited to one channel; the channel's result still replaces the
     * atcode's whole cached history.
     */
    public void updateChannelHistory(String channel, String commands, final HistoryCallback historyCallback){

        getChannelHistoryFromServer(channel, commands, 25, new HistoryCallback() {
            @Override
            public void onFinishRequest(JSONArray history) {
                setHistory(history);
                historyCallback.onFinishRequest(history);
            }

            @Override
            public void onFailureRequest(String failure) {
                historyCallback.onFailureRequest(failure);
            }
        });
    }

    /**
     * Marker results likewise replace the atcode's whole cached history.
     */
    public void updateMarkerHistory(String marker, String commands, final HistoryCallback historyCallback){
        getMarkerHistoryFromServer(marker, commands, new HistoryCallback() {
            @Override
            public void onFinishRequest(JSONArray history) {
                setHistory(history);
                historyCallback.onFinishRequest(history);
            }

            @Override
            public void onFailureRequest(String failure) {
                historyCallback.onFailureRequest(failure);
            }
        });
    }

    /**
     * Memory and prefs are written together so they stay equal; the full array is re-serialized on
     * every write.
     */
    private void setHistory(JSONArray history){
        if(mAtcodeHistory == null)
            mAtcodeHistory = new HashMap<>();

        mAtcodeHistory.put(mAtcode, history);

        Utilities.saveStringToSharedPrefs(mContext, mAtcode, "historyArray", history.toString());
    }

    /**
     * JSONArray.put(index, ...) overwrites that slot and pads with nulls when index is past the
     * end; a negative index throws, is logged, and nothing is saved.
     */
    public void putElementInHistory(int index, JSONObject historyElement) {
        JSONArray oldHistory = null;
        try {
            oldHistory = getHistoryFromCache();
            oldHistory.put(index, historyElement);
            setHistory(oldHistory);
        } catch (JSONException e) {
            Log.e("putElementInHistory", "elemento "+historyElement, e);
        }
    }

    /**
     * Appends without checking for an existing entry with the same id.
     */
    public void putElementInHistory(JSONObject historyElement) {
        JSONArray oldHistory = getHistoryFromCache();
        oldHistory.put(historyElement);
        setHistory(oldHistory);
    }

    /**
     * Example: stored ids [a,b,c] and an incoming b gives [a,c,b] and returns 1; an incoming d
     * gives [a,b,c,d] and returns -1. If several entries share the id, the last one's index is
     * returned. A missing args, historyId or event, or a stored entry without "id", is logged,
     * leaves history unchanged and returns -1.
     */
    public int addElementToHistory(JSONObject commandReceived) {

        int ret = -1;

        try{
            // HACK: obviamos la estructura del evento (con {time,event,data}) porque en json viene dentro de "args"
            String historyId = commandReceived.getJSONObject("args").getString("historyId");

            JSONObject newHistoryElement = new JSONObject(); // generamos un json que emule el json de history, con solo el elemento que acabamos de recibir.
            newHistoryElement.put("id", historyId);
            newHistoryElement.put("event", commandReceived.getString("event"));
            // Device time plus the offset reported by this atcode's AtcodeMultitone, so the stamp
            // follows the server clock.
            newHistoryElement.put("time", System.currentTimeMillis() + AtcodeMultitone.getInstance(mAtcode).getServerOffset(mContext));
            // The full args object, historyId included, becomes the entry's data.
            newHistoryElement.put("data", commandReceived.getJSONObject("args"));

            JSONArray newHistory = new JSONArray();//generamos un JSONArray vacio
            // leemos el history del cache
            JSONArray oldHistory = getHistoryFromCache();
            // leemos de a uno del historyOriginal, y agregamos todos los q tienen distinto historyId, y agregamos newHistoryElement al final
            for (int i = 0; i < oldHistory.length(); i++) {
                JSONObject historyElement = oldHistory.getJSONObject(i);
                if (!historyElement.getString("id").equals(historyId))
                    newHistory.put(historyElement);
                else
                    ret = i;
            }
            newHistory.put(newHistoryElement); // tamos los elementos viejos sin el de este historyId, y agregamos la nueva al final.
            setHistory(newHistory);
        }
        catch(JSONException ex){
            Log.e("addElementToHistory", ex.getMessage());
        }

        return ret;
    }

    /**
     * Prefs are read only when memory has no entry; a missing, empty or unparsable prefs value
     * gives a fresh empty array that is not put in the map, so the next call reads prefs again.
     */
    public JSONArray getHistoryFromCache() {
        JSONArray historyArray;

        if(mAtcodeHistory == null)
            mAtcodeHistory = new HashMap<>();

        if(mAtcodeHistory.containsKey(mAtcode))
            historyArray = mAtcodeHistory.get(mAtcode);
        else {

            // Si no tengo el history cargado, lo cargo de shared, y lo paso a la estructura
            String historyString = Utilities.loadStringFromSharedPrefs(mContext, mAtcode, "historyArray");
            if (historyString == null || historyString.equals("")) {
                historyArray = new JSONArray();
            } else {
                try {
                    historyArray = new JSONArray(historyString);
                    mAtcodeHistory.put(mAtcode, historyArray);
                } catch (JSONException e) {
                    historyArray = new JSONArray();
                    Log.e("loadHistoryFromCache", "cache " + historyString, e);
                }
            }
        }

        return historyArray;
    }

    /**
     * Static twin of the instance setHistory; it writes the same static map and prefs key, so both
     * views of an atcode stay in step.
     */
    private static void setHistory(Context context, String atcode, JSONArray history){
        if(mAtcodeHistory == null)
            mAtcodeHistory = new HashMap<>();

        mAtcodeHistory.put(atcode, history);

        Utilities.saveStringToSharedPrefs(context, atcode, "historyArray", history.toString());
    }

    /**
     * Static version of the indexed put, with the same padding and negative-index behaviour.
     */
    public static void putElementInHistory(Context context, String atcode, int index, JSONObject historyElement) {
        JSONArray oldHistory = null;
        try {
            oldHistory = getHistoryFromCache(context, atcode);
            oldHistory.put(index, historyElement);
            setHistory(context, atcode, oldHistory);
        } catch (JSONException e) {
            Log.e("putElementInHistory", "elemento "+historyElement, e);
        }
    }

    /**
     * Static append; like the instance one it does not look for duplicate ids.
     */
    public static void putElementInHistory(Context context, String atcode, JSONObject historyElement) {
        JSONArray oldHistory = getHistoryFromCache(context, atcode);
        oldHistory.put(historyElement);
        setHistory(context, atcode, oldHistory);
    }

    /**
     * Same merge as the instance addElementToHistory, with context and atcode passed in; returns
     * the old index of the same historyId or -1.
     */
    public static int addElementToHistory(Context context, JSONObject commandReceived, String atcode) {

        int ret = -1;

        try{
            // HACK: obviamos la estructura del evento (con {time,event,data}) porque en json viene dentro de "args"
            String historyId = commandReceived.getJSONObject("args").getString("historyId");

            JSONObject newHistoryElement = new JSONObject(); // generamos un json que emule el json de history, con solo el elemento que acabamos de recibir.
            newHistoryElement.put("id", historyId);
            newHistoryElement.put("event", commandReceived.getString("event"));
            newHistoryElement.put("time", System.currentTimeMillis() + AtcodeMultitone.getInstance(atcode).getServerOffset(context));
            newHistoryElement.put("data", commandReceived.getJSONObject("args"));

            JSONArray newHistory = new JSONArray();//generamos un JSONArray vacio
            // leemos el history del cache
            JSONArray oldHistory = getHistoryFromCache(context, atcode);
            // leemos de a uno del historyOriginal, y agregamos todos los q tienen distinto historyId, y agregamos newHistoryElement al final
            for (int i = 0; i < oldHistory.length(); i++) {
                JSONObject historyElement = oldHistory.getJSONObject(i);
                if (!historyElement.getString("id").equals(historyId))
                    newHistory.put(historyElement);
                else
                    ret = i;
            }
            newHistory.put(newHistoryElement); // tamos los elementos viejos sin el de este historyId, y agregamos la nueva al final.
            setHistory(context, atcode, newHistory);
        }
        catch(JSONException ex){
            Log.e("addElementToHistory", ex.getMessage());
        }

        return ret;
    }

    /**
     * Same memory-then-prefs lookup as the instance version, with the same rule that empty or bad
     * prefs are not cached.
     */
    public static JSONArray getHistoryFromCache(Context context, String atcode) {
        JSONArray historyArray;

        if(mAtcodeHistory == null)
            mAtcodeHistory = new HashMap<>();

        if(mAtcodeHistory.containsKey(atcode))
            historyArray = mAtcodeHistory.get(atcode);
        else {

            // Si no tengo el history cargado, lo cargo de shared, y lo paso a la estructura
            String historyString = Utilities.loadStringFromSharedPrefs(context, atcode, "historyArray");
            if (historyString == null || historyString.equals("")) {
                historyArray = new JSONArray();
            } else {
                try {
                    historyArray = new JSONArray(historyString);
                    mAtcodeHistory.put(atcode, historyArray);

                } catch (JSONException e) {
                    historyArray = new JSONArray();
                    Log.e("loadHistoryFromCache", "cache " + historyString, e);
                }
            }
        }

        return historyArray;
    }
    //endregion

    //region Utils
    public static boolean isHistoryEvent(String event){
        // Case-insensitive match against a fixed list of event names; the caller in this file
        // passes optString results, which are never null.
        return event.equalsIgnoreCase("sh_img") ||
                event.equalsIgnoreCase("sh_html") ||
                event.equalsIgnoreCase("sh_featured_item") ||
                event.equalsIgnoreCase("poll_ended") ||
                event.equalsIgnoreCase("sh_tweet_action") ||
                event.equalsIgnoreCase("sh_poll") ||
                event.equalsIgnoreCase("sh_poll2") ||
                event.equalsIgnoreCase("poll_answered_response") ||
                event.equalsIgnoreCase("poll_answered_response2") ||
                event.equalsIgnoreCase("poll_final_response2") ||
                event.equalsIgnoreCase("sh_ranking") ||
                event.equalsIgnoreCase("sh_winners") ||
                event.equalsIgnoreCase("sh_media") ||
                event.equalsIgnoreCase("sh_card") ||
                event.equalsIgnoreCase("sh_card_player") ||
                event.equalsIgnoreCase("sh_card_team") ||
                event.equalsIgnoreCase("sh_card_substitution") ||
                event.equalsIgnoreCase("sh_card_fans") ||
                event.equalsIgnoreCase("sh_card_match") ||
                event.equalsIgnoreCase("poll_sh_results") ||
                event.equalsIgnoreCase("sh_text_command") ||
                event.equalsIgnoreCase("sh_photo_action") ||
                event.equalsIgnoreCase("sh_photo_action_update") ||
                event.equalsIgnoreCase("sh_ad_img_link") ||
                event.equalsIgnoreCase("sh_ad_img_store") ;
    }

    /**
     * Scans the whole in-memory array without assuming any order and returns the last index whose
     * time is below nextTimestamp, or -1. It does not read prefs, so it gives -1 until history has
     * been loaded. Example: times [100,300,200] and 250 → indices 0 and 2 match → 2; an entry
     * without time counts as 0.
     */
    public int getNextElementIndex(long nextTimestamp) {

        int ret = -1;

        if(mAtcodeHistory != null && mAtcodeHistory.get(mAtcode) != null ) {
            for (int i = 0; i < mAtcodeHistory.get(mAtcode).length(); i++) {
                if (mAtcodeHistory.get(mAtcode).optJSONObject(i).optLong("time") < nextTimestamp) {
                    ret = i;
                }
            }
        }

        return ret;
    }
    //endregion
}
