package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the in-house ad server of com.syveria.ads, for tests: HTTP on 127.0.0.1:18081
 * (the "server" of the syveria_ads configuration). GET /native?pid=&count= answers the ads of ads.json
 * listed for that pid, each with a click URL on this server; GET /click/{id} redirects to the
 * ad's store page, or answers 404 when the ad has none.
 */
public class AdServer {
    public static final int PORT = 18081;
    private static final String DATA = "stubs/api/adserver/ads.json";

    private final JSONArray ads;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer http;

    public AdServer() throws Exception {
        ads = new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8")).getJSONArray("ads");
    }

    /**
     * The requests received, as path?query, oldest first.
     */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public AdServer start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(path + "?" + query);
        try {
            if (path.equals("/native")) {
                byte[] body = answer(query).toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
                return;
            }
            if (path.startsWith("/click/")) {
                String store = find(Long.parseLong(path.substring(7))).optString("store");
                if (!store.isEmpty()) {
                    exchange.getResponseHeaders().set("Location", store);
                    exchange.sendResponseHeaders(302, -1);
                    return;
                }
            }
            exchange.sendResponseHeaders(404, -1);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private JSONObject answer(String query) throws Exception {
        int pid = -1;
        int count = 10;
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("pid")) {
                pid = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("count")) {
                count = Integer.parseInt(kv[1]);
            }
        }
        JSONArray answer = new JSONArray();
        for (int i = 0; i < ads.length() && answer.length() < count; i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (serves(ad, pid)) {
                JSONObject item = new JSONObject(ad.toString());
                item.remove("pids");
                item.remove("store");
                item.put("click_url", "http://127.0.0.1:" + PORT + "/click/" + ad.getLong("id"));
                answer.put(item);
            }
        }
        return new JSONObject().put("ads", answer);
    }

    private static boolean serves(JSONObject ad, int pid) throws Exception {
        JSONArray pids = ad.getJSONArray("pids");
        for (int i = 0; i < pids.length(); i++) {
            if (pids.getInt(i) == pid) {
                return true;
            }
        }
        return false;
    }

    private JSONObject find(long id) throws Exception {
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getLong("id") == id) {
                return ads.getJSONObject(i);
            }
        }
        return new JSONObject();
    }
}
