/*
 * Stand-in for the channel's servers, which can't be had here: its content API (featured contents
 * per programme and for the home with paging and cache ids, nodes, featured programmes, schedule,
 * app update status), its comment API with the sign-in it needs, and its images, on
 * http://localhost:8092/ (JDK HttpServer). It answers from the data files in
 * stubs/server/data/eltrece (nodes.json, grilla.json, update.json, comentarios.json, files/) and
 * from what clients sent: users, comments, replies and likes are kept and later reads answer from
 * them. The sign-in is a plain stand-in: a known name needs its password, a new one is registered.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.PlatformServer.Status;

/**
 * Reads every data file once, in the constructor, then answers each request on the JDK server's
 * daemon threads through handle, which hands paths to route. Users, comments and likes live only
 * in memory, so calling stop and then start again brings back the seed files' state.
 */
public class ChannelServer {

    public static final int PORT = 8092;
    static final File DATA = new File("stubs/server/data/eltrece");
    static final String[] DIAS = {"Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado"};

    private static ChannelServer running;

    /** Every node (programmes and contents) by nid, in file order. */
    public final Map<Long, JSONObject> nodes = Collections.synchronizedMap(new java.util.LinkedHashMap<Long, JSONObject>());
    /** The current and the lowest supported app version, with the message for each case. */
    public final JSONObject update;
    /** Users by name: {uid, name, pass, picture}. */
    public final Map<String, JSONObject> users = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    /** Comments and replies: {cid, nid, pid, uid, created, text, likes[]}. */
    public final List<JSONObject> comments = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final JSONObject grilla;
    private int lastCid;
    private int lastUid;
    private HttpServer http;

    /**
     * Repeated calls share one server; a new one is built, with the files read again, only after
     * stop has cleared running.
     */
    public static synchronized ChannelServer start() throws Exception {
        if (running == null) {
            ChannelServer server = new ChannelServer();
            server.listen();
            running = server;
        }
        return running;
    }

    public void stop() {
        synchronized (ChannelServer.class) {
            http.stop(0);
            running = null;
        }
    }

