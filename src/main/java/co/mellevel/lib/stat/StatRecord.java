/*
 * Room entity of table server_stat, one row per host with host as the primary key. toJson
 * serialises the host and its three counters under the keys host, score, success and fail.
 * pendingSubmit stays local and is not sent.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection results of one server host, kept until the server-log upload sends them.
 */
@Entity(tableName = "server_stat")
public class StatRecord {
    @PrimaryKey
    @NonNull
    public String host = "";
    public int scoreRecord;
    public int successCount;
    public int failCount;
    public boolean pendingSubmit;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("host", host);
        json.put("score", scoreRecord);
        json.put("success", successCount);
        json.put("fail", failCount);
        return json;
    }
}
