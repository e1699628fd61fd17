/*
 * Holds process-wide user and server state in static fields: the account with its vip and
 * unlimited flags, the server list, backup servers grouped by key, and the current server.
 * loadUser and saveUser move the account between memory and a cache file. That file is
 * AES-encrypted or plain according to a saved preference and the app's encryption config, and the
 * flags are updated on success. switchServer takes the next backup in the failing server's group
 * and pings it. If the backup answers, it broadcasts both the old and the new server.
 */
package co.mellevel.lib.core;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.PingTask;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.node.Account;
import co.mellevel.lib.node.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserManager {
    public static volatile Account userInfo;
    public static ServerInfo currentServer;
    public static List<ServerInfo> serverList = new ArrayList<>();
    public static List<ServerInfo> backupServers = new ArrayList<>();
    /**
     * Set while a server switch is in progress
     */
    private static volatile boolean switching = false;
    public static final Map<String, List<ServerInfo>> serverGroups = new HashMap<>();
    private static volatile boolean vip = false;
    private static volatile boolean unlimited = false;

    /**
     * Source server of the last broadcast switch; a later switch away from a server with the same
     * name is ignored.
     */
    private static ServerInfo previousServer;

    public static boolean isVip() {
        return vip;
    }

    public static boolean isUnlimited() {
        return unlimited;
    }

    public static boolean hasCachedServers(Context context) {
        // The "ipsec" protocol has its own cache file, and any other protocol uses the shared one.
        String path = TextUtils.equals(VpnManager.ensureInstance(context).getPreferredProtocol(), "ipsec") ?
                VpnHelper.cachePath(context, "server_valid_cached_ipsec.ser") :
                VpnHelper.cachePath(context, "server_valid_cached.ser");
        File cachedFile = new File(path);
        return cachedFile.exists();
    }

    /**
     * Switch to the next server of the same group and redo ping test
     *
     * @param context   Context
     * @param srcServer the server need be switched
     */
    public static void switchServer(Context context, ServerInfo srcServer) {
        // Servers with a scoreRecord of 4 or more are never switched away from.
        if (srcServer == null || srcServer.scoreRecord >= 4) {
            return;
        }
        // The ping below runs on the calling thread, so calls from the main thread are refused,
        // and a running list fetch also blocks switching.
        if (Looper.getMainLooper() == Looper.myLooper() || ServerListFetcher.isRunning()) {
            return;
        }
        if (previousServer != null && TextUtils.equals(previousServer.name, srcServer.name)) {
            return;
        }
        // The check and the set happen under the class lock so only one caller gets past. The flag
        // is cleared before the ping, so another switch may start while the ping runs.
        synchronized (UserManager.class) {
            if (switching) {
                return;
            }
            switching = true;
        }
        List<ServerInfo> servers = serverGroups.get(VpnHelper.serverKey(srcServer));
        if (servers == null || servers.isEmpty()) {
            switching = false;
            return;
        }
        // The candidate is removed from the shared group list and the backups are saved, so it is
        // not offered again even if its ping fails.
        ServerInfo target = servers.remove(0);
        VpnHelper.saveBackupServers(context);

        switching = false;

        // perform ping test to update server information
        PingTask task = new PingTask();
        task.setServer(target);
        task.ping();

        // A delay of 0 or less after the ping means no usable result, so nothing is broadcast and
        // previousServer stays unchanged.
        if ((target.delay <= 0 || ServerListFetcher.isRunning())) {
            return;
        }
        previousServer = srcServer;
        Intent intent = new Intent(ActionNames.getServerSwitchAction(context));
        // Both servers go in as object extras, so ServerInfo must be Parcelable or Serializable.
        intent.putExtra("old_server", srcServer);
        intent.putExtra("new_server", target);
        context.sendBroadcast(intent);
    }

    /**
     * Get current account for the local file
     *
     * @param context Context
     * @return account
     */
    public static Account loadUser(Context context) {
        try {
            String cached = VpnHelper.cachePath(context, "user_new.dat");
            JSONObject signConfig = VpnHelper.getEncryptConfig(context);
            String tag = null;
            // tag is passed as prefKey to the decryptor only when a config exists and does not
            // make encryption mandatory.
            if (signConfig != null && !signConfig.optBoolean("user_info_mandatory", false)) {
                tag = "user_info_encryption";
            }
            String text;
            // The preference defaults to true, so with nothing saved the file is read as
            // encrypted; saveUser records which format it wrote.
            if (VpnHelper.getPrefs(context).getBoolean("user_info_encryption", true)) {
                text = CacheFiles.readEncryptedString(context, cached, "UTF-8", VpnHelper.getAppSignature(context), tag);
            } else {
                text = CacheFiles.readString(cached, "UTF-8");
            }
            // Reached with an empty result when decryption fails or the file is missing or empty.
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(text);
            Account account = Account.fromJson(jsonObject);
            vip = account.isVip();
            unlimited = account.isUnlimited();
            return account;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Save current account to the local file
     *
     * @param context Context
     */
    public static void saveUser(Context context, Account account) {
        if (account == null) return;

        String cached = VpnHelper.cachePath(context, "user_new.dat");
        try {
            boolean encryption = VpnHelper.getPrefs(context).getBoolean("user_info_encryption", true);
            // A config that makes encryption mandatory overrides a false preference.
            if (!encryption) {
                JSONObject signConfig = VpnHelper.getEncryptConfig(context);
                if (signConfig != null && signConfig.optBoolean("user_info_mandatory", false)) {
                    encryption = true;
                }
            }
            if (encryption) {
                CacheFiles.writeEncryptedString(cached, Account.toJson(account).toString(), "UTF-8", VpnHelper.getAppSignature(context));
            } else {
                CacheFiles.writeString(cached, Account.toJson(account).toString(), "UTF-8");
            }

            // Stored after the write so that loadUser reads the same format next time; an
            // exception thrown before this line leaves the preference and the flags unchanged.
            VpnHelper.getPrefs(context).edit().putBoolean("user_info_encryption", encryption).apply();

            vip = account.isVip();
            unlimited = account.isUnlimited();
        } catch (Exception ignore) {
        }
    }
}