    ChannelServer() throws IOException, JSONException {
        JSONArray all = new JSONArray(read("nodes.json"));
        for (int i = 0; i < all.length(); i++) {
            nodes.put(all.getJSONObject(i).getLong("nid"), all.getJSONObject(i));
        }
        update = new JSONObject(read("update.json"));
        grilla = new JSONObject(read("grilla.json"));
        JSONObject seed = new JSONObject(read("comentarios.json"));
        for (int i = 0; i < seed.getJSONArray("usuarios").length(); i++) {
            JSONObject user = seed.getJSONArray("usuarios").getJSONObject(i);
            users.put(user.getString("name"), user);
            lastUid = Math.max(lastUid, user.getInt("uid"));
        }
        for (int i = 0; i < seed.getJSONArray("comentarios").length(); i++) {
            JSONObject comment = seed.getJSONArray("comentarios").getJSONObject(i);
            comments.add(comment);
            lastCid = Math.max(lastCid, comment.getInt("cid"));
        }
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    private void listen() throws Exception {
        http = PlatformServer.serve(PORT, "ChannelServer", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/sites/default/files/")) {
                // An image style (styles/<WxH>/public/) is served as the original.
                File file = new File(DATA, "files/" + path.substring(21).replaceFirst("^styles/[^/]+/public/", ""));
                if (!file.isFile() || path.contains("..")) {
                    throw new Status(404);
                }
                body = Files.readAllBytes(file.toPath());
                type = "image/png";
            } else {
                String post = exchange.getRequestMethod().equals("POST") ? new String(PlatformServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) : null;
                Object answer = route(path.substring(1).split("/"), PlatformServer.query(exchange.getRequestURI().getRawQuery()), post == null ? null : new JSONObject(post));
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status e) {
            status = e.code;
            body = new JSONObject(Collections.singletonMap("error", status)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        PlatformServer.send(exchange, status, type, body);
    }

    private Object route(String[] p, Map<String, String> q, JSONObject post) throws JSONException {
        String route = String.join("/", p);
        if (route.equals("services/destacados.json")) {
            return destacados(0, q);
        }
        if (route.equals("services/temporadas_destacadas.json")) {
            JSONArray temporadas = new JSONArray();
            for (JSONObject node : nodes()) {
                if (node.optString("type").equals("temporada") && node.optBoolean("destacada")) {
                    temporadas.put(node);
                }
            }
            return temporadas;
        }
        if (route.equals("services/grilla.json")) {
            return grilla();
        }
        if (route.equals("services/android/update.json")) {
            // A missing or non-numeric version makes parseInt throw, which handle answers with
            // 500. With minima 10 and ultima 12, version 9 gives 2, 11 gives 1 and 12 gives 0.
            int version = Integer.parseInt(q.get("version"));
            int status = version < update.getInt("minima") ? 2 : version < update.getInt("ultima") ? 1 : 0;
            return new JSONObject().put("status", status)
                    .put("message", status == 2 ? update.getString("mensaje_obligatorio") : status == 1 ? update.getString("mensaje_opcional") : "");
        }
        if (route.equals("services/user/login.json") && post != null) {
            return login(post.optString("name"), post.optString("pass"));
        }
        if (route.equals("services/comment.json") && post != null) {
            return postComment(post);
        }
        if (route.equals("services/comment/likes.json")) {
            JSONObject liked = new JSONObject();
            for (String cid : q.getOrDefault("cids", "").split(",")) {
                JSONObject comment = comment(cid, false);
                if (comment != null && !q.getOrDefault("uid", "").isEmpty() && contains(comment.getJSONArray("likes"), q.get("uid"))) {
                    liked.put(cid, "vote_up");
                }
            }
            return liked;
        }
        if (p.length == 4 && route.startsWith("services/comment/") && p[3].equals("replies.json")) {
            return page(thread(0, p[2]), q);
        }
        if (p.length == 4 && route.startsWith("services/comment/") && p[3].equals("vote.json") && post != null) {
            return vote(comment(p[2], true), post);
        }
        if (p.length == 3 && p[0].equals("services") && p[1].equals("node") && p[2].endsWith(".json")) {
            JSONObject node = nodes.get(Long.parseLong(p[2].replace(".json", "")));
            if (node == null) {
                throw new Status(404);
            }
            return new JSONObject(node.toString()).put("comment_count", thread(node.getLong("nid"), "0").size());
        }
        if (p.length == 4 && p[1].equals("node") && p[3].equals("destacados.json")) {
            return destacados(Long.parseLong(p[2]), q);
        }
        if (p.length == 4 && p[1].equals("node") && p[3].equals("comments.json")) {
            List<JSONObject> thread = thread(Long.parseLong(p[2]), "0");
            // The thread is reversed so a node's comments come newest first; replies keep the
            // oldest-first order of thread.
            Collections.reverse(thread);
            return page(thread, q);
        }
        throw new Status(404);
    }

    private List<JSONObject> nodes() {
        synchronized (nodes) {
            return new ArrayList<JSONObject>(nodes.values());
        }
    }

    /**
     * A programme's featured contents (programa 0: the home's), newest first, of the types asked,
     * from offset or after lastnid, count of them (10 by default); idcache names this list.
     */
    private JSONObject destacados(long programa, Map<String, String> q) throws JSONException {
        List<String> types = Arrays.asList(q.getOrDefault("types", "").split(","));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject node : nodes()) {
            if (node.optBoolean("destacado") && types.contains(node.optString("type")) && (programa == 0 || node.optLong("programa") == programa)) {
                list.add(node);
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("published"), a.optLong("published")));
        StringBuilder nids = new StringBuilder();
        int from = Integer.parseInt(q.getOrDefault("offset", "0"));
        for (int i = 0; i < list.size(); i++) {
            nids.append(list.get(i).getLong("nid")).append(',');
            // When lastnid names a listed node, the page starts right after it and overrides
            // offset; an unknown lastnid leaves offset in force.
            if (q.containsKey("lastnid") && String.valueOf(list.get(i).getLong("nid")).equals(q.get("lastnid"))) {
                from = i + 1;
            }
        }
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + count); i++) {
            JSONObject node = list.get(i);
            JSONObject item = new JSONObject().put("nid", node.getLong("nid")).put("type", node.getString("type"))
                    .put("title", node.getString("title")).put("has_video", node.has("video"))
                    .put("image", node.getJSONArray("images").getJSONObject(0))
                    .put("mancheta", new JSONObject().put("label", node.optString("mancheta")).put("pagetype", node.getString("type")));
            if (node.has("video")) {
                item.put("video", node.getJSONObject("video"));
            }
            items.put(item);
        }
        // idcache hashes every matching nid in order, so it changes only when the featured list
        // changes, never with offset or count.
        return new JSONObject().put("pager", new JSONObject().put("idcache", Integer.toHexString(nids.toString().hashCode())))
                .put("items", items);
    }

