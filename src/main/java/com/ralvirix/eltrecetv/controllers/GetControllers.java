/*
 * Sends GET requests to the site's JSON services through the shared Volley queue. Each method
 * builds a URL from the base_url_eltrece resource, parses the response with Gson into model
 * classes, and reports through its own callback interface. Results arrive asynchronously, so
 * callers see them only in onSuccess or onFail. Featured seasons are kept in SharedPreferences
 * with a save time and refreshed after a day. Season details check TemporadaDB before the network
 * and are stored there after a fetch.
 */
package com.ralvirix.eltrecetv.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.cacheDataBase.TemporadaDB;
import com.ralvirix.eltrecetv.models.ContenidoModel;
import com.ralvirix.eltrecetv.models.GrillaDiaModel;
import com.ralvirix.eltrecetv.models.ListDestacadosModel;
import com.ralvirix.eltrecetv.models.TemporadaModel;
import com.ralvirix.eltrecetv.models.TemporadasDestacadasModel;
import com.ralvirix.eltrecetv.util.Logger;

import java.lang.reflect.Type;
import java.util.List;

import login.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controlador para los llamados Get de los servicios de el13
 *
 */
public class GetControllers {

    private static final String TAG = "GetControllers";
    /**
     * The program-specific request falls back to this count when the caller passes 0.
     */
    private static final int CantidadDeDestacados = 10;

    /**
     * Metodo version 2: services/node/{nid}/destacados.json
     *
     * @param context
     * @param lastnid
     * @param callback
     */
    public static void getDestacadosV2(final Context context, long programa_nid, int offset, int count, long lastnid, String temporadaCacheId, String types, final GetDestacadosV2Callback callback) {


        // A program nid of 0 sends the request to the global featured list instead. Optional
        // parameters are added only when nonzero or non-empty. For example, nid 5 with offset 0,
        // lastnid 0, cache id "" and count 0 gives
        // .../services/node/5/destacados.json?v=2&types=<types>&count=10.
        if (programa_nid != 0l) {
            String url = context.getString(R.string.base_url_eltrece) + "services/node/" + programa_nid + "/destacados.json?v=2&types="+types;

            if (offset != 0) {
                url += "&offset=" + offset;
            }

            if (lastnid != 0l) {
                url += "&lastnid=" + lastnid;
            }
            // On this path temporadaCacheId must be non-null, because isEmpty is called on it
            // directly.
            if (!temporadaCacheId.isEmpty()) {
                url += "&cacheId=" + temporadaCacheId;
            }




            // A count is always sent on the program path, either the caller's value or
            // CantidadDeDestacados.
            if (count != 0) {
                url += "&count=" + count;
            } else {
                url += "&count=" + CantidadDeDestacados;
            }

            Logger.error(TAG, "getDestacadosV2 Url: " + url, null, false);
            Logger.error(TAG, "count: " + count, null, false);
            Logger.error(TAG, "cacheId: " + temporadaCacheId, null, false);

            Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Gson gson = new GsonBuilder()
                            .create();

                    try {
                        // A body that does not map onto ListDestacadosModel goes to onFail with
                        // the exception message.
                        ListDestacadosModel contenido = gson.fromJson(response.toString(), ListDestacadosModel.class);
                        callback.onSuccess(contenido);

                    } catch (Exception e) {
                        callback.onFail(e.getMessage());
                    }
                }
            };

