/*
 * Posts a record of one connection attempt to the CONN_RECORD API, then updates that host's row in
 * the stat database. The two steps fail independently, so a failed post still updates the row, and
 * a missing database still lets the post go out.
 */
package co.mellevel.lib.net;

import android.content.Context;

import org.json.JSONObject;

import co.mellevel.lib.core.ApiServers;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.stat.ServerStatDao;
import co.mellevel.lib.stat.StatRecord;
import co.mellevel.lib.stat.StatRoomDatabase;

/**
 * Reports one connection attempt to the backend and keeps its result in the host's StatRecord,
 * which the next server-log upload sends. A success raises the host's score, a failure lowers it.
 */
public class ConnectionReportTask implements Runnable {
    private final Context context;
    private final long startTime;
    private final ServerInfo server;
    private final int portIndex;
    private final boolean success;

    public ConnectionReportTask(Context context, long startTime, ServerInfo server, int portIndex, boolean success) {
        // The application context is kept, so holding the task doesn't keep the caller's context
        // alive.
        this.context = context.getApplicationContext();
        this.startTime = startTime;
        this.server = server;
        this.portIndex = portIndex;
        this.success = success;
    }

    @Override
    public void run() {
        // Both the report and the stat row are keyed by the server's host name, so without a
        // server nothing is done.
        if (server == null) {
            return;
        }
        try {
            JSONObject report = new JSONObject();
            report.put("user_id", UserManager.userInfo != null ? UserManager.userInfo.userId : 0);
            report.put("host", server.name);
            report.put("protocol", server.protocol);
            report.put("server_type", server.type.label);
            report.put("port_index", portIndex);
            report.put("success", success);
            // Elapsed milliseconds since startTime; a startTime of 0 or less sends 0.
            report.put("conn_time", startTime > 0 ? System.currentTimeMillis() - startTime : 0);
            report.put("country", VpnHelper.getCountryCode(context));
            report.put("network", VpnHelper.getNetworkStatus(context));
            HttpClient.getInstance().postJson(ApiServers.getUrl(ApiServers.ApiType.CONN_RECORD), report);
        } catch (Exception ignored) {
        }

        StatRoomDatabase db = StatRoomDatabase.getInstance(context);
        if (db == null) {
            return;
        }
        try {
            ServerStatDao dao = db.serverStatDao();
            // With no row yet for this host, a new record keyed by the host name is started.
            StatRecord record = dao.get(server.name);
            if (record == null) {
                record = new StatRecord();
                record.host = server.name;
            }
            if (success) {
                record.successCount++;
                record.scoreRecord++;
            } else {
                record.failCount++;
                // The score never drops below 0: after a failure a score of 3 becomes 2, and 0
                // stays 0.
                record.scoreRecord = Math.max(0, record.scoreRecord - 1);
            }
            // Flags the row for the next upload; insert uses REPLACE, so this also writes back a
            // record that already existed.
            record.pendingSubmit = true;
            dao.insert(record);
        } catch (Exception ignored) {
        }
    }
}
