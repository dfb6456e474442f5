/*
 * Wraps the channel's user and comment web services behind one process-wide instance. Each public
 * call builds a path, and for posts a JSON body, and hands both to send, which queues an uncached
 * Volley StringRequest against the base URL read from resources. The signed-in user is held in
 * memory and mirrored as Gson JSON in the app's private preferences: the constructor restores it
 * on the first getInstance, and login and logout keep both copies in step. Answers reach the
 * caller as raw strings, except login, which parses its answer into UserDataElTrece first.
 * postComment reads the user's fields, so it should run after a login has completed.
 */
package login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Logger;

import java.util.List;

import login.model.Comment13;
import login.model.CommentBody13;
import login.model.UserDataElTrece;
import login.model.Value13;

/**
 * The channel's user and comment services: sign-in, the signed-in user, comments and replies of a
 * node, likes and posting. Requests go to base_url_eltrece through the Volley queue; the user is
 * kept in the app preferences.
 */
public class ElTreceApiManager {
    private static final String TAG = "ElTreceApiManager";
    /**
     * Preference key of the stored user: login writes it, logout removes it and the constructor
     * reads it back.
     */
    private static final String USER_DATA = "User_Data";
    /**
     * Created lazily by getInstance; it holds the application context, not the caller's, so
     * keeping it for the whole process keeps no activity alive.
     */
    private static ElTreceApiManager instance;

    private final Context context;
    private final String baseUrl;
    /**
     * Null when nobody is signed in; set by login, cleared by logout, restored from preferences at
     * construction.
     */
    private UserDataElTrece user;

    private ElTreceApiManager(Context context) {
        this.context = context.getApplicationContext();
        baseUrl = this.context.getString(R.string.base_url_eltrece);
        // The empty default means nothing was stored, so the field stays null and isLogged answers
        // false.
        String json = preferences().getString(USER_DATA, "");
        if (!json.isEmpty()) {
            user = new Gson().fromJson(json, UserDataElTrece.class);
        }
    }

    /**
     * Synchronized so two first callers on different threads cannot build two instances; only the
     * first call's context is used, and later calls get that same instance whatever they pass.
     */
    public static synchronized ElTreceApiManager getInstance(Context context) {
        if (instance == null) {
            instance = new ElTreceApiManager(context);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(Const.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLogged() {
        // Both conditions count: a user object whose loggedIn flag is false reads as signed out.
        return user != null && user.loggedIn;
    }

    public UserDataElTrece getUser() {
        return user;
    }

    /**
     * The answer is parsed into UserDataElTrece before the listener sees it; a failure goes
     * straight to errorListener, or is only logged by send when that is null.
     */
    public void login(String name, String password, final Response.Listener<UserDataElTrece> listener, Response.ErrorListener errorListener) {
        // quote escapes each value as a JSON string literal, so quotes or backslashes cannot break
        // the body; a name a"b is sent as "a\"b".
        String body = "{\"name\":" + quote(name) + ",\"pass\":" + quote(password) + "}";
        send(Request.Method.POST, "services/user/login.json", body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                UserDataElTrece logged = new Gson().fromJson(response, UserDataElTrece.class);
                // Set before saving, so the stored copy also reads as signed in when the
                // constructor restores it.
                logged.loggedIn = true;
                user = logged;
                // apply writes the preferences in the background; the field was set one line
                // above, so isLogged is already true when the listener runs.
                preferences().edit().putString(USER_DATA, new Gson().toJson(logged)).apply();
                listener.onResponse(logged);
            }
        }, errorListener);
    }

    /**
     * Clears only local state; no request is sent.
     */
    public void logout() {
        user = null;
        preferences().edit().remove(USER_DATA).apply();
    }

    /**
     * offset and count page the node's comments; the answer is passed on unparsed.
     */
    public void getNodeComments(long nid, long offset, int count, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "services/node/" + nid + "/comments.json?offset=" + offset + "&count=" + count, null, listener, errorListener);
    }

    /**
     * Without an error listener, send substitutes one that only logs the failure.
     */
    public void getNodeResponses(long cid, long offset, int count, Response.Listener<String> listener) {
        getNodeResponses(cid, offset, count, listener, null);
    }

    public void getNodeResponses(long cid, long offset, int count, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "services/comment/" + cid + "/replies.json?offset=" + offset + "&count=" + count, null, listener, errorListener);
    }

    /**
     * Answers with the cids, of those asked, that the signed-in user likes, as {"cid":"vote_up"}.
     */
    public void checkLikeNodeComments(List<String> cids, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Signed out, the uid parameter is sent empty.
        String uid = isLogged() ? user.uid : "";
        // The cids are joined with commas, so ["5","7"] gives cids=5,7 and an empty list an empty
        // cids value.
        send(Request.Method.GET, "services/comment/likes.json?uid=" + uid + "&cids=" + TextUtils.join(",", cids), null, listener, errorListener);
    }

    public void voteComment(long nid, String cid, String direction, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // With no user held the uid is sent as an empty string; direction goes through unchanged
        // as the vote's value.
        String body = "{\"uid\":" + quote(user == null ? "" : user.uid) + ",\"nid\":" + nid + ",\"value\":" + quote(direction) + "}";
        send(Request.Method.POST, "services/comment/" + cid + "/vote.json", body, listener, errorListener);
    }

    /**
     * Posts a comment of the signed-in user on node nid; pid is the parent comment of a reply, 0
     * for a new comment.
     */
    public void postComment(long nid, int pid, String text, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Gson serialises this model, so its field names become the JSON keys of the body.
        Comment13 comment = new Comment13();
        comment.nid = nid;
        comment.pid = pid;
        // uid is kept as a string in the user but the comment takes an int, so it is parsed here.
        comment.uid = Integer.parseInt(user.uid);
        comment.name = user.name;
        comment.language = "und";
        comment.comment = text;
        Value13 value = new Value13();
        value.value = text;
        comment.comment_body = new CommentBody13();
        // The text goes out twice: as comment and as the single value in comment_body.und, whose
        // key matches the language set above.
        comment.comment_body.und = new Value13[]{value};
        send(Request.Method.POST, "services/comment.json", new Gson().toJson(comment), listener, errorListener);
    }

    /**
     * Gson turns a string into a quoted, escaped JSON literal; a null value gives the bare literal
     * null.
     */
    private static String quote(String value) {
        return new Gson().toJson(value);
    }

    /**
     * All requests pass here: a null errorListener becomes one that logs, a body that is not null
     * is sent as UTF-8 JSON, and no answer is cached.
     */
    private void send(int method, String path, final String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.error(TAG, "request failed: " + error, error, false);
                }
            };
        }
        // StringRequest by default sends form-encoded parameters, so the content type and body are
        // overridden to send the JSON text instead.
        StringRequest request = new StringRequest(method, baseUrl + path, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // GET calls pass a null body, so nothing is sent as the body.
                return body == null ? null : body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
        };
        // Without caching, asking again for the same comment page always reaches the server, which
        // matters after a post or a like changes it.
        request.setShouldCache(false);
        // Queued through the application context; the listeners run later, when the answer or the
        // error arrives.
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }
}