    /** The next seven days of the weekly schedule, from today. */
    private JSONArray grilla() throws JSONException {
        JSONArray dias = new JSONArray();
        Calendar dia = Calendar.getInstance();
        dia.set(Calendar.HOUR_OF_DAY, 0);
        dia.set(Calendar.MINUTE, 0);
        dia.set(Calendar.SECOND, 0);
        dia.set(Calendar.MILLISECOND, 0);
        JSONArray semana = grilla.getJSONArray("semana");
        for (int d = 0; d < 7; d++) {
            long inicioDia = dia.getTimeInMillis() / 1000;
            List<JSONObject> eventos = new ArrayList<JSONObject>();
            for (int i = 0; i < semana.length(); i++) {
                JSONObject slot = semana.getJSONObject(i);
                // DAY_OF_WEEK minus one runs from 0 for Sunday to 6 for Saturday, the order of
                // DIAS and of each slot's dias values.
                if (contains(slot.getJSONArray("dias"), String.valueOf(dia.get(Calendar.DAY_OF_WEEK) - 1))) {
                    String[] hora = slot.getString("hora").split(":");
                    // For hora "21:30" the event starts 77400 seconds after midnight of that day.
                    long inicio = inicioDia + Integer.parseInt(hora[0]) * 3600 + Integer.parseInt(hora[1]) * 60;
                    JSONObject programa = nodes.get(slot.getLong("nid"));
                    eventos.add(new JSONObject().put("inicio", inicio).put("fin", inicio + slot.getInt("duracion") * 60)
                            .put("title", programa.getString("title")).put("nid", programa.getLong("nid"))
                            .put("image", programa.getJSONObject("image")).put("atcode", programa.optString("atcode")));
                }
            }
            eventos.sort((a, b) -> Long.compare(a.optLong("inicio"), b.optLong("inicio")));
            dias.put(new JSONObject().put("dia", inicioDia).put("inicio", inicioDia).put("fin", inicioDia + 86400)
                    .put("titulo", DIAS[dia.get(Calendar.DAY_OF_WEEK) - 1]).put("Eventos", new JSONArray(eventos)));
            dia.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dias;
    }

    private synchronized JSONObject login(String name, String pass) throws JSONException {
        if (name.isEmpty() || pass.isEmpty()) {
            throw new Status(400);
        }
        JSONObject user = users.get(name);
        if (user == null) {
            // Uids are kept as strings, one past the highest seen, so they never repeat a seeded
            // one.
            user = new JSONObject().put("uid", String.valueOf(++lastUid)).put("name", name).put("pass", pass);
            users.put(name, user);
        } else if (!user.getString("pass").equals(pass)) {
            throw new Status(401);
        }
        return publicUser(user);
    }

    private JSONObject userByUid(String uid) {
        synchronized (users) {
            for (JSONObject user : users.values()) {
                if (user.optString("uid").equals(uid)) {
                    return user;
                }
            }
        }
        return null;
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        return new JSONObject().put("uid", user.getString("uid")).put("name", user.getString("name")).put("picture", user.opt("picture"));
    }

    private synchronized JSONObject postComment(JSONObject post) throws JSONException {
        JSONObject user = userByUid(String.valueOf(post.optInt("uid")));
        JSONArray body = post.optJSONObject("comment_body") == null ? null : post.getJSONObject("comment_body").optJSONArray("und");
        String text = body == null || body.length() == 0 ? "" : body.getJSONObject(0).optString("value").trim();
        if (user == null) {
            throw new Status(403);
        }
        // A pid of 0 makes a top-level comment; any other pid must name a kept comment.
        if (text.isEmpty() || !nodes.containsKey(post.optLong("nid")) || (post.optInt("pid") != 0 && comment(String.valueOf(post.optInt("pid")), false) == null)) {
            throw new Status(400);
        }
        JSONObject comment = new JSONObject().put("cid", String.valueOf(++lastCid)).put("nid", post.getLong("nid"))
                .put("pid", post.optInt("pid")).put("uid", user.getString("uid")).put("text", text)
                .put("created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date())).put("likes", new JSONArray());
        comments.add(comment);
        return new JSONObject().put("cid", comment.getString("cid"));
    }

    private synchronized JSONObject vote(JSONObject comment, JSONObject post) throws JSONException {
        String uid = post.optString("uid");
        if (userByUid(uid) == null) {
            throw new Status(403);
        }
        JSONArray likes = comment.getJSONArray("likes");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < likes.length(); i++) {
            if (!likes.getString(i).equals(uid)) {
                kept.put(likes.getString(i));
            }
        }
        // The user's earlier like is always dropped first, so "up" adds exactly one and any other
        // value removes it.
        if (post.optString("value").equals("up")) {
            kept.put(uid);
        }
        comment.put("likes", kept);
        return new JSONObject().put("cid", comment.getString("cid")).put("count", kept.length());
    }

    private JSONObject comment(String cid, boolean required) {
        synchronized (comments) {
            for (JSONObject comment : comments) {
                if (comment.optString("cid").equals(cid)) {
                    return comment;
                }
            }
        }
        if (required) {
            throw new Status(404);
        }
        return null;
    }

    /** The comments of a node (nid, pid "0") or the replies to a comment (nid 0, its cid), oldest first. */
    private List<JSONObject> thread(long nid, String pid) {
        List<JSONObject> thread = new ArrayList<JSONObject>();
        synchronized (comments) {
            for (JSONObject comment : comments) {
                // A nid of 0 matches comments on any node.
                if (String.valueOf(comment.optInt("pid")).equals(pid) && (nid == 0 || comment.optLong("nid") == nid)) {
                    thread.add(comment);
                }
            }
        }
        return thread;
    }

    /** A page of comments as the app reads them: the text ends in a line break, as the site renders it. */
    private JSONArray page(List<JSONObject> thread, Map<String, String> q) throws JSONException {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(thread.size(), offset + count); i++) {
            JSONObject comment = thread.get(i);
            JSONObject user = userByUid(comment.getString("uid"));
            page.put(new JSONObject().put("cid", comment.getString("cid")).put("created", comment.getString("created"))
                    .put("comment", comment.getString("text") + "\n").put("user", publicUser(user))
                    .put("replies_count", thread(0, comment.getString("cid")).size())
                    .put("ratings", new JSONObject().put("count", comment.getJSONArray("likes").length())));
        }
        return page;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (String.valueOf(array.opt(i)).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
