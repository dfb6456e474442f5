/*
 * Builds platform request URLs from BASE_URL and sends them through the shared
 * AsyncHttpClientIamat, after initClient has set both up. Every other method dereferences mClient,
 * so calling one before initClient fails. The POST helpers put their arguments into RequestParams
 * and post to a path under "atcode" or "user". fetch covers the two cases the client is not used
 * for: it runs a plain HttpURLConnection inside the client's HttpGetAsyncTask, so the same handler
 * receives the result.
 */
package com.ralvirix.libs.utils;

import android.content.Context;

import com.ralvirix.libs.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform's HTTP API. Paths are relative to BASE_URL (ending in "/"), which starts as the
 * api_base_url setting and is replaced by the metadata's "host". Every call goes through the one
 * session client, mClient, and calls back on the UI thread.
 */
public class ApiCalls {

    public static AsyncHttpClientIamat mClient;
    public static String BASE_URL;
    public static String UserAgent;

    public static void initClient(Context context) {
        // Set only when empty, so a host already put into BASE_URL survives a second initClient.
        if (BASE_URL == null) {
            BASE_URL = context.getString(R.string.api_base_url);
        }
        // The client and UserAgent are created once; later calls keep the client built from the
        // first context.
        if (mClient == null) {
            UserAgent = "Mozilla/5.0" + Utilities.getVersions(context, true);
            mClient = new AsyncHttpClientIamat(context, UserAgent);
        }
    }

    public static void get(String path, AsyncHttpClientIamat.RequestParams params, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        // path is appended as is, so "atcode/abc/medias" becomes BASE_URL + "atcode/abc/medias"; a
        // leading "/" would double the slash.
        mClient.get(BASE_URL + path, params, handler);
    }

    public static void post(String path, HttpEntity entity, String contentType, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        mClient.post(BASE_URL + path, entity, contentType, handler);
    }

    /** GETs an absolute URL; a gzipped file (".gz") comes back unzipped. */
    public static void getExternalUrl(String url, AsyncHttpClientIamat.RequestParams params, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        // The .gz branch ignores params and sends no cookie, going through fetch with gzip set.
        if (url.endsWith(".gz")) {
            fetch(url, null, true, handler);
        } else {
            mClient.get(url, params, handler);
        }
    }

    /** The session cookie, as the socket's handshake sends it. */
    public static String getCookie() {
        return mClient.getCookieStringFromShared();
    }

    /** Ends the session on the server; the cookie is taken now, as the caller drops it next. */
    public static void getLogout() {
        // The handler is a bare AsyncHttpResponseHandler, so the result is not looked at.
        fetch(BASE_URL + "user/logout", getCookie(), false, new AsyncHttpClientIamat.AsyncHttpResponseHandler());
    }

    public static void registerUser(String socialNet, JSONObject socialNetData, JSONObject identityProvider, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
        params.put("socialNet", socialNet);
        params.put("data", socialNetData);
        params.put("identityProvider", identityProvider);
        mClient.post(BASE_URL + "user/register", params, handler);
    }

    public static void postFriends(String atcode, JSONArray friends, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
        params.put("friends", friends);
        // For atcode "abc", this posts to BASE_URL + "user/atcode/abc/friends"; the other atcode
        // helpers build their paths the same way.
        mClient.post(BASE_URL + "user/atcode/" + atcode + "/friends", params, handler);
    }

    public static void uploadMedia(String atcode, String pictureBase64, String title, String text, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
        // The picture goes in the "image" param as the string the caller already encoded in
        // Base64.
        params.put("image", pictureBase64);
        params.put("title", title);
        params.put("text", text);
        mClient.post(BASE_URL + "atcode/" + atcode + "/medias", params, handler);
    }

    public static void postPhotoAction(String atcode, String pictureBase64, String idPhotoAction, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
        params.put("image", pictureBase64);
        mClient.post(BASE_URL + "atcode/" + atcode + "/photo_action/" + idPhotoAction, params, handler);
    }

    public static void sendUserMsg(String atcode, String question, String message, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
        params.put("question", question);
        params.put("message", message);
        mClient.post(BASE_URL + "atcode/" + atcode + "/messages", params, handler);
    }

    public static void updateEmail(String atcode, String email, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
        params.put("email", email);
        mClient.post(BASE_URL + "user/atcode/" + atcode + "/email", params, handler);
    }

    /** The featured tweets: a list of media ids, each one then read through getMedia. */
    public static void getMediaTweets(String atcode, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) throws IOException {
        get("atcode/" + atcode + "/medias?type=tweet", null, handler);
    }

    /** A GET outside the session client, for what it can't do: unzip a body, or send a given cookie. */
    private static void fetch(String url, final String cookie, final boolean gzip, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
        // Runs inside the client's HttpGetAsyncTask, so the handler is driven the same way as for
        // requests the client sends itself.
        mClient.new HttpGetAsyncTask(handler) {
            @Override
            protected String doInBackground(String... urls) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                    connection.setRequestProperty("User-Agent", UserAgent);
                    if (cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    // A status other than 200 returns its code as text, for example "404", instead
                    // of a body.
                    if (connection.getResponseCode() != 200) {
                        return String.valueOf(connection.getResponseCode());
                    }
                    InputStream in = gzip ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream();
                    // The "\\A" delimiter makes the whole stream a single token, so next() reads
                    // the full body; an empty stream gives "".
                    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    String body = scanner.hasNext() ? scanner.next() : "";
                    in.close();
                    // resultOK is set only after a 200 body has been read; the error paths return
                    // text and leave it unchanged.
                    resultOK = true;
                    return body;
                } catch (IOException e) {
                    // An I/O failure, including a stream that is not valid gzip, returns the
                    // exception's message as the result.
                    return e.getMessage();
                }
            }
        }.execute(url);
    }
}
