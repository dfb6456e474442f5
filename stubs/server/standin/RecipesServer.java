/*
 * Stand-in for the recipes site that a `recipes` menu entry's parameters.url names (the client's
 * MainActivity.RECETAS_URL), which can't be had here, on http://localhost:8093/ (JDK HttpServer).
 * It answers the recipes package's queries from the data in stubs/server/data/recipes
 * (secciones.json: the sections' grid; recetas.json: the recipes, each with its section and the
 * menus that list it, "recetas" listing them all; files/: their images): ?menu=seccionesrecetas,
 * ?menu=M&pagina=N, ?menu=M&seccion=S&pagina=N, ?menu=M&search=Q&pagina=N (every word of Q in the
 * title or the ingredients, case and accents aside) and ?menu=M&id=I. Lists go ten recipes a page,
 * each recipe with its section's name (nombrecategoria) and its list's page count (paginas).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.PlatformServer.Status;

public class RecipesServer {

    public static final int PORT = 8093;
    static final File DATA = new File("stubs/server/data/recipes");
    static final int PER_PAGE = 10;

    private static RecipesServer running;

    private final JSONArray secciones;
    private final JSONArray recetas;
    private HttpServer http;

    public static synchronized RecipesServer start() throws Exception {
        if (running == null) {
            RecipesServer server = new RecipesServer();
            server.listen();
            running = server;
        }
        return running;
    }

    RecipesServer() throws IOException, JSONException {
        secciones = new JSONArray(PlatformServer.read(new File(DATA, "secciones.json"), "[]"));
        recetas = new JSONArray(PlatformServer.read(new File(DATA, "recetas.json"), "[]"));
    }

    private void listen() throws Exception {
        http = PlatformServer.serve(PORT, "RecipesServer", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                File file = new File(DATA, path);
                if (!file.isFile() || path.contains("..")) {
                    throw new Status(404);
                }
                body = Files.readAllBytes(file.toPath());
                type = "image/png";
            } else {
                body = answer(PlatformServer.query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status e) {
            status = e.code;
            body = new byte[0];
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        PlatformServer.send(exchange, status, type, body);
    }

    private JSONArray answer(Map<String, String> q) throws JSONException {
        String menu = q.get("menu");
        if ("seccionesrecetas".equals(menu)) {
            return secciones;
        }
        if (menu == null) {
            throw new Status(400);
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < recetas.length(); i++) {
            JSONObject receta = recetas.getJSONObject(i);
            if (q.containsKey("id") ? receta.getString("id").equals(q.get("id"))
                    : (menu.equals("recetas") || receta.getJSONArray("menus").join(",").contains('"' + menu + '"'))
                    && (!q.containsKey("seccion") || receta.getString("seccion").equals(q.get("seccion")))
                    && (!q.containsKey("search") || matches(receta, q.get("search")))) {
                found.add(receta);
            }
        }
        int pagina = Math.max(1, Integer.parseInt(q.getOrDefault("pagina", "1")));
        JSONArray page = new JSONArray();
        for (int i = (pagina - 1) * PER_PAGE; i < Math.min(found.size(), pagina * PER_PAGE); i++) {
            JSONObject receta = new JSONObject(found.get(i).toString());
            receta.remove("menus");
            page.put(receta.put("nombrecategoria", seccion(receta.getString("seccion")))
                    .put("paginas", (found.size() + PER_PAGE - 1) / PER_PAGE));
        }
        return page;
    }

    private String seccion(String id) throws JSONException {
        for (int i = 0; i < secciones.length(); i++) {
            if (secciones.getJSONObject(i).getString("id").equals(id)) {
                return secciones.getJSONObject(i).getString("nombre");
            }
        }
        return "";
    }

    private static boolean matches(JSONObject receta, String search) throws JSONException {
        String text = plain(receta.getString("titulo") + " " + receta.getJSONArray("ingredientes").join(" "));
        for (String word : plain(search).split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String plain(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
