/*
 * Holds a static pool of API base URLs read from app manifest metadata, and builds endpoint URLs
 * from whichever server is current. init adds four pool entries, one optional VIP entry and the
 * path used for the server list request. getUrl picks a server and appends the path for the
 * requested ApiType. The server index is drawn at random the first time and again after the pool
 * changes, and nextServer moves it on. All public methods lock on the class, so the index and the
 * lists are read and changed together.
 */
package co.mellevel.lib.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ApiServers {
    private static List<String> servers = new ArrayList<>();
    private static List<String> vipServers = new ArrayList<>();
    /**
     * -1 means no server has been picked yet, and pickServer then draws one at random.
     */
    private static int currentIndex = -1;
    private static int vipIndex = -1;
    /**
     * Empty until init runs, so a SERVER_LIST URL built before init is just the bare server.
     */
    private static String apiMethod = "";

    public enum ApiType {
        ACTIVATE,
        SERVER_LIST,
        REMAIN,
        CONN_RECORD,
        SERVER_PING,
        VERIFY_ORDER,
        SERVER_LOGS,
        FEEDBACK,
    }

    private static String buildUrl(String server, ApiType type) {
        switch (type) {
            case ACTIVATE:
                return server + "/v2/activate/";
            case SERVER_LIST:
                return server + apiMethod;
            case REMAIN:
                return server + "/v2/query/data/remains/";
            case CONN_RECORD:
                return server + "/v1/reports/conn/";
            case SERVER_PING:
                return server + "/v1/reports/ping/";
            case VERIFY_ORDER:
                return server + "/v2/service/purchase/";
            case SERVER_LOGS:
                // Drops the last four characters of the server before adding the path, so a server
                // string shorter than four characters makes substring throw
                // StringIndexOutOfBoundsException.
                return server.substring(0, server.length() - 4) + "/upload/v2/turbo/an/rate";
            case FEEDBACK:
                return server + "/v2/feedback/";
            default:
                return server;
        }
    }

    public static synchronized String getUrl(ApiType type) {
        return buildUrl(pickServer(), type);
    }

    public static synchronized void init(Context context) {
        // Missing metadata keys fall back to the same default, and addServer skips duplicates, so
        // the pool can end up with fewer than four entries.
        addServer(VpnHelper.getMetaDataString(context, "vpn_sdk_api1", "https://203.0.113.10/abc"));
        addServer(VpnHelper.getMetaDataString(context, "vpn_sdk_api2", "https://203.0.113.10/abc"));
        addServer(VpnHelper.getMetaDataString(context, "vpn_sdk_api3", "https://203.0.113.10/abc"));
        addServer(VpnHelper.getMetaDataString(context, "vpn_sdk_api4", "https://203.0.113.10/abc"));
        addVipServer(VpnHelper.getMetaDataString(context, "vpn_sdk_vip", null));

        apiMethod = VpnHelper.getMetaDataString(context, "vpn_sdk_method", "/v2/query/servers_list_turbo/");
    }

    private static synchronized String pickServer() {
        if (currentIndex == -1 || servers.size() == 0) {
            // With an empty pool a fixed default URL is returned and currentIndex is left
            // unchanged.
            if (servers.size() == 0) return "https://203.0.113.10/abc";
            // Example: with three servers, a draw of 7 picks index 7 % 3 = 1.
            currentIndex = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % servers.size();
        }
        return servers.get(currentIndex);
    }

    public static synchronized void addServer(String server) {
        // The new server goes to the front, which shifts existing indexes, hence the reset to -1
        // so the next pick draws again.
        if (!servers.contains(server)) {
            currentIndex = -1;
            servers.add(0, server);
        }
    }

    public static synchronized void addVipServer(String server) {
        if (server != null && !vipServers.contains(server)) {
            vipIndex = -1;
            vipServers.add(0, server);
        }
    }

    /**
     * Moves to the next server, wrapping around to the first one at the end.
     *
     * @return always true
     */
    public static synchronized boolean nextServer() {
        // From -1 this gives 0, and past the end it wraps, so index 2 of three servers becomes 0.
        // With an empty pool the index becomes 0, but pickServer still returns the default.
        currentIndex++;
        if (currentIndex < servers.size()) {
            return true;
        } else {
            currentIndex = 0;
            return true;
        }
    }
}
