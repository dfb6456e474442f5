/*
 * Stand-in for the YouTube Data API v3, which can't be had here: search (channelId, q, order,
 * maxResults, pageToken), videos (id) and playlistItems (playlistId, maxResults, pageToken) on
 * http://localhost:8094/ (the youtube_base_url setting; JDK HttpServer), in the shapes the client
 * reads, with the videos' thumbnails at /vi/<id>/<size>.jpg. It answers from the data files in
 * stubs/server/data/youtube: videos.json (each video's id, channel, title, description, date and
 * views) and playlists.json (playlist id, then its video ids in order); lists are paged by
 * maxResults with page tokens.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.PlatformServer.Status;

public class YoutubeServer {

    public static final int PORT = 8094;
    public static final String HOST = "http://localhost:" + PORT + "/";
    static final File DATA = new File("stubs/server/data/youtube");

    private static YoutubeServer running;

    /** Every video by id, in file order. */
    private final Map<String, JSONObject> videos = new LinkedHashMap<String, JSONObject>();
    private final JSONObject playlists;
    private HttpServer http;

    public static synchronized YoutubeServer start() throws Exception {
        if (running == null) {
            YoutubeServer server = new YoutubeServer();
            server.listen();
            running = server;
        }
        return running;
    }

    YoutubeServer() throws IOException, JSONException {
        JSONArray all = new JSONArray(PlatformServer.read(new File(DATA, "videos.json"), "[]"));
        for (int i = 0; i < all.length(); i++) {
            videos.put(all.getJSONObject(i).getString("id"), all.getJSONObject(i));
        }
        playlists = new JSONObject(PlatformServer.read(new File(DATA, "playlists.json"), "{}"));
    }

    private void listen() throws Exception {
        http = PlatformServer.serve(PORT, "YoutubeServer", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            // Unlike the real API, which rejects a request without a part parameter or without an
            // API key or OAuth token, every request here is answered without them and with every
            // field it builds.
            Map<String, String> q = PlatformServer.query(exchange.getRequestURI().getRawQuery());
            // Any size name under /vi/<id>/ gets the same PNG, sent as image/png, whereas
            // YouTube's thumbnail URLs serve JPEG images of that size.
            if (path.startsWith("/vi/") && videos.containsKey(path.split("/")[2])) {
                body = Files.readAllBytes(new File(DATA, "thumbnail.png").toPath());
                type = "image/png";
            } else if (path.equals("/search")) {
                body = search(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/videos")) {
                List<JSONObject> items = new ArrayList<JSONObject>();
                for (String id : q.getOrDefault("id", "").split(",")) {
                    if (videos.containsKey(id)) {
                        items.add(new JSONObject().put("kind", "youtube#video").put("id", id).put("snippet", snippet(videos.get(id)))
                                .put("statistics", new JSONObject().put("viewCount", videos.get(id).optString("viewCount"))));
                    }
                }
                body = page("youtube#videoListResponse", items, items.size(), null).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/playlistItems")) {
                JSONArray ids = playlists.optJSONArray(q.getOrDefault("playlistId", ""));
                if (ids == null) {
                    throw new Status(404);
                }
                List<JSONObject> items = new ArrayList<JSONObject>();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject snippet = snippet(videos.get(ids.getString(i))).put("playlistId", q.get("playlistId")).put("position", i)
                            .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", ids.getString(i)));
                    items.add(new JSONObject().put("kind", "youtube#playlistItem").put("id", q.get("playlistId") + "." + i).put("snippet", snippet));
                }
                body = page("youtube#playlistItemListResponse", items, maxResults(q), q.get("pageToken")).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Status(404);
            }
        } catch (Status e) {
            status = e.code;
            // The error body here carries only the code, without the message and errors list that
            // the real API sends.
            body = new JSONObject(Collections.singletonMap("error", new JSONObject(Collections.singletonMap("code", status))))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        PlatformServer.send(exchange, status, type, body);
    }

    /** The channel's videos (or all) holding every word of q, in the order asked for. */
    private JSONObject search(Map<String, String> q) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JSONObject video : videos.values()) {
            String text = (video.optString("title") + " " + video.optString("description")).toLowerCase(Locale.ROOT);
            boolean match = !q.containsKey("channelId") || video.optString("channelId").equals(q.get("channelId"));
            for (String word : words) {
                match &= text.contains(word);
            }
            if (match) {
                found.add(video);
            }
        }
        // The default order, relevance, keeps file order here rather than ranking results by
        // relevance as YouTube does.
        String order = q.getOrDefault("order", "relevance");
        if (order.equals("date")) {
            found.sort(Comparator.comparing((JSONObject v) -> v.optString("publishedAt")).reversed());
        } else if (order.equals("viewCount")) {
            found.sort(Comparator.comparingLong((JSONObject v) -> v.optLong("viewCount")).reversed());
        } else if (order.equals("title")) {
            found.sort(Comparator.comparing((JSONObject v) -> v.optString("title")));
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject video : found) {
            // Every result here is a video, while the real search also returns channels and
            // playlists unless type=video is asked for.
            items.add(new JSONObject().put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")))
                    .put("snippet", snippet(video)));
        }
        return page("youtube#searchListResponse", items, maxResults(q), q.get("pageToken"));
    }

    private static int maxResults(Map<String, String> q) {
        int max = Integer.parseInt(q.getOrDefault("maxResults", "5"));
        if (max < 0 || max > 50) {
            throw new Status(400);
        }
        return max;
    }

    /** The page of items that the token starts at ("P" and its offset), with the tokens around it. */
    private static JSONObject page(String kind, List<JSONObject> items, int size, String token) throws JSONException {
        int from;
        try {
            from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token.substring(1));
        } catch (NumberFormatException e) {
            throw new Status(400);
        }
        if (!(token == null || token.isEmpty() || token.startsWith("P")) || from < 0 || from > items.size()) {
            throw new Status(400);
        }
        int to = Math.min(items.size(), from + size);
        JSONObject answer = new JSONObject().put("kind", kind)
                .put("pageInfo", new JSONObject().put("totalResults", items.size()).put("resultsPerPage", size))
                .put("items", new JSONArray(items.subList(from, to)));
        if (to < items.size()) {
            // Tokens here are "P" plus an offset, while YouTube's page tokens are opaque strings.
            answer.put("nextPageToken", "P" + to);
        }
        if (from > 0) {
            answer.put("prevPageToken", "P" + Math.max(0, from - size));
        }
        return answer;
    }

    private static JSONObject snippet(JSONObject video) throws JSONException {
        JSONObject thumbnails = new JSONObject();
        for (String size : new String[]{"default", "medium", "high"}) {
            thumbnails.put(size, new JSONObject().put("url", HOST + "vi/" + video.getString("id") + "/" + size + ".jpg"));
        }
        return new JSONObject().put("publishedAt", video.optString("publishedAt")).put("channelId", video.optString("channelId"))
                .put("title", video.optString("title")).put("description", video.optString("description"))
                .put("thumbnails", thumbnails).put("channelTitle", video.optString("channelTitle")).put("liveBroadcastContent", "none");
    }
}