            Response.ErrorListener errorResponse = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onFail(error.getMessage());
                }
            };

            JsonObjectRequest arrReq = new JsonObjectRequest(Request.Method.GET, url, null, jsonListener, errorResponse);

            VolleySingleton.getInstance(context).addToRequestQueue(arrReq);
        } else {
            // The types argument is not passed on, because the global request uses its own fixed
            // type list. offset becomes that method's page parameter.
            getDestacadosV2(context, offset, count, lastnid, temporadaCacheId, callback);
        }
    }

    /**
     * Obtiene los destacados globales.
     *
     * @param context
     * @param page
     * @param count
     * @param callback
     */
    private static void getDestacadosV2(final Context context, int page, int count, long lastnid, String temporadaCacheId, final GetDestacadosV2Callback callback) {
        // The type list is fixed here, whatever the caller asked for on the program path.
        String url = context.getString(R.string.base_url_eltrece) + context.getString(R.string.destacados_url) + "?v=2&types=momento_culminante,capitulo_completo,articulo,contenido_exclusivo";

        if (lastnid != 0l) {
            url += "&lastnid=" + lastnid;
        }

        if (page != 0) {
            url += "&offset=" + page;
        }
        // Unlike the program path, this checks for null, so a null cache id just leaves out the
        // parameter.
        if (temporadaCacheId != null && !temporadaCacheId.isEmpty()) {
            url += "&cacheId=" + temporadaCacheId;
        }
        // A count of 0 leaves out the count parameter instead of using CantidadDeDestacados.
        if (count != 0) {
            url += "&count=" + count;
        }


        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Gson gson = new GsonBuilder()
                        .create();

                try {
                    ListDestacadosModel contenido = gson.fromJson(response.toString(), ListDestacadosModel.class);
                    callback.onSuccess(contenido);

                } catch (Exception e) {
                    callback.onFail(e.getMessage());
                }
            }
        };

        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFail(error.getMessage());
            }
        };

        JsonObjectRequest arrReq = new JsonObjectRequest(Request.Method.GET, url, null, jsonListener, errorResponse);

        VolleySingleton.getInstance(context).addToRequestQueue(arrReq);
    }


    /**
     * Obtiene las temporadas destacadas, usando la copia guardada si existe.
     *
     * @param context
     * @param callback
     */
    public static void getTemporadasDestacadas(final Context context, final GetTemporadasDestacadasCallback callback) {

        // This preferences file and these keys are shared with the private overload, which writes
        // the copy this method reads.
        SharedPreferences preferences = context.getSharedPreferences("eltrece_preferences", Context.MODE_PRIVATE);

        final String json = preferences.getString("Menu_Json_String", "");
        final long json_time = preferences.getLong("Menu_Json_String_TIME", 0);

        // The saved copy is used only when the string is non-empty and a save time exists.
        // Otherwise the caller waits for the network.
        if (!json.equals("") && json_time > 0L) {
            long actualTime = System.currentTimeMillis();

            long time = actualTime - json_time;
            // Integer division truncates to whole hours, so a copy saved 24 hours 50 minutes ago
            // gives 24 and is still treated as fresh.
            long time_diff = time / 1000 / 60 / 60;

            Gson gson = new GsonBuilder()
                    .create();

            Type arrayShowType = new TypeToken<List<TemporadasDestacadasModel>>() {
            }.getType();
            List<TemporadasDestacadasModel> retShows = gson.fromJson(json.toString(), arrayShowType);
            // The caller gets the saved list at once, before any refresh is started.
            callback.onSuccess(retShows);

            // A copy saved 30 hours ago gives time_diff 30, which is more than 24, so a refresh
            // runs.
            if (time_diff > 24) {//24 HORAS
                // The refresh passes false, so it only updates the saved copy and the caller is
                // not notified a second time. The new data shows up on a later call.
                getTemporadasDestacadas(context, callback, false);
            }
        } else {
            // With nothing saved, the fetch reports its result or failure to the caller.
            getTemporadasDestacadas(context, callback, true);
        }
    }

    /**
     * Obtencion de las temporadas destacadas
     *
     * @param context
     * @param callback
     * @param UseCallback
     */
    private static void getTemporadasDestacadas(final Context context, final GetTemporadasDestacadasCallback callback, final boolean UseCallback) {

        String url = context.getString(R.string.base_url_eltrece) + context.getString(R.string.temporadas_destacadas_url);
        final SharedPreferences preferences = context.getSharedPreferences("eltrece_preferences", Context.MODE_PRIVATE);

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Gson gson = new GsonBuilder()
                        .create();

                Type arrayShowType = new TypeToken<List<TemporadasDestacadasModel>>() {
                }.getType();
                SharedPreferences.Editor editor = preferences.edit();

                // The raw response is saved only after it parses, so a body that fails to parse is
                // not stored and is reported through onFail.
                List<TemporadasDestacadasModel> retShows;
                try {
                    retShows = gson.fromJson(response.toString(), arrayShowType);
                } catch (Exception e) {
                    if (UseCallback) callback.onFail(e.getMessage());
                    return;
                }
                // The time is saved together with the body, and the public overload uses it to
                // measure age.
                editor.putString("Menu_Json_String", response.toString());
                editor.putLong("Menu_Json_String_TIME", System.currentTimeMillis());
                editor.apply();

                if (UseCallback) callback.onSuccess(retShows);

            }
        };

        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a background refresh a network error is silent, and the previous saved copy
                // stays in place.
                if (UseCallback) callback.onFail(error.getMessage());
            }
        };

        JsonArrayRequest arrReq = new JsonArrayRequest(url, responseListener, errorResponse);

        // Volley's HTTP cache is turned off, so each refresh goes to the network and
        // SharedPreferences holds the only copy.
        arrReq.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(arrReq);
    }


    public static void getContenido(final Context context, final long nid, final GetContenidoCallback callback) {

        // The same node URL that getTemporada uses, parsed here as a ContenidoModel.
        String url = context.getString(R.string.base_url_eltrece) + "services/node/" + nid + ".json";

        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Gson gson = new GsonBuilder()
                        .create();

                try {
                    ContenidoModel contenido = gson.fromJson(response.toString(), ContenidoModel.class);
                    callback.onSuccess(contenido);

                } catch (Exception e) {
                    callback.onFail(e.getMessage());
                }
            }
        };

        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFail(error.getMessage());
            }
        };

        JsonObjectRequest arrReq = new JsonObjectRequest(Request.Method.GET, url, null, jsonListener, errorResponse);

        VolleySingleton.getInstance(context).addToRequestQueue(arrReq);

    }

    public static void getTemporada(final Context context, final long nid, final GetTemporadaCallback callback) {

        final String url = context.getString(R.string.base_url_eltrece) + "services/node/" + nid + ".json";
        TemporadaModel temporadaInstance = null;

        // If the database lookup throws, the error is logged and the code falls through to the
        // network request.
        try {
            TemporadaDB temporadaDB = new TemporadaDB(context);
            temporadaInstance = temporadaDB.getTemporada(nid);
        } catch (Exception err) {
            Logger.error(TAG, "temporadaDB.getTemporada(nid)", err, true);
        }

        // When the local lookup returns a model, it goes straight to the callback and no request
        // is queued.
        if (temporadaInstance != null) {
            callback.onSuccess(temporadaInstance);
        } else {
            Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Gson gson = new GsonBuilder()
                            .create();

                    try {
                        TemporadaModel temporadaInstance = gson.fromJson(response.toString(), TemporadaModel.class);
                        try {
                            TemporadaDB temporadaDB = new TemporadaDB(context);
                            // Both background URL columns get background.mobile.filename. If
                            // anything in that chain is null, or the insert throws, the empty
                            // catch swallows it, and the model is still delivered below.
                            temporadaDB.addTemporada(String.valueOf(nid), temporadaInstance.background_color, temporadaInstance.background.mobile.filename, temporadaInstance.background.mobile.filename, (int) temporadaInstance.comment_count, response.toString());
                        } catch (Exception err) {
                        }

                        callback.onSuccess(temporadaInstance);

                    } catch (Exception e) {
                        callback.onFail(e.getMessage());
                    }
                }
            };

            Response.ErrorListener errorResponse = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onFail(error.getMessage());
                }
            };

            JsonObjectRequest arrReq = new JsonObjectRequest(Request.Method.GET, url, null, jsonListener, errorResponse);

            VolleySingleton.getInstance(context).addToRequestQueue(arrReq);
        }
    }

    /**
     * Obtención de la grilla
     *
     * @param context
     * @param callback
     */
    public static void getGrilla(final Context context, final GetGrillaCallback callback) {

        String url = context.getString(R.string.base_url_eltrece) + context.getString(R.string.grilla_url);

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Gson gson = new GsonBuilder()
                        .create();

                Type arrayShowType = new TypeToken<List<GrillaDiaModel>>() {
                }.getType();

                // The JSON array is mapped onto a list of GrillaDiaModel, one per entry, and
                // passed on as is.
                List<GrillaDiaModel> dias = gson.fromJson(response.toString(), arrayShowType);
                callback.onSuccess(dias);

            }
        };

        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFail(error.getMessage());
            }
        };

        // This request keeps Volley's default caching, unlike the featured-seasons request.
        JsonArrayRequest arrReq = new JsonArrayRequest(url, responseListener, errorResponse);

        VolleySingleton.getInstance(context).addToRequestQueue(arrReq);
    }

    ////// INTERFACES - LISTENERS

    public interface GetDestacadosV2Callback {
        /**
         * onFail receives an exception or VolleyError message, and getMessage can return null.
         */
        void onSuccess(ListDestacadosModel contenido);

        void onFail(String error);
    }

    public interface GetTemporadasDestacadasCallback {
        void onSuccess(List<TemporadasDestacadasModel> temporadas);

        void onFail(String error);
    }

    public interface GetContenidoCallback {
        void onSuccess(ContenidoModel contenido);

        void onFail(String error);
    }

    public interface GetTemporadaCallback {
        void onSuccess(TemporadaModel temporada);

        void onFail(String error);
    }

    public interface GetGrillaCallback {
        void onSuccess(List<GrillaDiaModel> dias);

        void onFail(String error);
    }
}
