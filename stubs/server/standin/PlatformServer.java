/*
 * Stand-in for the interactive platform's server, which can't be had here: its HTTP API on
 * http://localhost:8090/ (JDK HttpServer) and its socket.io side (netty-socketio on 8091, reached
 * through the HTTP server, which forwards /socket.io/ to it). It answers from the data files in
 * stubs/server/data/platform (one folder per atcode: metadata.json, atcode.json, media.json,
 * history.json; files/ is served as is, or gzipped as <name>.gz, also as the media host's files) and from what clients sent:
 * sessions (cookie express.sid), registrations, e-mails, friends, settings, uploads, messages,
 * chat and poll answers are kept, and later reads answer from them.
 */
package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.DataListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts netty-socketio with one /iamat/<atcode> namespace per data folder holding metadata.json,
 * then the HTTP server, which routes by path and relays socket.io traffic. Every HTTP request is
 * tied to a session by the express.sid cookie. Socket clients take their session from the cookie
 * in their handshake, so a sign-in over HTTP and the socket events that follow share one user.
 * Everything is kept in memory, and stop followed by start reloads the data folders.
 */
public class PlatformServer {

    public static final int HTTP_PORT = 8090;
    public static final int SOCKET_PORT = 8091;
    public static final String HOST = "http://localhost:" + HTTP_PORT + "/";
    static final File DATA = new File("stubs/server/data/platform");
    static final String COOKIE = "express.sid";
    static final List<String> CLIENT_EVENTS = Arrays.asList("sync_time", "chat_message", "poll_answered2", "poll_answered",
            "tweet_action_done", "stats", "game_join", "game_input", "chat_enter", "chat_leave", "chat_msg");

    private static PlatformServer running;

    /** One atcode: its data files, and what its clients sent. */
    public static class Atcode {
        public final String name;
        public final JSONObject metadata;
        public final JSONObject info;
        public final List<JSONObject> media = Collections.synchronizedList(new ArrayList<JSONObject>());
        public final List<JSONObject> history = Collections.synchronizedList(new ArrayList<JSONObject>());
        public final List<JSONObject> chat = Collections.synchronizedList(new ArrayList<JSONObject>());
        public final List<JSONObject> userMessages = Collections.synchronizedList(new ArrayList<JSONObject>());
        /** Every event the atcode's socket clients sent: {event, user, data}. */
        public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
        /** Poll id, then user id, then the index of the answer. */
        public final Map<String, Map<String, Integer>> answers = new ConcurrentHashMap<String, Map<String, Integer>>();
        public final Map<String, JSONArray> friends = new ConcurrentHashMap<String, JSONArray>();
        public final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();

        Atcode(File dir) throws IOException, JSONException {
            name = dir.getName();
            metadata = new JSONObject(read(new File(dir, "metadata.json"), "{}"));
            info = new JSONObject(read(new File(dir, "atcode.json"), "{}"));
            addAll(media, new JSONArray(read(new File(dir, "media.json"), "[]")));
            addAll(history, new JSONArray(read(new File(dir, "history.json"), "[]")));
        }
    }

