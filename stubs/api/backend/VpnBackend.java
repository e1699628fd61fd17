package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the VPN backend and its VPN servers, for tests and the start command. An HTTP
 * server on 127.0.0.1:18080 (the manifest's vpn_sdk_api meta-data) answers the API: it activates
 * devices (new user id, token and VPN credentials), serves the server list of servers.json,
 * answers the remaining time of an unsubscribed user, records reports, server logs and feedback
 * (accepted when it has a message), and refuses every order verification. The servers of
 * servers.json listen on their loopback hosts: OpenVPN ports over tcp and udp, the IPsec gateway
 * on udp port 500. They take "AUTH user password" with credentials it issued, "EAP user
 * password" with the list's EAP credentials, and answer PING with PONG.
 */
public class VpnBackend {
    public static final int PORT = 18080;
    private static final String DATA = "stubs/api/backend/servers.json";
    private static final int IKE_PORT = 500;

    private final JSONObject serverList;
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    private final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());
    private final List<Closeable> listeners = Collections.synchronizedList(new ArrayList<Closeable>());
    private final AtomicInteger nextUser = new AtomicInteger(1000);
    private HttpServer http;
    private volatile boolean authPassed = true;

    public VpnBackend() throws Exception {
        serverList = new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8"));
    }

    /**
     * Whether the backend accepts this device (activation and server list).
     */
    public void setAuthPassed(boolean passed) {
        authPassed = passed;
    }

    /**
     * Bodies received on paths that end with the given suffix, oldest first.
     */
    public List<JSONObject> received(String pathSuffix) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        synchronized (received) {
            for (String[] request : received) {
                if (request[0].endsWith(pathSuffix)) {
                    bodies.add(new JSONObject(request[1]));
                }
            }
        }
        return bodies;
    }

    public VpnBackend start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        startServers(serverList.getJSONArray("servers"));
        startServers(serverList.getJSONArray("vip_servers"));
        return this;
    }

    public void stop() {
        http.stop(0);
        for (Closeable listener : new ArrayList<>(listeners)) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        received.add(new String[]{path, body});
        JSONObject reply = new JSONObject();
        try {
            reply = answer(path, body);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            return;
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(String path, String body) throws Exception {
        JSONObject reply = new JSONObject();
        if (path.endsWith("/v2/activate/")) {
            reply.put("auth_passed", authPassed);
            if (authPassed) {
                String user = "u" + nextUser.incrementAndGet();
                String password = UUID.randomUUID().toString().substring(0, 8);
                credentials.put(user, password);
                reply.put("token", UUID.randomUUID().toString());
                reply.put("activated_at", String.valueOf(System.currentTimeMillis() / 1000));
                reply.put("user_id", nextUser.get());
                reply.put("user_name", user);
                reply.put("user_passwd", password);
            }
        } else if (path.endsWith("/v2/query/servers_list_turbo/")) {
            reply = authPassed ? new JSONObject(serverList.toString()) : reply.put("auth_passed", false);
        } else if (path.endsWith("/v2/query/data/remains/")) {
            reply.put("product_id", "");
            reply.put("expire_time", 0);
            reply.put("auto_renewing", false);
            reply.put("request_time", System.currentTimeMillis());
        } else if (path.endsWith("/v2/service/purchase/")) {
            reply.put("code", 3);
        } else if (path.endsWith("/v2/feedback/")) {
            reply.put("code", new JSONObject(body).optString("content").isEmpty() ? 1 : 0);
        } else if (path.endsWith("/upload/v2/turbo/an/rate")) {
            reply.put("code", 200);
        }
        return reply;
    }

    private void startServers(JSONArray servers) throws Exception {
        JSONObject config = serverList.getJSONObject("config");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            InetAddress host = InetAddress.getByName(server.getString("host"));
            if (server.optInt("service_type", 3) == 4) {
                listenUdp(host, IKE_PORT);
                continue;
            }
            JSONObject ports = server.has("config") ? server.getJSONObject("config") : config.getJSONObject("openvpn");
            for (String group : new String[]{"ports", "prior_ports"}) {
                JSONObject portGroup = ports.optJSONObject(group);
                if (portGroup == null) {
                    continue;
                }
                JSONArray tcp = portGroup.optJSONArray("tcp");
                for (int p = 0; tcp != null && p < tcp.length(); p++) {
                    listenTcp(host, tcp.getInt(p));
                }
                JSONArray udp = portGroup.optJSONArray("udp");
                for (int p = 0; udp != null && p < udp.length(); p++) {
                    listenUdp(host, udp.getInt(p));
                }
            }
        }
    }

    private void listenTcp(InetAddress host, int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, host);
        listeners.add(server);
        background(() -> {
            while (!server.isClosed()) {
                final Socket socket = server.accept();
                listeners.add(socket);
                background(() -> {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    String line;
                    while ((line = in.readLine()) != null) {
                        out.println(reply(line));
                    }
                    socket.close();
                });
            }
        });
    }

    private void listenUdp(InetAddress host, int port) throws IOException {
        final DatagramSocket socket = new DatagramSocket(port, host);
        listeners.add(socket);
        background(() -> {
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                socket.receive(packet);
                byte[] answer = reply(new String(packet.getData(), 0, packet.getLength(), "UTF-8")).getBytes("UTF-8");
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
        });
    }

    /**
     * What a VPN server answers to one message of its peer.
     */
    private String reply(String message) throws Exception {
        String[] words = message.trim().split(" ");
        if (words[0].equals("PING")) {
            return "PONG";
        }
        if (words[0].equals("AUTH") && words.length == 3 && words[2].equals(credentials.get(words[1]))) {
            return "OK 10.8.0.2";
        }
        JSONObject ipsec = serverList.getJSONObject("config").getJSONObject("ipsec");
        if (words[0].equals("EAP") && words.length == 3 && words[1].equals(ipsec.getString("eap_user"))
                && words[2].equals(ipsec.getString("eap_passwd"))) {
            return "OK 10.9.0.2";
        }
        return "DENIED";
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void background(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