    /** Raised by a route to answer with an HTTP status other than 200. */
    static class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super(String.valueOf(code));
            this.code = code;
        }
    }

    public final Map<String, Atcode> atcodes = new LinkedHashMap<String, Atcode>();
    /** Session id, then the session's user ({id, anonymous, name...}). */
    public final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
    /** Registered users by id. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    /** Every registration as received: {socialNet, data, identityProvider}. */
    public final List<JSONObject> registrations = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<UUID, String> socketSessions = new ConcurrentHashMap<UUID, String>();
    private final long started = System.currentTimeMillis();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Volatile, since request and socket threads read it through now().
     */
    private volatile long clockOffset;
    /**
     * Only changed inside synchronized (this) in handle, so anonymous ids never repeat.
     */
    private int anonymousCount;
    private HttpServer http;
    private SocketIOServer socket;

    public static synchronized PlatformServer start() throws Exception {
        if (running == null) {
            PlatformServer server = new PlatformServer();
            server.listen();
            running = server;
        }
        return running;
    }

    public void stop() {
        synchronized (PlatformServer.class) {
            http.stop(0);
            socket.stop();
            running = null;
        }
    }

    /** The server's clock runs this far ahead of this machine's (a platform in another time zone or badly set). */
    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public Atcode atcode(String name) {
        Atcode atcode = atcodes.get(name);
        if (atcode == null) {
            throw new Status(404);
        }
        return atcode;
    }

    /**
     * Emits an event to the clients of /iamat/<atcode>, as the platform's operator does; one with a
     * historyId joins the history, in place of the entry with that id; a change_context becomes the
     * metadata's context.
     */
    public void push(String atcode, String event, Object args) throws JSONException {
        if (event.equals("change_context")) {
            atcode(atcode).metadata.put("context", args);
        }
        if (args instanceof JSONObject && ((JSONObject) args).has("historyId")) {
            JSONObject data = (JSONObject) args;
            List<JSONObject> history = atcode(atcode).history;
            synchronized (history) {
                // Walking backwards keeps the indexes valid while every entry with that historyId
                // is removed.
                for (int i = history.size() - 1; i >= 0; i--) {
                    if (history.get(i).optString("id").equals(data.getString("historyId"))) {
                        history.remove(i);
                    }
                }
                history.add(new JSONObject().put("id", data.getString("historyId")).put("event", event).put("time", now()).put("data", data));
            }
        }
        namespace(atcode).getBroadcastOperations().sendEvent(event, toJava(args));
    }

    private void listen() throws Exception {
        File[] dirs = DATA.listFiles();
        Arrays.sort(dirs);
        for (File dir : dirs) {
            if (new File(dir, "metadata.json").exists()) {
                atcodes.put(dir.getName(), new Atcode(dir));
            }
        }
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(SOCKET_PORT);
        // Only polling is allowed: forward relays plain HTTP requests and cannot carry a WebSocket
        // upgrade.
        config.setTransports(Transport.POLLING);
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        for (String atcode : atcodes.keySet()) {
            namespace(atcode);
        }
        socket.start();
        http = serve(HTTP_PORT, "PlatformServer", this::handle);
        // The more specific /socket.io/ context wins over "/" for socket.io paths.
        http.createContext("/socket.io/", this::forward);
    }

    /** Sends the answer and ends the exchange (an empty body as no body at all). */
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the JDK server that there is no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** An HTTP server on localhost's port, answering every path with the handler on daemon threads. */
    static HttpServer serve(int port, String name, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private synchronized SocketIONamespace namespace(final String atcode) {
        String name = "/iamat/" + atcode;
        SocketIONamespace namespace = socket.getNamespace(name);
        if (namespace != null) {
            return namespace;
        }
        namespace = socket.addNamespace(name);
        namespace.addConnectListener(client -> socketSessions.put(client.getSessionId(), sessionOf(client.getHandshakeData().getHttpHeaders().getAll("Cookie"))));
        for (final String event : CLIENT_EVENTS) {
            namespace.addEventListener(event, Object.class, new DataListener<Object>() {
                @Override
                public void onData(SocketIOClient client, Object data, AckRequest ack) throws Exception {
                    // A payload that is not an object arrives as an empty JSONObject.
                    onSocketEvent(atcode(atcode), client, event, (JSONObject) JSONObject.wrap(data instanceof Map ? data : new HashMap<String, Object>()));
                }
            });
        }
        return namespace;
    }

    private void onSocketEvent(Atcode atcode, SocketIOClient client, String event, JSONObject data) throws JSONException {
        JSONObject user = user(socketSessions.get(client.getSessionId()));
        String userId = user.getString("id");
        atcode.received.add(new JSONObject().put("event", event).put("user", userId).put("data", data));
        if (event.equals("sync_time")) {
            client.sendEvent("sync_time_response", now());
        } else if (event.equals("chat_message")) {
            JSONObject message = new JSONObject().put("from", userId).put("to", data.optString("to"))
                    .put("message", data.optString("message")).put("time", now()).put("_localId", data.opt("_localId"));
            atcode.chat.add(message);
            // Both sides get it: the sender's copy tells its client the message was sent.
            for (SocketIOClient other : client.getNamespace().getAllClients()) {
                if (userId(other).equals(message.getString("to")) || userId(other).equals(userId)) {
                    other.sendEvent("chat_message", toJava(message));
                }
            }
        } else if (event.equals("poll_answered2")) {
            JSONObject poll = poll(atcode, data.optString("id"));
            if (poll != null) {
                Map<String, Integer> votes = atcode.answers.get(poll.getString("id"));
                if (votes == null) {
                    votes = new ConcurrentHashMap<String, Integer>();
                    atcode.answers.put(poll.getString("id"), votes);
                }
                // Answering again replaces the user's earlier vote. A non-numeric result throws.
                votes.put(userId, Integer.parseInt(data.getString("result")));
                client.sendEvent("poll_answered_response2", toJava(pollResults(atcode, poll, userId)));
            }
        }
    }

    /** The poll as the user sees it after voting: every answer's count and percentage, the user's choice and points. */
    private JSONObject pollResults(Atcode atcode, JSONObject poll, String userId) throws JSONException {
        JSONObject results = new JSONObject(poll.toString());
        Map<String, Integer> votes = atcode.answers.get(poll.getString("id"));
        JSONArray answers = results.getJSONArray("answers");
        int[] counts = new int[answers.length()];
        for (int vote : votes.values()) {
            if (vote >= 0 && vote < counts.length) {
                counts[vote]++;
            }
        }
        Integer mine = votes.get(userId);
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            // Percentages divide by every vote, out-of-range ones too: with 3 votes, 2 of them for
            // answer 0, it gets 67.
            answer.put("count", counts[i]).put("percentage", Math.round(100f * counts[i] / votes.size()));
            answer.put("selected", mine != null && mine == i);
            // Only the copy sent to the client loses "correct"; the history entry keeps it for
            // scoring.
            answer.remove("correct");
        }
        results.put("points", mine != null && mine >= 0 && mine < counts.length
                && poll.getJSONArray("answers").getJSONObject(mine).optBoolean("correct") ? poll.optInt("points") : 0);
        return results;
    }

    /** The newest sh_poll2 with this id in the atcode's history (its data). */
    private static JSONObject poll(Atcode atcode, String id) {
        JSONObject found = null;
        synchronized (atcode.history) {
            for (JSONObject entry : atcode.history) {
                JSONObject data = entry.optJSONObject("data");
                if (entry.optString("event").equals("sh_poll2") && data != null && data.optString("id").equals(id)) {
                    found = data;
                }
            }
        }
        return found;
    }

    /** A user's points: the points of every poll they answered right. */
    private int points(Atcode atcode, String userId) {
        int points = 0;
        for (Map.Entry<String, Map<String, Integer>> votes : atcode.answers.entrySet()) {
            Integer vote = votes.getValue().get(userId);
            JSONObject poll = poll(atcode, votes.getKey());
            JSONArray answers = poll == null ? null : poll.optJSONArray("answers");
            if (vote != null && answers != null && vote >= 0 && vote < answers.length()
                    && answers.optJSONObject(vote).optBoolean("correct")) {
                points += poll.optInt("points");
            }
        }
        return points;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String sid = sessionOf(exchange.getRequestHeaders().get("Cookie"));
        // A missing or unknown cookie gets a new anonymous session (anonimo-1, anonimo-2...); the
        // cookie is set again on every answer.
        if (!sessions.containsKey(sid)) {
            sid = UUID.randomUUID().toString();
            Map<String, Object> anonymous = new HashMap<String, Object>();
            anonymous.put("anonymous", true);
            anonymous.put("name", "");
            synchronized (this) {
                anonymous.put("id", "anonimo-" + (++anonymousCount));
            }
            sessions.put(sid, new JSONObject(anonymous));
        }
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            Object answer;
            if (path.startsWith("/files/") || path.startsWith("/uploads/") || path.startsWith("/media/")) {
                body = file(path);
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
                        : path.endsWith(".gz") ? "application/gzip" : "application/json; charset=utf-8";
            } else {
                String post = exchange.getRequestMethod().equals("POST") ? new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) : null;
                answer = route(path.substring(1).split("/"), query(exchange.getRequestURI().getRawQuery()),
                        post == null ? null : new JSONObject(post.isEmpty() ? "{}" : post), sid, exchange);
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status e) {
            status = e.code;
            body = new JSONObject(Collections.singletonMap("error", status)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, status, type, body);
    }

    private Object route(String[] p, Map<String, String> query, JSONObject post, String sid, HttpExchange exchange) throws Exception {
        JSONObject user = user(sid);
        String route = String.join("/", p);
        if (route.startsWith("metadata/atcodes/") || route.startsWith("metadata/tag/")) {
            JSONArray entries = new JSONArray();
            for (Atcode atcode : atcodes.values()) {
                boolean named = p[1].equals("atcodes") ? Arrays.asList(p[2].split(",")).contains(atcode.name)
                        : contains(atcode.metadata.optJSONArray("tags"), p[2]);
                if (named) {
                    entries.put(new JSONObject(atcode.metadata.toString()).put("atcode", atcode.name));
                }
            }
            if (entries.length() == 0) {
                throw new Status(404);
            }
            return new JSONObject().put("user", new JSONObject().put("data", user)).put("atcodes", entries);
        }
        if (route.equals("user/register") && post != null) {
            registrations.add(post);
            JSONObject data = post.optJSONObject("data");
            String net = post.optString("socialNet");
            if (data == null || net.isEmpty()) {
                throw new Status(400);
            }
            // id_str comes before id, giving ids such as "twitter-123".
            String id = net + "-" + data.optString("id_str", data.optString("id"));
            JSONObject registered = users.get(id);
            if (registered == null) {
                registered = new JSONObject().put("id", id).put("anonymous", false).put("teams", new JSONArray())
                        .put("email", data.optString("email")).put("position", "").put("company", "");
                users.put(id, registered);
            }
            registered.put("name", data.optString("name")).put("gender", data.optString("gender"))
                    .put("bio", data.optString("description", data.optString("bio")))
                    .put("twitter", net.equals("twitter") ? data.optString("screen_name") : "")
                    .put("photo_url", data.optString("profile_image_url", data.optString("photo_url",
                            net.equals("facebook") ? "https://graph.facebook.com/" + data.optString("id") + "/picture" : "")));
            // The session's anonymous user is replaced, so later requests with this cookie act as
            // the registered one.
            sessions.put(sid, registered);
            return new JSONObject().put("data", registered);
        }
        if (route.equals("user/logout")) {
            sessions.remove(sid);
            return new JSONObject().put("logout", true);
        }
        if (p[0].equals("user") && p.length >= 3 && p[1].equals("points")) {
            return new JSONObject().put("points", String.valueOf(points(atcode(p[2]), user.getString("id"))));
        }
        if (p[0].equals("user") && p.length >= 4 && p[1].equals("atcode")) {
            Atcode atcode = atcode(p[2]);
            String key = user.getString("id") + "/" + (p.length > 4 ? p[4] : "");
            if (p[3].equals("email") && post != null) {
                user.put("email", post.getString("email"));
                return new JSONObject().put("data", user);
            }
            if (p[3].equals("friends") && post != null) {
                atcode.friends.put(user.getString("id"), post.getJSONArray("friends"));
                return new JSONObject().put("friends", post.getJSONArray("friends").length());
            }
            if (p[3].equals("settings") && p.length == 5) {
                if (post != null) {
                    atcode.settings.put(key, post.get("value"));
                }
                // An unset setting is answered with an empty array.
                return new JSONObject().put("value", atcode.settings.containsKey(key) ? atcode.settings.get(key) : new JSONArray());
            }
        }
        if ((p[0].equals("atcode") || p[0].equals("atcodes")) && p.length >= 2) {
            return atcodeRoute(atcode(p[1]), p, query, post, user, exchange);
        }
        throw new Status(404);
    }

    private Object atcodeRoute(Atcode atcode, String[] p, Map<String, String> query, JSONObject post, JSONObject user,
                               HttpExchange exchange) throws Exception {
        String userId = user.getString("id");
        if (p.length == 2) {
            // The atcode refuses app versions older than it supports: the app then asks for an update.
            Matcher version = Pattern.compile("\\.Android\\.(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            if (version.find() && Integer.parseInt(version.group(1)) < atcode.metadata.optInt("minAppVersion")) {
                throw new Status(403);
            }
            return atcode.info;
        }
        String what = p[2];
        if (what.equals("media") && p.length == 4) {
            JSONArray found = new JSONArray();
            for (String id : p[3].split(",")) {
                JSONObject media = media(atcode, id);
                if (media != null) {
                    found.put(media);
                }
            }
            if (found.length() == 0) {
                throw new Status(404);
            }
            // A single id gives the media itself, a comma list gives an array.
            return p[3].contains(",") ? found : found.get(0);
        }
        if (what.equals("medias") && post != null) {
            JSONObject media = upload(atcode, post.getString("image"), user).put("caption", post.optString("title"));
            media.getJSONObject("data").put("title", post.optString("title")).put("text", post.optString("text"));
            return media;
        }
        if (what.equals("medias")) {
            JSONArray found = new JSONArray();
            synchronized (atcode.media) {
                for (JSONObject media : atcode.media) {
                    if ((!query.containsKey("type") || media.optString("type").equals(query.get("type")))
                            && (!query.containsKey("tags") || contains(media.optJSONArray("tags"), query.get("tags")))) {
                        found.put(media);
                    }
                }
            }
            return found;
        }
        if (what.equals("photo_action") && p.length == 4 && post != null) {
            JSONObject media = upload(atcode, post.getString("image"), user);
            JSONObject photo = new JSONObject().put("base", media.getJSONObject("data").getJSONObject("base"))
                    .put("userData", new JSONObject().put("name", user.optString("name")).put("photo_url", user.optString("photo_url")));
            synchronized (atcode.history) {
                for (JSONObject entry : atcode.history) {
                    JSONObject data = entry.optJSONObject("data");
                    if (entry.optString("event").equals("sh_photo_action") && data != null && data.optString("actionId").equals(p[3])) {
                        JSONArray photos = data.optJSONArray("media");
                        data.put("media", (photos == null ? new JSONArray() : photos).put(photo));
                    }
                }
            }
            JSONObject update = new JSONObject().put("_id", p[3]).put("media", new JSONArray().put(photo));
            namespace(atcode.name).getBroadcastOperations().sendEvent("sh_photo_action_update", toJava(update));
            return update;
        }
        if (what.equals("messages") && post != null) {
            JSONObject message = new JSONObject(post.toString()).put("user", userId).put("time", now());
            atcode.userMessages.add(message);
            return message;
        }
        if (what.equals("history")) {
            return new JSONObject().put("history", history(atcode, p, query));
        }
        if (what.equals("chat") && p.length == 4 && p[3].equals("messages")) {
            JSONArray mine = new JSONArray();
            synchronized (atcode.chat) {
                for (JSONObject message : atcode.chat) {
                    if (message.getString("from").equals(userId) || message.getString("to").equals(userId)) {
                        mine.put(message);
                    }
                }
            }
            return mine;
        }
        if (what.equals("attendees")) {
            JSONArray attendees = new JSONArray();
            for (JSONObject registered : users.values()) {
                attendees.put(new JSONObject().put("_id", registered.getString("id")).put("data", registered));
            }
            return attendees;
        }
        if (what.equals("ranking") && p.length >= 4) {
            return ranking(atcode, String.join("/", Arrays.copyOfRange(p, 3, p.length)), user);
        }
        throw new Status(404);
    }

    /** till/now/<n>, till/<time>/<n> (entries before that time) or marker/<id> (from that entry on), of the listed types. */
    private JSONArray history(Atcode atcode, String[] p, Map<String, String> query) throws JSONException {
        List<String> types = query.containsKey("type") && !query.get("type").isEmpty() ? Arrays.asList(query.get("type").split(",")) : null;
        boolean marker = p.length >= 5 && p[3].equals("marker");
        // For till/now/20 any time qualifies and only the last 20 are kept. A marker returns every
        // entry from that id on, the marker included.
        long till = marker || p[4].equals("now") ? Long.MAX_VALUE : Long.parseLong(p[4]);
        int max = marker ? Integer.MAX_VALUE : Integer.parseInt(p[5]);
        List<JSONObject> found = new ArrayList<JSONObject>();
        boolean reached = !marker;
        synchronized (atcode.history) {
            for (JSONObject entry : atcode.history) {
                reached |= marker && entry.optString("id").equals(p[4]);
                JSONObject shown = new JSONObject(entry.toString());
                // Times of 0 or less in the data count from the server's start, so the history is recent.
                if (shown.optLong("time") <= 0) {
                    shown.put("time", started + clockOffset + shown.optLong("time"));
                }
                if (reached && shown.getLong("time") < till && (types == null || types.contains(shown.optString("event")))) {
                    found.add(shown);
                }
            }
        }
        // Keeps the newest max entries, which are the last in history order.
        return new JSONArray(found.subList(Math.max(0, found.size() - max), found.size()));
    }

    /** Users by points; a route naming friends holds the user's friends (their Facebook ids) and the user; last/<n> keeps n. */
    private JSONObject ranking(Atcode atcode, String route, JSONObject user) throws JSONException {
        List<JSONObject> ranked = new ArrayList<JSONObject>();
        JSONArray friends = atcode.friends.get(user.getString("id"));
        for (JSONObject candidate : new ArrayList<JSONObject>(knownUsers(atcode))) {
            String id = candidate.getString("id");
            boolean friend = id.equals(user.getString("id"));
            for (int i = 0; friends != null && i < friends.length(); i++) {
                // Friends are matched as facebook-<id>, the ids that Facebook registrations get.
                friend |= id.equals("facebook-" + friends.optJSONObject(i).optString("id"));
            }
            if (!route.contains("friends") || friend) {
                ranked.add(new JSONObject().put("data", candidate).put("points", points(atcode, id)));
            }
        }
        // The sort is stable, so equal points keep the order of knownUsers.
        Collections.sort(ranked, (a, b) -> b.optInt("points") - a.optInt("points"));
        JSONObject me = new JSONObject().put("data", user).put("points", points(atcode, user.getString("id"))).put("position", -1);
        JSONArray ranking = new JSONArray();
        // With last/5 only the top five are listed, while "me" still gets its position from the
        // full ranking.
        int max = route.startsWith("last/") ? Integer.parseInt(route.substring(5)) : ranked.size();
        for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).put("position", i + 1);
            if (ranked.get(i).getJSONObject("data").getString("id").equals(user.getString("id"))) {
                me.put("position", i + 1);
            }
            if (i < max) {
                ranking.put(ranked.get(i));
            }
        }
        return new JSONObject().put("ranking", ranking).put("me", me);
    }

    /** Registered users and everyone who answered a poll of the atcode. */
    private List<JSONObject> knownUsers(Atcode atcode) {
        Map<String, JSONObject> known = new LinkedHashMap<String, JSONObject>(users);
        for (JSONObject session : sessions.values()) {
            for (Map<String, Integer> votes : atcode.answers.values()) {
                if (votes.containsKey(session.optString("id"))) {
                    known.put(session.optString("id"), session);
                }
            }
        }
        return new ArrayList<JSONObject>(known.values());
    }

    private static JSONObject media(Atcode atcode, String id) {
        synchronized (atcode.media) {
            for (JSONObject media : atcode.media) {
                if (media.optString("_id").equals(id)) {
                    return media;
                }
            }
        }
        return null;
    }

    /** Keeps an uploaded photo as a media of the atcode, served at uploads/<id>.original.jpg. */
    private JSONObject upload(Atcode atcode, String base64, JSONObject user) throws JSONException {
        String id = "upload-" + UUID.randomUUID();
        JSONObject base = new JSONObject().put("basePath", HOST + "uploads/").put("filename", id)
                .put("formats", new JSONArray().put("original")).put("ext", "jpg");
        JSONObject media = new JSONObject().put("_id", id).put("type", "image").put("timestamp", now()).put("user", user.getString("id"))
                .put("data", new JSONObject().put("src", "data:image/jpeg;base64," + base64).put("base", base));
        atcode.media.add(media);
        return media;
    }

    /** files/<name>, media/<path>/<name> (the media host's files, from files/; a base image's format is its file) or uploads/<media id>.<format>.jpg. */
    private byte[] file(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/uploads/")) {
            for (Atcode atcode : atcodes.values()) {
                // A name such as upload-<uuid>.original.jpg is cut at its first dot to find the
                // media id.
                JSONObject media = media(atcode, name.substring(0, name.indexOf('.')));
                if (media != null) {
                    String src = media.optJSONObject("data").optString("src");
                    return Base64.getMimeDecoder().decode(src.substring(src.indexOf(",") + 1));
                }
            }
            throw new Status(404);
        }
        File file = new File(DATA, "files/" + name);
        if (!file.exists() && !name.endsWith(".gz")) {
            // A base image's <filename>.<format>.<ext>: every format is the file itself.
            file = new File(DATA, "files/" + name.replaceFirst("\\.[^.]+(\\.[^.]+)$", "$1"));
        }
        if (!file.exists() && name.endsWith(".gz")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                // Calls file again with the path minus .gz, so base-image formats and uploads can
                // be gzipped too; a missing source still ends in 404.
                out.write(file(path.substring(0, path.length() - 3)));
            }
            return zipped.toByteArray();
        }
        if (!file.exists()) {
            throw new Status(404);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** Hands /socket.io/ requests on to netty-socketio and its answers back. */
    private void forward(HttpExchange exchange) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + SOCKET_PORT
                + exchange.getRequestURI().toString()).openConnection();
        connection.setRequestMethod(exchange.getRequestMethod());
        for (String header : Arrays.asList("Cookie", "Content-Type", "User-Agent")) {
            if (exchange.getRequestHeaders().containsKey(header)) {
                connection.setRequestProperty(header, String.join("; ", exchange.getRequestHeaders().get(header)));
            }
        }
        if (exchange.getRequestMethod().equals("POST")) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(readAll(exchange.getRequestBody()));
            }
        }
        int status = connection.getResponseCode();
        // For statuses from 400 up, HttpURLConnection gives its body only through the error
        // stream.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] body = in == null ? new byte[0] : readAll(in);
        for (String header : Arrays.asList("Content-Type", "Set-Cookie")) {
            if (connection.getHeaderField(header) != null) {
                exchange.getResponseHeaders().set(header, connection.getHeaderField(header));
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject user(String sid) {
        JSONObject user = sid == null ? null : sessions.get(sid);
        return user != null ? user : new JSONObject(Collections.singletonMap("id", "anonimo"));
    }

    private String userId(SocketIOClient client) {
        return user(socketSessions.get(client.getSessionId())).optString("id");
    }

    private static String sessionOf(List<String> cookies) {
        for (String cookie : cookies == null ? Collections.<String>emptyList() : cookies) {
            Matcher matcher = Pattern.compile(COOKIE + "=([^;\\s]+)").matcher(cookie);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    private Object toJava(Object json) throws JSONException {
        try {
            // Strings pass as they are. Other values become Maps and Lists through Jackson, which
            // netty-socketio can send.
            return json instanceof String ? json : mapper.readValue(json.toString(), Object.class);
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    static String read(File file, String absent) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : absent;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at end of stream (-1), and also on a read of 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
